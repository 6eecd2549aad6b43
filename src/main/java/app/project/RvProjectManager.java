package app.project;

public class RvProjectManager
{
}
