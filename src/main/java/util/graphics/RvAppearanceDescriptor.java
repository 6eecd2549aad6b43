/*
 * Describes a Java 3D appearance as plain values and converts it between a text form and live
 * Appearance objects. The text form is a list of blocs such as "L::w=2" or "M::mat1": a one-letter
 * tag, "::", then either one shared-attribute key or ';'-separated field=value pairs. The
 * constructor parses it through hydrateWith, and getMyDescriptionAsList writes it back in a fixed
 * order. The instance createAppearanceInstance builds an Appearance from inline values only. The
 * static getAppearanceKey and createAppearanceInstance produce and consume a newline-joined form
 * whose values are keys into caller-owned attribute maps.
 */
package util.graphics;

import app.appstate.RvAppState;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TexCoordGeneration;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

import resource.TextureResource;

import rv3D.Nullable;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;

/**
 * Each attribute group has a has-flag, an optional key and inline values. When writing text, a
 * non-empty key wins over the inline values, but only the flags and inline values feed the
 * instance createAppearanceInstance.
 */
public class RvAppearanceDescriptor {
  // ====================================================================
  // Attributes
  // ====================================================================
  private static final String keyValSeparator = "::";
  public static final String lineAttributes = "lineAttributes";
  public static final String pointAttributes = "pointAttributes";
  public static final String polygonAttributes = "polygonAttributes";
  public static final String renderingAttributes = "renderingAttributes";
  public static final String transparencyAttributes = "transparencyAttributes";
  public static final String material = "material";
  public static final String texture = "texture";
  /**
   * Maps the public attribute names to the one-letter tags of the text form; hydrateWith reads
   * every tag here except "R".
   */
  private static final Map<String, String> attributeIndexMap;

  static {
    attributeIndexMap = new HashMap<>();
    attributeIndexMap.put(lineAttributes, "L");
    attributeIndexMap.put(pointAttributes, "P");
    attributeIndexMap.put(polygonAttributes, "S");
    attributeIndexMap.put(renderingAttributes, "R");
    attributeIndexMap.put(transparencyAttributes, "T");
    attributeIndexMap.put(material, "M");
    attributeIndexMap.put(texture, "I");
  }

  /**
   * Written as "name::" plus the name; a null name is written as "name::", which hydrateWith skips
   * on reading, so it comes back as null.
   */
  private String m_name;
  private boolean m_bHasLineAttributes;
  private String m_lineAttributesKey;
  private float m_lineWidth;
  private boolean m_bHasPointAttributes;
  private String m_pointAttributesKey;
  private float m_pointSize;
  private boolean m_bHasPolygonAttributes;
  private String m_polygonAttributesKey;
  private boolean m_backFaceNormalFlip;
  /**
   * Kept when an "S" bloc gives no "c=" field; the next default is kept when it gives no "m=".
   */
  private int m_cullFace = PolygonAttributes.CULL_NONE;
  private int m_polygonMode = PolygonAttributes.POLYGON_FILL;
  private boolean m_bHasTransparencyAttributes;
  private String m_transparencyAttributesKey;
  private float m_transparency;
  /**
   * Material has no has-flag: a material bloc is written and a Material is built whatever this
   * holds.
   */
  private String m_materialAttributesKey;
  /**
   * Default material colors are stored as 0-255 components, the same form the "a=", "d=", "e=" and
   * "sp=" fields use.
   */
  private Color m_ambientColor = new Color(51, 51, 51);
  private Color m_emissiveColor = new Color(0, 0, 0);
  private Color m_diffuseColor = new Color(255, 255, 255);
  private Color m_specularColor = new Color(255, 255, 255);
  private float m_shininess = 64;
  private boolean m_bHasTexture;
  private String m_textureKey;
  private String m_textureName;
  private Path m_textureRootPath;
  private Path m_textureSubPath;
  /**
   * Set only through the setter and never written to or read from the text form.
   */
  private boolean m_mustGenerateTextureCoordinates;
  /**
   * Boxed so that null can mean unset; an unset model keeps lighting on and the specular settings
   * untouched.
   */
  private Integer m_illuminationModel;

  // ====================================================================
  // Functions
  // ====================================================================

  public String getName() {
    return m_name;
  }

  public boolean hasTexture() {
    return m_bHasTexture;
  }

  public void setMustGenerateTextureCoordinates(boolean val) {
    m_mustGenerateTextureCoordinates = val;
  }

  public boolean mustGenerateTextureCoordinates() {
    return m_mustGenerateTextureCoordinates;
  }

  public void setIlluminationModel(int illumination) {
    m_illuminationModel = illumination;
  }

