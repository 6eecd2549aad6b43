package util;

import io.project.IRvProject;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.math3.exception.NullArgumentException;

import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This is a data structure to hold a hyperlink to save an URI or URL for future reference.
 */
public class HyperPath {

    private String m_strHyperPath;

    private Path m_path;

    private URL  m_url;

    private URI  m_uri;

    /** Interpretation hint (as Path, URL or URI) or null for no interpretation. */
    private Class<?> m_clsHint;

    public static final String URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";

    public Class<?> getHint() { return m_clsHint; }

    public void setHint(Class<?> clsHint) { m_clsHint = clsHint; }

    public HyperPath() {
    }

    /**
     * Interpret the provided string as a Path. For hint to URI or URL you can use the constructors with type
     * URI or URL. Internally this constructor will use the method
     * {@link #HyperPath(String, Class , boolean) HyperPath(String, Path.class, true) }
     *
     * @param strHyperPath
     */
    @Deprecated
    public HyperPath(String strHyperPath) {
        this(strHyperPath, Path.class);
    }

    /**
     * Interpret the provided string as the given Type. This is the same as
     * calling the other constructor like this: HyperPath(String, Class, true)
     * {@link #HyperPath(String, Class , boolean) HyperPath(String, Class, true) }
     *
     * @param strHyperPath can be a URL, URI or Path
     */
    public HyperPath(String strHyperPath, Class<?> classHint) {
        this(strHyperPath, classHint, true);
    }

    /**
     * Interpret string as one of the provided classes and optionally log errors or not to console.
     *
     * @param strHyperPath can be a URL, URI or Path
     * @param classHint    can be Path.class, URI.class or URL.class, or NULL to only keep the string
     * @param bWarn        for errors and warnings if paths are not valid.
     */
    public HyperPath(String strHyperPath, Class<?> classHint, boolean bWarn) {

        m_strHyperPath = strHyperPath;

        setHint(classHint);

        if (classHint != null && !RvUtil.isNullOrEmpty(strHyperPath)) {
            if (classHint == Path.class) {
                interpretAsPath(strHyperPath, bWarn);
            } else if (classHint == URL.class) {
                interpretAsURL(strHyperPath, bWarn);
            } else if (classHint == URI.class) {
                interpretAsURI(strHyperPath, bWarn);
            } else {
                Rvlog.logger.error("HyperPath unknown class hint: " + classHint);
                interpret(strHyperPath, bWarn);
            }
        }
    }

    /**
     * Interpret the provided Path as a URI. The Hint will only be set to Path.class, and will not contain
     * placeholders.
     */
    public HyperPath(@NotNull Path path) {
        setPath(Objects.requireNonNull(path, "Hyperpath cannot represent a null path"));
    }

    /**
     * Interpret the provided File as a URI. The Hint will only be set to Path.class, and will not contain
     * placeholders.
     */
    public HyperPath(@NotNull File file) {
        if (file == null)
            throw new NullArgumentException();

        setPath(file.toPath());
    }

    /**
     * Interpret the provided URL as a URI. The Hint will only be set to URL.class.
     */
    public HyperPath(URL url) {
        setURL(url);
    }

    /**
     * Interpret the provided URI as a URI. The Hint will only be set to URI.class.
     */
    public HyperPath(URI uri) {
        setURI(uri);
    }

    /**
     * Shares the Path, URL and URI references of source; Path and URI are immutable.
     */
    public HyperPath(HyperPath source) {
        overwriteFrom(source);
    }

    /**
     * Creates a new HyperPath, copying all data from the source HyperPath.
     */
    public static HyperPath copyFrom(HyperPath source) {
        HyperPath dest = new HyperPath();
        dest.overwriteFrom(source);
        return dest;
    }

    public void overwriteFrom(HyperPath source) {
        m_strHyperPath = source.m_strHyperPath;
        m_path = source.m_path;
        m_url = source.m_url;
        m_uri = source.m_uri;
        m_clsHint = source.m_clsHint;
    }

    public String getString() { return m_strHyperPath; }

