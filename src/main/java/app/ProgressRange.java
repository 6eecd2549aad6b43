package app;

public class ProgressRange
{
}
