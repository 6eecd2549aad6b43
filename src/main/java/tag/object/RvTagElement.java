package tag.object;

import algo.primitives.RvAlgoPolygon;

import app.site.RvSiteStructure;
import app.site.RvTransformations;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import pov.RvLocator;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

/**
 * A tag polygon drawn on a locator's panorama. The spherical coordinates are the stored data;
 * compile derives the unit-sphere vertices and the data-system directions from them and the
 * locator.
 */
public class RvTagElement {
	// structure of a TAG:
	// + locator's name
	// + standard version of the locator's name
	// + list of image coordinates (align all pics to highest resolution)
	// + localisation quality

	/** RvLocator: information from UHD; */
	private RvLocator m_locatorUHD;

	/** name of the locator with standard notations such as "@1", "@2", ..., "E", "0b". May be null. */
	private String m_locatorNameStandardVersion;

	/** tag direction from the centre of the RvLocator */
	private Vectors.Vector3f m_centerDirInDataSystem; // in global system
	/** pivots directions in global data system */
	private List<Vectors.Vector3f> m_pivotsDirectionsInDataSystem;

	/**
	 * Polygon vertices as (theta, phi) in radians; null until set, feedMe or readBinary fills
	 * them.
	 */
	private List<Points.Point2f> m_imageSphericalInnerCoords;

	/** vertices of the elements on unitary sphere, in the "DATA" system */
	private List<Points.Point3f> m_PunitGlobal;

	public List<Points.Point3f> getVerticesGlobal() {
		return m_PunitGlobal;
	}

	/**
	 * 0 when there are no vertices, e.g. with no locator or before compile.
	 */
	public double getAreaOnUnitSphere() {
		return (RvUtil.isNullOrEmpty(m_PunitGlobal) ? 0.0 : RvAlgoPolygon.getArea(m_PunitGlobal));
	}

	public List<Vectors.Vector3f> getPivotDirectionsInDataSystem() {
		return m_pivotsDirectionsInDataSystem;
	}

	private RvRFItem.Quality m_localisationQuality = RvRFItem.Quality.LOC_QUALITY_NONE;

	public void setLocalisationQuality(RvRFItem.Quality qual) {
		m_localisationQuality = qual;
	}

	public RvRFItem.Quality getLocalisationQuality() {
		return m_localisationQuality;
	}

	public String getLocatorName() {
		// Throws NullPointerException when no locator is set.
		return m_locatorUHD.name();
	}

	public void setLocatorNameStandardVersion(String standardVersionName) {
		m_locatorNameStandardVersion = standardVersionName;
	}

	public RvLocator getLocatorUHD() {
		return m_locatorUHD;
	}

	/**
	 * Null only when neither a standard name nor a locator is available. An empty standard name,
	 * as readBinary can leave, is returned as is.
	 */
	public String getLocatorName_ReturnStandardNameIfPossible() {
		String name = m_locatorNameStandardVersion;
		if (name == null && m_locatorUHD != null) {
			name = m_locatorUHD.name();
		}
		return name;
	}

	public RvTagElement() {
		m_imageSphericalInnerCoords = null;
		m_PunitGlobal = null;
		m_locatorUHD = null;
		m_locatorNameStandardVersion = null;
		m_pivotsDirectionsInDataSystem = null;
	}

	/** @param coordsPixInHighResoImage polygon coordinates in the full resolution pic (top-left corner convention) */
	public void set(List<Points.Point2i> coordsPixInHighResoImage, int HighResoWidth, RvLocator locatorUHD) {
		m_locatorUHD = locatorUHD;

		m_imageSphericalInnerCoords = null;
		if (coordsPixInHighResoImage != null) {
			// Assumes a 2:1 panorama. Null coordinates leave no vertices but compile still runs.
			int W = HighResoWidth;
			int H = W / 2;

			m_imageSphericalInnerCoords = new ArrayList<Points.Point2f>();
			for (Points.Point2i coordPix : coordsPixInHighResoImage) {
				int iCol = coordPix.x;
				int iRow = coordPix.y;
				// theta runs from near 2π at column 0 down to 0 at column W-1, phi from π/2 at row
				// 0 to -π/2 at row H: with W 8000, column 3999 gives π and row 1000 gives π/4.
				double theta = ((W - 1 - iCol) * 2 * Math.PI) / W;
				double phi = Math.PI * ((0.5) - ((double) iRow) / H);// botton to top

				m_imageSphericalInnerCoords.add(new Points.Point2f((float) theta, (float) phi));
			}
		}
		// Derived vertices and directions are rebuilt only by compile.
		compile();
	}

