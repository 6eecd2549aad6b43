package components.notification;

public class MessageWithAction extends javax.swing.JPanel implements notifications.IRvNotification {
}
