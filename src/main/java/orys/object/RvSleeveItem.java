package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.primitives.RvAlgoPolyline;

import app.appstate.RvAppState;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;

import orys.orga.RvDUS;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

/**
 * A sleeve (round passage through a wall): a circular section of diameter LENGTH U in its
 * theoretical frame. A sleeve is seen from both faces of the wall: the two sleeve items sharing a
 * meta element id are its face P (metadata "side" other than "RP") and its face RP.
 */
public class RvSleeveItem extends RvElementGCItem
{
	public static final int classId = 3504;

	/** number of points of the section circles */
	public static final int nbSubdivSection = 32;

	private List<Points.Point3f> m_theoricCircle = new ArrayList<>();
	private List<Points.Point3f> m_calculatedCircle = new ArrayList<>();

	public RvSleeveItem()
	{
		super();
		nbClicksNeededForCreation = 1;
	}

	public RvSleeveItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		nbClicksNeededForCreation = 1;
	}

	@Override
	public int classId()
	{
		return classId;
	}

	@Override
	@Reflect
	public String type()
	{
		return "Sleeve";
	}

	@Override
	@Reflect
	public String getTranslatedName()
	{
		return RvTranslation.getString("ItemNames.ttc.Sleeve");
	}

	@Override
	public String detailedFamily()
	{
		return "SLEEVE";
	}

	@Override
	public List<Points.Point3f> getTheoricRepresentation()
	{
		return m_theoricCircle;
	}

	@Override
	public List<Points.Point3f> getCalculatedRepresentation()
	{
		return m_calculatedCircle;
	}

	/** @return true for the face P of the sleeve, the one its export is made from */
	public boolean isSideP()
	{
		return !"RP".equalsIgnoreCase(getStringMetadata("side", ""));
	}

	@Override
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager)
	{
		RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
		helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
		helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
		helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
		helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
		return detectionEntryParamManager;
	}

	@Override
	public RvConfigurationManager getPositionComplianceManager()
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		calculateRectanglePositionComplianceManager(mgr, -1, detailedFamily(), m_theoricCartesian, m_theoricLengthU, m_theoricLengthV,
				m_calculatedCartesian, getRelatedProject());
		return mgr;
	}

	/** Rebuilds the section circles, the theoretical one and, when measured, the calculated one */
	@Override
	public void calculateInnerFields()
	{
		// the circles come first: the octree link that the super class updates asks for the box they make
		if (m_theoricCartesian != null)
			m_theoricCircle = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesian, 0.5 * m_theoricLengthU, nbSubdivSection));
		if (m_theoricCartesian != null && m_calculatedCartesian != null)
		{
			m_calculatedVertices = new ArrayList<>();
			m_calculatedVertices.add(m_calculatedCartesian.origin());
			m_realDataAvailable = true;
			m_calculatedCircle = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesian, 0.5 * m_theoricLengthU, nbSubdivSection));
			m_manipulatorSize = 1.1f * (float) m_theoricLengthU;
		}
		super.calculateInnerFields();
	}

	/** The box of the section circle, the measured one if any */
	@Override
	public RvBoundingBox getBoundingBox()
	{
		return RvAlgoPolyline.getBoundingBox(section());
	}

	/** Draws the section circles: the theoretical one, and the measured one once fitted */
	@Override
	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG)
	{
		String behaviorType = canvas != null ? getBehaviorType(canvas.panel()) : "";
		addShapeToBranchGroup(bg, m_calculatedCircle, m_theoricCircle, null, canvas, RvDUS.displayTheoric, true, false, true, true, behaviorType,
				isSelected(), isHovered());
		addPickedElementSupportShapeIfNeeded(bg, canvas);
	}

	// the circle measured if any, the theoretical one otherwise
	private List<Points.Point3f> section()
	{
		return !m_calculatedCircle.isEmpty() ? m_calculatedCircle : m_theoricCircle;
	}

	/** @return the section disk as a mesh: a fan from its centre, null without a section */
	public RvPrimIndexedMesh getBodyPrim()
	{
		List<Points.Point3f> circle = section();
		if (circle.isEmpty())
			return null;
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.name = getName();
		Points.Point3d center = new Points.Point3d();
		for (Points.Point3f p : circle)
			center.add(new Points.Point3d(p.x, p.y, p.z));
		center.scale(1.0 / circle.size());
		int iCenter = mesh.addVertex(center.x, center.y, center.z);
		int iFirst = -1;
		for (Points.Point3f p : circle)
		{
			int i = mesh.addVertex(p.x, p.y, p.z);
			if (iFirst < 0)
				iFirst = i;
		}
		for (int k = 0; k < circle.size(); k++)
			mesh.addFace(iCenter, iFirst + k, iFirst + (k + 1) % circle.size());
		return mesh;
	}

	/** @return the body between this face's section and the coupled face's, as a mesh; null without a coupled sleeve */
	public RvPrimIndexedMesh getMeshedConeBetweenFaces()
	{
		if (!(RvDUS.getCoupledElement(this) instanceof RvSleeveItem other))
			return null;
		List<Points.Point3f> a = section();
		List<Points.Point3f> b = other.section();
		if (a.isEmpty() || a.size() != b.size())
			return null;
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.name = getName();
		int n = a.size();
		for (Points.Point3f p : a)
			mesh.addVertex(p.x, p.y, p.z);
		for (Points.Point3f p : b)
			mesh.addVertex(p.x, p.y, p.z);
		for (int k = 0; k < n; k++)
		{
			int k1 = (k + 1) % n;
			mesh.addFace(k, k1, n + k1);
			mesh.addFace(k, n + k1, n + k);
		}
		return mesh;
	}

	/**
	 * @param stype "BODY", "P" or "RP" for the parts of the exported sleeve, null for the element
	 * @return the properties exported with the part
	 */
	public List<Pair<String, String>> getExportProperties(String stype)
	{
		List<Pair<String, String>> properties = new ArrayList<>();
		properties.add(new Pair<>("ECS code", getUniqueReference()));
		if (stype != null)
			properties.add(new Pair<>("Part", stype));
		String gtype = getStringMetadata("GType");
		properties.add(new Pair<>("GType", gtype != null ? gtype : ""));
		properties.add(new Pair<>("Diameter (mm)", String.valueOf(Math.round(m_theoricLengthU * 1000))));
		properties.add(new Pair<>("Status", getUniqueRefWorkflowStatus()));
		properties.add(new Pair<>("Comments", getUniqueRefComments()));
		properties.add(new Pair<>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING")));
		properties.add(new Pair<>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
		properties.add(new Pair<>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
		properties.add(new Pair<>("D: N (mm)", getStringUniqueRefDACNoUnit("ASK_D_N_MILLI")));
		return properties;
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		RvCartesianSystem cart = m_calculatedCartesian != null ? m_calculatedCartesian : m_theoricCartesian;
		if (cart == null)
			return Double.POSITIVE_INFINITY;
		// distance to the section disk: radial overshoot and height over its plane
		double localZ = cart.getLocalZ(x, y, z);
		double radial = Math.hypot(cart.getLocalX(x, y, z), cart.getLocalY(x, y, z)) - 0.5 * m_theoricLengthU;
		return radial > 0 || localZ != 0 ? Math.hypot(Math.max(radial, 0), localZ) : radial;
	}

	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = super.getMyInnerDescription();
		if (m_calculatedCartesian != null)
			lines.add("CALCULATED CARTESIAN:: " + m_calculatedCartesian.getAsString());
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
		for (String line : lines)
		{
			String[] tmpSplit = line.split("::");
			if (tmpSplit.length == 2 && tmpSplit[0].equals("CALCULATED CARTESIAN"))
			{
				m_calculatedCartesian = new RvCartesianSystem();
				m_calculatedCartesian.setFromString(tmpSplit[1].trim());
			}
		}
		processTheoricData_DUM(null);
		calculateInnerFields();
		processFitAlgoData_DUM();
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		super.writeBinarySpecificData(params);
		try
		{
			DataOutputStream dos = params.getDataOut();
			dos.writeBoolean(m_calculatedCartesian != null);
			if (m_calculatedCartesian != null)
				RvMatrixTransformation.writeBinary(m_calculatedCartesian.getTransformInnerToParent(), dos);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		super.readBinarySpecificData(dis, versionId, format);
		try
		{
			if (dis.readBoolean())
			{
				Matrices.Mat4f mat = RvMatrixTransformation.readBinary(dis, false);
				m_calculatedCartesian = new RvCartesianSystem(mat);
			}
			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return false;
	}
}
