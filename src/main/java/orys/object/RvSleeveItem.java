package orys.object;

public class RvSleeveItem
{
}
