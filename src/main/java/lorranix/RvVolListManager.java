package lorranix;

public class RvVolListManager
{
}
