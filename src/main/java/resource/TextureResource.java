/*
 * Supplies a Java 3D Texture built from an ImageResource that this resource owns while it lives.
 * Loading takes the image's data and converts it, cleanup releases the image, and flushing flushes
 * the image as well. getForContext gives each Canvas3D its own clone of the texture, cached until
 * setData installs a different texture. Static helpers reach the shared transparent and white
 * textures and look textures up by file or ZIP entry through the default manager.
 */
package resource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Texture;

import rv3D.NotNull;

import util.images.RvUtilImage;
import util.logging.Rvlog;

public class TextureResource extends Resource<Texture> implements IOwner<BufferedImage>{
	static public BufferedImage s_transparentImg;
	/**
	 * Holder class: TRANSP is built and loaded the first time getTransparent runs, not when
	 * TextureResource loads. A failed load is only logged, so the returned resource may hold no
	 * data.
	 */
	private static class StaticTextures {
		private final static TextureResource TRANSP = make(ImageResource.getTransparent() );
		private static TextureResource make(ImageResource img) {
			TextureResource resource = ResourceManager.DEFAULT.getTexture(img).addOwner( IOwner.permanent() );
			try {
				resource.loadNow();
			} catch (OutOfMemoryError | IOException e) {
				Rvlog.logger.error("error initializing default textures");
			}
			return resource;
		}
		
	}
	@NotNull
	private final ImageResource m_resImage;
	
	// one clone of the texture per canvas, dropped whenever the data changes
	private final Map<Canvas3D, Texture> m_contextualData = Collections.synchronizedMap( new HashMap<>());
	
	@Override
	public TextureResource addOwner(IOwner<? super Texture> owner) {
		return (TextureResource) super.addOwner(owner);
	}
	protected static TextureResource create( ResourceManagerSystem manager, @NotNull TextureDescriptor desc) {
		Objects.requireNonNull(desc, "Null texture descriptor.");
		return new TextureResource(desc, manager);
	}
	private TextureResource( TextureDescriptor desc, ResourceManagerSystem manager ) {
		super( Texture.class, manager);
		// Registering as owner ties the image to this texture, and stillNeedsData reports the
		// image as needed while this texture itself has owners.
		m_resImage = Objects.requireNonNull( manager.getImage( desc.descImage) );
		getResImage().addOwner( this );
	}
	public Texture getForContext(Canvas3D context) {
		if ( ! isReady()) return null;
		// Until the texture is ready this returns null without caching. If the clone comes back
		// null, computeIfAbsent stores nothing, so a later call tries again.
		return m_contextualData.computeIfAbsent(context, (c)-> getClone() );
	}
	@Override
	protected void setData(Texture data) {
		Texture prev = data();
		super.setData(data);
		// Clones made from the old texture are dropped only when the texture object really
		// changes.
		if ( prev != data ) {
			m_contextualData.clear();
		}	
	}
	private Texture getClone() {
		Texture data = data();
		if ( data == null) {
			Rvlog.logger.debug("getClone of null data.");
			return null;
		}
		// Filters and boundary modes are copied onto the clone explicitly, so each canvas samples
		// it the same way as the source.
		Texture cloneNodeComponent = (Texture) data.cloneNodeComponent(false);
		cloneNodeComponent.setBoundaryModeS( data.getBoundaryModeS() );
		cloneNodeComponent.setBoundaryModeT( data.getBoundaryModeT() );
		cloneNodeComponent.setMagFilter( data.getMagFilter() );
		cloneNodeComponent.setMinFilter( data.getMinFilter() );
	
		return cloneNodeComponent;
	}
	@Override
	public synchronized void flush( boolean bReload) {
		if ( getResImage() != null ) {
			getResImage().flush(bReload);
		}
		super.flush(bReload);
	}
	@Override
	protected <G> boolean equalsResource(Resource<G> other) {
		if ( other instanceof TextureResource ) {
			TextureResource texother = (TextureResource) other;
			if ( getResImage() == null ) {
				return this == texother;
			}
			return getResImage().equalsResource( texother.getResImage() );
		}
		return false;
	}
	@Override
	public long sizeInRAM( boolean selfOnly ) {
		if ( selfOnly ) {
			// The texture reports its own size as 0; the full count is the RAM of the image it
			// owns.
			return 0;
		}
		return getResImage().sizeInRAM(false);
	}
	@NotNull
	public ImageResource getResImage() { return m_resImage; }
	
	@Override
	public boolean exists(boolean bForce) {
		return getResImage().isAvailable(bForce);
	}
	@Override
	protected Texture obtainDataSync() throws IOException {
		// Owner registration is repeated here because cleanup calls freeFrom on the image.
		final BufferedImage img = getResImage().addOwner(this).loadNow();
		return RvUtilImage.imageToTexture(img);
	}

	@Override
	protected void cleanup() {
		getResImage().freeFrom(this);
	}
	@Override
	public String toString() {
		return "Texture "+ super.toString() + " from " + getResImage() ;
	}
	@NotNull
	public static TextureResource getTransparent() {
		return StaticTextures.TRANSP;
	}
	@NotNull
	public static Texture getTransparentTexture() {
		return getTransparent().tryToLoadNow();
	}
	public static TextureResource getWhite() {
		return ResourceManager.DEFAULT.getTexture(ImageResource.GetWhite());
	}
	public static Texture getWhiteTexture() {
		return getWhite().tryToLoadNow();
	}
	public long getFileSize() { return getResImage().getFileSize();}
	@Override
	public boolean stillNeedsData(Resource<? extends BufferedImage> resource) {
		return hasOwners();
	}
	@Override
	public TextureDescriptor getDescriptor() {
		return TextureDescriptor.create( getResImage().getDescriptor() );
	}
	@Override
	public BackingDataType getBackingType() {
		return getResImage().getBackingType();
	}
	public static TextureResource getTextureResource(@NotNull Path rootPath, Path subPathAndName ) {
		TextureDescriptor descTexture = null;
		// With a sub-path, rootPath is a ZIP archive and the sub-path is an entry in it. Without
		// one, rootPath is the image file itself, read through the generic source.
		if ( subPathAndName != null ) {
			descTexture = TextureDescriptor.create( new ZipSource(rootPath), subPathAndName);
		} else {
			descTexture = TextureDescriptor.create( StreamResource.Source.GENERIC, rootPath);
		}
		return ResourceManager.DEFAULT.getTexture(descTexture);
	}
}
