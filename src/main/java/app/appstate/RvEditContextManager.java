package app.appstate;

import app.appstate.RvAppState.FrameType;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;

import io.project.IRvProject;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineEigenVertexManager;

import org.jogamp.java3d.Group;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode.ActionType;

import util.RvTranslation;
import util.cursor.RvCursorAnnotation;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * Cette classe sert à mémoriser un certain nombre d'informations pendant les actions de création/modification/suppression d'objets ou autre opération en cours.
 * Cela évite de les passer systématiquement en paramètre.
 *
 */
public class RvEditContextManager
{
	// Les propriétés d'affichage 2D :
	public static final String SHOW_AXIS_X = "SHOW AXIS X";
	/**
	 * Together with SHOW_AXIS_X above, these are the keys of displayManager that
	 * addMagnetSupportShapes reads.
	 */
	public static final String SHOW_AXIS_Y = "SHOW AXIS Y";
	public static final String SHOW_AXIS_Z = "SHOW AXIS Z";
	public static final String SHOW_PLANE_XY = "SHOW PLANE XY";
	public static final String SHOW_PLANE_XZ = "SHOW PLANE XZ";
	public static final String SHOW_PLANE_YZ = "SHOW PLANE YZ";

	/**
	 * Le mode de création d'objet en cours d'utilisation
	 */
	private boolean m_createModeIsOn = false;

	/**
	 * Etat d'activation du mode d'autodétection
	 */
	private boolean m_autodetectModeIsOn = false;

	/**
	 * Le mode de contraintes d'édition de nodes/pivots d'objet en cours d'utilisation.
	 */
	private boolean m_constraintModeIsOn = false;
	
	/**
	 * Le RvDEItem servant de base de création
	 */
	private RvDEItem m_templateItem = null;

	/**
	 * Objet d'info générique servant à certaines éditions.
	 */
	private Object m_userData = null;
	
	/**
	 * Les modificateurs de structures, sous forme d'entrées clef-valeur.
	 */
	private RvConfigurationManager m_structureModificationManager = new RvConfigurationManager();
	
	/**
	 * Super-contraintes sur un axe, ou sur un plan lorsque deux axes sont contraints ensemble.
	 */
	private boolean m_superConstraintOnAxisX = false;
	private boolean m_superConstraintOnAxisY = false;
	private boolean m_superConstraintOnAxisZ = false;
	
	/**
	 * When true, this flag disables all three super-constraints in the constraint computations.
	 */
	private boolean m_bUseMagnetism = false;
	
	/**
	 * Stocke les coordonnées de l'oeil au moment où le clic de souris a lieu.
	 */
	private Point3d m_ptLastEye = null;
	
	public Point3d getLastEye() {
		return m_ptLastEye;
	}
	public void setLastEye(Point3d ptLastEye) {
		m_ptLastEye = ptLastEye;
	}

	
	/**
	 * Un étiquetage visuel pour annoter le curseur lorsqu'en mode multiproject.
	 */
	private boolean m_isMultiproject = false;
	/**
	 * The annotation this manager registered, kept so that exactly this one can be removed later.
	 */
	private RvCursorAnnotation m_ann;
	
	
	/**
	 * Une sorte de dictionnaire d'entrées clef-valeur qui mémorise les axes et plans de contrainte à afficher.
	 */
	public static final RvConfigurationManager displayManager = new RvConfigurationManager();

	
	/**
	 * Le type d'opération de modification d'objet en cours, ou ActionType.DEFAULT si aucune action n'est en cours.
	 */
	public ActionType actionType = ActionType.DEFAULT;

	
	/**
	 * Backing field for getCurrent(). It is only assigned there.
	 */
	private static RvEditContextManager s_current;
	
	
	//---------------------------------------------------
	
	/**
	 * Variables décrivant l'état de la souris pendant une action.
	 */
	public RvPanelMouseEvent mouseEvent = null;
	public int mousePressedX = 0;
	public int mousePressedY = 0;
	public boolean mouseIsPressed = false;
	public boolean mouseIsDragged = false;
	public boolean mouseIsMoved = false;
	public boolean camembertIsDragged = false;
	public boolean bMouseActionAlreadyProcessed = false;
	//---------------------------------------------------

	/**
	 * Mode lévitation
	 */
	private boolean m_bLevitateMode = false;
	


	//---------------------------------------------------
	
	public boolean isMultiproject() {
		return m_isMultiproject;
	}
	public void setMultiproject(boolean isMultiproject, IRvProject panelProject, IRvProject itemProject) {
		// Any change of state removes the annotation first, so toggling off always clears the
		// label.
		if (m_isMultiproject != isMultiproject)
			RvAppState.getCurrent().removeCursorAnnotation(m_ann);
		
		m_isMultiproject = isMultiproject;
		// Re-annotating when another annotation has replaced ours puts the label back. The project
		// names are read only in this branch, so null projects are accepted when the flag is
		// false, as clear() does.
		if (m_isMultiproject && (m_ann == null || RvAppState.getCurrent().getCursorAnnotation() != m_ann)) {
			String string = RvTranslation.getString("RvEdition.ttc.multiProject", itemProject.getName(), panelProject.getName());
			RvCursorAnnotation.Text text = new RvCursorAnnotation.Text(string, 100, 15);
			text.setShadowColor(Color.red.darker());
			m_ann = text;
			RvAppState.getCurrent().annotateCursor(m_ann);
		}
	}
	//---------------------------------------------------
	
