package subscriptions;

public class SubscriptionObject
{
}
