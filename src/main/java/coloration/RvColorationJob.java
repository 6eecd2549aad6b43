package coloration;

import calibration.RvCalibrationJob;
import calibration.RvImageMarker;
import calibration.RvImagePanel;
import calibration.RvImagePanelEvent;
import calibration.RvImagePanelListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.CacheOperation;
import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;

import tuples.Points;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;

public class RvColorationJob
{
	private static final boolean ASK_BEFORE_DESTROY = true;
	private static final boolean DEBUG_DISPLAY = false;
	/**
	 * No-op listeners keep the two listener fields non-null, so they can be called without checks
	 * before hook() and after dehook().
	 */
	private static final Consumer<Boolean> NOOPB = whatever->{};
	private static final Consumer<Double> NOOPD = whatever->{};

	private final RvLocator m_locator;
	private Path m_imageToSet;
	private double m_rotation;
	private Consumer<Boolean> m_readyListener = NOOPB;
	private Consumer<Double> m_rotationListener = NOOPD;

	IOwner<RvLocator> m_owner = IOwner.garbageLinked(this);

	public RvColorationJob( RvLocator destination, Path imageToSet) {
		m_locator=destination;
		m_imageToSet = imageToSet;
		// NaN means no rotation is known yet. hasRotation() and stringRotation() both test for it.
		m_rotation=Double.NaN;
	}

	public void setRotation( double rotation ) {
		m_rotation=rotation;
	}

	public double getRotation() {
		return m_rotation;
	}

	public boolean hasRotation() {
		return !Double.isNaN(m_rotation);
	}

	/**
	 * Whether this colorationJob has got the minimal info to be run.
	 * @param params the coloration parameters, whose default rotation may stand in for a missing one
	 */
	public boolean isReadyToStart( RvColorationParams params ) {
		if (getLocator()==null || m_imageToSet==null)
			return false;
		if (!m_imageToSet.toFile().exists())
			return false;
		// A job without its own rotation is still ready if the parameters supply a default one.
		if (!hasRotation() && Double.isNaN(params.defaultRotation))
			return false;
		return true;
	}

	/**
	 * this job is supposed to be completed, or will never be it anymore, tell any listener
	 * to let it go, any resources it would need, as much as being linked to the locator
	 * which might change
	 */
	public void dehook(RvImagePanel locImPnl, RvImagePanel newImPnl) {
		locImPnl.removeListener(m_originListener);
		newImPnl.removeListener(m_overlayListener);
		// Pairs with addOwner() in hook().
		m_locator.freeFrom(m_owner);

		locImPnl.removeAllMarkers();
		newImPnl.removeAllMarkers();

		locImPnl.setBufferedImage(null);  // freeing the potentially big image buffer (which makes the colorationJob objects peu memory consuming)
		newImPnl.setBufferedImage(null);

		// Resetting to no-ops means any late panel event can no longer touch the button or label
		// of a view this job has left.
		m_readyListener=NOOPB;
		m_rotationListener=NOOPD;
		m_dest=null;
		m_orig=null;
	}

	/**
	 * Hooks this colorationJob to some IHM view, plugging in for listening to and display
	 * of outputs, and setting the respective images. RETURN TO {@link #dehook(RvImagePanel, RvImagePanel)}
	 * when completing the job or when in another way we don't need that job, or memory leaks might be happening.
	 * @param locImPnl
	 * @param newImPnl
	 * @param button
	 * @param label displays the current rotation
	 */
	public void hook(RvImagePanel locImPnl, RvImagePanel newImPnl, JButton button, JLabel label) {
		// The listeners are set before the initial markers. The two direct pick calls below then
		// disable the button after the first marker and enable it after the second.
		m_readyListener = button::setEnabled;
		m_rotationListener = d->label.setText(stringRotation(d)); 
		m_locator.addOwner(m_owner);

		// initial background image, with arbitrary point in center
		{
            RvPanoResourcePack packPano = m_locator.getPack();
            // This returns before any image, marker or panel listener is set up.
            if ( packPano == null ) {
                Rvlog.logger.error(MessageFormat.format("Invalid resource pack for locator {0}", m_locator.name()));
                return;
            }
            BufferedImage buff = packPano.getImageNow( LocImageType.HIGH_RES_COLOR );
			locImPnl.setBufferedImage(buff);
			RvImageMarker marker = new RvImageMarker(buff);
				// rotationToPercent(PI) is 0.5, so the marker sits mid-width. For example, a width
				// of 8000 puts it at x=4000.
				double x = buff.getWidth()*rotationToPercent(Math.PI);
				marker.setPosition(new Points.Point2f((float)x,0));
				locImPnl.addMarker(marker, true);
			// Once the second initial marker is picked, m_rotation is replaced by the value
			// computed from both markers.
			pickedOriginPoint(marker);
		}

		// initial foreground image, with arbitrary point, position suggest by rotation if available
		{
			BufferedImage buff = ResourceManager.DEFAULT
					.getImage(m_imageToSet)
					.tryToLoadNow();
			newImPnl.setBufferedImage(buff);
			RvImageMarker marker = new RvImageMarker(buff);
				double rotation=m_rotation;
				if ( Double.isNaN(rotation) )
					rotation=0;
				// Adding PI puts a zero rotation at mid-width, like the background marker. A known
				// rotation shifts the marker by its fraction of a turn.
				double x = buff.getWidth()*rotationToPercent(rotation+Math.PI);
				marker.setPosition(new Points.Point2f((float)x,0));
				newImPnl.addMarker(marker, true);
			pickedOverlayPoint(marker);
		}

		locImPnl.addListener(m_originListener);
		newImPnl.addListener(m_overlayListener);

	}

