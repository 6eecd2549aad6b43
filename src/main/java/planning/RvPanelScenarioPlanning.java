package planning;

public class RvPanelScenarioPlanning extends RvPanelTaskPlanning
{
}
