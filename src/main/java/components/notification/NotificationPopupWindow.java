package components.notification;

/* SHELL */
public class NotificationPopupWindow {

}
