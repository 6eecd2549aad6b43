package object.obj3d.volumes;

import algo.detection.RvAlgoDetectionHelperCylinder;
import algo.detection.RvAlgoTubeDetection;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import object.obj3d.lines.RvLineItem;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.model.primitives.RvPrimCircularTorus;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

/**
 * A pipe: a line of straight sections (the vertices of the line, data system) of one radius, with
 * elbows (circular tori) at its bends when getWithElbows, else a "snake" of plain sections.
 */
public class RvGenericTubeItem extends RvLineItem {

	public static final int classId = 3424;

	protected static final int nbSubdiv = 16;

	/** The kind of part of a tube that a pick hits. */
	public enum Part { STRAIGHT, ELBOW }

	protected float m_radiusTube = 0;
	protected boolean m_bWithElbows = true;

	public enum TubeProperty implements IProperty {
		@Scriptable(aliases = {"DIAMETER"}, providerClass = RvGenericTubeItem.class)
		DIAMETER(TypeField.LENGTH),
		@Scriptable(aliases = {"LENGTH"}, providerClass = RvGenericTubeItem.class)
		LENGTH(TypeField.LENGTH);

		private final TypeField m_typeField;

		TubeProperty(TypeField typeField) { m_typeField = typeField; }

		@Override
		public TypeField getTypeField() { return m_typeField; }
	}

	public RvGenericTubeItem() {
		super();
	}

	public RvGenericTubeItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	// ---------------------------------------------------------------- geometry

	/** Sets the vertices (data system, Point3f or Point3d) and the radius. */
	public void setGeometry_DUM(List<?> vertices, double radius) {
		List<Point3f> points = new ArrayList<>();
		for (Object o : vertices) {
			points.add((o instanceof org.jogamp.vecmath.Tuple3d t) ? new Point3f(t) : new Point3f((org.jogamp.vecmath.Tuple3f) o));
		}
		setGeometry_DUM(points);
		m_radiusTube = (float) radius;
	}

	/** The parameter of the creation tool, "radius:0.1" (data system), besides those of a line. */
	@Override
	@Deprecated
	public boolean setParameters_DUM(String params) {
		if (!RvUtil.isNullOrEmpty(params)) {
			m_radiusTube = Float.parseFloat(RvDEItemHelper.parseItemParameters(params).getString("radius", String.valueOf(m_radiusTube)));
		}
		return super.setParameters_DUM(params);
	}

	/** The boxes take in the tube's surface, its radius around the vertices, so that a click on it meets its box. */
	@Override
	protected double boxMargin() {
		return m_radiusTube;
	}

	/** The panels follow the measurements, those of the tube too. */
	@Override
	public void calculateInnerFields() {
		super.calculateInnerFields();
		for (TubeProperty prop : TubeProperty.values()) {
			dispatchPropertyChange(prop, null);
		}
	}

	public void setRadiusTube_DUM(double radius) {
		m_radiusTube = (float) radius;
		makeShapeObsolete();
	}

	public float getRadiusTube(boolean bInLocalSystem) {
		return m_radiusTube * (bInLocalSystem ? 1 : getTransformationScale());
	}

	/** A tube is drawn once it has a section and a radius. */
	@Override
	public boolean isValid() {
		return super.isValid() && m_radiusTube > 0;
	}

	public boolean getWithElbows() {
		return m_bWithElbows;
	}

	public void setWithElbows_DUM(boolean val) {
		m_bWithElbows = val;
	}

	/** Turns the tube into a snake: plain sections, no elbows. */
	public void snakify(boolean bFireEvent) {
		if (!m_bWithElbows) {
			return;
		}
		m_bWithElbows = false;
		makeShapeObsolete();
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
	}

	/** The sum of the section lengths, data system. */
	public double getTotalLength() {
		List<Point3f> P = getCopyCalculatedVertices(false);
		double length = 0;
		for (int i = 0; i + 1 < P.size(); i++) {
			length += P.get(i).distance(P.get(i + 1));
		}
		if (isCloseLine() && P.size() > 2) {
			length += P.get(P.size() - 1).distance(P.get(0));
		}
		return length;
	}

