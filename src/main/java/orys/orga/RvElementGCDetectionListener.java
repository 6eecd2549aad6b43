package orys.orga;

public interface RvElementGCDetectionListener
{
}
