package app.site;

public class RvProgress implements IRvProgress
{
}
