package orys.view;

public class RvElementGCPanelContext
{
}
