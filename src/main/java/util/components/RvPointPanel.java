/*
 * Provides a Swing panel that edits a tuple of one to three components (a position, an angle
 * triple, a direction or a pixel) and stores it in a single internal Point3d. It shows one
 * measurement editor per component, and each editor is built with this panel as its property
 * provider. setValue writes the internal point, dispatches a property change, and notifies the
 * registered point consumers through stateChanged unless m_holdEvents is raised. When the type
 * field allows it, a pick button starts picking from the 3D view: picks arrive through
 * onPickedPointCloud, are converted to real coordinates and written with setValue. Enter or a
 * click commits the picked value, and Escape restores the value saved when picking started.
 */
package util.components;

import app.appstate.ISelectable;
import app.appstate.RvAppState;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import object.misc.RvPovItem;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.PM_MeasurementDescriptor;
import properties.RvConstraints;
import properties.RvMeasurementPropertyEditor;
import properties.RvPointPropertyEditor;
import properties.TypeField;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Point2;
import tuples.Points.Point3d;
import tuples.Tuple3;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.sequential.RvPositionSelector;
import util.sequential.RvSequentialSelector;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.Unitless;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelStateManager;

public class RvPointPanel extends JPanel implements ChangeListener, IRvPropertyProvider, IEventConsumer	{

 /** Generated */
 private static final long serialVersionUID = 1L;

 /**
  * Applied to every editor box that createTupleFields creates.
  */
 private final Font normalFont = new Font("Tahoma", Font.PLAIN, 11);

 protected JPanel m_panelParent = null; // parent, if this represents a child panel
 /**
  * Derived in the constructor from the tuple class the type field accepts: 2 for Tuple2d, 3 for
  * Tuple3d, otherwise 1. It sets both the number of layout columns and the number of editor boxes.
  */
 protected final byte m_iDims; // 1, 2 or 3
 /**
  * Always has three slots, but createTupleFields fills only the first m_iDims, so the remaining
  * slots stay null for one- or two-dimensional panels.
  */
 RvMeasurementPropertyEditor[] m_vEditors = new RvMeasurementPropertyEditor[3];

 // internal value variables. Do not use directly!!! The point shall always be real!
 protected final Point3d m_internalPoint;

 /**
  * Created only by addModifiers when hasPickButton is true and null otherwise, which is why
  * refreshEditable checks it before use.
  */
 protected AbstractButton m_btnPickPoint;

 /**
  * Snapshot taken by startPicking. Escape puts it back through restoreValue, while a committed
  * click or Enter sets it to null first, so isPicking turns false.
  */
 protected Tuple3d m_valueBeforePick; // not null means picking, filled at start

 /**
  * Kept in a final field so the same observer instance is passed to observePicking and later to
  * stopObservingPicking; removal only matches when both calls receive one instance.
  */
 protected final Observer m_pickingObserver = (o, a) -> RvPointPanel.this.onPickedPointCloud(o, a);

 /** Notified with the current point whenever the point changes. */
 protected final List<Consumer<Point3d>> m_pointConsumers = new CopyOnWriteArrayList<>();
 /**
  * Read only when createTupleFields builds the editors, so changing it after construction does not
  * affect existing boxes.
  */
 public boolean m_bShowLabels = true;
 /**
  * Starts as true so that no consumer is notified while init builds and seeds the fields; the
  * finally block of setRealPointCoordinates clears it at the end of construction.
  */
 protected AtomicBoolean m_holdEvents = new AtomicBoolean(true); // for temporary disable all events; atomic because one might be tempted to use this to synchronize threads
 // property editing support
 protected final ObservableProperties m_observableProperties = new ObservableProperties();
 /**
  * Built by createMigLayout before any component is added, and passed to each editor through
  * createOneEditBox.
  */
 protected RvConstraints m_constraints;
 protected EditableState m_editable = EditableState.ENABLED;
 protected final TypeField m_typeField;

 protected RvTranslation m_title;

 private RvSelectionListener m_listenerItemSel= null;
 private ISelectable m_selected = null;

 /**
  * Optional hooks set by runAtStart and runAtEnd. startPicking runs the first one before anything
  * else, and stopPicking runs the second one first.
  */
 @Nullable
 private Runnable m_runStartPicking;
 @Nullable
 private Runnable m_runEndPicking;



 /**
  * Returns this so the call can be chained right after construction.
  */
 public RvPointPanel setParent(JPanel parent)
  {
   m_panelParent = parent;
   return this;
  }

 /**
  * Picking is signalled only by a non-null snapshot; there is no separate flag.
  */
 public boolean isPicking()
  {
   if(m_valueBeforePick != null)
    return true;
   return false;
  }

 public TypeField getTypeField()
  {
   return m_typeField;
  }
 public DimensionUniverse getTypeUnit()
  {
   return m_typeField.getDimension();
  }

