package algo.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * A single circle found during the detection. It basically contains parameters corresponding to:
 * <ul>
 * <li><b>Circle-related:</b></li>
 * <ul>
 * <li>its center</li>
 * <li>its radius</li>
 * </ul>
 * <li><b>Support-plane related:</b></li>
 * <ul>
 * <li>a cartesian system</li>
 * </ul>
 * <li><b>Points-related:</b></li>
 * <ul>
 * <li>parameters calculated during last mean-square optimization (score, nb of neighbouring points, etc.)</li>
 * <li>a list of indices in neighbouring points list for members</li>
 * <li>a user data</li>
 * </ul>
 * </ul>
 * 
 * All these can be handled in 2 ways:
 * <ul>
 * <li><b>Image mode:</b> from the image plane (u, v)</li>
 * <li><b>XYZ mode:</b> from 3D frame (x, y, z)</li>
 * </ul>
 * 
 */
public class RvCircleSearchElement
{
	/**
	 * Radius of the solution
	 */
	public double r;
	
	/**
	 * Center of the circle (u coordinate) in the image plane (u, v)
	 */
	public double cu;
	/**
	 * Center of the circle (v coordinate) in the image plane (u, v)
	 */
	public double cv;

	private RvCartesianSystem cartesian; 					// Cartesian system with respect to which parameters are expressed
	public IRvMeanSquareFitter params;
	/**
	 * This stays null until attachPoints is called.
	 */
	public List<IRvSpatialIndexingRecord> points; 			// points attached to this circle search element
	public List<Integer> pointsIndices; 			// indices of the points attached to this circle search element

	public Object userData; // an object meant to allow access to user data field... Can be anything

	
	/**
	 * Accessor on cartesian system used for conversion to image frame
	 * @return the cartesian system used for conversion to image frame
	 */
	public RvCartesianSystem getCartesian()
	{
		return cartesian;
	}
	/**
	 * Accessor on cartesian system used for conversion to image frame
	 * @param cart the cartesian system used for conversion to image frame
	 */
	public void setCartesian(RvCartesianSystem cart)
	{
		cartesian = cart;
	}
	
	/**
	 * The index list is stored by reference, not copied, and attachPoints needs it to be non-null.
	 */
	public RvCircleSearchElement(RvCartesianSystem cart, double cxInCart, double cyInCart, double circleRadius, List<Integer> pointsIndices,
			IRvMeanSquareFitter fitParams)
	{
		super();
		this.cu = cxInCart;
		this.cv = cyInCart;
		this.r = circleRadius;
		this.params = fitParams;
		setCartesian(cart);

		this.pointsIndices = pointsIndices;
	}

	public double cx()
	{
		// Without a cartesian system, (u, v) are taken directly as global x and y, with z = 0.
		return cartesian == null ? cu : cartesian.getGlobalX(cu, cv, 0);
	}

	public double cy()
	{
		return cartesian == null ? cv : cartesian.getGlobalY(cu, cv, 0);
	}

	public double cz()
	{
		return cartesian == null ? 0 : cartesian.getGlobalZ(cu, cv, 0);
	}

	public Points.Point3d getCenter()
	{
		return new Points.Point3d(cx(), cy(), cz());
	}

	/**
	 * Attach list of points to this image circle, picked by the stored indices.
	 * 
	 * @param srcList
	 *          source of points
	 */
	public void attachPoints(List<IRvSpatialIndexingRecord> srcList)
	{
		points = new ArrayList<>();
		// Every index must be valid in srcList, and duplicate indices attach the same point twice.
		// Each call replaces the previous points list.
		for (Integer index : pointsIndices)
			points.add(srcList.get(index));
	}

