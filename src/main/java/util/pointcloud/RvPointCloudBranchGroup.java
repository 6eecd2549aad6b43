package util.pointcloud;

public class RvPointCloudBranchGroup extends org.jogamp.java3d.BranchGroup {
}
