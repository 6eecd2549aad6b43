package orys.view.platines;

public class RvElementGCStructure
{
}
