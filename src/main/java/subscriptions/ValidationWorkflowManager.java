package subscriptions;

public class ValidationWorkflowManager
{
}
