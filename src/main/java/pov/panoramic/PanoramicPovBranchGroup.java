package pov.panoramic;

public class PanoramicPovBranchGroup extends pov.PovRepresentation {
}