	//---------------------------------------------------
	
	/**
	 * Compare actionType avec les différentes valeurs d'énumération pour savoir si un type d'action en particulier est enclenché.
	 * @return l'activation d'une translation ou d'une rotation.
	 */
	public boolean isSomeManipulatorActive() {
		// actionType is a public field and can be set to null, which is treated as no manipulator.
		if (actionType == null)
			return false;
		
		switch (actionType) {
			case TRANSLATE:
			case ROTATE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @return l'utilisation du magnétisme
	 */
	public boolean isMagnetismUsed() {
		return m_bUseMagnetism;
	}
	
	/**
	 * Met à jour l'utilisation du magnétisme
	 */
	public void setUseMagnetism(boolean val) {
		m_bUseMagnetism = val;
	}
	
	public boolean isLevitateModeOn() {
		return m_bLevitateMode;
	}
	public void setLevitateMode(boolean bVal) {
		m_bLevitateMode = bVal;
	}

	//---------------------------------------------------
	
	public boolean createModeIsOn() {
		return m_createModeIsOn;
	}
	public boolean autodetectModeIsOn() {
		return m_autodetectModeIsOn;
	}
	public boolean constraintModeIsOn() {
		return m_constraintModeIsOn;
	}
	
	public boolean superConstraintOnAxisX() {
		return m_superConstraintOnAxisX;
	}
	public boolean superConstraintOnAxisY() {
		return m_superConstraintOnAxisY;
	}
	public boolean superConstraintOnAxisZ() {
		return m_superConstraintOnAxisZ;
	}
	
	//---------------------------------------------------
	
	public void setCreateModeIsOn(boolean val) {
		m_createModeIsOn = val;
	}
	public void setAutodetectModeIsOn(boolean val) {
		m_autodetectModeIsOn = val;
	}
	public void setConstraintModeIsOn(boolean val) {
		m_constraintModeIsOn = val;
	}
	
	public void setSuperConstraintOnAxisX(boolean val) {
		m_superConstraintOnAxisX = val;
	}
	public void setSuperConstraintOnAxisY(boolean val) {
		m_superConstraintOnAxisY = val;
	}
	public void setSuperConstraintOnAxisZ(boolean val) {
		m_superConstraintOnAxisZ = val;
	}

	//---------------------------------------------------

	public RvDEItem getTemplateItem() {
		return m_templateItem;
	}
	public void setTemplateItem(RvDEItem item) {
		m_templateItem = item;
	}
	
	public Object getUserData() {
		return m_userData;
	}
	public void setUserData(Object userData) {
		m_userData = userData;
	}
	
	public RvConfigurationManager getStructureModificationManager() {
		return m_structureModificationManager;
	}

	//-------------------------------------------

	public RvDEElement concernedDENode() {
		// This is always read from the current selection and is not stored in this context.
		return RvSelectionManager.getSelectedElement();
	}

	//---------------------------------------------------

	//-------------------------------------------
	
	@NotNull
	public static RvEditContextManager getCurrent() {
		// The shared instance is created lazily on the first call and reused afterwards, so
		// getCurrent() never returns null.
		if (s_current == null)
			s_current = new RvEditContextManager();
		
		return s_current;
	}
	public static ActionType getCurrentActionType() {
		return getCurrent().actionType;
	}
	
	//-------------------------------------------
	
	public RvEditContextManager() {
		Rvlog.logger.debug("setting item : null");
	}
	
	/**
	 * clear() does not reset actionType, the mouse fields, the super-constraints, magnetism,
	 * levitation or the last eye. Callers that need those reset must set them separately.
	 */
	public void clear() {
		m_createModeIsOn = false;
		m_autodetectModeIsOn = false;
		m_constraintModeIsOn = false;
		m_templateItem = null;
		m_userData = null;
		m_structureModificationManager.removeAllConfigurationItems();
		setMultiproject(false, null, null);
	}
	
	//---------------------------------------------------

	/**
	 * Affiche la droite de contrainte passant par l'extrémité sélectionnée d'une ligne ouverte.
	 * @param vertexManagers
	 * @param selectedCalculatedVertexInd
	 * @param bCloseLine
	 * @param satelliteBG
	 * @param basisColor
	 * @param canvas
	 */
	public void addMagnetSupportShapes_RvLineEigenVertexManagerModification(RvLineEigenVertexManager vertexManagers, int selectedCalculatedVertexInd, boolean bCloseLine, Group satelliteBG, Color basisColor, RvCanvas3D canvas)
	{
		List<Point3f> calculatedVertices = vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
		
		if (selectedCalculatedVertexInd >= 0 && selectedCalculatedVertexInd < calculatedVertices.size()) {
			// Closed lines have no free endpoint, so no constraint line is shown for them.
			if (!bCloseLine) {
				if (selectedCalculatedVertexInd == 0 || selectedCalculatedVertexInd == calculatedVertices.size()-1) {
					Point3f C_rel = calculatedVertices.get(selectedCalculatedVertexInd);
					
					// The first endpoint uses the axis of the first segment. The last endpoint
					// uses the axis of the last segment, for example index 3 for 5 vertices.
					// Math.max keeps the index at 0 or above for a single vertex.
					int axisInd = (selectedCalculatedVertexInd == 0) ? selectedCalculatedVertexInd : Math.max(0, calculatedVertices.size() - 2);
					Vector3f axis_rel = vertexManagers.getCopyAxis("CALCULATED VERTEX", axisInd, null);
					
					// On ajoute la droite de contrainte passant par l'extrémité :
					addInfiniteLine(satelliteBG, C_rel, axis_rel, RvDisplay3DManager.COLOR_WHITE_2D, "AXISY", canvas, true, true, "");
				}
			}
		}
	}
	
	
	/**
	 * Affiche le filet d'axe de magnétisme.
	 * @param bg
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 * @param basisColor
	 * @param matFromDataToShape
	 * @param refProject
	 */
	public static void addMagnetSupportShapes(Group bg, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType, Color basisColor, Mat4f matFromDataToShape, IRvProject refProject) {
		// displayManager is a static final field, so only the empty case actually stops here.
		// Nothing is drawn until a constraint computation has recorded a key.
		if (displayManager == null || displayManager.nbConfigurationItems() == 0)
			return;
		
		RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(refProject);

		Vector3f currAxisX = currCartesian.axisX();
		Vector3f currAxisY = currCartesian.axisY();
		Vector3f currAxisZ = currCartesian.axisZ();
		
		// The transform is applied to new vectors, so the values returned by currCartesian are
		// left untouched.
		if (matFromDataToShape != null) {
			currAxisX = new Vector3f(currAxisX); matFromDataToShape.transform(currAxisX);
			currAxisY = new Vector3f(currAxisY); matFromDataToShape.transform(currAxisY);
			currAxisZ = new Vector3f(currAxisZ); matFromDataToShape.transform(currAxisZ);
		}
		
		String constraintText = "CONSTRAINTS = ";
		for (int i = 0; i < displayManager.nbConfigurationItems(); i++) {
			String key = (String)displayManager.configurationItemKey(i);
			constraintText = constraintText + key + "; ";
			switch (key) {
				case RvEditContextManager.SHOW_AXIS_X:
				case RvEditContextManager.SHOW_AXIS_Y:
				case RvEditContextManager.SHOW_AXIS_Z: {
					// Axis keys hold a single Point3f, the pivot the constraint line passes
					// through.
					Point3f pivot = (Point3f)displayManager.getConfigurationItem(key);
					if (pivot != null) {
						String drawStyle = RvEditContextManager.SHOW_AXIS_X.equals(key) ? "AXISX" : RvEditContextManager.SHOW_AXIS_Y.equals(key) ? "AXISY" : "AXISZ";
						Vector3f axis = RvEditContextManager.SHOW_AXIS_X.equals(key) ? currAxisX : RvEditContextManager.SHOW_AXIS_Y.equals(key) ? currAxisY : currAxisZ;
						Point3f P = pivot;
						
						if (matFromDataToShape != null) {
							P = new Point3f(pivot);
							matFromDataToShape.transform(P);
						}
						
						// On ajoute la droite de contrainte passant par le pivot :
						addInfiniteLine(bg, P, axis, basisColor, drawStyle, canvas, isSelected, isHovered, behaviorType);
					}
				}
				break;
				
				case RvEditContextManager.SHOW_PLANE_XY:
				case RvEditContextManager.SHOW_PLANE_XZ:
				case RvEditContextManager.SHOW_PLANE_YZ: {
					// Plane keys hold a Point3f[2]: index 0 is the plane's pivot and index 1 is
					// the point whose projections on the two axes are drawn.
					Point3f[] pivots = (Point3f[])displayManager.getConfigurationItem(key);
					if (pivots != null) {
						// The key picks the two spanning axes: XY uses X and Y, XZ uses X and Z,
						// and YZ uses Y and Z. The styles and vectors below must stay in the same
						// order.
						String drawStyleAxis1 = RvEditContextManager.SHOW_PLANE_XZ.equals(key) ? "AXISX" : RvEditContextManager.SHOW_PLANE_XY.equals(key) ? "AXISX" : "AXISY";
						String drawStyleAxis2 = RvEditContextManager.SHOW_PLANE_XZ.equals(key) ? "AXISZ" : RvEditContextManager.SHOW_PLANE_XY.equals(key) ? "AXISY" : "AXISZ";
						
						Vector3f axis1 = RvEditContextManager.SHOW_PLANE_XZ.equals(key) ? currAxisX : RvEditContextManager.SHOW_PLANE_XY.equals(key) ? currAxisX : currAxisY;
						Vector3f axis2 = RvEditContextManager.SHOW_PLANE_XZ.equals(key) ? currAxisZ : RvEditContextManager.SHOW_PLANE_XY.equals(key) ? currAxisY : currAxisZ;
		
						// The pivot and point are transformed as copies when a matrix is given,
						// which leaves the stored array unchanged.
						Point3f P1 = pivots[0];
						Point3f P2 = pivots[1];
						if (matFromDataToShape != null) {
							P1 = new Point3f(pivots[0]); matFromDataToShape.transform(P1);
							P2 = new Point3f(pivots[1]); matFromDataToShape.transform(P2);
						}
						
						// On ajoute le plan de contrainte passant par le pivot :
						RvEditContextManager.addInfinitePlane(bg, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, axis1.x, axis1.y, axis1.z, axis2.x, axis2.y, axis2.z, basisColor, drawStyleAxis1, drawStyleAxis2, canvas, isSelected, isHovered, behaviorType);
					}
				}
				break;
			}
		}
	}


	/**
	 * Affiche une droite infinie à l'endroit indiqué, selon une direction en paramètre.
	 * @param bg
	 * @param pivot
	 * @param axis
	 * @param basisColor
	 * @param paramDrawStyle
	 * @param drawingType
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 */
	public static void addInfiniteLine(Group bg, Point3d pivot, Vector3d axis, Color basisColor, String paramDrawStyle, FrameType drawingType, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (pivot != null && axis != null)
			addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, isSelected, isHovered, behaviorType);
	}

	/**
	 * Affiche une droite infinie à l'endroit indiqué, selon une direction en paramètre.
	 * @param bg
	 * @param pivot
	 * @param axis
	 * @param basisColor
	 * @param paramDrawStyle
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 */
	public static void addInfiniteLine(Group bg, Point3f pivot, Vector3f axis, Color basisColor, String paramDrawStyle, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (pivot != null && axis != null)
			addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, isSelected, isHovered, behaviorType);
	}

