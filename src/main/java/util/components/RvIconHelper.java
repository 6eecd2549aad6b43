/*
 * Builds Swing icons from named image resources, trying several file extensions under a path
 * prefix and falling back to a not-found image when none of them resolves. The string and path
 * overloads all end in the five-argument lookup. They split the path, strip the extension and turn
 * a trailing colour suffix into a tint and a file-name suffix. Every raster lookup attempt is
 * appended to a shared static list, which logToDo writes to disk. A second group overlays status
 * badges on an existing image, and another loads and scales icons from the application package.
 */
package util.components;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.RvUtilFile;
import util.graphics.RvSVGImageHelper;
import util.graphics.RvUtilJava2D;
import util.graphics.SVGIcon;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

public class RvIconHelper {

  // for the feature SvgDisplay, a complete list of icons to be changed to svg
  public final static List<Path> s_toDo = new ArrayList<>();
  /**
   * Lookup order: index 0 is the SVG variant, which is tried only when the SVG display feature is
   * available; the raster formats follow in this order of preference.
   */
  private static String[] s_extensions = { ".svg", ".png", ".jpg", ".jpeg", ".gif" };

  // Constants for icons
  public final static String DEMOLISHED = "DEMOLISHED";
  public final static String CLASHED = "CLASHED";
  public final static String EXCLUDED = "EXCLUDED";
  public final static String ISOLATED = "ISOLATED";
  public final static String LOCKED = "LOCKED";

  private RvIconHelper() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Openable URLs count as present; if opening fails, the URL's file part is checked on the local
   * file system instead; a null URL is absent.
   */
  public static boolean checkIfIconExists(URL urlIcon) {
    if (urlIcon == null)
      return false;

    try (InputStream stream = urlIcon.openStream()) {
      if (stream != null) {
        return true;
      }

    } catch (IOException ex) {
      // Do nothing
    }

    File iconFile = new File(urlIcon.getFile());
    return iconFile.exists();

  }

  /**
   * Walks the extensions, returns the first resource that exists, and otherwise returns the
   * not-found SVG. For example, with addColor "_O" and SVG enabled it tries foo.svg, then
   * foo_O.png, foo_O.jpg and so on.
   */
  @Nullable
  public static ImageIcon setImageIcon(Path pathPrefix, String icon, int size, Color backgroundColor, String addColor) {
    URL iconURL;

    int init = (Feature.SVGIconDisplay.isAvailable() ? 0 : 1);
    for (int i = init; i < s_extensions.length; i++) {

      // Raster names always carry the colour suffix, "" when none; SVG names carry it only for
      // "_OB", so other tints reuse the plain SVG.
      if ((i > 0) && (addColor != null))
        iconURL = Rv_Resourceloader.getResource(pathPrefix.resolve(icon + addColor + s_extensions[i]));
      else if ("_OB".equals(addColor))
        iconURL = Rv_Resourceloader.getResource(pathPrefix.resolve(icon + addColor + s_extensions[i]));
      else
        iconURL = Rv_Resourceloader.getResource(pathPrefix.resolve(icon + s_extensions[i]));

      // Every raster attempt is recorded, even when the file exists, and the recorded path never
      // includes the colour suffix; duplicates are not filtered across calls.
      if (i != 0) {
        s_toDo.add(pathPrefix.resolve(icon + s_extensions[i]));
      }

      if (checkIfIconExists(iconURL)) {
        ImageIcon myImage;
        // Only the SVG branch uses backgroundColor; raster icons are scaled to size without
        // tinting.
        if (s_extensions[i].equalsIgnoreCase(".svg")) {
          myImage = SVGIcon.createIconFromSVG(iconURL, size, backgroundColor);
        } else {
          myImage = RvUtilJava2D.getIcon(iconURL, size);
        }
        myImage.setDescription(iconURL.toString());
        return myImage;
      }

    }
    // The warning names the first raster extension whatever was actually tried.
    iconURL = Rv_Resourceloader.getResource("not-found.svg");
    ImageIcon myImage = SVGIcon.createIconFromSVG(iconURL, size, backgroundColor);
    Rvlog.logger
        .warn("ICON CREATION: Image not found " + pathPrefix + icon + addColor + s_extensions[1]
            + " . Using instead: not-found.svg");
    return myImage;
  }