 public EditableState getEditable()
  {
   return m_editable;
  }
 /**
  * Always false in this class, so in onClickedPointCloud a click during picking always commits the
  * value and ends picking.
  */
 public boolean isSeqSelActive()
  {
   return false;
  }
 /**
  * Only stores the state; call refreshEditable afterwards to enable or disable the components.
  */
 public void setEditable(EditableState editable)
  {
   m_editable=editable;
  }

 @Override
 public String contextDependentType() {
  return "Point Panel" ;
 }

 /**
  * Gives the same answer for every property and context, namely the panel-wide editable state.
  */
 @Override
 public EditableState isPropertyEditable(IProperty prop, Object context)
  {
   return  m_editable ;
  }




 /** Create an editor for a point of the given coordinates. */
 public RvPointPanel(RvTranslation title, boolean showLabels, TypeField typeField, EditableState editable, JPanel panelParent)
  {
   super();
   m_bShowLabels = showLabels;
   m_internalPoint = new Point3d();
   m_editable = editable;

   m_typeField = typeField;
   // Tuple2d is tested first, so a type field that accepts both classes yields two dimensions.
   if(m_typeField.acceptsClass(Tuple2d.class))
    m_iDims=2;
   else if(m_typeField.acceptsClass(Tuple3d.class))
    m_iDims=3;
   else
    m_iDims=1;
   m_panelParent = panelParent;

   m_title = title;
   setTitle(m_title.toString());

   // init runs last because createMigLayout and hasPickButton read m_iDims, m_editable and
   // m_typeField, and createTupleFields reads m_bShowLabels; all of these must already be set.
   init();
  }
 public void init()
  {
   createMigLayout();
   addAllComponents();
   // Seeds the fields with a fixed non-zero point. The finally block of setRealPointCoordinates
   // also releases m_holdEvents here and notifies any point consumers for the first time.
   setRealPointCoordinates(new Point3d(500480.123, 600879.345, 7000.678) );
  }
 protected void createMigLayout()
  {
   // Each component gets a column with a 40px minimum, a 60px preferred width and a share of the
   // width as maximum; for m_iDims 3 the integer division gives "[40px:60px:33%, grow,fill]", and
   // for 2 it gives 50%.
   final String sCol = String.format("[40px:60px:%d%%, grow,fill]", 100/m_iDims);
   StringBuilder sCols = new StringBuilder();
   for(int d = 0; d < m_iDims; d++)
    sCols.append(sCol);
   // Reserves a trailing non-growing column for the pick button, using the same test that
   // addModifiers uses to decide whether the button exists.
   if (hasPickButton()) {
    sCols.append("[shrink]");
   }
   // No insets, horizontal flow, centred content and a single row; the editors address this row as
   // "cell i 0".
   m_constraints = new RvConstraints.Mig("ins 0, flowx, alignx center", sCols.toString(), "[]");

   this.setLayout(m_constraints.construct());
  }
 protected RvMeasurementPropertyEditor createOneEditBox(TypeField typeField, RvConstraints mig, TupleProperty prop)
  {
   // The translated header comes from the type field and the component property, and the panel
   // itself is handed over as the provider of the value.
   PM_MeasurementDescriptor desc = new PM_MeasurementDescriptor(createHeaderString(typeField, prop), prop, this, mig);
   return new RvMeasurementPropertyEditor(desc);
  }
 protected void createTupleFields(TupleProperty[] props)
  {
   // Layout inside one box: a narrow shrinking label column, then a growing field column, with the
   // label right-aligned and vertically centred.
   final RvConstraints migLabelField = new RvConstraints.Mig().gen("insets 0, flowx").horiz("[shrink,5px:10px:10px][15px::, grow, fill]").child("alignx right, aligny center");
   for(int i=0; i<m_iDims;i++)
    {
     // props must hold at least m_iDims entries; addAllComponents supplies either two or three.
     m_vEditors[i] = createOneEditBox(m_typeField, migLabelField, props[i]);
     RvMeasurementPropertyEditor ed = m_vEditors[i];
     ed.setShowLabel(m_bShowLabels);

     // set font
     ed.setFont(normalFont);

     // put them into the panel
     add(ed.getComponent(), "cell " + i + " 0");
    }

  }

