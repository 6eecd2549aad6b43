package util.picking;

import app.appstate.ISelectable;
import app.de.RvDEElement;
import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import tuples.Points;
import tuples.Tuple3;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvSpatialIndexingRecord;

import view.gen.RvPanel;
import view.gen.RvPickRayParam;

/**
 * <span class="en">The PickPointInfo class holds all the information
 * relative to the coordinates of its picked point in 2D or 3D.</span>
 */
public class RvPickPointInfo implements ISelectable {

  /**
   * <span class="en">The Type of the user data structure
   * being referenced in the picked structure.</span>
   */
  public enum UserDataType {

    OCTREE_CONTEXT,

    ITEM,

    SITE_NODE,

    PANORAMIC,

    PIXEL_SELECT,

    MESH_FACE,

    MESH_VERTEX;
  }

  /**
   * <span class="en">The generating pick type.</span>
   */
  public static enum PickTypes {

    /**
     * <span class="en">Default, when non specified.</span>
     */
    DEFAULT,

    /**
     * <span class="en">Mouse hovering is to be understood
     * in a broad sense and can be as well 2D hovering
     * on a pixel range, or 3D hovering on the depth range.</span>
     */
    MOUSE_HOVER,

    /**
     * <span class="en">Mouse click is to be understood
     * in a broad sense (whether 2D or 3D).</span>
     */
    MOUSE_CLICK,

    /**
     * <span class="en">Not a pick :) (for plugging, for example, to pick
     * mode 3D hovering).</span>
     */
    MOUSE_ANY;
  }

  /**
   * <span class="en">The x, y and z coordinates for the picked 2D or 3D point.</span>
   */
  @Nullable
  private final IRvSpatialIndexingRecord m_record;

  @Nullable
  private RvPickRayParam m_pickRay;

  /**
   * <span class="en">The type of the pick that generated the information being 
   * held (can be used to avoid processing base on this field).</span>
   */
  public PickTypes type;

  /**
   * <span class="en">The time at which this instance was created.</span>
   */
  public final long timeStamp;

  /**
   * <span class="en">The panel from which the information comes.</span>
   */
  public RvPanel source;

  /**
   * <span class="en">The type of the userData field.</span>
   */
  private UserDataType userDataType;

  /**
   * <span class="en">The user data structure being referenced in the picked structure.</span>
   */
  private Object userData;

  /**
   * <span class="en">Lets you link the picked point to a detail built in the scene graph.
   * Not mandatory: for RIVeT internal use.</span>
   */
  public Object userDataDetail;

  //------------------------------------------------------------

  /**
   * <span class="en">The picking ray that generated those pick info, in case the elements
   * holding this structure may project themselves on a plane.</span>
   * 
   * @return {@link #m_pickRay}
   */
  public RvPickRayParam getPickRay() {
    return m_pickRay;
  }

  @Nullable
  public IRvSpatialIndexingRecord getRecord() {
    return m_record;
  }

  /**
   * Type and data are set together so that getUserDataType always describes what getUserData
   * returns.
   */
  public void setUserData(Object userData, UserDataType type) {
    this.userDataType = type;
    this.userData = userData;
  }

  /**
   * <span class="en">The user data structure being referenced in the picked structure.
   * The actual type depends on {@link UserDataType}.</span>
   * 
   * @return <span class="en">The userData.</span>
   */
  public Object getUserData() {
    return userData;
  }

  public UserDataType getUserDataType() {
    return userDataType;
  }

  /**
   * <span class="en">Immediate access to the potential point associated with
   * the pick information.</span>
   * 
   * @return <span class="en">a point reference or null</span>
   */
  @Nullable
  public Points.Point3d getPoint() {
    // Null when there is no record. It can also be null when the record has no coordinates, which
    // toString checks for.
    return m_record == null ? null : m_record.getCoordsD();
  }

  //-------------

  public RvPickPointInfo(RvPickPointInfo model, PickTypes replacementType) {
    this.type = replacementType;
    m_record = model.getRecord();
    this.userData = model.userData;
    this.source = model.source;
    this.userDataType = model.userDataType;
    this.userDataDetail = model.userDataDetail;
    m_pickRay = model.m_pickRay;
    // created now:
    this.timeStamp = System.currentTimeMillis();
  }

  /**
   * Same as the model except for the record. Passing null gives an info whose getPoint returns
   * null.
   */
  public RvPickPointInfo(RvPickPointInfo model, IRvSpatialIndexingRecord replacementRecord) {
    this.type = model.type;
    m_record = replacementRecord;
    this.userData = model.userData;
    this.source = model.source;
    this.userDataType = model.userDataType;
    this.userDataDetail = model.userDataDetail;
    m_pickRay = model.m_pickRay;
    // created now:
    this.timeStamp = System.currentTimeMillis();
  }