	private static void debugImage( BufferedImage img, String title) {
	}

	private String stringRotation(Double d) {
		return Double.isNaN(d)
				? "Rotation inconnue"
				: "rotation : "+(int)Math.toDegrees(d)+"°";
	}


	/**
	 * assuming this job has the required data, actually execute it : during heavy IO
	 * @param params the coloration parameters
	 * @return true if it's finished with success, or false otherwise (eg if
	 * 		{@link #hasRotation()} is false)
	 * @throws IOException any kind of error happening
	 */
	public boolean execute(RvColorationParams params) throws IOException {
		// A non-NaN default stands in for m_rotation only when none was picked or set.
		if (!hasRotation() && !Double.isNaN(params.defaultRotation))
			m_rotation = params.defaultRotation;

		if ( !hasRotation() )
			return false;

		double rotation=m_rotation;

		RvLocator locator = m_locator;

		Path originPath = locator.getPathLocFile().getParent();

		// The backup is made before anything is written. A failed copy aborts the job with the
		// origin untouched.
		if ( params.backupPath != null ) {
			Path relativized = params.rootPath.relativize(originPath);
			Path backupPath = params.backupPath.resolve(relativized);
			if ( !copyDirectory(originPath, backupPath, false)) {
				Rvlog.logger.error(()->MessageFormat.format("error backuping {0}",backupPath));
				return false;
			}
		}
		
		if ( params.destinationPath != null ) {
			Path relativized = params.rootPath.relativize(originPath);
			Path newPath = params.destinationPath.resolve(relativized);
			if ( !copyDirectory(originPath, newPath, false)) {
				Rvlog.logger.error(()->MessageFormat.format("error moving to {0}",newPath));
				return false;
			}
			 // From here on, all images and masks are written into the copy, not the original
			 // locator's directory.
			 locator = new RvLocator(newPath.resolve(m_locator.getPathLocFile().getFileName()), null, true);  
		}

		BufferedImage image = ResourceManager.DEFAULT
				.getImage(m_imageToSet)
				.tryToLoadNow();
		// cut the image if too high to satisfy the desired ratio
		double ratio = params.ratio;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			// For example, a width of 6000 and a ratio of 0.5 give 3000. A 4000 px high image is
			// cropped to 3000, while a 2500 px one is kept whole.
			int expectedHeight = (int) (imageWidth*ratio);
			if (imageHeight < expectedHeight ) {
				Rvlog.logger.info(RvUtil.sprintf("the ratio of %.3f given would make an image %dx%d px, outside of the image's %dx%d", ratio, imageWidth, expectedHeight, imageWidth, imageHeight));
				Rvlog.logger.info("  using full image");
			}
		image=RvUtilImage.getSubimage(image, 0, 0, imageWidth, Math.min(imageHeight, expectedHeight));
				if ( image==null )
					throw new IOException("could not create subimage, aborting");
				debugImage(image,"subimage : "+imageWidth+"x"+image.getHeight());

		int originalImageWidth = locator.originalImageWidth();  // normally >= image.getWidth(), we can have a simpler rotation to readjust (same width)
		int originalImageHeight = locator.originalImageHeight();
		Dimension originalDim = new Dimension(originalImageWidth,originalImageHeight);

		// The rotation is applied as a fraction of the width, so -PI/2 becomes 0.75.
		image = rotateWithRadians(image, rotation);
			debugImage(image,"rotated : "+imageWidth+"x"+image.getHeight());

        RvPanoResourcePack pack = locator.getPack();
        if ( pack == null ) {
            Rvlog.logger.error(MessageFormat.format("Invalid resource pack for locator {0}", locator.name()));
            return false;
        }
		ImageResource resource1 = pack.getResource( LocImageType.HIGH_RES_COLOR );

 		// The output takes the size of the existing high-res resource and the pixel type of the
 		// rotated image.
 		BufferedImage finalImg
			= new BufferedImage(resource1.getWidth(),resource1.getHeight(),image.getType());

 		Graphics2D graphics = finalImg.createGraphics(); // .drawImage(...,Color.yellow...) only works for opaque originals
 			graphics.setColor(Color.black);
 			graphics.fillRect(0,0,finalImg.getWidth(),finalImg.getHeight());
			// This scales height by the same factor as width to keep the aspect ratio. For
			// example, 6000x3000 drawn into a width of 8000 gives 4000 rows. Any rows below stay
			// black from the fill.
			double constrainedHeight = finalImg.getWidth()*(double)image.getHeight()/imageWidth;
	 		graphics.drawImage(image,
	 				0, 0, finalImg.getWidth(), (int) constrainedHeight,
	 				0, 0, /* src rect */ imageWidth, image.getHeight(), Color.black, null);
 		graphics.dispose();
 		image=finalImg;
 			debugImage(image,"final : "+imageWidth+"x"+image.getHeight());

		File dest = pack.getExistingImagePath(LocImageType.HIGH_RES_COLOR).toFile();
 		if ( ! RvUtilImage.saveImage(image, dest, ImageFileExt.find(dest))) {
 			throw new IOException("couldn't save "+dest.toString());
		}

 		// same, to Z res
 		CanvasDimensions z = CanvasDimensions.Z;
 		BufferedImage imageZ = RvUtilImage.getResizedImage_FB(image, z.getWidthImage() , z.getHeightImage());
		dest = pack.getExistingImagePath(LocImageType.Z_RES_COLOR).toFile();
 		if ( ! RvUtilImage.saveImage(imageZ, dest, ImageFileExt.find(dest))) {
 			throw new IOException("couldn't save "+dest.toString());
		}

		// reload what was in the cache and is now outdated
		//  (we've just changed the rotation maybe)
		locator.applyOperation(CacheOperation.RELOAD,LocImageType.HIGH_RES_COLOR);
		locator.applyOperation(CacheOperation.RELOAD,LocImageType.Z_RES_COLOR);

		// new masks
		image = pack.createImageMask( LocImageType.Z_RES_COLOR_MASK, imageZ );
 		dest = pack.getExistingImagePath(LocImageType.Z_RES_COLOR_MASK).toFile();
				debugImage(image, m_locator.name()+" MASK LR");
 		if ( ! RvUtilImage.saveImage(image, dest, ImageFileExt.find(dest))) {
 			throw new IOException("couldn't save "+dest.toString());
		}
        
        // This uses finalImg, because `image` now holds the Z mask.
        image =  pack.createImageMask(LocImageType.HIGH_RES_COLOR_MASK, finalImg );
 		dest = pack.getExistingImagePath(LocImageType.HIGH_RES_COLOR_MASK).toFile();
				debugImage(image, m_locator.name()+" MASK HR");
 		if ( ! RvUtilImage.saveImage(image, dest, ImageFileExt.find(dest))) {
 			throw new IOException("couldn't save "+dest.toString());
		}

		return true;
	}


