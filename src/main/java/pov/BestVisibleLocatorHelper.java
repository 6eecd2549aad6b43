package pov;

public class BestVisibleLocatorHelper {
}
