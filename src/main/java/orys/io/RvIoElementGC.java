package orys.io;

public class RvIoElementGC
{
}
