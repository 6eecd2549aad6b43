package orys.orga;

public class RvElementGCDetectionEvent
{
}
