package view.sitelevel;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import app.appstate.RvSelectionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.RvLocator;

import rv3D.Nullable;

import tuples.Points.Point3d;

import util.logging.Rvlog;

import view.html.RvPanelSiteLevelHTML;
import view.ortho.RvPanelOrtho;

/**
 * The site level view of the application: the current level of the site structure shown either
 * as its page (its own HTML file, else a page listing its sub-levels and stations as links) or as
 * its plan (ortho panel). The application creates it for its site level dock.
 */
public class RvSiteLevelContainer implements RvSiteNodeContainer {
	private static final String XML_TAG = "sitelevelview";

	private final RvAppState m_appState;
	private final RvPanelSiteLevelHTML m_html;
	private final RvPanelOrtho m_ortho;
	@Nullable private RvSiteStructureNode m_node = null;
	private boolean m_bOrtho = false;
	private boolean m_bShown = false;
	@Nullable private URL m_currentUrl = null;
	/** The external page shown in place of the level's own; null for none. */
	@Nullable private Path m_externalPage = null;
	/** Run when another level, page or plan is shown (the dock shows it with its title); null for none. */
	@Nullable private final Runnable m_whenShownChanged;

	public RvSiteLevelContainer(RvAppState appState, @Nullable Runnable whenShownChanged) {
		m_appState = appState;
		m_whenShownChanged = whenShownChanged;
		m_html = new RvPanelSiteLevelHTML(this);
		m_ortho = new RvPanelOrtho(appState, RvAppState.PanelContentMode.AUTOMATIC, "");
		if (appState != null) appState.addDEItemListener(m_ortho);
		m_ortho.canvas().plugMeToApp();
	}

	@Override
	public RvAppState appState() {
		return m_appState;
	}

	@Override
	public RvSiteStructureNode siteStructureNode() {
		return m_node;
	}

	@Override
	public boolean goToSiteLevel(@Nullable RvSiteStructureNode node, @Nullable Point3d center, @Nullable RvProject project, boolean bReset) {
		RvSiteStructureNode target = node;
		if (target == null) {
			RvSiteStructure structure = RvSelectionManager.getActiveSiteStructure();
			target = structure != null ? structure.operationalRoot() : null;
		}
		if (!bReset && center == null && target != null && target == m_node && m_externalPage == null) {
			return true;
		}
		m_node = target;
		m_externalPage = null;
		m_bOrtho = target != null && target.hasKeyPlans();
		if (m_bOrtho) {
			m_ortho.applySiteLevel(target, center, project);
			m_ortho.setShown(m_bShown);
			m_currentUrl = urlOf(target, target.siteLevelFileName());
		} else {
			m_ortho.setShown(false);
			refreshPage();
		}
		shownChanged();
		return target != null;
	}

	private void shownChanged() {
		if (m_whenShownChanged != null) m_whenShownChanged.run();
	}

	/** Shows an external page in place of the level's own (as a campaign's). */
	public void showExternalPage(@Nullable Path page) {
		m_externalPage = page;
		m_bOrtho = false;
		m_ortho.setShown(false);
		refreshPage();
		shownChanged();
	}

	/**
	 * The address of a level's page: its own file when given, else "." in its folder, so that the
	 * folder of the address is the level's.
	 */
	@Nullable
	static URL urlOf(RvSiteStructureNode node, @Nullable String fileName) {
		return fileUrl(node.pathAsString() + "/" + (fileName != null && !fileName.isEmpty() ? fileName : "."));
	}

	/** The file address of the path, with its spaces written %20 as the page's links read them. */
	@Nullable
	private static URL fileUrl(String path) {
		String p = path.replace('\\', '/').replace(" ", "%20");
		try {
			return new URL("file:" + (p.startsWith("/") ? "" : "/") + p);
		} catch (MalformedURLException e) {
			Rvlog.logger.error("site level " + path + ": " + e.getMessage());
			return null;
		}
	}

	@Override
	public void refreshPage() {
		if (m_bOrtho) {
			m_ortho.forcePanelToRedraw();
			return;
		}
		try {
			if (m_externalPage != null && Files.exists(m_externalPage)) {
				m_currentUrl = m_externalPage.toUri().toURL();
				m_html.setPage(m_currentUrl);
				return;
			}
			if (m_node == null) {
				m_currentUrl = null;
				m_html.setText("<html><body></body></html>");
				return;
			}
			String fileName = m_node.siteLevelFileName();
			Path own = fileName != null && !fileName.isEmpty() ? m_node.path(true).resolve(fileName) : null;
			if (own != null && Files.exists(own)) {
				m_currentUrl = own.toUri().toURL();
				m_html.setPage(m_currentUrl);
				return;
			}
			m_currentUrl = urlOf(m_node, fileName);
			m_html.setText(buildPage(m_node));
		} catch (Exception e) {
			Rvlog.logger.error("site level page: " + e.getMessage());
		}
	}

	/** A page of the level: its name, its sub-levels and its stations, as links. */
	private static String buildPage(RvSiteStructureNode node) {
		StringBuilder sb = new StringBuilder("<html><body><h2>").append(escape(node.name())).append("</h2>");
		if (node.parent() != null) {
			sb.append("<p><a href=\"").append(urlOf(node.parent(), node.parent().siteLevelFileName())).append("\">..</a></p>");
		}
		sb.append("<ul>");
		for (RvSiteStructureNode child : node.children()) {
			sb.append("<li><a href=\"").append(urlOf(child, child.siteLevelFileName())).append("\">").append(escape(child.name())).append("</a></li>");
		}
		sb.append("</ul><ul>");
		for (RvLocator loc : node.locators()) {
			Path p = loc.getPathLocFile();
			if (p == null) continue;
			sb.append("<li><a href=\"").append(fileUrl(p.toString())).append("\">").append(escape(loc.name())).append("</a></li>");
		}
		return sb.append("</ul></body></html>").toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public JComponent getMainComponent() {
		return m_bOrtho ? m_ortho : m_html;
	}

	@Override
	public RvPanelOrtho panelOrtho() {
		return m_ortho;
	}

	@Override
	public boolean isHTML() {
		return !m_bOrtho;
	}

	@Override
	public boolean isOrtho() {
		return m_bOrtho;
	}

	@Override
	public URL currentUrl() {
		return m_currentUrl;
	}

	@Override
	public String getCurrentText() {
		return m_node != null ? m_node.name() : "";
	}

	@Override
	public boolean isShown() {
		return m_bShown;
	}

	@Override
	public void setShown(boolean val) {
		m_bShown = val;
		m_ortho.setShown(val && m_bOrtho);
	}

	/** Reads the state written by writeXML: shown or not, plan or page, and the level (by its path). */
	@Override
	public void readXML(Element el) {
		if (el == null) return;
		m_bShown = !"closed".equals(el.getAttribute("status"));
		boolean bOrtho = "ortho".equals(el.getAttribute("mode"));
		String path = el.getAttribute("node");
		RvSiteStructure structure = RvSelectionManager.getActiveSiteStructure();
		RvSiteStructureNode node = null;
		if (structure != null && path != null && !path.isEmpty()) node = structure.getNodeByPathWithoutFileName(path);
		goToSiteLevel(node, null, null, bOrtho);
	}

	@Override
	public void writeXML(Document doc, Element parent) {
		Element el = doc.createElement(XML_TAG);
		el.setAttribute("status", m_bShown ? "opened" : "closed");
		el.setAttribute("mode", m_bOrtho ? "ortho" : "html");
		if (m_node != null) el.setAttribute("node", m_node.pathAsString().replace('\\', '/'));
		parent.appendChild(el);
	}
}
