package planning;

public class RvMy4DPlanning implements app.deitem.RvDEItemListener, app.group.RvGroupStructureListener
{
	public static class My4DPlanningSetting
	{
	}
}
