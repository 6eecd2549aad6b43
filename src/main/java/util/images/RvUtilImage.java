package util.images;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jogamp.java3d.Texture;
import org.jogamp.java3d.utils.image.TextureLoader;

import resource.ImageResource.AcceptedMode;
import rv3D.NotNull;
import rv3D.Nullable;
import resource.RvDepthBuffer;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Vectors.Vector3d;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.gen.RvHistogram;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * Helpers on images: pixels (channels of ARGB ints, grey levels), conversions, resizing and rotation of panoramic
 * images, loading and saving, and the panoramic image files of the stations (full image, Z sizes, slices).
 */
public final class RvUtilImage {

	/** The channels of an ARGB int, by their bit shift */
	public enum CHANNEL {
		ALPHA(24), RED(16), GREEN(8), BLUE(0);

		public final int shift;

		CHANNEL(int shift) {
			this.shift = shift;
		}
	}

	/**
	 * The signatures of the JPG and PNG files, that the crypted image formats (MYJ, MYG) hold overwritten by the size
	 * of the image (see {@link #copyImageFile(File, File)}) and restore in front of their data when read.
	 */
	public static final byte[] beginJPG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };
	public static final byte[] beginPNG = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };

	/** A stream whose first bytes are replaced by a header */
	public static class ReplacedInputStream extends FilterInputStream {
		private final byte[] m_header;
		private long m_pos = 0;

		public ReplacedInputStream(InputStream in, byte[] header) {
			super(in);
			m_header = header;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0 && m_pos < m_header.length) {
				b = m_header[(int) m_pos] & 0xFF;
			}
			if (b >= 0) m_pos++;
			return b;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			int n = super.read(buf, off, len);
			for (int i = 0; i < n && m_pos + i < m_header.length; i++) {
				buf[off + i] = m_header[(int) (m_pos + i)];
			}
			if (n > 0) m_pos += n;
			return n;
		}
	}

	/** Images always at hand: transparent, white, and the one shown for an image that can't be read */
	public enum StaticImages {
		TRANSP(new Color(0, 0, 0, 0)), WHITE(Color.WHITE), ERROR(Color.MAGENTA);

		public final BufferedImage image;

		StaticImages(Color color) {
			image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, color.getRGB());
		}
	}

	/** whether the images are written in their crypted formats */
	private static boolean s_bCrypto = false;
	private static boolean s_bOCVLoaded = false;

	private RvUtilImage() {
	}

	public static void setCrypto(boolean bCrypto) {
		s_bCrypto = bCrypto;
	}

	/** @return the extension of the jpg images written: the crypted one when crypting is on */
	public static String extJPG() {
		return (s_bCrypto ? ImageFileExt.JPG.crypted() : ImageFileExt.JPG).getDotExt();
	}

	/** Loads the OpenCV native library once */
	public static synchronized void initOCV() {
		if (!s_bOCVLoaded) {
			nu.pattern.OpenCV.loadLocally();
			s_bOCVLoaded = true;
		}
	}

	// ----- pixels

	public static int getChannel(int argb, CHANNEL channel) {
		return getChannel(argb, channel.shift);
	}

	/** @return the byte of argb at the bit shift */
	public static int getChannel(int argb, int shift) {
		return (argb >>> shift) & 0xFF;
	}

	/** @return argb with the channel set to value (clamped to 0..255) */
	public static int setChannel(int argb, CHANNEL channel, int value) {
		return setChannelFast(argb, channel, Math.max(0, Math.min(255, value)));
	}

	/** @return argb with the channel set to value, which must be in 0..255 */
	public static int setChannelFast(int argb, CHANNEL channel, int value) {
		return (argb & ~(0xFF << channel.shift)) | (value << channel.shift);
	}

	public static int toARGB(byte a, byte r, byte g, byte b) {
		return toARGBFast(a & 0xFF, r & 0xFF, g & 0xFF, b & 0xFF);
	}

	public static int toARGB(int a, byte r, byte g, byte b) {
		return toARGBFast(a & 0xFF, r & 0xFF, g & 0xFF, b & 0xFF);
	}

	/** @return the ARGB int of the four values, which must be in 0..255 */
	public static int toARGBFast(int a, int r, int g, int b) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/** @return the grey level (0..255) of an RGB int */
	public static int rgbToGrey(int rgb) {
		return rgbToGrey(getChannel(rgb, CHANNEL.RED), getChannel(rgb, CHANNEL.GREEN), getChannel(rgb, CHANNEL.BLUE));
	}

	/** @return the luminance (0..255) of the three values */
	public static int rgbToGrey(int r, int g, int b) {
		return Math.min(255, (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b));
	}

	/** @return the mean of the three components */
	public static int getAve(Color color) {
		return (color.getRed() + color.getGreen() + color.getBlue()) / 3;
	}

	/** @return the RGB int with each component passed through the table (256 entries), alpha kept */
	public static int getColorGammaCorrected(int rgb, int[] lut) {
		return toARGBFast(getChannel(rgb, CHANNEL.ALPHA), lut[getChannel(rgb, CHANNEL.RED)], lut[getChannel(rgb, CHANNEL.GREEN)],
				lut[getChannel(rgb, CHANNEL.BLUE)]);
	}

	/** @return a copy of the image whose grey levels are shown as hues, the hue turning nbCycles times over 0..255 */
	public static BufferedImage rainbowize(BufferedImage img, int nbCycles) {
		BufferedImage res = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				float grey = rgbToGrey(img.getRGB(x, y)) / 255f;
				res.setRGB(x, y, Color.HSBtoRGB(grey * nbCycles, 1f, grey == 0 ? 0f : 1f));
			}
		}
		return res;
	}

	// ----- conversions

	/** @return the bytes that the pixels of the image take */
	public static long computeSizeBytes(BufferedImage img) {
		return (long) img.getWidth() * img.getHeight() * Math.max(1, img.getColorModel().getPixelSize() / 8);
	}

	public static BufferedImage clone(BufferedImage img) {
		return convertTo(img, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType(), true);
	}

	private static BufferedImage convertTo(BufferedImage img, int type, boolean bCopy) {
		if (!bCopy && img.getType() == type) {
			return img;
		}
		BufferedImage res = new BufferedImage(img.getWidth(), img.getHeight(), type);
		Graphics2D g = res.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return res;
	}

	/** @return the image as int RGB (itself when it already is) */
	public static BufferedImage convertToRGB(BufferedImage img) {
		return convertTo(img, BufferedImage.TYPE_INT_RGB, false);
	}

	/** @return the image as int ARGB (itself when it already is) */
	public static BufferedImage convertToARGB(BufferedImage img) {
		return convertTo(img, BufferedImage.TYPE_INT_ARGB, false);
	}

	/**
	 * @param bKeepAlpha keeps the image in ARGB with grey components and its alpha, else gives a byte grey image
	 * @return the grey version of the image
	 */
	public static BufferedImage convertARGBToGray(BufferedImage img, boolean bKeepAlpha) {
		if (!bKeepAlpha) {
			return convertTo(img, BufferedImage.TYPE_BYTE_GRAY, false);
		}
		BufferedImage res = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y), grey = rgbToGrey(argb);
				res.setRGB(x, y, toARGBFast(getChannel(argb, CHANNEL.ALPHA), grey, grey, grey));
			}
		}
		return res;
	}

	/** @return true when the image is int ARGB, the layout that the OpenCL kernels read */
	public static boolean isOpenCLFormat(BufferedImage img) {
		return img.getType() == BufferedImage.TYPE_INT_ARGB;
	}

	/** @return the array of the pixels of the image (int[] or byte[]), shared with it */
	public static Object getBuffer(BufferedImage img) {
		if (img.getRaster().getDataBuffer() instanceof DataBufferInt dbi) return dbi.getData();
		if (img.getRaster().getDataBuffer() instanceof DataBufferByte dbb) return dbb.getData();
		return getBuffer(convertToARGB(img));
	}

	private static BufferedImage fromBuffer(Object buffer, int pixelType, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, pixelType);
		Object data = getBuffer(img);
		System.arraycopy(buffer, 0, data, 0, Math.min(java.lang.reflect.Array.getLength(buffer), java.lang.reflect.Array.getLength(data)));
		return img;
	}

	public static Dimension getImageDimensions(BufferedImage img) {
		return new Dimension(img.getWidth(), img.getHeight());
	}

	/** @return a copy of the part of the image */
	public static BufferedImage getSubimage(BufferedImage img, int x, int y, int w, int h) {
		BufferedImage res = new BufferedImage(w, h, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
		Graphics2D g = res.createGraphics();
		g.drawImage(img, 0, 0, w, h, x, y, x + w, y + h, null);
		g.dispose();
		return res;
	}

	// ----- resizing and rotation

	/** @return the image resized to w x h, bilinear */
	public static BufferedImage getResizedImage(BufferedImage img, int w, int h) {
		return getResizedImage(img, w, h, 0, img.getType(), false, 1);
	}

	/** @return the panoramic image turned by angle (radians, about the vertical) and resized to w x h, of the given type */
	public static BufferedImage getResizedImage(BufferedImage img, int w, int h, double angle, int pixelType, boolean bSmooth) {
		return getResizedImage(img, w, h, angle, pixelType, bSmooth, 1);
	}

	/**
	 * @param angle the turn of the panoramic image about the vertical (radians)
	 * @param bSmooth averages the pixels (for a large reduction)
	 * @param orderInterp 0 nearest neighbour, 1 bilinear, 2 bicubic
	 * @return the image turned and resized to w x h, of the given type (of the source for TYPE_CUSTOM)
	 */
	public static BufferedImage getResizedImage(BufferedImage img, int w, int h, double angle, int pixelType, boolean bSmooth, int orderInterp) {
		if (angle != 0) {
			img = createRotatedImageAtPosition(img, angle / (2 * Math.PI));
		}
		if (bSmooth) {
			img = getResizedImageSmooth(img, w, h);
		}
		int type = pixelType == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : pixelType;
		BufferedImage res = new BufferedImage(w, h, type);
		Graphics2D g = res.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, orderInterp <= 0 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
				: orderInterp == 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return res;
	}

	/** @return the image resized to w x h by successive halvings, which keeps the details of a large reduction */
	public static BufferedImage getResizedImageSmooth(BufferedImage img, int w, int h) {
		while (img.getWidth() / 2 >= w && img.getHeight() / 2 >= h) {
			img = getResizedImage(img, img.getWidth() / 2, img.getHeight() / 2, 0, img.getType(), false, 1);
		}
		return getResizedImage(img, w, h, 0, img.getType(), false, 2);
	}

	/** @return the image resized to w x h in one bicubic pass */
	public static BufferedImage getResizedImage_FB(BufferedImage img, int w, int h) {
		return getResizedImage(img, w, h, 0, img.getType(), false, 2);
	}

	/** @return the image reduced, keeping its proportions, to fit in max (a side of 0 is free); itself when it fits */
	public static BufferedImage getImageConstrainedSize(BufferedImage img, Dimension max) {
		double ratio = Math.min(max.width > 0 ? (double) max.width / img.getWidth() : 1, max.height > 0 ? (double) max.height / img.getHeight() : 1);
		if (ratio >= 1) {
			return img;
		}
		return getResizedImageSmooth(img, Math.max(1, (int) (img.getWidth() * ratio)), Math.max(1, (int) (img.getHeight() * ratio)));
	}

	/** @return the panoramic image turned about the vertical: the column at percent (0..1) of its width comes first */
	public static BufferedImage createRotatedImageAtPosition(BufferedImage img, double percent) {
		double p = percent - Math.floor(percent);
		return createRotatedImageAtPixel(img, (int) Math.round(p * img.getWidth()) % img.getWidth());
	}

	public static BufferedImage createRotatedImageAtPosition(BufferedImage img, float percent) {
		return createRotatedImageAtPosition(img, (double) percent);
	}

	/** @return the panoramic image turned about the vertical: its column x comes first */
	public static BufferedImage createRotatedImageAtPixel(BufferedImage img, int x) {
		int w = img.getWidth(), h = img.getHeight();
		x = ((x % w) + w) % w;
		// the pixels are moved as they are, in the source's own colour model (palette, bits)
		BufferedImage res = new BufferedImage(img.getColorModel(), img.getRaster().createCompatibleWritableRaster(w, h), img.isAlphaPremultiplied(), null);
		WritableRaster dst = res.getRaster();
		Raster src = img.getRaster();
		dst.setDataElements(0, 0, w - x, h, src.getDataElements(x, 0, w - x, h, null));
		if (x > 0) dst.setDataElements(w - x, 0, x, h, src.getDataElements(0, 0, x, h, null));
		return res;
	}

	// ----- grey levels

	/** Stretches the grey levels of the image in place: range[0] becomes 0 and range[1] 255 */
	public static void adjustIntensityBW(BufferedImage img, int[] range) {
		int[] lut = stretchTable(range);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y), grey = lut[rgbToGrey(argb)];
				img.setRGB(x, y, toARGBFast(getChannel(argb, CHANNEL.ALPHA), grey, grey, grey));
			}
		}
	}

	/** Stretches the grey levels of the buffer in place: range[0] becomes 0 and range[1] 255 */
	public static void adjustIntensityBW(byte[] buffer, int[] range) {
		int[] lut = stretchTable(range);
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) lut[buffer[i] & 0xFF];
		}
	}

	private static int[] stretchTable(int[] range) {
		int[] lut = new int[256];
		double scale = 255.0 / Math.max(1, range[1] - range[0]);
		for (int i = 0; i < 256; i++) {
			lut[i] = (int) Math.max(0, Math.min(255, Math.round((i - range[0]) * scale)));
		}
		return lut;
	}

	/**
	 * Fills the pixels whose flag is false with the mean of their known neighbours within range pixels, when at most
	 * ratioNoInfoMax of these neighbours are unknown; the filled pixels become known.
	 */
	public static void fillBlankPixelsFromNeighbors(byte[] buffer, boolean[] flags, int w, int h, int range, double ratioNoInfoMax) {
		fillBlank(flags, w, h, range, ratioNoInfoMax, (index, neighbours) -> {
			int sum = 0;
			for (int n : neighbours) sum += buffer[n] & 0xFF;
			buffer[index] = (byte) (sum / neighbours.length);
		});
	}

	public static void fillBlankPixelsFromNeighbors(int[] buffer, boolean[] flags, int w, int h, int range, double ratioNoInfoMax) {
		fillBlank(flags, w, h, range, ratioNoInfoMax, (index, neighbours) -> {
			int a = 0, r = 0, g = 0, b = 0;
			for (int n : neighbours) {
				a += getChannel(buffer[n], CHANNEL.ALPHA);
				r += getChannel(buffer[n], CHANNEL.RED);
				g += getChannel(buffer[n], CHANNEL.GREEN);
				b += getChannel(buffer[n], CHANNEL.BLUE);
			}
			int nb = neighbours.length;
			buffer[index] = toARGBFast(a / nb, r / nb, g / nb, b / nb);
		});
	}

	private static void fillBlank(boolean[] flags, int w, int h, int range, double ratioNoInfoMax, java.util.function.BiConsumer<Integer, int[]> fill) {
		boolean[] known = flags.clone();
		int[] neighbours = new int[(2 * range + 1) * (2 * range + 1)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int index = y * w + x;
				if (known[index]) continue;
				int nbKnown = 0, nbTotal = 0;
				for (int dy = -range; dy <= range; dy++) {
					for (int dx = -range; dx <= range; dx++) {
						int yy = y + dy, xx = ((x + dx) % w + w) % w;
						if ((dx == 0 && dy == 0) || yy < 0 || yy >= h) continue;
						nbTotal++;
						if (known[yy * w + xx]) neighbours[nbKnown++] = yy * w + xx;
					}
				}
				if (nbKnown > 0 && (double) (nbTotal - nbKnown) / nbTotal <= ratioNoInfoMax) {
					fill.accept(index, java.util.Arrays.copyOf(neighbours, nbKnown));
					flags[index] = true;
				}
			}
		}
	}

	/** @return a Java 3D texture of the image */
	public static Texture imageToTexture(BufferedImage img) {
		return new TextureLoader(img).getTexture();
	}

	// ----- files

	@Nullable
	public static BufferedImage load(@NotNull File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return load(in, ImageFileExt.find(file), AcceptedMode.ANY, false);
		} catch (IOException e) {
			Rvlog.logger.error("Unable to load image " + file + ": " + e.getMessage());
			return null;
		}
	}

	@Nullable
	public static BufferedImage load(@NotNull Path path) {
		return load(path.toFile());
	}

	@Nullable
	public static BufferedImage load(@NotNull String fileName) {
		return load(new File(fileName));
	}

	@Nullable
	public static BufferedImage load(@NotNull URL url) {
		try (InputStream in = url.openStream()) {
			return load(in, ImageFileExt.find(url.getPath()), AcceptedMode.ANY, false);
		} catch (IOException e) {
			Rvlog.logger.error("Unable to load image " + url + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @param bLarge the image is large: it is kept as decoded, not converted to the accepted mode (which would hold a
	 *            second copy of it)
	 * @return the image of the stream, null when the stream holds none
	 */
	@Nullable
	public static BufferedImage load(@NotNull InputStream in, @NotNull ImageFileExt ext, @NotNull AcceptedMode mode, boolean bLarge) throws IOException {
		BufferedImage img = ImageIO.read(ext == ImageFileExt.UNKNOWN ? in : ext.wrap(in));
		return img != null && !bLarge ? mode.convert(img) : img;
	}

	/** @return the size of the image of the file, read from its header; null when it is no readable image */
	@Nullable
	public static Dimension getImageSize(@NotNull File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			Dimension dim = getImageSize(in, ImageFileExt.find(file));
			return dim.width > 0 ? dim : null;
		} catch (IOException e) {
			return null;
		}
	}

	@Nullable
	public static Dimension getImageSize(@NotNull String fileName) {
		return getImageSize(new File(fileName));
	}

	/** @return the size of the image of the stream, read from its header; 0 x 0 when it is no readable image */
	@NotNull
	public static Dimension getImageSize(@NotNull InputStream in, @NotNull ImageFileExt ext) throws IOException {
		try (ImageInputStream iis = ImageIO.createImageInputStream(ext == ImageFileExt.UNKNOWN ? in : ext.wrap(in))) {
			Iterator<ImageReader> readers = iis != null ? ImageIO.getImageReaders(iis) : null;
			if (readers == null || !readers.hasNext()) {
				return new Dimension(0, 0);
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis);
				return new Dimension(reader.getWidth(0), reader.getHeight(0));
			} finally {
				reader.dispose();
			}
		}
	}

	public static boolean saveImage(BufferedImage img, File file) {
		return saveImage(img, file, ImageFileExt.find(file));
	}

	public static boolean saveImage(BufferedImage img, Path path) {
		return saveImage(img, path.toFile());
	}

	public static boolean saveImage(BufferedImage img, Path path, ImageFileExt ext) {
		return saveImage(img, path.toFile(), ext);
	}

	public static boolean saveImage(BufferedImage img, String fileName, ImageFileExt ext) {
		return saveImage(img, new File(fileName), ext);
	}

	/**
	 * Saves the image in the format of ext (a crypted format is its base format with its signature overwritten, see
	 * {@link #copyImageFile(File, File)}); a jpg has no alpha.
	 * @return false on error
	 */
	public static boolean saveImage(BufferedImage img, File file, ImageFileExt ext) {
		ImageFileExt base = ext == ImageFileExt.UNKNOWN ? ImageFileExt.PNG : ext.base();
		BufferedImage toWrite = base == ImageFileExt.JPG && img.getColorModel().hasAlpha() ? convertToRGB(img) : img;
		try {
			if (file.getParentFile() != null) {
				Files.createDirectories(file.getParentFile().toPath());
			}
			if (!ext.isCrypted()) {
				return ImageIO.write(toWrite, base.getExt(), file);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (!ImageIO.write(toWrite, base.getExt(), bytes)) {
				return false;
			}
			Files.write(file.toPath(), obfuscate(bytes.toByteArray(), img.getWidth(), img.getHeight(), ext));
			return true;
		} catch (IOException e) {
			Rvlog.logger.error("Unable to save image " + file + ": " + e.getMessage());
			return false;
		}
	}

	/** Saves the pixels of the buffer (byte[] grey or int[] RGB, given by pixelType) as dir/name.jpg */
	public static boolean saveImageBuffer(Object buffer, int pixelType, int w, int h, Path dir, String name, boolean bLog) {
		return saveImageBuffer(buffer, pixelType, w, h, dir, name, ImageFileExt.JPG, bLog);
	}

	/** Saves the pixels of the buffer (byte[] grey or int[] RGB, given by pixelType) as dir/name in the format of ext */
	public static boolean saveImageBuffer(Object buffer, int pixelType, int w, int h, Path dir, String name, ImageFileExt ext, boolean bLog) {
		Path path = dir.resolve(name + ext.getDotExt());
		if (bLog) {
			Rvlog.logger.info("Saving image " + path);
		}
		return saveImage(fromBuffer(buffer, pixelType, w, h), path, ext);
	}

	public static boolean saveImageBuffer(int[] buffer, int pixelType, int w, int h, Path dir, String name, boolean bLog) {
		return saveImageBuffer((Object) buffer, pixelType, w, h, dir, name, bLog);
	}

	/**
	 * Copies the image file into the format of the dest's extension: from a base format (JPG, PNG) to its crypted one
	 * (MYJ, MYG) the signature is overwritten by the size of the image; back to the base format the signature is
	 * restored. Between files of the same kind the bytes are copied as they are.
	 */
	public static void copyImageFile(File source, File dest) throws IOException {
		ImageFileExt extSource = ImageFileExt.find(source);
		ImageFileExt extDest = ImageFileExt.find(dest);
		if (extSource.isCrypted() == extDest.isCrypted()) {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else if (extSource.isCrypted()) {
			try (InputStream in = extSource.wrap(Files.newInputStream(source.toPath()))) {
				Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} else {
			Dimension dim = getImageSize(source);
			if (dim == null) {
				throw new IOException("not a readable image: " + source);
			}
			Files.write(dest.toPath(), obfuscate(Files.readAllBytes(source.toPath()), dim.width, dim.height, extDest));
		}
	}

	/**
	 * Overwrites the signature of the bytes of a JPG or PNG image with its size, laid out as IO.MysManager does it
	 * for the PNG (high halves of height and width, then their low halves), cut to the signature's length.
	 * @param crypted the crypted format written (MYJ, MYG)
	 */
	private static byte[] obfuscate(byte[] bytes, int width, int height, ImageFileExt crypted) throws IOException {
		byte[] signature = crypted.base() == ImageFileExt.JPG ? beginJPG : beginPNG;
		if (bytes.length < signature.length || !Arrays.equals(bytes, 0, signature.length, signature, 0, signature.length)) {
			throw new IOException("not a " + crypted.baseExtensionName() + " image");
		}
		byte[] size = ByteBuffer.allocate(8).putShort((short) (height >>> 16)).putShort((short) (width >>> 16))
				.putShort((short) height).putShort((short) width).array();
		System.arraycopy(size, 0, bytes, 0, Math.min(size.length, signature.length));
		return bytes;
	}

	/** Saves the image in the temporary folder under the given name, to look at it while debugging */
	public static void debugImg(BufferedImage img, String name) {
		Path path = Paths.get(System.getProperty("java.io.tmpdir"), "debug_" + name.replaceAll("[^\\w.-]", "_") + ".png");
		if (saveImage(img, path, ImageFileExt.PNG)) {
			Rvlog.logger.debug("debug image written: " + path);
		}
	}

	// ----- panoramic images of the stations

	/**
	 * Makes the panoramic images of a buffer (byte[] grey or int[] RGB, given by pixelType): the full image
	 * dir/prefix.jpg and its Z sizes when bWriteToDisk, and when bCreateImageSlices the slices dir/prefix_iLong_iLat.jpg
	 * of subdivLong columns, from the pole down to limitLatitude (radians), each resized to widthVignette and given
	 * imageMargin pixels of its neighbours on each side.
	 * @param bAdjustHistogram stretches the grey levels first (1% left out at each end)
	 * @return the full image
	 */
	public static BufferedImage createPanoramicImageData(Object buffer, int pixelType, int width, int height, int subdivLong, double limitLatitude,
			Path dir, String prefix, boolean bWriteToDisk, boolean bCreateImageSlices, int widthVignette, int imageMargin, boolean bAdjustHistogram) {
		BufferedImage img = fromBuffer(buffer, pixelType, width, height);
		if (bAdjustHistogram) {
			adjustIntensityBW(img, RvHistogram.getRangeHistogram(RvHistogram.getHistogramBW(img, 0, 0, width, height), 0.01, 1));
		}
		if (bWriteToDisk) {
			saveImage(img, dir.resolve(prefix + extJPG()), ImageFileExt.find(extJPG()));
			createPanoramicImage_Z(img, dir, prefix, imageMargin);
		}
		if (bCreateImageSlices && subdivLong > 0) {
			int tile = width / subdivLong, vignette = widthVignette > 0 ? widthVignette : tile;
			int nbRows = Math.min(subdivLong / 2, (int) Math.ceil(0.5 * subdivLong * (0.5 - limitLatitude / Math.PI)));
			for (int iLat = 0; iLat < nbRows; iLat++) {
				for (int iLong = 0; iLong < subdivLong; iLong++) {
					BufferedImage slice = getTileWithMargin(img, iLong * tile, iLat * tile, tile, tile * imageMargin / vignette);
					slice = getResizedImage(slice, vignette + 2 * imageMargin, vignette + 2 * imageMargin);
					saveImage(slice, dir.resolve(prefix + "_" + iLong + "_" + iLat + extJPG()), ImageFileExt.find(extJPG()));
				}
			}
		}
		return img;
	}

	/** @return the square tile of the panoramic image at (x0, y0) with margin pixels around it, wrapped horizontally and clamped vertically */
	private static BufferedImage getTileWithMargin(BufferedImage img, int x0, int y0, int size, int margin) {
		int full = size + 2 * margin, w = img.getWidth(), h = img.getHeight();
		BufferedImage res = new BufferedImage(full, full, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
		for (int y = 0; y < full; y++) {
			int yy = Math.max(0, Math.min(h - 1, y0 - margin + y));
			for (int x = 0; x < full; x++) {
				res.setRGB(x, y, img.getRGB(((x0 - margin + x) % w + w) % w, yy));
			}
		}
		return res;
	}

	/** Writes the reduced sizes (Z, Z2) of the panoramic image: dir/prefix Z.jpg and dir/prefix Z2.jpg, with margin pixels wrapped on each side when margin is not 0 */
	public static void createPanoramicImage_Z(BufferedImage img, Path dir, String prefix, int margin) {
		for (CanvasDimensions dim : new CanvasDimensions[] { CanvasDimensions.Z, CanvasDimensions.Z2 }) {
			BufferedImage reduced = getPanoramicBuffer_fullResoToMipmapping(img, dim.getWidthImage(), dim.getHeightImage(), margin);
			saveImage(reduced, dir.resolve(prefix + dim.getSuffix() + extJPG()), ImageFileExt.find(extJPG()));
		}
	}

	/** @return the panoramic image reduced to w x h, with margin columns of the other side added on each side (width w + 2 margin) */
	public static BufferedImage getPanoramicBuffer_fullResoToMipmapping(BufferedImage img, int w, int h, int margin) {
		BufferedImage reduced = img.getWidth() == w && img.getHeight() == h ? img : getResizedImageSmooth(img, w, h);
		if (margin <= 0) {
			return reduced;
		}
		return getTileWithMarginRect(reduced, margin);
	}

	private static BufferedImage getTileWithMarginRect(BufferedImage img, int margin) {
		int w = img.getWidth(), h = img.getHeight();
		BufferedImage res = new BufferedImage(w + 2 * margin, h, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
		Graphics2D g = res.createGraphics();
		g.drawImage(img, margin, 0, null);
		g.drawImage(img, margin - w, 0, null);
		g.drawImage(img, margin + w, 0, null);
		g.dispose();
		return res;
	}

	/**
	 * Cuts the image into square tiles of tileSize pixels (the last ones cut short), column by column, and hands each one
	 * with its (column, row) to eachTile.
	 * @param bStopOnFailure stops at the first tile that eachTile refuses
	 * @return true when every tile handed was accepted
	 */
	public static boolean sliceIntoTileFiles(BufferedImage img, int tileSize, boolean bStopOnFailure, BiFunction<Point2i, BufferedImage, Boolean> eachTile) {
		boolean bAllOk = true;
		for (int col = 0; col * tileSize < img.getWidth(); col++) {
			for (int row = 0; row * tileSize < img.getHeight(); row++) {
				int x = col * tileSize, y = row * tileSize;
				BufferedImage tile = getSubimage(img, x, y, Math.min(tileSize, img.getWidth() - x), Math.min(tileSize, img.getHeight() - y));
				if (!Boolean.TRUE.equals(eachTile.apply(new Point2i(col, row), tile))) {
					bAllOk = false;
					if (bStopOnFailure) {
						return false;
					}
				}
			}
		}
		return bAllOk;
	}

	/**
	 * Writes the value of the point quality into the channel of the panoramic buffer (ARGB) around the pixel of each
	 * point of the provider (points in the frame of the station: azimuth across the width, elevation from +90 degrees
	 * at the top to -90 at the bottom), within brushRadius pixels. The points are read by chunks of chunkSize.
	 * @return false when the image is not in the OpenCL format (int ARGB)
	 */
	public static boolean overwriteOneChannelGPU(BufferedImage img, IRvSpatialIndexingProvider provider, int chunkSize, CHANNEL channel,
			RvDepthBuffer.DepthBufferPointQuality quality, float brushRadius) {
		if (!isOpenCLFormat(img)) {
			return false;
		}
		int[] data = (int[]) getBuffer(img);
		int w = img.getWidth(), h = img.getHeight(), r = Math.max(0, (int) Math.ceil(brushRadius));
		int value = quality.getVal(RvDepthBuffer.defaultDepthBufferFormat);
		double[] chunk = new double[3 * Math.max(1, chunkSize)];
		int n = 0;
		for (IRvSpatialIndexingRecord rec : provider) {
			chunk[3 * n] = rec.getX();
			chunk[3 * n + 1] = rec.getY();
			chunk[3 * n + 2] = rec.getZ();
			if (++n == chunkSize) {
				stampChunk(data, w, h, chunk, n, r, brushRadius, channel, value);
				n = 0;
			}
		}
		stampChunk(data, w, h, chunk, n, r, brushRadius, channel, value);
		return true;
	}

	private static void stampChunk(int[] data, int w, int h, double[] chunk, int n, int r, float brushRadius, CHANNEL channel, int value) {
		java.util.stream.IntStream.range(0, n).parallel().forEach(i -> {
			Point2d thetaPhi = RvMatrixTransformation.getSphericalCoordinates(new Vector3d(chunk[3 * i], chunk[3 * i + 1], chunk[3 * i + 2]));
			int cx = (int) (thetaPhi.x / (2 * Math.PI) * w), cy = (int) ((0.5 - thetaPhi.y / Math.PI) * h);
			for (int dy = -r; dy <= r; dy++) {
				int y = cy + dy;
				if (y < 0 || y >= h) continue;
				for (int dx = -r; dx <= r; dx++) {
					if (dx * dx + dy * dy > brushRadius * brushRadius && (dx != 0 || dy != 0)) continue;
					int index = y * w + ((cx + dx) % w + w) % w;
					data[index] = setChannelFast(data[index], channel, value & 0xFF);
				}
			}
		});
	}

	/**
	 * Fits an external panoramic colour image onto the scan: the columns that repeat the start of the image at its end
	 * are cut, the image is scaled to width x (nbRowsZenith + height) and turned so that it best matches the colours of
	 * the scan (scanRGBs, width x height).
	 * @param debugDir where the intermediate images are written, null for none
	 * @return {the part of the scan's rows (width x height), the zenith rows missing from the scan (width x nbRowsZenith, null when 0)}
	 */
	public static BufferedImage[] removeOverlaps_versionBCH_2(BufferedImage external, int[] scanRGBs, int nbRowsZenith, int width, int height,
			@Nullable Path debugDir) {
		BufferedImage img = convertToRGB(external);
		// the overlap: the shift of the last columns that best repeats the first ones
		int w = img.getWidth(), band = Math.max(1, w / 20), bestOverlap = 0;
		double bestDiff = Double.MAX_VALUE;
		for (int k = band; k < w / 4; k++) {
			double diff = columnsDifference(img, 0, w - k, Math.min(band, k));
			if (diff < bestDiff) {
				bestDiff = diff;
				bestOverlap = k;
			}
		}
		if (bestOverlap > 0 && bestDiff < columnsDifference(img, 0, w / 2, band)) {
			img = getSubimage(img, 0, 0, w - bestOverlap, img.getHeight());
		}
		BufferedImage scaled = getResizedImage(img, width, nbRowsZenith + height, 0, BufferedImage.TYPE_INT_RGB, false, 1);
		// the turn: the column shift that best matches the grey levels of the scan
		int bestShift = 0, step = Math.max(1, width / 360);
		bestDiff = Double.MAX_VALUE;
		for (int shift = 0; shift < width; shift += step) {
			double diff = 0;
			for (int y = 0; y < height; y += Math.max(1, height / 64)) {
				for (int x = 0; x < width; x += Math.max(1, width / 256)) {
					int scan = scanRGBs[y * width + x];
					if (scan != 0) diff += Math.abs(rgbToGrey(scan) - rgbToGrey(scaled.getRGB((x + shift) % width, y + nbRowsZenith)));
				}
			}
			if (diff < bestDiff) {
				bestDiff = diff;
				bestShift = shift;
			}
		}
		BufferedImage turned = createRotatedImageAtPixel(scaled, bestShift);
		BufferedImage zenith = nbRowsZenith > 0 ? getSubimage(turned, 0, 0, width, nbRowsZenith) : null;
		BufferedImage scanPart = getSubimage(turned, 0, nbRowsZenith, width, height);
		if (debugDir != null) {
			saveImage(turned, debugDir.resolve("external_fitted.jpg"), ImageFileExt.JPG);
		}
		return new BufferedImage[] { scanPart, zenith };
	}

	private static double columnsDifference(BufferedImage img, int x0, int x1, int nbColumns) {
		double diff = 0;
		int n = 0;
		for (int c = 0; c < nbColumns && x1 + c < img.getWidth(); c++) {
			for (int y = 0; y < img.getHeight(); y += Math.max(1, img.getHeight() / 128)) {
				diff += Math.abs(rgbToGrey(img.getRGB(x0 + c, y)) - rgbToGrey(img.getRGB(x1 + c, y)));
				n++;
			}
		}
		return n > 0 ? diff / n : Double.MAX_VALUE;
	}
}
