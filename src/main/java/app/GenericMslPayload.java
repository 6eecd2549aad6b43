package app;

public class GenericMslPayload extends MslPayload
{
}
