package app.project;

public enum ValidationType
{
}
