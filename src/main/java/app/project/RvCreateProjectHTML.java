/*
 * Builds an index.html page for a project from a template packaged with the app and writes it into
 * the project's STRUCTURE folder. replaceImageHTML fills the image placeholders and copies each
 * constrained image into the _Images folder. The other placeholders take the owner and site names
 * and an info text with the survey date. Progress, warnings and errors go to one notification, and
 * after a successful write the current app state's page is refreshed. The public fields hold the
 * user's choices and start from the defaults set in reset.
 */
package app.project;

import app.appstate.RvAppState;

import io.util.RvUtilFormat;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import resource.ResourceManager;
import resource.StreamResource;
import resource.StringDescriptor;
import resource.StringResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtilFrom;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvCreateProjectHTML {

    public static final String INDEX_TEMPLATE_HTML= "indexTemplate" + RvUtilFormat.EXT_HTML.getDotExt();
    public static final String INDEX_HTML= "index" + RvUtilFormat.EXT_HTML.getDotExt();

    @NotNull protected final RvProject m_project;

    public static final RvTranslation TEXT_INFO= new RvTranslation("PM_RvProject.ttc.infoTextDef");

    /**
     * These are bare file names, resolved against the _Images folder by the getDef methods.
     */
    public Path PATH_LOGO_CUSTOMER= Paths.get("Customer_logo.jpg");
    public Path PATH_LOGO_PRODUCER= Paths.get("Producer_logo.jpg");
    public Path PATH_IMAGE_SCENIC= Paths.get("image_fond.jpg");

    public String m_sTextInfo;
    public Path m_pathLogoCustomer;
    public Path m_pathLogoProducer;
    public Path m_pathImageScenic;

    private Path m_pathSS;
    private Path m_pathImages;

    public String m_siteOwner;
    public String m_siteName;

    public Path getDefImageScenic() { return m_pathImages.resolve(PATH_IMAGE_SCENIC); }

    public Path getDefLogoProducer() { return m_pathImages.resolve(PATH_LOGO_PRODUCER); }

    public Path getDefLogoCustomer() { return m_pathImages.resolve(PATH_LOGO_CUSTOMER); }

    public RvCreateProjectHTML(@NotNull RvProject project) {
        m_project= Objects.requireNonNull(project);
        // Both folders derive from the project's data folder: data folder /p gives /p/STRUCTURE
        // and /p/STRUCTURE/_Images.
        m_pathSS= m_project.getFullPathToDataFolder().resolve("STRUCTURE");
        m_pathImages= m_pathSS.resolve("_Images");
        reset();
    }

    /**
     * The default images point inside _Images, so with these defaults replaceImageHTML reads each
     * file and writes it back to the same place.
     */
    private void reset() {
        m_sTextInfo= TEXT_INFO.toString();
        m_pathLogoCustomer= getDefLogoCustomer();
        m_pathLogoProducer= getDefLogoProducer();
        m_pathImageScenic= getDefImageScenic();
        m_siteOwner= m_project.getSiteowner();
        m_siteName= m_project.getSitename();
    }

    protected boolean createHTML() {
        final IRvNotifProgress notif= NotificationsUtil.createAndAddNotification("Creating HTML for project: " + m_project.name());

        final Path pathText= Paths.get(INDEX_TEMPLATE_HTML);

        final StringDescriptor desc= StringDescriptor.create(StreamResource.Source.APP_PACKAGE, pathText);

        final StringResource resHTML= ResourceManager.DEFAULT.getString(desc);
        String text= resHTML.tryToLoadNow();

        if (text == null) {
            Rvlog.logger.error("Could not load resource " + pathText);
            return false;
        }

        // Placeholder order: {0} producer logo, {1} owner and site, {2} info and date, {3}
        // customer logo, {4} scenic image, with its width in {5} and height in {6}.
        text= replaceImageHTML(notif, text, m_pathLogoProducer, 0, new Dimension(0, 70));

        // 1: Client site info
        text= text.replace("{1}", m_siteOwner + " - " + m_siteName);
        // Empty names only raise a warning, and the page is still written with the bare separator,
        // so an empty owner gives " - Site".
        if (m_siteOwner.isEmpty() || m_siteName.isEmpty()) {
            notif.addWarning("Owner Site and/or Owner Name are empty!");
        }

        // 2: Project info
        final String sDate= RvUtilFrom.toString(m_project.getValue(RvProject.ProjectProperty.DATE_SURVEY));
        if (m_sTextInfo.isEmpty() || sDate.isEmpty()) {
            notif.addWarning("Project info and/or Survey Date are empty!");
        }
        text= text.replace("{2}", m_sTextInfo + " - " + sDate);

        text= replaceImageHTML(notif, text, m_pathLogoCustomer, 3, new Dimension(0, 70));

        text= replaceImageHTML(notif, text, m_pathImageScenic, 4, new Dimension(1200, 0));

        // Any brace left over fails the run before anything is written. This covers an unfilled
        // placeholder and also a brace carried in by a substituted value such as a site name.
        if (text.contains("{") || text.contains("}")) {
            notif.fail("Could not properly parse the HTML file.");
            return false;
        }

        final Path pathHTML= m_pathSS.resolve(INDEX_HTML);
        // FileOutputStream replaces any existing index.html, and try-with-resources closes the
        // stream.
        try (final PrintStream out= new PrintStream(new FileOutputStream(pathHTML.toFile()))) {
            out.print(text);
        } catch (final FileNotFoundException exception) {
            Rvlog.logger.error(Rvlog.toString(exception));
            notif.addError("Could not write file: " + pathHTML);
            return false;
        }

        // This is reached only after a successful write, and it marks the notification complete.
        notif.accept(100f, null);
        notif.hover();

        // Nothing is refreshed when there is no current app state.
        refreshPageHTML();

        return true;
    }

    private void refreshPageHTML() {
        final RvAppState appState= RvAppState.getCurrent();
        if (appState != null) {
            appState.siteNodeContainer().refreshPage();
        }
    }

    /**
     * Only a Path source is handled; any other object leaves the text unchanged. An existing image
     * is loaded, constrained to dimsMax when one is given, and saved under its own name into
     * _Images. Its name then replaces {index}. A missing file still puts its name into the text,
     * with a 70 by 70 size. Only index 4 also fills {5} and {6}, so a missing scenic image gives
     * 70 and 70.
     */
    public String replaceImageHTML(IRvNotifProgress notif, String text, Object source, int index, @Nullable Dimension dimsMax) {
        if (source instanceof Path) {
            final File file= ((Path) source).toFile();
            final String fileName= file.getName();

            final Dimension dims;
            if (file.exists()) {
                BufferedImage img= RvUtilImage.load(file);
                if (dimsMax != null) {
                    img= RvUtilImage.getImageConstrainedSize(img, dimsMax);
                }
                final File fileOut= m_pathImages.resolve(fileName).toFile();
                RvUtilImage.saveImage(img, fileOut);
                notif.addInfo(String.format("Copied source image: %s to %s", file, fileOut.toString()));

                dims= new Dimension(img.getWidth(), img.getHeight());
            } else {
                notif.addWarning("Missing source file: " + file);
                dims= new Dimension(70, 70);
            }

            final String sInd= String.format("{%d}", index);
            text= text.replace(sInd, fileName);

            if (index == 4) {
                text= text.replace("{5}", Integer.toString(dims.width));
                text= text.replace("{6}", Integer.toString(dims.height));
            }
        }
        return text;
    }

}