    /**
     * <br>
     * Example: file:/D:/projects/documents/data/file.csv
     *
     * @return an URI
     */
    public URI getURI() { return getURI(true); }

    /**
     * <br>
     * Example: file:/D:/projects/documents/data/file.csv
     *
     * @return an URI
     */
    public URI getURI(boolean bWarn) {

        if (m_uri == null) {
            // Only a non-null result is cached; a failed conversion is retried, and warned about,
            // on every call.
            m_uri = toURI(m_strHyperPath, bWarn);
        }
        return m_uri;
    }

    /**
     * <br>
     * Example: http://sandbox.microsoft.com/exchange/...
     *
     * @return an URL
     */
    public URL getURL() {

        if (m_url == null) {
            m_url = toURL(m_strHyperPath, true);
        }
        return m_url;
    }

    /**
     * Example: D:\repository\...
     *
     * @return a Path
     */
    public Path getPath() {

        if (m_path == null) {
            m_path = toPath(m_strHyperPath, true);
        }
        return m_path;
    }

    /**
     * Example: D:\repository\... Null if the string cannot be interpreted as a path.
     */
    public File getFile() {
        Path path = getPath();
        return path == null ? null : path.toFile();
    }

    /**
     * @return the string of the interpretation indicated by the hint (Path, URL or URI)
     */
    @Override
    public String toString() {

        // With a hint set, the result comes from the interpreted member only, so "" is returned
        // when that member is null even if a raw string is stored.
        if (getHint() == URI.class) {
            return m_uri == null ? "" : m_uri.toString();
        } else if (getHint() == Path.class) {
            return m_path == null ? "" : m_path.toString();
        } else if (getHint() == URL.class) {
            return m_url == null ? "" : m_url.toString();
        }
        return m_strHyperPath == null ? "" : m_strHyperPath;
    }

    /***
     * Returns a HyperPath with the project variables resolved.
     * 
     * @param cm
     * @param project
     * @return this if everything is flattened, otherwise a copy with the values set.
     */
    public HyperPath getFlat(RvConfigurationManager cm, IRvProject project) {

        if (m_strHyperPath == null) {
            Rvlog.logger.error("getFlat with NULL string.");
            return this;
        }

        // Every successful Path, URL or URI setter stores a URI, so only strings that were never
        // interpreted reach the resolution below.
        if (m_uri != null) {
            // URI
            return this;
        }

        String strResolved =
            RvConfiguration.solveStringValueWithProjectVariables(cm, true, project, m_strHyperPath);

        if (m_strHyperPath.equals(strResolved)) {
            return this;
        }

        // The resolved string is interpreted with the hint of this instance, or as a Path without one.
        return new HyperPath(strResolved, getHint() == null ? Path.class : getHint());
    }

    /**
     * Resets the members and stores the given path as absolute Path together with its URI.
     */
    private void setPath(Path path) {

        clear();
        setHint(Path.class);
        if (RvUtil.isNullOrEmpty(path)) {
            return;
        }
        m_path = path.toAbsolutePath();
        m_uri = toURI(path, true);
        m_strHyperPath = m_uri.toString();
    }

    public void setURL(URL url) {

        clear();
        setHint(URL.class);
        if (url == null) {
            return;
        }
        m_url = url;
        m_uri = toURI(m_url, true);
        m_strHyperPath = m_uri == null ? m_url.toString() : m_uri.toString();
    }

    public void setURI(URI uri) {

        clear();
        setHint(URI.class);
        if (uri == null) {
            return;
        }
        m_uri = uri;
        m_strHyperPath = m_uri.toString();
        // Conversions are silent because many URIs, such as http ones, have no Path form, and some
        // have no URL form.
        m_url = toURL(m_uri, false);
        m_path = toPath(m_uri, false);
    }

    /**
     * @param bWarn whether or not to log errors.
     */
    private void interpret(String strHyperPath, boolean bWarn) {

        if (RvUtil.isNullOrEmpty(strHyperPath)) {
            return;
        }

        // Placeholder strings keep only the raw string, with no Path, URL or URI, so getFlat can
        // still resolve them later.
        if (containsPlaceholders(strHyperPath)) {
            return;
        }

        // Order matters: URL first, then a URI with a scheme, then a Path.
        if (interpretAsURL(strHyperPath, bWarn)) {
            return;
        }

        if (interpretAsURI(strHyperPath, bWarn)) {
            return;
        }
    }

