package lorranix;

public class RvDemoRegionStructureNode
{
}