	/** @param coordsPixInHighResoImage polygon coordinates in the full resolution pic (cylindric coordinates convention) */
	public void set(List<Points.Point2i> coordsPixInHighResoImage, RvLocator locatorUHD) {
		m_locatorUHD = locatorUHD;

		m_imageSphericalInnerCoords = null;
		if (coordsPixInHighResoImage != null) {
			m_imageSphericalInnerCoords = new ArrayList<Points.Point2f>();
			for (Points.Point2i coordPix : coordsPixInHighResoImage) {
				// locatorUHD must be non-null whenever coordinates are given.
				Points.Point2d sphericalCoords = locatorUHD.panoramicImageCoordinates2sphericalCoordinates_getScanImageSizeFromDisk(coordPix.x, coordPix.y);
				m_imageSphericalInnerCoords.add(new Points.Point2f(sphericalCoords));
			}
		}
		compile();
	}

	/**
	 * Without a locator all derived fields and the standard name are cleared. Otherwise the
	 * standard name is replaced by the locator's, so a value from the setter, feedMe or readBinary
	 * does not survive this call.
	 */
	public void compile() {
		if (m_locatorUHD == null) {
			m_locatorNameStandardVersion = null;
			m_PunitGlobal = null;
			m_centerDirInDataSystem = null;
			m_pivotsDirectionsInDataSystem = null;
			return;
		}

		Matrices.Mat4d locMtx = m_locatorUHD.matPhotoToData();
		m_locatorNameStandardVersion = m_locatorUHD.getStandardVersionName();
		m_pivotsDirectionsInDataSystem = new ArrayList<Vectors.Vector3f>();

		m_PunitGlobal = new ArrayList<Points.Point3f>();
		if (m_imageSphericalInnerCoords != null) {
			for (Points.Point2f sphericalCoords : m_imageSphericalInnerCoords) {

				Points.Point3d Punit_realWorld = RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(new Points.Point2d(sphericalCoords));
				// The vertex goes from the unit sphere to motor axes, then through matPhotoToData
				// when the locator has one.
				Points.Point3f Punit = new Points.Point3f(RvTransformations.realToMotor(Punit_realWorld.x, Punit_realWorld.y, Punit_realWorld.z));
				if (locMtx != null) {
					locMtx.transform(Punit);
				}
				m_PunitGlobal.add(Punit);

				// Unit vector from the station to the transformed vertex.
				m_pivotsDirectionsInDataSystem.add(RvUtilGeom.vecteurUnitaire(new Points.Point3f(m_locatorUHD.position()), Punit));
			}

			// find the direction of the tag center as seen from station:
			Points.Point3d C = RvAlgoPolygon.centreDuPolygone(m_PunitGlobal);
			m_centerDirInDataSystem = RvUtilGeom.vecteurUnitaire(new Points.Point3f(m_locatorUHD.position()), new Points.Point3f(C));
		}
	}

	/**
	 * @return vector in data system
	 */
	public Vectors.Vector3f getTagCenterDirectionInDataSystem() {
		return m_centerDirInDataSystem;
	}

	/**
	 * @return a point in data system
	 */
	public Points.Point3f getTagStationPositionInDataSystem() {
		return (m_locatorUHD != null ? new Points.Point3f(m_locatorUHD.position()) : null);
	}

