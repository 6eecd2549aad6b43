package app;

public interface ICloneable
{
}
