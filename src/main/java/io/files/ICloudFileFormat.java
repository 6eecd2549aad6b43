package io.files;

/**
 * A file format of point clouds.
 */
public interface ICloudFileFormat extends IFileFormat {

	@Override
	default FileFormatStyle getStyle() { return FileFormatStyle.CLOUD; }
}
