/*
 * Models one animated step of a 4D scenario. It ties an animated object to a kinematic, places
 * that step in time from its parent's top-chrono anchor, its predecessors and a start offset, and
 * moves the object as playback time advances. updateScenarioElement recomputes the dates whenever
 * the offset changes; the planning panel calls compile to store the row position, then the
 * drawSelect methods paint the name cell, the activity bar and co-activity bars and report hover
 * and clicks through the shared selection context. During playback, moveTo asks getMatrixToApply
 * for the motion since the start and applies it relative to stored reference properties, while
 * time-windowed hook and visibility lists switch parent attachment and drawing. writeBinary and
 * readBinary store the same fields in the same order, with sections gated by a format version
 * string.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructureNode;

import event.RvContextMenuEvent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import planning.RvMy4D;
import planning.RvMy4DPlanning.My4DPlanningSetting;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.RvPanelTaskPlanning.RvPlanningDisplayGranularity;
import planning.helper.AnimationCapacity;
import planning.helper.IRvTopChrono;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.ObjectTimed;
import planning.helper.PivotObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import ui.edition.RvManipulator;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.gen.RvPanel;

/**
 * Elements sort by start date through compareTo, so sorted lists put earlier elements first; an
 * element whose start date is missing compares as equal to any other.
 */
public class My4DynScenarioElement extends My4DynElement implements Comparable<My4DynScenarioElement>
{

	/**
	 * Time step between consecutive compiled matrices: updateWithCompiledMatrices divides the
	 * elapsed milliseconds since the scenario start by this value to get a list index, so 37 ms
	 * elapsed selects index 3.
	 */
	public static final long deltaTimeMilli = 10;

	/**
	 * Replay needs both a non-null list and this flag; the flag only turns true through
	 * setCompiled, and resetCompiledMatrices clears both together.
	 */
	private boolean m_isCompiled = false;
	private List<Mat4f> m_compiledMatrices = null;

	/**
	 * The runtime type of this object decides how moveTo, animableObjectCapabilityReadOnly,
	 * displayOrNotObject and writeBinary treat it (single item, group, panel, node or other
	 * element).
	 */
	private IRvElement4D				m_transformableItem;				// animated object
	public IRvElement4D 				getTransformableItem() { return m_transformableItem; }
	public void 						setTransformableItem(IRvElement4D transformItem) { m_transformableItem = transformItem; }
	/**
	 * Gives an empty string rather than null when no object is attached, so the reflected column
	 * always has text.
	 */
	@Reflect
	public String						getTransformableItemName()
	{
		return ( m_transformableItem != null ? m_transformableItem.name() : "");
	}
	/**
	 * Filled only by readBinary and left at -1 until a file is read; the object itself is not
	 * resolved here.
	 */
	private long m_transformableItemId = -1;
	public long 						getTransformableItemId() { return m_transformableItemId; }
	/**
	 * Read only from v1.3 and v1.4 files, using the codes writeBinary emits: 0 item, 1 group, 2
	 * panel, -1 anything else.
	 */
	private long m_transformableItemType = -1;
	public long 						getTransformableItemType() { return m_transformableItemType; }

	/**
	 * Icon key for the reflected type column, chosen only by the move-conflict flag set through
	 * setMoveConflictFlag.
	 */
	@Reflect
	public String type() {
		if (m_bMoveConflictFlag)
			return "ICON_HAS_COACTIVITY";
		else
			return "ICON_HAS_NO_COACTIVITY";
	}

	private My4DynKinematic				m_kinematic = null;					// kinematic to apply on the animated object
	public My4DynKinematic 				getKinematic() { return m_kinematic; }
	public void 						setKinematic(My4DynKinematic kinematic) { m_kinematic = kinematic; }
	/**
	 * Empty string when no kinematic is attached, as for the object name.
	 */
	@Reflect
	public String						getKinematicName()
	{
		return ( m_kinematic != null ? m_kinematic.getName() : "");
	}
	/**
	 * Kinematic id read from file; -1 both before reading and when the writer had no kinematic to
	 * store.
	 */
	private int m_kinematicId = -1;
	public int 						getKinematicId() { return m_kinematicId; }

	/**
	 * Elements currently hooked onto this one; children add and remove themselves during hook
	 * updates, and the getter hands out the live list.
	 */
	private ArrayList<My4DynScenarioElement>	m_childrenKinematicHook = new ArrayList<>();
	public ArrayList<My4DynScenarioElement> 	getChildrenKinematicHook() { return m_childrenKinematicHook; }
	private My4DynScenarioElement							m_parentKinematicHook = null;
	/**
	 * Removes this element from the old parent's child list before storing the new parent, but
	 * does not add it to the new parent's list; callers that need the child registered must add it
	 * themselves.
	 */
	public void 									setParentKinematicHook(My4DynScenarioElement parentKinematicHook)
	{
		if(( m_parentKinematicHook != null ) && ( m_parentKinematicHook.getChildrenKinematicHook() != null ))
			m_parentKinematicHook.getChildrenKinematicHook().remove( this );
		m_parentKinematicHook = parentKinematicHook;
	}
	/**
	 * Matrices captured when a hook starts or ends; the hooked composition multiplies by their
	 * inverses to cancel motion already done, and a null value means there is nothing to cancel.
	 */
	private Mat4d		m_saveParentMatrixBeforeHooking = null;
	public void 	setSaveParentMatrixBeforeHooking(Mat4d mtx) { m_saveParentMatrixBeforeHooking = mtx; }
	private Mat4d		m_saveChildMatrixBeforeHooking = null;
	public void 	setSaveChildMatrixBeforeHooking(Mat4d mtx) { m_saveChildMatrixBeforeHooking = mtx; }
	private Mat4d		m_saveChildMatrixAfterHooking = null;
	public void 	setSaveChildMatrixAfterHooking(Mat4d mtx) { m_saveChildMatrixAfterHooking = mtx; }
	/**
	 * Hook active at the current playback time, or null; most hooked branches of the matrix code
	 * test it first.
	 */
	private KinematicHookObjectTimed		 			m_currentParentHook = null;
	public void 									setCurrentParentHook(KinematicHookObjectTimed hook)
	{
		m_currentParentHook = hook;
	}
	private ArrayList<KinematicHookObjectTimed> 	m_hookTemporalList = new ArrayList<KinematicHookObjectTimed>();
	public ArrayList<KinematicHookObjectTimed> 		getHookTemporalList() { return m_hookTemporalList; }
	/**
	 * Linear search by hook id that returns the first match, or null when no hook carries that id;
	 * every hook in the list must have a non-null id.
	 */
	public KinematicHookObjectTimed getHookElementById(String id)
	{
		for(KinematicHookObjectTimed hook : m_hookTemporalList) {
			if(hook.getId().equals(id)) {
				return hook;
			}
		}
		return null;
	}

	/**
	 * Time windows during which the animated object is hidden; an empty list keeps it visible at
	 * all times.
	 */
	private ArrayList<ObjectTimed> m_objectVisualizationTimeList = new ArrayList<>();
	public ArrayList<ObjectTimed> getObjectVisualizationTimeList() { return m_objectVisualizationTimeList; }

	private ArrayList<PivotObjectTimed>	m_pivotObjectTimedList = new ArrayList<>();   // list des pivots à afficher pendant la sequence animation
	public ArrayList<PivotObjectTimed> getPivotObjectTimedList() { return m_pivotObjectTimedList; }

	/**
	 * Last visibility pushed to the object, kept so displayOrNotObject calls setDrawnAll only when
	 * the state changes.
	 */
	private boolean								m_isObjectVisible = true;

	@Reflect
	public String getTopChronoAnchorName()
	{
		return "";
	}

	/**
	 * Recomputes the end date on every call as start plus compiled kinematic duration, overwriting
	 * whatever m_endDate held. With no start date the base is 0, and with no kinematic the end
	 * equals the start; a start at 10 000 ms with a 4 000 ms kinematic gives 14 000 ms.
	 */
	@Override
	public Calendar getEndDate()
	{
		long kinematicDuration = (m_kinematic != null ? m_kinematic.compileKinematicDuration() : 0);
		long startTimeInMillis = (m_startDate != null ? m_startDate.getTimeInMillis() : 0);
		m_endDate.setTimeInMillis( startTimeInMillis + kinematicDuration );
		return m_endDate;
	}

	private long m_startDeltaTime = 0; // offset of this scenario from start of sequence (for the moment, "sequence" means "parent topChronoAnchor")

	public long getStartDeltaTime() {
		return m_startDeltaTime;
	}

	/**
	 * Each change of the offset triggers updateScenarioElement, so the dates follow immediately
	 * when a parent anchor exists.
	 */
	public void setStartDeltaTime(long topChrono) {
		m_startDeltaTime = topChrono;
		updateScenarioElement();
	}

	/**
	 * Adds a signed amount to the offset, so 5 000 followed by -2 000 leaves the offset 3 000 ms
	 * larger than before.
	 */
	public void addValueToStartDeltaTime(long topChrono) {
		m_startDeltaTime += topChrono;
		updateScenarioElement();
	}

	/**
	 * Human-readable form of the offset, built by the same helper the popup uses.
	 */
	public String getTopChrono() {
		return RvMy4DHelper.getDurationSmartString(m_startDeltaTime);
	}

	/**
	 * Stores the pose relative to the parent's stage and immediately rebuilds the absolute initial
	 * position from it.
	 */
	public void setInitialPositionIntrinsec( Mat4f initialPosition )
	{
		m_initialPositionIntrinsecOnStage = initialPosition;
		computeInitialPosition();
	}
	
