package lorranix;

public class RvRegionStructure
{
}
