package app.project;

public enum ProjectType
{
}
