/*
 * Gives typed access to the shared resource maps for streams, images, textures and texts. Each
 * getter passes a data class and a resource class to getOrCreate, which picks the map. One
 * descriptor therefore yields one resource of each kind, and the factory runs only when that map
 * lacks the descriptor. Streams come from the descriptor's own source. Textures are keyed by a
 * descriptor derived from the image's descriptor.
 */
package resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * The manager of the application's images, textures, texts and the streams they are read from.
 */
public class ResourceManagerSystem extends ResourceManager
{
	public ResourceManagerSystem(@NotNull String name, long expiration, @NotNull TimeUnit unit)
	{
		super(name, expiration, unit);
	}

	// ------------------------------------------------------------------ streams

	@NotNull public StreamResource getStream(@NotNull StreamDescriptor<?> desc)
	{
		// The factory runs under the stream map's lock. It asks the source, for example an
		// MSLSource, which returns a null resource when it has no such key.
		return getOrCreate(desc, IStreamSupplier.class, StreamResource.class, () -> obtain(desc));
	}

	/**
	 * Binding the key type lets the descriptor's key reach its own source's obtain.
	 */
	@SuppressWarnings("unchecked")
	private <K> StreamResource obtain(StreamDescriptor<K> desc)
	{
		return desc.getSource().obtain(this, desc.getKey());
	}

	@Nullable public StreamResource getStreamNoCreation(@NotNull StreamDescriptor<?> desc)
	{
		// A lookup only: the source is never asked, and the result is null when no stream was
		// created.
		return getNoCreation(desc, IStreamSupplier.class, StreamResource.class);
	}

	// ------------------------------------------------------------------ images

	@NotNull public ImageResource getImage(@NotNull ImageDescriptor desc)
	{
		// Concrete descriptor sources get a ConcreteImageResource, all others a
		// TopLevelImageResource built with the descriptor's mode.
		return getOrCreate(desc, BufferedImage.class, ImageResource.class, () ->
				desc.descSource.isConcrete() ? new ConcreteImageResource(desc, this) : new TopLevelImageResource(desc, desc.mode, this));
	}

	/** The image, owned by the given owner */
	@NotNull public ImageResource getImage(@NotNull ImageDescriptor desc, @Nullable IOwner<? super BufferedImage> owner)
	{
		ImageResource res = getImage(desc);
		// The owner is added to the shared resource, also when it already existed.
		if (owner != null) res.addOwner(owner);
		return res;
	}

	@NotNull public ImageResource getImage(@NotNull StreamDescriptor<?> desc)	{ return getImage(ImageDescriptor.create(desc)); }
	/**
	 * A Path and a File for the same file both go through the GENERIC source, so they share one
	 * resource.
	 */
	@NotNull public ImageResource getImage(@NotNull Path path)					{ return getImage(ImageDescriptor.create(StreamResource.Source.GENERIC, path)); }
	@NotNull public ImageResource getImage(@NotNull File file)					{ return getImage(file.toPath()); }

	/** Every image resource of this manager */
	@NotNull public java.util.Collection<ImageResource> listImageResources()
	{
		java.util.List<ImageResource> list = new java.util.ArrayList<>();
		for (Resource<?> res : resources()) if (res instanceof ImageResource img) list.add(img);
		return list;
	}

	/** Registers an image held in memory */
	@NotNull public ImageResource register(@NotNull ImageDescriptor desc, @NotNull BufferedImage image)
	{
		// When the descriptor already has a resource, that one is returned and the given image is
		// not used.
		return getOrCreate(desc, BufferedImage.class, ImageResource.class, () -> new ConcreteImageResource(desc, image, this));
	}

	/** Gives the resource that data (null frees it), as if it had loaded it */
	public void injectData(@Nullable BufferedImage image, @NotNull ImageResource res)
	{
		res.flush(image);
	}

	// ------------------------------------------------------------------ textures

	@NotNull public TextureResource getTexture(@NotNull TextureDescriptor desc)
	{
		return getOrCreate(desc, Texture.class, TextureResource.class, () -> TextureResource.create(this, desc));
	}

	/** The texture of the image */
	@NotNull public TextureResource getTexture(@NotNull ImageResource image)
	{
		// The same image descriptor always gives the same texture descriptor, hence one texture
		// per image.
		return getTexture(TextureDescriptor.create(image.getDescriptor()));
	}

	// ------------------------------------------------------------------ texts

	@NotNull public StringResource getString(@NotNull StringDescriptor desc)
	{
		// Concrete descriptors get a ConcreteStringResource, the others a plain StringResource.
		return getOrCreate(desc, String.class, StringResource.class, () ->
				desc.isConcrete() ? new ConcreteStringResource(desc, this) : new StringResource(desc, this));
	}
}
