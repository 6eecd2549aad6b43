package planning;

public class RvAnimationManager
{
}
