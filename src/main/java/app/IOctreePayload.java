package app;

public interface IOctreePayload extends ICloneable
{
}
