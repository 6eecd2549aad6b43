package pov.panoramic;

public class RvDemolisher {
}
