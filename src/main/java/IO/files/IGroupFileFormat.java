package io.files;

/**
 * A file format of groups of 3D items (models, meshes, CAD files).
 */
public interface IGroupFileFormat extends IFileFormat {

	@Override
	default FileFormatStyle getStyle() { return FileFormatStyle.GROUP; }
}
