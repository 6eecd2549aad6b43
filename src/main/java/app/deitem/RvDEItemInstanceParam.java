package app.deitem;

public class RvDEItemInstanceParam
{
}
