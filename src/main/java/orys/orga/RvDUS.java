package orys.orga;

public class RvDUS
{
}
