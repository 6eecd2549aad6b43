package app.annotation;

public class RvAnnotationBrowser
{
}
