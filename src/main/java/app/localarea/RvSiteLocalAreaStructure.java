package app.localarea;

public class RvSiteLocalAreaStructure
{
}
