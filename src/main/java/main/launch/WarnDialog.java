package main.launch;

public class WarnDialog
{
}
