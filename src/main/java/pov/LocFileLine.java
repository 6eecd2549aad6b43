package pov;

public class LocFileLine {
}
