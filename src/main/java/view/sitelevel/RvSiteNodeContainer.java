package view.sitelevel;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructureNode;

import java.net.URL;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tuples.Points.Point3d;

import view.ortho.RvPanelOrtho;

/**
 * The site level view: shows the current level of the site structure, either as its HTML page or
 * as its plan (ortho panel).
 */
public interface RvSiteNodeContainer {

	RvAppState appState();

	/** The site level shown; null for the root. */
	RvSiteStructureNode siteStructureNode();

	/**
	 * Shows the site level (the root when null): its plan when it has one, else its page; the plan
	 * centred on the point (in the project's data system) when given.
	 *
	 * @param bReset shows the level anew even when it is the one shown; false keeps the view of
	 *            the level shown
	 * @return true when the level could be shown
	 */
	boolean goToSiteLevel(RvSiteStructureNode node, Point3d center, RvProject project, boolean bReset);

	/** The component shown now (the page or the plan). */
	JComponent getMainComponent();

	RvPanelOrtho panelOrtho();

	boolean isHTML();

	boolean isOrtho();

	/** The address of the page shown. */
	URL currentUrl();

	/** The title of what is shown. */
	String getCurrentText();

	/** Builds the page of the current level again. */
	void refreshPage();

	boolean isShown();

	void setShown(boolean val);

	void readXML(Element el);

	void writeXML(Document doc, Element parent);
}
