package io.files;

/**
 * A file format of groups of 3D items (models, meshes, CAD files).
 */
public interface IGroupFileFormat extends IFileFormat {

	@Override
	default FileFormatStyle getStyle() { return FileFormatStyle.GROUP; }

	/** true when the items read can be rebuilt as primitives, not only as meshes */
	default boolean canReconstructPrim() { return false; }
}
