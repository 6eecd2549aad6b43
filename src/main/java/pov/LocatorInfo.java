package pov;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.java3d.utils.geometry.Sphere;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Name and "TAG:: value" metadata read from one locator file. Position, axis and angle start at
 * zero and are not read from the file.
 */
public class LocatorInfo {

	public static Matrices.Mat4f mymatrix = new Matrices.Mat4f();
	public static Sphere mysph = new Sphere();

	/** Nom du locator : nom du fichier sans extension, en majuscules */
	private String m_name;

	/** le fichier locator */
	private File m_locfile;

	/** Metadata */
	private RvConfigurationManager m_locMetadata;
	public RvConfigurationManager get_Metadata() {
		return m_locMetadata;
	}

	/** position de la camera dans le monde réel */
	private Points.Point3d positionRealWorld=null;
	/** axe de rotation pour obtenir la direction de la camera dans le monde réel */
	private Vectors.Vector3d axisRealWorld=null;
	/** angle de rotation (radians) pour obtenir la direction de la camera dans le monde réel */
	private  Double angleRad = 0.0;
	
	

	
	/**
	 * The file is read at construction. A read failure is only logged and leaves the metadata
	 * partial or empty.
	 */
	public LocatorInfo(File file) {
		super();
		m_locfile = file;
		setName(FilenameUtils.removeExtension(m_locfile.getName()).toUpperCase());
		m_locMetadata = new RvConfigurationManager();
		setPositionRealWorld(new Points.Point3d(0.0,0.0,0.0));
		setAxisRealWorld(new Vectors.Vector3d(0.0,0.0,0.0));
		setAngleRad(0.0);
		
		loadLocatorInfo();
	}
	

	
	public File getLocfile() {
		return m_locfile;
	}

	public void setLocfile(File locfile) {
		m_locfile = locfile;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public Points.Point3d getPositionRealWorld() {
		return positionRealWorld;
	}

	public void setPositionRealWorld(Points.Point3d position) {
		positionRealWorld = position;
	}

	public Vectors.Vector3d getAxisRealWorld() {
		return axisRealWorld;
	}
	
	public void setAxisRealWorld(Vectors.Vector3d axis) {
		axisRealWorld = axis;
	}
	
	/**
	 * Changes the current vector in place, so it requires a non-null axis. Anyone holding the
	 * object from getAxisRealWorld sees the change.
	 */
	public void setAxisRealWorld(double x, double y, double z) {
		axisRealWorld.x = x;
		axisRealWorld.y = y;
		axisRealWorld.z = z;
	}
	
	public Double getAngleRad() {
		return angleRad;
	}

	public void setAngleRad(Double angleRad) {
		this.angleRad = angleRad;
	}

	/**
	 * For example, Math.PI / 2 gives 90.0. A null angle set through setAngleRad makes both angle
	 * conversions throw when unboxing.
	 */
	public Double getAngleDeg() {
		return 180 * (angleRad / Math.PI);
	}
	
	public void setAngleDeg(Double angledeg) {
		angleRad = angledeg*Math.PI / 180;
	}
	
	private void loadLocatorInfo(){
		String line = null;
		String tag;
		String dataStr="";
		try {
			//opening file
			FileReader fileReader = new FileReader(m_locfile);
			BufferedReader bufferedReader = new BufferedReader(fileReader);

			//loading each line
			while((line = bufferedReader.readLine()) != null) {
				// Only the text between the first and second "::" is kept: "A:: b::c" stores "b"
				// under "A". "A::" stores an empty value. Unlike Update_Locator_Tag, tags are
				// trimmed and keep their case.
				if(line.contains("::")) {// if meta data line
					String[] tmpSplit = line.split("::");
					dataStr = "";
					tag = tmpSplit[0].trim();
					if (tmpSplit.length>1)
						dataStr = tmpSplit[1].trim();
					m_locMetadata.setConfigurationItem(tag, dataStr);					
				}
			}
			//closing loc file
			bufferedReader.close();
			bufferedReader = null;
			fileReader.close();
			fileReader = null;
			
		} catch (Exception ex) {
			Rvlog.logger.error("LocatorInfo::getLocatorInfo => failed loading locator " + ex );
			Rvlog.logger.error(Rvlog.toString(ex));
		}
	}

}
