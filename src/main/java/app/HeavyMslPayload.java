package app;

public class HeavyMslPayload extends MslPayload
{
}
