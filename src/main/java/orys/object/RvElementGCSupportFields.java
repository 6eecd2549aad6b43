/*
 * Holds, for one rail, its theoretical and measured frames re-expressed through the project's
 * getCopyDataToNatif conversion, together with values derived from them. The constructor fills the
 * theoretical block first. Only when a measured frame is given does it go on to the measured block
 * and the theoretical-to-measured deltas. isTheoValid and isMesValid record how far it got, and
 * callers must check them before reading the other fields, which otherwise stay null or zero.
 */
package orys.object;

import app.project.RvProject;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

public class RvElementGCSupportFields {

	/**
	 * Number of decimals used for the angles in the L and F direction descriptions.
	 */
	private static final int nbAngleDegreeDecimals = 3;

	// // THEO

	public Point3d theoCenterReal = null;
	public Vector3d theoUReal = null;
	public Vector3d theoVReal = null;
	public Vector3d theoNReal = null;

	public Point3d theoTPreal = null; // Point Tangence Positive
	public Point3d theoTRPreal = null; // Point Tangence Rogne

	public String theoLDir;
	public String theoFDir;

	public RvCartesianSystem theoCartesianReal = null;

	// // MES

	public Point3d mesCenterReal = null;
	public Vector3d mesUReal = null;
	public Vector3d mesVReal = null;
	public Vector3d mesNReal = null;

	public Point3d mesTPreal = null; // Point Tangence Positive
	public Point3d mesTRPreal = null; // Point Tangence Rogne

	public String mesLDir;
	public String mesFDir;

	public RvCartesianSystem mesCartesianReal = null;

	// // DELTA THEO -> MES

	public boolean isTheoValid = false;

	// Centre, Point Positif, Point Rogne
	public Vector3d deltaCreal = null;
	public Vector3d deltaTPreal = null;
	public Vector3d deltaTRPreal = null;

	// Deltas Scalaires selon les axes naturels U et V du Repere Theo, et Axe
	// Normal
	public double deltaU;
	public double deltaV;
	public double deltaN;
	public double deltaUV;

	// Deltas Scalaires selon les axes naturels U et V et N du Repere Theo, et
	// Axe Normal

	public double deltaU_P;
	public double deltaV_P;
	public double deltaUV_P;
	public double deltaN_P;

	public double deltaU_RP;
	public double deltaV_RP;
	public double deltaUV_RP;
	public double deltaN_RP;

	/**
	 * True only after the measured block and all deltas are computed; it stays false when
	 * mesCartesian is null.
	 */
	public boolean isMesValid = false;

