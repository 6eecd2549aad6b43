/*
 * Stand-in for the CAD exchange SDK (no registry serves it): visits a texture according to its kind.
 */
package cadex;

public abstract class ModelData_TextureVisitor {
	public abstract void Apply(ModelData_PixMapTexture theTexture);

	public abstract void Apply(ModelData_FileTexture theTexture);
}
