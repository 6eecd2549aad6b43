package util.indexation;

public class RvLocatorSerializer {
}