	/**
	 * Affiche une droite infinie à l'endroit indiqué, selon une direction en paramètre.
	 * @param bg
	 * @param pivot
	 * @param axis
	 * @param basisColor
	 * @param paramDrawStyle
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 */
	public static void addInfiniteLine(Group bg, Point3d pivot, Vector3f axis, Color basisColor, String paramDrawStyle, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (pivot != null && axis != null)
			addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, isSelected, isHovered, behaviorType);
	}

	/**
	 * Affiche une droite infinie à l'endroit indiqué, selon une direction en paramètre.
	 * @param bg
	 * @param pivot
	 * @param axis
	 * @param basisColor
	 * @param paramDrawStyle
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 */
	public static void addInfiniteLine(Group bg, Point3f pivot, Vector3d axis, Color basisColor, String paramDrawStyle, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (pivot != null && axis != null)
			addInfiniteLine(bg, pivot.x, pivot.y, pivot.z, axis.x, axis.y, axis.z, basisColor, paramDrawStyle, canvas, isSelected, isHovered, behaviorType);
	}

	/**
	 * Affiche une droite infinie passant par le pivot indiqué et parallèle au vecteur axis fourni.
	 * 		En particulier, si c'est un des axes de la scène, cela peut servir à représenter un plan de contrainte en ajoutant ces droites.
	 * @param bg
	 * @param pivotX
	 * @param pivotY
	 * @param pivotZ
	 * @param axisX
	 * @param axisY
	 * @param axisZ
	 * @param basisColor
	 * @param paramDrawStyle
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 */
	public static void addInfiniteLine(Group bg, double pivotX, double pivotY, double pivotZ, double axisX, double axisY, double axisZ, Color basisColor, String paramDrawStyle, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		// Une droite infinie ! Donc on prend un grand vecteur !
		double infinity = 1000;
		
		// The "infinite" line is a segment from pivot - 1000*axis to pivot + 1000*axis. Its length
		// scales with the norm of axis: a unit axis gives 2000 units, and an axis of norm 0.5
		// gives 1000.
		double P1x = pivotX - infinity * axisX, P1y = pivotY - infinity * axisY, P1z = pivotZ - infinity * axisZ;
		double P2x = pivotX + infinity * axisX, P2y = pivotY + infinity * axisY, P2z = pivotZ + infinity * axisZ;
		
		// Et on dessine simplement une droite :
		RvDEItemHelper.createLineAsLineArray(bg, P1x, P1y, P1z, P2x, P2y, P2z, basisColor, paramDrawStyle, false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
	}



	/**
	 * Ajoute des droites infinies dans les directions axis1 et axis2 passant par le pivot,
	 * montre les projetés du point calculé sur ces deux droites avec deux segments, et remplit le quadrilatère ainsi formé.
	 * @param bg
	 * @param pivot
	 * @param calculatedPoint
	 * @param axis1
	 * @param axis2
	 * @param basisColor
	 * @param paramDrawStyleAxis1
	 * @param paramDrawStyleAxis2
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 */
	public static void addInfinitePlane(Group bg, Point3f pivot, Point3f calculatedPoint, Vector3f axis1, Vector3f axis2, Color basisColor, String paramDrawStyleAxis1, String paramDrawStyleAxis2, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (pivot == null || calculatedPoint == null || axis1 == null || axis2 == null)
			return;

		addInfiniteLine(bg, pivot, axis1, basisColor, paramDrawStyleAxis1, canvas, isSelected, isHovered, behaviorType);
		addInfiniteLine(bg, pivot, axis2, basisColor, paramDrawStyleAxis2, canvas, isSelected, isHovered, behaviorType);
		
		Vector3f V = RvUtilGeom.vecteur(pivot, calculatedPoint);
		
		// Unlike the double overload, this one does not normalize, so axis1 and axis2 must be unit
		// vectors for Pproj1 and Pproj2 to be true projections. An axis of norm 2 would put the
		// projection twice as far out.
		float scal1 = (float)RvUtilGeom.produitScalaire(V, axis1);
		float scal2 = (float)RvUtilGeom.produitScalaire(V, axis2);
		Point3f Pproj1 = new Point3f(pivot.x + scal1 * axis1.x, pivot.y + scal1 * axis1.y, pivot.z + scal1 * axis1.z);
		Point3f Pproj2 = new Point3f(pivot.x + scal2 * axis2.x, pivot.y + scal2 * axis2.y, pivot.z + scal2 * axis2.z);
		
		RvDEItemHelper.createLineAsLineArray(bg, calculatedPoint.x, calculatedPoint.y, calculatedPoint.z, Pproj1.x, Pproj1.y, Pproj1.z, basisColor, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
		RvDEItemHelper.createLineAsLineArray(bg, calculatedPoint.x, calculatedPoint.y, calculatedPoint.z, Pproj2.x, Pproj2.y, Pproj2.z, basisColor, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
		
		// The corners are listed around the quadrilateral (pivot, projection on axis1, point,
		// projection on axis2), so its edges do not cross when it is filled.
		ArrayList<Point3f> poly = new ArrayList<Point3f>();
		poly.add(new Point3f(pivot));
		poly.add(Pproj1);
		poly.add(calculatedPoint);
		poly.add(Pproj2);
		
		RvDEItemHelper.createSurface(bg, poly, basisColor, "SURFACE", false, true, canvas, isSelected, isHovered, behaviorType);
	}

	/**
	 * Affiche un plan infini passant par le pivot, engendré par les directions u et v, avec les projetés du point (x, y, z) sur ces deux directions.
	 * @param bg
	 * @param pivotX
	 * @param pivotY
	 * @param pivotZ
	 * @param x
	 * @param y
	 * @param z
	 * @param ux
	 * @param uy
	 * @param uz
	 * @param vx
	 * @param vy
	 * @param vz
	 * @param basisColor
	 * @param paramDrawStyleAxis1
	 * @param paramDrawStyleAxis2
	 * @param canvas
	 * @param isSelected
	 * @param isHovered
	 * @param behaviorType
	 */
	public static void addInfinitePlane(Group bg, double pivotX, double pivotY, double pivotZ, double x, double y, double z, double ux, double uy, double uz, double vx, double vy, double vz, Color basisColor, String paramDrawStyleAxis1, String paramDrawStyleAxis2, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		addInfiniteLine(bg, pivotX, pivotY, pivotZ, ux, uy, uz, basisColor, paramDrawStyleAxis1, canvas, isSelected, isHovered, behaviorType);
		addInfiniteLine(bg, pivotX, pivotY, pivotZ, vx, vy, vz, basisColor, paramDrawStyleAxis2, canvas, isSelected, isHovered, behaviorType);
		
		// On doit normaliser les vecteurs de direction si l'on veut calculer les projections correctement :
		double normU = Math.sqrt(ux * ux + uy * uy + uz * uz);
		double normV = Math.sqrt(vx * vx + vy * vy + vz * vz);
		
		double ux_normalized = ux / normU, uy_normalized = uy / normU, uz_normalized = uz / normU;
		double vx_normalized = vx / normV, vy_normalized = vy / normV, vz_normalized = vz / normV;
		
		double scal1 = RvUtilGeom.produitScalaire(x - pivotX, y - pivotY, z - pivotZ, ux_normalized, uy_normalized, uz_normalized);
		double scal2 = RvUtilGeom.produitScalaire(x - pivotX, y - pivotY, z - pivotZ, vx_normalized, vy_normalized, vz_normalized);
		double Pproj1X = pivotX + scal1 * ux_normalized, Pproj1Y = pivotY + scal1 * uy_normalized, Pproj1Z = pivotZ + scal1 * uz_normalized;
		double Pproj2X = pivotX + scal2 * vx_normalized, Pproj2Y = pivotY + scal2 * vy_normalized, Pproj2Z = pivotZ + scal2 * vz_normalized;
		
		RvDEItemHelper.createLineAsLineArray(bg, x, y, z, Pproj1X, Pproj1Y, Pproj1Z, basisColor, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
		RvDEItemHelper.createLineAsLineArray(bg, x, y, z, Pproj2X, Pproj2Y, Pproj2Z, basisColor, "OFFSET", false, 0.0f, true, canvas, isSelected, isHovered, behaviorType);
		
		ArrayList<Point3f> poly = new ArrayList<Point3f>();
		poly.add(new Point3f((float)pivotX, (float)pivotY, (float)pivotZ));
		poly.add(new Point3f((float)Pproj1X, (float)Pproj1Y, (float)Pproj1Z));
		poly.add(new Point3f((float)x, (float)y, (float)z));
		poly.add(new Point3f((float)Pproj2X, (float)Pproj2Y, (float)Pproj2Z));
		
		RvDEItemHelper.createSurface(bg, poly, basisColor, "SURFACE", false, true, canvas, isSelected, isHovered, behaviorType);
	}



	/**
	 * L'idée est de se servir du segment [P1, P2] ainsi que du point cliqué.
	 *  On retrouve ainsi les deux autres coins associés P3 et P4 du rectangle dont on contraint la forme.
	 * @param P1
	 * @param P2
	 * @param clickedPoint
	 * @param eye
	 * @return [P3, P4]
	 */
	public Point3d[] getConstrainedCoordinates_Rectangle(Point3f P1, Point3f P2, Point3d clickedPoint, Vector3d clickedDirection, Point3d eye, IRvProject refProject)
	{
		// A zero-length segment falls back to the X axis as the normal of the working plane, which
		// avoids normalizing a null vector.
		Vector3d segment = new Vector3d(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
		Vector3d u = new Vector3d(segment);
		if (segment.lengthSquared() != 0)
			u.normalize();
		else
			u = new Vector3d(1, 0, 0);
		
		// On se sert du système de coordonnées courant du projet :
		RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(refProject);
		Vector3f currAxisX = currCartesian.axisX(), currAxisY = currCartesian.axisY(), currAxisZ = currCartesian.axisZ();
		Point3d calculatedP3 = null;
		Point3d calculatedP4 = null;
		if (clickedPoint != null) {
			// Calcul du point associé avec contraintes appliquées :
			/**
			 * On fait à partir du point cliqué une projection (orthogonale) sur le plan de travail défini suivant u, en passant par P1.
			 * */
			calculatedP4 = RvUtilGeom.projectionSurPlan(clickedPoint, P1, u, false);
			
			// On applique maintenant des contraintes selon la droite entre le pivot P1 et le point projeté calculé dans le plan de travail :
			Vector3d dir = RvUtilGeom.vecteurUnitaire(P1, calculatedP4);
			if (dir != null) {
				// On a par ailleurs une éventuelle super-contrainte :
				boolean bUseMagnetism = this.isMagnetismUsed();
				// Only one axis is applied here, in the priority X, then Y, then Z. Two axes are
				// not combined into a plane, unlike the static getConstrainedCoordinates.
				// displayManager is not cleared first in this method.
				boolean bConstraintAxisX = bUseMagnetism ? false : superConstraintOnAxisX();
				boolean bConstraintAxisY = bUseMagnetism ? false : superConstraintOnAxisY();
				boolean bConstraintAxisZ = bUseMagnetism ? false : superConstraintOnAxisZ();
				
				if (bConstraintAxisX) {
					// On redéfinit donc une droite de contrainte forte :
					calculatedP4  = RvUtilGeom.intersectionDroitePlan(calculatedP4, currAxisX, P1, currAxisX);
					// On mémorise en parallèle l'affichage de la droite de contrainte :
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, new Point3f(P1));
				}
				else if (bConstraintAxisY) {
					calculatedP4  = RvUtilGeom.intersectionDroitePlan(calculatedP4, currAxisY, P1, currAxisY);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, new Point3f(P1));
				}
				else if (bConstraintAxisZ) {
					calculatedP4  = RvUtilGeom.intersectionDroitePlan(calculatedP4, currAxisZ, P1, currAxisZ);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, new Point3f(P1));
				}
				
			}
			
			// P3 always equals P4 shifted by the segment P1→P2, so [P1, P2, P3, P4] keeps P1P2 and
			// P4P3 parallel and of equal length.
			calculatedP3 = new Point3d(calculatedP4.x + segment.x, calculatedP4.y + segment.y, calculatedP4.z + segment.z);
		}
		else
		{
			// P3 : intersection du rayon cliqué avec le plan passant par P2
			calculatedP3 = RvUtilGeom.intersectionDroitePlan(P2, u, eye, clickedDirection);
			
			// et P4 = P3 - segment
			calculatedP4 = RvUtilGeom.additionne(calculatedP3, segment, -1);
		}
		
		Point3d[] P3andP4 = new Point3d[2];
		P3andP4[0] = calculatedP3;
		P3andP4[1] = calculatedP4;
		return P3andP4;
	}

	/**
	 * Applique les super-contraintes mémorisées par le manager au point P, relativement au pivot.
	 * @param P : le point à tester (modifié ou non)
	 * @return le nouveau vertex une fois les contraintes appliquées
	 * @deprecated plutôt utiliser la statique
	 */
	@Deprecated
	public Point3d getConstrainedCoordinates(Point3f P, Point3f Pivot, IRvProject refProject) {
		// Forwards this instance's super-constraint and magnetism flags to the static version.
		RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(refProject);

		return RvEditContextManager.getConstrainedCoordinates(P, Pivot, currCartesian, superConstraintOnAxisX(), superConstraintOnAxisY(), superConstraintOnAxisZ(), isMagnetismUsed());
	}

	/**
	 * Static form of the super-constraint logic. A null cartesian falls back to the unit axes from
	 * RvUtilGeom. As a side effect it also records what to draw in displayManager.
	 */
	public static Point3d getConstrainedCoordinates(Point3f P, Point3f Pivot, RvCartesianSystem currCartesian, boolean superConstraintOnAxisX, boolean superConstraintOnAxisY, boolean superConstraintOnAxisZ, boolean bUseMagnetism) {
		double distanceThreshold = 0.1;
		
		
		Point3f calculatedP = P;
		
		// De toute façon, il faudra une cartesian (courante) pour le reste des calculs :
		Vector3f currAxisX = (currCartesian!=null) ? currCartesian.axisX() : RvUtilGeom.axisXf();
		Vector3f currAxisY = (currCartesian!=null) ? currCartesian.axisY() : RvUtilGeom.axisYf();
		Vector3f currAxisZ = (currCartesian!=null) ? currCartesian.axisZ() : RvUtilGeom.axisZf();
		
		Vector3d dir = RvUtilGeom.vecteurUnitaire(Pivot.x, Pivot.y, Pivot.z, P.x, P.y, P.z);
		
		// The shared display dictionary is emptied on every call, so it only ever describes the
		// constraint of the latest point. When dir is null, it stays empty and P is returned as
		// given.
		displayManager.removeAllConfigurationItems();
		if (dir != null) {
			// On a par ailleurs une éventuelle super-contrainte :
			boolean bConstraintAxisX = bUseMagnetism ? false : superConstraintOnAxisX;
			boolean bConstraintAxisY = bUseMagnetism ? false : superConstraintOnAxisY;
			boolean bConstraintAxisZ = bUseMagnetism ? false : superConstraintOnAxisZ;

			boolean bConstraintPlanXY = false, bConstraintPlanXZ = false, bConstraintPlanYZ = false;
			
			// Two super-constraints together become a plane constraint, and all axis flags are
			// then cleared, so the later tests fail. With X, Y and Z all on, only XY results: the
			// first test sets the plane and clears every flag.
			if (bConstraintAxisX && bConstraintAxisY) { bConstraintPlanXY = true; bConstraintAxisX = bConstraintAxisY = bConstraintAxisZ = false; }
			if (bConstraintAxisX && bConstraintAxisZ) { bConstraintPlanXZ = true; bConstraintAxisX = bConstraintAxisY = bConstraintAxisZ = false; }
			if (bConstraintAxisY && bConstraintAxisZ) { bConstraintPlanYZ = true; bConstraintAxisX = bConstraintAxisY = bConstraintAxisZ = false; }
			
			double dX = RvUtilGeom.distanceALaDroite(P.x, P.y, P.z, Pivot.x, Pivot.y, Pivot.z, currAxisX.x, currAxisX.y, currAxisX.z);
			double dY = RvUtilGeom.distanceALaDroite(P.x, P.y, P.z, Pivot.x, Pivot.y, Pivot.z, currAxisY.x, currAxisY.y, currAxisY.z);
			double dZ = RvUtilGeom.distanceALaDroite(P.x, P.y, P.z, Pivot.x, Pivot.y, Pivot.z, currAxisZ.x, currAxisZ.y, currAxisZ.z);
			
			if (bConstraintAxisX) {
				// On redéfinit donc une droite de contrainte forte :
				Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisX, Pivot, currAxisX);
				calculatedP = (inter != null) ? new Point3f(inter) : null;
				// On mémorise en parallèle l'affichage de la droite de contrainte :
				displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, Pivot);
			}
			else if (bConstraintAxisY) {
				Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisY, Pivot, currAxisY);
				calculatedP = (inter != null) ? new Point3f(inter) : null;
				displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, Pivot);
			}
			else if (bConstraintAxisZ) {
				Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisZ, Pivot, currAxisZ);
				calculatedP = (inter != null) ? new Point3f(inter) : null;
				displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, Pivot);
			}
			else if (bConstraintPlanXY) {
				// Inside the XY plane, P snaps to an axis line when it lies within 0.1 of it, in
				// the same units as the coordinates. Y is tested before X, so a point within 0.1
				// of both lines, that is near the pivot, goes onto Y.
				if (dY < distanceThreshold) {
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisY, Pivot, currAxisY);
					calculatedP = (inter != null) ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, Pivot);
				}
				else if (dX < distanceThreshold) {
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisX, Pivot, currAxisX);
					calculatedP = (inter != null) ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, Pivot);
				}
				else {
					// cette seule commande servira donc à représenter le plan de contrainte :
					calculatedP = RvUtilGeom.projectionSurPlan(P, Pivot, currAxisZ, false);
					Point3f[] pivots = new Point3f[2]; pivots[0] = Pivot; pivots[1] = new Point3f(calculatedP);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_PLANE_XY, pivots);
				}
			}
			else if (bConstraintPlanXZ) {
				// Same snapping as for XY, but X is tested before Z.
				if (dX < distanceThreshold) {
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisX, Pivot, currAxisX);
					calculatedP = (inter != null) ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_X, Pivot);
				}
				else if (dZ < distanceThreshold) {
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisZ, Pivot, currAxisZ);
					calculatedP = (inter != null) ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, Pivot);
				}
				else {
					// cette seule commande servira donc à représenter le plan de contrainte :
					calculatedP = RvUtilGeom.projectionSurPlan(P, Pivot, currAxisY, false);
					Point3f[] pivots = new Point3f[2]; pivots[0] = Pivot; pivots[1] = new Point3f(calculatedP);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_PLANE_XZ, pivots);
				}
			}
			else if (bConstraintPlanYZ) {
				// Same snapping as for XY, with Y tested before Z.
				if (dY < distanceThreshold) {
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisY, Pivot, currAxisY);
					calculatedP = (inter != null) ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Y, Pivot);
				}
				else if (dZ < distanceThreshold) {
					Point3d inter = RvUtilGeom.intersectionDroitePlan(P, currAxisZ, Pivot, currAxisZ);
					calculatedP = (inter != null) ? new Point3f(inter) : null;
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_AXIS_Z, Pivot);
				}
				else {
					// cette seule commande servira donc à représenter le plan de contrainte :
					calculatedP = RvUtilGeom.projectionSurPlan(P, Pivot, currAxisX, false);
					Point3f[] pivots = new Point3f[2]; pivots[0] = Pivot; pivots[1] = new Point3f(calculatedP);
					displayManager.setConfigurationItem(RvEditContextManager.SHOW_PLANE_YZ, pivots);
				}
			}
		}
		return new Point3d(calculatedP);
		
	}

	// Affiche les attributs de la classe référencés par getValue.
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// getDeclaredFields returns fields in no guaranteed order. Fields with no case in
		// getValue, including every static field, are skipped, so a new field needs a case there
		// to be printed.
		Field[] fields = RvEditContextManager.class.getDeclaredFields();
		for(Field field : fields)
		{
			String value = getValue(field.getName());
			if(value != null)
			{
				builder.append("\n");
				builder.append(field.getName());
				builder.append(" : ");
				builder.append(value);
			}
		}
		return builder.toString();
	}

	private String getValue(String nameField)
	{
		if (nameField != null) {
			switch(nameField)
			{
				// Référencement de chaque attribut et de ses valeur possibles
				case "m_createModeIsOn": return Boolean.toString(m_createModeIsOn);
				case "m_autodetectModeIsOn": return Boolean.toString(m_autodetectModeIsOn);
				case "m_constraintModeIsOn": return Boolean.toString(m_constraintModeIsOn);
				case "m_templateItem": return m_templateItem != null ? m_templateItem.toString() : "null";

				case "mouseEvent": return mouseEvent != null ? mouseEvent.toString() : "null";
				case "mousePressedX": return Integer.toString(mousePressedX);
				case "mousePressedY": return Integer.toString(mousePressedY);
				case "mouseIsPressed": return Boolean.toString(mouseIsPressed);
				case "mouseIsDragged": return Boolean.toString(mouseIsDragged);
				case "mouseIsMoved": return Boolean.toString(mouseIsMoved);
				case "camembertIsDragged": return Boolean.toString(camembertIsDragged);
				case "bMouseActionAlreadyProcessed": return Boolean.toString(bMouseActionAlreadyProcessed);

			}
		}
		// A null result means "not listed", and toString leaves that field out.
		return null;
	}
}
