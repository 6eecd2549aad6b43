package lorranix;

public class RvDemoRegionStructure
{
}
