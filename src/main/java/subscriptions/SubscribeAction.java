package subscriptions;

/** What the user asks for a shared file: subscribe to it, update it, or ignore it */
public enum SubscribeAction
{
	SUBSCRIBE, UPDATE, IGNORE
}
