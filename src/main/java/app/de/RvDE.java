package app.de;

public class RvDE
{
}
