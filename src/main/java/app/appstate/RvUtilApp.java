package app.appstate;

public class RvUtilApp
{
}
