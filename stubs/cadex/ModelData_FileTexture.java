/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a texture loaded from an image file,
 * named after the file.
 */
package cadex;

public class ModelData_FileTexture extends ModelData_Texture {
	private final Base_UTF16String m_filePath;

	public ModelData_FileTexture(Base_UTF16String theFilePath) {
		super(theFilePath);
		m_filePath = theFilePath;
	}

	public Base_UTF16String FilePath() {
		return m_filePath;
	}

	@Override
	public void Accept(ModelData_TextureVisitor theVisitor) {
		theVisitor.Apply(this);
	}
}