    public boolean containsPlaceholders(String strPath) {
        if (RvUtil.isNullOrEmpty(strPath)) {
            return false;
        }
        if(strPath.contains("<") || strPath.contains(">") || strPath.contains("%")) {
            return true;
        }
        return false;
    }

    /**
     * @param bWarn whether or not to log errors.
     */
    protected boolean interpretAsURL(String strURL, boolean bWarn) {

        // The pattern also matches plain file names such as "data.csv", so a match alone is not
        // enough; the URL constructor below decides.
        if (isURL(strURL)) {

            URL url = toURL(strURL, bWarn);

            if (url == null && strURL.contains("www.")) {
                url = toURL("http://" + strURL, bWarn);
            }

            if (url != null) {
                setURL(url);
                return true;
            }
        }
        return false;
    }

    protected boolean interpretAsURI(String strURI, boolean bWarn) {

        try {
            URI uri = new URI(strURI);
            if (uri.getScheme() != null) {
                setURI(uri);
                return true;
            }
        } catch (Exception ex) {
            // not an URI? try Path
        }

        // A string that does not parse as a URI, or parses without a scheme like a relative path,
        // falls through to the Path interpretation.
        if (interpretAsPath(strURI, bWarn)) {
            return true;
        }

        if (bWarn) {
            Rvlog.logger.error("Malformed String to URI: \"" + strURI + "\"");
        }
        return false;
    }

    protected boolean interpretAsPath(String strPath, boolean bWarn) {
        Path path = null;
        // Strings with placeholders are expected to fail as paths until resolved, so no warning is
        // logged for them.
        bWarn = bWarn && !containsPlaceholders(strPath);
        // '<' and '>' are no path characters everywhere: a <KEY> placeholder stays in the string
        // for getFlat, not a folder of that name in the working directory
        if (strPath.contains("<") || strPath.contains(">")) {
            return false;
        }
        try {
            path = toPath(strPath, bWarn);
        } catch (Exception ex) {
            // not a valid path
        }

        if (path != null) {
            setPath(path);
            return true;
        }
        return false;
    }

    /**
     * Resets the members.
     */
    public void clear() {
        m_strHyperPath = null;
        m_path = null;
        m_url = null;
        m_uri = null;
        m_clsHint = null;
    }

    public boolean open() {

        if (RvUtil.isNullOrEmpty(m_strHyperPath)) {
            Rvlog.logger.error("Unable to open EMPTY HyperPath.");
            return false;
        }

        // A Path takes precedence over a URL, and a URL over a URI.
        if (m_path != null) {
            return open(m_path);
        } else if (m_url != null) {
            return open(m_url);
        } else if (m_uri != null) {
            return open(m_uri);
        }

        // interpret the raw string
        interpret(m_strHyperPath, true);

        if (m_path == null && m_url == null && m_uri == null) {
            Rvlog.logger.error("Unable to open hyper-path: \"" + toString() + "\"");
            return false;
        }

        // The check above guarantees at least one member is set, so this second call returns from
        // one of the branches above, or at the empty check if no string is left.
        return open(); // try again
    }

    /**
     * Returns true for null or empty strings.
     *
     * @return true when this HyperPath is empty
     */
    public boolean isEmpty() {
        return RvUtil.isNullOrEmpty(m_strHyperPath);
    }

    public boolean canFlatten() {
        return canFlatten(m_strHyperPath);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        // Equality compares this hint-dependent string and the stored string, so the same file held
        // with a Path hint and with a URI hint is not equal.
        return RvUtil.equalityCheck(this.toString(), obj.toString())
            && Objects.equals(m_strHyperPath, ((HyperPath) obj).m_strHyperPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_strHyperPath);
    }

    /**
     * @return whether or not this HyperPath can be serialised as a Path.
     */
    public boolean isPath() {

        if (!RvUtil.isNullOrEmpty(m_path))
            return true;
        if (getURI(false) != null)
            return "file".equals(getURI().getScheme());

        return false;
    }

