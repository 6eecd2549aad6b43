package orys.object;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygonParameters;
import app.deitem.RvDEItem;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import rv3D.Reflect;
import tuples.Points;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;

public abstract class RvElementGCItem extends RvDEItem
{
	/**
	 * Indexed [this element][coupled element], both indices from getCoupledComplianceRowIndex, so
	 * the table must stay 4x4.
	 */
	protected static final int[][] tabCoupledComplianceStatus = new int[4][4];

	/**
	 * Surface planeity: regardless of the given criteria, the result will be the same
	 */
	public static final int[] surfacePlaneityConformityList;

	/**
	 * Index into surfacePlaneityConformityList. It must stay within that array's bounds, since
	 * isCompliant reads it unchecked.
	 */
	protected int m_surfacePlaneityStatusIndex = 0;

	protected RvCartesianSystem m_theoricCartesian;
	protected RvCartesianSystem m_calculatedCartesian;
	protected double m_theoricLengthU;

	protected List<Points.Point3f> m_calculatedVertices = new ArrayList<>();

	protected IRvPolygonCalculator m_polyParam;
	protected IRvPolygonCalculator m_polyXZParam;

	/**
	 * true when the theoretical or the calculated system is missing, so compliance cannot be assessed
	 */
	public boolean complianceUnknownEarlyOut(String criteriaName)
	{
		// Both the theoretical and the calculated system are required to assess compliance.
		if (m_calculatedCartesian != null && m_theoricCartesian != null)
			return false;
		return true;
	}

	public int isCompliant(String criteriaName)
	{
		if(complianceUnknownEarlyOut(criteriaName))
			return -1;

		RvConfigurationManager complianceManager = getPositionComplianceManager();
		if(complianceManager == null)
			return -1;

		int test = 0;
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		if(!request.askCompliance)
			return -1;

		//optimization: check right away if this element really concerns this criteria
		if(!RvDUS.criteriaConcernsElement(request.fieldKey, this))
			return 1;

		//special case, for which the compliance status will be the same regardless of the given criteria
		switch (request.fieldKey)
		{
			case "SURFACE_PLANEITY":
				// The same status is returned for every criterion of this family, taken from the
				// element's stored index.
				return surfacePlaneityConformityList[m_surfacePlaneityStatusIndex];
		}
		// Field keys not handled by getComplianceKeyThreshold give null here, which is reported as
		// unknown (-1).
		Pair<String, Points.Point2d> keyThreshold = getComplianceKeyThreshold(request);
		if(keyThreshold == null)
			return -1;
		return RvComplianceRequestDUS.isCompliant(complianceManager, keyThreshold.getKey(), request.iSide, request.partIndex, keyThreshold.getValue());
	}

	public int isUniqueKeyCompliant(String criteriaName)
	{
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		// Full-compliance requests include the coupled element, so they are not routed.
		if(request.askFullCompliance)
			return isAllCompliant(false);
		if(!request.askCompliance)
			return -1;

		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		if(routedRequest == null)
			return -1;
		// Re-dispatched with the routed key so subclasses can redirect a criterion by overriding
		// getRoutedRequest.
		return isCompliant(routedRequest.fullAskedKey);
	}

	protected RvComplianceRequestDUS getRoutedRequest(RvComplianceRequestDUS request)
	{
		return request;
	}

