package pov.panoramic;

public class RvProjectionOperation {
}
