package app;

/** An object that a tree node can hold and copy along with its node. */
public interface ICloneable
{
	/** @return a copy of this object for another node. By default the object holds no state of its own
	 * to copy, so it is shared as it is; payloads with state return a fresh copy. */
	default ICloneable cloneSelf() { return this; }
}
