package planning;

public class ContextualMenu4D
{
}
