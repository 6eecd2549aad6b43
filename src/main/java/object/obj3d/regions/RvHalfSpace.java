package object.obj3d.regions;

import algo.IRvRegion;

public class RvHalfSpace implements IRvRegion {
}
