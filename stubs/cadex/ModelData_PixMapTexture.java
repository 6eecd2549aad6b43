/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a texture held as a pixel map.
 */
package cadex;

public class ModelData_PixMapTexture extends ModelData_Texture {
	public ModelData_PixMapTexture(Base_UTF16String theName) {
		super(theName);
	}

	@Override
	public void Accept(ModelData_TextureVisitor theVisitor) {
		theVisitor.Apply(this);
	}
}