  /**
   * True once the setter or an "il=" field has run.
   */
  public boolean isIlluminationModelSet() {
    if (m_illuminationModel != null) {
      return true;
    }
    return false;
  }

  /**
   * Unboxes the field, so it throws NullPointerException when no model is set; check
   * isIlluminationModelSet first.
   */
  public int getIlluminationModel() {
    return m_illuminationModel;
  }

  /**
   * Each key setter also raises its group's has-flag, so the group is written as "<tag>::<key>".
   */
  public void setLineAttributesKey(String key) {
    m_bHasLineAttributes = true;
    m_lineAttributesKey = key;
  }

  public void setPointAttributesKey(String key) {
    m_bHasPointAttributes = true;
    m_pointAttributesKey = key;
  }

  public void setPolygonAttributesKey(String key) {
    m_bHasPolygonAttributes = true;
    m_polygonAttributesKey = key;
  }

  public void setTransparencyAttributesKey(String key) {
    m_bHasTransparencyAttributes = true;
    m_transparencyAttributesKey = key;
  }

  /**
   * Sets no flag, because the material bloc is always written.
   */
  public void setMaterialAttributesKey(String key) {
    m_materialAttributesKey = key;
  }

  public void setTextureKey(String key) {
    m_bHasTexture = true;
    m_textureKey = key;
  }

  public RvAppearanceDescriptor() {}

  /**
   * A null description or regex leaves every default. The regex is a Java regular expression, so
   * "\n" works as-is but a separator like "|" must be escaped.
   */
  public RvAppearanceDescriptor(String fullDescription, boolean bAllowTexture,
      @Nullable Path textureRootPath, String regex) {
    if ((fullDescription != null) && (regex != null)) {
      String[] blocs = fullDescription.split(regex);
      hydrateWith(blocs, bAllowTexture, textureRootPath);
    }
  }