  /**
   * Returns null for a null path; a bare file name without a parent is looked up with an empty
   * prefix.
   */
  @Nullable
  public static ImageIcon setImageIcon(@Nullable Path pathRelative, int size) {
    if (pathRelative == null)
      return null;

    Path parent = pathRelative.getParent();
    String pathPrefix = (parent == null) ? "" : parent.toString();
    String fileIcon = pathRelative.getFileName().toString();
    return setImageIcon(pathPrefix, fileIcon, size);
  }

  /**
   * FilenameUtils splits at the last separator, so "icons/a/foo.png" gives prefix "icons/a/" and
   * name "foo.png".
   */
  public static ImageIcon setImageIcon(@NotNull String pathRelative, int size) {
    String pathPrefix = FilenameUtils.getPath(pathRelative);
    String fileIcon = FilenameUtils.getName(pathRelative);
    return setImageIcon(pathPrefix, fileIcon, size);
  }

  /**
   * Strips the extension and recognises the suffixes _OB and _B (blue tint) and _O (orange tint).
   * The stripped name and suffix are passed on separately.
   */
  @Nullable
  public static ImageIcon setImageIcon(@NotNull String path, @Nullable String icon, int size) {
    Color color = null;
    String addcolor = "";
    // With an empty path, any directory part is taken from the icon string itself.
    if (path.isEmpty() && (icon != null)) {
      path = FilenameUtils.getPath(icon);
      icon = FilenameUtils.getName(icon);
    }

    if (icon != null) {
      icon = FilenameUtils.getBaseName(icon);

      if (icon.endsWith("_OB")) {
        icon = icon.substring(0, icon.length() - "_OB".length());
        color = new Color(35, 170, 255);
        addcolor = "_OB";
      } else if (icon.endsWith("_O")) {
        icon = icon.substring(0, icon.length() - "_O".length());
        color = new Color(255, 162, 33);
        addcolor = "_O";
      } else if (icon.endsWith("_B")) {
        icon = icon.substring(0, icon.length() - "_B".length());
        color = new Color(35, 170, 255);
        addcolor = "_B";
      }
    }
    // An empty path becomes an empty Path, so resolve yields the bare file name.
    return setImageIcon(Paths.get(path), icon, size, color, addcolor);
  }

  public static ImageIcon setImageIcon(String path, URL icon, int size) {
    return setImageIcon(path, icon.getFile(), size);
  }

  public static List<Path> getsTodo() {
    return s_toDo;
  }

  /**
   * Creates parent directories and the file, then overwrites it with one recorded path per line;
   * failures are only logged.
   */
  public static void logToDo(Path path) {
    RvUtilFile.ensurePathToFileExists((path));
    try {
      path.toFile().createNewFile();
    } catch (IOException ex) {
      Rvlog.logger.error(ex);
      return;
    }

    try (PrintWriter pw = new PrintWriter(path.toFile())) {

      for (Path todo : s_toDo) {
        pw.println(todo);
      }
    } catch (FileNotFoundException ex) {
      Rvlog.logger.error(ex);
    }
  }

  /**
   * The icon's image must actually be a BufferedImage, because the cast fails for other Image
   * types.
   */
  public static ImageIcon createCompositeIcon(ImageIcon icon, String typeOfPastille) {
    BufferedImage imageIcon = (BufferedImage) icon.getImage();
    BufferedImage combinedImage = createCompositeImage(typeOfPastille, imageIcon);
    return new ImageIcon(combinedImage);
  }

