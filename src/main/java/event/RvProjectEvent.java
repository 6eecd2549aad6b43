package event;

public class RvProjectEvent {
}