	private Pair<String, Points.Point2d> getComplianceKeyThreshold(RvComplianceRequestDUS request)
	{
		String fieldKey = null;
		double threshold;
		Points.Point2d thresholdRange = null;
		switch (request.fieldKey)
		{
			case "POSITION_X":
				fieldKey = "DELTA_X";
				thresholdRange = offsetPositionAllowed("POSITION_X");
				break;
			case "POSITION_Y":
				fieldKey = "DELTA_Y";
				thresholdRange = offsetPositionAllowed("POSITION_Y");
				break;
			case "POSITION_Z":
				fieldKey = "DELTA_Z";
				thresholdRange = offsetPositionAllowed("POSITION_Z");
				break;
			case "OFFSET_SPACING_RP":
			case "OFFSET_SPACING_P":
			case "OFFSET_SPACING":
				fieldKey = request.fieldKey;
				// The absolute value keeps the range symmetric even if the configured tolerance is
				// negative, e.g. -5 gives (-5, 5).
				threshold = Math.abs(RvDUS.offsetSpacingCoupleRailAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "SLOPE_U_AS_PLANNED":
			{
				fieldKey = "SLOPE_U_AS_PLANNED";
				// The tolerance goes through an overridable getter so subclasses can change slope
				// tolerances without touching this switch.
				threshold = getSlopeThreshold();
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			}
			case "SLOPE_V_AS_PLANNED":
			{
				fieldKey = "SLOPE_V_AS_PLANNED";
				threshold = getSlopeThreshold();
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			}
			case "OFFSET_PLANEITY":
				fieldKey = "OFFSET_PLANEITY";
				threshold = Math.abs(RvDUS.offsetPlaneityCoupleRailAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "ANGLE_N":
				fieldKey = "ANGLE_N";
				threshold = Math.abs(RvDUS.offsetAngleNormalAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "ANGLE_UV":
				fieldKey = "ANGLE_UV";
				threshold = Math.abs(RvDUS.offsetAnglePlaneAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "SLOPE_AS_PLANNED":
				fieldKey = "SLOPE_AS_PLANNED";
				threshold = Math.abs(RvDUS.offsetSlopeAsPlanned);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "SLOPE_AS_BUILT":
				fieldKey = "SLOPE_AS_BUILT";
				threshold = Math.abs(RvDUS.offsetSlopeAsBuilt);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "ANGLE_PARALLELISM":
				fieldKey = "ANGLE_PARALLELISM";
				threshold = Math.abs(RvDUS.angleParallelismCoupleRailAllowed);
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "MISALIGNMENT":
				fieldKey = "MISALIGNMENT";
				// This range depends on the theoretical U length and is used as returned, so it
				// need not be symmetric.
				thresholdRange = RvDUS.getMisalignmentThresholdRange(m_theoricLengthU);
				break;
			case "POSITION_N":
				fieldKey = "DELTA_N";
				// The normal range depends on the structural position and is used as returned,
				// unlike the symmetric in-plane ranges.
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
			case "POSITION_U":
				fieldKey = "DELTA_U";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "POSITION_V":
				fieldKey = "DELTA_V";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "POSITION_UV":
				fieldKey = "DELTA_UV";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "DR_N":
				fieldKey = "DR_N";
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
			case "DR_U":
				fieldKey = "DR_U";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "DR_V":
				fieldKey = "DR_V";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "DR_UV":
				fieldKey = "DR_UV";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "D_N":
				fieldKey = "D_N";
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
			case "D_U":
				fieldKey = "D_U";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "D_V":
				fieldKey = "D_V";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
			case "D_UV":
				fieldKey = "D_UV";
				threshold = Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Points.Point2d(-threshold, threshold);
				break;
		}

		// An unmatched field key, or a range getter returning null, yields null and therefore an
		// unknown status.
		if(thresholdRange == null || fieldKey == null)
			return null;
		return new Pair<>(fieldKey, thresholdRange);
	}

	public double getSlopeThreshold()
	{
		return Math.abs(RvDUS.offsetSlopeAsPlanned);
	}

	private static int getCoupledComplianceRowIndex(boolean isAsBuiltAvailable, boolean isAsBuiltMandatory, int amIAllCompliant)
	{
		// Row and column index into tabCoupledComplianceStatus, always 0..3. Without real data it
		// is 0 if real data is mandatory and 1 otherwise. With real data it is 2 when fully
		// compliant (1) and 3 for 0 or -1.
		return isAsBuiltAvailable ? (amIAllCompliant == 1 ? 2 : 3) : (isAsBuiltMandatory ? 0 : 1);
	}

	private static int getCoupledCompliance(
			boolean isAsBuiltAvailable, boolean isAsBuiltMandatory, int amIAllCompliant,
			boolean isAsBuiltAvailableCoupledElem, boolean isAsBuiltMandatoryCoupledElem, int isAllCompliantCoupledElem)
	{
		int iRow = getCoupledComplianceRowIndex(isAsBuiltAvailable, isAsBuiltMandatory, amIAllCompliant);
		int iCol = getCoupledComplianceRowIndex(isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
		// Rows describe this element and columns describe the coupled one, so swapping the two
		// elements reads the transposed cell.
		return tabCoupledComplianceStatus[iRow][iCol];
	}

	/**
	 * bOnlyMe: ignore the coupled element and return only this element's compliance
	 */
	public int isAllCompliant(boolean bOnlyMe)
	{
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);

		int amIAllCompliant = isAllCompliantOnlyMe();
		// The coupled table is skipped when there is no coupled element, so the result is then
		// this element's own status.
		if(bOnlyMe || coupledElem == null)
			return amIAllCompliant;

		boolean isAsBuiltAvailable = realDataAvailable();
		boolean isAsBuiltMandatory = isRealDataMandatoryForCoupleAssessment();
		boolean isAsBuiltAvailableCoupledElem = coupledElem.realDataAvailable();
		boolean isAsBuiltMandatoryCoupledElem = coupledElem.isRealDataMandatoryForCoupleAssessment();
		int isAllCompliantCoupledElem = coupledElem.isAllCompliantOnlyMe();
		return getCoupledCompliance(
				isAsBuiltAvailable, isAsBuiltMandatory, amIAllCompliant,
				isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
	}

	public int[] getCoupledComplianceStatusIndices()
	{
		int amIAllCompliant = isAllCompliantOnlyMe();
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		int index1 = 0;
		if(realDataAvailable())
			index1 = amIAllCompliant == 1 ? 1 : 2;

		// Without a coupled element both indices are equal. The encoding differs from the table
		// rows: 0 means no real data, 1 compliant, 2 otherwise.
		int index2 = index1;
		if(coupledElem != null)
		{
			index2 = 0;
			if(coupledElem.realDataAvailable())
			{
				// isAllCompliant(true) returns the coupled element's own status without recursing
				// into its partner.
				index2 = coupledElem.isAllCompliant(true) == 1 ? 1 : 2;
			}
		}
		return new int[] { index1, index2 };
	}

	public int isAllCompliantOnlyMe()
	{
		boolean bAsBuiltAvailable = realDataAvailable();
		// Without real data this element's own compliance is always unknown.
		if(!bAsBuiltAvailable)
			return -1;

		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		boolean bFriendAsBuiltMandatory = coupledElem != null ? coupledElem.isRealDataMandatoryForCoupleAssessment() : false;
		List<String> concernedCriteria = RvDUS.getConcernedCriteria(getEnhancedDetailedFamily());
		if ( concernedCriteria != null )
		{
			int complianceStatus = 1;
			for ( String criteria : concernedCriteria )
			{
				int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey(criteria));
				// The first non-compliant criterion decides the result, so the remaining criteria
				// are not evaluated.
				if(val == 0)
					return val;
				// An unknown criterion only degrades the result to -1 when the coupled element
				// requires real data. Otherwise it is ignored and the element can still be
				// compliant.
				if(val == -1 && bFriendAsBuiltMandatory)
					complianceStatus = -1;
			}
			return complianceStatus;
		}
		// With no criteria list for this family, the result comes from the overridable default,
		// which is -1 here.
		return isAllCompliantOnlyMe_Default();
	}

	public int isAllCompliantOnlyMe_Default()
	{
		return -1;
	}

	public int isAllCompliant()
	{
		return isAllCompliant(false);
	}

	public int isCompliant(String criteriaName, int iSide)
	{
		return -1;
	}

	@Deprecated
	public int isAllCompliant(int iSide)
	{
		return isAllCompliant(true);
	}

	public String getIdString()
	{
		return String.valueOf(id());
	}

	@Reflect
	public String getStringDAC(String key)
	{
		String valNoUnit = getStringDACNoUnit(key);
		// Empty or missing values get no unit suffix.
		if(valNoUnit == null || valNoUnit.equals(""))
			return valNoUnit;

		boolean isCriteriaCompliance = RvDUS.askedKeyIsCriteriaCompliance(key);
		boolean isGlobalCompliance = RvDUS.askedKeyIsGlobalCompliance(key);
		boolean isLocalization = RvDUS.askedKeyIsLocalization(key);

		if(isLocalization || isCriteriaCompliance || isGlobalCompliance)
			return valNoUnit;

		boolean isMilli = RvDUS.askedKeyIsMilli(key);
		boolean isAngle = RvDUS.askedKeyIsAngle(key);
		// Angle is tested before milli, so a key flagged as both is shown in degrees.
		if(isAngle)
			return valNoUnit + " \u00b0";
		else if(isMilli)
			return valNoUnit + " mm";
		return valNoUnit + " m";
	}

	@Reflect
	public String getStringDACNoUnit(String key)
	{
		Object val = getValueDACNoUnit(key);
		if(val == null)
			return "";
		return String.valueOf(val);
	}

	@Reflect
	public String getStringUniqueRefDACNoUnit(String key)
	{
		Object val = getUniqueRefValueDACNoUnit(key);
		if(val == null)
			return "";
		return String.valueOf(val);
	}

	@Reflect
	public Object getValueDACNoUnit(String key)
	{
		RvConfigurationManager complianceManager = getPositionComplianceManager();
		if(complianceManager == null)
			return null;

		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);

		if(request.fieldKey.equals("SURFACE_PLANEITY"))
			return getSurfacePlaneityStatus();
		else if(request.fieldKey.equals("IF_LOCALIZED"))
		{
			// Side 1 or 2 gives that side's localization. Any other side gives the overall one.
			switch (request.iSide)
			{
				case 1:
					return isLocalizedString("1");
				case 2:
					return isLocalizedString("2");
				default:
					return isLocalizedString();
			}
		}
		else if(request.askFullCompliance)
		{
			return request.shortString ? isAllCompliantShortStr(request.iSide) : isAllCompliantStr(request.iSide);
		}
		else if(request.askCompliance)
		{
			return request.shortString ? isCompliantShortStr(key) : isCompliantStr(key);
		}
		else
		{
			Object complianceItem = RvComplianceRequestDUS.getComplianceItem(complianceManager, request);
			if(complianceItem == null)
				return null;

			if(complianceItem instanceof String)
				return complianceItem;
			// any non-string compliance item is a double
			double val = (Double) complianceItem;

			// Rounds to three decimals. An angle of 0.01 rad becomes 0.573 degrees.
			double ROUND_DECIMAL = 1e3;
			if(request.isAngle)
			{
				// Metre value to millimetres after rounding to 0.001 m, e.g. 0.0127 m gives
				// round(12.7) = 13, then 13 mm.
				val *= (180.0 / Math.PI);
				return new Double(Math.round(val * ROUND_DECIMAL) / ROUND_DECIMAL);
			}
			else if(request.milli)
				return new Integer((int) (1e3 * Math.round(val * ROUND_DECIMAL) / ROUND_DECIMAL));
			else
				return new Double(val);
		}
	}

	@Reflect
	public Object getUniqueRefValueDACNoUnit(String key)
	{
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);
		if(request.askFullCompliance)
		{
			int isAllCompliant = isAllCompliant(false);
			if (isAllCompliant == 0)
				return request.shortString ? "NC" : "NC-Non conforme";
			else if (isAllCompliant == -1)
				return request.shortString ? "" : "?";
			return request.shortString ? "C" : "C-Conforme";
		}
		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		return routedRequest == null ? null : getValueDACNoUnit(routedRequest.fullAskedKey);
	}

	@Override
	public int nbVertices()
	{
		return m_calculatedVertices.size();
	}

	/**
	 * takes r3d vision elements into account
	 */
	public int selectedCalculatedVertexIndex()
	{
		return selectedVertexIndex();
	}

	/**
	 * if vertices are not the same in calculation and in display, the point must be transposed to the other
	 */
	public int globalVertexIndexToCalculatedVertexIndex(int globalVertexInd)
	{
		return globalVertexInd;
	}

	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		// Returns the stored point itself, so changing it alters m_calculatedVertices. An empty
		// list gives null for any index, while an out-of-range index on a non-empty list throws.
		if(m_calculatedVertices.size() > 0)
			return m_calculatedVertices.get(i);
		else
			return null;
	}

	public Points.Point3f calculatedVertex(int i)
	{
		return getCopyVertex(i, false);
	}

	@Override
	public void calculateInnerFields()
	{
		// Both calculators are reset first so an empty vertex list leaves them null rather than
		// stale.
		m_polyParam = null;
		m_polyXZParam = null;
		if(!RvUtil.isNullOrEmpty(m_calculatedVertices))
		{
			m_polyParam = new RvAlgoPolygonParameters(m_calculatedVertices, false);

			//project in XZ, without slope
			List<Points.Point3f> verticesXZ = new ArrayList<>();
			// Dropping y flattens the polygon, e.g. (1, 2, 3) becomes (1, 0, 3), so slope no
			// longer affects its parameters.
			for (Points.Point3f p : m_calculatedVertices)
				verticesXZ.add(new Points.Point3f(p.x, 0, p.z));
			m_polyXZParam = new RvAlgoPolygonParameters(verticesXZ, false);
		}
		// Runs even when there are no vertices.
		updateModelOctreeLink();
	}
}
