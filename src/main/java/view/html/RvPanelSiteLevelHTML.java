/*
 * Read-only HTML pane for a site level whose link events are mapped either to locators of the
 * container's current site node or to another site level. Hovering a link containing ".loc" stores
 * the position of the locator whose file path equals the link's file, and a later click on that
 * link opens a POV window for that locator. Leaving a link clears the stored position. Clicking
 * any other link navigates to the site node named by the link's directory path. The mouse listener
 * methods do nothing.
 */
package view.html;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import pov.RvLocator;

import view.sitelevel.RvSiteNodeContainer;

public class RvPanelSiteLevelHTML
  extends JEditorPane
  implements HyperlinkListener, MouseListener, MouseMotionListener
{
  /*-------------------------------------------------------------------------------------------------*/
  /*-B- Variables                                                                                    */
  /*-------------------------------------------------------------------------------------------------*/

  private RvSiteNodeContainer m_siteNodeContainer = null;
  private HTMLEditorKit m_kit = new HTMLEditorKit();
  /**
   * Position in node.locators() of the hovered locator, or -1 when none is highlighted.
   */
  private int m_highlightedLocatorIndex = -1;

  public int highlightedLocatorIndex()
  {
    return m_highlightedLocatorIndex;
  }

  public void setHighlightedLocatorIndex(int i)
  {
    m_highlightedLocatorIndex = i;
  }

  public HTMLEditorKit kit()
  {
    return m_kit;
  }
  /*---------------------------------------------------------------------------------------*/
  /*-B- Constructeurs physiques                                                            */
  /*---------------------------------------------------------------------------------------*/

  public RvPanelSiteLevelHTML(RvSiteNodeContainer siteNodeContainer)
  {
    super();
    setEditorKit(m_kit);

    m_siteNodeContainer = siteNodeContainer;
    m_highlightedLocatorIndex = -1;

    addHyperlinkListener(this);
    addMouseMotionListener(this);
    addMouseListener(this);

    setEditable(false);
    setOpaque(true);
  }

  /**
   * The requested rectangle is ignored and the whole pane is always repainted, so a highlight
   * change is never partly drawn.
   */
  public void repaint(int x, int y, int width, int height)
  {
    super.repaint(0, 0, getWidth(), getHeight());
  }

  public void hyperlinkUpdate(HyperlinkEvent e)
  {
    processHyperlinkUpdate(e);
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
  }

  @Override
  public void mousePressed(final MouseEvent e)
  {
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
  }

  public void manageHoverBehavior()
  {

  }

  public void processHyperlinkUpdate(HyperlinkEvent e)
  {
    HyperlinkEvent.EventType type = e.getEventType();
    URL url = e.getURL();
    // The source pane is used only to clear its tooltip when the pointer leaves a link.
    JEditorPane pane = (JEditorPane)e.getSource();

    // Get filename
    String strUrl = url.toString();
    // Only "%20" is decoded and other escapes stay as they are. For example, "/C:/a%20b/x.loc"
    // becomes "C:/a b/x.loc", which is then compared with the locator's path text.
    String filename = url.getFile().replace("%20", " ");
    // Only a leading slash before a single-letter drive and colon is removed; other paths keep
    // their leading slash.
    if (filename.matches("/[A-Za-z]:.*"))
      filename = filename.substring(1);

    RvSiteStructureNode node = m_siteNodeContainer.siteStructureNode();
    if (type == HyperlinkEvent.EventType.ENTERED)
    {
      // Hovering over a locator ?
      if (strUrl.contains(".loc") && node != null)
      {
        // Reset before the search so that a link matching no locator leaves nothing highlighted;
        // the first matching locator wins, and ctr is its position.
        setHighlightedLocatorIndex(-1);
        int ctr = 0;
        for (Iterator itr = node.locators().iterator(); itr.hasNext(); )
        {
          RvLocator locator = (RvLocator)itr.next();
          String fn = locator.getPathLocFile().toString();
          if (fn.equals(filename))
          {
            setHighlightedLocatorIndex(ctr);
            repaint();
            break;
          }
          ctr++;
        }

        manageHoverBehavior();
      }
    }
    else if (type == HyperlinkEvent.EventType.ACTIVATED)
    {
      // The ".loc" test uses the full URL text, not the decoded file name.
      if (!strUrl.contains(".loc"))
      {

        // Go to site level
        // Get node path, based on the direcoty containg locator image
        String nodePathWithoutFileName = "";
        // All segments except the last are joined; for example, "site/a/img.png" gives "site/a",
        // and a path with only one segment gives an empty string.
        String[] tmpSplit = filename.replace("\\", "/").split("/");

        for (int i = 0; i < tmpSplit.length - 1; i++)
        {
          if (i == 0)
            nodePathWithoutFileName = tmpSplit[i];
          else
            nodePathWithoutFileName += "/" + tmpSplit[i];
        }

        // The target node is looked up in the active site structure, not in the container's
        // current node.
        RvSiteStructure structure = RvSelectionManager.getActiveSiteStructure();
        RvSiteStructureNode ssnode = structure.getNodeByPathWithoutFileName(nodePathWithoutFileName);
        m_siteNodeContainer.goToSiteLevel(ssnode,
          null,
          null,
          true);
        return;

      }
      else if (node != null && highlightedLocatorIndex() != -1)
      {
        // If we are clicking on a locator, spawn POV
        m_siteNodeContainer.appState().processChangeInApplication(RvAppState.OperationType.CREATE_POV_WINDOW,
                                                                   node.locators().get(
          highlightedLocatorIndex()));

        repaint();
      }
    }
    else if (type == HyperlinkEvent.EventType.EXITED)
    {
      pane.setToolTipText(null);
      // Repainted only when something was highlighted, to avoid needless repaints.
      if (highlightedLocatorIndex() != -1)
      {
        setHighlightedLocatorIndex(-1);
        repaint();
      }
    }
  }
}
