package view.gen;

import app.de.RvDEElement;
import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import object.misc.RvPovItem;

import org.jogamp.java3d.Transform3D;

import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;

/**
 * Keeps the mouse interaction state of a panel across press, drag, move and release. Most fields
 * are public and are set directly by the handlers.
 */
@Deprecated
public class RvPanelStateManager {

	/**
	 * Matches one of the names that getInfos recognises.
	 */
	public static final String	FORMAT_TOSTRING_DEFAULT	= "hoveredItem";

	/** Sur quel objet la boîte surgissante ( popup ) s'applique-t'elle. */
	public Object popupConcernedObject;

	/** Position de la souris dans la vue 3D quand la souris a été pressée. */
	public Points.Point3d positionWhenMouseWasPressed = new Points.Point3d();

	/** Position de la souris au début du drag. */
	public int[] mousePositionWhenDragBegan = null;

	/** POV on which the mouse is. */
	public RvPovItem highlightedPovItem;

	/** LookAt de la vue 3D quand la souris a été pressée. */
	public Transform3D lookAtWhenMouseWasPressed = new Transform3D();

	/** Situation picking told when mouse was pressed last time. */
	@Nullable
	private RvPickPointInfo pickingSituationWhenMouseWasPressed;

	/** Current magnetized point. */
	public Points.Point3d currentMagnetizedPoint;

	/** Current magnet type. */
	public String currentMagnetType;

	public Object currentContributor;

	/** Direction cliquée. */
	public Vectors.Vector3d clickedDirection = null;

	/** The manager that takes care of point picking. */
	public RvPickingManager pickManager = new RvPickingManager(null);

	/**
	 * The double value of the translation or movement on a Clic on a MouseDrag operation that kicks-off a translate operation.
	 */
	public double translateXWhenMouseWasPressed = 0;

	/**
	 * The double value of the translation or movement on a Clic on a MouseDrag operation that kicks-off a translate operation.
	 */
	public double translateYWhenMouseWasPressed = 0;

	/** The Global scaling factor when Mouse was Pressed. */
	public double scaleWhenMouseWasPressed = 1;

	/** was the mouse on a selected item when mouse was pressed for last time */
	public boolean mouseWasOnSelectedItemWhenMouseWasPressed;

	/** Les modifications sont-elles autorisées du côté RvPanel. */
	public boolean allowItemEdition = true;

	/** au dernier mouseevent, l'item sélectionné a-t-il été modifié ? */
	public boolean selectedItemWasModifiedDuringMouseAction = false;

	/** Item on which the mouse was placed during last mouse move event. */
	public RvDEItem previousHoveredItem;

	/** Selected Item before mouse was Pressed. */
	public RvDEElement selectedItemBeforeMousePressed = null;

	/**
	 * Both element holders are created here and never reassigned in this class. The getters always
	 * return these same non-null instances, which callers fill in place.
	 */
	private RvPickingItemElements selectedPickingItemEltsBeforeMousePressed	= new RvPickingItemElements();
	private RvPickingItemElements selectedPickingItemEltsWhenMouseWasPressed	= new RvPickingItemElements();

	public RvPickingItemElements getSelectedItemElementsBeforeMousePressed() {
		return selectedPickingItemEltsBeforeMousePressed;
	}

	public RvPickingItemElements getSelectedItemElementsWhenMouseWasPressed() {
		return selectedPickingItemEltsWhenMouseWasPressed;
	}

	/** est-ce que la mecanique de mouse en cours est busy. */
	public boolean bIsBusy = false;

	/** Une donnée associée au début du drag. */
	public Object additionalDataWhenDragBegan = null;

	/** Item on which the mouse is placed at present time. */
	@Nullable
	private RvDEItem hoveredItem;

	@Nullable
	public RvDEItem getHoveredItem() {
		return hoveredItem;
	}

	/**
	 * Returns the coordinates of the record picked at the last press, or null if no pick situation
	 * is stored.
	 */
	@Nullable
	public Points.Point3d getPickedPointWhenMouseWasPressed() {
		if (getPickingSituationWhenMouseWasPressed() != null) {
			// Only reached when a pick situation was stored. Without one, the method returns null
			// instead of coordinates.
			final IRvSpatialIndexingRecord record = getPickingSituationWhenMouseWasPressed().getRecord();
			return record.getCoordsD();
		}
		return null;
	}

