package util.gen;

public class RvTriplet {
}
