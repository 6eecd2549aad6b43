package pov;

public abstract class PovRepresentation {
}
