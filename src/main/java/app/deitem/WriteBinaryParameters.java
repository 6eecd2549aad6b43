package app.deitem;

public class WriteBinaryParameters
{
}
