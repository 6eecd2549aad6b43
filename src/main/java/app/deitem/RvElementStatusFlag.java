package app.deitem;

public class RvElementStatusFlag
{
}