	/**
	 * Absolute initial position is the parent's initial position multiplied by the intrinsic one,
	 * or identity times it when there is no parent. The parent matrix is copied first because mul
	 * works in place, and without an intrinsic matrix the result is just the parent's position.
	 */
	public void computeInitialPosition() {
		m_initialPosition = ( m_parent != null ? new Mat4f(m_parent.getInitialPosition()) : RvMatrixTransformation.createIdentityMatrix_4f()); // matrice initiale exprimée dans l'univers global
		if( m_initialPositionIntrinsecOnStage != null )
		{
			m_initialPosition.mul( m_initialPositionIntrinsecOnStage );
		}
	}

	public IRvTopChrono getParentTopChronoAnchor() {
		return (m_parent != null ? m_parent.getTopChronoAnchor() : null);
	}

	/**
	 * Set from outside by conflict detection; it drives both the reflected icon key and the icon
	 * drawn in the name cell.
	 */
	private boolean m_bMoveConflictFlag = false;
	private RvConfigurationManager m_initialReference;

	public void setMoveConflictFlag(boolean bMoveConflictFlag) {
		m_bMoveConflictFlag = bMoveConflictFlag;
	}

	/**
	 * Stores the reference properties directly, replacing anything setInitialReference,
	 * keepTransformableReference or applySetting_NEW stored before.
	 */
	public void setInitialReference_DUM(RvConfigurationManager initialReference) {
		m_initialReference = initialReference;
	}

	public RvConfigurationManager getInitialReference() {
		return m_initialReference;
	}

	/**
	 * readBinary fills the first three rows of this matrix and forces the last row to 0,0,0,1;
	 * setInitialReference builds the reference properties from it.
	 */
	private Mat4f m_initialReferenceMtx = new Mat4f(); // matrice pour aider à récupérer le reference à l'origine

	private Mat4f m_matFromRefToStart = RvMatrixTransformation.createIdentityMatrix_4f(); // matrice de déplacement à appliquer au transformableItem afin d'être au Start (relatif à son repère d'origine = Reference file)

	/**
	 * Keeps the caller's matrix object itself, so later changes to that matrix show up in moveTo.
	 */
	public void setMatFromRefToStartPos( @NotNull Mat4f matFromRefToStartPos )
	{
		m_matFromRefToStart = matFromRefToStartPos;
	}

	public Mat4f getMatFromRefToStartPos()
	{
		return m_matFromRefToStart;
	}

	/**
	 * Double-precision copy of the start offset, or null when the field holds null.
	 */
	public Mat4d getMatFromRefToStartPos_4d()
	{
		return (m_matFromRefToStart == null) ? null : new Mat4d( (m_matFromRefToStart));
	}

	/**
	 * Reference properties used by the pivot-hook and compiled-replay paths; hook changes refresh
	 * it from the object's current properties.
	 */
	private RvConfigurationManager m_currentReference;

	public void setCurrentReference(RvConfigurationManager ref)
	{
		m_currentReference = ref;
	}

	/**
	 * Builds the initial reference from m_initialReferenceMtx. For an RvDEElement, the origin
	 * (0,0,0) is transformed by that matrix to get the absolute start point, and the element's
	 * current properties are moved there to form the reference. Any other object gets a fresh
	 * configuration holding the matrix under the MATRIX key.
	 */
	public void setInitialReference()
	{
		if( m_initialReferenceMtx == null )
			return;

		Rvlog.logger.debug("setInitialReference");

		IRvElement4D element = getTransformableItem();
		if (element instanceof RvDEElement elem)
		{
			RvDEElement deElement = (RvDEElement) element;
			Point3f absoluteStartPosition = new Point3f();
			m_initialReferenceMtx.transform(absoluteStartPosition);
			m_initialReference = elem.moveReferencePropertiesTo(deElement.getCurrentProperties(), absoluteStartPosition);
		}
		else
		{
			m_initialReference = new RvConfigurationManager();
			m_initialReference.setConfigurationItem("MATRIX", m_initialReferenceMtx);
		}
	}

	/**
	 * Extracts an absolute matrix from reference properties. Items and panels keep it directly
	 * under MATRIX, while other objects hold one sub-configuration per member and only the first
	 * entry's MATRIX is used, with an error logged when there are several. The result is a copy,
	 * or null for null properties or an empty set; entries of another type make the casts throw
	 * ClassCastException.
	 */
	@Deprecated
	public static Mat4f getAbsoluteMtx_NOT_WORKING_ON_GROUP(RvConfigurationManager currentProperties, IRvElement4D transformableItem) {
		if (currentProperties == null)
			return null;
		Mat4f childAbsoluteMtx = null;
		if ((transformableItem instanceof RvDEItem) || (transformableItem instanceof RvPanel)) {
			childAbsoluteMtx = new Mat4f((Mat4f) currentProperties.getConfigurationItem("MATRIX"));
		}
		else
		{
			Set<Entry<Object, Object>> set = currentProperties.getiterableSet();
			if (set.size() > 1)
				Rvlog.logger.error("getMatrixToApply: More than 1 element in the group");
			Iterator<Entry<Object, Object>> iterator = set.iterator();
			// seule la matrice du premier item du groupe est prise en compte
			if( iterator.hasNext())
			{
				Entry<Object, Object> entry = iterator.next();
				Object value = entry.getValue();
				RvConfigurationManager ref = (RvConfigurationManager) value;
				childAbsoluteMtx = new Mat4f((Mat4f) ref.getConfigurationItem("MATRIX"));				
			}
			
		}
		return childAbsoluteMtx;
	}

	/**
	 * One-element array so kinematic sampling can write back whether playback is still inside the
	 * animation; every matrix computation of this element shares it, including calls made on
	 * behalf of hooked children.
	 */
	private boolean m_insideKineFlag[] = new boolean[1]; //permet de connaitre si kinematic animation est en train de se terminer ou pas

	// attribut pivot interne
	private RvPivot m_pivotInner = new RvPivot();
	/**
	 * The field starts as a new RvPivot, so hasPivot reports true unless null is stored here.
	 */
	public void setPivotInner( @NotNull RvPivot rvPivot)
	{
		m_pivotInner = rvPivot;
	}

	public boolean hasPivot() {
		if(m_pivotInner != null)
			return true;
		return false;
	}
	
	@Reflect
	public String getRvPivotString()
	{
		return  ( m_pivotInner != null ? m_pivotInner.getName() : "");
	}

	/**
	 * Gives a fresh point so callers may modify it, or the origin when no pivot is set; the pivot
	 * position is taken relative to the animated object.
	 */
	public Point3d getRotationCenterInner() {
		if( m_pivotInner == null )
			return new Point3d();
		return new Point3d(m_pivotInner.getPositionInner(m_transformableItem));
	}

	// Driving Capacities
	private AnimationCapacity m_drivingCapaticities = new AnimationCapacity();
	/**
	 * Read and written as a section of v1.2 to v1.4 files; the object is created with the element
	 * and never replaced here.
	 */
	public AnimationCapacity getDrivingCapacities() { return m_drivingCapaticities; }

	// Constructeur

	public My4DynScenarioElement(My4DynElement parent)
	{
		// The parent must be non-null because its planning setting is read before anything else.
		super(parent, parent.getPlanningSetting());
		m_insideKineFlag[0] = false;
	}

	/**
	 * Recomputes dates from the parent anchor, and does nothing without one. Kinematic offsets are
	 * recompiled and compiled matrices dropped because the recorded timing may no longer match.
	 * With no predecessors the start is the anchor start plus the offset; otherwise it is the
	 * latest predecessor end plus the offset, so predecessors ending at 60 000 ms with a 5 000 ms
	 * offset give a start at 65 000 ms. The resulting dates and duration are then saved as the
	 * originals.
	 */
	public void updateScenarioElement()
	{
		if( getParentTopChronoAnchor() == null )
			return;

		compilekinematicSetting();  // update offsets
		resetCompiledMatrices();    // m_compiledMatrices = null, mise à jour lors du compile

		// calcul de la date de départ
		Calendar startDate = getStartDate();
		if( m_predecessor.size() == 0 )
			startDate.setTimeInMillis(getParentTopChronoAnchor().getStartDate().getTimeInMillis() + getStartDeltaTime());
		else
			startDate.setTimeInMillis(getAllPredecessorEndDate().getTimeInMillis() + getStartDeltaTime());

		// date de fin et durée
		My4DynKinematic kinematic = getKinematic();
		if( kinematic != null )
			getEndDate().setTimeInMillis( getAllPredecessorEndDate().getTimeInMillis() + getStartDeltaTime() + kinematic.compileKinematicDuration() ); // la durée de la cinématique est donnée par kinematic.compileKinematicDuration()
		long duration = getDurationMillisecond();
		// Captured after recomputation, so the originals reflect the current offset and kinematic.
		setOriginalStartDate(getStartDate());
		setOriginalEndDate(getEndDate());
		setOriginalDuration(getDurationMillisecond());
	}

	/*
	 *  Mémorise la position verticale d'affichage.
	 */
	@Override
	public boolean compile(int posY)
	{
		// Only the row's top coordinate is stored, for the drawSelect methods to use; the result
		// is always true.
		m_posY = posY;
		return true;
	}

