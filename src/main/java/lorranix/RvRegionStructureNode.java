package lorranix;

public class RvRegionStructureNode
{
}
