package app.site;

public class RvSiteBrowser
{
}
