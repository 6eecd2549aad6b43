package pov;

public class LocatorSourceDescriptor {
}
