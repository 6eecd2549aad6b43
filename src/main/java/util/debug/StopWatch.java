package util.debug;

public class StopWatch {
}
