/*
 * Models a sphere as a center and a local radius placed by a transformation matrix, building on
 * the circle item it extends. Creation takes two clicks: addVertex sets the center on the first
 * and derives the radius from the second, and later edits either move the center (vertex 0) or
 * rescale the radius by dragging one of eight bounding-box corner handles (vertices 2 to 9). Area,
 * volume, bounding boxes and handle size all come from the global radius and are rebuilt by
 * calculateInnerFields, which edits must call after changing center or radius. In "autofit" create
 * mode, valid edits refit a box to the surrounding point cloud and keep it as "fittedBox"
 * metadata. That box is drawn in place of the sphere, and acknowledgeStructureModificationDone
 * turns it into a standalone item and deletes the sphere. The remaining methods handle text
 * serialization, geometric queries, meshing, export lines, least-squares fitting and point-cloud
 * simulation.
 */
package object.obj3d.volumes;

import algo.detection.RvAlgoSphere;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;
import app.site.RvSiteStructure;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimSphere;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvScenegraphHelper;

import lorranix.RegionContainer;

/**
 * Implémentation de sphère. Pour l'instant contour de disque désactivé.
 */
public class RvSphereItem extends RvCircleItem {
	/**
	 * Class identifier handed back by the classId() override below.
	 */
	public static final int classId = 3408;

	/**
	 * Click count at which updateStructureAtGivenStage_finish reports the sphere as fully created:
	 * one click for the center, one for the radius.
	 */
	private static final int nbClicksNeededForCreation = 2;
	/**
	 * Template key passed to RvGeometryManager in createGeometryInstance to obtain the displayed
	 * sphere geometry.
	 */
	private static final String sphereTemplate = "SPHERE_32";
	/**
	 * Value of m_createMode that turns on point-cloud box fitting; the same literal is also
	 * compared directly in several methods, so renaming it means changing every one of those
	 * comparisons.
	 */
	private static final String createModeAutofit = "autofit";

	/**
	 * Assigned only from the "createmode" tag in setParameters_DUM; while it stays null the sphere
	 * behaves as a plain sphere with visible corner handles.
	 */
	private String m_createMode;
	/**
	 * Number of creation clicks stored by addVertex: 0 before the center, 1 after it, 2 after the
	 * radius; nbVertices returns it, so moveVertex ignores any index not yet created.
	 */
	private int m_nbVertices = 0;

	/******************************************
	 * Propriétés *
	 *****************************************/
	@Deprecated public static final String PROP_CENTER = "center";
	/**
	 * These keys are matched against the lower-cased tag in setParameters_DUM, so they must stay
	 * lowercase to be recognised.
	 */
	@Deprecated public static final String PROP_RADIUS = "radius";
	@Deprecated public static final String PROP_DIAMETER = "diameter";
	@Deprecated public static final String PROP_AREASURF = "area";
	@Deprecated public static final String PROP_AREAUV = "areauv";
	@Deprecated public static final String PROP_VOLUME = "volume";
	
	/**
	 * Properties this class answers itself in getValue, setValueDirect and isPropertyEditable; any
	 * other IProperty is passed on to the superclass.
	 */
	public enum SphereProperty implements IProperty {
		@Scriptable( aliases = {"AREA"}, providerClass = RvSphereItem.class)
		AREA(TypeField.SURFACE),
		@Scriptable( aliases = {"VOLUME"}, providerClass = RvSphereItem.class)
		VOLUME(TypeField.VOLUME);
		
		/**
		 * Kind of quantity reported by getTypeField: a surface for AREA and a volume for VOLUME.
		 */
		private TypeField m_typeField;
		
		SphereProperty(TypeField typeField) {
			this.m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return this.m_typeField;
		}
	
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Both sphere properties are appended after the inherited stream, so the parent's
		// properties keep their positions.
		return Stream.concat(super.getAllPropertiesStream(),
		                     Stream.of(SphereProperty.values()));
	}

