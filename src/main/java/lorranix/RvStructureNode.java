package lorranix;

public class RvStructureNode
{
}
