package components.notification;

public class NotificationPopupWindow extends javax.swing.JPanel {
}