	/**
	 * Frames and flags are reset first, so an early return on a null theoretical frame or project
	 * leaves both flags false and both frames null.
	 */
	public RvElementGCSupportFields(RvCartesianSystem theoCartesian,
			RvCartesianSystem mesCartesian, double theoricLengthU,
			RvProject refProject) {
		theoCartesianReal = null;
		mesCartesianReal = null;
		isTheoValid = false;
		isMesValid = false;

		if (theoCartesian == null)
			return;

		if (refProject == null)
			return;

		// System Theo
		{
			// Origine
			Point3d theoCenter = theoCartesian.getOrigin();
			theoCenterReal = refProject.getCopyDataToNatif(theoCenter, true);

			// Axes
			theoUReal = refProject
					.getCopyDataToNatif(theoCartesian.axisX(), true);
			theoVReal = refProject
					.getCopyDataToNatif(theoCartesian.axisY(), true);

			theoCartesianReal = new RvCartesianSystem();
			theoCartesianReal.setOrigin(theoCenterReal);
			theoCartesianReal.setAxis(theoUReal, theoVReal, false, false);

			// N is taken from the rebuilt frame rather than the input frame, so it matches the
			// converted U and V axes.
			theoNReal = theoCartesianReal.axisZ_double();

			// Tangents
			theoTPreal = RvUtilGeom.additionne(theoCenterReal, theoUReal, 0.5
					* theoricLengthU);
			theoTRPreal = RvUtilGeom.additionne(theoCenterReal, theoUReal, -0.5
					* theoricLengthU);

			{// Informations
				theoLDir = new StringBuilder("L is ").append(
						RvUtil.getVectorDescription(theoUReal,
								nbAngleDegreeDecimals)).toString();
				theoFDir = new StringBuilder("F is ").append(
						RvUtil.getVectorDescription(theoNReal,
								nbAngleDegreeDecimals)).toString();
			}// Informations

			isTheoValid = true;
		}// Theo

		if (mesCartesian != null) // System Mesure
		{
			// Origine
			Point3d mesCenter = mesCartesian.getOrigin();
			mesCenterReal = refProject.getCopyDataToNatif(mesCenter, true);

			// Axes
			mesUReal = refProject.getCopyDataToNatif(mesCartesian.axisX(), true);
			mesVReal = refProject.getCopyDataToNatif(mesCartesian.axisY(), true);

			mesCartesianReal = new RvCartesianSystem();
			mesCartesianReal.setOrigin(mesCenterReal);
			mesCartesianReal.setAxis(mesUReal, mesVReal, false, false);

			mesNReal = mesCartesianReal.axisZ_double();

			// Tangents
			mesTPreal = RvUtilGeom.additionne(mesCenterReal, mesUReal, 0.5
					* theoricLengthU);
			mesTRPreal = RvUtilGeom.additionne(mesCenterReal, mesUReal, -0.5
					* theoricLengthU);

			{// Informations
				mesLDir = new StringBuilder("L is ").append(
						RvUtil.getVectorDescription(mesUReal,
								nbAngleDegreeDecimals)).toString();
				mesFDir = new StringBuilder("F is ").append(
						RvUtil.getVectorDescription(mesNReal,
								nbAngleDegreeDecimals)).toString();
			}// Informations

			{ // Deltas Theo -> Mes

				// Vecteurs Deltas Theo -> Mes
				deltaCreal = RvUtilGeom.vecteur(theoCenterReal, mesCenterReal);
				deltaTPreal = RvUtilGeom.vecteur(theoTPreal, mesTPreal);
				deltaTRPreal = RvUtilGeom.vecteur(theoTRPreal, mesTRPreal);

				// Deltas en Scalaires UV et N (par rapport au Repere Theo
				// intermediaire)

				deltaU = RvUtilGeom.produitScalaire(deltaCreal, theoUReal);
				deltaV = RvUtilGeom.produitScalaire(deltaCreal, theoVReal);
				deltaN = RvUtilGeom.produitScalaire(deltaCreal, theoNReal);

				deltaU_P = RvUtilGeom.produitScalaire(deltaTPreal, theoUReal);
				deltaV_P = RvUtilGeom.produitScalaire(deltaTPreal, theoVReal);
				// The in-plane magnitude ignores N: deltaU_P of 0.3 and deltaV_P of 0.4 give
				// deltaUV_P of 0.5.
				deltaUV_P = Math.sqrt(deltaU_P * deltaU_P + deltaV_P * deltaV_P);
				deltaN_P = RvUtilGeom.produitScalaire(deltaTPreal, theoNReal);

				deltaU_RP = RvUtilGeom.produitScalaire(deltaTRPreal, theoUReal);
				deltaV_RP = RvUtilGeom.produitScalaire(deltaTRPreal, theoVReal);
				deltaUV_RP = Math.sqrt(deltaU_RP * deltaU_RP + deltaV_RP * deltaV_RP);
				deltaN_RP = RvUtilGeom.produitScalaire(deltaTRPreal, theoNReal);

				deltaUV = Math
						.sqrt(deltaU * deltaU + deltaV * deltaV);

			}// Deltas

			isMesValid = true;
		}// Mesure

	}
}
