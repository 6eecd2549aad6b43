package pov.panoramic;

public class RvVirtualProjector extends RvProjector {
}
