package welrovik;

public abstract class AnnotationWith2Clicks {
}
