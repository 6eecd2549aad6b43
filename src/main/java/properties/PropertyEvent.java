package properties;

/**
 * Tells the observers of a property that its value changed, with the value it had before.
 */
public record PropertyEvent(IProperty property, Object oldValue) {
}