  public RvPickPointInfo(RvPickPointInfo source) {
    // Keeps the model's type and record; only the time stamp changes.
    this(source, source.m_record);
  }

  public RvPickPointInfo(IRvSpatialIndexingRecord rec) {
    this(rec, PickTypes.DEFAULT);
  }

  public RvPickPointInfo(Tuple3 pt, PickTypes ePick) {
    // Wraps the bare tuple in a SimpleCoord3D record so it goes through the record constructor.
    this(new IRvSpatialIndexingRecord.SimpleCoord3D(pt), ePick);
  }

  /**
   * Construit le point pickInfo à l'aide des coordonnées rec
   * 
   * @param rec   les coordonnees.
   * @param ePick <span class="en">the type of pick that is being generated</span>
   */
  public RvPickPointInfo(IRvSpatialIndexingRecord rec, PickTypes ePick) {
    // User data, its type, source panel and pick ray stay null here.
    this.m_record = rec;
    this.timeStamp = System.currentTimeMillis();
    this.type = ePick;
  }

  public RvPickPointInfo(RvPickRayParam pickRay, PickTypes ePick) {
    // The cast picks the record constructor, since a bare null would match several two-argument
    // constructors. With no record, getPoint returns null and only the ray is set.
    this((IRvSpatialIndexingRecord) null, ePick);
    this.m_pickRay = pickRay;

  }

  @Override
  public String toString() {
    String descritpion = "RvPickPointInfo : ";

    // Coordinates and id are listed only when the record has coordinates.
    if ( m_record != null && m_record.getCoordsD() != null ) {
      String coordStr = RvUtilJava2D.getStringCoordinatesInfo(m_record.getCoordsD(), null, null);
      descritpion += coordStr + " ; id: " + m_record.getId();
    }
    if ( userDataDetail instanceof RvDEElement deUd ) {
      descritpion += "; userDataDetail: " + deUd.name() + ", of class " + userDataDetail.getClass().getSimpleName();
    }
    if ( userData != null ) {
      descritpion += "; userData: of type " + this.userDataType.toString() + //
      ", of class " + userData.getClass().getSimpleName();
      if ( userData instanceof RvDEElement elem ) {
        descritpion += ", name " + elem.name() + ", id " + elem.id();
      }
    }
    if ( source != null ) {
      descritpion += "; panel: " + source.customName() + ", of class " + source.getClass().getSimpleName();
    }
    return descritpion;
  }

  @Nullable
  public RvDEItem getItem() {
    // Chosen from the runtime class of userData alone, whatever userDataType says. Returns null
    // for any other object.
    if ( this.userData instanceof RvDEItem item ) {
      return item;
    }
    return null;
  }

  //-------------------------------------------------

  /**
   * <span class="en">Sort a list of pick ray point info by ascending distance from a given point.</span>
   * 
   * @param pickInfosOfTypeItem <span class="en">an eventually null or empty list</span>
   * @param fromThisPoint       <span class="en">an eventually null point</span>
   * @return true if successfull
   * 
   */
  public static boolean sortByDistance( //
    @Nullable List<RvPickPointInfo> pickInfosOfTypeItem, Points.Point3d fromThisPoint
  ) {

    // Returns false and leaves the list untouched when there is nothing to sort or no reference
    // point.
    if ( RvUtil.isNullOrEmpty(pickInfosOfTypeItem) || fromThisPoint == null ) {
      return false;
    }
    List<Double> lstDisateCarre = new ArrayList<>();
    List<RvPickPointInfo> lstPictFinal = new ArrayList<>();
    for ( RvPickPointInfo pi : pickInfosOfTypeItem ) {
      // Squared distances give the same order as real distances and avoid a square root.
      double d2Pick = RvUtilGeom.distanceCarree(pi.getPoint(), fromThisPoint);
      int ind = -1;
      // Insertion sort: each info goes before the first stored distance strictly greater than its
      // own. Ties keep input order, so squared distances 4, 1, 4 become 1, 4, 4 with the two 4s in
      // their original order. Cost grows with the square of the list size.
      for ( int i = 0; i < lstDisateCarre.size(); i++ ) {
        double distCarre = lstDisateCarre.get(i);
        if ( d2Pick < distCarre ) {
          ind = i;
          break;
        }
      }
      if ( ind != -1 ) {
        lstPictFinal.add(ind, pi);
        lstDisateCarre.add(ind, d2Pick);
      } else {
        lstPictFinal.add(pi);
        lstDisateCarre.add(d2Pick);
      }
    }
    // The caller's list is refilled in place, so it must be mutable, and every reference to it
    // sees the new order.
    pickInfosOfTypeItem.clear();
    pickInfosOfTypeItem.addAll(lstPictFinal);
    return true;
  }
}
