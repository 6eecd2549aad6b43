package app.deitem;

/** What is found out about an item being read: the id and class of its type, then the item built. */
public class RvDEItemInfo
{
	/** the class id read from the input, -1 until read */
	public int itemClassId = -1;
	/** the live class of that id, null for a type that no longer exists */
	public Class<? extends RvDEItem> itemClass;
	/** the item built, null until built or when building failed */
	public RvDEItem item;
}