 /**
  * Builds a translation key of the form RvPointPanel.<prefix>.<property>. For example, a LENGTH
  * field of DISPLACEMENT3_LITERAL gives "lengthliteral", then "deltalengthliteral", and for X the
  * key RvPointPanel.deltalengthliteral.x.
  */
 private static RvTranslation createHeaderString(TypeField typeField, IProperty prop) {
  String unitPrefix;
  switch (typeField.getDimension()) {
   case LENGTH: {
    unitPrefix = "length";
    if (typeField == TypeField.DISPLACEMENT3_LITERAL || typeField == TypeField.DISPLACEMENT2_LITERAL) {
     unitPrefix += "literal";
    }
    break;
   }
   case ANGLE: {
    unitPrefix = "angle";
    break;
   }
   case NONE: {
    // A dimensionless field is labelled as pixels only for TUPLE2_INT; every other dimensionless
    // field is labelled as a direction.
    if (typeField == TypeField.TUPLE2_INT) {
     unitPrefix = "pixel";
    } else {
     unitPrefix = "dir";
    }
    break;
   }
   default: {
    unitPrefix = "none";
    break;
   }
  }
  // Only the listed 3D displacement and direction fields get the "delta" prefix, which is added in
  // front of the prefix chosen by the switch.
  if ((typeField == TypeField.DISPLACEMENT3) || (typeField == TypeField.DISPLACEMENT3_INVARIANT)
    || (typeField == TypeField.DIRECTION3) || (typeField == TypeField.DIRECTION3_INVARIANT)
    || (typeField == TypeField.DISPLACEMENT3_LITERAL)) {
   unitPrefix = "delta" + unitPrefix;
  }

  // prop.toString() is the enum constant name, because TupleProperty does not override it; it is
  // lower-cased, so THETA becomes "theta".
  String[] header = new String[]{"RvPointPanel", unitPrefix, prop.toString().toLowerCase()};
  return new RvTranslation(String.join(".", header));
 }

 /** Creates the fields in the right order. To be adjusted by descendants. */
 public void addAllComponents()
  {
   // Chooses the component properties from the dimension of the type field; their order decides
   // which coordinate each column edits.
   DimensionUniverse typeUnit = getTypeUnit();
   final TupleProperty[] props;
   if(typeUnit == DimensionUniverse.ANGLE)
    {
     final TupleProperty[] propsAngle = new TupleProperty[] { TupleProperty.THETA, TupleProperty.PHI, TupleProperty.PSI };
     props = propsAngle;
    }
   else if(typeUnit == DimensionUniverse.LENGTH)
    {
     final TupleProperty[] propsPos = new TupleProperty[] { TupleProperty.X, TupleProperty.Y, TupleProperty.Z };
     props = propsPos;
    }
   else if(typeUnit == DimensionUniverse.NONE)
    {
     // This branch supplies only two properties, so createTupleFields needs m_iDims of at most 2
     // here.
     if(getTypeField() == TypeField.TUPLE2_INT)
      {
       final TupleProperty[] propsPos = new TupleProperty[] { TupleProperty.PIXELX, TupleProperty.PIXELY };
       props = propsPos;
      }
     else
      {
       final TupleProperty[] propsPos = new TupleProperty[] { TupleProperty.DIRX, TupleProperty.DIRY, TupleProperty.DIRZ };
       props = propsPos;
      }
    }
   else
      throw new IllegalArgumentException("unhandled type of point : " + typeUnit);
   // Order: editor columns first, then the pick button in the trailing column, then the editable
   // state applied to all of them.
   createTupleFields(props);
   addModifiers();
   refreshEditable();
  }

 public void refreshEditable()
  {
   // Only ENABLED enables the components. Every other state disables them, including a
   // non-read-only state in which hasPickButton still creates a button.
   boolean bEnabled = m_editable == EditableState.ENABLED;
   RvUtilComponent.setEnabledPropagate(this, bEnabled);
   if(m_btnPickPoint != null)
    m_btnPickPoint.setEnabled(bEnabled);
  }

 /**
  * CopyOnWriteArrayList.add always returns true and accepts duplicates, so a consumer registered
  * twice is called twice; removeListener removes one registration at a time.
  */
 public boolean addListener(Consumer<Point3d> consumer) {
  return m_pointConsumers.add(consumer);
 }
 public boolean removeListener(Consumer<Point3d> consumer) {
  return m_pointConsumers.remove(consumer);
 }

 @Override
 public void stateChanged(ChangeEvent evt)
  {
   // The event argument is never read, and internal callers pass null. While events are held,
   // consumers are skipped entirely rather than queued.
   if( !m_holdEvents.get() )
    {
     final Point3d realPointCoordinates = getRealPointCoordinates();
     for(Consumer<Point3d> c : m_pointConsumers)
      c.accept(realPointCoordinates);
    }
  }


 /** Whether this panel is editable and its type field allows picking. */
 public boolean hasPickButton()
  {
   // A read-only panel never gets a button, whatever its type field allows.
   if( (m_editable != EditableState.READ_ONLY) && RvPointPropertyEditor.allowsPicking(m_typeField) )
    return true;
   return false;
  }

