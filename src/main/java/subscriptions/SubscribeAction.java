package subscriptions;

public enum SubscribeAction
{
}
