package lorranix;

public class RvGPUVolListManager
{
}
