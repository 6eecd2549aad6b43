package app.group;

public class RvGroupStructureNode
{
}
