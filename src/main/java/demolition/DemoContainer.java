package demolition;

public class DemoContainer
{
}
