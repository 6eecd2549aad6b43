/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of the textures, with its
 * name.
 */
package cadex;

public abstract class ModelData_Texture {
	private final Base_UTF16String m_name;

	protected ModelData_Texture(Base_UTF16String theName) {
		m_name = theName;
	}

	public Base_UTF16String Name() {
		return m_name;
	}

	/** Applies the visitor to this texture according to its kind. */
	public abstract void Accept(ModelData_TextureVisitor theVisitor);
}
