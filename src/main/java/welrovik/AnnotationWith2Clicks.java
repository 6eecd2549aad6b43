package welrovik;

/* SHELL */
public abstract class AnnotationWith2Clicks {

}
