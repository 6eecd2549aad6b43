package plugin;

public @interface RvPlugin
{
}
