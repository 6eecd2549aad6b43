package subscriptions;

public enum SubscribeNotifs
{
}
