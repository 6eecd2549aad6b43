package app.localarea;

public class RvSiteLocalArea
{
}
