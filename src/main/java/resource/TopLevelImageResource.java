/*
 * Loads an image by decoding the stream named by its descriptor's source, and owns that stream as
 * an IStreamSupplier owner. obtainDataSync picks the decoder from the stream's extension, decodes
 * the image, then crops it to the requested rectangle. Failures flush the resource and either
 * return null or throw IOException. Width and height come from the loaded image if there is one,
 * else from a size read from the stream and cached. cleanup frees the stream only if the manager
 * already holds it.
 */
package resource;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;

import pov.LocatorSourceDescriptor;
import pov.panoramic.MipmapLegacyDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

class TopLevelImageResource extends ImageResource implements IOwner<IStreamSupplier> {
	@NotNull
	final ImageDescriptor m_des;
	/**
	 * Size read from the stream and cached once read. It stays null until getWidth or getHeight
	 * has to read it without loaded data.
	 */
	private Dimension m_size;
	TopLevelImageResource(@NotNull ImageDescriptor desc, @Nullable ImageResource.AcceptedMode mode, @NotNull ResourceManagerSystem manager) {
		super(mode, manager);
		m_des = Objects.requireNonNull(desc, "How did we just create an image from no stream?");
	}
	StreamDescriptor<?> getDescStream() { return m_des.descSource; }
	@Override
	@NotNull
	public ImageDescriptor getDescriptor() {	return m_des; }
	@Override
	public void flush(boolean bReload) {
		getStream().flush(bReload);
		super.flush(bReload);
	}
	@Nullable
	protected StreamResource getStreamNoCreation() {	
		return ((ResourceManagerSystem) m_manager).getStreamNoCreation(getDescStream());
	}
	@NotNull
	protected StreamResource getStream() {	
		return ((ResourceManagerSystem) m_manager).getStream(getDescStream());
	}
	@Override
	protected BufferedImage obtainDataSync() throws IOException {
		IStreamSupplier streamSup = getStream().addOwner(this).tryToLoadNow();
		
		IRvFileExt ext = streamSup.getExtension();
		ImageFileExt imExt = ImageFileExt.find(ext);
		
		if ( imExt == ImageFileExt.UNKNOWN) {
			Rvlog.logger.error("can't read '"+ext.toString()+"' stream as an image: " + this );
			// An unknown format flushes and returns null instead of throwing, unlike the decode
			// failures below.
			flush(false);
			return null;
		}
	
	   try ( var stream = streamSup.get() ) {
			final BufferedImage ret = crop(RvUtilImage.load(stream, imExt, getMode(), getDescriptor().isLarge()));
			if ( ret == null ) {
				String streamInfo = this.getDescStream().toString();
				Rvlog.logger.error("Unable to readimage stream ( header possibly corrupt? ) : " + streamInfo  );
			}
			return ret;
		} catch (OutOfMemoryError e) {
	      Rvlog.logger.error("Out of memory, cannot load Image: " + this );
	      flush(false);
	      throw new IOException("out of memory", e);
	   } catch (Exception e) {
			Rvlog.logger.error("Caught an error loading image: " + this );
			Rvlog.logger.error( Rvlog.toString( e ));
			flush(false);
			throw new IOException("unexpected error", e);
		}
	}
	/**
	 * The part of the image that the descriptor asks for (its rectangle, else the mipmap tile or the
	 * rectangle of the station's stream); a size of 0 or less keeps that margin off the far side.
	 */
	@Nullable
	private BufferedImage crop(@Nullable BufferedImage img) {
		HashableRectangle rect = m_des.rect != null ? m_des.rect
				: getDescStream() instanceof MipmapLegacyDescriptor tile ? tile.getSubRect(this)
				: getDescStream() instanceof LocatorSourceDescriptor loc ? loc.getRectangle() : null;
		if (img == null || rect == null)
			return img;
		// Example on a 100-pixel-wide image: x 10 with width -5 gives min(100-10-5, 90) = 85
		// columns, leaving 5 off the right. Width 0 runs to the edge (90), and width 50 at x 80 is
		// clamped to 20.
		int w = Math.min(rect.getWidth() > 0 ? rect.getWidth() : img.getWidth() - rect.x + rect.getWidth(), img.getWidth() - rect.x);
		int h = Math.min(rect.getHeight() > 0 ? rect.getHeight() : img.getHeight() - rect.y + rect.getHeight(), img.getHeight() - rect.y);
		// A rectangle that starts at or past the image edge, or a negative size that eats the
		// rest, ends here with null.
		if (w <= 0 || h <= 0) {
			Rvlog.logger.error("Rectangle " + rect + " out of the image of " + this);
			return null;
		}
		// The output uses the source's colour model and a compatible raster, and setData copies
		// the child's pixels into it, so the crop does not hold on to the source raster's buffer.
		BufferedImage out = new BufferedImage(img.getColorModel(), img.getRaster().createCompatibleWritableRaster(w, h), img.isAlphaPremultiplied(), null);
		out.setData(img.getRaster().createChild(rect.x, rect.y, w, h, 0, 0, null));
		return out;
	}
	@Override
	public boolean exists(boolean bForce) {
		if ( bForce ) {
			// A forced check first drops the manager's cached stream, so the existence test runs
			// against a fresh stream resource.
			boolean wasThere = m_manager.forget(getDescStream());
			if (wasThere)
			{
				Rvlog.logger.debug("Removed a stale stream.");
			}
		}
		return getStream().exists(bForce );
	}
	@Override
	public BackingDataType getBackingType() {
		return getStream().getBackingType();
	}
	@Override
	public Path getFilePath() {
		if ( this.getBackingType() == BackingDataType.FILE) {
			return  RvUtil.safeCastOrNull(getStream().getDescriptor().getKey(), Path.class);
		}
		return null;
	}
	@Override
	public long sizeInRAM(boolean selfOnly) {
		if(isReady()) {

			// size in bytes of the raster's data buffer
			final DataBuffer buff = data().getRaster().getDataBuffer();
			// The cast to long keeps large buffers from overflowing int; for example, 1,000,000
			// int elements of 32 bits give 4,000,000 bytes.
			return (long)buff.getSize() * DataBuffer.getDataTypeSize(buff.getDataType()) / 8;
			
		} else {
			return 0;
		}
	}
	 @Override
	protected <G> boolean equalsResource(Resource<G> other) {
		if ( other instanceof TopLevelImageResource ) {
			TopLevelImageResource topother = (TopLevelImageResource) other;
			// Equality compares only the stream descriptors, so the mode and rectangle take no
			// part.
			return getDescStream().equals( topother.getDescStream() );
		}
		return false;
	}
	@Override
	protected void cleanup() {
		// Looking up without creation avoids building a stream only to release it.
		StreamResource stream = this.getStreamNoCreation();
		if ( stream != null) {
			stream.freeFrom(this);	
		}
	}
	@Override
	public String toString() {
		return String.format("Image Resource %s of %s", super.toString(), getDescriptor().toString() );
	}
	@Override
	public int getWidth() {
		if  ( data() != null ) {
			return data().getWidth();
		}
		if ( m_size != null ) {
			return m_size.width;
		}
		try {
			// The size is read from the raw stream without loading the image as data.
			IStreamSupplier supplier = getStream().addOwner(this).tryToLoadNow();
			if ( supplier == null) {
				return 0;
			}
			ImageFileExt extImg = ImageFileExt.find(getStream().getExtension());
			try ( InputStream raw = supplier.getRaw() ) {
				m_size = RvUtilImage.getImageSize( raw, extImg);
			}
			// A zero width stays cached in m_size, so later calls return 0 from the cache without
			// reading again.
			if ( m_size.width != 0 ) {
				return m_size.width;
			}
		} catch (NullPointerException | IOException e) {
			Rvlog.logger.debug("getWidth failed for "+toString());
			Rvlog.logger.debug( Rvlog.toString( e ));
		}
		Rvlog.logger.debug("getWidth failed for "+toString());
		return 0;
	}

	@Override
	public int getHeight() {
		if  ( data() != null ) {
			return data().getHeight();
		}
		if ( m_size != null ) {
			return m_size.height;
		}
		
		IStreamSupplier supplier = getStream().addOwner(this).tryToLoadNow();
		if ( supplier != null) {
			try ( InputStream raw = supplier.getRaw() ) {
				ImageFileExt extImg = ImageFileExt.find(getStream().getExtension());
				m_size = RvUtilImage.getImageSize( raw, extImg);
				
				if ( m_size.height != 0 ) {
					return m_size.height;
				}
			} catch (NullPointerException | IOException e) {
				Rvlog.logger.debug("getHeight failed for "+toString());
				Rvlog.logger.debug( Rvlog.toString( e ));
			}
		}
		Rvlog.logger.debug("getHeight failed");
		return 0;
	}

	@Override
	public boolean stillNeedsData(Resource<? extends IStreamSupplier> resource) {
		// The stream counts as needed only while this image still wants data and the asking
		// resource is its own stream.
		if ( isDataNeeded() ) {
			if (resource != null) {
				if ( resource.getDescriptor().equals( getDescStream() ) ) {
					return true;
				}
			}
		}
		return false;
	}
}