	/**
	 * Checks this element's dates against its parent anchor and clears earlier messages first so
	 * they do not accumulate. Only anchors of type 0 are checked, and a missing anchor or another
	 * type returns false. Starting before the anchor start, or ending after its end, each log a
	 * message and make the result true; both can apply at once.
	 */
	public boolean isScenarioElementOutOfTaskDate()
	{
		boolean error = false;
		m_messageManager.clear();

		if (getParentTopChronoAnchor() == null)
			return false;

		if (m_parent.getTopChronoAnchorType() == 0)
		{
			// Elements scénario hors scenario Planning coactivité
			boolean bElementLeftOutOfTaskDate = false;
			if ((m_startDate!= null ) && (getParentTopChronoAnchor() != null))
			{
				bElementLeftOutOfTaskDate = (m_startDate.compareTo(getParentTopChronoAnchor().getStartDate()) < 0);
			}
			boolean bElementRightOutOfTaskDate = false;
			if ((getEndDate()!= null ) && (getParentTopChronoAnchor() != null))
			{
				bElementRightOutOfTaskDate = (getEndDate().compareTo(getParentTopChronoAnchor().getEndDate()) > 0);
			}
			if (bElementLeftOutOfTaskDate)
			{
				// Dates in the message use day.month.year and 24-hour time to the second.
				String msgStr = "Le scénario élément commence avant la date de début de la tâche qui lui est assignée: " + "date de début du scénario Element = " + RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm:ss") + ", date de début de la tâche = " + RvUtilDate.getDateTimeString( getParentTopChronoAnchor().getStartDate().getTime(), "dd.MM.yyyy HH:mm:ss" );
				m_messageManager.logMessage("SCENARIO ELEMENT LEFT OUT OF TASK DATE", msgStr);
				error = true;
			}
			if (bElementRightOutOfTaskDate)
			{
				String msgStr = "Le scénario élément fini après la date de fin de la tâche qui lui est assignée: " + "date de fin du scénario Element = " + RvUtilDate.getDateTimeString(getEndDate().getTime(), "dd.MM.yyyy HH:mm:ss") + ", date de fin de la tâche = " + RvUtilDate.getDateTimeString( getParentTopChronoAnchor().getEndDate().getTime(), "dd.MM.yyyy HH:mm:ss" );
				m_messageManager.logMessage("SCENARIO ELEMENT RIGHT OUT OF TASK DATE", msgStr);
				error = true;
			}
		}
		return error;
	}

	/**
	 * Draws or hit-tests the name cell; with bDraw false only hover detection runs. A hover
	 * records this element as hovered in the shared context and a left click selects it. The name
	 * colour is orange when dirty, otherwise red when errors exist, otherwise black, and the dirty
	 * check wins when both apply.
	 */
	@Override
	public boolean drawSelectNameSection(boolean bDraw,
										 Point2f mousePosition,
										 Graphics2D g2D,
										 Calendar dateStart,
										 RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
										 RvMy4DynScenarioPlanningSelectionContext selectionContext,
										 int width
										 )
	{
		if( getPlanningSetting() == null )
			return false;

		boolean bSomethingIsHovered = false;
		Paint hedgePaint;
		hedgePaint = new Color(0,0,200);
		Stroke fillStroke = null;
		Stroke hedgeStroke = new BasicStroke(2.0f);
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();

		My4DPlanningSetting settings = getPlanningSetting();
		int lineHeight = settings.m_activityLineSize;
		int verticalHeader = settings.m_verticalHeader;
		Paint activityFillPaint = new Color(255,255,255);

		Color namePaint = new Color(0,0,0);
		if (m_bDirty)
			namePaint = new Color(200,100,0);
		else if (hasErrors())
			namePaint = new Color(255,0,0);
		else
			namePaint = new Color(0,0,0);

		int activityDisplayOffset = 30;

		// A selected row gets a grey background instead of white.
		if( selectionContext.m_selectedMy4DynElt == this )
			activityFillPaint = ( m_bIsMy4Data ? new Color(200,200,200) : new Color(200,200,200));

		// dessin de la section de sélection : le rectangle

		if( RvUtilJava2D.drawSelectRectangle(bDraw,
							mousePosition,
							g2D,
							new Point2d(activityDisplayOffset, m_posY),
							verticalHeader - activityDisplayOffset,
							lineHeight,
							RvAppState.DrawingStyle.FILLED,
							activityFillPaint,
							hedgePaint,
							fillStroke,
							hedgeStroke,
							fillComposite,
							hedgeComposite
							) )
		{
			bSomethingIsHovered = true;
			selectionContext.m_hoveredScenarioElementNode = this;
			if( (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED) && (selectionContext.m_mouseButton == MouseEvent.BUTTON1) )
			{
				selectionContext.m_selectedMy4DynElt = this;
			}
		}

		// dessin de la section de sélection : les composants graphiques

		int scenarioDisplayOffset = 0; // décalage pour les images warning/erreurs
		if( bDraw )
		{
			String filename = "";

			int widthIcone = settings.m_iconeSize;
			int heightIcone = widthIcone;

			// The co-activity icon is keyed only when a parent anchor exists; without one the key
			// is empty. Inside an active parent scenario the icon and name shift right by 30 px to
			// leave room.
			String key = "IMG_HAS_NO_COACTIVITY";
			int displayOffset = 0;
			if (getParentTopChronoAnchor() == null) {
				key = "";
			}
			else {
				if (m_bMoveConflictFlag)
					key = "IMG_HAS_COACTIVITY";
				else
					key = "IMG_HAS_NO_COACTIVITY";
				// on tient compte du statut des elements enfant
				// voir si on se trouve dans un actif ou un vérouillé
				My4DynScenario scenarioParent = (My4DynScenario) m_parent;
				if( scenarioParent.getActifStatut())
				{
					scenarioDisplayOffset = 30; // décalage pour laisser de la place à l'icone
				}
			}

			BufferedImage bufVignette = ( key != null ? RvMy4D.getBufferedImage(key) : null );
			if (bufVignette != null)
				g2D.drawImage(bufVignette,
						scenarioDisplayOffset + displayOffset, (int)(m_posY + 0.5*lineHeight - 0.5*widthIcone), widthIcone, heightIcone, null);

			//Dessin du nom
			String activityText = m_name + "";
			Font font = new Font("Arial", Font.PLAIN, 14 );
			float height = RvUtilJava2D.getHeightTextLayout(g2D, activityText, font);
			// The text baseline sits at row centre plus half the text height, which centres the
			// text vertically; it starts 30 px after the icon offset.
			RvUtilJava2D.drawTextLayout	(g2D,
					activityText,
					new Point2d( scenarioDisplayOffset + displayOffset + activityDisplayOffset, m_posY + 0.5*lineHeight + 0.5*height ),
					font,
					false,
					namePaint,
					namePaint,
					2.0f,
					0.5f,
					identity
			 );
		}
		return bSomethingIsHovered;
	}


	/**
	 * Draw a planning activity element and select it when it is clicked.
	 */
	@Override
	public boolean drawSelectGraphicSection(boolean bDraw,
											Point2f mousePosition,
											Graphics2D g2D,
											Calendar dateStart,
											RvPlanningDisplayGranularity planningDisplayGranularity,
											RvMy4DynScenarioPlanningSelectionContext selectionContext,
											int width)
	{
		// The activity bar is drawn in the timeline area, which excludes the name column, and
		// nothing is drawn without a parent anchor or planning setting.
		if( getParentTopChronoAnchor() == null )
			return false;

		boolean bSomethingIsHovered = false;

		My4DPlanningSetting settings = getPlanningSetting();
		if( settings == null )
			return false;
		int verticalHeader = settings.m_verticalHeader;

		if( drawSelectActivity(bDraw, mousePosition, g2D, selectionContext, dateStart, planningDisplayGranularity, width - verticalHeader ) )
		{
			bSomethingIsHovered = true;
			selectionContext.m_hoveredScenarioElementNode = this;

			// Same hover and left-click handling as the name cell, so clicking either part selects
			// the element.
			if( (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED) && (selectionContext.m_mouseButton == MouseEvent.BUTTON1) )
			{
				selectionContext.m_selectedMy4DynElt = this; // l'element sur lequel on a cliqué devient l'élément sélec
			}
		}

		return bSomethingIsHovered;
	}


