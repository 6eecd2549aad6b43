package app;

public interface IPayload extends ICloneable
{
}
