package app;

public class RvNode
{
}
