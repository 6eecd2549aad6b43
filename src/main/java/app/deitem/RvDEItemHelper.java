/*
 * Static helpers for the data element items, with no shared state between calls. It reads and
 * writes parameter strings of the form "tag:value,tag:value" through a configuration manager. It
 * decides whether an item gets detailed display in a panel, from the locator of the panel's point
 * of view: by distance, by attached site local areas, or by nearby building levels. It builds
 * Java3D nodes (lines, cylinders, point sets, triangulated surfaces) whose appearance follows
 * selection and hover state, and creates box or extruded volumes from polygons. It also turns
 * mouse drags into 3D positions or scale factors and exports items as a simulated point cloud.
 */
package app.deitem;

import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.files.CloudFileFormat;
import io.project.IRvProject;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;

/**
 * Utility class to provide useful help for each data element.
 *
 */
public class RvDEItemHelper {

    /**
     * Methods to parse Item parameters
     */
    @NotNull
    public static RvConfigurationManager parseItemParameters(String strParams, String strAssign, String strDelim) {
	RvConfigurationManager paramMgr = new RvConfigurationManager();

	// String.split treats strDelim as a regular expression, so delimiters such as "." or "|" need
	// escaping; trailing empty entries are dropped.
	String[] tmpSplit = strParams.split(strDelim);
	for (int i = 0; i < tmpSplit.length; i++) {
	    // Only the first assignment string separates tag from value; later pieces are joined back,
	    // so "time:12:30,mode:fast" gives tag "time" with value "12:30" and tag "mode" with value
	    // "fast".
	    String[] tmpSplit2 = tmpSplit[i].split(strAssign);

	    String tag = tmpSplit2[0].trim();
	    // An entry without any assignment string, such as "flag", is stored with a null value.
	    String val = null;

	    if (tmpSplit2.length > 1) {
		val = tmpSplit2[1];
		// Rejoining uses strAssign literally, while the split used it as a regex; because split
		// drops trailing empty pieces, "a:b:" yields value "b".
		for (int j = 2; j < tmpSplit2.length; j++) {
		    val += strAssign + tmpSplit2[j];
		}
		// Trimming happens only after rejoining, so spaces inside the value are kept and only the
		// outer ones are removed.
		val = val.trim();
	    }

	    paramMgr.setConfigurationItem(tag, val);
	}

	return paramMgr;
    }

    @NotNull
    public static RvConfigurationManager parseItemParameters(String strParams) {
	// Default separators: ":" between tag and value and "," between entries, as in "w:2, h:3".
	return parseItemParameters(strParams, ":", ",");
    }

    /**
     * Inverse of parseItemParameters: writes each entry as key + strAssign + value, separated by
     * strDelim with no trailing delimiter. Entry order follows the iteration order of the
     * manager's set. A null value is written as the text "null" by string concatenation.
     */
    public static String concatItemParameters(RvConfigurationManager paramMgr, String strAssign, String strDelim) {
	StringBuilder strParam = new StringBuilder(50);

	Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
	// i counts the delimiters appended so far; a delimiter is added after every entry except the
	// last one, so three entries give exactly two delimiters.
	int i = 0;
	for (Map.Entry<Object, Object> pair : set) {
	    strParam.append((String) pair.getKey() + strAssign + (String) pair.getValue());
	    if (i < set.size() - 1) {
		i++;
		strParam.append(strDelim);
	    }
	}
	return strParam.toString();
    }

    public static String concatItemParameters(RvConfigurationManager paramMgr) {
	// Uses the same default separators as the one-argument parser, so output from one can be read
	// by the other.
	return concatItemParameters(paramMgr, ":", ",");
    }

    /**
     * Checks if an item should be displayed in a panel
     * 
     * @param item
     * @param panel
     * @return
     */
    public static boolean fulfilsDisplayDetailedCriteria_distanceThreshold(RvDEItem item, RvPanel panel) {
	// A null item is never displayed in detail.
	if(item==null){
	    return false;
	}
	RvLocator locatorAttachedToPov = null;
	// panel and its canvas are dereferenced without a check, so both must be non-null; only the
	// point of view may be null.
	RvPov pov = panel.canvas().getPointOfView();
	if(pov != null) {
	    locatorAttachedToPov = pov.usedLocator();
	}
	// Without a point of view or a locator attached to it, there is no reference position, so the
	// item is not shown.
	if (locatorAttachedToPov == null) {
	    return false;
	} else {
	    boolean bMustBeDisplayed = false;
	    // The comparison is strict: with a threshold of 50 and an approximate distance of exactly
	    // 50, the item is not shown.
	    double dist = item.distanceToApprox(locatorAttachedToPov.position(),locatorAttachedToPov.getRelatedProject());
	    if (dist < item.displayDistanceThreshold()){
		bMustBeDisplayed = true;
	    }
	    return bMustBeDisplayed;
	}

    }
    /**
     * Checks if an item should be displayed in a panel
     * 
     * @param item
     * @param panel
     * @return
     */
    public static boolean fulfilsDisplayDetailedCriteria_planarDistanceThreshold(RvDEItem item, RvPanel panel) {
	if(item==null){
	    return false;
	}
	RvLocator locatorAttachedToPov = null;
	RvPov pov = panel.canvas().getPointOfView();
	if(pov != null) {
	    locatorAttachedToPov = pov.usedLocator();
	}
	if (locatorAttachedToPov == null) {
	    return false;
	} else {
	    boolean bMustBeDisplayed = false;
	    // Same test as the distance criterion above, but it uses the planar approximate distance,
	    // so a height difference alone does not hide the item.
	    double dist = item.planarDistanceToApprox(locatorAttachedToPov.position(),locatorAttachedToPov.getRelatedProject());
	    if (dist < item.displayDistanceThreshold()){
		bMustBeDisplayed = true;
	    }
	    return bMustBeDisplayed;
	}

    }

