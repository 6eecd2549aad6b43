package app.model;

public class RvModelStructureNode
{
}
