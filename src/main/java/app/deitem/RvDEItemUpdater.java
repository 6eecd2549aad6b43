package app.deitem;

public class RvDEItemUpdater
{
}