  /**
   * Each marker is matched as a substring, so one string such as "CLASHED LOCKED" can request
   * several badges. The 16px badges are all drawn at the top-left in the order demolished,
   * clashed, isolated, excluded, so later ones cover earlier ones.
   */
  public static BufferedImage createCompositeImage(String typeOfPastille, BufferedImage imageIcon) {
    // Create a new image of the same size as the icon
    BufferedImage combinedImage = new BufferedImage(imageIcon.getWidth(), imageIcon.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    // Get graphics context of combined image
    Graphics2D g = combinedImage.createGraphics();
    // Draw the image
    g.drawImage(imageIcon, 0, 0, null);

    // Draw the specialized image
    if (typeOfPastille.contains(DEMOLISHED)) {
      BufferedImage pastilleDemolish = RvSVGImageHelper
          .createImageFromSVG(Rv_Resourceloader.getResource("icons/treetable/demolitionvert.svg"), 16);
      g.drawImage(pastilleDemolish, 0, 0, null);
    }
    if (typeOfPastille.contains(CLASHED)) {
      BufferedImage pastilleClash = RvSVGImageHelper
          .createImageFromSVG(Rv_Resourceloader.getResource("icons/treetable/clash.svg"), 16);
      g.drawImage(pastilleClash, 0, 0, null);
    }
    if (typeOfPastille.contains(ISOLATED)) {
      BufferedImage pastilleIsolation = RvSVGImageHelper
          .createImageFromSVG(Rv_Resourceloader.getResource("icons/treetable/isolate.svg"), 16);
      g.drawImage(pastilleIsolation, 0, 0, null);
    }
    if (typeOfPastille.contains(EXCLUDED)) {
      BufferedImage pastilleExclusion = RvSVGImageHelper
          .createImageFromSVG(Rv_Resourceloader.getResource("icons/treetable/exclude.svg"), 16);
      g.drawImage(pastilleExclusion, 0, 0, null);
    }

    // The lock is resized to 170x170 and offset from centre; on a 256x256 image it lands at
    // x=(256-170)/2+5=48, y=43+40=83. It may extend beyond smaller images, where it is clipped.
    if (typeOfPastille.contains(LOCKED)) {
      try {
        // create a cadenas image
        Points.Point2i sizePastille = new Points.Point2i(170, 170);
        ImageDescriptor descriptor = ImageDescriptor.create(StreamResource.Source.APP_PACKAGE,
            Paths.get("inserts/lock-100x100.png"));
        BufferedImage pastilleCadenas = ResourceManager.DEFAULT.getImage(descriptor)
            .addOwner(IOwner.permanent()).loadNow();
        pastilleCadenas = RvUtilImage.getResizedImage(pastilleCadenas, sizePastille.x, sizePastille.y);
        // Draw cadenas image
        int positionX = (combinedImage.getWidth() - sizePastille.x) / 2 + 5;
        int positionY = (combinedImage.getHeight() - sizePastille.y) / 2 + 40;
        g.drawImage(pastilleCadenas, positionX, positionY, null);
      } catch (IOException ex) {
        Rvlog.logger.error("error in createCompositeIcon");
        Rvlog.logger.error(Rvlog.toString(ex));
      }
    }

    // Dispose graphics context
    g.dispose();

    return combinedImage;
  }

  /**
   * Return the icon image matching the path, scaled to the given size
   * 
   * @param relativPath
   *                    iconres or image path in the jar
   * @param size
   *                    width and height of the scaled icon
   * @return the scaled icon, or null if the resource wasn't found
   */
  public static ImageIcon getScaledIconResourceInAPP(String relativPath, int size) {
    // A missing resource is logged and yields null rather than an exception.
    BufferedImage buf = getBufIconResourceInAPP(relativPath);
    if (buf == null) {
      Rvlog.logger.error("The icon resource wasn't found :" + relativPath);
      return null;
    }
    // Scales to a square of size by size regardless of the source aspect ratio.
    Image newimg = new ImageIcon(buf)
        .getImage()
        .getScaledInstance(size, size, Image.SCALE_SMOOTH); // scale it the smooth
                                                            // way
    return new ImageIcon(newimg);

  }

  @Deprecated
  public static BufferedImage getBufIconResourceInAPP(String relativPath) {
    return getBufIconResourceInAPP(Paths.get(relativPath));
  }

  /**
   * The image is registered with a permanent owner before being loaded.
   */
  public static BufferedImage getBufIconResourceInAPP(Path relativPath) {
    return ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.APP_PACKAGE, relativPath))
        .addOwner(IOwner.permanent()).tryToLoadNow();
  }
}
