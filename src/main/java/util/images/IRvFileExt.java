/*
 * Describes file-name extensions and the operations built on them: matching names, Paths and Files
 * by extension, appending, replacing or stripping an extension, listing matching files, and
 * building file-chooser filters. Implementations supply getExt and getDotExt, and the default
 * methods derive their results from those two. RvFileExt is the general implementation and
 * normalises its input to the lowercase text after the last dot. NONE has an empty extension and
 * an empty dotted form, and the static removeExt helpers use it to strip extensions. The static
 * find helpers try the image enum first, then fall back to NONE or a new RvFileExt.
 */
package util.images;

import io.files.ExtensionFileFilter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;

public interface IRvFileExt {

  /**
   * Placeholder whose extension is the literal text nil, so it does not count as empty.
   */
  @NotNull
  public static final IRvFileExt  UNKNOWN = new RvFileExt("nil");

  /**
   * Both accessors return empty text, so ensureAppend with NONE appends nothing and strips only
   * when bClean is true.
   */
  @NotNull
  public static final IRvFileExt  NONE = new IRvFileExt() {
    @Override
    public String getExt() {
      return "";
    }

    @Override
    public String getDotExt() {
      return "";
    }

    @Override
    public ExtensionFileFilter getFileNameExtFilter() {
      return null;
    }

    @Override
    public String toString() {return "IRvFileExt.NONE";}
  };

  @NotNull
  public String getExt();

  @NotNull
  public String getDotExt();


  class RvFileExt implements IRvFileExt   {
    /**
     * Holds lowercase text without a leading dot, or * when built from null.
     */
    @NotNull private String m_extension;

    /**
     * Overrides getDotExt because the inherited form would give a lone dot for an empty extension.
     */
    public static final RvFileExt EMPTY = new RvFileExt("") {
      @Override
      public String getDotExt() {return "";}
    };


    public RvFileExt(@NotNull File file) {
      this(file.getName());
    }



    /**
     * Keeps only the text after the last dot and lowercases it: image.PNG and png both give png,
     * and archive.tar.gz gives gz. Null gives *, which ensureAppend treats as a wildcard that
     * leaves names untouched.
     */
    public RvFileExt(@Nullable String sExt) {
      if (sExt == null) {
        m_extension = "*";
        return;
      }
      int i = sExt.lastIndexOf('.');
      if (i >= 0) {
        sExt = sExt.substring(i + 1);
      }
      m_extension = sExt.toLowerCase();
    }

    @NotNull
    @Override
    public String getExt()    {return m_extension;}
    @NotNull
    @Override
    public String getDotExt() {return new StringBuilder(".").append(m_extension).toString();}
    @NotNull
    public String getFileName(String sFileBaseName) {
      return ensureAppend(sFileBaseName,true);
    }
    @Override                  @NotNull
    public String toString() {
      return getDotExt();
    }

    /**
     * Equality and hash both use the exact extension text, so from this side any IRvFileExt with
     * the same text, such as an image enum constant, compares equal.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
      if (obj instanceof IRvFileExt) {
        IRvFileExt other = (IRvFileExt) obj;
        return getExt().equals(other.getExt());
      }
      return false;
    }

    @Override
    public int hashCode() {return Objects.hash(getExt()); }

    @NotNull
    public Path appendToPath(@NotNull Path path) {
      // Appends to the existing file name without removing anything, in the same parent folder:
      // photo becomes photo.png, and a.jpg becomes a.jpg.png.
      return path.resolveSibling( new StringBuilder().append(path.getFileName()).append(getDotExt()).toString());
    }

    @NotNull
    static public IRvFileExt.RvFileExt getExtension(@NotNull String sFileName) {
      String sExt = FilenameUtils.getExtension(sFileName);
      // Names without an extension share the EMPTY instance instead of getting a new object.
      if (RvUtil.isNullOrEmpty(sExt)) return EMPTY;
      return new RvFileExt(sExt);
    }
    @NotNull
    static public IRvFileExt.RvFileExt getExtension(@NotNull Path path) {
      return getExtension(path.getFileName().toString());
    }
    @NotNull
    static public IRvFileExt.RvFileExt getExtension(@NotNull File file) {
      return getExtension(file.getName());
    }

    /**
     * Return all string extensions
     */
    @NotNull
    public static  String[] getExts(Collection<RvFileExt> fileExts) {
      // Returns the bare extensions in the collection's iteration order, or an empty array when
      // RvUtil.isNullOrEmpty accepts the collection.
      if(RvUtil.isNullOrEmpty(fileExts)) return new String[0];
      return fileExts.stream()
          .map(IRvFileExt.RvFileExt::getExt)
          .toArray(String[]::new);
    }

  }

  @Deprecated
  @NotNull
  public static IRvFileExt find(String fileName) {
    // An image extension wins first. Any other name gets NONE when it has no extension and a new
    // RvFileExt otherwise: readme gives NONE, and notes.TXT gives an RvFileExt for txt.
    ImageFileExt ie = ImageFileExt.find(fileName);
    if (ie != ImageFileExt.UNKNOWN) {
      return ie;
    }
    String extension = FilenameUtils.getExtension(fileName);

    if ( RvUtil.isNullOrEmpty(extension)) return NONE;

    return new RvFileExt(extension);
  }
  default public boolean isFileExtension(@Nullable     File f ) {
    if (f==null) return false;
    return isFileExtension(f.getName());
  }
  default public boolean isFileExtension(@Nullable     Path f ) {
    if (f==null) return false;
    return isFileExtension(f.getFileName().toString());
  }
  default public boolean isFileExtension(@Nullable String file) {
    if (file == null) { return false;}
    // Compares ignoring case, so photo.JPG matches an extension of jpg.
    return FilenameUtils.getExtension(file).equalsIgnoreCase(getExt());
  }
  default public boolean equalsExt(@Nullable IRvFileExt other    ) {
    if (other==null) return false;
    return getExt().equals(other.getExt());
  }

