package orys.orga;

public class RvBoundingRectangleManager
{
}
