package orys.view.platines;

public class RvElementGCBrowser extends util.components.treeTable.RvTreeTable
{
}
