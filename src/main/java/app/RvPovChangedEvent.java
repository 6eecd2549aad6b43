package app;

/**
 * Event sent when the locator shown in a point of view panel changed.
 */
public class RvPovChangedEvent extends RvEvent
{
}