	@Nullable
	public RvPickPointInfo getPickingSituationWhenMouseWasPressed() {
		return pickingSituationWhenMouseWasPressed;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public RvPanelStateManager setPickSituationWhenMouseWasPressed(final RvPickPointInfo ptInfo) {
		if (RvPanel.mousedebug && (ptInfo != null)) {
			Rvlog.logger.debug("setPickSituationWhenMouseWasPressed : " + ptInfo);
		}
		// Stores a new RvPickPointInfo built from ptInfo, not the caller's instance. A null
		// argument clears the stored situation.
		this.pickingSituationWhenMouseWasPressed = (ptInfo != null) ? new RvPickPointInfo(ptInfo) : null;
		return this;
	}

	@Override
	public String toString() {
		// This list leaves out "pickManager" and "pickingSituationWhenMouseWasPressed", although
		// getInfos accepts both names.
		final String[] attributes = {"hoveredItem", "highlightedPovItem", "selectedItemBeforeMousePressed",
				"mouseWasOnSelectedItemWhenMouseWasPressed", "selectedItemWasModifiedDuringMouseAction",
				"previousHoveredItem", "selectedPickingItemEltsBeforeMousePressed",
				"selectedPickingItemEltsWhenMouseWasPressed", "positionWhenMouseWasPressed"};
		final StringBuilder result = new StringBuilder();
		for (final String value : getInfos(attributes)) {
			result.append("\n*** ");
			result.append(value);
		}
		return result.toString();
	}

	/**
	 * Gives one "name : value" line per requested name, in the order given. For example, a null
	 * hovered item yields "hoveredItem : null".
	 */
	public List<String> getInfos(final String[] attributes) {

		final List<String> result = new ArrayList<>();
		for (final String attribute : attributes) {

			// Stays "null" for null fields and for names that no case matches, so unknown names
			// are never rejected.
			String val = "null";
			switch (attribute) {

				case "hoveredItem" : {
					final RvDEItem item = getHoveredItem();
					if (item != null) val = item.getName();
					break;
				}

				case "highlightedPovItem" : {
					if (highlightedPovItem != null) val = highlightedPovItem.locator().name();
					break;
				}

				case "selectedItemBeforeMousePressed" : {
					if (selectedItemBeforeMousePressed != null) val = selectedItemBeforeMousePressed.getName();
					break;
				}

				case "positionWhenMouseWasPressed" : {
					val = positionWhenMouseWasPressed.toString();
					break;
				}

				case "pickManager" : {
					if (pickManager != null) val = pickManager.toString();
					break;
				}

				case "mouseWasOnSelectedItemWhenMouseWasPressed" : {
					val = Boolean.toString(mouseWasOnSelectedItemWhenMouseWasPressed);
					break;
				}

				case "selectedItemWasModifiedDuringMouseAction" : {
					val = Boolean.toString(selectedItemWasModifiedDuringMouseAction);
					break;
				}

				case "previousHoveredItem" : {
					if (previousHoveredItem != null) val = previousHoveredItem.getName();
					break;
				}

				case "selectedPickingItemEltsBeforeMousePressed" : {
					if (selectedPickingItemEltsBeforeMousePressed != null) val = selectedPickingItemEltsBeforeMousePressed.toString();
					break;
				}

				case "selectedPickingItemEltsWhenMouseWasPressed" : {
					if (selectedPickingItemEltsWhenMouseWasPressed != null) val = selectedPickingItemEltsWhenMouseWasPressed.toString();
					break;
				}
				case "pickingSituationWhenMouseWasPressed" : {
					if (getPickingSituationWhenMouseWasPressed() != null) val = getPickingSituationWhenMouseWasPressed().toString();
					break;
				}

				default :
					break;
			}

			result.add(String.join(" ", attribute, ":", val));
		}

		return result;
	}

	public boolean isContributingPoint() {
		// A missing picking manager counts as not contributing a point.
		if (pickManager == null) return false;
		return pickManager.isContributingPoint();
	}

	public boolean hasHoveredAnything() {
		if (hoveredItem != null) return true;
		return false;
	}

	/**
	 * {@link #hoveredItem}.
	 *
	 * @param hovered
	 */
	public void setHoveredItem(@Nullable final RvDEItem hovered) {
		hoveredItem = hovered;
		// The else belongs to the inner if, so "no item here" is logged only in debug mode and
		// only when hovered is null. Non-debug calls just store the value.
		if (RvPanel.mousedebug) if (hoveredItem != null) {
			if (hoveredItem instanceof RvPovItem) {
				final RvPovItem povItem = (RvPovItem)hoveredItem;
				// POV items are logged by their locator name, and other items by name().
				Rvlog.logger.error("getHoveredItem = POV " + povItem.locator().name());
			} else {
				Rvlog.logger.error("getHoveredItem = " + hoveredItem.name());
			}
		} else {
			Rvlog.logger.error("getHoveredItem : no item here");
		}
	}
}