    /**
     * Checks if an item should be displayed in a panel
     * 
     * @param item
     * @param panel
     * @return
     */
    public static boolean fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(RvDEItem item, RvPanel panel) {
	if (item == null) {
	    return false;
	}

	// Without a site structure there are no local areas to compare against, so the item is
	// rejected.
	RvSiteStructure siteStructure = item.getRelatedSiteStructure();
	if (siteStructure == null) {
	    return false;
	}

	RvPov pov = panel.canvas().getPointOfView();
	RvLocator locatorAttachedToPov = null;
	if (pov != null) {
	    locatorAttachedToPov = pov.usedLocator();
	}

	if (locatorAttachedToPov == null) {
	    return false;
	} else {
	    // Even when the locator has attached areas, a site structure without a local area
	    // structure rejects the item.
	    RvSiteLocalAreaStructure areaStruct = siteStructure.getSiteLocalAreaStructure();
	    if (areaStruct == null) {
		return false;
	    }
	    // The first attached area that roughly intersects the item is enough to accept it; a null
	    // list rejects the item.
	    List<RvSiteLocalArea> areasAttachedToThisLocator = locatorAttachedToPov.getAttachedSiteLocalAreas();
	    if (areasAttachedToThisLocator == null) {
		return false;
	    }
	    for (RvSiteLocalArea area : areasAttachedToThisLocator) {
		if (intersectsRoughly(item, area)) {
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Checks if an item should be displayed in a panel
     * 
     * @param item
     * @param panel
     * @return
     */
    public static boolean fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(RvDEItem item, RvPanel panel) {
	if (item == null) {
	    return false;
	}

	RvSiteStructure siteStructure = item.getRelatedSiteStructure();
	if (siteStructure == null) {
	    return false;
	}

	RvPov pov = panel.canvas().getPointOfView();
	RvLocator locatorAttachedToPov = null;
	if (pov != null) {
	    locatorAttachedToPov = pov.usedLocator();
	}

	if (locatorAttachedToPov == null) {
	    return false;
	} else {
	    RvSiteLocalAreaStructure areaStruct = siteStructure.getSiteLocalAreaStructure();
	    if (areaStruct == null) {
		return false;
	    }

	    List<RvSiteLocalArea> areasAttachedToThisLocator = locatorAttachedToPov.getAttachedSiteLocalAreas();
	    if (areasAttachedToThisLocator == null) {
		return false;
	    }
	    // Same as the attached-area criterion, but each area's neighbors are also tested, so an
	    // item just across an area boundary still qualifies; a null neighbor list is skipped.
	    for (RvSiteLocalArea area : areasAttachedToThisLocator) {
		// checks the area
		if (intersectsRoughly(item, area)) {
		    return true;
		}

		// checks neighbors
		if (area.getNeighbors() != null) {
		    for (RvSiteLocalArea neighbor : area.getNeighbors()) {
			if (intersectsRoughly(item, neighbor)) {
			    return true;
			}
		    }
		}

	    }
	}

	return false;
    }

    /**
     * Checks if an item should be displayed in a panel
     * 
     * @param item
     * @param panel
     * @return
     */
    public static boolean fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(RvDEItem item,
	    RvPanel panel) {
	if (item == null) {
	    return false;
	}

	RvSiteStructure siteStructure = item.getRelatedSiteStructure();
	if (siteStructure == null) {
	    return false;
	}

	RvPov pov = panel.canvas().getPointOfView();
	RvLocator locatorAttachedToPov = null;
	if (pov != null) {
	    locatorAttachedToPov = pov.usedLocator();
	}
	if (locatorAttachedToPov == null) {
	    return false;
	}

	// The panel's level is the parent of the structure node tied to the panel's locator; without
	// such a node or parent the item is rejected.
	RvSiteStructurePov povnodeRelatedToPanel = siteStructure.getPovNodeByLocator(locatorAttachedToPov);
	RvSiteStructureNode leNiveauAttacheAuPanel = (povnodeRelatedToPanel != null ? povnodeRelatedToPanel.getParent()
		: null);
	if (leNiveauAttacheAuPanel == null) {
	    return false;
	}

	// The item's bounding box is compared with each level's box, so an invalid box rejects the
	// item at once.
	RvBoundingBox bb = item.getBoundingBox();
	if (!RvBoundingBox.isValid(bb)) {
	    return false;
	} else {
	    // Three lists kept index-aligned: level nodes, their base altitudes, and whether the
	    // item's box intersects that level.
	    List<RvSiteStructureNode> altitudeSortedNodes = new ArrayList<RvSiteStructureNode>();
	    List<Double> altitudes = new ArrayList<Double>();
	    List<Boolean> intersectingNodeFlags = new ArrayList<Boolean>();

	    // Tracks the lowest and highest base altitude among the levels the item intersects.
	    double[] altiRange = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };

	    // the three lists are kept parallel, sorted by increasing altitude
	    siteStructure.getRoot().forAllNodesRecursiveIncludingMe(node -> {
		RvBoundingBox nodeBB = node.getBoundingBox();
		if (node.nbPointOfViewItems() > 0 && RvBoundingBox.isValid(nodeBB)) {
		    int index = -1;
		    double alti = nodeBB.min().y;
		    // Insertion sort: the node goes before the first stored altitude strictly greater than
		    // its own, so equal altitudes keep visiting order. With altitudes [0, 3, 6], a new 3
		    // lands at index 2, after the existing 3.
		    if (altitudeSortedNodes.size() != 0) {
			for (int i = 0; i < altitudes.size(); i++) {
			    double altiSorted = altitudes.get(i);
			    if (alti < altiSorted) {
				index = i;
				break;
			    }
			}

			if (index != -1) {
			    altitudeSortedNodes.add(index, node);
			    altitudes.add(index, alti);
			    intersectingNodeFlags.add(index, false);
			} else {
			    altitudeSortedNodes.add(node);
			    altitudes.add(alti);
			    intersectingNodeFlags.add(false);
			    // No greater altitude was found, so the node was appended and its index is the
			    // last position.
			    index = altitudeSortedNodes.size() - 1;
			}
		    } else {
			altitudeSortedNodes.add(node);
			altitudes.add(alti);
			intersectingNodeFlags.add(false);
			index = 0;
		    }

		    // The flag is set at the node's current index; later insertions shift all three lists
		    // together, so the flag stays with its node.
		    if (bb.intersectsApprox_raw(nodeBB) && index != -1) {
			intersectingNodeFlags.set(index, true);

			if (alti < altiRange[0]) {
			    altiRange[0] = alti;
			}
			if (alti > altiRange[1]) {
			    altiRange[1] = alti;
			}
		    }
		}
		return true;
	    });

	    // Finds the first and last positions, in altitude order, of the levels the item
	    // intersects.
	    int intersectLowerIndex = Integer.MAX_VALUE, intersectHigherIndex = Integer.MIN_VALUE;
	    for (int i = 0; i < intersectingNodeFlags.size(); i++) {
		boolean bIntersects = intersectingNodeFlags.get(i);
		if (bIntersects) {
		    if (i < intersectLowerIndex) {
			intersectLowerIndex = i;
		    }
		    if (i > intersectHigherIndex) {
			intersectHigherIndex = i;
		    }
		}
	    }

	    // The item intersects no level, so it cannot be tied to the panel's level.
	    if (intersectLowerIndex == Integer.MAX_VALUE || intersectHigherIndex == Integer.MIN_VALUE) {
		return false;
	    } else {
		// The panel's level must itself be one of the collected levels; a level without
		// point-of-view items or a valid box is never in the list.
		int panelNodeIndex = altitudeSortedNodes.indexOf(leNiveauAttacheAuPanel);
		if (panelNodeIndex == -1) {
		    return false;
		} else {
		    // The panel's level may lie one level below the lowest intersecting level and one
		    // above the highest. With levels L0 to L4 and only L2 intersecting, panel levels L1,
		    // L2 and L3 qualify and then go on to the planar distance test.
		    if (panelNodeIndex >= intersectLowerIndex - 1 && panelNodeIndex <= intersectHigherIndex + 1) {
			if (item.planarDistanceToApprox(locatorAttachedToPov.position(),
				locatorAttachedToPov.getRelatedProject()) < item
					       .displayDistanceThreshold()) {
			    return true;
			}
		    }
		}
	    }
	}
	return false;
    }

    /**
     * Rough overlap test between an item and a local area's geometry; a null item, missing
     * geometry, or missing or invalid item box all count as no overlap.
     */
    private static boolean intersectsRoughly(RvDEItem item, RvSiteLocalArea area) {
	if (item == null) {
	    return false;
	}
	RvDEItem geom = area.getGeometry();
	if (geom == null) {
	    return false;
	}
	RvBoundingBox itemBB = item.getBoundingBox();
	if (itemBB == null) {
	    return false;
	}
	if (!itemBB.isValid()) {
	    return false;
	}

	// A point-like item is tested by whether the area contains its box center; any other item by a
	// box intersection test.
	if (item.isPointLike()) {
	    return geom.contains(itemBB.center(), item.getRelatedProject());
	} else {
	    return geom.intersectsPossiblyFast(item.getBoundingBox(), item.getRelatedProject());
	}
    }

    /**
     * Methods to create a line on a canvas from two sets of coordinates
     */
    public static void createLineAsLineArray(Group bg, double P1x, double P1y, double P1z, double P2x, double P2y,
	    double P2z, Color basisColor, String paramDrawStyle, boolean bSetPickable, float epsilon,
	    boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
	    String behaviorType) {
	Shape3D shp = getShapeLineAsLineArray(P1x, P1y, P1z, P2x, P2y, P2z, basisColor, paramDrawStyle, bSetPickable,
		epsilon, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);
	if (shp != null) {
	    bg.addChild(shp);
	}
    }

    public static Shape3D getShapeLineAsLineArray(double P1x, double P1y, double P1z, double P2x, double P2y,
	    double P2z, Color basisColor, String paramDrawStyle, boolean bSetPickable, float epsilon,
	    boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
	    String behaviorType) {
	// When only selected or hovered items are drawn, an item in neither state gets no shape
	// (null); the empty statement just lets the other case go on.
	if (bOnlyIfSelectedOrHovered) {
	    if (isSelected || isHovered) {
	;
	    } else {
		return null;
	    }
	}

	// Selection wins over hover: an item both selected and hovered is drawn as SELECTED.
	RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
	if (isSelected) {
	    status = RvAppState.ElementStatus.SELECTED;
	} else if (isHovered) {
	    status = RvAppState.ElementStatus.HOVERED;
	}

	// The line color is derived from the same status, draw style and base color, with the
	// appearance just built passed along.
	Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType,
		null, basisColor, canvas, false);
	Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas);

	return RvUtilModel3D.getSegmentShape(P1x, P1y, P1z, P2x, P2y, P2z, col, epsilon, app, bSetPickable);
    }

    public static void createLineAsLineArray(Group bg, Points.Point3f P1, Points.Point3f P2, Color basisColor,
	    String paramDrawStyle, boolean bSetPickable, float epsilon, boolean bOnlyIfSelectedOrHovered,
	    RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
	// If either endpoint is null, nothing is added to the group.
	if (P1 != null && P2 != null) {
	    createLineAsLineArray(bg, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, basisColor, paramDrawStyle, bSetPickable,
		    epsilon, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);
	}
	return;
    }

    /*
     * Methods to create multiple lines on a canvas from a list of points
     */
    public static void createLinesAsLineArray(Group bg, List<?> vertices, Color basisColor,
	    String paramDrawStyle, boolean bJoinExtremities, boolean bSetPickable, float epsilon,
	    boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
	    String behaviorType) {
	// Vertices are used as given, with a zero offset.
	Shape3D shp = getShapeLinesAsLineArray(vertices, 0., 0., 0., basisColor, paramDrawStyle, bJoinExtremities, bSetPickable,
		epsilon, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);
	if (shp != null) {
	    bg.addChild(shp);
	}
    }

    public static Shape3D getShapeLinesAsLineArray(List<?> vertices, double offsetX, double offsetY, double offsetZ,Color basisColor,
	    String paramDrawStyle, boolean bJoinExtremities, boolean bSetPickable, float epsilon,
	    boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
	    String behaviorType) {
	// At least two vertices are needed to form a segment; null or shorter lists give no shape.
	if (vertices == null) {
	    return null;
	}
	if (vertices.size() <= 1) {
	    return null;
	}
	
	if (bOnlyIfSelectedOrHovered) {
	    if (isSelected || isHovered) {
		;
	    }else {
		return null;
	    }
	}
	
	
	RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
	if (isSelected) {
	    status = RvAppState.ElementStatus.SELECTED;
	} else if (isHovered) {
	    status = RvAppState.ElementStatus.HOVERED;
	}

	Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas,
		false);
	Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas);

