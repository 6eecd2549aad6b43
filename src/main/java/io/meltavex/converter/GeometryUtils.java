/*
 * Converts the application's point and vector types into cadex model objects. fillCadexData
 * appends normals, or points with an optional transform applied, to cadex lists, and the
 * single-value converters build each element.
 */
package io.meltavex.converter;

import cadex.ModelData_Direction;
import cadex.ModelData_Point;
import cadex.ModelData_PointList;
import cadex.ModelData_Vectorf;
import cadex.ModelData_VectorfList;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

public class GeometryUtils
{
	public static void fillCadexData(ModelData_VectorfList nrms, Vectors.Vector3f[] normals)
	{
		// Appends in input order, so the normals stay index-aligned with the caller's array.
		for (Vectors.Vector3f n : normals) {
			nrms.add(toCadexModel(n));
		}				
	}
	
	/* ----------------------------------------------------------------------
	 * Fills the point list, applying the optional transform to each point
	 * ---------------------------------------------------------------------- */
	public static void fillCadexData(ModelData_PointList pts, Points.Point3d[] coordinates, Matrices.Mat4d t)
	{
		// One scratch point is reused so the transform never changes the caller's coordinates.
		// This works because pointToCadexModel copies the values into a new ModelData_Point.
		Points.Point3d pp = new Points.Point3d();
		for (Points.Point3d p : coordinates) {
			pp.set(p);
			// A null matrix leaves the points untransformed.
			if(t!=null)
			{
				t.transform(pp);
			}
			pts.add(pointToCadexModel(pp));
		}		
	}
	public static ModelData_Point pointToCadexModel(Point3 inP) {
		// Reads the coordinates through xd/yd/zd, so any Point3, float or double, is widened to
		// double precision before conversion.
		Points.Point3d p = new Points.Point3d(inP.xd(), inP.yd(), inP.zd());// Conversion en DP
		return new ModelData_Point(p.x, p.y, p.z); 
	}
	
	public static ModelData_Vectorf toCadexModel(Vectors.Vector3f axis)
	{
		return new ModelData_Vectorf(axis.x, axis.y, axis.z);
	}

	/** Conversion de l'axe de points */
	public static ModelData_Direction toCadexModel(Vectors.Vector3d axis) {
		return new ModelData_Direction(axis.x, axis.y, axis.z);
	}

}
