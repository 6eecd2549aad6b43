package util.gen;

public class RvUtilExceptions {
}
