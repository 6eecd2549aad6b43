package app.de;

public abstract class RvTransientData
{
}
