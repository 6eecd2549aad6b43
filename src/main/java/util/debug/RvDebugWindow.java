package util.debug;

public class RvDebugWindow {
}
