package planning;

public class RvMy4D
{
}
