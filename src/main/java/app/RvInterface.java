package app;

public class RvInterface
{
}
