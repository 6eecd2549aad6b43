package subscriptions;

public class PredefinedSubscriptionsNotifications
{
}
