package app.site;

public interface IRvProgress
{
}
