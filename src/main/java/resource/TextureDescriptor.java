/*
 * Identifies a texture by the image it is made from. Every factory ends in the constructor, which
 * builds an ImageDescriptor from a stream descriptor, mode and optional rectangle, and equality
 * and hashing depend only on that image descriptor.
 */
package resource;

import java.nio.file.Path;
import java.util.Objects;

import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

public class TextureDescriptor extends Descriptor  {
	@NotNull
	final ImageDescriptor descImage;
	
	@Override
	public String toString() {
		return "Texture of " + descImage.toString();
	}

	@Override
	@NotNull
	public Class<?> getType() {
		return Texture.class;
	}
	@NotNull
	public static TextureDescriptor create( @NotNull ImageDescriptor desc ) {
		// An image descriptor without a stream source fails here with a NullPointerException
		// carrying this message, because the texture is rebuilt from the source, mode and
		// rectangle.
		StreamDescriptor<?> descSource = Objects.requireNonNull(desc.descSource, "Missing source descriptor of image.");
		return create(descSource, desc.mode, desc.rect);
	}
	@NotNull
	public static TextureDescriptor create( @NotNull ISource source, @NotNull Path pathImage ) {
		return create(ImageDescriptor.create(source, pathImage));
	}
	@NotNull
	public static TextureDescriptor create( @NotNull StreamDescriptor<?> source , @NotNull ImageResource.AcceptedMode mode ) {
		return new TextureDescriptor(source, mode, null);
	}
	@NotNull
	public static TextureDescriptor create( @NotNull StreamDescriptor<?> source , @NotNull ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect  ) {
		return new TextureDescriptor(source, mode, rect);
	}
	@NotNull
	public static TextureDescriptor create( @NotNull ISource source, @NotNull Path pathImage, @Nullable HashableRectangle rect ) {
		// The mode is fixed to ANY here, and a null rectangle means the whole image.
		return create(ImageDescriptor.create(source, pathImage, ImageResource.AcceptedMode.ANY, rect));
	}
	@NotNull
	protected TextureDescriptor( @NotNull StreamDescriptor<?> source, @NotNull ImageResource.AcceptedMode mode, @Nullable HashableRectangle rect ) {
		this.descImage = ImageDescriptor.create(source, mode, rect);
	}

	@Override
	public boolean equals(Object obj) {
		if ( obj == this ) return true;
		if ( obj instanceof TextureDescriptor ) {
			TextureDescriptor other = (TextureDescriptor) obj;
			return descImage.equals( other.descImage );
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Mixing in the class makes a texture descriptor's hash differ from the hash of the image
		// descriptor it wraps.
		return Objects.hash(TextureDescriptor.class,descImage);
	}
	@Override
	public ISource<?> getSource() {
		return descImage.getSource();
	}
}