  @NotNull
  default public File[] filesIn(Path folder) {
    List<File> files =  RvUtilFile.findFilesByExt(folder, this, true);
    if (files==null) return new File[0];
    return files.toArray( i -> new File[i]);
  }

  @NotNull
  default public Path[] pathsIn(Path folder) {
    List<Path> files =  RvUtilFile.findPathsByExt(folder, this, true);
    if (files==null) return new Path[0];
    return files.toArray( i -> new Path[i]);
  }

  @NotNull
  public static IRvFileExt find(File file) {
    return find(file.getName());
  }

  @NotNull
  public static IRvFileExt find(Path file) {
    return find(file.toString());
  }

  @NotNull
  default public InputStream wrap(@NotNull InputStream in) {
    return in;
  }

  @Deprecated
  @NotNull
  default public ExtensionFileFilter getFileNameExtFilter() {
    // The description reads like PNG files (*.png).
    return new ExtensionFileFilter(getExt().toUpperCase() + " files (*" + getDotExt() + ")",
        this);
  }

  default public FileChooser.ExtensionFilter getFileExtFilter() {
    return getFileExtFilter(null);
  }

  /**
   * To be used with JavaFx FileChooser for instance
   * */
  @NotNull
  default public FileChooser.ExtensionFilter getFileExtFilter(@Nullable RvTranslation tr) {
    String sDesc;
    // Uses the translation's text as the description when one is given, else the uppercased
    // extension plus files. Both get the pattern appended, for example PNG files (*.png) with the
    // filter *.png.
    if (RvUtil.isNullOrEmpty(tr)) {
      sDesc = getExt().toUpperCase() + " files";
    } else {
      sDesc = tr.toString();
    }


    sDesc = String.format("%s (*.%s)", sDesc, getExt());
    String sExt  = String.format("*.%s",  getExt());

    return new FileChooser.ExtensionFilter(sDesc, sExt);
  }


  @NotNull
  public static RvFileExt[] getArray(@NotNull String sExts) {
    // Splits on semicolons and builds one RvFileExt per part, so jpg;.PNG gives jpg and png.
    String vExtS[] = sExts.split(";");
    RvFileExt[] vExt = new RvFileExt[vExtS.length];
    for(int i=0;i<vExt.length;i++) {
      vExt[i] = new RvFileExt(vExtS[i]);
    }
    return vExt;
  }


  @NoDiscard
  @NotNull
  default public File  ensureAppend(@NotNull File file, boolean bClean) {
    String sFileName = ensureAppend(file.getName(),bClean);
    // Returns the unchanged file only when the name mapping gives null; otherwise the parent
    // directory is kept.
    if (sFileName==null) return file;
    return new File(file.getParentFile(),sFileName);
  }

  @NoDiscard
  @Nullable
  default public Path  ensureAppend(@NotNull Path path, boolean bClean) {
    if(path == null) {
      return null;
    }
    String sFileName = ensureAppend(path.getFileName().toString(),bClean);
    // A bare file name has no parent, so the result is then a single-element relative Path.
    Path parent = path.getParent();

    return parent == null ? Paths.get(sFileName) : parent.resolve(sFileName);
  }

  @SuppressWarnings("ConstantConditions")
  @NoDiscard
  default public String ensureAppend(@Nullable String fileName, boolean bClean) {
    // An extension of * means any extension, so the name passes through unchanged, as does null.
    if (getExt()==null || "*".equals(getExt())) return fileName;
    if (fileName==null) return fileName;
    // With bClean, the directory part and the last extension are dropped before appending:
    // dir/photo.jpg gives photo.png with png, and photo with NONE. Without bClean the extension is
    // simply appended: stations with svg gives stations.svg.
    String sBaseName = bClean ? FilenameUtils.getBaseName(fileName) : fileName;

    return sBaseName + getDotExt();
  }

  @NoDiscard
  default public Path pathWithExt(@Nullable String filePath) {
    return RvUtilFile.getPath(ensureAppend(filePath, false));
  }


  @NoDiscard
  @Nullable
  default public File appendDefaultIfNone(@Nullable File file) {
    if (file==null) return null;
    // Any dot in the name counts as an existing extension, so a.b is returned as is while notes
    // gets the default appended.
    if (file.getName().contains(".")) {return file;}

    return ensureAppend(file, false);
  }

  @NoDiscard
  @Nullable
  default public String appendDefaultIfNone(@Nullable String sFileName) {
    // Null or empty names give null rather than a bare extension.
    if (RvUtil.isNullOrEmpty(sFileName)) {return null;}
    if (sFileName.contains(".")) {return sFileName;}
    return ensureAppend(sFileName, false);
  }


  @NoDiscard
  public static String removeExt(@Nullable String s) {
    // NONE with bClean strips the directory part and the last extension; the File and Path forms
    // keep the parent folder.
    return NONE.ensureAppend(s, true);
  }

  @NoDiscard
  public static File removeExt(@NotNull File f) {
    return NONE.ensureAppend(f, true);
  }

  @NoDiscard
  public static Path removeExt(@NotNull Path p) {
    return NONE.ensureAppend(p, true);
  }

  default public boolean isEmpty() {
    // True for NONE and EMPTY; the UNKNOWN constant here has the text nil and is not empty.
    return getExt().isEmpty();
  }

  default public Predicate<? super Path> asPathPredicate() {
    // Resolves to the Path overload of isFileExtension.
    return this::isFileExtension;
  }
}