	/** Distance to the surface (negative inside), data system. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		return super.distanceToSigned_raw(x, y, z) - getRadiusTube(false);
	}

	/**
	 * The points a tube is drawn through lie inside it, so a point of the cloud under the mouse
	 * can stand up to its diameter nearer than its surface.
	 */
	@Override
	public double overridePickingOffsetThreshold(double defaultVal) {
		return defaultVal + 2 * getRadiusTube(false);
	}

	/** The frame of section i (data system): origin at vertex i, Z towards vertex i+1. */
	public RvCartesianSystem getCartesianAbs(int i) {
		List<Point3f> P = getCopyCalculatedVertices(false);
		if (i < 0 || i + 1 >= P.size()) {
			return null;
		}
		RvCartesianSystem cart = RvGenericCylinderItem.getCalculatedCartesian(new Point3d(P.get(i)), new Point3d(P.get(i + 1)), 2);
		cart.setOrigin(P.get(i));
		return cart;
	}

	/**
	 * At each inner vertex of a tube with elbows, the length by which the sections are cut for the
	 * elbow (a bend radius of three tube radii, no more than half the shorter section allows); 0
	 * at the ends, where the axis does not turn, and for a snake.
	 */
	private double[] elbowTangents(List<Point3f> P) {
		double[] tangents = new double[P.size()];
		if (!m_bWithElbows) {
			return tangents;
		}
		double r = getRadiusTube(false);
		for (int i = 1; i + 1 < P.size(); i++) {
			Vector3d d1 = direction(P.get(i - 1), P.get(i)), d2 = direction(P.get(i), P.get(i + 1));
			double halfTheta = 0.5 * Math.acos(Math.max(-1, Math.min(1, d1.dot(d2))));
			if (halfTheta < RvAlgoSettings.angleRadianEpsilon) {
				continue;
			}
			double maxTangent = 0.5 * Math.min(P.get(i - 1).distance(P.get(i)), P.get(i).distance(P.get(i + 1)));
			tangents[i] = Math.min(3 * r * Math.tan(halfTheta), maxTangent);
		}
		return tangents;
	}

	private static Vector3d direction(Point3f A, Point3f B) {
		Vector3d d = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
		if (d.length() > 0) {
			d.normalize();
		}
		return d;
	}