	/**
	 * Format "TAG:: name#standard#θ φ,θ φ,...#QUALITY", as parsed by feedMe; a null standard name
	 * is written empty. Null when there are no coordinates; otherwise a locator is required.
	 */
	public String getMyDescription() {
		if (m_imageSphericalInnerCoords == null || m_imageSphericalInnerCoords.isEmpty()) {
			return null;
		}
		String locatorNameUHD = m_locatorUHD.name();

		String decription = "TAG:: " + locatorNameUHD + "#";
		decription += (m_locatorNameStandardVersion != null ? m_locatorNameStandardVersion : "");
		decription += "#";
		boolean bFirst = true;
		for (Points.Point2f sphericalCoord : m_imageSphericalInnerCoords) {
			decription += (!bFirst ? "," : "") + sphericalCoord.x + " " + sphericalCoord.y;
			bFirst = false;
		}
		decription += "#" + m_localisationQuality.toString();

		return decription;
	}

	/**
	 * Only a "TAG" entry is read. A missing field, a malformed number or an unknown quality
	 * throws. Derived fields stay as they were until compile runs.
	 */
	public void feedMe(String[] tmpSplit, RvSiteStructure siteStructure) {
		String tag = tmpSplit[0];
		String dataStr = (tmpSplit.length == 2 ? tmpSplit[1] : "");
		String locatorNameUHD = null;
		switch (tag) {
			case "TAG": {
				String[] tmpSplit2 = dataStr.split("#");
				locatorNameUHD = tmpSplit2[0].trim();
				m_locatorUHD = siteStructure.getLocatorUHD(locatorNameUHD, "P");
				m_locatorNameStandardVersion = tmpSplit2[1].trim();

				String[] tmpSplit3 = tmpSplit2[2].trim().split(",");
				m_imageSphericalInnerCoords = new ArrayList<Points.Point2f>();
				for (int k = 0; k < tmpSplit3.length; k++) {
					String[] tmpSplit4 = tmpSplit3[k].trim().split(" ");
					Points.Point2f sphericalCoord = new Points.Point2f(Float.parseFloat(tmpSplit4[0].trim()), Float.parseFloat(tmpSplit4[1].trim()));
					m_imageSphericalInnerCoords.add(sphericalCoord);
				}
				m_localisationQuality = RvRFItem.Quality.valueOf(tmpSplit2[3].trim());
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Layout: locator key, standard name (empty for null), point count, that many theta/phi float
	 * pairs, quality ordinal. The ordinal ties stored data to the order of the Quality constants.
	 * Exceptions are logged and rethrown unchecked, so a partly written stream is not taken as
	 * complete; a null key makes writeUTF throw first.
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, String format) {
		try {
			String locatorKey = getLocatorName_ReturnStandardNameIfPossible();
			data_out.writeUTF(locatorKey);	

			data_out.writeUTF((m_locatorNameStandardVersion != null ? m_locatorNameStandardVersion : ""));

			data_out.writeInt((m_imageSphericalInnerCoords != null ? m_imageSphericalInnerCoords.size() : 0));
			if (m_imageSphericalInnerCoords != null && !m_imageSphericalInnerCoords.isEmpty()) {
				for (Points.Point2f sphericalCoord : m_imageSphericalInnerCoords) {
					data_out.writeFloat(sphericalCoord.x);
					data_out.writeFloat(sphericalCoord.y);
				}
			}
			data_out.writeInt(m_localisationQuality.ordinal());
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			throw new IllegalStateException("Unable to write binary tag element", e);
		}
	}

	/**
	 * Reads the writeBinary layout. An empty standard name stays empty rather than null, and there
	 * is no locator when siteStructure is null. A failure is logged and leaves the fields partly
	 * read; compile is not called.
	 */
	public void readBinary(DataInputStream dis, String versionId, String format, RvSiteStructure siteStructure) {
		try {
			String locatorNameUHD = dis.readUTF();
			m_locatorUHD = (siteStructure != null ? siteStructure.getLocatorUHD(locatorNameUHD, "P") : null);
			m_locatorNameStandardVersion = dis.readUTF();

			m_imageSphericalInnerCoords = new ArrayList<Points.Point2f>();
			int nbPts = dis.readInt();
			for (int k = 0; k < nbPts; k++) {
				Points.Point2f sphericalCoord = new Points.Point2f(dis.readFloat(), dis.readFloat());
				m_imageSphericalInnerCoords.add(sphericalCoord);
			}
			m_localisationQuality = RvRFItem.Quality.values()[dis.readInt()];
		} catch (Exception e) {
			Rvlog.logger.error("Unable to read binary tag element");
		}
	}
}