 protected void addModifiers()
  {
   if(!hasPickButton())
    return;
   final String iconPath = "icons/properties/";
   List<String> iconStates = ButtonFeatures.createIconStates("pick.png","pick_o.png","pick_b.png");
   // A click on the button only starts picking; the end of picking is handled by key, mouse and
   // pick callbacks.
   final Action clickAction = ButtonFeatures.simpleAction(this::startPicking);
   m_btnPickPoint = ButtonFeatures.createButtonIconsOnly(iconStates, iconPath, new RvTranslation("PM_RvDEItem.ttc.pickPointCloud"), 16, clickAction);
   // Added after the editor boxes, so it lands in the trailing [shrink] column that
   // createMigLayout reserved.
   add(m_btnPickPoint);
  }

 protected void startPicking()
  {

   if(m_runStartPicking != null) {
    m_runStartPicking.run();
   }

   // Snapshot taken after the start hook, so a hook that changes the point is included in the
   // value Escape restores.
   m_valueBeforePick = (Tuple3d) m_internalPoint.clone(); // if picking is cancelled, allows to restore it.

   final JLabel lblTitle =  new JLabel(m_title.toString());
   final Border b =  BorderFactory.createLineBorder(Color.ORANGE, 1);
   // The orange line border, titled with the panel title, marks the panel as picking; stopPicking
   // removes it with setBorder(null).
   TitleBorderComponent border = new TitleBorderComponent(lblTitle, this, b);
   this.setBorder(border);

   // Registers the panel as an event consumer so that Enter and Escape reach consumeKeyEvent; this
   // happens only when an app state exists.
   RvAppState.maybeCurrent().ifPresent( as -> as.pushConsumer(this));
   // The same manager then receives m_pickingObserver for every mouse pick type, and its currently
   // selected item is stored in m_selected.
   RvSelectionManager manSel = RvSelectionManager.getCurrent();


   /** Observe Picking */
   manSel.observePicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);
   
   /** Save current item element in selected status */
   m_selected = manSel.getMySelectedItem();