	/**
	 * Strokes widen with state: hovered 4/8, selected 2/4, otherwise 1/2 for the inner and margin
	 * widths, and the bar's edge uses the margin width. Hovered or selected bars are filled at 0.3
	 * alpha, others at 0.5. Colours are blue for My4 data and grey otherwise, with red fill and
	 * edge when the element has errors.
	 */
	private boolean drawSelectActivity(boolean bDraw,
										Point2f mousePosition,
								    	Graphics2D g2D,
										RvMy4DynScenarioPlanningSelectionContext selectionContext,
										Calendar dateStart,
										RvPlanningDisplayGranularity planningDisplayGranularity,
										int width
										)
	{
		boolean bIsCurrentlyHovered = ( selectionContext.m_hoveredScenarioElementNode == this );
		boolean bIsCurrentlySelected = ( selectionContext.m_selectedMy4DynElt == this );
		My4DPlanningSetting settings = getPlanningSetting();
		if( settings == null )
			return false;
		int lineHeight = settings.m_activityLineSize;
		int verticalHeader = settings.m_verticalHeader;
		Paint hedgePaint;
		hedgePaint = new Color(0,0,200);
		Paint hedgePaintSelection = new Color(200,0,0);
		Stroke fillStroke = null;
		Stroke hedgeStroke = new BasicStroke(1.0f);
		Stroke marginHedgeStroke = new BasicStroke(1.0f);
		if( bIsCurrentlyHovered )
		{
			hedgeStroke = new BasicStroke(4.0f);
			marginHedgeStroke = new BasicStroke(8.0f);
		}
		else if( bIsCurrentlySelected )
		{
			hedgeStroke = new BasicStroke(2.0f);
			marginHedgeStroke = new BasicStroke(4.0f);
		}
		else
		{
			hedgeStroke = new BasicStroke(1.0f);
			marginHedgeStroke = new BasicStroke(2.0f);
		}

		Composite fillComposite, hedgeComposite;
		if( bIsCurrentlyHovered || bIsCurrentlySelected )
		{
			fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)0.3);
		}
		else
		{
			fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)0.5);
		}
		hedgeComposite = null; // null correspond à opacity = 1

		Paint activityFillPaint = new Color(0,0,255);
		Paint marginActivityFillPaint = new Color(0,0,100);

		if( m_bIsMy4Data )
		{
			activityFillPaint = (bIsCurrentlyHovered ? new Color(0,0,255) : new Color(0,0,200));
			marginActivityFillPaint = (bIsCurrentlyHovered ? new Color(0,0,100) : new Color(0,0,100));
		}
		else
		{
			activityFillPaint = (bIsCurrentlyHovered ? new Color(120,120,120) : new Color(100,100,100));
			marginActivityFillPaint = (bIsCurrentlyHovered ? new Color(60,60,60) : new Color(50,50,50));
		}

		if (hasErrors())
		{
			activityFillPaint = (bIsCurrentlyHovered ? new Color(255,0,0) : new Color(255,0,0));
			hedgePaint = new Color(255,0,0);
		}

		int activityDisplayMarge = 10;	// marge d'affichage au dessus et en dessous de la barre d'activité
		// Bar height is the row height less a 10 px margin above and below, enlarged 1.5 times
		// when hovered or selected: a 40 px row gives 20 px, or 30 px highlighted. anchorY keeps
		// the bar centred on the row either way.
		int rectangleHeight = ((bIsCurrentlyHovered || bIsCurrentlySelected) ? (int)(1.5*(lineHeight - 2*activityDisplayMarge)) : lineHeight - 2*activityDisplayMarge);
		float centerY = m_posY + 0.5f*(float)lineHeight;
		int anchorY = (int)(centerY - 0.5*rectangleHeight);

		// je calcule les Xcoord affichées dans la fenêtre d'affichage côté application
		double windowStart = 0;
		double windowEnd = width;
		// X positions are computed from the start and recomputed end dates for the timeline width
		// passed in, which the caller has already reduced by the name column width.
		double xStart  = RvPanelTaskPlanning.getXCoordForDate(m_startDate, dateStart, planningDisplayGranularity.m_displayGranularity, width );							// X de départ côté application
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);	// X de fin côté application
		double xTaskStart = 0, xTaskEnd=0;
		if (getParentTopChronoAnchor() != null)
		{
			xTaskStart = RvPanelTaskPlanning.getXCoordForDate(getParentTopChronoAnchor().getStartDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);	// X de début de la tâche côté application	
			xTaskEnd = RvPanelTaskPlanning.getXCoordForDate(getParentTopChronoAnchor().getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);	// X de fin de la tâche côté application
		}
		// Cropping to the window [0, width] only decides visibility: a bar whose cropped end lies
		// before its cropped start is entirely outside and is skipped.
		double xStartCropped = Math.max(xStart, windowStart);
		double xEndCropped = Math.min(xEnd, windowEnd);
		boolean bIsHovered = false;
		
		if(xEndCropped - xStartCropped < 0)
			return bIsHovered;

		// je calcule les Xcoord affichées dans la fenêtre d'affichage dans le panel planning Complet
		double xStartPlanning = verticalHeader + xStart - windowStart; // x début de l'activité dans le planning complet
		double xEndPlanning = verticalHeader + xEnd - windowStart; // x fin de l'activité dans le planning complet
		double duree = xEndPlanning - xStartPlanning;
		double xTaskStartPlanning = verticalHeader + xTaskStart - windowStart;
		double dureeTask =xTaskEnd- xTaskStartPlanning;

		if( RvUtilJava2D.drawSelectRectangle(bDraw,
				mousePosition,
				g2D,
				new Point2d(xStartPlanning,anchorY),
				(int)duree,
				rectangleHeight,
				RvAppState.DrawingStyle.FILLED_AND_HEDGE,
				activityFillPaint,
				hedgePaint,
				fillStroke,
				marginHedgeStroke,
				fillComposite,
				hedgeComposite
				) )
		{
			bIsHovered = true;
		}

		return bIsHovered;
	}


	/**
	 * Draws one move conflict's time span as an orange bar on this element's row, using the
	 * conflict's own start and end dates. It is highlighted when the context's hovered conflicts
	 * contain it. It only reports hover and never changes the selection, and its x positions are
	 * computed for the timeline width, total width minus the name column.
	 */
	public boolean drawSelectCoActivity(boolean bDraw,
										Point2f mousePosition,
										Graphics2D g2D,
										RvMy4DMoveConflictElement moveConflict,
								   		RvMy4DynScenarioPlanningSelectionContext selectionContext,
										Calendar dateStart,
								   		RvPlanningDisplayGranularity planningDisplayGranularity,
										int width,
										Calendar dateStartMoveConfict,
										Calendar dateEndMoveConfict)
	{
		if( getParentTopChronoAnchor() == null )
			return false;

		boolean bIsCurrentlyHovered = ( selectionContext.m_hoveredMoveConflict != null ? selectionContext.m_hoveredMoveConflict.contains(moveConflict) : false );

		Paint hedgePaint;
		hedgePaint = new Color(0, 0, 0);
		Stroke fillStroke = null;
		Stroke hedgeStroke = ( (bIsCurrentlyHovered) ? new BasicStroke(3.0f) : new BasicStroke(1.0f)	);
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		Paint activityFillPaint = ( (bIsCurrentlyHovered) ? new Color(250,150,0) : new Color(200,100,0) );

		int activityDisplayMarge = 10;	// marge d'affichage au dessus et en dessous de la barre d'activité

		My4DPlanningSetting settings = getPlanningSetting();
		if( settings == null )
			return false;
		int lineHeight = settings.m_activityLineSize;
		// Same height rule as the activity bar, but only hovering enlarges it.
		int rectangleHeight = ( (bIsCurrentlyHovered) ? (int)(1.5*(lineHeight - 2*activityDisplayMarge)) : lineHeight - 2*activityDisplayMarge);
		float centerY = m_posY + 0.5f*(float)lineHeight;
		int anchorY = (int)(centerY - 0.5*rectangleHeight);

		// je calcule les Xcoord affichées dans la fenêtre d'affichage côté application
		double windowStart = 0;
		double windowEnd = width - getPlanningSetting().m_verticalHeader;
		double xStart  = RvPanelTaskPlanning.getXCoordForDate(dateStartMoveConfict, dateStart, planningDisplayGranularity.m_displayGranularity, width - getPlanningSetting().m_verticalHeader );							// X de départ côté application
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(dateEndMoveConfict, dateStart, planningDisplayGranularity.m_displayGranularity, width - getPlanningSetting().m_verticalHeader );	// X de fin côté application
		double xStartCropped = Math.max(xStart, windowStart);
		xStartCropped -= windowStart;
		double xEndCropped = Math.min(xEnd, windowEnd);

		xEndCropped -= windowStart;

		boolean bIsHovered = false;

		// Skipped when entirely outside the timeline window; the rectangle drawn below still uses
		// the uncropped span.
		if(xEndCropped - xStartCropped < 0)
			return bIsHovered;

		if( RvUtilJava2D.drawSelectRectangle(bDraw,
				mousePosition,
				g2D,
				new Point2d(getPlanningSetting().m_verticalHeader+xStart - windowStart,anchorY),
				(int)(xEnd - xStart),
				rectangleHeight,
				RvAppState.DrawingStyle.FILLED_AND_HEDGE,
				activityFillPaint,
				hedgePaint,
				fillStroke,
				hedgeStroke,
				fillComposite,
				hedgeComposite
				) )
		{
			bIsHovered = true;
		}

		return bIsHovered;
	}

	@Override
	public boolean csvFileWriter( DataOutputStream data_out)
	{
		// Returns false without writing when the element is not dirty. Otherwise it returns true
		// even when writing failed, because exceptions are only logged at debug level.
		if (!m_bDirty)
			return false;

		try
		{
			String data = "";
			data_out.writeBytes(data);
		}
		catch(Exception e)
		{
			Rvlog.logger.debug( e.toString() );
		}

		return true;
	}

	/**
	 * Locks or unlocks the animated object: single items toggle read-only capability, groups lock
	 * or unlock their structure node, and any other object type is left unchanged.
	 */
	public void animableObjectCapabilityReadOnly(boolean bValue)
	{
		if(m_transformableItem instanceof RvDEItem)
		{
			RvDEItem rvDEItem = (RvDEItem) m_transformableItem;
			if (bValue)
				rvDEItem.setCapabilityReadOnly();
			else
				rvDEItem.allowsAllOperations();
		}
		else if( m_transformableItem instanceof RvDEItemGroup)
		{
			RvDEItemGroup rvDEItemGroup = (RvDEItemGroup) m_transformableItem;
			RvGroupStructureNode groupStructureNode = rvDEItemGroup.getGroupStructureNode();
			if( bValue )
				groupStructureNode.lock();
			else
				groupStructureNode.unlock();
		}
	}

	/**
	 * Delegates to the kinematic so its offsets and duration are current; with no kinematic it
	 * does nothing.
	 */
	public void compilekinematicSetting()
	{
		if( m_kinematic != null )
			m_kinematic.compilekinematicSetting();
	}

	/**
	 * VR export: writes the base data, the object name, a kinematic-present flag followed by the
	 * kinematic, the offset, the 16 initial-position floats, hook count and hooks, driving
	 * capacities, then a flag and the first three rows of the absolute reference matrix. Any
	 * failure is logged and rethrown as a RuntimeException.
	 */
	@Deprecated
	public void writeBinaryVR_NOT_WORKING_ON_GROUP(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, List<IRvElement4D> animatedObjectExportVR,
			Path outputDirectory)
	{
		// Kinematic offsets are compiled first so the written kinematic matches the current
		// settings.
		compilekinematicSetting();
		try
		{
			super.writeBinaryVR(data_out, versionId, bCopyAttachedData, outputDirectory);
			data_out.writeUTF((m_transformableItem != null ? m_transformableItem.name() : "")); // nom de l'animatedObject
			data_out.writeBoolean((m_kinematic != null)); // existence de kinematic

			if( m_kinematic != null )
				m_kinematic.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			data_out.writeLong( m_startDeltaTime );

			// initial Position Mat4f
			data_out.writeFloat(m_initialPosition.m00);
			data_out.writeFloat(m_initialPosition.m01);
			data_out.writeFloat(m_initialPosition.m02);
			data_out.writeFloat(m_initialPosition.m03);
			data_out.writeFloat(m_initialPosition.m10);
			data_out.writeFloat(m_initialPosition.m11);
			data_out.writeFloat(m_initialPosition.m12);
			data_out.writeFloat(m_initialPosition.m13);
			data_out.writeFloat(m_initialPosition.m20);
			data_out.writeFloat(m_initialPosition.m21);
			data_out.writeFloat(m_initialPosition.m22);
			data_out.writeFloat(m_initialPosition.m23);
			data_out.writeFloat(m_initialPosition.m30);
			data_out.writeFloat(m_initialPosition.m31);
			data_out.writeFloat(m_initialPosition.m32);
			data_out.writeFloat(m_initialPosition.m33);

			// Hook list
			data_out.writeInt(m_hookTemporalList == null ? 0 : m_hookTemporalList.size());
			if (m_hookTemporalList != null && m_hookTemporalList.size() > 0)
			{
				for (KinematicHookObjectTimed hook : m_hookTemporalList)
					hook.writeBinaryVR(data_out, versionId, bCopyAttachedData, outputDirectory);
			}

			// Driving capacities
			m_drivingCapaticities.writeBinaryVR(data_out, versionId, bCopyAttachedData, outputDirectory);

			//Matrice du repère initial en absolu
			Mat4f absoluteMtx = getAbsoluteMtx_NOT_WORKING_ON_GROUP( getInitialReference(), m_transformableItem );

			data_out.writeBoolean(absoluteMtx != null);
			if (absoluteMtx != null) {
				data_out.writeFloat(absoluteMtx.m00);
				data_out.writeFloat(absoluteMtx.m01);
				data_out.writeFloat(absoluteMtx.m02);
				data_out.writeFloat(absoluteMtx.m03);
				data_out.writeFloat(absoluteMtx.m10);
				data_out.writeFloat(absoluteMtx.m11);
				data_out.writeFloat(absoluteMtx.m12);
				data_out.writeFloat(absoluteMtx.m13);
				data_out.writeFloat(absoluteMtx.m20);
				data_out.writeFloat(absoluteMtx.m21);
				data_out.writeFloat(absoluteMtx.m22);
				data_out.writeFloat(absoluteMtx.m23);
			}

		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ecrit l'element scenario dans un fichier binaire.
	 *
	 * @param data_out
	 * @param versionId
	 * @param bCopyAttachedData
	 * @param outputDirectory
	 */
	@Override
	public void writeBinary(DataOutputStream data_out,
							String versionId,
							boolean bCopyAttachedData,
							Path outputDirectory)
	{
		// Kinematic offsets are compiled before anything is written; the base class writes its
		// fields first, and readBinary reads back in the same order.
		compilekinematicSetting();
		super.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);

		// A missing version means v1.0, and the comparison ignores case and surrounding spaces, so
		// " V1.3 " matches v1.3. v1.1 adds hooks, v1.2 adds driving capacities, and v1.3 and v1.4
		// add the object type and the absolute reference matrix; any unrecognised string writes
		// only the fields common to all versions.
		String formatVersion = ((versionId != null) ? versionId : "V1.0").trim().toLowerCase();

		try
		{
			// -1 marks a missing kinematic, and readBinary stores the value as is.
			data_out.writeInt((m_kinematic != null) ? m_kinematic.getId() : -1);
			if (formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				// Type codes follow the order of the checks: 0 for an item, 1 for a group, 2 for a
				// panel and -1 for anything else, including no object.
				int transformableItemType = 0;
				if( m_transformableItem instanceof RvDEItem)
					data_out.writeInt(transformableItemType = 0);
				else if( m_transformableItem instanceof RvDEItemGroup)
					data_out.writeInt(transformableItemType = 1);
				else if( m_transformableItem instanceof RvPanel)
					data_out.writeInt(transformableItemType = 2);
				else
					data_out.writeInt(transformableItemType = -1);
			}
			// 0 stands for no object.
			long id = (m_transformableItem != null ? m_transformableItem.id() : 0);
			data_out.writeLong(id);
			data_out.writeLong(m_startDeltaTime);

			// initial Position Mat4f
			data_out.writeFloat(m_initialPosition.m00);
			data_out.writeFloat(m_initialPosition.m01);
			data_out.writeFloat(m_initialPosition.m02);
			data_out.writeFloat(m_initialPosition.m03);
			data_out.writeFloat(m_initialPosition.m10);
			data_out.writeFloat(m_initialPosition.m11);
			data_out.writeFloat(m_initialPosition.m12);
			data_out.writeFloat(m_initialPosition.m13);
			data_out.writeFloat(m_initialPosition.m20);
			data_out.writeFloat(m_initialPosition.m21);
			data_out.writeFloat(m_initialPosition.m22);
			data_out.writeFloat(m_initialPosition.m23);
			data_out.writeFloat(m_initialPosition.m30);
			data_out.writeFloat(m_initialPosition.m31);
			data_out.writeFloat(m_initialPosition.m32);
			data_out.writeFloat(m_initialPosition.m33);

			// pivot world position
			data_out.writeDouble(getRotationCenterInner().x);
			data_out.writeDouble(getRotationCenterInner().y);
			data_out.writeDouble(getRotationCenterInner().z);

			// Hook list
			if(formatVersion.equals("v1.1") || formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				// The hook count comes first so the reader knows how many hook records follow.
				data_out.writeInt(m_hookTemporalList == null ? 0 : m_hookTemporalList.size());
				if(m_hookTemporalList != null && m_hookTemporalList.size() > 0)
				{
					for (KinematicHookObjectTimed hook : m_hookTemporalList)
						hook.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
				}
			}

			// Driving capacities
			if(formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
				m_drivingCapaticities.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);

			if (formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				//Matrice du repère initial en absolu
				Mat4f absoluteMtx = getAbsoluteMtx_NOT_WORKING_ON_GROUP( getInitialReference(), m_transformableItem );

				// A boolean says whether a matrix follows, and only its first three rows (12
				// floats) are then written; readBinary restores the last row as 0,0,0,1.
				data_out.writeBoolean(absoluteMtx != null);
				if (absoluteMtx != null) {
					data_out.writeFloat(absoluteMtx.m00);
					data_out.writeFloat(absoluteMtx.m01);
					data_out.writeFloat(absoluteMtx.m02);
					data_out.writeFloat(absoluteMtx.m03);
					data_out.writeFloat(absoluteMtx.m10);
					data_out.writeFloat(absoluteMtx.m11);
					data_out.writeFloat(absoluteMtx.m12);
					data_out.writeFloat(absoluteMtx.m13);
					data_out.writeFloat(absoluteMtx.m20);
					data_out.writeFloat(absoluteMtx.m21);
					data_out.writeFloat(absoluteMtx.m22);
					data_out.writeFloat(absoluteMtx.m23);
				}
			}
		} catch (Exception e) {
			// Any write failure is logged and rethrown as unchecked, so the whole save fails
			// rather than producing a short record.
			Rvlog.logger.error(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	@Override
	public void readBinary(DataInputStream dis, String versionId)
	{
		// The base fields are read first; a null stream returns after that base read.
		super.readBinary(dis, versionId);
		if(dis == null) return;
		// Version handling matches writeBinary so each optional section is read only when the
		// writer produced it.
		String formatVersion = ((versionId != null) ? versionId : "V1.0").trim().toLowerCase();
		// Any exception is swallowed, leaving the fields read before the failure set and the rest
		// at their previous values.
		try
		{
			m_kinematicId = dis.readInt();
			if( formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				m_transformableItemType = dis.readInt();
			}
			m_transformableItemId = dis.readLong();
			m_startDeltaTime = dis.readLong();

			// initial Position Mat4f
			m_initialPosition.m00 = dis.readFloat();
			m_initialPosition.m01 = dis.readFloat();
			m_initialPosition.m02 = dis.readFloat();
			m_initialPosition.m03 = dis.readFloat();
			m_initialPosition.m10 = dis.readFloat();
			m_initialPosition.m11 = dis.readFloat();
			m_initialPosition.m12 = dis.readFloat();
			m_initialPosition.m13 = dis.readFloat();
			m_initialPosition.m20 = dis.readFloat();
			m_initialPosition.m21 = dis.readFloat();
			m_initialPosition.m22 = dis.readFloat();
			m_initialPosition.m23 = dis.readFloat();
			m_initialPosition.m30 = dis.readFloat();
			m_initialPosition.m31 = dis.readFloat();
			m_initialPosition.m32 = dis.readFloat();
			m_initialPosition.m33 = dis.readFloat();

			// pivot world position
			double rotCenterInnerX = dis.readDouble();
			double rotCenterInnerY = dis.readDouble();
			double rotCenterInnerZ = dis.readDouble();
			// Replaces any previous pivot with a STRUCTURE pivot at the stored relative position.
			RvPivot pivotStructToConsider = new RvPivot( RvPivot.TypePivot.STRUCTURE, "", 0, rotCenterInnerX, rotCenterInnerY, rotCenterInnerZ,false,"",true);
			setPivotInner(pivotStructToConsider);

			// Hook list
			if(formatVersion.equals("v1.1") || formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				int nbHooks = dis.readInt();
				// Hooks are appended, so reading into an element that already has hooks keeps the
				// old ones as well.
				for (int i = 0; i < nbHooks; i++)
				{
					KinematicHookObjectTimed hook = new KinematicHookObjectTimed();
					hook.readBinary(dis, versionId);
					m_hookTemporalList.add(hook);
				}
			}

			// Driving capacities
			if(formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
				m_drivingCapaticities.readBinary(dis, versionId);

			if( formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				// True when the writer had a matrix, since it writes absoluteMtx != null; when
				// false, m_initialReferenceMtx keeps its previous contents.
				boolean isNull = dis.readBoolean();
				if(isNull) {
					m_initialReferenceMtx.m00 = dis.readFloat();
					m_initialReferenceMtx.m01 = dis.readFloat();
					m_initialReferenceMtx.m02 = dis.readFloat();
					m_initialReferenceMtx.m03 = dis.readFloat();
					m_initialReferenceMtx.m10 = dis.readFloat();
					m_initialReferenceMtx.m11 = dis.readFloat();
					m_initialReferenceMtx.m12 = dis.readFloat();
					m_initialReferenceMtx.m13 = dis.readFloat();
					m_initialReferenceMtx.m20 = dis.readFloat();
					m_initialReferenceMtx.m21 = dis.readFloat();
					m_initialReferenceMtx.m22 = dis.readFloat();
					m_initialReferenceMtx.m23 = dis.readFloat();
					// Only three rows are stored, so the bottom row is set to the affine 0,0,0,1.
					m_initialReferenceMtx.m30 = 0;
					m_initialReferenceMtx.m31 = 0;
					m_initialReferenceMtx.m32 = 0;
					m_initialReferenceMtx.m33 = 1;
				}
			}

		}
		catch(Exception e) {}
	}

	@Override
	public String getPopupDescription()
	{
		// Builds an HTML tooltip: name, time range, duration, successors, predecessors, animated
		// object, kinematic, top-chrono offset, relative pivot and any error messages. Sections
		// without data are left out, while the duration, offset and pivot lines always appear, and
		// the date range appears only when both dates exist.
		String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";

		// Plage temporelle
		str += "<p>    Plage temporelle :</p>";
		if( (getEndDate() != null) && (m_startDate != null) )
		{
			str += "<p>      - du " + RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm") + " au " + RvUtilDate.getDateTimeString(getEndDate().getTime(), "dd.MM.yyyy HH:mm") + "</p>";
		}
		str += "<p>- " + getDurationSmartString() + "</p>";

		// Successeurs
		if( (m_successors!=null) && (m_successors.size()>0) )
		{
			str += "<p>    Successeurs :</p>";
			List<My4DynElement> lst = getSucessors();
			for(My4DynElement successor : lst) str += "<p>      - " + successor.m_name + "</p>";
		}

		// Predecesseurs
		if( (m_predecessor!=null) && (m_predecessor.size()>0) )
		{
			str += "<p>    Predecesseurs :</p>";
			List<My4DynElement> lst = getPredecessor();
			for(My4DynElement predecesseur : lst) str += "<p>      - " + predecesseur.m_name + "</p>";
		}

		// Objet animé
		if( m_transformableItem != null )
		{
			str += "<p>    Objet Animé :</p>";
			str += "<p>- " + m_transformableItem.name() + "</p>";
		}

		// Cinématique
		if( m_kinematic != null )
		{
			str += "<p>    Cinématique :</p>";
			str += "<p>- " + m_kinematic.getName() + "</p>";
		}

		// Top Chrono
		str += "<p>    Top Chrono :</p>";
		str += "<p>- " + RvMy4DHelper.getDurationSmartString(m_startDeltaTime) + "</p>";

		// Pivot Relatif
		str += "<p>    Pivot Relatif :</p>";
		str += "<p>- " + ( getRotationCenterInner().toString() ) + "</p>";

		// Error
		if( hasErrors() )
		{
			str += "<p>    Erreur :</p>";
			str += getMessageManager().getAllMessagesAsString("      - ", true);
		}

		return str;
	}
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		// Menu building is delegated by reflection to a method named
		// getContextualMenuItems_My4DynScenarioElement on the app's contextual menu manager; the
		// result is null with no app state, no manager or no such method.
		RvContextualMenuManager contextualMenuManager = (RvAppState.getCurrent() != null ? RvAppState.getCurrent().contextualMenuManager() : null);
		if (contextualMenuManager != null)
		{
			RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_My4DynScenarioElement" , contextualMenuManager);
			if( mh.getMethod(contextualMenuManager, e) != null )
		    {
	            @SuppressWarnings("unchecked")
	            List<IRvMenuItem> res = ( List<IRvMenuItem>)mh.invokeMethodWithParameter(e);
	            return res;
		    }
		}
		return null;
	}
	@Override
	public int compareTo(My4DynScenarioElement elt) {
		// Elements missing a start date compare as equal to everything, so ordering is only
		// meaningful when all dates are set.
		if( m_startDate != null && elt.getStartDate() !=null )
			return m_startDate.compareTo(elt.getStartDate());
		return 0;
	}
	public void keepTransformableReference() {
		// Captures the object's current properties as the initial reference that moveTo and
		// placeObjectAtDesiredPosition move relative to; null when no object is attached.
		m_initialReference = m_transformableItem != null ? m_transformableItem.getCurrentProperties() : null;
	}

	@Override
	public String getOriginSourceType(){
		return "ScenarioElement";
	}

	// FONCTIONS D'ANIMATION DEPLACEMENT

	@Deprecated
	private Mat4d getChildMoveMatrix(long currentgamePlayDateMilliSec, boolean insideKineFlag[]) {
		// The child's own motion at a given time. Between its end and the parent's end it returns
		// the last kinematic element at ratio 1, the final pose. During a special-behaviour hook
		// it builds the elevation matrix from the hook's two points, its elevation and the parent
		// kinematic's current ratio; otherwise it samples the kinematic from the start date. A
		// kinematic must be attached.
		Mat4d mtx;
		if((currentgamePlayDateMilliSec >= m_endDate.getTimeInMillis()) && (currentgamePlayDateMilliSec <= m_parent.getEndDate().getTimeInMillis()) )
		{
			int nbKinematicElt = m_kinematic.getKinematicElementList().size();
			mtx = m_kinematic.getAnimationMatrix(nbKinematicElt-1, 1.0f);
		}
		else if( (m_currentParentHook != null) && (m_currentParentHook.getSpecialBehaviourStatus() == true) )
		{
			Mat4f matrix_ELEVATION_1_PROTO = RvMy4DHelper.getMatrix_ELEVATION_1_PROTOTYPE_POC4D(m_currentParentHook.getBehaviourPt1(), m_currentParentHook.getBehaviourPt2(), new Vector3f(0,0,1), new Vector3f(0,1,0),
					m_currentParentHook.getEvelation(), m_parentKinematicHook.getKinematic().getCurrentKinematicEltRatio(),
					m_currentParentHook.getReverseFlag());
			mtx = new Mat4d( (matrix_ELEVATION_1_PROTO));
		}
		else
		{
			mtx = m_kinematic.getAnimationMatrix(getStartDate().getTimeInMillis(), currentgamePlayDateMilliSec, insideKineFlag);
		}
		return mtx;
	}

	@Deprecated
	private Mat4d getParentHookMoveMatrix_NOT_WORKING_ON_GROUP(long currentgamePlayDateMilliSec, boolean insideKineFlag[]) {
		// The parent's full matrix at this time, as identity times the parent's own
		// getMatrixToApply result, or identity when that result is null; null without a parent.
		// The parent's sampling writes into this element's insideKineFlag array.
		if( m_parentKinematicHook == null )
			return null;
		Mat4d parentKinematicHookMatrix = new Mat4d();
		parentKinematicHookMatrix.setIdentity();
		Mat4d matrixToApply = m_parentKinematicHook.getMatrixToApply(currentgamePlayDateMilliSec, insideKineFlag);
		if( matrixToApply != null )
			parentKinematicHookMatrix.mul( new Mat4d( (matrixToApply) ));
		return parentKinematicHookMatrix;
	}

	private Mat4d getMatrixToApply(long currentgamePlayDateMilliSec,boolean insideKineFlag[] ) {
		// The plain path is taken only when neither a hook parent nor an active hook is set;
		// either one leads to the hooked composition.
		if(( m_parentKinematicHook == null ) && (m_currentParentHook == null))
			return getMatrixToApply_NO_HOOK(currentgamePlayDateMilliSec,insideKineFlag);
		return getMatrixToApplyWhenHooked_NOT_WORKING_ON_GROUP_IF_HOOK(currentgamePlayDateMilliSec, insideKineFlag);
	}

	private Mat4d getMatrixToApply_NO_HOOK(long currentgamePlayDateMilliSec, boolean insideKineFlag[]) {

		Mat4d animationMat = null;
		// Between this element's end and its parent's end the object holds its final pose, so an
		// element ending at 20 000 ms in a parent ending at 30 000 ms uses the end matrix at 25
		// 000 ms. Other times, including those before the end, sample the kinematic from the start
		// date.
		if(( currentgamePlayDateMilliSec >= m_endDate.getTimeInMillis()) && ( currentgamePlayDateMilliSec <= m_parent.getEndDate().getTimeInMillis() ) )
		{
			animationMat = m_kinematic.getAnimationEndMatrix();
		}
		else
		{
			long startDate = getStartDate().getTimeInMillis();
			animationMat = m_kinematic.getAnimationMatrix(startDate, currentgamePlayDateMilliSec, insideKineFlag);
		}
		// Identity is the fallback, so callers never receive null from this path.
		return ( animationMat != null ? animationMat : RvMatrixTransformation.createIdentityMatrix() );
	}

	/**
	 * Composes, left to right: the parent's current motion with its initial absolute matrix
	 * cancelled and then reapplied; the catching pivot for pivot hooks, or the inverses of the
	 * parent's initial and pre-hook matrices for pivotless hooks; the child's reference absolute
	 * matrix; then the child's motion or elevation, with the post-hook child motion cancelled and
	 * the hooked pivot appended. Each factor is skipped when its source is null, and every call
	 * logs an error line.
	 */
	@Deprecated
	private Mat4d getMatrixToApplyWhenHooked_NOT_WORKING_ON_GROUP_IF_HOOK(long currentgamePlayDateMilliSec, boolean insideKineFlag[]) {

		Rvlog.logger.error("passage par getMatrixToApply_NOT_WORKING_ON_GROUP_IF_HOOK");

		Mat4d parentHookMoveAndAbsoluteMtx = null;
		Mat4f parentInitialAbsoluteMtx = null;
		Mat4f childInitialAbsoluteMtx = null;

		if( m_parentKinematicHook != null )
		{
			// Velocity Capacity animation
			parentHookMoveAndAbsoluteMtx = getParentHookMoveMatrix_NOT_WORKING_ON_GROUP(currentgamePlayDateMilliSec, insideKineFlag);

			parentInitialAbsoluteMtx = getAbsoluteMtx_NOT_WORKING_ON_GROUP(m_parentKinematicHook.getInitialReference(), m_parentKinematicHook.getTransformableItem());

		}
		Mat4d childMoveMatrix = getChildMoveMatrix(currentgamePlayDateMilliSec, insideKineFlag);

		Mat4f catchyPivot = null;
		Mat4f hookedPivot = null;
		if( (m_currentParentHook != null) && (m_currentParentHook.getHoockedPivotStatus()) )
		{
			catchyPivot = m_currentParentHook.getCatchyPivot();
			hookedPivot = m_currentParentHook.getHookedPivot();
		}

		// Création de la matrice finale à appliquer à l'objet animé
		Mat4d resultMatrix = new Mat4d();
		resultMatrix.setIdentity();

		// Cas du Velocity Capacity animation: il faut commencer par appliquer la matrice absolue du parent
		if( parentHookMoveAndAbsoluteMtx != null )
		{
			Mat4d parentHookMoveMtx = new Mat4d( (parentHookMoveAndAbsoluteMtx) );

			Mat4d parentInitialAbsoluteMtx_inv = null;
			if( parentInitialAbsoluteMtx != null )
			{
				parentInitialAbsoluteMtx_inv = new Mat4d( (parentInitialAbsoluteMtx) );
				parentInitialAbsoluteMtx_inv.invert();
				if( parentInitialAbsoluteMtx_inv != null )
					parentHookMoveMtx.mul( parentInitialAbsoluteMtx_inv );
			}

			if((m_currentParentHook != null) && (m_currentParentHook.getSpecialBehaviourStatus() == true))
			{
				Mat4d identity = new Mat4d();
				identity.setIdentity();
				resultMatrix.mul(new Mat4d( (parentHookMoveMtx)));
			}
			else
				resultMatrix.mul(new Mat4d( (parentHookMoveMtx)));

			if( parentInitialAbsoluteMtx != null )
				resultMatrix.mul( new Mat4d( (parentInitialAbsoluteMtx)) );
		}
		// si hook avec pivot ajout du pivot
		if(((m_currentParentHook != null) && (m_currentParentHook.getHoockedPivotStatus())) && (catchyPivot!=null))
			resultMatrix.mul( new Mat4d( (catchyPivot)) );
		// si le hook en cours d'application est un hook sans pivot, on retire la matrice absolue initiale du parent
		// ainsi que la matrice du parent mémorisée avant l'application du hook
		if( (m_currentParentHook != null) && (!m_currentParentHook.getHoockedPivotStatus()) )
		{
			if( parentInitialAbsoluteMtx != null )
			{
				Mat4d inv = new Mat4d( (parentInitialAbsoluteMtx) );
				inv.invert();
				resultMatrix.mul(inv);
			}

			if( m_saveParentMatrixBeforeHooking != null )
			{
				Mat4d inv = new Mat4d( (m_saveParentMatrixBeforeHooking) );
				inv.invert();
				resultMatrix.mul(inv);
			}
		}

		// déplacement relatif à la référence courante
		if( (m_currentParentHook == null) || (m_currentParentHook.getHoockedPivotStatus() == false) )
		{
			childInitialAbsoluteMtx = getAbsoluteMtx_NOT_WORKING_ON_GROUP(m_currentReference, m_transformableItem);
			if(childInitialAbsoluteMtx != null)
				resultMatrix.mul( new Mat4d( (childInitialAbsoluteMtx)) );
		}

		if( childMoveMatrix != null )
		{
			Mat4d mtx = new Mat4d();
			mtx.setIdentity();

			if( (m_currentParentHook != null) && (m_currentParentHook.getSpecialBehaviourStatus() == true) )
			{
				Mat4f matrix_ELEVATION_1_PROTO = RvMy4DHelper.getMatrix_ELEVATION_1_PROTOTYPE_POC4D(m_currentParentHook.getBehaviourPt1(), m_currentParentHook.getBehaviourPt2(), new Vector3f(0,0,1), new Vector3f(0,1,0),
						m_currentParentHook.getEvelation(), m_parentKinematicHook.getKinematic().getCurrentKinematicEltRatio(),
						m_currentParentHook.getReverseFlag());
				// For special-behaviour hooks the child's motion saved at hook start is replayed
				// before the elevation, except when the hook runs in reverse.
				if( (m_saveChildMatrixBeforeHooking != null) && (! m_currentParentHook.getReverseFlag()) )
					mtx.mul( m_saveChildMatrixBeforeHooking );
				mtx.mul( new Mat4d( (matrix_ELEVATION_1_PROTO)));
			}
			else
			{
				mtx.mul( childMoveMatrix );
			}

			// Multiplying by the inverse of the child motion captured at the last hook change
			// cancels that motion, unless the active hook runs in reverse.
			if( (  (m_currentParentHook==null) || ((m_currentParentHook!=null) && (! m_currentParentHook.getReverseFlag() )) ) && (m_saveChildMatrixAfterHooking != null) )
			{
				Mat4d inv = null;
				inv = new Mat4d( (m_saveChildMatrixAfterHooking) );
				inv.invert();
				mtx.mul(inv);
			}
			if( (m_currentParentHook != null) && (m_currentParentHook.getHoockedPivotStatus()) )
			{
				if( hookedPivot != null )
					mtx.mul( new Mat4d( (hookedPivot)) );
			}
			resultMatrix.mul( new Mat4d( (mtx)) );
		}
		return resultMatrix;
	}

	/**
	 * Replays a recorded matrix: the index is the elapsed time since the parent scenario's start
	 * divided by deltaTimeMilli, clamped to the list. With 10 ms steps, 37 ms elapsed uses index
	 * 3, times before the start use index 0 and times past the end use the last record. The
	 * floor-index matrix is applied as an absolute transform relative to m_currentReference. The
	 * result is false when not compiled or when the parent has no start date, and the parent must
	 * be a My4DynScenario.
	 */
	private boolean updateWithCompiledMatrices(long dateMilliSec)
	{
		if ((m_compiledMatrices == null) || (! m_isCompiled))
			return false;
		int nbRecords = m_compiledMatrices.size();

		My4DynScenario myScenario = (My4DynScenario) getParent();

		if ((myScenario == null)  || (myScenario.getStartDate()==null))
			return false;
		long chronoMilli = (dateMilliSec - myScenario.getStartDate().getTimeInMillis());
		double iDbl = (((double)chronoMilli)/(double)deltaTimeMilli);
		int i1 = (int)iDbl;
		double lambda = iDbl - i1;
		int i2 = i1 + 1;

		if (i1 < 0) {
			i1 = 0;
			i2 = 0;
			lambda = 0;
		}
		if (i1 >= nbRecords) {
			i1 = nbRecords - 1;
			i2 = nbRecords - 1;
			lambda = 0;
		}
		if (i2 >= nbRecords)
			i2 = nbRecords - 1;
		Mat4f M1 = m_compiledMatrices.get(i1);
		Mat4f M2 = m_compiledMatrices.get(i2);

		var mtxInNormalSystem = M1;

		Mat4d mtxToApply = new Mat4d(mtxInNormalSystem);
		m_transformableItem.applyAbsoluteTransform(mtxToApply, m_currentReference, true, true);
		return true;
	}

	/**
	 * Per-tick playback entry. When compiling is requested and matrices are already compiled, it
	 * replays them; otherwise it updates visibility, moves the object with moveTo and, in record
	 * or compile mode, stores the resulting matrix to the stream in v1.2 format and/or to the
	 * compiled list. The object's current local-to-world matrix is stored when moveTo returned
	 * none. The result is false without a kinematic or object; setCompiled must be called after
	 * recording before replay starts.
	 */
	@Deprecated
	public boolean updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec, DataOutputStream data_out, boolean bCompileMatrices)
	{
		if( (m_kinematic == null) || (m_transformableItem == null) )
			return false;

		if ((bCompileMatrices == true) && (m_isCompiled == true))
			return updateWithCompiledMatrices(currentgamePlayDateMilliSec);

		// gestion affichage/non affichage de l'objet animé selon paramètres de visu temporelle
		displayOrNotObject(currentgamePlayDateMilliSec);

		int test=0;
		Mat4f newLocalToWorldMtx;
		newLocalToWorldMtx = moveTo(currentgamePlayDateMilliSec);

		// ecriture en binaire de la matrice si mode record passé en paramètre
		if (((data_out != null) || (bCompileMatrices)))
		{
			Rvlog.logger.error("FIXME: pour l'instant on ne sait pas gérer un groupe qui comporte plusieurs items");
			Mat4f currentMtx = ((newLocalToWorldMtx != null) ? newLocalToWorldMtx : m_transformableItem.getLocalToWorldTransformationMatrix());
			if (data_out != null) // gestion version Record
				RvMatrixTransformation.writeBinary(currentMtx, data_out, "v1.2", "");
			if (bCompileMatrices)
				addCompiledMatrix(currentMtx);
		}
		return true;
	}

	public Mat4f moveTo(long currentgamePlayDateMilliSec)
	{
		// Motion since the start; with an active pivot hook it is applied absolutely relative to
		// m_currentReference. Rigid elements get the raw motion through RvManipulator and the
		// result is null; any other object gets the ref-to-start offset composed with the motion,
		// applied relative to m_initialReference.
		Mat4d matFromStartToCurrent = getMatrixToApply(currentgamePlayDateMilliSec, m_insideKineFlag);

		Mat4f newLocalToWorldMtx = null;
		// Pour les éléments rigides (RvDEElement), la matrice est appliquée via RvManipulator.
		// Pour les autres, m_matFromRefToStart est composée avec matFromStartToCurrent.
		if( (m_currentParentHook != null) && (m_currentParentHook.getHoockedPivotStatus()) )  // correspond à  catchy or drop.
		{
			newLocalToWorldMtx = m_transformableItem.applyAbsoluteTransform(matFromStartToCurrent, m_currentReference,true, true);
		}
		else {
			if( m_transformableItem instanceof RvDEElement)
			{
				RvDEElement deElement = (RvDEElement) m_transformableItem;
				RvManipulator.applyMatrix(deElement, matFromStartToCurrent, false);
			}

			else
			{
				newLocalToWorldMtx = m_transformableItem.applyRelativeTransform( RvMatrixTransformation.prod(m_matFromRefToStart, matFromStartToCurrent), m_initialReference, false, true, true);
			}
		}

		return newLocalToWorldMtx;
	}

	private boolean checkObjectVisible(long currentgamePlayDateMilliSec)
	{
		// True when no hide window contains the time, including when the list is empty; the loop
		// stops at the first window that does.
		boolean bInside = false;
		for (ObjectTimed timeObj : m_objectVisualizationTimeList)
		{
			bInside = timeObj.isInside(currentgamePlayDateMilliSec);
			if(bInside)
				break;
		}
		return !bInside;
	}

	private void displayOrNotObject(long currentgamePlayDateMilliSec)
	{
		// Only RvDENode objects can be shown or hidden; other types are left as they are.
		if( ! (m_transformableItem instanceof RvDENode))
			return;

		boolean isVisible = checkObjectVisible(currentgamePlayDateMilliSec);
		// m_isObjectVisible equal to !isVisible means the stored and wanted states differ, so
		// setDrawnAll runs only on a change.
		if(m_isObjectVisible == ! isVisible)
		{
			( (RvDENode) m_transformableItem).setDrawnAll(isVisible, true);
			m_isObjectVisible = isVisible;
		}
	}

	/**
	 * Switches hooks at the given playback time. With no hooks it detaches from any parent and
	 * returns false, and while the current hook still covers the time nothing changes. Leaving a
	 * hook saves the child's motion at that time and refreshes the current reference. The first
	 * hook covering the time becomes current: its parent is attached, the parent's motion with the
	 * parent's initial absolute matrix cancelled and the child's motion are saved as pre-hook
	 * matrices, and the result is true. With no covering hook the pre-hook matrices are cleared
	 * and the result is false.
	 */
	@Deprecated
	public boolean updateKinematicHooks_NOT_WORKING_ON_GROUP(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec) {
		if( m_hookTemporalList.size() == 0 )
		{
			if( m_parentKinematicHook != null )
			{
				m_parentKinematicHook.getChildrenKinematicHook().remove(this);
				m_parentKinematicHook = null;
				setCurrentParentHook( null );
			}
			return false;
		}

		// Gestion des HOOK

		if( (m_currentParentHook != null) && (m_currentParentHook.isInside(currentgamePlayDateMilliSec)) )
			return true;

		if( m_currentParentHook != null )
		{
			m_saveChildMatrixAfterHooking = getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);
			m_currentReference = getTransformableItem().getCurrentProperties();
		}

		for (KinematicHookObjectTimed hook : m_hookTemporalList)
		{
			boolean bInside = hook.isInside(currentgamePlayDateMilliSec);
			if(bInside)
			{

				if( m_name.equals("Echangeur"))
					System.out.println("c");

				// Leaves the previous parent's child list before joining the new one, so a child
				// appears under only one parent.
				if( m_parentKinematicHook != null )
					m_parentKinematicHook.getChildrenKinematicHook().remove(this);

				setCurrentParentHook( hook );
				m_parentKinematicHook = m_currentParentHook.parentHook;

				// Gestion du setBeforeHooking
				Mat4f absoluteMtx = getAbsoluteMtx_NOT_WORKING_ON_GROUP( m_parentKinematicHook.getInitialReference(), m_parentKinematicHook.getTransformableItem() );
				// The parent's reference must yield a matrix here; it is inverted so the saved
				// parent motion excludes the parent's initial absolute placement.
				Mat4f inv = new Mat4f( (absoluteMtx) );
				inv.invert();
				m_saveParentMatrixBeforeHooking = m_parentKinematicHook.getMatrixToApply(currentgamePlayDateMilliSec, m_insideKineFlag);
				m_saveParentMatrixBeforeHooking.mul( new Mat4d( (inv) ));
				m_saveChildMatrixBeforeHooking = getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);

				// The child registers with its new parent only after all pre-hook matrices are
				// saved.
				m_parentKinematicHook.getChildrenKinematicHook().add( this );
				return true;
			}
		}
		// Reaching here with a parent means the hook just ended; the child motion at this moment
		// becomes the post-hook offset cancelled in later frames.
		if( m_parentKinematicHook != null )
		{
			m_saveParentMatrixBeforeHooking = null;
			m_saveChildMatrixBeforeHooking = null;
			m_saveChildMatrixAfterHooking = getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);
			m_currentReference = getTransformableItem().getCurrentProperties();
		}

		m_parentKinematicHook = null;
		setCurrentParentHook( null );
		return false;
	}

	/**
	 * Called whenever timing changes, so replay stays off until matrices are recorded again and
	 * setCompiled is called.
	 */
	public void resetCompiledMatrices()
	{
		m_compiledMatrices = null;
		m_isCompiled = false;
	}

	private void addCompiledMatrix(Mat4f mtxThisChrono)
	{
		// The list is created on first use, and matrices are appended in call order, which replay
		// treats as consecutive deltaTimeMilli steps.
		if (m_compiledMatrices == null)
			m_compiledMatrices = new ArrayList<Mat4f>();
		m_compiledMatrices.add(mtxThisChrono);
	}

	public void setCompiled()
	{
		m_isCompiled = true;
	}

	/**
	 * Applies an edit: name, object, kinematic and offset, the last of which recomputes dates when
	 * an anchor exists. It stores the idle reference as the initial reference and copies the
	 * idle-to-start offset, or identity when none is given. With a non-empty predecessor list,
	 * links missing from it are removed on both sides, new ones are added on both sides and dates
	 * are recomputed; a null or empty list leaves the links unchanged.
	 */
	public void applySetting_NEW ( long topChrono, String name, My4DynKinematic kinematic, IRvElement4D animatedObject,
							   @NotNull RvConfigurationManager refProps_whenIdle,
							   Mat4d matFromIdleToStart,
								List<My4DynScenarioElement> predecessorList)
	{
		setName(name);
		setTransformableItem(animatedObject);
		setKinematic(kinematic);
		setStartDeltaTime(topChrono);
		m_initialReference = refProps_whenIdle;
		m_matFromRefToStart = ( (matFromIdleToStart != null) ? new Mat4f(matFromIdleToStart) : RvMatrixTransformation.createIdentityMatrix_4f());

		// compostion d'enchainement
		if(!RvUtil.isNullOrEmpty(predecessorList))
		{
			// On supprime dans les prédecessors ceux qui ne sont plus dans la liste
			for (My4DynElement elt : getPredecessor())
			{
				if (!predecessorList.contains(elt))
				{
					elt.removeSuccessor(this);
					removePredecessor(elt);
				}
			}

			// On ajoute les predecessors de la liste
			for(My4DynScenarioElement elt : predecessorList)
			{
				if(!getPredecessor().contains(elt))
				{
					addPredecessor(elt);
					elt.addSuccessor(this);
				}
			}
			updateScenarioElement();
		}
	}


	public void placeObjectAtDesiredPosition(@NotNull String placementKey)
	{
		if( m_transformableItem == null )
			return;
		Mat4d matFromRefToPlacement = null;

		// Keys are compared in lower case: "start" uses the stored start offset and "reference"
		// uses identity to return to the reference pose; any other key does nothing.
		switch( placementKey.toLowerCase())
		{
			case "start":
				matFromRefToPlacement = getMatFromRefToStartPos_4d();
				break;

			case "reference":
				matFromRefToPlacement = RvMatrixTransformation.createIdentityMatrix(); // RefToRef = Ident
				break;
			default : return;
		}

		moveObjectFromReference(m_transformableItem, matFromRefToPlacement, m_initialReference);
	}

	/*
	 *  matFromRefToPlacement représente le déplacement à appliquer à l'objet depuis sa position de référence.
	 *
	 *  Pour un groupe RvDEItemGroup, le déplacement est appliqué depuis la position courante via RvManipulator.
	 *  Sinon, le déplacement est appliqué relativement à refProp.
	 */
	public static void moveObjectFromReference(IRvElement4D transformableItem, Mat4d matFromRefToPlacement, RvConfigurationManager refProp)
	{
		if( transformableItem == null )
			return;
		IRvElement4D currentITem = transformableItem;

		// Groups are moved from their current pose: any live move is aborted first, then the
		// inverse of the current delta from the reference, composed with the target, gives the
		// current-to-placement motion. Other objects are moved relative to refProp.
		if( currentITem instanceof RvDEItemGroup)
		{
			RvDEItemGroup group = (RvDEItemGroup) currentITem;
			if( group.isMovingLive() )
				group.abortMoveLive(); // si jamais le groupe a été translaté en live auparavant, on annule le déplacement live
			Mat4d matFromRefToCurrent = group.getMatDeltaFromReference();
			Mat4d matFromCurrentToRef = RvMatrixTransformation.invert(matFromRefToCurrent);
			Mat4d matFromCurrentToPlacement = RvMatrixTransformation.prod(matFromRefToPlacement, matFromCurrentToRef);
			RvManipulator.applyMatrixFromCurrentPosition(group, matFromCurrentToPlacement, true);
		}
		else
		{
			transformableItem.applyRelativeTransform(matFromRefToPlacement, refProp, false, true, true);
		}

	}

}