	/**
	 * The items the tube is made of, data system, not in the DE: its sections as cylinders and,
	 * with elbows, the tori at its bends.
	 */
	public Iterator<RvDEItem> iterator() {
		List<RvDEItem> parts = new ArrayList<>();
		List<Point3f> P = getCopyCalculatedVertices(false);
		double[] t = elbowTangents(P);
		double r = getRadiusTube(false);
		for (int i = 0; i + 1 < P.size(); i++) {
			Vector3d d = direction(P.get(i), P.get(i + 1));
			Point3d start = new Point3d(P.get(i).x + t[i] * d.x, P.get(i).y + t[i] * d.y, P.get(i).z + t[i] * d.z);
			Point3d end = new Point3d(P.get(i + 1).x - t[i + 1] * d.x, P.get(i + 1).y - t[i + 1] * d.y, P.get(i + 1).z - t[i + 1] * d.z);
			RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, getRelatedProject());
			cyl.name(getName() + " " + i, false);
			cyl.set_DUM(start, end, r);
			cyl.m_bWithSections = false;
			cyl.doneCreating_DUM();
			parts.add(cyl);
			if (t[i + 1] > 0) {
				Vector3d dNext = direction(P.get(i + 1), P.get(i + 2));
				Point3d nextStart = new Point3d(P.get(i + 1).x + t[i + 1] * dNext.x, P.get(i + 1).y + t[i + 1] * dNext.y, P.get(i + 1).z + t[i + 1] * dNext.z);
				double halfTheta = 0.5 * Math.acos(Math.max(-1, Math.min(1, d.dot(dNext))));
				RvPrimCircularTorus elbow = RvPrimCircularTorus.createElbow(end, d, dNext, nextStart, t[i + 1] / Math.tan(halfTheta), r);
				RvDEItem elbowItem = (elbow != null) ? elbow.createDEItem(false, null, getRelatedProject(), true, false) : null;
				if (elbowItem != null) {
					elbowItem.name(getName() + " elbow " + (i + 1), false);
					parts.add(elbowItem);
				}
			}
		}
		return parts.iterator();
	}

	/** A copy of the tube, radius grown by offset, not in the DE. */
	public RvDEItem createEnhanced(double offset) {
		RvGenericTubeItem enhanced = new RvGenericTubeItem(null, getRelatedProject());
		enhanced.name(getName() + " enhanced", false);
		enhanced.setGeometry_DUM(getCopyCalculatedVertices(false), getRadiusTube(false) + offset);
		enhanced.m_bWithElbows = m_bWithElbows;
		enhanced.doneCreating_DUM();
		return enhanced;
	}

	/**
	 * Removes the inner vertices whose distance to the segment of their neighbours is below
	 * distanceToleranceRatioWrtRadius times the radius.
	 */
	public void simplify(double distanceToleranceRatioWrtRadius, boolean bFireEvent) {
		List<Point3f> P = getCopyCalculatedVertices(false);
		double tolerance = distanceToleranceRatioWrtRadius * getRadiusTube(false);
		boolean bRemoved = true;
		while (bRemoved && P.size() > 2) {
			bRemoved = false;
			for (int i = 1; i + 1 < P.size(); i++) {
				if (distanceToSegment(P.get(i), P.get(i - 1), P.get(i + 1)) < tolerance) {
					P.remove(i);
					bRemoved = true;
					break;
				}
			}
		}
		if (P.size() == nbCalculatedVertices()) {
			return;
		}
		setGeometry_DUM(P, getRadiusTube(false));
		calculateInnerFields();
		if (bFireEvent) {
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
	}

	private static double distanceToSegment(Point3f P, Point3f A, Point3f B) {
		Vector3d ab = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z), ap = new Vector3d(P.x - A.x, P.y - A.y, P.z - A.z);
		double l2 = ab.lengthSquared();
		double t = (l2 == 0) ? 0 : Math.max(0, Math.min(1, ap.dot(ab) / l2));
		ab.scale(t);
		ap.sub(ab);
		return ap.length();
	}

	/**
	 * The vertices extended on side iSide (0 first vertex, 1 last) towards the axis C1-C2 of an
	 * extension: the end vertex is moved to the point of the axis nearest to the end section's
	 * line, and the axis' far end is appended. Null when the end section and the axis are parallel.
	 */
	@Nullable
	public static List<Point3f> extendsToWhenPossible(List<Point3f> vertices, int iSide, Point3d C1, Point3d C2, double radius, @Nullable RvMessageManager msgMgr, String msgKey, String logPrefix) {
		if (vertices == null || vertices.size() < 2) {
			return null;
		}
		List<Point3f> result = new ArrayList<>(vertices);
		int iEnd = (iSide == 0) ? 0 : result.size() - 1;
		int iIn = (iSide == 0) ? 1 : result.size() - 2;
		Point3d E = new Point3d(result.get(iEnd)), I = new Point3d(result.get(iIn));
		Vector3d u = new Vector3d(E.x - I.x, E.y - I.y, E.z - I.z), v = new Vector3d(C2.x - C1.x, C2.y - C1.y, C2.z - C1.z);
		Vector3d w = new Vector3d(I.x - C1.x, I.y - C1.y, I.z - C1.z);
		double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
		double den = a * c - b * b;
		if (a == 0 || c == 0 || Math.abs(den) < 1e-12 * a * c) {
			// parallel: the extension continues the end section
			if (msgMgr != null) {
				msgMgr.logMessage(msgKey, logPrefix + "Extension parallel to the tube end : stretched", true);
			}
			Point3d far = (E.distance(C1) > E.distance(C2)) ? C1 : C2;
			result.set(iEnd, new Point3f(far));
			return result;
		}
		// nearest point of the extension axis to the end section's line
		double t = (a * e - b * d) / den;
		Point3d joint = new Point3d(C1.x + t * v.x, C1.y + t * v.y, C1.z + t * v.z);
		Point3d far = (joint.distance(C1) > joint.distance(C2)) ? C1 : C2;
		if (joint.distance(far) < radius) {
			return null;
		}
		result.set(iEnd, new Point3f(joint));
		if (iSide == 0) {
			result.add(0, new Point3f(far));
		} else {
			result.add(new Point3f(far));
		}
		return result;
	}

	/**
	 * The section nearest to the ray (eye, direction), data system: its index, its kind and the
	 * point of its axis nearest to the ray; the point is null when the ray passes farther than the
	 * radius from every section.
	 */
	public RvTriplet<Integer, Part, Point3d> getPickInfoApprox_raw(Point3d eye, Vector3d direction) {
		List<Point3f> P = getCopyCalculatedVertices(false);
		double radius = getRadiusTube(false);
		int bestIndex = -1;
		Point3d bestPoint = null;
		double bestDist = Double.MAX_VALUE;
		Vector3d d = new Vector3d(direction);
		d.normalize();
		for (int i = 0; i + 1 < P.size(); i++) {
			Point3d A = new Point3d(P.get(i)), B = new Point3d(P.get(i + 1));
			Vector3d u = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z), w = new Vector3d(A.x - eye.x, A.y - eye.y, A.z - eye.z);
			double a = u.dot(u), b = u.dot(d), e = d.dot(w), dd = u.dot(w);
			double den = a - b * b;
			double s = (den <= 1e-12 * a) ? 0 : Math.max(0, Math.min(1, (b * e - dd) / den));
			Point3d onAxis = new Point3d(A.x + s * u.x, A.y + s * u.y, A.z + s * u.z);
			Vector3d toAxis = new Vector3d(onAxis.x - eye.x, onAxis.y - eye.y, onAxis.z - eye.z);
			double along = toAxis.dot(d);
			if (along < 0) {
				continue;
			}
			Vector3d perp = new Vector3d(d);
			perp.scale(along);
			perp.sub(toAxis);
			double dist = perp.length();
			if (dist < bestDist) {
				bestDist = dist;
				bestIndex = i;
				bestPoint = onAxis;
			}
		}
		return new RvTriplet<>(bestIndex, Part.STRAIGHT, (bestDist <= radius) ? bestPoint : null);
	}

	/**
	 * Cuts the tube at point P of section index: this tube keeps the vertices up to P, a new tube
	 * (added to the same group) takes the rest.
	 */
	public void split(int index, Part part, Point3d P) {
		List<Point3f> vertices = getCopyCalculatedVertices(false);
		if (P == null || index < 0 || index + 1 >= vertices.size()) {
			return;
		}
		List<Point3f> first = new ArrayList<>(vertices.subList(0, index + 1));
		first.add(new Point3f(P));
		List<Point3f> second = new ArrayList<>();
		second.add(new Point3f(P));
		second.addAll(vertices.subList(index + 1, vertices.size()));

		RvGenericTubeItem other = new RvGenericTubeItem(appState(), getRelatedProject());
		other.name(getName() + " 2", false);
		other.setGeometry_DUM(second, getRadiusTube(false));
		other.m_bWithElbows = m_bWithElbows;
		other.doneCreating_DUM();
		other.introduceToDE(getGroup(), siteStructureNodePath());

		setGeometry_DUM(first, getRadiusTube(false));
		doneCreating_DUM();
		fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
	}

	/**
	 * Prolongs the tube in the point cloud, in a background thread, from its end nearest to the
	 * pivot (data system).
	 */
	public void launchPropagationTask(Point3d pivot) {
		if (nbCalculatedVertices() < 2 || pivot == null) {
			return;
		}
		boolean bFromFirst = pivot.distance(new Point3d(getCopyCalculatedVertex(0, false)))
				<= pivot.distance(new Point3d(getCopyCalculatedVertex(nbCalculatedVertices() - 1, false)));
		Thread thread = new Thread(() -> {
			try {
				RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(null, RvAlgoSettings.useCylRadiusConstraint, RvAlgoSettings.cylRadiusAllowedMin, RvAlgoSettings.cylRadiusAllowedMax);
				helper.setSearchPivot(pivot, getRelatedProject());
				helper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());
				RvAlgoTubeDetection.propagateTubeItem(helper, this, null, false, 0, new HashMap<>(), true, bFromFirst, !bFromFirst, "");
			} catch (Exception e) {
				Rvlog.logger.error("Tube propagation : " + Rvlog.toString(e));
			}
		}, "Tube propagation");
		thread.setDaemon(true);
		thread.start();
	}

	// ---------------------------------------------------------------- properties

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(TubeProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		TubeProperty propTube = prop.as(TubeProperty.class);
		if (propTube == null) {
			return super.getValue(prop);
		}
		switch (propTube) {
		case DIAMETER:
			return RvUtilUnits.metersToUser(2 * getRadiusTube(false));
		case LENGTH:
			return RvUtilUnits.metersToUser(getTotalLength());
		default:
			return null;
		}
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		TubeProperty propTube = prop.as(TubeProperty.class);
		if (propTube == null) {
			return super.isPropertyEditable(prop, context);
		}
		return (propTube == TubeProperty.DIAMETER) ? getEditable() : IProperty.EditableState.READ_ONLY;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		TubeProperty propTube = prop.as(TubeProperty.class);
		if (propTube == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		if (propTube != TubeProperty.DIAMETER) {
			return false;
		}
		RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(newValue, UnitOfLength.METRE);
		if (m == null) {
			return false;
		}
		Object oldValue = getValue(prop);
		setRadiusTube_DUM(0.5 * m.convertTo(UnitOfLength.METRE).doubleValue() / getTransformationScale());
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

	// ---------------------------------------------------------------- display

	@Override
	public Object createGeometryInstance() {
		RvPrimIndexedMesh mesh = getLocalTubeMesh();
		return (mesh != null) ? mesh.createGeometry(getName(), false, false) : null;
	}

	/** The sections and elbows, local system. */
	private RvPrimIndexedMesh getLocalTubeMesh() {
		if (nbCalculatedVertices() < 2 || m_radiusTube <= 0) {
			return null;
		}
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.setName(getName());
		mesh.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		for (Iterator<RvDEItem> it = iterator(); it.hasNext();) {
			RvDEItem part = it.next();
			RvPrimIndexedMesh partMesh = part.canProvideMesh() ? part.getMesh(false, false, 0, 0, 0, false, false) : null;
			if (partMesh != null) {
				mesh.append(partMesh, true);
			}
		}
		mesh.compile();
		return mesh;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		return RvPrimIndexedMesh.placed(getLocalTubeMesh(), getTransformationMatrixByRef());
	}

	@Override
	public boolean canProvideMesh() {
		return nbCalculatedVertices() >= 2 && m_radiusTube > 0;
	}

	/** Already a volume. */
	@Override
	public boolean canBeExtruded() {
		return false;
	}

	@Override
	public String type() {
		return "Tube";
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public int nbPoints3DHR() {
		return Math.max(0, nbCalculatedVertices() - 1) * 2 * nbSubdiv;
	}

	@Override
	public int nbTriangles3DHR() {
		return Math.max(0, nbCalculatedVertices() - 1) * 2 * nbSubdiv;
	}

	// ---------------------------------------------------------------- archiving

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		lines.add("RADIUS:: " + m_radiusTube);
		if (!m_bWithElbows) {
			lines.add("WITH ELBOWS:: 0");
		}
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		m_bWithElbows = true;
		for (String line : lines) {
			String[] split = line.split("::");
			String data = (split.length == 2) ? split[1].trim() : "";
			if ("RADIUS".equals(split[0])) {
				m_radiusTube = Float.parseFloat(data);
			} else if ("WITH ELBOWS".equals(split[0])) {
				m_bWithElbows = !"0".equals(data);
			}
		}
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		super.writeBinarySpecificData(params);
		try {
			DataOutputStream out = params.getDataOut();
			out.writeFloat(m_radiusTube);
			out.writeBoolean(m_bWithElbows);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		if (!super.readBinarySpecificData(dis, versionId, format)) {
			return false;
		}
		try {
			m_radiusTube = dis.readFloat();
			m_bWithElbows = dis.readBoolean();
			makeShapeObsolete();
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
