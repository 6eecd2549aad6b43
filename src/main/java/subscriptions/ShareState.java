package subscriptions;

public enum ShareState
{
}