   this.startSeqSel();
   
  }

 /** Starts a sequential position selection on the selected site structure node and
  * selects that node again when the sequence ends.
  */
 
 public void startSeqSel() {
  /** Save current node in selected status */
  final RvSelectionManager manSel = RvSelectionManager.getCurrent(); 
  // A sequence is started only when a site structure node is selected; otherwise only the picking
  // observer feeds values.
  final RvSiteStructureNode nodeSS = manSel.selectedSiteStructureNode();
  {
   if(nodeSS != null)
    {
     final RvPositionSelector selector = new RvPositionSelector();
     // Runs when the sequence ends. If a common pick point is available it is handled like a
     // click, and in every case the sequence reports SUCCESS.
     final Function<Object, RvSequentialSelector.SequenceResult> callback = (resultSelection) -> {

      // Picking may already have ended through Enter, Escape or an earlier click, so nothing is
      // written in that case.
      if(!isPicking())
       return RvSequentialSelector.SequenceResult.SUCCESS;
      if(!RvUtil.isNullOrEmpty(selector.getSelectedItems()))
       {
        final RvPickPointInfo pMotorCommon = selector.getPointMotorCommon();
        if(pMotorCommon != null )
         {

          onClickedPointCloud(pMotorCommon);
         }
       }
      // Deferred to the Swing event queue so the saved node is selected again after the sequence
      // has finished.
      SwingUtilities.invokeLater(()-> manSel.setSelectedSiteStructureNode(nodeSS));

      return RvSequentialSelector.SequenceResult.SUCCESS;
     };
     manSel.startSequence(selector, null, callback);
    }
  }  
 }

 protected void stopPicking()
  {
   stopPicking(false);
  }
 /**
  * Order: end hook, border removal, observer removal, consumer removal. m_valueBeforePick is left
  * as it is; callers clear it beforehand or restore it.
  */
 protected void stopPicking(boolean bVerbose)
  {
   if(m_runEndPicking != null) {
    m_runEndPicking.run();
   }

   // hide picking borders
   setBorder(null);

   RvSelectionManager.getCurrent().stopObservingPicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);
   RvAppState.maybeCurrent().ifPresent( as -> as.removeConsumer(this));

  }

 /** Method to react on pick events of point clouds as an observer. */
 protected void onPickedPointCloud(Observable source, Object data ) {

  RvPickPointInfo pick;
  // Notifications whose payload is not an RvPickPointInfo are ignored.
  if(!(data instanceof RvPickPointInfo))
   return;
  pick = (RvPickPointInfo) data;
  onPickedPointCloud(pick);
 }

 /** Method to react on pick events of point clouds with the semantic of mouse ANY pick events.*/
 protected boolean onPickedPointCloud(RvPickPointInfo pickMotorCommon)
  {
   // Only click and hover picks are handled; any other type or a null pick returns false without
   // changing the value.
   if(pickMotorCommon == null)
    return false;

   // onClick
   if(pickMotorCommon.type == RvPickPointInfo.PickTypes.MOUSE_CLICK)
     return onClickedPointCloud(pickMotorCommon);

   // onHover
   if(pickMotorCommon.type == RvPickPointInfo.PickTypes.MOUSE_HOVER)
    return onHoverPointCloud(pickMotorCommon);

   return false;
  }



 @Nullable
 public Point3d getHoveredPixel(RvPickPointInfo pickMotorCommon) {
  // Only a pixel pick gives a result: Point2 user data (x, y) becomes the point (x, y, 0). Any
  // other user data gives null.
  if (!isPixelPick(pickMotorCommon)) {
   return null;
  }
  Object data = pickMotorCommon.getUserData();
  if (data instanceof Point2) {
   Point2 pt = (Point2) data;
   Point3d newRealValue = new Point3d(pt.xd(), pt.yd(), 0);
   return newRealValue;
  } else {
   return null;
  }
 }

 /**
  * Returns true for every pixel pick, even when the user data is not a Point2 and nothing is
  * written.
  */
 public boolean hoverPixel(RvPickPointInfo pickMotorCommon) {
  if (!isPixelPick(pickMotorCommon)) {
   return false;
  }
  Object data = pickMotorCommon.getUserData();
  if (data instanceof Point2) {
   Point2 pt = (Point2) data;
   Point3d newRealValue = new Point3d(pt.xd(), pt.yd(), 0);
   this.setValue(TupleProperty.POINT3, newRealValue, true);
  } else {
   // silently ignore
  }
  return true;
 }

 protected final boolean onHoverPointCloud(@Nullable RvPickPointInfo pickMotorCommon)
  {
   // Wraps the pick in a fresh state manager so the state-based overload does the work for both
   // entry points.
   RvPanelStateManager state = new RvPanelStateManager()
                                   .setPickSituationWhenMouseWasPressed(pickMotorCommon)
                                   ;
   return onHoverPointCloud(state);
  }
 /**
  * Method to react on pick events of point clouds that represent the hovering of the mouse over the point cloud.
  **/
 protected boolean onHoverPointCloud(@Nullable RvPanelStateManager state) {
  if(state==null)
    return false;

  // A null result means no point source was available, so the value is left unchanged and false is
  // returned.
  Point3d ptReal = convertPickedPoint(state);
  if (ptReal == null) {
    return false;
  }
  // Written as the whole point with events, so the editors and consumers follow the mouse while
  // hovering.
  return setValue(TupleProperty.POINT3, ptReal, true);
 }

 /** Method to react on pick events of point clouds that represent the mouse click on the point cloud. The pick should
  * be a motorCommon system pick.
  */
 protected final boolean onClickedPointCloud(RvPickPointInfo pickInfo)
  {
   RvPanelStateManager state = new RvPanelStateManager()
                                   .setPickSituationWhenMouseWasPressed(pickInfo)
                                  ;
   return onClickedPointCloud(state);
  }
 protected boolean onClickedPointCloud(RvPanelStateManager state)
  {
   if (state==null)
    return false;
   // Writes the value through the hover path first, so the committed value is the same one hover
   // would show.
   onHoverPointCloud(state); // fires events, too
   RvPickPointInfo pick =  state.getPickingSituationWhenMouseWasPressed();

   // Since isSeqSelActive is false here, the snapshot is dropped and picking ends before the
   // commit is dispatched.
   if(!isSeqSelActive())
    {
     m_valueBeforePick = null; // not needed, commit
     stopPicking();
    }
   // COMMIT is dispatched with true in the old-value slot rather than with a previous point.
   dispatchPropertyChange(IRvPropertyProvider.COMMIT, true);
   // signal to the selection manager that a point cloud was picked by a click.
   RvSelectionManager.getCurrent().pickedCloudRecord(null, pick, RvPickPointInfo.PickTypes.MOUSE_CLICK);
   return true;
  }

 @Nullable
 private Point3d convertPickedPoint(RvPanelStateManager state)
  {
   RvPickPointInfo pick =   state.getPickingSituationWhenMouseWasPressed();

   // Sources are tried in order: pixel pick, the highlighted POV item's centre, then the pick's
   // own point.
   Point3d ptReal = getHoveredPixel(pick);

   if(ptReal == null) {
    RvPovItem povItem = state.highlightedPovItem;
    final Point3d ptMotorCommon;
    if(povItem != null) {
     Point3d ptMotorData = povItem.getCenter().toPoint3d();
     // The item's centre is in its project's data coordinates and is converted to common
     // coordinates through that project.
     ptMotorCommon = povItem.getRelatedProject().getCopyDataToCommon(ptMotorData, false);
    } else {
     ptMotorCommon = pick.getPoint();
    }
    if(ptMotorCommon == null) {
     return null;
    }
    ptReal = toCurrentReal(ptMotorCommon);
   }
   return ptReal;
  }

 public boolean isPixelPick(RvPickPointInfo pick) {
  if ((m_typeField == TypeField.TUPLE2_INT) && (pick.getUserDataType() == RvPickPointInfo.UserDataType.PIXEL_SELECT)) {
   return true;
  }
  return false;
 }

 /** Converts a motor common point to a real point; invariant types are not converted to the current system.
  * @param pt A motor common point, is overwritten by the conversion.
  */
 protected Point3d toCurrentReal(Point3d pt)
  {
   // Invariant types skip the current coordinate system. That branch returns pt itself after
   // passing it to motorToReal, so the conversion there has to happen in place, as the javadoc
   // states.
   if(isInvariant())
    RvTransformations.motorToReal(pt);
   else
    pt = motorCommonToRealSystemCurrent(pt);
   return pt;
  }

 /** Check if the parameter should not be converted to the inner and is thus shown as it is. */
 public boolean isInvariant()
  {
   // All six listed type fields are shown as given; every other type field is converted to the
   // current system.
   switch (m_typeField)
    {
     case POSITION3_INVARIANT :
     case DISPLACEMENT3_INVARIANT:
     case DIRECTION3_INVARIANT:
     case ANGLE3_INVARIANT:
     case TUPLE2_LITERAL :
     case TUPLE2_INT:
      return true;
     default:
      return false;
    }
  }
 /** Internal conversion of the current coordinate system. */
 private Point3d motorCommonToRealSystemCurrent(Point3d pt) {
  // Current coordinate system
  RvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
  // When the matrix is null, the point stays in common coordinates and only the motor-to-real step
  // is applied.
  Matrices.Mat4d matCommonToCurSystem = cs.getCommonToInner();
  if (matCommonToCurSystem!=null) matCommonToCurSystem.transform(pt); // common -> cur system.
  return RvTransformations.motorToReal(pt); // cur system real
 }

 /** Manage events specific to pick events like Enter and Escape. */
 @Override
 public boolean consumeKeyEvent(KeyEvent e)
  {

   switch (e.getKeyCode())
    {
     // Enter keeps the current value by dropping the snapshot before stopping, so isPicking
     // becomes false.
     case KeyEvent.VK_ENTER:
      m_valueBeforePick = null; // not needed, commit
      stopPicking();
      return true; // consumed
     // Escape restores the snapshot, stops picking and aborts the running selection sequence.
     case KeyEvent.VK_ESCAPE:
      abortPicking(true);
      return true; // consumed
     default:
    }
   return false;
  }
 @Override
 public boolean consumeMouseEvent(RvPanelActionHelper.RvPanelMouseEvent e)
  {
   // An event already consumed by another handler is left alone and reported as not handled.
   if(e.isConsumed() )
    return false;
   // While picking, the release is swallowed without any action; the following click event does
   // the work.
   if(e.eventType == RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_RELEASED && isPicking() )
    {
     return e.consume();
    }
   if(e.eventType == RvPanelActionHelper.RvPanelMouseEvent.Type.MOUSE_CLICKED && isPicking() )
    {
     onClickedPointCloud(e.state);
     return e.consume();
    }
   return false;
  }
 protected void abortPicking(boolean bVerbose)
  {
   // The restore must run first, because restoreValue reads m_valueBeforePick and then clears it.
   // When not picking, the snapshot is null, setValue only logs a warning, and the point stays
   // unchanged.
   restoreValue();
   stopPicking(bVerbose);
   RvSelectionManager.getCurrent().abortSequence(true);
  }
 protected void restoreValue()
  {
   setValue(TupleProperty.POINT3, m_valueBeforePick, true);
   m_valueBeforePick = null;
  }
 public void setTitle(String title)
  {
   // A null or empty title removes the border completely instead of showing an empty titled
   // border.
   if(RvUtil.isNullOrEmpty(title))
    setBorder(null);
   else
    setBorder(BorderFactory.createTitledBorder(null, title, TitledBorder.LEADING, TitledBorder.TOP, null, null));
   // Needed because the border insets change the size of the panel.
   revalidate();
  }

 @Override
 public Object getValue(IProperty property) {
  TupleProperty propTuple = property.as(TupleProperty.class);

  // strict units
  double dVal;
  // Whole-tuple properties return a copy of the full point. Components are mapped by position, so
  // X, DIRX, THETA and PIXELX all read x, and so on for y and z.
  switch(propTuple) {
   case POINT3 :
   case ANGLE3 :
   case DIR3 :
    return m_internalPoint.clone();
   case X :
   case DIRX :
   case THETA :
   case PIXELX :
    dVal = m_internalPoint.x;
    break;
   case Y :
   case DIRY :
   case PHI :
   case PIXELY :
    dVal = m_internalPoint.y;
    break;
   case Z :
   case DIRZ :
   case PSI :
    dVal = m_internalPoint.z;
    break;
   default :
    // Any unmatched property, LITERAL3 for example, logs a warning and yields a unitless zero.
    Rvlog.logger.warn("getValue of unknown property: " + property);
    return new RvMeasurement<>(Unitless.SCALAR, 0);
  }
  
  // The stored number is converted into the user unit that belongs to the component property.
  return RvUtilUnits.motorToUser(propTuple, dVal);
 }
 @Override
 public boolean setValue(IProperty prop, Object newRealValue, boolean bFireEvent)
  {
   TupleProperty propPoint = prop.as(TupleProperty.class);
   // A property that cannot be viewed as a TupleProperty is rejected with an error and false.
   if(propPoint == null)
    {
     Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
     return false;
    }
   switch(propPoint)
    {
     case POINT3:
     case ANGLE3:
     case DIR3 :
      // prev is read before the write so that listeners receive the old point.
      // setRealPointCoordinates releases the hold itself in its finally block and notifies
      // consumers there, so the whole point produces one notification.
      if( newRealValue instanceof Tuple3) {
       Tuple3 prev = (Tuple3) getValue(prop);
       Tuple3 p = (Tuple3) newRealValue;
       m_holdEvents.set(true);
       setRealPointCoordinates(p);
       m_holdEvents.set(false);
       dispatchPropertyChange(prop, prev);
      }
      else {
       Rvlog.logger.warn(MessageFormat.format("point measurement wants a Point3d, was given {0}", prop.getClass().getSimpleName()));
      }
      break;
     case X :
     case Y :
     case Z :
     case DIRX :
     case DIRY :
     case DIRZ :
     case THETA :
     case PHI :
     case PSI : {
      // A NaN from checkValueForDouble means the value was rejected, and the point is left
      // untouched.
      double v = checkValueForDouble(newRealValue, prop);
      if (Double.isNaN(v)) {
       return false;
      }
      RvMeasurement<IRvUnit> prev = (RvMeasurement) getValue(prop);
      if ((prop == TupleProperty.X) || (prop == TupleProperty.DIRX) || (prop == TupleProperty.THETA) || (prop == TupleProperty.PIXELX)) {
       m_internalPoint.setX(v);
      } else if ((prop == TupleProperty.Y) || (prop == TupleProperty.DIRY) || (prop == TupleProperty.PHI) || (prop == TupleProperty.PIXELY)) {
       m_internalPoint.setY(v);
      } else {
       m_internalPoint.setZ(v);
      }
      // The property change is dispatched for every component, but consumers are notified only
      // when events are not held. This lets a batch in setRealPointCoordinates end with a single
      // stateChanged.
      dispatchPropertyChange(prop, prev);
      if (!m_holdEvents.get()) {
       // event should be fired
       stateChanged(null);
      }
     } break;
     // Pixel components write only x or y; the z branch cannot be reached from these two cases.
     case PIXELX:
     case PIXELY: {
      double v = checkValueForDouble(newRealValue, prop);
      if (Double.isNaN(v)) {
       return false;
      }
      RvMeasurement<IRvUnit> prev = (RvMeasurement) getValue(prop);
      if (prop == TupleProperty.PIXELX) {
       m_internalPoint.setX(v);
      } else if (prop == TupleProperty.PIXELY) {
       m_internalPoint.setY(v);
      } else {
       m_internalPoint.setZ(v);
      }
      dispatchPropertyChange(prop, prev);
      if (!m_holdEvents.get()) {
       // event should be fired
       stateChanged(null);
      }
      break;
     }
     default:
      Rvlog.logger.warn(MessageFormat.format("unknown point measurement property : {0}", prop));
      return false;
    }
   return true;
  }

 /**
  * Returns NaN to signal rejection, which callers test with Double.isNaN; a Number that is itself
  * NaN is therefore rejected as well.
  */
 private double checkValueForDouble(Object newValue, IProperty property) {
  DimensionUniverse typeUnit = getTypeUnit();
  if (newValue == null) {
   Rvlog.logger.error(MessageFormat.format("trying to set incompatible types for point measurement({0}) : null instead of {1} or Number", property, typeUnit));
   return Double.NaN;
  }
  if(newValue instanceof RvMeasurement) {
   RvMeasurement<IRvUnit> measurement = (RvMeasurement) newValue;
   // A measurement of the panel's dimension is converted to that dimension's default unit, so
   // stored values are always in the default unit; a measurement of another dimension is logged
   // and rejected.
   if (measurement.is(typeUnit)) {
    return measurement.convertTo(typeUnit.getDefault()).doubleValue();
   } else {
    Rvlog.logger.error(MessageFormat.format("trying to set incompatible types for point measurement({0}) : {1} instead of {2}", property, measurement.getDimension(), typeUnit));
   }
  } else if( (newValue instanceof Number) ) {
   // A plain Number is taken as is, with no unit conversion.
   return ((Number)newValue).doubleValue();
  }
  Rvlog.logger.error(MessageFormat.format("trying to set not measurable value for point measurement({0}) : {1} instead of {2}", property, newValue.getClass().getSimpleName(), typeUnit));
  return Double.NaN;
 }


 /**
  * Shares the monitor with setRealPointCoordinates, so a read cannot interleave with that method's
  * batch of writes.
  */
 public synchronized Point3d getRealPointCoordinates() {
  return (Point3d) m_internalPoint.clone();
 }
 @Override
 public void observeProperty(IProperty property, Observer observer) {
  m_observableProperties.observeProperty(property, observer);
 }
 @Override
 public void stopObservingParameter(IProperty property, Observer observer) {
  m_observableProperties.stopObservingParameter(property, observer);
 }

 @Override
 public void dispatchPropertyChange(IProperty property, Object oldValue)
  {
   m_observableProperties.dispatchPropertyChange(property, oldValue);
  }

 /** Sets m_internalPoint from the given point, per coordinate of the panel's dimension; null sets the origin.
  * Change events are held back until all coordinates are set.
  * @param ptFromProvider A point, not restricted to reals.
  **/
 synchronized public void setRealPointCoordinates(Tuple3 ptFromProvider)
  {
   // try/finally guarantees that the hold is released and consumers are notified even when one of
   // the writes throws.
   try
    {
     m_holdEvents.set(true);
     // A null point sets the origin instead of failing.
     if(ptFromProvider == null)
      ptFromProvider = new Point3d(0.0, 0.0, 0.0);
     DimensionUniverse typeUnit = getTypeUnit();
     if (typeUnit == DimensionUniverse.LENGTH) {
      setValue(TupleProperty.X, ptFromProvider.xd(), false);
      setValue(TupleProperty.Y, ptFromProvider.yd(), false);
      setValue(TupleProperty.Z, ptFromProvider.zd(), false);
     } else if (typeUnit == DimensionUniverse.NONE) {
      setValue(TupleProperty.DIRX, ptFromProvider.xd(), false);
      setValue(TupleProperty.DIRY, ptFromProvider.yd(), false);
      setValue(TupleProperty.DIRZ, ptFromProvider.zd(), false);
      setValue(TupleProperty.PIXELX, ptFromProvider.xd(), false);
      setValue(TupleProperty.PIXELY, ptFromProvider.yd(), false);
     } else {
      // Any dimension other than LENGTH and NONE is treated as angles.
      setValue(TupleProperty.THETA, ptFromProvider.xd(), false);
      setValue(TupleProperty.PHI, ptFromProvider.yd(), false);
      setValue(TupleProperty.PSI, ptFromProvider.zd(), false);
     }
    }
   finally
    {
     m_holdEvents.set(false);
     stateChanged(null);
    }
  }

 @Override
 public Stream<IProperty> getAllPropertiesStream()
  {
   // Lists all fifteen constants, whatever the panel's dimension or type field.
   return Stream.of(TupleProperty.values());
  }

 /**
  * Replaces any earlier hook; passing null removes it.
  */
 public void runAtStart(@Nullable Runnable r)
  {
   m_runStartPicking = r;
  }
 public void runAtEnd(@Nullable Runnable r)
  {
   m_runEndPicking = r;
  }

 /**
  * Each component or whole-tuple property carries its own type field. Only the two pixel
  * properties also carry a unit, Unitless.INTEGER; all others have a null unit.
  */
 public enum TupleProperty implements IProperty
  {
   POINT3(TypeField.POSITION3),
   ANGLE3(TypeField.ANGLE3),
   DIR3(TypeField.DIRECTION3),
   LITERAL3(TypeField.TUPLE3_LITERAL),
   X(TypeField.LENGTH),
   Y(TypeField.LENGTH),
   Z(TypeField.LENGTH),
   DIRX(TypeField.SCALE),
   DIRY(TypeField.SCALE),
   DIRZ(TypeField.SCALE),
   THETA(TypeField.ANGLE),
   PHI(TypeField.ANGLE),
   PSI(TypeField.ANGLE),
   PIXELX(TypeField.INTEGER, Unitless.INTEGER),
   PIXELY(TypeField.INTEGER, Unitless.INTEGER);

   private final TypeField m_typeField;
   private final IRvUnit m_unit;

   /**
    * Delegates with a null unit, which getUnit then returns.
    */
   TupleProperty(TypeField typeField) {
    this(typeField, null);
   }
   TupleProperty(TypeField typeField, IRvUnit unit) {
    m_typeField = typeField;
    m_unit = unit;
   }

   @Override
   public TypeField getTypeField() {
    return m_typeField;
   }
   IRvUnit getUnit() {
    return m_unit;
   }
  }



}
