package app.deitem;

public class RvDEItemInfo
{
}