	/******************************************
	 * Gestion des Cliques, interface avec l'extérieur *
	 *****************************************/

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// écraser cette méthode si besoin
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// The inherited circle area column is relabelled as the UV surface, while the sphere's own
		// AREA takes the plain surface label.
		vHeaders.put(CircleProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurfaceuv"));
		vHeaders.put(SphereProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
		vHeaders.put(SphereProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume"));
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		// écraser cette méthode si besoin
		Map<IProperty, String> mValues = super.getValuesAsMapStrings();
		// The volume value is inserted in relation to the circle area entry and then added to the
		// CSV line map.
		insertValuesAsMapStrings(mValues, CircleProperty.AREA, SphereProperty.VOLUME);
		addPropertyToLineCSV(SphereProperty.VOLUME, mValues);

		return mValues;
	}

	@Override
	public int nbVertices() {
		return m_nbVertices;
	}

	public RvSphereItem() {
		super();
	}

	public RvSphereItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	// non implémenté.
	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		return false;
	}

	@Override
	public boolean isValid() {
		// Needs a placed center and a non-zero local radius; because calculateInnerFields replaces
		// a zero radius with geometryEpsilon, after that call only the center flag decides
		// validity.
		if(m_isCenterValid && (m_radius != 0)) {
			return true;
		}
		return false;
	}

	// Instancie la boîte englobante privée et calcule les champs issus.
	@Override
	public void calculateInnerFields() {
		setTransformationMatrix_DUM(getTransformationMatrix());
		// Both boxes are recreated empty on every call, so an invalid sphere ends with empty boxes
		// rather than stale ones from an earlier state.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();

		// A zero radius is replaced by geometryEpsilon so that the sizes computed below are never
		// zero and isValid can pass once the center exists.
		if(m_radius == 0)
			m_radius = (float) RvAlgoSettings.geometryEpsilon;
		// Provisional handle size, 10% above the scaled radius, kept when the sphere is invalid;
		// example: scale 2 and radius 0.5 give 1.1.
		m_manipulatorSize = 1.1f * getTransformationScale() * m_radius;

		if(!isValid()) {
			return;
		}
		// Local box is the cube from -r to +r on each axis, before any transformation.
		m_innerBB.add(-m_radius, -m_radius, -m_radius);
		m_innerBB.add(m_radius, m_radius, m_radius);

		// now represent it in the parent system of coordinates.
		Point3f center = getCenter();
		double cx = center.x;
		double cy = center.y;
		double cz = center.z;
		// Global box uses the center in data coordinates and the scaled radius; example: center
		// (1, 2, 3) with global radius 2 gives corners (-1, 0, 1) and (3, 4, 5).
		float rGlobal = getRadius(false);

		m_BB.add(cx - rGlobal, cy - rGlobal, cz - rGlobal);
		m_BB.add(cx + rGlobal, cy + rGlobal, cz + rGlobal);

		// Every side of the local cube is 2r, so the min/max expression yields 2r and the handle
		// size becomes 2.2 × scale × r, twice the provisional value; example: scale 1, r = 1 gives
		// 2.2.
		if(m_BB.isValid()) {
			m_manipulatorSize = 1.1f * getTransformationScale()
			                    * (float) Math.min(m_innerBB.lengthX(),
			                                       Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}

		// Runs last so the octree link is updated with the final boxes and radius.
		updateModelOctreeLink();
	}

	@Override
	@Deprecated
	public boolean setParameters_DUM(String params) {
		// Null or empty parameters leave the sphere untouched and count as fully analysed.
		if((params == null) || "".equals(params)) {
			return true;
		}

		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
		boolean bEverythingCouldBeAnalyzed = true;
		if(paramMgr != null) {
			Set<Entry<Object, Object>> set = paramMgr.getiterableSet();
			for(Entry<Object, Object> entry : set) {
				String tag = (String) entry.getKey();
				String valStr = (String) entry.getValue();
				// Tags are lower-cased before matching, so "Radius" and "RADIUS" both hit; an
				// unknown tag makes the method return false but does not stop the remaining tags
				// from being applied.
				switch(tag.toLowerCase()) {
					case PROP_RADIUS:
						m_radius = Float.parseFloat(valStr);
						break;
					case "createmode" :
						m_createMode = valStr;
						break ;
					case PROP_CENTER:
						// Expects three numbers split on single spaces; the first is negated and
						// the second and third swap places, so "1 2 3" becomes (-1, 3, 2); fewer
						// than three tokens throws ArrayIndexOutOfBoundsException and a non-number
						// throws NumberFormatException.
						String[] strSplit = valStr.split(" ");
						float x = -Float.parseFloat(strSplit[0].trim());
						float y = Float.parseFloat(strSplit[2].trim());
						float z = Float.parseFloat(strSplit[1].trim());
						setCenterTransformation_DUM(x, y, z);
						break;
					default:
						bEverythingCouldBeAnalyzed = false;
						break;
				}
			}

			// Shape and derived fields are refreshed once after all tags are read, so the order of
			// tags in the string makes no difference to the result.
			makeShapeObsolete();
			calculateInnerFields();
		}

		return bEverythingCouldBeAnalyzed;
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty p, Object context) {
		// as() yields null for properties of another type, which sends them to the superclass
		// unchanged.
		SphereProperty prop = p.as(SphereProperty.class);
		if (prop == null) {
			// IProperty n'est pas de type SphereProperty, il ne s'agit donc pas d'une propriété dont
			// nous sommes responsables
			return super.isPropertyEditable(p, context);
		}
		// Only VOLUME follows the lock state; AREA is read-only in every case because it is
		// derived from the radius and setValueDirect refuses it.
		final IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
		
		switch(prop) {
		case VOLUME:
			return editable;
		case AREA:
			return IProperty.EditableState.READ_ONLY;
		default:
			// Reached only if a constant is added to SphereProperty without a matching case here;
			// the method then falls through to read-only.
			Rvlog.logger.error(new StringBuilder()
					.append("Unhandled ").append(getClass().getSimpleName())
					.append(".isPropertyEditable(").append(prop).append(")")
					.toString());
		}

		return IProperty.EditableState.READ_ONLY;
	}
	
	@Override
	public Object getValue(IProperty p) {
		SphereProperty prop = p.as(SphereProperty.class);
		if(prop == null) {
			// IProperty n'est pas de type SphereProperty, cela ne
			// doit donc pas nous concerner
			return super.getValue(p);
		}
		// Values are reported in data coordinates, including the matrix scale, and wrapped in
		// PIVOT units.
		boolean bInLocalSystem = false;
		switch(prop) {
		case VOLUME:
			return new RvMeasurement<>(UnitOfVolume.PIVOT, volume(bInLocalSystem));
		case AREA:
			return new RvMeasurement<>(UnitOfSurface.PIVOT, getSurfaceArea(bInLocalSystem));
		}
		
		// dans le cas où la structure switch ne se serait pas terminée par
		// un return, nous loggons une erreur et nous retournons null
		Rvlog.logger.error(new StringBuilder()
			.append("Unhandled ").append(getClass().getSimpleName())
			.append(".getValue(").append(prop).append(")")
			.toString());
		return null;
	}

	@Override
	public boolean setValueDirect(IProperty p, Object newValue, boolean bFireEvents) {
		SphereProperty prop = p.as(SphereProperty.class);
		if(prop == null) {
			// IProperty n'est pas de type SphereProperty, cela ne
			// doit donc pas nous concerner
			return super.setValueDirect(p, newValue, bFireEvents);
		}
		// Captured before any change so compileAndInformWorld can report the previous value to
		// listeners.
		Object oldValue = getValue(p);
		
		switch(prop) {
			case AREA :
				// rien à faire => la surface ne peut pas être modifiée directement
				return false; 			
			case VOLUME:
				if (newValue instanceof RvMeasurement<?>) {
					RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
					// Only measurements of the volume dimension are accepted; any other value,
					// including null, returns false and changes nothing.
					if (measurement.is(DimensionUniverse.VOLUME)) {
						// r = (v / (4/3 * pi))^(1/3)
						double newDValue = measurement.convertTo(UnitOfVolume.METRE3).doubleValue();
						// Inverts V = 4/3·π·r³; example: 33.51 m³ gives radius3 ≈ 8 and a radius
						// of 2.
						double radius3 = newDValue / (4d/3d * Math.PI);
						setRadius(Math.pow(radius3, 1d/3d), bFireEvents);
						// Events are fired only when bFireEvents is true, matching the flag passed
						// to setRadius just above.
						compileAndInformWorld(p, oldValue, true, bFireEvents, bFireEvents);
						return true;
					}
				}
				return false;
			default :
				Rvlog.logger.error(new StringBuilder()
						.append("Unhandled ").append(getClass().getSimpleName())
						.append(".setValue(").append(prop).append(")")
						.toString());
		}
		return false;
	}

	@Override
	public void setRadius(double val, boolean bFireEvents) {
		// Negative input is mirrored and tiny values are raised to half of geometryEpsilon, so the
		// radius set here is never zero; example: -3 becomes 3.
		if(val < 0) {
			val = -val;
		}
		if(val < (RvAlgoSettings.geometryEpsilon / 2)) {
			val = (RvAlgoSettings.geometryEpsilon / 2);
		}
		
		// Old area and volume are taken before the parent changes the radius, so the two property
		// events below carry the previous values, tagged in square and cubic metres.
		RvMeasurement<UnitOfSurface> oldSurface = new RvMeasurement<>(UnitOfSurface.METRE2, getSurfaceArea(false));
		RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume(false));
		super.setRadius(val, bFireEvents);
		dispatchPropertyChange(SphereProperty.AREA, oldSurface);
		dispatchPropertyChange(SphereProperty.VOLUME,oldVolume);
	}

	/**
	 * Retourne l'aire de la surface de la sphère
	 *
	 * @param bInLocalSystem
	 *            si vrai, la valeur retournée est ramenée au système local (sans le facteur
	 *            d'échelle de l'objet).
	 */
	public double getSurfaceArea(boolean bInLocalSystem) {
		// An invalid sphere reports zero here, whereas areaSurface_raw reports -1.
		if(!isValid()) {
			return 0;
		}

		double area = areaSurface_raw();
		if(bInLocalSystem) {
			// Dividing by the squared scale brings the area back to the local system; example:
			// scale 2 turns a global area of 16π into 4π.
			area = area / (getTransformationScale() * getTransformationScale());
		}
		return area;
	}

	/**
	 * Retourne l'aire de la surface de la sphère dans le référentiel original.
	 */
	public double areaSurface_raw() {
		// -1 marks an invalid sphere; callers needing a non-negative value use getSurfaceArea
		// instead.
		if(!isValid()) {
			return -1;
		}
		double r = getRadius(false);
		// Uses the global radius, so area grows with the square of the matrix scale; example: r =
		// 2 gives 16π ≈ 50.27.
		return 4 * Math.PI * r * r;
	}

	/**
	 * Same convention as getSurfaceArea: zero when invalid, and the local value divides by the
	 * scale cubed, so scale 2 turns a global volume of 8 into 1.
	 */
	public double volume(boolean bInLocalSystem) {
		if(!isValid()) {
			return 0;
		}

		double vol = volume_raw();

		if(bInLocalSystem) {
			vol /= getTransformationScale() * getTransformationScale() * getTransformationScale();
		}

		return vol;
	}

	@Override
	public double volume_raw() {
		if(!isValid()) {
			return -1;
		}
		double r = getRadius(false);
		// 4πr³/3 with the global radius; example: r = 3 gives 36π ≈ 113.1.
		return 4 * Math.PI * r * r * r / 3;
	}

	/**
	 * Returns false and changes nothing for null; otherwise moves the center and fires a CENTER
	 * property event with the old center, unlike setCenter_DUM, which sends no event.
	 */
	public boolean setCenter(Point3d pCenter) {
		if(pCenter == null) {
			return false;
		}
		Point3f ptCenterOld = getCenter();
		setCenter_DUM(pCenter);

		dispatchPropertyChange(RvDEItem.ItemProperty.CENTER, ptCenterOld);
		return true;
	}

	@Override
	public void addVertex(RvEditContextManager editContextManager,
	                      RvCanvas3D canvas,
	                      Point3d pt,
	                      Vector3d clickedDirection,
	                      RvLocator locator,
	                      boolean bRecalculateShape) {
		// The clicked point arrives in common coordinates and is converted to the project's data
		// system before it becomes the center.
		Point3d PinDataSys = IRvProject.common2Data(pt, getRelatedProject());
		Rvlog.logger.debug("addVertex");
		// premier sommet : centre de la sphère
		if(m_nbVertices == 0) {
			setCenter(PinDataSys);
			m_nbVertices++;
		}
		else if(m_nbVertices == 1) {
			// Second click: the 3D point is projected back to screen pixels, truncated to int, and
			// adjustRadius casts the mouse ray from there onto the view plane through the center.
			Point2d topLeftCorner2D = canvas.get3DTo2DPoint(pt);
			adjustRadius(canvas, (int) topLeftCorner2D.x, (int) topLeftCorner2D.y);
			// Any click after the second is ignored, since the count then stays at 2.
			m_nbVertices++;
			makeShapeObsolete();
		}
	}

	@Override
	public void moveVertex(RvEditContextManager editContextManager,
	                       RvCanvas3D canvas,
	                       Point3d toThisPosition,
	                       int i,
	                       RvLocator locator,
	                       boolean bRecalculateShape) {
		// Ignores index -1, any index not yet created and a null target; index 1 has no stored
		// point but still drives the radius.
		if((i == -1) || (i >= nbVertices()) || (toThisPosition == null)) {
			return;
		}

		Point3d PinDataSys = IRvProject.common2Data(toThisPosition, getRelatedProject());
		boolean bSomethingWasDone = false;
		// centre, la boîte bouge
		if(i == 0) {
			// Goes through setCenter so the CENTER property event is fired during the move.
			setCenter(PinDataSys);
			bSomethingWasDone = true;
		}
		// coin de boîte, on ajuste le rayon
		else if(i == 1) {
			Point2d topLeftCorner2D = canvas.get3DTo2DPoint(toThisPosition);
			adjustRadius(canvas, (int) topLeftCorner2D.x, (int) topLeftCorner2D.y);

			bSomethingWasDone = true;
		}


		// When anything moved, the shape is marked obsolete and, in autofit mode with a valid
		// sphere, the fitted box is recomputed.
		if(bSomethingWasDone) {
			makeShapeObsolete();

			if ("autofit".equals(m_createMode) && this.isValid())
				POC_updatePointCloudFittedBox();

		}

	}

	/**
	 * Finds a box around the point cloud near the sphere and keeps it as "fittedBox" metadata,
	 * creating it on the first call and resizing it afterwards; returns early without a main
	 * campaign octree context or when no valid box is found.
	 */
	private void POC_updatePointCloudFittedBox() {
		// Voxel size handed to the point-cloud box search, fixed here in data units rather than
		// read from settings.
		double voxelSize = 0.05;
		RvProject project = this.getRelatedProject();
		RvPointCloudOctree octree = project.getMainCampaignOctree();
		RvOctreeContext context = octree != null ? octree.defaultContext() : null;

		if (context == null || !this.isValid())
			return;

		// The box is computed in a copy of the current selection coordinate system.
		IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		RvGenericBoxItem box = RvSegmentationItem.getPointCloudFormBoundingBox(voxelSize, this, new Point3d(getCenter()), csDest);
		if (box == null || !box.isValid())
			return ;
		
		// The new frame keeps the fitted box's origin and X axis and takes the negated box Z axis
		// as its Y axis.
		RvCartesianSystem cartesianUHV = box.getUnitScaledInnerCartesianSystem();
		double lengthU = box.getDimensionU(false);
		double lengthV = box.getDimensionV(false);
		double lengthH = box.getHeight(false);

		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(cartesianUHV.origin());
		Vector3f axisX = cartesianUHV.axisX();
		Vector3f axisY = cartesianUHV.axisZ();
		axisY.negate();
		cartesian.setAxis(axisX, axisY, false, false);

		RvGenericBoxItem fittedBox = null;
		// Reuses a box stored by an earlier call, so repeated drags resize one object instead of
		// creating a new one each time.
		if (getMetadata("fittedBox") instanceof RvGenericBoxItem) {
			fittedBox = (RvGenericBoxItem)getMetadata("fittedBox");
		} else {
			fittedBox = RvGenericBoxItem.createBox(
				cartesian,
				getRelatedProject(),
				lengthU,
				lengthV,
				lengthH,
				"",
				overridenTransparency(),
				false, 
				false,
				isDrawnOn3DView(),
				isDrawnOnPovView(),
				isDrawnOnTopView());
			fittedBox.doneCreating_DUM();
			// Cela ajoute la boîte à la liste des metadata
			// de la sphère sur laquelle elle est liée.
			addMetadata("fittedBox", fittedBox, false);
		}
		// ne pas envoyer de notification
		fittedBox.set_DUM(cartesian, -0.5 * lengthU, -0.5 * lengthV, -0.5 * lengthH, 0.5 * lengthU, 0.5 * lengthV, 0.5 * lengthH);
		// Inner fields are rebuilt before the shape is marked obsolete so the redrawn satellite
		// geometry uses the new size.
		fittedBox.calculateInnerFields();
		fittedBox.makeShapeObsolete();
	}

	@Override
	public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {
		// requires no further action.
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		// Index 0 is the center (the origin in the local system), 1 has no point, and 2 to 9 map
		// to box corners 0 to 7; an invalid sphere gives null.
		if(!isValid()) {
			return null;
		}

		if(i == 0) { // centre de la sphère
			return bInLocalSystem ? new Point3f() : getCenter();
		}
		else if(i == 1) {
			// pas de contour.
			return null;
		}
		// else on cherche le vertex de la boîte
		int cornerInd = i - 2;

		// An index above 9 reaches getCopyBoxCorner with a corner beyond 7, which leaves the point
		// at the origin, transformed unless local.
		return getCopyBoxCorner(cornerInd, bInLocalSystem);
	}

	/**
	 * Corners 0 to 3 lie on the bottom face z = -r in the order (-r,-r), (r,-r), (r,r), (-r,r);
	 * corners 4 to 7 repeat that order on z = +r, using the local radius.
	 */
	private Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem) {
		Mat4f myMtx = getTransformationMatrixByRef();
		float r = m_radius;

		Point3f Plocal = new Point3f();
		if(cornerInd == 0) {
			Plocal.set(-r, -r, -r);
		}
		else if(cornerInd == 1) {
			Plocal.set(r, -r, -r);
		}
		else if(cornerInd == 2) {
			Plocal.set(r, r, -r);
		}
		else if(cornerInd == 3) {
			Plocal.set(-r, r, -r);
		}
		else if(cornerInd == 4) {
			Plocal.set(-r, -r, r);
		}
		else if(cornerInd == 5) {
			Plocal.set(r, -r, r);
		}
		else if(cornerInd == 6) {
			Plocal.set(r, r, r);
		}
		else if(cornerInd == 7) {
			Plocal.set(-r, r, r);
		}
		// passage du système local au système des données
		if(!bInLocalSystem) {
			// Without a matrix the local point is returned unchanged as if it were in data
			// coordinates.
			if(myMtx != null) {
				myMtx.transform(Plocal);
			}
		}

		return Plocal;
	}