    public boolean fileExists() {
        File f = toFile();

        if (!RvUtil.isNullOrEmpty(f) && f.exists())
            return true;
        else
            return false;
    }

    public File toFile() {
        if (getPath() != null)
            return m_path.toFile();
        return null;
    }

    /**
     * Detects URL strings.
     */
    public static boolean isURL(String hyperPath) {
        if (RvUtil.isNullOrEmpty(hyperPath)) {
            return false; // no, not null
        }
        // Will match:
        // - optional http, https or ftp scheme, or a www or ftp prefix
        // - hostname (with: letters and numbers and dash)
        // - at least one further dot separated domain part
        // - Not interpret the remaining string after / or ?
        Pattern pURL = Pattern
            .compile("^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$");

        Matcher mURL = pURL.matcher(hyperPath);

        return (mURL.find());
    }

    /**
     * Returns true if the given string is a HyperPath and has the SolvePath symbol '<' that can be substituted.
     */
    public static boolean canFlatten(String strHyperPath) {
        if (!RvUtil.isNullOrEmpty(strHyperPath) && strHyperPath.contains("<")) {
            return true;
        }
        return false;
    }

    /**
     * A shorthand for {@link URI#create(String)} that catches any URI syntax errors and returns null.
     */
    public static URI create(String strURI) {

        try {
            return new URI(strURI);
        } catch (URISyntaxException ex) {
            Rvlog.logger.error("error in create");
        }

        return null;
    }

    /**
     * Convenience method which tries to open a String URI.
     *
     * @param strPath to open, interpreted as URI or Path
     */
    @Deprecated
    public static boolean open(String strPath) {
        return open(toURI(strPath, true));
    }

    /**
     * Convenience method to determine whether a Path is a URI and opens that URI.
     */
    public static boolean open(File file) {

        if (file == null || !file.exists()) {
            Rvlog.logger.error("Cannot open non-existant file: " + file);
            return false;
        }

        return open(file.toPath());
    }

    /**
     * Convenience method to determine whether a Hyper Path is a URI and opens that URI.
     */
    public static boolean open(HyperPath path) {
        return path == null ? false : open(path.getURI());
    }

    /**
     * Convenience method to determine whether a Path is a URI and opens that URI.
     */
    public static boolean open(Path path) {
        return open(toURI(path, true));
    }

    /**
     * Convenience method to determine whether a Path is a URI and opens that URI.
     */
    public static boolean open(URL url) {
        return open(toURI(url, true));
    }

    /**
     * Opens a string in the default browser
     *
     * @param uri can be URI , URL or File object - that will be interpreted as URI for {@link Desktop}
     */
    public static boolean open(URI uri) {

        if (uri == null)
            return false;

        // In headless environments Desktop is not supported and nothing is opened.
        if (!Desktop.isDesktopSupported()) {
            Rvlog.logger.error("Desktop is NOT supported, cannot open link: " + uri);
            return false;
        }

        Desktop desktop = Desktop.getDesktop();
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {

            // Browsing runs on its own thread so the caller is not blocked; the returned true does
            // not report whether browsing succeeded.
            new Thread(() -> {
                if (RvUtil.OperatingSystem.isWindows() || !"file".equals(uri.getScheme()))
                    browseWindows(uri, desktop);
                else
                    browseLinux(uri);
            }).start();
        }
        return true;
    }

