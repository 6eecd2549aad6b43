package components.notification;

/* SHELL */
public class MessageWithAction {

}
