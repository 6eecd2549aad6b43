package subscriptions;

public class CollaborativeSystemManager
{
}
