package subscriptions;

public enum ShareValidationState
{
}
