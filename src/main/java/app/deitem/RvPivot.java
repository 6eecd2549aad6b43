package app.deitem;

public class RvPivot
{
}
