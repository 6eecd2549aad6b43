package components;

/* SHELL */
public class FloatingCoordinateSpinner {

}