	// The offset is passed through to the polyline builder together with the vertices.
	return RvUtilModel3D.getPolylineShape(vertices, offsetX, offsetY, offsetZ, bJoinExtremities, col, epsilon, app, bSetPickable);
    }

    /**
     * Variant that ignores selection state and canvas styling: the caller gives the color, width
     * and pattern, and antialiasing is always on.
     */
    public static Shape3D getShapeLinesAsLineArray(List<?> vertices, boolean bJoinExtremities, boolean bSetPickable,
	    float epsilon, Col3f col, int lineWidth, int linePattern) {
	if (vertices == null || vertices.size() <= 1) {
	    return null;
	} else {
	    LineAttributes la = new LineAttributes();
	    la.setLineAntialiasingEnable(true);
	    la.setLineWidth(lineWidth);
	    la.setLinePattern(linePattern);
	    Appearance app = new Appearance();
	    app.setLineAttributes(la);
	    Material m = new Material();
	    // The color goes into the material's ambient component and is also passed to the polyline
	    // builder.
	    m.setAmbientColor(col);
	    app.setMaterial(m);
	    return RvUtilModel3D.getPolylineShape(vertices, 0., 0., 0., bJoinExtremities, col, epsilon, app, bSetPickable);
	}
    }

    /*
     * Methods to create a cylinder line on a canvas from two sets of coordinates
     */
    public static void createLineAsCylinder(Group bg, Points.Point3d P1, Points.Point3d P2, Color basisColor, float radius,
	    int nbSubdivSection, float offset, String paramDrawStyle, boolean bSetPickable,
	    boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
	    String behaviorType) {
	// Same selected-or-hovered filter as the line-array helpers, but here it just returns without
	// adding anything.
	if (bOnlyIfSelectedOrHovered) {
	    if (isSelected || isHovered) {
		;
	    } else {
		return;
	    }
	}
	// A zero-length segment has no direction for a cylinder, so coincident endpoints are skipped;
	// only an exact squared distance of zero is rejected.
	if (RvUtilGeom.distanceCarree(P1, P2) == 0) {
	    return;
	}
	RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
	if (isSelected) {
	    status = RvAppState.ElementStatus.SELECTED;
	} else if (isHovered) {
	    status = RvAppState.ElementStatus.HOVERED;
	}

	Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null,
		basisColor, canvas, false);

	// Endpoints are narrowed to float before the cylinder transform group is built and attached.
	TransformGroup TG = RvUtilModel3D.createSegment3D(new Points.Point3f(P1), new Points.Point3f(P2), offset, radius,
		nbSubdivSection, app, bSetPickable);
	bg.addChild(TG);
    }

    /*
     * Methods to create cylinder lines on a canvas from a list of points
     */
    public static void createLinesAsCylinders(Group bg, List<?> vertices, Color basisColor, float radius,
	    int nbSubdivSection, float offset, String paramDrawStyle, boolean bJoinExtremities, boolean bSetPickable,
	    boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
	    String behaviorType) {
	if (bOnlyIfSelectedOrHovered) {
	    if (isSelected || isHovered) {
		;
	    } else {
		return;
	    }
	}

	if (vertices == null) {
	    return;
	}
	if (vertices.size() <= 1) {
	    return;
	}

	// The parser reads one vertex object into an x, y, z array; when none is returned for this
	// list, nothing is drawn.
	BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
	if (visitor == null) {
	    return;
	}

	double[] P = new double[3];
	Points.Point3d P1 = new Points.Point3d();
	Points.Point3d P2 = new Points.Point3d();

	// Segment count: open polylines use size - 1 segments; joined ones add a closing segment
	// through the modulo below, so 4 vertices give 3 or 4 cylinders.
	int n = bJoinExtremities ? vertices.size() : vertices.size() - 1;
	for (int i = 0; i < n; i++) {
	    // A vertex that fails to parse stops the loop; cylinders already added to the group stay.
	    if (!visitor.test(vertices.get(i), P)) {
		return;
	    }
	    // P is a shared buffer, so its values are stored into P1 before the next vertex overwrites
	    // it.
	    P1.set(P);
	    if (!visitor.test(vertices.get((i + 1) % vertices.size()), P)) {
		return;
	    }
	    P2.set(P);

	    // Each segment goes through the single-cylinder helper, which applies the status filter
	    // and zero-length check again per segment.
	    createLineAsCylinder(bg, P1, P2, basisColor, radius, nbSubdivSection, offset, paramDrawStyle, bSetPickable,
		    bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);
	}
    }

    /*
     * Methods to create points from a list of vertices
     */
    public static void createVerticesAsPoints(Group bg, List<Points.Point3f> vertices, Color basisColor, int selectedVertexInd,
	    String paramDrawStyle, boolean bSetPickable, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas,
	    boolean isSelected, boolean isHovered, String behaviorType) {
	if (bOnlyIfSelectedOrHovered) {
	    if (isSelected || isHovered) {
		;
	    } else {
		return;
	    }
	}

	// A null or empty vertex list draws nothing.
	if (RvUtil.isNullOrEmpty(vertices)) {
	    return;
	}

	RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
	if (isSelected) {
	    status = RvAppState.ElementStatus.SELECTED;
	} else if (isHovered) {
	    status = RvAppState.ElementStatus.HOVERED;
	}

	Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor,
		canvas, false);

	Col3f col = RvCanvas3D.getPointColor(status, paramDrawStyle, basisColor, app, canvas);
	// A second color for the vertex at selectedVertexInd, taken from the SELECTED_VERTEX status,
	// so that one vertex stands out from the rest.
	Col3f colSelectedVertex = RvCanvas3D.getPointColor(RvAppState.ElementStatus.SELECTED_VERTEX, paramDrawStyle, basisColor,
		app, canvas);
	Shape3D shp = RvUtilModel3D.getPointSetShape(vertices, selectedVertexInd, col, colSelectedVertex, app,
		bSetPickable);
	if (shp != null) {
	    bg.addChild(shp);
	}

    }

    /*
     * Methods to create a surface on a canvas from a list of points
     */
    public static void createSurface(Group bg, List<?> vertices, Color basisColor, String paramDrawStyle,
	    boolean bSetPickable, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected,
	    boolean isHovered, String behaviorType) {
	if (bOnlyIfSelectedOrHovered) {
	    if (isSelected || isHovered) {
		;
	    } else {
		return;
	    }
	}

	if (vertices == null) {
	    return;
	}
	// A surface needs at least three vertices to be triangulated.
	if (vertices.size() < 3) {
	    return;
	}

	RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
	if (isSelected) {
	    status = RvAppState.ElementStatus.SELECTED;
	} else if (isHovered) {
	    status = RvAppState.ElementStatus.HOVERED;
	}

	// The final argument is true here, while the line and point helpers pass false.
	Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor,
		canvas, true);
	GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(vertices);

	Shape3D shp = new Shape3D();
	// Geometry read capability lets the shape's geometry be queried once it is live in the scene
	// graph.
	shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
	shp.setPickable(bSetPickable);
	shp.setAppearance(app);
	shp.setGeometry(ga);

	bg.addChild(shp);
    }

    /*
     * Methods to create a surface on a canvas from a list of points
     */
    public static void createSurface(Group bg, List<?> vertices, List<?> holes, Color basisColor, String paramDrawStyle,
	    boolean bSetPickable, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected,
	    boolean isHovered, String behaviorType) {
	if (bOnlyIfSelectedOrHovered) {
	    if (isSelected || isHovered) {
		;
	    } else {
		return;
	    }
	}

	if (vertices == null) {
	    return;
	}
	if (vertices.size() < 3) {
	    return;
	}

	RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
	if (isSelected) {
	    status = RvAppState.ElementStatus.SELECTED;
	} else if (isHovered) {
	    status = RvAppState.ElementStatus.HOVERED;
	}

	Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor,
		canvas, true);
	// Same as the surface builder above, but the triangulation also takes the hole contours.
	GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(vertices, holes);

	Shape3D shp = new Shape3D();
	shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
	shp.setPickable(bSetPickable);
	shp.setAppearance(app);
	shp.setGeometry(ga);

	bg.addChild(shp);
    }

    /**
     * Creates an extruded item
     * 
     * @param surfaceItem
     * @param extrudeRoughDirection
     * @param height
     * @return
     */
    public static RvDEItem createExtruded(RvLineItem surfaceItem,
	    Vectors.Vector3f extrudeRoughDirection,
	    double height) {
	// Only line items that are surfaces can be extruded; anything else gives null.
	if (!surfaceItem.isSurface()) {
	    return null;
	} else {
	    RvProject project = surfaceItem.getRelatedProject();
	    // Work happens in the item's inner coordinates: vertices and holes are fetched in that
	    // system, and the forward matrix is reapplied to the result at the end.
	    Matrices.Mat4f matToData = surfaceItem.getTransformationMatrixByRef();
	    Matrices.Mat4f matToInner = surfaceItem.getTransformationMatrixInverseByRef();
	    float scaleInnerToData = surfaceItem.getTransformationScale();

	    List<Points.Point3f> basisPolygonInner = surfaceItem.getCopyCalculatedVertices(true);
	    List<RvArrayPoint3f> holesInner = surfaceItem.getHolesCopy(true);
	    // Height is divided by the item's scale to get inner units: a height of 2.0 with scale 0.5
	    // gives 4.0.
	    double heightInner = height / scaleInnerToData;
	    Vectors.Vector3f extrudeRoughDirectionInner = null;
	    // The rough direction is taken into inner coordinates only when both it and the inverse
	    // matrix exist; otherwise null is passed to the extrusion.
	    if(extrudeRoughDirection!=null&&matToInner!=null) {
		extrudeRoughDirectionInner = new Vectors.Vector3f(extrudeRoughDirection);
		matToInner.transform(extrudeRoughDirectionInner);
	    }
	    if (basisPolygonInner == null) {
		return null;
	    } else if (basisPolygonInner.size() < 3) {
		return null;
	    } else {
		// The base polygon's normal sets the box's vertical axis; a null normal gives no item.
		Vectors.Vector3d normalInner = RvAlgoPolygon.normaleAuPolygone(basisPolygonInner);
		if (normalInner == null) {
		    return null;
		} else {
		    RvDEItem item = null;
		    // A rectangle without holes becomes a box item; any other polygon, or one with holes,
		    // becomes a generic extruded polygon.
		    boolean bIsRectangle = RvUtil.isNullOrEmpty(holesInner)
			    && RvRectangleCalculator.isRectangle(basisPolygonInner, RvAlgoSettings.EPSILON_FLOAT);

		    if (bIsRectangle) {
			// Box axes run along edges 0 to 1 and 1 to 2; the base center is the midpoint of
			// diagonal 0 to 2.
			Vectors.Vector3f axisUInner = RvUtilGeom.vecteurUnitaire(basisPolygonInner.get(0),
				basisPolygonInner.get(1));
			Vectors.Vector3f axisVInner = RvUtilGeom.vecteurUnitaire(basisPolygonInner.get(1),
				basisPolygonInner.get(2));
			Points.Point3f centerBottomInner = RvUtilGeom.centre(basisPolygonInner.get(0),
				basisPolygonInner.get(2));
			double lengthUInner = RvUtilGeom.distance(basisPolygonInner.get(0),
				basisPolygonInner.get(1));
			double lengthVInner = RvUtilGeom.distance(basisPolygonInner.get(1),
				basisPolygonInner.get(2));
			RvCartesianSystem cartesian = new RvCartesianSystem();
			cartesian.setAxis(axisUInner, axisVInner, true, true);
			// The box origin is lifted by half the height along the normal, and half-extents are
			// used. A 4 by 2 rectangle extruded by 3 gives half-extents 2, 1 and 1.5 around a
			// center 1.5 above the base.
			cartesian.setOrigin(
				RvUtilGeom.additionne(centerBottomInner, normalInner, 0.5 * heightInner));

			item = RvGenericBoxItem.createBox(cartesian, project, 0.5 * lengthUInner, 0.5 * lengthVInner,
				0.5 * heightInner);
		    } else {
			// The geometry is set before doneCreating_DUM is called on the new item.
			item = new RvGenericExtrudedPolygonItem(null, project);
			((RvGenericExtrudedPolygonItem) item).setGeometry_DUM(basisPolygonInner, holesInner, extrudeRoughDirectionInner,
				heightInner, true);
			item.doneCreating_DUM();
		    }

		    if (item != null) {
			// Both branches built the item in inner coordinates, so the item-to-data matrix is
			// added as a transform to place it like the source surface.
			item.addTransform_DUM(new Matrices.Mat4d(matToData));
		    }
		    return item;
		}
	    }
	}
    }

    /**
     * Create a volume item with a given polygon as surface
     * 
     * @param polygon
     * @param halfThickness
     * @return
     */
    public static RvGenericExtrudedPolygonItem createVolume(List<Points.Point3f> polygon, double halfThickness,
	    RvProject refProject) {
	if (RvUtil.isNullOrEmpty(polygon)) {
	    return null;
	} else {
	    if (polygon.size() < 3) {
		return null;
	    }

	    // The polygon's normal drives the offset; a degenerate polygon with no normal gives null.
	    Vectors.Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygon);
	    if (n == null) {
		return null;
	    } else {
		List<Points.Point3f> polyBase = new ArrayList<>();
		for (Points.Point3f P : polygon) {
		    // Each vertex is moved halfThickness against the normal to form the base. With
		    // halfThickness 0.1 the base sits 0.1 below the input plane and is extruded by 0.2.
		    Points.Point3d Pbase = RvUtilGeom.additionne(P, n, -halfThickness);
		    polyBase.add(new Points.Point3f(Pbase));
		}
		RvGenericExtrudedPolygonItem extrudedPoly = new RvGenericExtrudedPolygonItem(null, refProject);
		// Extrusion uses no holes and no explicit direction.
		extrudedPoly.setGeometry_DUM(polyBase, null, null, 2. * halfThickness, true);
		extrudedPoly.doneCreating_DUM();
		return extrudedPoly;
	    }
	}

    }

    public static LineArray getSegmentGeometry(RvDEItem item, Points.Point3d P1, Points.Point3d P2, String paramDrawStyle,
	    RvCanvas3D canvas) {
	// Null-guarding overloads that unpack double or float points into the coordinate version
	// below.
	if (item != null && P1 != null && P2 != null) {
	    return getSegmentGeometry(item, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, paramDrawStyle, canvas);
	} else {
	    return null;
	}
    }

    public static LineArray getSegmentGeometry(RvDEItem item, Points.Point3f P1, Points.Point3f P2, String paramDrawStyle,
	    RvCanvas3D canvas) {
	if (item != null && P1 != null && P2 != null) {
	    return getSegmentGeometry(item, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, paramDrawStyle, canvas);
	} else {
	    return null;
	}
    }

    public static LineArray getSegmentGeometry(RvDEItem item, double P1x, double P1y, double P1z, double P2x,
	    double P2y, double P2z, String paramDrawStyle, RvCanvas3D canvas) {
	if (item == null) {
	    return null;
	}

	// The status here is never UNSELECTED: a selected item, or one in a multiple selection, is
	// SELECTED and any other item is HOVERED.
	RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
	{
	    boolean bIsSelected = item.isSelectedOrBelongsToMultipleSelection();
	    status = (bIsSelected ? RvAppState.ElementStatus.SELECTED : RvAppState.ElementStatus.HOVERED);
	}

	Appearance appLine = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle,
		item.getBehaviorType(canvas != null ? canvas.panel() : null), null, item.getBasisColor(), canvas,
		false);

	Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, item.getBasisColor(), appLine, canvas);

	Points.Point3f[] points = new Points.Point3f[2];
	// Coordinates are narrowed to float for the Java3D arrays.
	points[0] = new Points.Point3f((float) P1x, (float) P1y, (float) P1z);
	points[1] = new Points.Point3f((float) P2x, (float) P2y, (float) P2z);

	Col3f[] colors = new Col3f[2];

	colors[0] = new Col3f(col);
	colors[1] = new Col3f(col);

	// Two vertices with one color each, both the same line color.
	LineArray lArray = new LineArray(2, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
	// Read and write capabilities let coordinates, colors and counts be changed after the array is
	// live; ALLOW_INTERSECT allows picking against it.
	lArray.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
	lArray.setCapability(GeometryArray.ALLOW_COORDINATE_WRITE);
	lArray.setCapability(GeometryArray.ALLOW_COLOR_READ);
	lArray.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
	lArray.setCapability(GeometryArray.ALLOW_COUNT_READ);
	lArray.setCapability(GeometryArray.ALLOW_COUNT_WRITE);
	lArray.setCapability(GeometryArray.ALLOW_REF_DATA_READ);
	lArray.setCapability(GeometryArray.ALLOW_REF_DATA_WRITE);
	lArray.setCapability(GeometryArray.ALLOW_TEXCOORD_READ);
	lArray.setCapability(GeometryArray.ALLOW_TEXCOORD_WRITE);
	lArray.setCapability(GeometryArray.ALLOW_INTERSECT);
	lArray.setCapability(GeometryArray.ALLOW_FORMAT_READ);
	lArray.setCoordinates(0, points);
	lArray.setColors(0, colors);

	return lArray;
    }

    /**
     * Gets the new coordinates of a point of interest when we want to
     * move it inside of a plane
     * 
     * @param pivot
     * @param normal
     * @param mousePosition
     * @param mousePositionPivot
     * @param srcCanvas
     * @param refProject
     * @return
     */
    public static Points.Point3f moveInPlane(Points.Point3f pivot, Vectors.Vector3f normal, Points.Point2d mousePosition,
	    Points.Point2d mousePositionPivot, RvCanvas3D srcCanvas,  IRvProject refProject) {
	// The pick ray runs from the eye through the current mouse position; its intersection with the
	// plane through pivot with the given normal is the new point, or null when there is none.
	Points.Point3d inter;
	RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, mousePositionPivot, mousePosition, refProject);
	inter = RvUtilGeom.intersectionDroitePlan(pivot.x, pivot.y, pivot.z, normal.x, normal.y, normal.z,
		    pickRayParam.eye.x, pickRayParam.eye.y, pickRayParam.eye.z, pickRayParam.clickedDirection.x,
		    pickRayParam.clickedDirection.y, pickRayParam.clickedDirection.z);
	return (inter != null ? new Points.Point3f(inter) : null);
    }

    /**
     * Gets the new coordinates of a point of interest when we want to move it
     * along an axis
     * 
     * @param pivot
     * @param axis
     * @param mousePosition
     * @param mousePositionPivot
     * @param srcCanvas
     * @param refProject
     * @return
     */
    public static Points.Point3f moveAlongAxis(Points.Point3f pivot, Vectors.Vector3f axis, Points.Point2d mousePosition,
	    Points.Point2d mousePositionPivot, RvCanvas3D srcCanvas,  IRvProject refProject) {
	// The drag is done in screen space: the axis is projected onto the image plate, the mouse is
	// projected onto that screen line, and the result is turned back into a 3D ray that is
	// intersected with the 3D axis.
	Points.Point3d inter;
	RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(srcCanvas, mousePositionPivot, mousePosition, refProject);
	// Screen positions of the pivot and of pivot + axis give the axis's on-screen direction.
	Points.Point2d P1pix = srcCanvas.getImagePlateCoordinates(pivot, refProject);
	Points.Point2d P2pix = srcCanvas.getImagePlateCoordinates(RvUtilGeom.additionne(pivot, axis), refProject);
	Points.Point2d Ppix = srcCanvas.getImagePlateCoordinates(pickRayParamInDataSys.getPointAt(), refProject);
	Vectors.Vector2d axisPix = new Vectors.Vector2d(P2pix.x - P1pix.x, P2pix.y - P1pix.y);
	axisPix.normalize();
	Vectors.Vector2d P1PProjImagePlate = new Vectors.Vector2d(Ppix.x - P1pix.x, Ppix.y - P1pix.y);
	// Scalar projection of the mouse offset onto the unit screen axis: with axisPix (1, 0) and an
	// offset of (30, 10), the projected point lies 30 pixels along the axis.
	double scalProj = RvUtilGeom.produitScalaire(P1PProjImagePlate, axisPix);

	Points.Point2d projectedPointProjImagePlate = new Points.Point2d();
	projectedPointProjImagePlate.x = P1pix.x + scalProj * axisPix.x;
	projectedPointProjImagePlate.y = P1pix.y + scalProj * axisPix.y;
	// Pixel coordinates are truncated to int before being turned back into a 3D point.
	Points.Point3d projectedPointInDataSys = srcCanvas.getMousePointAt((int) projectedPointProjImagePlate.x,
		(int) projectedPointProjImagePlate.y, refProject);

	Points.Point3f unPointDeLaDroite1 = pivot;
	Vectors.Vector3f directionDeLaDroite1 = axis;
	Points.Point3d unPointDeLaDroite2 = pickRayParamInDataSys.eye;
	// Second line: from the eye toward the 3D point under the projected pixel.
	Vectors.Vector3d directionDeLaDroite2 = new Vectors.Vector3d(projectedPointInDataSys.x - unPointDeLaDroite2.x,
		projectedPointInDataSys.y - unPointDeLaDroite2.y, projectedPointInDataSys.z - unPointDeLaDroite2.z);
	directionDeLaDroite2.normalize();

	inter = RvUtilGeom.intersectionDroiteDroite(unPointDeLaDroite1, directionDeLaDroite1, unPointDeLaDroite2,
		directionDeLaDroite2, false);

	// A missing or invalid intersection, or an invalid offset from the pivot, aborts the move with
	// null.
	if (RvUtil.isSomethingWrongWith(inter)) {
	    return null;
	}

	Vectors.Vector3d P1Inter = new Vectors.Vector3d(inter.x - unPointDeLaDroite1.x, inter.y - unPointDeLaDroite1.y,
		inter.z - unPointDeLaDroite1.z);
	if (RvUtil.isSomethingWrongWith(P1Inter)) {
	    return null;
	}

	// Projecting the intersection onto the axis direction puts the result exactly on the axis line
	// through the pivot.
	double scal = RvUtilGeom.produitScalaire(P1Inter, directionDeLaDroite1);

	Points.Point3f nouvellesCoordonnees = new Points.Point3f();
	nouvellesCoordonnees.x = (float) (unPointDeLaDroite1.x + scal * directionDeLaDroite1.x);
	nouvellesCoordonnees.y = (float) (unPointDeLaDroite1.y + scal * directionDeLaDroite1.y);
	nouvellesCoordonnees.z = (float) (unPointDeLaDroite1.z + scal * directionDeLaDroite1.z);

	return nouvellesCoordonnees;

    }

    /**
     * Scale factor from a corner drag: both the pivot-press ray and the current mouse ray are met
     * with the line through center and pivotCorner. The difference, taken along that line, moves
     * the corner. The result is the new corner-to-center distance over the old one, so an old
     * distance of 2 and a new distance of 3 give 1.5.
     */
    public static double getScaleToApply(int mouseX, int mouseY, int mousePosPivotX, int mousePosPivotY,
	    RvCanvas3D srcCanvas, Points.Point3d pivotCorner, Points.Point3d center,  IRvProject myProject) {
	Points.Point3d pivotInter, currentInter;
	Vectors.Vector3d translationProposition;
	Points.Point3d mousePointAtInDataSys = new Points.Point3d(), mousePivotPointAtInDataSys = new Points.Point3d();
	Vectors.Vector3d mouseDirectionInDataSys = new Vectors.Vector3d(), mouseDirectionPivotInDataSys = new Vectors.Vector3d();

	RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
	// Fills the four output objects with the data-system points and directions for the current and
	// pivot mouse positions.
	supportFields.getMouseInfoInDataSystem(mouseX, mouseY, mousePosPivotX, mousePosPivotY, myProject,
		mousePointAtInDataSys, mousePivotPointAtInDataSys, mouseDirectionInDataSys, mouseDirectionPivotInDataSys);
	Vectors.Vector3d pivotCornerDirection = RvUtilGeom.vecteurUnitaire(pivotCorner, center);
	double pivotLength = RvUtilGeom.distance(pivotCorner, center);
	pivotInter = RvUtilGeom.intersectionDroiteDroite(mousePivotPointAtInDataSys, mouseDirectionPivotInDataSys, center,
		pivotCornerDirection, false);
	// -1 means no usable scale: the pivot ray does not meet the corner line.
	if (pivotInter == null) {
	    return -1.;
	}
	currentInter = RvUtilGeom.intersectionDroiteDroite(mousePointAtInDataSys, mouseDirectionInDataSys, center,
		pivotCornerDirection, false);
	translationProposition = RvUtilGeom.vecteur(pivotInter, currentInter);
	double scal = RvUtilGeom.produitScalaire(translationProposition, pivotCornerDirection);
	// The corner moves by the projected translation along the corner-center direction, and the
	// ratio uses plain distances.
	Points.Point3d newCorner = RvUtilGeom.additionne(pivotCorner, pivotCornerDirection, scal);
	double newLength = RvUtilGeom.distance(newCorner, center);
	return newLength / pivotLength;
    }
    
    public static Path simulateToPointCloud(List<RvDEItem> items, Predicate<IRvSpatialIndexingRecord> conditionToApply, Path destFolder, String pointCloudFileNameNoExtension, double voxelSize,
	    	double coordPrecision, boolean bGreyscale, RvProgressBar progressBar, double progressRange) {
    	
	// No output without items or a destination folder.
	if(RvUtil.isNullOrEmpty(items)||destFolder==null) {
		return null;
	}

	// The export format is fixed to XYZ; the file name is the given base name plus that format's
	// main extension.
	CloudFileFormat formatExport = CloudFileFormat.XYZ;
	Path pathOut = destFolder.resolve(pointCloudFileNameNoExtension + "." + formatExport.getExtensionMain());
	// An unseeded Random is used, so repeated exports of the same items can differ.
	RvPointCloudSimulator simulator = new RvPointCloudSimulator(pathOut, formatExport, voxelSize, coordPrecision, bGreyscale, new Random());

	simulator.setConditionToApply(conditionToApply);
	// The progress range is split evenly per item: a range of 0.6 over 3 items gives 0.2 each.
	double progressRangePerItem = progressRange / (double) items.size();
	for (RvDEItem item : items) {
	    item.simulateToPointCloud(simulator, progressBar, progressRangePerItem);
	}
	try {
	    // A failure in finish is only logged; the simulator's path is still returned.
	    simulator.finish();
	} catch (Exception e) {
	    Rvlog.logger.error("error in simulateToPointCloud");
	    Rvlog.logger.error(Rvlog.toString(e));
	}
	return simulator.getPointCloudPath();

    }

}
