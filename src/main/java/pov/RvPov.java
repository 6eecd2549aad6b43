package pov;

public class RvPov {
}
