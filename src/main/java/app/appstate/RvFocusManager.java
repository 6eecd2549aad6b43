package app.appstate;

public class RvFocusManager
{
}