  /**
   * Fills the fields from blocs in list order; a later bloc with the same tag overwrites earlier
   * values.
   */
  private void hydrateWith(List<String> appKeyAsCollection, boolean bAllowTexture,
      @Nullable Path textureRootPath) {
    if (RvUtil.isNullOrEmpty(appKeyAsCollection))
      return;

    // Whether or not the text holds "f=", a non-null argument ends up as the root path, since the
    // "f" case below also prefers it.
    m_textureRootPath = textureRootPath;

    for (String entry : appKeyAsCollection) {
      String bloc = entry.trim();
      if ((bloc != null) && (bloc.contains(keyValSeparator))) {
        // Current attribute key
        String[] keyVal = bloc.split(keyValSeparator);
        // "name::" splits to one part and is skipped; "a::b::c" gives three parts and is skipped
        // too.
        if (keyVal.length != 2)
          continue;
        String key = keyVal[0].trim();
        String multival = keyVal[1].trim();
        // Fields are ';'-separated, so values cannot contain ';'.
        String[] fields = multival.split(";");

        if ((fields == null) || (fields.length == 0)) {
          continue;
        }
        // The first pass only raises has-flags; "M" has none, and "I" counts only when textures
        // are allowed.
        switch (key) {
          case "L":
            m_bHasLineAttributes = true;
            break;
          case "P":
            m_bHasPointAttributes = true;
            break;
          case "S":
            m_bHasPolygonAttributes = true;
            break;
          case "T":
            m_bHasTransparencyAttributes = true;
            break;
          case "I":
            if (bAllowTexture) {
              m_bHasTexture = true;
            }
            break;
          // The name takes the whole value after "::", including any ';' in it.
          case "name":
            m_name = multival;
            break;
        }
        // A single field with no '=' is a reference to a shared attribute. For example "L::thick"
        // sets m_lineAttributesKey to "thick", and "M::mat1" sets the material key.
        if ((fields.length == 1) && !fields[0].contains("=")) {
          String attributeKey = fields[0];
          switch (key) {
            case "L":
              m_lineAttributesKey = attributeKey;
            break;
            case "P":
              m_pointAttributesKey = attributeKey;
            break;
            case "S":
              m_polygonAttributesKey = attributeKey;
            break;
            case "M":
              m_materialAttributesKey = attributeKey;
            break;
            case "T":
              m_transparencyAttributesKey = attributeKey;
            break;
            case "I":
              if (bAllowTexture) {
                m_textureKey = attributeKey;
              }
            break;
          }
        } else {
          // Field names are matched without regard to the bloc tag, so "w=2" sets the line width
          // even inside an "S" bloc.
          for (int k = 0; k < fields.length; k++) {
            String info = fields[k].trim();
            String[] coupledInfo = info.split("=");
            // A field whose value itself holds '=' splits into more than two parts and is dropped.
            if ((coupledInfo == null) || (coupledInfo.length != 2)) {
              continue;
            }
            String fld = coupledInfo[0].trim();
            String val = coupledInfo[1].trim();
            switch (fld) {
              case "w": // Line Width
                // parseFloat and parseInt throw NumberFormatException on malformed numbers, and it
                // propagates out of the constructor.
                m_lineWidth = Float.parseFloat(val);
              break;
              case "s": // Point Size
                m_pointSize = Float.parseFloat(val);
              break;
              case "nf": // Back Face Normal Flip
                // Only the value 1 turns the flip on; any other integer turns it off.
                m_backFaceNormalFlip = (Integer.parseInt(val) == 1);
              break;
              case "c": // Cull Face
                m_cullFace = Integer.parseInt(val);
              break;
              case "m": // Polygon Mode (Filling style)
                m_polygonMode = Integer.parseInt(val);
              break;
              case "a": // Ambient Color
                // Colors need exactly three integers separated by single spaces, e.g. "a=51 51
                // 51". Two spaces in a row give an empty part and a parse failure. Components
                // outside 0-255 make Color throw IllegalArgumentException.
                String[] splitStr = val.split(" ");
                if ((splitStr != null) && (splitStr.length == 3)) {
                  m_ambientColor = new Color(Integer.parseInt(splitStr[0].trim()), //
                    Integer.parseInt(splitStr[1].trim()), Integer.parseInt(splitStr[2].trim()));
                }
                break;
              case "d": // Diffuse Color
                String[] splitStr2 = val.split(" ");
                if ((splitStr2 != null) && (splitStr2.length == 3)) {
                  m_diffuseColor = new Color(Integer.parseInt(splitStr2[0].trim()), //
                    Integer.parseInt(splitStr2[1].trim()), Integer.parseInt(splitStr2[2].trim()));
                }
                break;
              case "e": // Emissive Color
                String[] splitStr3 = val.split(" ");
                if ((splitStr3 != null) && (splitStr3.length == 3)) {
                  m_emissiveColor = new Color(Integer.parseInt(splitStr3[0].trim()), //
                    Integer.parseInt(splitStr3[1].trim()), Integer.parseInt(splitStr3[2].trim()));
                }
                break;
              case "sp": // Specular Color
                String[] splitStr4 = val.split(" ");
                if ((splitStr4 != null) && (splitStr4.length == 3)) {
                  m_specularColor = new Color(Integer.parseInt(splitStr4[0].trim()), //
                    Integer.parseInt(splitStr4[1].trim()), Integer.parseInt(splitStr4[2].trim()));
                }
                break;
              case "sh": // Shininess
                m_shininess = Float.parseFloat(val);
              break;
              case "il": // Illumination Model
                m_illuminationModel = Integer.parseInt(val);
              break;
              case "t": // Transparency
                m_transparency = Float.parseFloat(val);
              break;
              case "n": // Texture Name
                if (bAllowTexture) {
                  m_textureName = val;
                }
                break;
              // The path in the text is used only when no root was passed to the constructor.
              case "f": {
                // Folder Root Path
                if (bAllowTexture) {
                  if (textureRootPath != null) {
                    m_textureRootPath = textureRootPath;
                  } else {
                    m_textureRootPath = Paths.get(val);
                  }
                }
              }
              break;
              // The sub path is stored even when no root path exists.
              case "fz": // Folder Sub Path
                if (bAllowTexture) {
                  m_textureSubPath = Paths.get(val);
                }
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Adapter so the constructor's split array reaches the list version.
   */
  private void hydrateWith(String[] appKeyAsCollection, boolean bAllowTexture,
      @Nullable Path textureRootPath) {
    if (RvUtil.isNullOrEmpty(appKeyAsCollection))
      return;

    hydrateWith(Arrays.asList(appKeyAsCollection), bAllowTexture, textureRootPath);
  }

  public void setName(String name) {
    m_name = name;
  }

  /**
   * Clears the key so the inline values are what get written.
   */
  public void setPolygonAttributes(boolean backFaceNormalFlip, int cullFace, int polygonMode) {
    m_bHasPolygonAttributes = true;
    m_polygonAttributesKey = null;
    m_backFaceNormalFlip = backFaceNormalFlip;
    m_cullFace = cullFace;
    m_polygonMode = polygonMode;
  }

  /**
   * Clears the key so "T::t=..." is written instead of a reference.
   */
  public void setTransparencyAttributes(float fVal) {
    m_bHasTransparencyAttributes = true;
    m_transparencyAttributesKey = null;
    m_transparency = fVal;
  }

  /**
   * Color's float constructor needs each component in 0..1 and stores 0-255 ints; for example 0.5
   * becomes 128, and that is what the text form later writes.
   */
  public void setAmbientColor(float r, float g, float b) {
    m_ambientColor = new Color(r, g, b);
  }

  public void setDiffuseColor(float r, float g, float b) {
    m_diffuseColor = new Color(r, g, b);
  }

  public void setSpecularColor(float r, float g, float b) {
    m_specularColor = new Color(r, g, b);
  }

  public void setShininess(float shininess) {
    m_shininess = shininess;
  }

  /**
   * Does not clear m_textureKey, so if a key was set earlier, the key is still written instead of
   * these paths.
   */
  public void setTexture(String textureName, Path textureRootPath, Path textureSubPath) {
    m_bHasTexture = true;
    m_textureName = textureName;
    m_textureRootPath = textureRootPath;
    m_textureSubPath = textureSubPath;
  }

  /**
   * Blocs come out in a fixed order: name, L, P, S, T, I, M. A group appears only when its
   * has-flag is set, except name and M, which are always present.
   */
  public List<String> getMyDescriptionAsList() {
    List<String> appKeyAsList = new ArrayList<>();
    appKeyAsList.add("name" + keyValSeparator + (m_name != null ? m_name : ""));

    if (m_bHasLineAttributes) {
      if (!RvUtil.isNullOrEmpty(m_lineAttributesKey)) {
        appKeyAsList.add("L" + keyValSeparator + m_lineAttributesKey);
      } else {
        // Inline numbers are written after RvUtil.roundMilli, so a reparsed value may differ from
        // the stored float.
        appKeyAsList.add("L" + keyValSeparator + "w=" + RvUtil.roundMilli(m_lineWidth));
      }
    }
    if (m_bHasPointAttributes) {
      if (!RvUtil.isNullOrEmpty(m_pointAttributesKey)) {
        appKeyAsList.add("P" + keyValSeparator + m_pointAttributesKey);
      } else {
        appKeyAsList.add("P" + keyValSeparator + "s=" + RvUtil.roundMilli(m_pointSize));
      }
    }
    if (m_bHasPolygonAttributes) {
      if (!RvUtil.isNullOrEmpty(m_polygonAttributesKey)) {
        appKeyAsList.add("S" + keyValSeparator + m_polygonAttributesKey);
      } else {
        appKeyAsList.add("S" + keyValSeparator //
        + "nf=" + (m_backFaceNormalFlip ? 1 : 0) //
        + ";c=" + m_cullFace //
        + ";m=" + m_polygonMode);
      }
    }
    if (m_bHasTransparencyAttributes) {
      if (!RvUtil.isNullOrEmpty(m_transparencyAttributesKey)) {
        appKeyAsList.add("T" + keyValSeparator + m_transparencyAttributesKey);
      } else {
        appKeyAsList.add("T" + keyValSeparator + "t=" + RvUtil.roundMilli(m_transparency));
      }
    }

    // The texture-coordinate flag and illumination-free fields such as the texture itself are not
    // written; only name, root and sub path are.
    if (m_bHasTexture) {
      if (!RvUtil.isNullOrEmpty(m_textureKey)) {
        appKeyAsList.add("I" + keyValSeparator + m_textureKey);
      } else {
        // Case of Texture
        String str = "I" + keyValSeparator;
        // Inserts ';' only between parts present. For example, a name and a root give
        // "I::n=brick.png;f=<root>". With none of them set, the bloc is "I::", which the parser
        // skips.
        boolean mustInsertSep = false;
        if (m_textureName != null) {
          // Optional
          str += (mustInsertSep ? ";" : "") + "n=" + m_textureName;
          mustInsertSep = true;
        }
        if (m_textureRootPath != null) {
          // Optional
          str += (mustInsertSep ? ";" : "") + "f=" + m_textureRootPath.toString();
          mustInsertSep = true;
        }
        if (m_textureSubPath != null) {
          // Optional
          str += (mustInsertSep ? ";" : "") + "fz=" + m_textureSubPath.toString();
          mustInsertSep = true;
        }
        appKeyAsList.add(str);
      }
    }
    // Stays false, so the material string starts directly with "a=".
    boolean mustInsertSep = false;
    // Tested against null, not emptiness, unlike the other keys.
    if (m_materialAttributesKey != null) {
      // Case of Material
      appKeyAsList.add("M" + keyValSeparator + m_materialAttributesKey);
    } else {
      {
        // With defaults this yields "M::a=51 51 51;d=255 255 255;e=0 0 0;sp=255 255 255;sh="
        // followed by roundMilli(64).
        String str = "M" + keyValSeparator;
        str += (mustInsertSep ? ";" : "") + "a=" //
          + m_ambientColor.getRed() + " " + m_ambientColor.getGreen() + " "
          + m_ambientColor.getBlue();
        str += ";d=" + m_diffuseColor.getRed() + " " + m_diffuseColor.getGreen() + " "
          + m_diffuseColor.getBlue();
        str += ";e=" + m_emissiveColor.getRed() + " " + m_emissiveColor.getGreen() + " "
          + m_emissiveColor.getBlue();
        str += ";sp=" + m_specularColor.getRed() + " " + m_specularColor.getGreen() + " "
          + m_specularColor.getBlue();
        str += ";sh=" + RvUtil.roundMilli(m_shininess);
        // Written only when a model is set, so the parser leaves the model null on the way back.
        if (m_illuminationModel != null) {
          str += ";il=" + m_illuminationModel;
        }
        appKeyAsList.add(str);
      }
    }
    return appKeyAsList;
  }

  /**
   * String.join uses the separator literally while the constructor splits by regex; they agree for
   * plain separators such as "\n".
   */
  public String getMyDescription(String regex) {
    List<String> appKeyAsList = getMyDescriptionAsList();
    if (RvUtil.isNullOrEmpty(appKeyAsList))
      return null;
    return String.join(regex, appKeyAsList);
  }

  /**
   * Keys are not resolved here: each group uses its inline values whenever its has-flag is set, so
   * a key-only line group gets width 0.
   */
  public Appearance createAppearanceInstance(RvCanvas3D canvas, Path textureRootPath) {
    // Capabilities must be granted before the Appearance is compiled or made live; otherwise later
    // reads or writes of these bundles throw.
    Appearance app = new Appearance();

    // Allow read and write access on the attribute bundles
    app.setCapability(Appearance.ALLOW_MATERIAL_READ);
    app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
    app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_TEXTURE_READ);
    app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

    // A root path passed here (the archive of the item) takes precedence over the one stored in
    // the descriptor for a texture that lies in it (a sub path); a texture given by its own full
    // path (no sub path, as the deviation maps) stays where it is.
    Path textureRootPathToConsider =
      (textureRootPath != null && m_textureSubPath != null) ? textureRootPath : m_textureRootPath;

    if (m_name != null) {
      app.setName(m_name);
    }
    if (m_bHasLineAttributes) {
      LineAttributes la = new LineAttributes();
      la.setLineWidth(m_lineWidth);
      app.setLineAttributes(la);
    }
    if (m_bHasPointAttributes) {
      PointAttributes pa = new PointAttributes();
      pa.setPointSize(m_pointSize);
      app.setPointAttributes(pa);
    }
    if (m_bHasPolygonAttributes) {
      PolygonAttributes pola = new PolygonAttributes();
      pola.setBackFaceNormalFlip(m_backFaceNormalFlip);
      pola.setCullFace(m_cullFace);
      pola.setPolygonMode(m_polygonMode);
      app.setPolygonAttributes(pola);
    }
    if (m_bHasTransparencyAttributes) {
      TransparencyAttributes ta = new TransparencyAttributes();
      ta.setTransparencyMode(0);
      ta.setTransparency(m_transparency);
      app.setTransparencyAttributes(ta);
    }
    // Without any root path no texture is attempted, even when the has-flag is set.
    if (m_bHasTexture && (textureRootPathToConsider != null)) {
      // Get the texture
      TextureResource res =
        TextureResource.getTextureResource(textureRootPathToConsider, m_textureSubPath);
      // A missing file or failed load leaves the Appearance untextured without raising an error.
      Texture t = ((res != null) && res.exists()) ? res.tryToLoadNow() : null;
      if (t != null) {
        // Generate Texture Coordinates
        if (m_mustGenerateTextureCoordinates) {
          TexCoordGeneration texCoordGen = new TexCoordGeneration();
          app.setTexCoordGeneration(texCoordGen);
        }
        if (m_textureName != null) {
          t.setName(m_textureName);
        }
        app.setTexture(t);
      }
    }

    // No specular highlight for illumination models 0 and 1
    if ((m_illuminationModel != null) && (m_illuminationModel <= 1)) {
      // These calls change the descriptor itself, so a later getMyDescriptionAsList writes "sp=0 0
      // 0" and "sh=" with roundMilli(1).
      setSpecularColor(0, 0, 0);
      setShininess(1f);
    }

    Material m = new Material();
    m.setAmbientColor(RvDisplay3DManager.Color2DToCol3f(m_ambientColor));
    m.setEmissiveColor(RvDisplay3DManager.Color2DToCol3f(m_emissiveColor));
    m.setDiffuseColor(RvDisplay3DManager.Color2DToCol3f(m_diffuseColor));
    m.setSpecularColor(RvDisplay3DManager.Color2DToCol3f(m_specularColor));
    m.setShininess(m_shininess);
    // Lighting is off only for a model below 1. Model 0 is unlit, model 1 is lit with no specular,
    // and 2 or unset is fully lit.
    m.setLightingEnable(((m_illuminationModel == null) || (m_illuminationModel >= 1)));
    app.setMaterial(m);

    return app;
  }

  /**
   * Replaces both parts, nulls included; a null sub path makes createAppearanceInstance ignore its
   * root argument.
   */
  public void changeTexturePath(Path rootPath, Path subPath) {
    m_textureRootPath = rootPath;
    m_textureSubPath = subPath;
  }

  // Copy texture file into the output directory
  public static Path copyTextureToFolder(String textureSrcFullPath,
      Path outputDirectory) {
    // Returns null for an empty source, a null folder, a missing source file or a failed copy;
    // only the copy failure is logged.
    if (RvUtil.isNullOrEmpty(textureSrcFullPath) || (outputDirectory == null)) {
      return null;
    }
    File srcFile = new File(textureSrcFullPath);
    if (!srcFile.exists()) {
      return null;
    }
    String textureName = srcFile.getName();
    // The destination keeps the source file name, so an existing file of that name in the folder
    // is replaced.
    Path textureDestFullPath = outputDirectory.resolve(textureName);
    try {
      RvUtilFile.ensureFolderExists(outputDirectory);
      FileUtils.copyFile(new File(textureSrcFullPath), textureDestFullPath.toFile());
      return textureDestFullPath;
    } catch (Exception e) {
      Rvlog.logger
        .error("Unable to copy texture " + textureSrcFullPath + " to " + textureDestFullPath);
      return null;
    }
  }


  // ====================================================================
  // Static Methods for Applying Appearance
  // ====================================================================

  /**
   * Looks up the attribute stored under the given key.
   * 
   * @param key the attribute key
   * @param hashT the attribute map
   * @return the attribute associated with the key, or null
   */
  private static Object getAttribute(String key, Map<String, ?> hashT) {
    return hashT.get(key);
  }


  /**
   * Returns the value of the first key present, in array order, so callers pass keys from most to
   * least specific.
   */
  private static Object getAttribute(String[] keys, Map<String, ?> hashT) {
    for (int i = 0; i < keys.length; i++) {
      if (hashT.containsKey(keys[i])) {
        return hashT.get(keys[i]);
      }
    }
    return null;
  }

  /**
   * Same search as getAttribute, but returns the matching key so it can be written into an
   * appearance key.
   */
  private static String getAttributeMatchKey(String[] keys, Map<String, ?> hashT) {
    for (int i = 0; i < keys.length; i++) {
      if (hashT.containsKey(keys[i])) {
        return keys[i];
      }
    }
    return null;
  }

  /**
   * Attribute objects taken from the maps, and the rendering default, are set without copying, so
   * every Appearance built from the same key shares them. The capability calls below must precede
   * use, as in the instance method.
   */
  public static Appearance createAppearanceInstance(String appKey, //
    Map<String, TransparencyAttributes> transparencyAttributesHT, //
    Map<String, PolygonAttributes> polygonAttributesHT, //
    Map<String, LineAttributes> lineAttributesHT, //
    Map<String, PointAttributes> pointAttributesHT, Map<String, Material> materialsHT, //
    LineAttributes lineAttributesDefault, RenderingAttributes renderingAttributesDefault,
    float lineSizeDefault, float lineSizeDefaultHovered, float lineSizeDefaultSelected,
    float materialShininessDefault) {
    Appearance app = new Appearance();

    // Allow read and write access on the attribute bundles
    app.setCapability(Appearance.ALLOW_MATERIAL_READ);
    app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
    app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
    app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
    app.setCapability(Appearance.ALLOW_TEXTURE_READ);
    app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

    // Lines are split on "\n", the separator getAppearanceKey joins with; tags not handled below,
    // such as "name" and "I", are ignored.
    String[] description = appKey.split("\n");
    for (String line : description) {
      String[] tmpSplit = line.trim().split(keyValSeparator);
      // Only fewer than two parts is rejected; any parts after the second are ignored.
      if (tmpSplit == null || tmpSplit.length < 2) {
        continue;
      }
      String tag = tmpSplit[0].trim();
      String val = tmpSplit[1].trim();
      switch (tag) {
        case "M":
          // MATERIAL
          if (val.startsWith("d+")) {
            String[] tmpSplit2 = val.substring("d+".length()).trim().split(",");
            int r = Integer.parseInt(tmpSplit2[0].trim());
            int g = Integer.parseInt(tmpSplit2[1].trim());
            int b = Integer.parseInt(tmpSplit2[2].trim());
            Material material = RvDisplay3DManager.getMaterial(r, g, b, materialShininessDefault);
            app.setMaterial(material);
          } else {
            // A key missing from the map sets a null material.
            app.setMaterial((Material) getAttribute(val, materialsHT));
          }
        break;
        case "L":
          // LINE
          switch (val) {
            case "n":
              // NO LINE ATTRIBUTE
              break;
            case "d":
            case "dH":
            case "dS":
              // DEFAULT LINE ATTRIBUTE
              LineAttributes la = (LineAttributes) lineAttributesDefault.cloneNodeComponent(true);
              switch (val) {
                case "dH":
                  la.setLineWidth(lineSizeDefaultHovered);
                break;
                case "dS":
                  la.setLineWidth(lineSizeDefaultSelected);
                break;
                default:
                  la.setLineWidth(lineSizeDefault);
                break;
              }
              app.setLineAttributes(la);
            break;
            default:
              // Unlike the other groups, a missing line key leaves the current attributes
              // untouched.
              LineAttributes la2 = (LineAttributes) getAttribute(val, lineAttributesHT);
              if (la2 != null) {
                app.setLineAttributes(la2);
              }
          }
        break;
        case "T":
          // TRANSPARENCY
          TransparencyAttributes ta =
            (TransparencyAttributes) getAttribute(val, transparencyAttributesHT);
          switch (val) {
            case "n":
              // NO TRANSPARENCY ATTRIBUTE
              {
                // The "n" entry is applied only if its transparency is exactly 0 or 1; any other
                // value leaves no transparency attributes.
                if ((ta != null) && ((ta.getTransparency() == 0f) || (ta.getTransparency() == 1f))) {
                  app.setTransparencyAttributes(ta);
                }
              }
            break;
            default:
              // A missing key sets null transparency attributes.
              app.setTransparencyAttributes(ta);
          }
        break;
        case "S":
          // POLYGON
          switch (val) {
            case "n":
              // NO POLYGON ATTRIBUTE
              break;
            default:
              app.setPolygonAttributes((PolygonAttributes) getAttribute(val, polygonAttributesHT));
          }
        break;
        case "P":
          // POINT
          switch (val) {
            // The defaults getAppearanceKey picks for points all map to no point attributes here.
            case "n":
            case "d":
            case "dH":
            case "dS":
            case "dSV":
              // NO POINT ATTRIBUTE
              break;
            default:
              app.setPointAttributes((PointAttributes) getAttribute(val, pointAttributesHT));
          }
        break;
        case "R":
          // RENDERING
          switch (val) {
            case "n":
              // NO RENDERING ATTRIBUTE
              break;
            default:
              // Any value other than "n" applies the one shared default.
              app.setRenderingAttributes(renderingAttributesDefault);
          }
        break;
      }
    }
    return app;
  }

  /**
   * Builds an appearance key by trying four lookup keys against each map, then falling back to
   * status-based defaults. The result is the newline-joined text read by the static
   * createAppearanceInstance.
   */
  public static String getAppearanceKey(RvAppState.ElementStatus status, String key,
      String behaviorType, String textureKey, Color basisColor, RvCanvas3D canvas,
      boolean bForceSemiTransparency,
      Map<String, TransparencyAttributes> transparencyAttributesHT, //
      Map<String, PolygonAttributes> polygonAttributesHT, //
      Map<String, LineAttributes> lineAttributesHT, //
      Map<String, PointAttributes> pointAttributesHT, //
      Map<String, Material> materialsHT) {
    String[] keys = new String[4];
    int ctr = 0;

    // Keys go from most to least specific. With key "EDGE", status text S and behavior B they are
    // "EDGE+S+B", "EDGE+S", "EDGE+B", "EDGE".
    keys[ctr++] = key + "+" + RvAppState.elementStatusTxt(status) + "+" + behaviorType;
    keys[ctr++] = key + "+" + RvAppState.elementStatusTxt(status);
    keys[ctr++] = key + "+" + behaviorType;
    keys[ctr++] = key;


    RvAppearanceDescriptor appDescr = new RvAppearanceDescriptor();

    // Set LineAttributes
    String LineAttributesKey = getAttributeMatchKey(keys, lineAttributesHT);
    // SELECTED and SELECTED_VERTEX fall back to "dS", HOVERED to "dH", and all other statuses to
    // "d".
    if (LineAttributesKey == null) {
      switch (status) {
        case SELECTED:
          LineAttributesKey = "dS";
        break;
        case SELECTED_VERTEX:
          LineAttributesKey = "dS";
        break;
        case HOVERED:
          LineAttributesKey = "dH";
        break;
        case UNSELECTED:
        default:
          LineAttributesKey = "d";
      }
    }
    appDescr.setLineAttributesKey(LineAttributesKey);

    // Set PointAttributes
    String PointAttributesKey = getAttributeMatchKey(keys, pointAttributesHT);
    if (PointAttributesKey == null) {
      switch (status) {
        case SELECTED:
          PointAttributesKey = "dS";
        break;
        case SELECTED_VERTEX:
          // Points, unlike lines, have a separate fallback for a selected vertex.
          PointAttributesKey = "dSV";
        break;
        case HOVERED:
          PointAttributesKey = "dH";
        break;
        case UNSELECTED:
        default:
          PointAttributesKey = "d";
      }
    }
    appDescr.setPointAttributesKey(PointAttributesKey);

    // Set PolygonAttributes
    String PolygonAttributesKey = getAttributeMatchKey(keys, polygonAttributesHT);
    if (PolygonAttributesKey == null) {
      PolygonAttributesKey = "n";
    }
    appDescr.setPolygonAttributesKey(PolygonAttributesKey);

    // Set Transparency
    String TransparencyAttributesKey = null;
    // For this behavior the transparency key is chosen by status alone, skipping the map lookup.
    if ("BEHAVIOR_HOVERED_ONLY".equals(behaviorType)) {
      if (status == RvAppState.ElementStatus.UNSELECTED) {
        TransparencyAttributesKey = "SURFACE_TRANSPARENT";
      } else {
        TransparencyAttributesKey = "BEHAVIOR_HOVERED_ONLY";
      }
    } else {
      TransparencyAttributesKey = getAttributeMatchKey(keys, transparencyAttributesHT);
    }
    // Disable Semi-Transparency
    if ((canvas != null) && !canvas.allowAppearanceAttribute("TRANSPARENCY")
      && !bForceSemiTransparency) {
      TransparencyAttributes ta =
        (TransparencyAttributes) getAttribute(keys, transparencyAttributesHT);
      if (ta != null && (ta.getTransparency() != 1.0f)) {
        TransparencyAttributesKey = "n";
      }
    }
    if (TransparencyAttributesKey == null) {
      TransparencyAttributesKey = "n";
    }
    appDescr.setTransparencyAttributesKey(TransparencyAttributesKey);

    // Set Material
    String MaterialKey = getAttributeMatchKey(keys, materialsHT);
    // A selected vertex always gets a computed color, even when a material key matches.
    if ((MaterialKey == null) || (status == RvAppState.ElementStatus.SELECTED_VERTEX)) {
      // Apply the default Material based on status and the base color
      Color3f col = RvDisplay3DManager.getMaterialColor(status, key, basisColor);
      // Components are scaled by 255 and truncated: a color of (1.0, 0.5, 0.0) gives
      // "d+255,127,0".
      int r = (int) (255 * col.x);
      int g = (int) (255 * col.y);
      int b = (int) (255 * col.z);
      MaterialKey = "d+" + r + "," + g + "," + b;
    }
    appDescr.setMaterialAttributesKey(MaterialKey);

    // Set Texture
    String TextureKey = "n";
    appDescr.setTextureKey(TextureKey);

    // With no map matches, a HOVERED status and no canvas, this yields
    // "name::\nL::dH\nP::dH\nS::n\nT::n\nI::n\nM::d+r,g,b".
    return appDescr.getMyDescription("\n");
  }


  /**
   * Holds the constructor argument, an "f=" value, or whatever setTexture or changeTexturePath
   * last stored.
   */
  public Path getTextureRootPath() {
    return m_textureRootPath;
  }

  /**
   * Builds a double-sided, filled, textured descriptor whose texture is given by its full path.
   */
  public static RvAppearanceDescriptor createTexturedAppearanceDescriptor(String materialName,
      boolean bWithTransparency, String texturePath) {
    RvAppearanceDescriptor currentAppearance = new RvAppearanceDescriptor();
    boolean bWithFaceNormalFlip = true;
    int cullface = PolygonAttributes.CULL_NONE;
    int polygoneMode = PolygonAttributes.POLYGON_FILL;
    // With transparency, the appearance blends and the texture's alpha shows through; the
    // transparency stays 0, as Java 3D does not draw a fully transparent (1) shape at all.
    if (bWithTransparency) {
      currentAppearance.setTransparencyAttributes(0f);
    }
    // Back faces get flipped normals and no face is culled, so both sides of a surface render lit.
    currentAppearance.setPolygonAttributes(bWithFaceNormalFlip, cullface, polygoneMode);
    currentAppearance.setName(materialName);
    Path tPath = Paths.get(texturePath);
    // The full path serves as both texture name and root, with no sub path.
    // createAppearanceInstance therefore always loads from this path and ignores the root passed
    // to it.
    currentAppearance.setTexture(tPath.toString(), tPath, null);

    return currentAppearance;
  }
}
