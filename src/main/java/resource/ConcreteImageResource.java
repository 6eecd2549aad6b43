/*
 * Holds an image that is supplied in memory instead of loaded from a source. The image is fixed at
 * construction, converted to the descriptor mode's pixel layout, and never reloaded, flushed or
 * replaced. The static helpers register images with the default manager under a permanent owner,
 * and the three shared stock images are registered this way when the class initialises. saveToFile
 * writes the pixels out and returns a separate file-backed resource for the written path.
 */
package resource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

class ConcreteImageResource extends ImageResource {
	@NotNull final ImageDescriptor m_des;
	/**
	 * A shared owner attached to each registered image, so the manager treats these images as
	 * owned for good.
	 */
	private static final IOwner<BufferedImage> PERMANENT = IOwner.permanent();

	static final ImageResource s_transparent = registerImage(RvUtilImage.StaticImages.TRANSP.image);
	static final ImageResource s_white = registerImage(RvUtilImage.StaticImages.WHITE.image);
	static final ImageResource s_error = registerImage(RvUtilImage.StaticImages.ERROR.image);

	public static ImageResource registerImage(BufferedImage img) {
		final ImageDescriptor desc = ImageDescriptor.createConcrete(img);
		// The descriptor is built from the image itself, and the resource returned by the manager
		// gets the permanent owner.
		return ResourceManager.DEFAULT.register(desc, img).addOwner(PERMANENT);
	}
	public ConcreteImageResource(ImageDescriptor desConcrete, ResourceManagerSystem mR) {
		// Takes the image from the descriptor's concrete data, so the descriptor must carry an
		// Image there.
		this(desConcrete, (Image) desConcrete.descSource.m_dataConcrete, mR);
	}
	public ConcreteImageResource(ImageDescriptor desConcrete, Image img, ResourceManagerSystem mR) {
		super(desConcrete.mode, mR);
		m_des = Objects.requireNonNull(desConcrete, "ConcreteImageResource requires a descriptor.");
		if (!m_des.descSource.isConcrete()) throw new IllegalArgumentException("only concrete descriptors for concrete sources !");

		final BufferedImage buff;
		// BufferedImages are converted by the mode. Any other Image is drawn into a new buffer of
		// the mode's best type, and an unloaded image that reports -1 as its size makes the
		// BufferedImage constructor throw.
		if (img instanceof BufferedImage) buff = desConcrete.mode.convert((BufferedImage)img);
		else{
			buff = new BufferedImage(img.getWidth(null), img.getHeight(null), desConcrete.mode.getBestType());
			Graphics graphics  = buff.getGraphics();
			graphics.drawImage( img, 0, 0, null);
			graphics.dispose();
		}
		// Calls the parent method directly, because this class's own setData override always
		// throws.
		super.setData(buff);
	}
	@Override protected void setData(BufferedImage data) { throw new UnsupportedOperationException("concreteREsource can't change data"); }
	@Override public int  getWidth() { return this.data().getWidth(); }
	@Override public int  getHeight() { return this.data().getHeight(); }
	@Override public Path getFilePath() { return null; }
	
	@Override protected BufferedImage obtainDataSync() throws IOException { throw new UnsupportedOperationException("Concrete resource should never load its data."); }
	
	@Override void releaseDataAndCleanup() {}
	@Override public synchronized void flush(boolean bReload) { }
	
	@Override public BackingDataType getBackingType()	{ return BackingDataType.RAM; }	
	
	@Override protected <R> boolean equalsResource(Resource<R> other) {
		if( other instanceof ConcreteImageResource ) {
			ConcreteImageResource r = (ConcreteImageResource) other;
			// Compares image objects by reference, so two separate buffers with identical pixels
			// are not equal.
			return this.data() == r.data();
		}
		else return false;
	}
	/**
	 * DataBuffer.getSize counts elements of the default bank, not bytes. A 100x100 TYPE_INT_ARGB
	 * image gives 10000, while TYPE_3BYTE_BGR gives 30000.
	 */
	@Override public long sizeInRAM(boolean selfOnly) { return data() != null ? data().getRaster().getDataBuffer().getSize() : 0; }
	@Override public String toString() {
		return "ConcreteImageResource "	+ super.toString() + " with " +
				(data() != null ? "image "+data().toString() : "NO image.");
	}
	/**
	 * There is no backing source, so this always reports false.
	 */
	@Override public boolean exists(boolean bForce){ return false; }
	
	@Override public ImageResource saveToFile(final File filePath, final ImageFileExt ext) {
		if (data() == null) {
			Rvlog.logger.error("Cannot save null ConcreteImage data to disk.");
			return null;
		}
		
		RvUtilImage.saveImage(data(), filePath, ext );			
		// Asks the default manager for a generic image resource at the saved path, so the result
		// is file-backed, not this object.
		final ImageResource res = ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.GENERIC, filePath.toPath()));
		// Flushes without reloading, so the existence check below reads the new file state.
		res.flush(false);
		if (!res.exists())
		{
			Rvlog.logger.error("Saved image to disk, but file resource says it doesn't exist:\n" +
					"\t" + filePath);
		}
		return res;
	}
	@Override public @NotNull ImageDescriptor getDescriptor(){ return m_des; } 
}
