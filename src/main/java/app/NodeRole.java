package app;

public interface NodeRole
{
}
