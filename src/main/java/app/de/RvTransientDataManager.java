package app.de;

public class RvTransientDataManager
{
}
