package plugin;

public interface IPlugin
{
}
