package resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import rv3D.NotNull;

import util.images.IRvFileExt;
import util.resource.Rv_Resourceloader;

/**
 * A resource whose data opens streams on bytes from a source (a file, the application package,
 * an archive...).
 */
public abstract class StreamResource extends Resource<IStreamSupplier>
{
	/** The sources that read streams by path */
	public enum Source implements ISource<Path>
	{
		/** The resources shipped with the application, the path being under its resource folder */
		APP_PACKAGE
		{
			@Override
			public StreamResource obtain(ResourceManager manager, Path key, Object... options)
			{
				URL url = Rv_Resourceloader.getResource(key.toString().replace('\\', '/'));
				if (url == null) return NULL_SOURCE.obtain(manager, "not in the application: " + key);
				if ("file".equals(url.getProtocol()))
				{
					try
					{
						return new FileResource(Paths.get(url.toURI()), new StreamDescriptor<>(this, key), manager);
					}
					catch (URISyntaxException e)
					{
						return NULL_SOURCE.obtain(manager, "bad application path: " + url);
					}
				}
				return new AppStreamResource(url, key, manager);
			}
		},
		/** Files, the path being a file's path */
		GENERIC
		{
			@Override
			public StreamResource obtain(ResourceManager manager, Path key, Object... options)
			{
				return new FileResource(key, new StreamDescriptor<>(this, key), manager);
			}
		};
	}

	protected StreamResource(@NotNull ResourceManager manager)
	{
		super(IStreamSupplier.class, manager);
	}

	/** A new stream on the data at the path of the source, which the caller closes */
	@NotNull public static InputStream read(@NotNull Source source, @NotNull Path path) throws IOException
	{
		IStreamSupplier supplier = ResourceManager.DEFAULT.getStream(new StreamDescriptor<>(source, path)).loadNow();
		return supplier.get();
	}

	@Override public abstract StreamDescriptor<?> getDescriptor();
	public abstract IRvFileExt getExtension();
	/** Where the data is read from, for the logs */
	public abstract String getPathString();

	@Override
	public StreamResource addOwner(IOwner<? super IStreamSupplier> owner)	{ return (StreamResource) super.addOwner(owner); }
}
