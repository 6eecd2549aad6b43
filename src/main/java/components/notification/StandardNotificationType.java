package components.notification;

public enum StandardNotificationType {
}
