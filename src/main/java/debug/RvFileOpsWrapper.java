package debug;

public class RvFileOpsWrapper {
}
