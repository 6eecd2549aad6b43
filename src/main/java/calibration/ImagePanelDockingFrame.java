/*
 * Wraps one RvImagePanel in a dockable whose actions sit on the left, and lets it be closed, shown
 * again and maximised. doClose records the root station and the dockable's position chain before
 * dragging it out, which doShow needs to drop it back in the same place. As a job-structure
 * listener it retitles itself with the selected job's image that matches its panel's type.
 */
package calibration;

import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.layout.DockableProperty;
import bibliothek.gui.dock.util.DockUtilities;
import bibliothek.util.Path;

import java.awt.BorderLayout;

import javax.swing.Icon;

public class ImagePanelDockingFrame extends DefaultDockable implements RvCalibrationJobStructureListener
{
	private Path placeholder;
	private DockableProperty location;
	private DockStation root;
	private RvImagePanel pane = null;
	private String id; 
	public RvImagePanel panel(){ return pane;}
	private DefaultDockActionSource source = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

	public ImagePanelDockingFrame(Path placeHolder, Icon titleIcon) 
	{
		super("");
		setActionOffers(source);
		this.placeholder = placeHolder;
		setLayout(new BorderLayout());
		
		if(titleIcon != null)
		   setTitleIcon(titleIcon);
	}
		
	public Path getPlaceholder() { return placeholder; }

	public void setView( RvImagePanel pane) 
	{
		this.pane = pane;
		add(pane);
		setTitleText(pane.customName());
	}
	
	public void doClose() 
	{
		DockStation parent = getDockParent();
		if (parent != null) {
			// Root and location are remembered so doShow can put the dockable back where it was.
			root = DockUtilities.getRoot(this);
			location = DockUtilities.getPropertyChain(this);
			parent.drag(this);
		}
	}

	public void doShow(){
		// An unparented dockable needs an earlier doClose to have set root; if the remembered
		// location no longer fits, it is dropped at the root's default place.
		if (getDockParent() == null) {
			if (!root.drop(this, location)) {
				root.drop(this);
			}
			location = null;
		}
		getDockParent().setFrontDockable(this);
	}

	public void doMaximize() {
		DockStation parent = getDockParent();
		if (parent != null) {
			root = DockUtilities.getRoot(this);
			location = DockUtilities.getPropertyChain(this);
			parent.setFrontDockable(this);
			Dockable child = this;
			// Climbs through nested stations to the nearest split station; child ends as the
			// dockable directly inside it, which goes full screen.
			while (parent != null && !(parent instanceof SplitDockStation)) {
				child = parent.asDockable();
				parent = child == null ? null : child.getDockParent();
			}
			if (parent != null) {
				((SplitDockStation) parent).setFullScreen(child);
			}
		}
	}
	
	//---------------------------------------------------------------------------
	
	@Override
	public void nodeSelectionModified(RvCalibrationJobStructureEvent e)
	{
		RvCalibrationJobStructureNode node = (RvCalibrationJobStructureNode) e.node();
		
		if(node == null)
			return;
		
	    RvCalibrationJob job = node.getJob() ;
	    
	    if(job == null)
			return;
	    
	    String refImgFN = job.referenceImageFileName();
	    String toFitImgFN = job.toFitImageFileName();
	    String imgName ="";
	    
	    // A REFERENCE panel shows the reference image; any other type shows the image to fit.
	    switch(pane.type())
	    {
	    	case "REFERENCE":
	    	  imgName = refImgFN;
	    	break;	    	  	
	    	default:
	    	   imgName = toFitImgFN;
	    }
	
		setTitleText(pane.customName() + " : " + imgName);
	}

	@Override
	public void nodeModified(RvCalibrationJobStructureEvent e) 
	{
		
	}
}