	/**
	 * Returns the four corners of the bottom face (0) or top face (any other value) in the same
	 * order as getCopyBoxCorner, so list position k matches corner k or k + 4.
	 */
	private List<Point3f> getCopyBoxSurface(int bottomOrTop, boolean bInLocalSystem) {
		// 0 = dessous, 1 = dessus
		Mat4f myMtx = getTransformationMatrixByRef();
		float r = m_radius;
		float sign = bottomOrTop == 0 ? -1 : 1;
		Point3f Plocal = new Point3f();
		List<Point3f> poly = new ArrayList<>();

		Plocal = new Point3f(-r, -r, sign * r);
		if(!bInLocalSystem && (myMtx != null)) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);

		Plocal = new Point3f(r, -r, sign * r);
		if(!bInLocalSystem && (myMtx != null)) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);

		Plocal = new Point3f(r, r, sign * r);
		if(!bInLocalSystem && (myMtx != null)) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);

		Plocal = new Point3f(-r, r, sign * r);
		if(!bInLocalSystem && (myMtx != null)) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);

		return poly;
	}

	@Override
	public float getShapeScaleAdaptor() {
		// The template geometry is scaled by the local radius, the matrix supplying any further
		// scale.
		return getRadius(true);
	}

	@Override
	public Object createGeometryInstance() {
		List<Geometry> geomInstanceLst = new ArrayList<>();
		// The sphere mesh is left out only while autofit mode holds a fitted box, returning an
		// empty list so that only the satellite box is seen.
		if (!"autofit".equals(m_createMode) || !(getMetadata("fittedBox") instanceof RvGenericBoxItem)) {
			geomInstanceLst = RvGeometryManager.appendGeometryList(geomInstanceLst,
					RvGeometryManager.getGeometryInstance(RvSphereItem.sphereTemplate));
		}
		return geomInstanceLst;
	}

	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
		// Draws the fitted box's geometry inside this sphere's scene graph; returns null when
		// there is no canvas or no fitted box.
		if (canvas != null && getMetadata("fittedBox") instanceof RvGenericBoxItem) {
			RvGenericBoxItem fittedBox = (RvGenericBoxItem)getMetadata("fittedBox");

			Mat4f matFromRefShapeToData = fittedBox.getCopyMatrixFromShapeToData();
			Mat4f matFromDataToShape = RvMatrixTransformation.invert(getCopyMatrixFromShapeToData());

			// Combines the box's shape-to-data matrix with the inverse of the sphere's, placing
			// the box relative to the sphere's own shape space.
			Mat4f res = RvMatrixTransformation.prod(new Mat4f[]{matFromDataToShape, matFromRefShapeToData});
			BranchGroup satelliteBG = new BranchGroup();

			TransformGroup tg = RvScenegraphHelper.createTG(res, false);
			// Group and shape carry this sphere as user data, not the box.
			tg.setUserData(this);
			satelliteBG.addChild(tg);

			Object referenceGeomInstance = fittedBox.getGeometryInstance();
			if (referenceGeomInstance != null) {
				Shape3D shp = new Shape3D();

				RvGeometryManager.assignGeometryToShape(shp, referenceGeomInstance);
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
				shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
				shp.setUserData(this);
				shp.setPickable(isPickable());
				boolean isSelected = isSelectedOrBelongsToMultipleSelection();
				boolean isHovered = isHoveredOrBelongsToHoveredAssembly();

				// Appearance uses the sphere's key, colour, transparency and its own selection and
				// hover state, so the box looks like the sphere it stands for.
				Appearance appearance = RvCanvas3D.getAppearanceInstance(
					getMyAppearanceKey(),
					isSelected,
					isHovered,
					overridenTransparency(),
					getBehaviorType(canvas != null ? canvas.panel() : null),
					null,
					getBasisColor(),
					canvas,
					true);
				shp.setAppearance(appearance);
				tg.addChild(shp);
			}
			return satelliteBG;
		}
		return null;
	}

	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		// Handles, center and diameter label are drawn only for a selected valid sphere outside
		// autofit mode; pivots and the base overlay are drawn in every case.
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);

		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		Color colLocked = Color.DARK_GRAY;
		Color colCenter = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

		Point3d Pcommun = null;
		IRvProject myProject = getRelatedProject();
		if (isSelected() && isValid() && !"autofit".equals(m_createMode)) {
			// traçé des poignées des coins de la boîte
			Color poigneeFillColor = colLocked;
			Color poigneeContourColor = Color.WHITE;
			if(bIsEditable) {
				poigneeContourColor = getBasisColor();
				poigneeFillColor = colSelected;
			}
			if(!editContextManager.mouseIsDragged) { // ne pas afficher cette poignée pendant du drag pour éviter l'encombrement visuel
				// Loops over both faces, k = 0 for corners 0 to 3 and k = 1 for corners 4 to 7; a
				// handle's vertex index is its corner plus 2, so corner 5 is compared with vertex
				// index 7.
				for(int k = 0; k < 2; k++) { // les 2 faces du pavé
					int i0 = 4 * k;
					for(int i = 0; i < 4; i++) { // pour chacun des 4 sommets de la face
						Pcommun = IRvProject.data2Common(getCopyBoxCorner(i0 + i, false), myProject);
						// agrandir le sommet qui fait l'objet d'une modification en cours
						if((2 + i + i0) != selectedVertexIndex()) {
							// The handle currently being edited is drawn at 12 pixels with the
							// selected composite, the others at 6 pixels.
							RvUtilJava2D.drawCircleVertex(
								Pcommun,
								6,
								canvas,
								draw,
								poigneeContourColor,
								poigneeFillColor,
								true,
								true,
								RvDisplay3DManager.fillComposite);
						}
						else {
							RvUtilJava2D.drawCircleVertex(
								Pcommun,
								12,
								canvas,
								draw,
								poigneeContourColor,
								poigneeFillColor,
								true,
								true,
								RvDisplay3DManager.fillCompositeSelected);
						}

						RvUtilJava2D.getStringCoordinatesInfo(
							Pcommun,
							null,
							selectionManager.getCopyCurrentCoordinateSystem());
					}
				}
			}

			// centre
			Point3f center = getCenter();
			Point3d centerCommun = IRvProject.data2Common(center, myProject);
			RvUtilJava2D.drawCircleVertex(
				centerCommun,
				3,
				canvas,
				draw,
				colLocked,
				colCenter,
				true,
				true,
				RvDisplay3DManager.fillComposite);

			
			// Coordinates and diameter are shown only while a corner handle, vertex index 2 or
			// above, is selected.
			if(selectedVertexIndex() > 1) {
				int nbDecimals = 3;
				int metricSystem = 0;
				String coordsStr = RvUtilJava2D.getStringCoordinatesInfo(
					centerCommun,
					null,
					selectionManager.getCopyCurrentCoordinateSystem());
				String info = "[ " + coordsStr + " ]";
				

				// Label shows twice the global radius with three decimals; example: radius 0.25
				// displays a diameter of 0.5.
				info += "\n" + "Ø: " + RvUtil.getStringDistance(2 * getRadius(false), nbDecimals, metricSystem);
				RvUtilJava2D.drawTextInfo(
					centerCommun,
					info,
					true,
					true,
					null,
					null,
					0,
					0,
					5,
					null,
					canvas,
					draw,
					true);
			}
		}


		// éléments en communs
		if(RvDEItem.displayPivots) {
		// axes et pivot
			drawPivotsOverlay(canvas, draw);
		}

		// self
		drawBaseOverlay(canvas, draw);
	}

	/**
	 * Reads lines of the form TAG::value as written by getMyInnerDescription; the matrix is reset
	 * to identity first, so the center is stored directly and RADIUS becomes the local radius.
	 */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines,
	                                                      RvSiteStructure siteStructure) {
		// initialiser la matrice :
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4fByRef());

		boolean bInProjectNativeSystem = false;
		for(String line : lines) {
			// A line without "::" or with more than one separator leaves dataStr empty;
			// unrecognised tags are skipped silently.
			String[] parts = line.split("::");
			String tag = parts[0];
			String dataStr = "";
			if(parts.length == 2) {
				dataStr = parts[1];
			}
			switch(tag) {
				case "COORD NATIVE":
					// COORD NATIVE must come before CENTER, because the flag is read when CENTER
					// is parsed; when it is "1", no locator is used for the coordinate conversion.
					bInProjectNativeSystem = "1".equals(dataStr.trim());
					break;
				case "CENTER":
					RvLocator locator = bInProjectNativeSystem ? null
					                                           : siteStructure.getLocator(m_srcLocatorName);
					Point3d pt = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);
					setCenter_DUM(pt);
					break;
				case "RADIUS":
					// A non-numeric radius throws NumberFormatException.
					m_radius = Float.parseFloat(dataStr.trim());
					break;
			}
		}

		// Derived fields are built once all lines are read; a missing or zero radius becomes
		// geometryEpsilon there.
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public List<String> getMyInnerDescription() {
		// Always writes COORD NATIVE 1 first, so reloading skips the locator; the global radius is
		// written and reloaded under an identity matrix, so a scaled sphere comes back unscaled at
		// the same size, and a null center is written as the origin.
		List<String> lines = new ArrayList<>();
		lines.add("COORD NATIVE:: 1");
		lines.add("RADIUS:: " + getRadius(false));
		Point3f center = getCenter();
		Point3f P = center != null ? center : new Point3f();
		lines.add("CENTER:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(P));
		return lines;
	}

	/**
	 * When a fitted box is stored, it is promoted to a standalone item: metadata removed, dates,
	 * name, creator, transparency, comments, hyperlink and site node set, added to a group,
	 * selected and recorded, and then this sphere is deleted; otherwise only the parent logic
	 * runs.
	 */
	@Override
	public void acknowledgeStructureModificationDone() {
		super.acknowledgeStructureModificationDone();
		if (getMetadata("fittedBox") instanceof RvGenericBoxItem) {
			RvGenericBoxItem fittedBox = (RvGenericBoxItem)getMetadata("fittedBox");
			removeMetadata("cartesianBB", false);
			removeMetadata("fittedBox", false);
			fittedBox.setDateCreation(new Date());
			fittedBox.setDateModified(fittedBox.dateCreation(), false);
			fittedBox.name("fittedBox", false);
			RvAppState appState = appState();
			if(appState != null) {
				fittedBox.setCreatorName(appState.userName());
			}
			fittedBox.setTransparency(overridenTransparency(), false);
			// The box joins the active group only when both a project and a DE are present.
			if(getRelatedProject() != null && getRelatedDE() != null) {
				fittedBox.introduceToDE(getRelatedDE().getActiveGroup(true),
						null,
						isDrawnOn3DView(),
						isDrawnOnPovView(),
						isDrawnOnTopView(),
						false);
			}

			fittedBox.setComments(comments());
			fittedBox.setHyperlink(getHyperlink(), false);
			if(this.siteStructureNodePath() != null) {
				fittedBox.setSiteStructureNodePath(this.siteStructureNodePath(), true, false);
			}

			RvDEItemGroup grp = getGroup();
			// Falls back to the DE's default group, which requires getRelatedDE() to be non-null
			// here.
			if(grp == null) {
				grp = getRelatedDE().getDefaultGroup();
			}
			fittedBox.doneCreating_DUM();
			fittedBox.makeShapeObsolete();
			// Introduction de l'objet dans le DE et dispatching de l'information
			grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false,
					fittedBox);
			RvSelectionManager.getCurrent().selectElement(fittedBox);
			if(appState != null) {
				appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, fittedBox);
			}

			if(appState != null) {
				// Deletion comes last, after the box has been announced and selected, so the box
				// survives the sphere.
				appState.deleteItemForced(this);
			}
		}
		
	}

	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() { 
		// The bounding-box frame is hidden once an autofit sphere is valid, since the fitted box
		// takes its place.
		if ("autofit".equals(m_createMode) && this.isValid())
			return false;
		return true;
	}

	/**
	 * Asks for a cloud point only until the center is placed; the radius click may land anywhere.
	 */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager,
	                                                    RvCanvas3D srcCanvas) {
		// potentiellement à adapter
		return !m_isCenterValid;
	}

	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey,
	                                                  RvEditContextManager editContextManager,
	                                                  RvCanvas3D srcCanvas,
	                                                  RvPanelMouseEvent me,
	                                                  int mousePosPivotX,
	                                                  int mousePosPivotY,
	                                                  Point3d clickedPoint,
	                                                  boolean bIsAPointOfTheCloud,
	                                                  RvLocator locator) {

		boolean bIsNowFullyCreatedByThisAction = false;

		// Creation completes exactly when the click count reaches two; the autofit refit here
		// covers that final click.
		if(m_nbClicks == nbClicksNeededForCreation) {
			bIsNowFullyCreatedByThisAction = true;
			if ("autofit".equals(m_createMode) && this.isValid())
				POC_updatePointCloudFittedBox();
		}
		return bIsNowFullyCreatedByThisAction;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,
	                                                                  RvCanvas3D srcCanvas,
	                                                                  RvPanelMouseEvent me,
	                                                                  int mousePosPivotX,
	                                                                  int mousePosPivotY,
	                                                                  Point3d clickedPoint,
	                                                                  boolean bIsAPointOfTheCloud,
	                                                                  RvLocator locator) {

		boolean bSomethingWasDone = false;
		// Only the ray direction at the current mouse position is passed on to addVertex.
		Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
		srcCanvas.getClickedDirection(mousePosPivotX, mousePosPivotY, null);

		addVertex(editContextManager, srcCanvas, clickedPoint, clickedDirection, locator, false);
		bSomethingWasDone = true;

		// Recomputed after every click so boxes and handle size match the new center or radius.
		calculateInnerFields();

		return bSomethingWasDone;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager,
	                                                                RvCanvas3D srcCanvas,
	                                                                RvPanelMouseEvent me,
	                                                                int mousePosPivotX,
	                                                                int mousePosPivotY,
	                                                                Point3d clickedPoint,
	                                                                boolean bIsAPointOfTheCloud,
	                                                                RvLocator locator) {
		boolean bSomethingWasDone = false;

		// The radius follows the mouse only once two vertices exist; after the first click alone
		// this returns false.
		if(nbVertices() <= 1) {
			return false;
		}
		// coin de boîte, on ajuste le rayon
		adjustRadius(srcCanvas, me.mouseX, me.mouseY);
		bSomethingWasDone = true;

		calculateInnerFields();
		makeShapeObsolete();
		if ("autofit".equals(m_createMode) && this.isValid())
			POC_updatePointCloudFittedBox();
		return bSomethingWasDone;
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
	                                                              RvCanvas3D srcCanvas,
	                                                              RvPanelMouseEvent me,
	                                                              int mousePosPivotX,
	                                                              int mousePosPivotY,
	                                                              Point3d clickedPoint,
	                                                              boolean bIsAPointOfTheCloud,
	                                                              RvLocator locator) {
		boolean bSomethingWasDone = false;
		// -1 means nothing is selected and 1 has no handle; 0 moves the center without a property
		// event; 2 and above rescale the radius through the matching corner.
		if(selectedVertexIndex() == -1) {
			return false;
		}
		if(selectedVertexIndex() == 1) {
			// pas d'action pour ce sommet.
			return false;
		}
		if((selectedVertexIndex() == 0) && (clickedPoint != null)) {
			// déclenchement d'un mouvement : le centre bouge
			setCenter_DUM(IRvProject.common2Data(clickedPoint, getRelatedProject()));
			bSomethingWasDone = true;
			calculateInnerFields();
			return bSomethingWasDone;
		}

		// Index 2 to 9 maps to corner 0 to 7; an index-0 selection with no clicked point also
		// lands here and uses corner 0.
		int cornerIndexToConsider = selectedVertexIndex() >= 2 ? selectedVertexIndex() - 2 : 0;
		// Updating the radius for a sphere
		bSomethingWasDone = adjustRadiusMovingCorner(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY,
				cornerIndexToConsider);
		 
		return bSomethingWasDone;
	}

	/**
	 * Scales the radius relative to the drag's start: the first call stores the corner position
	 * and the local radius under "PIVOT BOX CORNER" and "PIVOT RADIUS", and later calls reuse
	 * them, so the ratio always applies to the starting radius instead of compounding.
	 */
	private boolean adjustRadiusMovingCorner(RvEditContextManager editContextManager,
	                                         RvCanvas3D srcCanvas,
	                                         RvPanelMouseEvent me,
	                                         int mousePosPivotX,
	                                         int mousePosPivotY,
	                                         int cornerIndexToConsider) {
		RvConfigurationManager m_structureModificationManager = editContextManager != null
		                                                                                  ? editContextManager.getStructureModificationManager()
		                                                                                  : null;
		if(m_structureModificationManager == null) {
			return false;
		}
		IRvProject myProject = getRelatedProject();
		Point3d pivotBoxCorner = (Point3d) m_structureModificationManager.getConfigurationItem(
		                                                                                       "PIVOT BOX CORNER");
		// Defaults to 0 while nothing is stored; in that case it is overwritten just below with
		// the current local radius.
		float radiusOld = m_structureModificationManager.getFloat("PIVOT RADIUS", 0);
		if(pivotBoxCorner == null) {
			pivotBoxCorner = new Point3d(getCopyBoxCorner(cornerIndexToConsider, false));
			m_structureModificationManager.setConfigurationItem("PIVOT BOX CORNER", pivotBoxCorner);
			radiusOld = getRadius(true);
			m_structureModificationManager.setConfigurationItem("PIVOT RADIUS", radiusOld);
		}

		// rapport d'échelle à appliquer selon la position de la souris par rapport
		// au coin pivot et au centre de la sphère
		double ratio = RvDEItemHelper.getScaleToApply(
		                                              me.mouseX,
		                                              me.mouseY,
		                                              mousePosPivotX,
		                                              mousePosPivotY,
		                                              srcCanvas,
		                                              pivotBoxCorner,
		                                              new Point3d(getCenter()),
		                                              myProject);
		boolean bSomethingWasDone = false;
		// A ratio of zero or below leaves the radius unchanged; example: ratio 1.5 on a starting
		// radius of 2 sets 3.
		if(ratio > 0) {
			double newRadius = ratio * radiusOld;
			setRadius(newRadius, false);
			bSomethingWasDone = true;
			compileAndInformWorld(CircleProperty.RADIUS, radiusOld, true, false, false);
		}
		return bSomethingWasDone;
	}

	/**
	 * The new radius is the distance from the center to where the mouse ray meets the plane
	 * through the center whose normal is the view direction; when intersectionDroitePlan returns
	 * null nothing changes.
	 */
	private boolean adjustRadius(RvCanvas3D srcCanvas, int mouseX, int mouseY) {
		RvProject myProject = getRelatedProject();
		Point3d mousePointAtInDataSys = new Point3d();
		Point3d mousePivotPointAtInDataSys = new Point3d();
		Vector3d mouseDirectionInDataSys = new Vector3d();
		Vector3d mouseDirectionPivotInDataSys = new Vector3d();

		RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
		supportFields.getMouseInfoInDataSystem(
		                                       mouseX,
		                                       mouseY,
		                                       0,
		                                       0,
		                                       myProject,
		                                       mousePointAtInDataSys,
		                                       mousePivotPointAtInDataSys,
		                                       mouseDirectionInDataSys,
		                                       mouseDirectionPivotInDataSys);
		Vector3d directionInDataSys = new Vector3d();
		Vector3d upInDataSys = new Vector3d();
		Point3d eyeInDataSys = new Point3d();
		srcCanvas.getLookAtParameters(
		                              directionInDataSys,
		                              eyeInDataSys,
		                              upInDataSys,
		                              myProject);

		Point3d center = new Point3d(getCenter());
		// intersection entre le vecteur clic et le plan de vue passant par le centre
		Point3d I = RvUtilGeom.intersectionDroitePlan(
		                                              center,
		                                              directionInDataSys,
		                                              mousePointAtInDataSys,
		                                              mouseDirectionInDataSys);

		boolean bSomethingWasDone = false;
		if(I != null) {
			// Old local radius is reported as the previous RADIUS value; the false flags keep
			// events from being fired.
			double radiusOld = getRadius(true);
			double newRadius = RvUtilGeom.distance(center, I);
			setRadius(newRadius, false);
			bSomethingWasDone = true;
			compileAndInformWorld(CircleProperty.RADIUS, radiusOld, true, false, false);
		}
		return bSomethingWasDone;
	}

	/**
	 * Vérifie si le point 3D est contenu dans la sphère
	 * 
	 * @param x
	 *            X du point
	 * @param y
	 *            Y du point
	 * @param z
	 *            Z du point
	 * @return True si le point est contenu dans l'objet, False sinon
	 */
	@Override
	public boolean contains_raw(double x, double y, double z) {
		if(!isValid()) {
			// si invalide : dimension nulle
			return false;
		}
		// distance au carré du point au centre
		Point3f c = getCenter();
		// Compares squared distances to avoid a square root, and boundary points count as inside;
		// example: center at the origin, r = 2, point (1, 1, 1) gives 3 ≤ 4.
		double distCarree = RvUtilGeom.distanceCarree(x, y, z, c.x, c.y, c.z);
		double radius = getRadius(false);
		// test si le point à une distance inférieure à la distance max
		if(distCarree <= (radius * radius)) {
			return true;
		}
		return false;
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// Negative inside, zero on the surface, positive outside; an invalid sphere returns
		// Double.MAX_VALUE.
		if(!isValid()) {
			return Double.MAX_VALUE;
		}
		// matrice inverse pour passer du global au local
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		// calcul de la position en local du point
		double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
		double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
		double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);
		double dist = RvUtilGeom.distance(xLocal, yLocal, zLocal, 0, 0, 0);
		// Distance is measured in the local frame and multiplied back by the matrix scale;
		// example: local distance 3, local radius 1, scale 2 gives 4.
		return getTransformationScale() * (dist - m_radius);
	}

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye,
	                                                                      Vector3d dir) {
		if(!isValid()) {
			return null;
		}
		IRvMutableSpatialIndexingRecord rec = RvAlgoSphere.getRayCastedSurfaceElement_raw(
		                                                                                  eye,
		                                                                                  dir,
		                                                                                  getCenter_double(),
		                                                                                  getRadius(false));
		if(rec == null) {
			return null;
		}
		// The hit record takes the basis colour, or 0 when none is set.
		rec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);
		return rec;
	}

	@Override
	// test analytique
	public boolean intersects_raw(RvBoundingBox BB) {
		if(!isValid()) {
			return false;
		}
		Point3f center = getCenter();
		// Analytic test using the center in data coordinates and the global radius.
		return RvAlgoSphere.intersects_raw(
		                                   BB,
		                                   center.xd(),
		                                   center.yd(),
		                                   center.zd(),
		                                   getRadius(false));
	}

	@Override
	public String type() {
		return "Sphere";
	}

	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta,
	                                                 String levelType,
	                                                 String path) {
		// The sphere is written as two dishes sharing the center, each with diameter 2r and height
		// r, the second with an explicit orientation line; the name falls back from item name to
		// path to empty, with accents removed.
		List<String> linesSpecific = new ArrayList<>();
		String diamStr = RvUtilFormat.toStringDimensionPDMS(2 * getRadius(false), mtxDelta);
		String heightStr = RvUtilFormat.toStringDimensionPDMS(getRadius(false), mtxDelta);

		// nom sans accents
		String sphereName = "/" + RvUtil.withoutAccent(
		                                               RvUtil.isNullOrEmpty(getName())
		                                                                               ? RvUtil.isNullOrEmpty(path)
		                                                                                               ? ""
		                                                                                               : path
		                                                                               : this.getName());
		linesSpecific.add("  NEW " + levelType + " " + sphereName);
		if(!RvUtil.isNullOrEmpty(comments())) {
			linesSpecific.add("    DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
		}
		linesSpecific.add("    NEW DISH");
		linesSpecific.add("      POS " + toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("      DIAM " + diamStr);
		linesSpecific.add("      HEIG " + heightStr);
		linesSpecific.add("    NEW DISH");
		linesSpecific.add("      POS " + toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("      ORI Y is N and Z is D");
		linesSpecific.add("      DIAM " + diamStr);
		linesSpecific.add("      HEIG " + heightStr);
		linesSpecific.add("  END");
		return linesSpecific;
	}

	@Override
	public int getPrimitiveTypeRVM() {
		return 9;
	}

	@Override
	public int getHoveredVertexIndex(int mouseX,
	                                 int mouseY,
	                                 RvCanvas3D canvas,
	                                 Point3d eye,
	                                 double distanceThresholdPix)
	{
		// Only box corners are tested, never the center: bottom hits give 2 to 5 and top hits 6 to
		// 9; the strict comparison means the bottom face wins equal distances, and -1 results when
		// neither face reports a hit.
		if(!isValid()) {
			return -1;
		}

		double dmin2pix = Double.POSITIVE_INFINITY;
		int imin = -1;

		// face du dessous de la boîte
		Pair<Integer, Double> info = RvCanvas3DHelper.getHoveredVertexInfo(
		                                                                   mouseX,
		                                                                   mouseY,
		                                                                   getCopyBoxSurface(0, false),
		                                                                   null,
		                                                                   canvas,
		                                                                   distanceThresholdPix);

		if((info != null) && (info.getValue() < dmin2pix)) {
			dmin2pix = info.getValue();
			imin = 2 + info.getKey();
		}
		// face du dessus de la boîte
		info = RvCanvas3DHelper.getHoveredVertexInfo(
		                                             mouseX,
		                                             mouseY,
		                                             getCopyBoxSurface(1, false),
		                                             null,
		                                             canvas,
		                                             distanceThresholdPix);
		if((info != null) && (info.getValue() < dmin2pix)) {
			dmin2pix = info.getValue();
			imin = 2 + info.getKey() + 4;
		}

		return imin;
	}

	@Override
	public RvPrimIndexedMesh getMesh() {
	// Default detail level 3 for the recursive sphere mesh.
	return getMesh(3);
	}
	
	public RvPrimIndexedMesh getMesh(int recursionLevel) {
		// Built with the local radius and carrying the item's matrix, so the mesh matches the
		// displayed sphere.
		RvPrimIndexedMesh prim = RvPrimSphere.getSphereMesh(recursionLevel, m_radius);
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return prim;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture,
	                                 boolean bUsingPanoForTextures,
	                                 double precisionTexture,
	                                 int maxTextureSizeAllowed,
	                                 double searchHalfThickness,
	                                 boolean withTransparency,
	                                 boolean colored) {
		// Texture and colour arguments are ignored; the plain mesh is returned.
		return getMesh();
	}

	@Override
	public boolean isCapableOCL() {
		return true;
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}

	@Override
	public boolean canDemolish() {
		return true;
	}

	@Override
	public boolean canClip() {
		return true;
	}
	
	@Override
	public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,
	                                                   List<RegionContainer> outsideTheseVolumes,
	                                                   boolean bFilteredWithMask,
	                                                   int mask) {
		final int test = 0;
		// calcul des volumes insiders, outsiders
		RvSphereItem embeddingSphere = new RvSphereItem(null, getRelatedProject());
		Point3f C = getCenter();
		double radius = getRadius(false);
		double radiusInflated = radius + RvAlgoSettings.inflateOffset;
		embeddingSphere.setCenter_DUM(C);
		embeddingSphere.setRadius(radiusInflated, false);
		embeddingSphere.doneCreating_DUM();
		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		insideTheseVolumes.add(new ClippingContainer(embeddingSphere));

		// finalisation de la liste des volumes outsiders
		List<RegionContainer> outsideTheseVolumesToConsider = new ArrayList<>();
		if(outsideTheseVolumes != null) {
			outsideTheseVolumesToConsider.addAll(outsideTheseVolumes);
		}
		RvSphereItem insideSphere = new RvSphereItem(null, getRelatedProject());
		double radiusDeflated = Math.max(RvAlgoSettings.geometryEpsilon,
		                                         radius - RvAlgoSettings.inflateOffset);
		insideSphere.setCenter_DUM(C);
		insideSphere.setRadius(radiusDeflated, false);
		insideSphere.doneCreating_DUM();
		outsideTheseVolumesToConsider.add(
			new ClippingContainer(insideSphere,
				RvClippingManager.ClippingState.EXCLUDE));
		// Starts from the current center and global radius, with a voxel size adapted to that
		// radius.
		double[] parametresInitiaux = RvAlgoSphere.toStandardParameters(C.x, C.y, C.z, radius);
		RvMeanSquareFitParameters fitResults = new RvAlgoSphere();
		fitResults.setParameters(parametresInitiaux);
		fitResults.compute(spatialIndexingHelpers,
		                   insideTheseVolumes,
		                   outsideTheseVolumesToConsider,
		                   bFilteredWithMask,
		                   mask,
		                   RvAlgoSphere.getAdaptiveVoxelSize(radius));
		return fitResults;
	}

	public RvDEItem createEnhanced(double offset) {
		// offset inner
		double offsetInner = offset / getTransformationScale();
		RvSphereItem embeddingItem = new RvSphereItem(null, getRelatedProject());
		embeddingItem.setRadius_DUM(m_radius + offsetInner, true);
		// Copies this sphere's matrix so the enlarged sphere keeps the same center and
		// orientation.
		embeddingItem.setTransformationMatrix_DUM(getTransformationMatrixByRef());
		embeddingItem.doneCreating_DUM();
		return embeddingItem;
	}

	@Override
	public boolean canBeExtruded() {
		return false;
	}
	
	@Override
	public void simulateToPointCloud(@NotNull final RvPointCloudSimulator simulator, @Nullable final RvProgressBar progressBar, final double progressRange) {
		if(!isValid()) {
			return;
		}
		final double voxelSize = simulator.getVoxelSize();
		final double coordPrecision = simulator.getCoordPrecision();
		final Random randGen = simulator.getRandomGenerator();

		final double voxelSurface = voxelSize * voxelSize;
		// Sample count is surface area divided by voxel area, truncated; example: r = 1 and voxel
		// 0.1 give 4π / 0.01 ≈ 1256 points, and nothing is done when this rounds to zero.
		final int nbPointsTotal = (int) (areaSurface_raw() / voxelSurface);
		if (nbPointsTotal == 0) {
			return;
		}

		final double progressRangeUnit = progressRange / nbPointsTotal;
		final double progressAtStart = progressBar != null ? progressBar.getProgress() : 0;
		double progressSoFar = progressAtStart;
		int progressPercentSoFar = (int)(100d * progressSoFar);
		
		
		final double r = getRadius(false);
		final Point3d C = getCenter_double();
		
		final Point3d Punit = new Point3d();
		for(int i = 0; i < nbPointsTotal; ++i) {
			// Theta is uniform over [0, 2π) and phi over [-π/2, π/2), both drawn per point from
			// the simulator's generator.
			final double theta = randGen.nextDouble() * 2 * Math.PI;

			final double phi = (randGen.nextDouble() - 0.5) * Math.PI;
			// Radial noise is uniform within ±coordPrecision/2 around the global radius.
			final double uncertaintyR = (randGen.nextDouble() - 0.5) * coordPrecision; 
			final double radius = r + uncertaintyR;
			
			RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(new Point2d(theta, phi), Punit);
			// The normalised unit direction serves both to place the point and as its packed
			// surface normal.
			final Vector3f surfN = new Vector3f(Punit);
			surfN.normalize();

			final double x = C.x + radius * surfN.x;
			final double y = C.y + radius * surfN.y;
			final double z = C.z + radius * surfN.z;

			final IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
			rec.set((float) x, (float) y, (float) z, getBasisColor() != null ? getBasisColor().getRGB() : 0);
			rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(surfN.x, surfN.y, surfN.z, 10));
			simulator.register(rec);

			if (progressBar != null) {
				progressSoFar += progressRangeUnit;
				// The bar is updated only when the whole percent changes; example: 1000 points
				// over a range of 0.5 add 0.0005 each, so one update every 20 points.
				if ((int)(100d * progressSoFar) > progressPercentSoFar) {
					progressPercentSoFar = (int)(100d * progressSoFar);
					RvProgressBar.setProgress(progressBar, progressSoFar);
				}
			}
		}
	}
}
