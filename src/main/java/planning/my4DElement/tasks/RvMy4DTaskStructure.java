package planning.my4DElement.tasks;

public class RvMy4DTaskStructure implements planning.RvMy4DPlanningListener
{
}
