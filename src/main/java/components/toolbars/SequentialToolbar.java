/*
 * Builds a toolbar of three split buttons, each grouping sequential selectors by what they
 * produce: points, lines and ellipses. Every selector is constructed with the icon size and the
 * list for its group, and the selector objects are not kept. Each finished list then goes to a
 * split button of a shared size. A final three-plane selector receives the toolbar itself instead
 * of a list.
 */
package components.toolbars;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import main.MySurvey_Core;

import properties.SplitButton;

import util.components.ButtonFeatures;
import util.sequential.RvCylinderPlaneSelector;
import util.sequential.RvLineCylinderSelector;
import util.sequential.RvLinePlaneInterSelector;
import util.sequential.RvLinePlaneSelector;
import util.sequential.RvLineSphereSelector;
import util.sequential.RvPlaneSelector;
import util.sequential.RvPointLineSelector;
import util.sequential.RvPointPlaneSelector;
import util.sequential.RvSphere2PlaneSelector;
import util.sequential.RvSphere4PointsSelector;
import util.sequential.RvSpherePlaneSelector;
import util.sequential.RvThreePlaneSelector;
import util.sequential.RvTwoLineSelector;
import util.sequential.RvTwoPlaneSelector;

public class SequentialToolbar extends MsToolBar {
	
	private static final long serialVersionUID = 1L;

	public SequentialToolbar(MySurvey_Core core, int orientation) {
		super(core, orientation);
		create();
	}

	@Override
	public final boolean create() {
		int iconSize = getCurrentIconSize();
		// All three split buttons share this size. The height is the icon size plus 8 and the
		// width is 16 more; for example, an icon of 32 gives a button 56 wide and 40 high.
		int iSize = (iconSize+8);
		Dimension dimsButton = new Dimension(iSize+16, iSize);
		
		// POINT
		List<ButtonFeatures> vEntriesPoint = new ArrayList<>();
		// The constructor order here is the order of the list handed to the split button.
		new RvPointLineSelector(iconSize, vEntriesPoint);
		new RvPointPlaneSelector(iconSize, vEntriesPoint);
		new RvLineSphereSelector(iconSize, vEntriesPoint);
		new RvLineCylinderSelector(iconSize, vEntriesPoint);
		new RvLinePlaneInterSelector(iconSize, vEntriesPoint);
		new RvTwoLineSelector(iconSize, vEntriesPoint);
		
		SplitButton sbPoint = new SplitButton(vEntriesPoint, dimsButton);
		add(sbPoint);
		
		// LINE
		List<ButtonFeatures> vEntriesLine = new ArrayList<>();
		new RvPlaneSelector(iconSize, vEntriesLine);
		new RvLinePlaneSelector(iconSize, vEntriesLine);
		new RvTwoPlaneSelector(iconSize, vEntriesLine);
		
		SplitButton sbLine = new SplitButton(vEntriesLine, dimsButton);
		add(sbLine);
		
		// ELLIPSE
		List<ButtonFeatures> vEntriesEllipse = new ArrayList<>();
		new RvSpherePlaneSelector(iconSize, vEntriesEllipse);
		new RvSphere2PlaneSelector(iconSize, vEntriesEllipse);
		new RvCylinderPlaneSelector(iconSize, vEntriesEllipse);
		new RvSphere4PointsSelector(iconSize, vEntriesEllipse);

		SplitButton sbEllipse = new SplitButton(vEntriesEllipse, dimsButton);
		add(sbEllipse);
		
		// This selector gets the toolbar rather than a list and is built after the three split
		// buttons.
		new RvThreePlaneSelector(this, iconSize);
		return true;
	}
	
	
}
