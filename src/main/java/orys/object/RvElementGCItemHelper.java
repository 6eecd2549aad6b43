/*
 * Computes compliance measures for a pair of rails, A and B, by comparing their theoretical and
 * measured coordinate systems. It first builds one RvElementGCSupportFields per rail, which
 * converts each frame through the project and derives centers, axes, normals and two end points at
 * plus and minus half the theoretical length along U. From those it derives a parallelism angle,
 * an alignment offset, three spacing offsets and a planeity offset. Each value is stored under its
 * own key in a fresh RvConfigurationManager. A missing input or invalid support fields yields null
 * rather than a partly filled manager.
 */
package orys.object;

import app.project.RvProject;

import orys.orga.RvComplianceRequestDUS;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.orga.RvConfigurationManager;

public class RvElementGCItemHelper
{		
	/**
	 * Rail A is the reference: alignment and spacing are expressed in A's frames, and A's
	 * theoretical U length sets where B's end points are expected.
	 */
	public static RvConfigurationManager getCoupleComplianceManagerRail (
			RvCartesianSystem m_theoricCartesianRail_A,
			RvCartesianSystem m_theoricCartesianRail_B,
			RvCartesianSystem m_calculatedCartesianRail_A,
			RvCartesianSystem m_calculatedCartesianRail_B,
			double m_theoricLengthU_A, double m_theoricLengthV_A,
			double m_theoricLengthU_B, double m_theoricLengthV_B,
			RvProject refProject)
	{
		if (m_theoricCartesianRail_A == null
				|| m_theoricCartesianRail_B == null)
			return null;

		if (m_calculatedCartesianRail_A == null
				|| m_calculatedCartesianRail_B == null)
			return null;
		
		if (refProject == null)
			return null;

		///
		/// Init Local Support Fields
		///
		
		RvElementGCSupportFields supportFields_A = new RvElementGCSupportFields(
				m_theoricCartesianRail_A, m_calculatedCartesianRail_A,
				m_theoricLengthU_A, refProject) ;
		
		// Both the theoretical and measured parts must have been built; a support object given a
		// null measured frame leaves isMesValid false and stops the computation here.
		if (supportFields_A.isTheoValid == false  || supportFields_A.isMesValid == false )
			return null;
		
		RvElementGCSupportFields supportFields_B = new RvElementGCSupportFields(
				m_theoricCartesianRail_B, m_calculatedCartesianRail_B,
				m_theoricLengthU_B, refProject) ;
		
		if (supportFields_B.isTheoValid == false  || supportFields_B.isMesValid == false )
			return null;

		
		
		RvConfigurationManager mgr = new RvConfigurationManager();

		///
		/// Angle de Parallelisme
		///
		
		Vector3d theoV_A = supportFields_A.theoVReal ;
		Vector3d mesU_A = supportFields_A.mesUReal ;
		Vector3d mesU_B = supportFields_B.mesUReal ;  ;
		Point3d mesC_B = supportFields_B.mesCenterReal ;
		
		// The measured U axes may point opposite ways, so B's axis is negated when the dot product
		// is negative; this keeps the angle between 0 and 90 degrees, e.g. a dot of -0.99 becomes
		// 0.99 and acos gives about 0.14 rad instead of about 3.0.
		if (RvUtilGeom.produitScalaire(mesU_B, mesU_A) < 0) {
			mesU_B = new Vector3d(mesU_B);
			mesU_B.negate();
		}
		
		// The dot product is read as a cosine, so the angle in radians is meaningful only when
		// both axes are unit length.
		double thetaParallelisme = Math.acos(RvUtilGeom.produitScalaire(mesU_A,
				mesU_B));

		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_PARALLELISM", -1, -1, false,false,false, false,false),thetaParallelisme);
		
		///
		/// Ecart Alignement
		///
		
		double localX = supportFields_A.mesCartesianReal.getLocalX(supportFields_B.theoTRPreal);
		// B's theoretical TRP point is expected at local X = -L/2 in A's measured frame and its TP
		// point at +L/2; with L = 10, X values of -5.2 and 4.9 give offsets 0.2 and 0.1, and the
		// larger, 0.2, is stored.
		double ecartAlignementTRP = Math.abs(localX
				+ 0.5 * m_theoricLengthU_A);
		
		
		localX = supportFields_A.mesCartesianReal.getLocalX(supportFields_B.theoTPreal);
		double ecartAlignementTP = Math.abs(localX
				- 0.5 * m_theoricLengthU_A);

		double ecartAlignement = Math.max(ecartAlignementTRP, ecartAlignementTP);

		mgr.setConfigurationItem(
				RvComplianceRequestDUS.askedKey("OFFSET_ALIGN", -1, -1, false,
						false, false, false, false), ecartAlignement);

		///
		/// Ecartement
		///
		
		// Coordonnees des Points theo exprimees dan sle Repere theo du System de Couple
		
		Point3d C1_theo = supportFields_A.theoCenterReal;
		Point3d P1_theo = supportFields_A.theoTPreal ;
		Point3d RP1_theo = supportFields_A.theoTRPreal ;
		Point3d C2_theo = supportFields_B.theoCenterReal;
		Point3d P2_theo = supportFields_B.theoTPreal ;
		Point3d RP2_theo = supportFields_B.theoTRPreal ;
		
		// Coordonnees des Points mes exprimees dan sle Repere theo du System de Couple
		Point3d C1_mes = supportFields_A.mesCenterReal;
		Point3d P1_mes = supportFields_A.mesTPreal ;
		Point3d RP1_mes = supportFields_A.mesTRPreal ;
		Point3d C2_mes = supportFields_B.mesCenterReal;
		Point3d P2_mes = supportFields_B.mesTPreal ;
		Point3d RP2_mes = supportFields_B.mesTRPreal ;

		// Axe Theo du System de Couple
		RvCartesianSystem refCartesianReal = supportFields_A.theoCartesianReal ;
		
		// Ecartement theo du System de Couple
		double ecartement_theo = Math.abs(refCartesianReal.getLocalY(C1_theo)
				- refCartesianReal.getLocalY(C2_theo));

		// Ecartement des Points Mesurees du System de Couple
		double ecartement = Math.abs(refCartesianReal.getLocalY(C1_mes)
				- refCartesianReal.getLocalY(C2_mes));

		// Theoretical and measured points alike are read as local Y in A's theoretical frame, and
		// the result is measured minus theoretical, so a positive value means wider than designed:
		// theoretical Y 0 and 1.5 against measured 0.002 and 1.505 gives 1.503 - 1.5 = 0.003.
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey(
				"OFFSET_SPACING", -1, -1, false, false, false, false, false),
				ecartement - ecartement_theo);

