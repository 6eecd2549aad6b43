package app.group;

public class RvGroupStructure
{
}