	private BufferedImage rotateWithRadians(BufferedImage image, double rotation) {
		double cut = rotationToPercent(rotation);
		return RvUtilImage.createRotatedImageAtPosition(image, (float)cut);
	}

	/**
	 * Maps any angle to a fraction of a full turn in [0,1). For example, 3*PI gives 1.5-1=0.5, and
	 * -PI/2 gives -0.25+1=0.75.
	 */
	private double rotationToPercent( double rotation ) {
		double cut = rotation/(2*Math.PI);
		cut-=Math.floor(cut);
		return cut;
	}

	/**
	 * Copy a directory to another location. it doesn't overwite already existing files,
	 * they must be destroyed alone, this for safety concerns
	 * @param originPath source directory
	 * @param destinationPath destination directory - can exist but must be empty otherwise
	 * @param bAsk whether a popup window should warn the user when destroying an exisiting folder
	 * 		(a bit dangerous otherwise)
	 * @return true if the copy succeeded
	 */
	private boolean copyDirectory( Path originPath, Path destinationPath, boolean bAsk ) {
		RvUtilFile.ensureEmptyDirectory(destinationPath, bAsk);
		FileVisitor<? super Path> visitor = new FileVisitor<Path>()
		{
			@Override
			public FileVisitResult visitFileFailed( Path file, IOException e ) throws IOException {
				// Rethrowing makes any unreadable entry abort the walk. Files copied so far are
				// left in place.
				throw e;
			}
			@Override
			public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs ) throws IOException {
				Path relative = originPath.relativize(dir);
				// This also runs for the root, where relative is empty and the target is
				// destinationPath itself, always without asking.
				RvUtilFile.ensureEmptyDirectory(destinationPath.resolve(relative),false);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException {
				Path relative = originPath.relativize(file);
				// Without REPLACE_EXISTING, an existing target file throws, and the whole copy
				// reports false.
				Files.copy(file, destinationPath.resolve(relative),StandardCopyOption.COPY_ATTRIBUTES);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult postVisitDirectory( Path dir, IOException exc ) throws IOException {
				return FileVisitResult.CONTINUE;
			}
		};

		try {
			Files.walkFileTree(originPath, visitor);
			return true;
		} catch (IOException e) {
			Rvlog.logger.error("error in copyDirectory");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}




	/**
	 * These are stored once because each method-reference evaluation creates a new object.
	 * removeListener() in dehook() needs the same instances that hook() added.
	 */
	private Listener m_originListener = this::pickedOriginPoint;
	private Listener m_overlayListener = this::pickedOverlayPoint;
	private RvImageMarker m_dest,m_orig;

	void pickedOriginPoint( RvImageMarker p ) {
		m_orig=p;
		onReadyChange();
	}

	void pickedOverlayPoint( RvImageMarker p ) {
		m_dest=p;
		onReadyChange();
	}

	/**
	 * Both markers are needed. Every pick then recomputes the rotation and updates the label.
	 * While not ready, m_rotation is left unchanged.
	 */
	private void onReadyChange() {
		boolean ready = m_orig!=null && m_dest!=null;
		m_readyListener.accept(ready);
		if (ready) {
			m_rotation=RvCalibrationJob.getRotationDifference(m_orig,m_dest);
			m_rotationListener.accept(m_rotation);
		}
	}

	private interface Listener extends RvImagePanelListener
	{
		@Override
		default void pickedPoint( RvImagePanelEvent e ) {
			RvConfigurationManager mgr = e.dataManager();
			// With no flag, the event counts as dragged. A click without a marker then creates
			// nothing.
			boolean wasDragged = mgr.getBoolean("DRAGGED",true);
			RvImageMarker marker = mgr.get("MARKER",RvImageMarker.class);
			if (marker!=null) {
				pickedPoint(marker);
			} else if (!wasDragged) {
				// A plain click with no marker under it replaces marker 0 of that panel with a new
				// marker at the clicked point.
				RvImagePanel panel = (RvImagePanel)mgr.getConfigurationItem("PANEL");
				Points.Point2f pickedPoint = (Points.Point2f)mgr.getConfigurationItem("PICKED POINT");
				marker = new RvImageMarker(null);
				marker.setPosition(pickedPoint);
				panel.setMarker(0, marker, true);
				pickedPoint(marker);
			}
		}
		// point picked, after drag released
		void pickedPoint( RvImageMarker marker);
	}

	/**
	 * Keys are readiness. groupingBy only creates a key when at least one job falls in that group,
	 * so either list may be absent.
	 */
	public static Map<Boolean,List<RvColorationJob>> listFrom( RvColorationParams params) throws IOException {
		try (Stream<Path> files = Files.walk(params.rootPath)) {
			return files
					.filter(RvLocator.filePathFilter())
					.map(p->new RvLocator(p, null, true))
					.map(locatorImageFinder(params.imagesPath))
					.collect(Collectors.groupingBy(job->job.isReadyToStart(params)));
		} catch ( UncheckedIOException e) {
			// Unwraps the exception thrown by locatorImageFinder, so callers see the original
			// IOException.
			throw e.getCause();  // note that if the walkOfFiles threw a non UIOE it'll stay a raw exception...
		}
	}

	/**
	 * if the locator is named &lt;locName&gt;, we'll try to find its image as a file
	 * &lt;locName&gt;P.jpg or &lt;locName&gt;P.png somewhere under images
	 * @param images
	 * @return
	 */
	private static Function<RvLocator,RvColorationJob> locatorImageFinder(Path images) {
		// This walks the whole images tree once per locator. The match is case-insensitive, and if
		// several files match, any one may be chosen.
		return l->{
			String name=l.name();
			Path imagePath = null;
			try(Stream<Path> walker = Files.walk(images)) {
				imagePath = walker
						.filter(i->
									i.getFileName().toString().equalsIgnoreCase(name+"P.jpg")
								 || i.getFileName().toString().equalsIgnoreCase(name+"P.png")
								)
						.findAny()
						.orElse(null);
			} catch (IOException e1) {
				throw new UncheckedIOException(e1);
			}
			// When no image is found, imagePath is null, and the job is reported not ready.
			return new RvColorationJob(l, imagePath);
		};
	}

	public RvLocator getLocator() {
		return m_locator;
	}
}
