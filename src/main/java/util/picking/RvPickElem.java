package util.picking;

/**
 * Un élément pické d'un item : son type (sommet, arête, face, détail), son index
 * et le plan qui le porte (scène ou overlay).
 */
public class RvPickElem {
	/** Le type d'élément pické. */
	public enum ElemType {
		VERTEX, EDGE, FACE, DETAIL
	}

	/** Le plan qui porte l'élément. */
	public enum ContainerType {
		SCENE, OVERLAY
	}

	public ElemType type;
	public int index = -1;
	public Object detail = null;
	public ContainerType containerType;

	public RvPickElem(final ElemType type, final int index, final ContainerType containerType) {
		this.type = type;
		this.index = index;
		this.containerType = containerType;
	}

	/** Un élément détail (SiteNode, LinkDE...) : son index vaut 0, l'objet le désigne. */
	public RvPickElem(final ElemType type, final Object detail, final ContainerType containerType) {
		this.type = type;
		this.index = 0;
		this.detail = detail;
		this.containerType = containerType;
	}

	/**
	 * @return true si l'élément en paramètre désigne le même élément (type, plan,
	 *         index et détail).
	 */
	public boolean isSimilar(final RvPickElem other) {
		if (other == null)
			return false;
		return type == other.type && containerType == other.containerType && index == other.index && detail == other.detail;
	}

	@Override
	public String toString() {
		return type + "/" + containerType + ": " + (type == ElemType.DETAIL ? detail : index);
	}
}
