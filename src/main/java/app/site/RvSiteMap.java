package app.site;

public class RvSiteMap
{
}
