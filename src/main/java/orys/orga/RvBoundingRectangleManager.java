package orys.orga;

import java.nio.file.Path;
import java.util.List;

import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.Nullable;

import tuples.Points;

/**
 * The bounding rectangle of an element: the locus of its detection, its size, the texture
 * coordinates of its four corners, and the texture and point buffer images computed on it.
 */
public class RvBoundingRectangleManager
{
	/** the four corners */
	public List<Points.Point3d> boundingRectangle = null;
	public double boundingRectangleLengthU = 0;
	public double boundingRectangleLengthV = 0;
	/** texture coordinates of the four corners, in their order */
	public List<Points.Point2f> boundingRectangleTextureCoords = null;

	@Nullable private Path m_texturePath = null;
	@Nullable private Path m_pointBufferPath = null;

	// the root path, followed by the sub path when the element keeps its data under a transient root
	private static Path join(Path rootPath, @Nullable Path subPathAndName)
	{
		if (rootPath == null)
			return subPathAndName;
		return subPathAndName != null ? rootPath.resolve(subPathAndName) : rootPath;
	}

	public void setBoundingTexturePaths(Path rootPath, @Nullable Path subPathAndName)
	{
		m_texturePath = join(rootPath, subPathAndName);
	}

	public void setBoundingPointBufferPaths(Path rootPath, @Nullable Path subPathAndName)
	{
		m_pointBufferPath = join(rootPath, subPathAndName);
	}

	private static ImageResource image(@Nullable Path path)
	{
		return path == null ? null : ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.GENERIC, path));
	}

	/** @return the texture of the rectangle, null when it has none */
	@Nullable
	public ImageResource getBoundingRectangleResource()
	{
		return image(m_texturePath);
	}

	/** @return the point buffer image of the rectangle, null when it has none */
	@Nullable
	public ImageResource getBoundingPointResource()
	{
		return image(m_pointBufferPath);
	}
}
