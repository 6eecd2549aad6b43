package lorranix;

public interface RvGPUManListener
{
}
