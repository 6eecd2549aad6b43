/*
 * Enumerates the image extensions the program knows, each with a one-bit type code; MYJ and MYG
 * also carry a base format and a header used when wrapping streams. Constructing a constant that
 * has both a base and a header records it as its base's crypted counterpart, so base() and
 * crypted() link each pair in both directions. Lookups go by file name, bit code or another
 * IRvFileExt, and fall back to UNKNOWN.
 */
package util.images;

import io.files.ExtensionFileFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

public enum ImageFileExt implements IRvFileExt {
  JPG("jpg",3),PNG("png",2),
  /**
   * Each base constant must be declared before the constant that names it, because the constructor
   * writes into the base's m_cryptedVersion.
   */
  MYJ("myj",1,JPG,RvUtilImage.beginJPG),MYG("myg",0,PNG,RvUtilImage.beginPNG),
  GIF("gif",4), UNKNOWN("",-1);

  @NotNull
  private final String      m_sExt;
  @Nullable
  private final ImageFileExt m_base;
  @Nullable
  private final byte[]      m_header;
  private  byte             m_binType;
  private ImageFileExt      m_cryptedVersion;

  public static final ImageFileExt[] ALL_IMAGE_TYPES ;
  public static final ImageFileExt[] JPG_IMAGE_TYPES;
  public static final ImageFileExt[] PNG_IMAGE_TYPES;
  public static final ImageFileExt[] LOC_IMAGE_TYPES;

  static {
    // Leaves out UNKNOWN by its empty extension.
    ALL_IMAGE_TYPES = Stream.of(values()).filter(e->!e.getExt().isEmpty()).toArray(i -> new ImageFileExt[i]);
    JPG_IMAGE_TYPES   =  new ImageFileExt[]{JPG, MYJ};
    PNG_IMAGE_TYPES   =  new ImageFileExt[]{PNG, MYG};
    LOC_IMAGE_TYPES   =  new ImageFileExt[]{JPG, PNG, MYJ,MYG};
  }

  public byte getBinType() {return m_binType;}

  @Override
  public String getExt()    {return m_sExt;}
  @Override
  public String getDotExt() {return new StringBuilder(".").append(m_sExt).toString();                }

  @Override
  public String toString() {return getDotExt();}

  ImageFileExt(String sExt,int binType) {
    this(sExt, binType, null, null);
  }

  ImageFileExt(@NotNull String sExt,int binType, @Nullable ImageFileExt base, @Nullable byte[] header) {
    if (binType < -1 || binType >= 7) {
      throw new IllegalArgumentException("Extensions can only be 0 to 6");
    }
    m_sExt     = sExt.toLowerCase();
    // Stores one bit per type: MYG's 0 gives 1, MYJ's 1 gives 2, PNG 4, JPG 8, GIF 16. UNKNOWN's
    // -1 shifts to bit 31, which the byte cast truncates to 0.
    m_binType  = (byte) (1 << binType);
    m_base     = base;
    m_header   = header;
    if ( isCrypted()) {m_base.m_cryptedVersion = this;}
  }

  @Override
  public ExtensionFileFilter getFileNameExtFilter( ) {
    return new ExtensionFileFilter(getExt().toUpperCase()+" Image (*"+getDotExt()+")", this);
  }

  @NotNull
  public static ImageFileExt find( String fileNameOrPath ) {
    String sExt = FilenameUtils.getExtension(fileNameOrPath);
    for (ImageFileExt ext : values())  {
      // Case-insensitive; a name with no extension matches UNKNOWN through its empty text.
      if (ext.getExt().equalsIgnoreCase(sExt) ) {return ext;}
    }
    return UNKNOWN;
  }
  @NotNull
  public static ImageFileExt find( @NotNull File file) {
    return find(file.getName());
  }

  @NotNull
  public static ImageFileExt find( @NotNull Path file) {
    return find(file.toFile());
  }

  public static ImageFileExt find(int iBinType) {
    for (ImageFileExt ext : values()) {
      // Matches the stored bit value, so find(8) gives JPG and find(0) gives UNKNOWN.
      if (ext.getBinType() == iBinType) { return ext;}
    }
    return UNKNOWN;
  }

  public boolean isCrypted() {
    if  (m_base==null ||  m_header==null) {return false;}
    return true;
  }

  @Override
  @NotNull
  public BufferedInputStream wrap(@NotNull InputStream in) {
    if (isCrypted()) {
      // Both paths buffer 4 MiB (4194304 bytes). Only constants with both a base and a header are
      // first wrapped in RvUtilImage.ReplacedInputStream with that header.
      return new BufferedInputStream(
          new RvUtilImage.ReplacedInputStream(in, m_header)  ,
          4194304);
    }
    return new BufferedInputStream(in, 4194304);
  }


  public String baseExtensionName()  {return base().m_sExt;}
  public String cryptedExtensionName()  {return crypted().m_sExt;}

  public byte byteType() {
    return m_binType;
  }

  public ImageFileExt base  ()      { return m_base != null ? m_base : this;}

  public ImageFileExt crypted  ()   { return m_cryptedVersion != null ? m_cryptedVersion : this;}

  public boolean isObfuscated  ()      { return crypted()==this;}

  @NotNull
  public static ImageFileExt find(@Nullable IRvFileExt ext) {
    // Other implementations match by exact extension text, so an RvFileExt for png gives PNG.
    if (ext instanceof ImageFileExt) {return (ImageFileExt)ext;}
    if (ext!=null) {
      for (ImageFileExt e : values()) {
        if (ext.equalsExt(e)) {return e;}
      }
    }
    return UNKNOWN;
  }
}