	@Override
	public String toString()
	{
		String strRadius = String.format(Locale.US, "%.2f", r);
		String strCu = String.format(Locale.US, "%.2f", cu);
		String strCv = String.format(Locale.US, "%.2f", cv);
		String strCx = String.format(Locale.US, "%.2f", cx());
		String strCy = String.format(Locale.US, "%.2f", cy());
		String strCz = String.format(Locale.US, "%.2f", cz());

		String strNormal = "n = 0 0 1";
		if (cartesian != null)
		{
			Vectors.Vector3d n = cartesian.axisZ_double();
			String nx = String.format(Locale.US, "%.2f", n.x);
			String ny = String.format(Locale.US, "%.2f", n.y);
			String nz = String.format(Locale.US, "%.2f", n.z);
			strNormal = "n = " + nx + " " + ny + " " + nz;
		}

		String strScore = "score = ?";
		String strNbPts = "nb pts = ?";
		if (params != null)
		{
			strScore = "score = " + String.format(Locale.US, "%.8f", params.getScore());
			strNbPts = "nb pts = " + params.getNbPoints();
		}

		String str = "r = " + strRadius + ", c(u, v) = " + strCu + " " + strCv + ", c(x, y, z) = " + strCx + " " + strCy + " " + strCz;
		str += ", " + strNormal + ", " + strScore + ", " + strNbPts;

		return str;
	}

	/*---------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Checks if two search element describe the same circle, considering a tolerance on the radius difference and on the
	 * distance between centers.
	 * 
	 * @param cse
	 * @param ratioToleranceRadius tolerance, relative to the radius
	 * @return <code>true</code> if both elements describe the same circle
	 */
	public boolean isSimilar(@NotNull RvCircleSearchElement cse, double ratioToleranceRadius)
	{
		// try to determine which element is more trustier:
		RvCircleSearchElement trustiest = getMoreTrusty(this, cse);
		// The tolerance is based on the radius of the element with more points, or on the larger
		// radius when counts tie.
		double bestRadiusEstimates; // tolerated
		if (trustiest != null)
			bestRadiusEstimates = trustiest.r;
		else // equally trusty
			bestRadiusEstimates = Math.max(r, cse.r);

		// check on radius:
		if (Math.abs(r - cse.r) > ratioToleranceRadius * bestRadiusEstimates)
			return false;

		// check on center:
		if (RvUtilGeom.distance(cx(), cy(), cz(), cse.cx(), cse.cy(), cse.cz()) > ratioToleranceRadius * bestRadiusEstimates)
			return false;

		return true;
	}

	/*---------------------------------------------------------------------------------------------------------------------*/

	/**
	 * Determines which of the two provided objects is the more trusty, or <code>null</code> if they are equal.<br/>
	 * "Trusty" is used meas that one has more association to points. The current scoring over image is not taken into account for
	 * the moment, although it could be.
	 * 
	 * @param cse1
	 * @param cse2
	 * @return the object that is considered the more trusty, or <code>null</code> if they are equal.
	 */
	public static RvCircleSearchElement getMoreTrusty(@NotNull RvCircleSearchElement cse1, @NotNull RvCircleSearchElement cse2)
	{
		int nbPts1 = RvUtil.isNullOrEmpty(cse1.pointsIndices) ? 0 : cse1.pointsIndices.size();
		int nbPts2 = RvUtil.isNullOrEmpty(cse2.pointsIndices) ? 0 : cse2.pointsIndices.size();

		// Only the number of point indices counts, with a null or empty list counting as 0. Equal
		// counts give null, even when the scores differ.
		return nbPts2 == nbPts1 ? null : nbPts2 > nbPts1 ? cse2 : cse1;
	}

	/**
	 * Determines which is the more trusty among a list of provided objects, or <code>null</code> if they are equal.<br/>
	 * "Trusty" is used meas that one has more association to points. The current scoring over image is not taken into account for
	 * the moment, although it could be.
	 * 
	 * @param list
	 * @return the object that is considered the more trusty, or <code>null</code> if they are equal.
	 */
	public static RvCircleSearchElement getMoreTrusty(@NotNull List<RvCircleSearchElement> list)
	{
		if (RvUtil.isNullOrEmpty(list))
			return null;

		// A list with a single element returns null because no pair is ever compared. Counts [2,
		// 2, 2] also give null. Counts [5, 3, 5] give the first element, because the later tie
		// keeps the running winner.
		RvCircleSearchElement trustiest = list.get(0);
		boolean bFoundAtLeastATrustyOne = false;
		for (int i = 1; i < list.size(); i++)
		{
			RvCircleSearchElement trustiestAmongTheseTwo = getMoreTrusty(trustiest, list.get(i));
			if (trustiestAmongTheseTwo != null)
			{
				bFoundAtLeastATrustyOne = true;
				trustiest = trustiestAmongTheseTwo;
			}
		}

		return bFoundAtLeastATrustyOne ? trustiest : null;
	}

}