    private static void browseLinux(URI uri) {
        try {
            // Only the path component is passed to the file manager; scheme, host and query of the
            // URI are dropped.
            String p = uri.getPath();

            // pass the path as a single argument, without a shell
            String[] comms = { "/usr/bin/nautilus", p };
            ProcessBuilder processBuilder = new ProcessBuilder(comms);

            Rvlog.logger.debug("Opening URI: " + uri);
            processBuilder.start();

        } catch (IOException ex) {
            Rvlog.logger.error("Error opening URI: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void browseWindows(URI uri, Desktop desktop) {
        try {
            Rvlog.logger.debug("Opening URI: " + uri);
            desktop.browse(uri);
        } catch (Exception ex) {
            Rvlog.logger.error("Error opening URI: " + ex.getMessage());
        }
    }

    /**
     * Create a new URL from the provided String and catches any malformed URL exceptions and prints an error message.
     *
     * @param strURL
     * @return null, if input is null or has invalid format
     */
    public static URL toURL(String strURL, boolean bWarn) {
        try {
            return new URL(strURL);
        } catch (MalformedURLException ex) {
            if (bWarn)
                Rvlog.logger.error("Malformed String to URL: \"" + strURL + "\" " + ex.toString());
        }
        return null;
    }

    public static URL toURL(URI uri, boolean bWarn) {
        try {
            return uri.toURL();
        } catch (Exception ex) {
            if (bWarn)
                Rvlog.logger.error("Malformed URI to URL: \"" + uri + "\"");
        }
        return null;
    }

    /**
     * Converts URL in string form to URI for compatibility with file paths.
     */
    public static URI toURI(String strURI, boolean bWarn) {
        URI uri = null;
        try {
            uri = new URI(strURI);
        } catch (Exception ex) {
            // not an URI, try as Path below
        }

        // A Windows path such as "D:\data\x.csv" fails as a URI because backslashes are not
        // allowed, and is converted through Path below.
        if (!RvUtil.isNullOrEmpty(uri)) {
            return uri;
        }

        Path path = null;

        path = toPath(strURI, bWarn);
        uri = toURI(path, bWarn);

        return RvUtil.isNullOrEmpty(uri) ? null : uri;
    }

    /**
     * Attempts to convert the path to a URI
     */
    private static URI toURI(Path path, boolean bWarn) {
        try {
            if (RvUtil.isNullOrEmpty(path)) {
                return null;
            }
            // Normalizing first removes "." and ".." segments from the resulting URI.
            return path.normalize().toUri();
        } catch (Exception ex) {
            if (bWarn)
                Rvlog.logger.error("Error intepreting Path to URI: \"" + path + "\"");
        }
        return null;
    }

    public static URI toURI(URL url, boolean bWarn) {
        try {
            return url.toURI();
        } catch (Exception ex) {
            if (bWarn)
                Rvlog.logger.error("Error intepreting URL to URI: \"" + url + "\"");
        }
        return null;
    }

    public static @Nullable Path toPath(@Nullable String strPath, boolean bWarn) {
        try {
            if (RvUtil.isNullOrEmpty(strPath))
                return null;
            // Surrounding whitespace is dropped, and a relative string is resolved against the
            // current working directory.
            return Paths.get(strPath.trim()).toAbsolutePath();
        } catch (Exception ex) {
            if (bWarn) {
                Rvlog.logger.error(
                    "Malformed String to Path: \"" + strPath + "\"\n\t" + ex.getMessage());
            }
        }
        return null;
    }

    /**
     * Check the UNC of a Windows machine (i.e\\\\...), for Linux mounts check if the path contains /mnt/
     */
    public boolean isNetworkFilePath() {

        Path path = getPath();

        if (path == null) {
            return false;
        }

        Path p = path.toAbsolutePath().normalize();

        // Only the root is checked, e.g. "Z:\" for any file on drive Z, which is all the drive
        // lookup needs.
        Path root = p.getRoot();
        return isNetworkViaNetUse(root);
    }

    /**
     * Check the UNC of a Windows machine (i.e\\\\...), for Linux mounts check if the path contains /mnt/
     */
    public static boolean isUNC(Path path) {

        // On Windows a UNC path starts with two backslashes; elsewhere any path containing "/mnt/"
        // counts as a network mount.
        if (RvUtil.OperatingSystem.isWindows()) {
            return path.toString().startsWith("\\\\");
        }

        return path.toString().contains("/mnt/");

    }

    /**
     * For a give path map a real file on a real device to its UNC path if it is located on a network share
     */
    public static Path extractUNCRoot(Path p) {

        // p must be absolute; a relative path has no root, and relativize on the next line then
        // throws.
        Path resolved = extractAsUNC(p);
        Path root = p.getRoot();
        // For "Z:\docs\a.txt" this holds two name elements, so two parents are taken from
        // "\\srv\share\docs\a.txt", leaving the share root "\\srv\share\". If the drive is not
        // mapped the same steps lead back to "Z:\".
        Path relative = root.relativize(p);

        // drop one level of the resolved path for each name element of the relative path
        // C:\dir1\dir2\dir3\file.txt -> \\server\share\dir1\dir2\dir3
        for (Path _part : relative) {
            resolved = resolved.getParent();
        }

        return resolved;
    }

    /**
     * Determine whether a path refers to a network share
     *
     * For a Windows system we first check for a UNC path and then check for a corresponding disk by invoking `net use`.
     * For a Linux (limited support) system we check if the path contains /mnt/
     *
     * @param p a File path
     */
    public static boolean isNetworkViaNetUse(Path p) {

        if (isUNC(p)) {
            return true;
        }

        if (RvUtil.OperatingSystem.isWindows()) {
            Path filePath = extractAsUNC(p);
            return isUNC(filePath);
        }

        return false;
    }

    private static Path extractAsUNC(Path p) {
        String filePath = p.toAbsolutePath().toString();

        try {

            // The drive part is the first two characters, e.g. "Z:" for "Z:\docs\a.txt". A path
            // shorter than two characters throws StringIndexOutOfBoundsException, which is not
            // caught here.
            String diskLetter = filePath.substring(0, 2);

            // "net use" output is piped by hand into "findstr" through the two processes' streams,
            // so neither command runs through a shell.
            ProcessBuilder processBuilderA = new ProcessBuilder("net", "use");
            ProcessBuilder processBuilderB = new ProcessBuilder("findstr", diskLetter);
            // findstr is started, and its output reader taken, before net use runs, so the copy
            // below has a consumer to write into.
            Process processB = processBuilderB.start();
            BufferedReader result = processB.inputReader();
            Process processA = processBuilderA.start();
            OutputStream processBOutput = processB.getOutputStream();
            InputStream processAInput = processA.getInputStream();

            IOUtils.copy(processAInput, processBOutput);

            // Closing findstr's input signals the end of its data; without it findstr never
            // finishes and reading its lines below blocks.
            processBOutput.close();

            String[] lines = result.lines().toArray(String[]::new);

            // findstr matches "Z:" anywhere in a line, so zero or several matching lines leave the
            // path unmapped.
            if (lines.length != 1) {
                return p;
            }

            String[] components = lines[0].split("\\s+");

            // skip the status as it might not exist.. so skip the first item
            if (components.length <= 2) {
                return p;
            }

            String netUseLetter = components[1];
            String diskUNC = components[2];

            // When the status column is absent the drive sits at index 0, and this check rejects
            // the line. Example: the line "OK Z: \\srv\share" with "Z:\docs\a.txt" gives
            // "\\srv\share\docs\a.txt".
            if (!netUseLetter.equals(diskLetter)) {
                return p;
            }

            return Paths.get(filePath.replace(netUseLetter, diskUNC));

        } catch (IOException e) {
            Rvlog.logger.error("couldn't determine if {} is a network share", filePath);
            Rvlog.logger.error("because : {}", Rvlog.toString(e));
            return p;
        }
    }

    /**
     * Converts a URI to a Path, returning null if this is not possible.
     */
    public static Path toPath(URI uri, boolean bWarn) {
        try {
            if (RvUtil.isNullOrEmpty(uri)) {
                return null;
            }
            // Paths.get throws for schemes without an installed file system provider, e.g. http;
            // the exception is caught and null returned.
            return Paths.get(uri);
        } catch (Exception ex) {
            if (bWarn)
                Rvlog.logger.error("Malformed URI to Path: \"" + uri + "\"");
        }
        return null;
    }

    /**
     * Convenience method which will try to find an extension from the path.
     */
    public @NotNull IRvFileExt getExt() {
        Path path = getPath();
        if (path == null)
            return IRvFileExt.NONE;
        else
            return new IRvFileExt.RvFileExt(path.toFile());
    }
}