		// Ecartement theo du System de Couple
		double ecartement_theo_P = Math.abs(refCartesianReal.getLocalY(P1_theo)
				- refCartesianReal.getLocalY(P2_theo));

		// Ecartement des Points Mesurees du System de Couple
		double ecartement_P = Math.abs(refCartesianReal.getLocalY(P1_mes)
				- refCartesianReal.getLocalY(P2_mes));

		// The same comparison is made at the TP points, and below at the TRP points, so rails that
		// close in at one end and open at the other show opposite signs.
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey(
				"OFFSET_SPACING_P", -1, -1, false, false, false, false, false),
				ecartement_P - ecartement_theo_P);

		// Ecartement theo du System de Couple
		double ecartement_theo_RP = Math.abs(refCartesianReal
				.getLocalY(RP1_theo) - refCartesianReal.getLocalY(RP2_theo));

		// Ecartement des Points Mesurees du System de Couple
		double ecartement_RP = Math.abs(refCartesianReal.getLocalY(RP1_mes)
				- refCartesianReal.getLocalY(RP2_mes));

		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey(
				"OFFSET_SPACING_RP", -1, -1, false, false, false, false, false), 
				ecartement_RP - ecartement_theo_RP);

		///
		/// Ecart Planeite (Points 1 et 2)
		///
		
	    Vector3d mesN_A = supportFields_A.mesNReal ;
		Vector3d mesN_B = supportFields_B.mesNReal ;
		// Summing the two measured normals and normalizing gives a normal midway between them, so
		// neither rail's tilt is favored.
		Vector3d mesN_mean = new Vector3d (mesN_A.x + mesN_B.x, mesN_A.y + mesN_B.y, mesN_A.z + mesN_B.z) ;
		mesN_mean.normalize() ;
		Point3d mesC_A = supportFields_A.mesCenterReal ;
		Point3d mesTP_A = supportFields_A.mesTPreal ;
		Point3d mesTRP_A = supportFields_A.mesTRPreal ;

		// Ecart Planeite
		Vector3d v1 = RvUtilGeom.vecteur(supportFields_A.mesTRPreal , supportFields_B.mesTRPreal) ;
		double scal1 = RvUtilGeom.produitScalaire(v1 , mesN_mean) ;
		Vector3d v2 = RvUtilGeom.vecteur(supportFields_A.mesTPreal , supportFields_B.mesTPreal) ;
		double scal2 = RvUtilGeom.produitScalaire(v2 , mesN_mean) ;
		
		// Each vector between A's and B's matching end points is projected on the mean normal to
		// give a height step, and the larger absolute step is stored, e.g. steps of -0.004 and
		// 0.002 give 0.004.
		double offsetPlaneity = Math.max(Math.abs(scal1) , Math.abs(scal2)) ;
		
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("OFFSET_PLANEITY", -1, -1, false,
						false, false, false, false), offsetPlaneity);

		// When returned, the manager holds six keys: parallelism, alignment, the three spacings
		// and planeity.
		return mgr;
	}
}
