package components.notification;

/* SHELL */
public enum StandardNotificationType {
	NONE;
}
