package subscriptions;

public enum SubscriptionMode
{
}
