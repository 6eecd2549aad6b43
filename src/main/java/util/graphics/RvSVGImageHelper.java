/*
 * Renders SVG documents into fixed-size ARGB BufferedImages with Apache Batik. The URL entry
 * points parse a document, recolour its first style block to suit the current look-and-feel, and
 * pass it to createImage. createEye instead loads the packaged stations SVG resource through
 * parseXML, restyles one element picked by id, and renders it the same way. createImage builds
 * Batik's GVT tree and paints it scaled to fit the requested size while keeping the aspect ratio.
 * Failures are logged and returned as a null image, except that the URL path catches only
 * IOException.
 */
package util.graphics;

import io.xml.RvXmlHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import resource.ResourceManager;
import resource.StreamResource;
import resource.StringDescriptor;
import resource.StringResource;

import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public class RvSVGImageHelper {

  //*******************************************************
  private static final IRvFileExt.RvFileExt SVG = new IRvFileExt.RvFileExt("svg");
  //*******************************************************

  private RvSVGImageHelper() {}

  public static BufferedImage createImageFromSVG(URL path,
      int width, int height, Color background, String layer) {
    if (path == null) {
      return null;
    }
    try {
      // Sets a JVM-wide system property on every call; the previous value, possibly null, is
      // logged.
      String setProperty = System.setProperty("org.apache.batik.warn_destination", "false");
      Rvlog.logger.info(new StringBuilder("Property org.apache.batik.warn_destination was : ").append(setProperty).append(" before being set to false.").toString());
      SAXSVGDocumentFactory f = createFactory();
      if (f == null) {
        return null;
      }
      Document document = f.createDocument(path.toString());
      String style = "";
      // Only the first style element is read and later written back; a document without one keeps
      // its styles unchanged.
      Node stylePath = document.getElementsByTagName("style").item(0);
      if (stylePath != null) {
        style = document.getElementsByTagName("style").item(0).getTextContent();
      }
      String currentLookAndFeel = RvConfiguration.getCurrentLookAndFeel();
      // A null look-and-feel is treated as ALUMINIUM, which takes the light branch below.
      final String lanfFell = currentLookAndFeel != null ? currentLookAndFeel : "ALUMINIUM";
      // dynamic change of the svg color depending on the current LAF
      if (lanfFell.contains("NOIRE") || lanfFell.contains("HIFI")) {
        // Dark look-and-feels turn pure black into #fefefe and pure white into #020202. Because
        // these near-colours differ from both search strings, the two replacements cannot undo
        // each other, and the light branch can map them back: fill:#000000 becomes fill:#fefefe
        // here and returns to #000000 in the else branch. Matching is exact and case-sensitive, so
        // #000 or #FFFFFF is left alone.
        style = style.replace("#000000", "#fefefe");
        style = style.replace("#ffffff","#020202");
      } else {
        style = style.replace("#fefefe","#000000");
        style = style.replace("#020202","#ffffff");
      }

      if (stylePath != null) {
        document.getElementsByTagName("style").item(0).setTextContent(style);
      }

      return createImage(width, height, background, document);
    } catch (IOException e) {
      Rvlog.logger.error(new StringBuilder("Failed to load SVG file ").append(path).toString());
      Rvlog.logger.error(e);
    }
    return null;
  }


  /**
   * Builds a new Batik document factory from the XML parser class that Batik reports as its
   * default.
   */
  private static SAXSVGDocumentFactory createFactory() {
    String parser = XMLResourceDescriptor.getXMLParserClassName();
    return new SAXSVGDocumentFactory(parser);
  }


  private static BufferedImage createImage(int width, int height, Color background,
      Document document) {


    // build the GVT tree.
    UserAgentAdapter userAgentAdapter = new UserAgentAdapter();
    // The document size read below comes from the same BridgeContext that the builder fills in
    // while building the tree.
    BridgeContext   bridgeContext   = new BridgeContext(userAgentAdapter);
    GVTBuilder      builder         = new GVTBuilder();
    GraphicsNode    graphicsNode    = builder.build(bridgeContext, document);

    double sizeY = bridgeContext.getDocumentSize().getHeight();
    double sizeX  = bridgeContext.getDocumentSize().getWidth();

    // TYPE_INT_ARGB starts fully transparent, so without a background colour any uncovered pixels
    // stay transparent.
    BufferedImage bufferedImage = new BufferedImage(width,
        height, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();

    if (background != null) {
      // Draw background color
      g2d.setColor(background);
      g2d.fillRect(0, 0, width, height);
    }

    // Antialiazing
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Good speed and good rendering
    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    // Fonts
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    // Default strategy for stroke
    g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    // Resize the image preservating ratio
    double scaleX = width / sizeX;
    double scaleY = height / sizeY;
    // The smaller factor makes the whole drawing fit while keeping its aspect ratio. A 100x50
    // document drawn into 200x200 gives scaleX 2 and scaleY 4, so scale 2 draws it at 200x100 in
    // the top-left corner and leaves the lower half as background.
    double scale = Math.min(scaleX, scaleY);

    g2d.scale(scale, scale);
    g2d.translate(0, 0);
    graphicsNode.paint(g2d);
    // Releases the graphics context after painting; the returned image keeps the pixels.
    g2d.dispose();

    return bufferedImage;
  }

  /**
   * Convenience overloads without a background, so uncovered areas stay transparent; the
   * single-size form renders into a square.
   */
  public static BufferedImage createImageFromSVG(URL path, int width, int height) {
    return createImageFromSVG(path, width, height, null, null);
  }

  public static BufferedImage createImageFromSVG(URL path, int size) {
    return createImageFromSVG(path, size, size, null, null);
  }

  /**
   * Parses the string as an absolute URL; a malformed one is logged and yields null instead of an
   * exception.
   */
  public static BufferedImage createImageFromSVG(String path, int size) {
    URL myPath = null;
    try {
      myPath = new URL(path);
      return RvSVGImageHelper.createImageFromSVG(myPath, size, size, null, null);
    } catch (MalformedURLException e) {
      Rvlog.logger.error("URL not found");
      return null;
    }
  }


  /**
   * Renders the eye shape at a default 200x200 pixels.
   */
  public static BufferedImage createEye(String shapeId, Color fillColor, String optClassDefinition) {
    return createEye(shapeId, fillColor, optClassDefinition, 200, 200);
  }

  public static BufferedImage createEye(String shapeId, Color fillColor, String optClassDefinition, int width, int height) {
    try {

      // With bClean false, ensureAppend only appends the extension, giving the relative path
      // stations.svg, which is then looked up in the application package.
      Path eye = Paths.get(SVG.ensureAppend("stations",false));
      StringDescriptor desc = StringDescriptor.create(StreamResource.Source.APP_PACKAGE,eye);
      StringResource res = ResourceManager.DEFAULT.getString(desc);
      Document document = parseXML(res);
      // A missing or unparsable resource is logged and yields null.
      if (document == null) {Rvlog.logger.error("Unable to parse following resource from svg file {}", res);return null;}

      // Only the element with the given id is changed; it is forced visible and given a fill and a
      // class.
      Element shapeElement = RvXmlHelper.getChildById(document.getDocumentElement(), shapeId);
      if (shapeElement != null) {
        shapeElement.setAttribute("display", "block");
        if (fillColor != null) {
          shapeElement.setAttribute("fill", RvUtil.colorToHEX(fillColor));
        } else {
          // Without a colour the fill falls back to #4169E1. Without a class definition the class
          // is set to an empty string, so no earlier class survives.
          shapeElement.setAttribute("fill", "#4169E1");
        }
        if (optClassDefinition != null) {
          shapeElement.setAttribute("class", optClassDefinition);
        } else {
          shapeElement.setAttribute("class", "");
        }

      } else {
        // A missing id is logged, but the whole document is still rendered.
        Rvlog.logger.error("Element {} does not exist !", shapeId);
      }
      return createImage(width, height, null, document);
    } catch (Exception e) {
      // Any failure while loading, restyling or rendering is logged and turns into a null result.
      Rvlog.logger.error(Rvlog.toString(e));
    }
    return null;
  }

  // Create SVG Document from a string resource
  private static Document parseXML(StringResource res) {
    // Parses a string resource into an SVG DOM with no document URI. A resource that does not
    // exist gives null, and so does any exception, which is logged.
    try {
      SAXSVGDocumentFactory f = createFactory();
      if (f == null) {
        return null;
      }
      if (!res.exists()) {
        return null;
      }
      Document dom = f.createDocument(null, new StringReader(res.tryToLoadNow()));
      // normalize merges adjacent text nodes and drops empty ones throughout the tree before the
      // document is returned.
      dom.normalize();


      return dom;
    } catch (Exception e) {
      Rvlog.logger.error("parseXmlStream : exception reading");
      Rvlog.logger.error(Rvlog.toString(e));
    }
    return null;
  }
}
