package util.gen;

import io.files.CloudFileFormat;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javafx.util.Pair;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.graphics.RvColorHelper;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointCloudBaseSupportFields;
import util.logging.Rvlog;

/**
 * Builds a shaded copy of each registered record. The copy is either streamed to a PTS or XYZ file
 * or, when there is no writer, kept in memory and returned by getRecords.
 */
public class RvPointCloudSimulator {
	private List<IRvSpatialIndexingRecord> m_records;
	

	private Path m_pathOut;
	private Path m_pathOutTmp;
	private BufferedWriter m_currBufferedWriter;
	private CloudFileFormat m_formatExport;

	private long nbPts;
	private double m_voxelSize;
	private double m_coordPrecision;

	private Random m_randGen;
	
	private Predicate<IRvSpatialIndexingRecord> m_conditionToApply;
	
	private boolean m_bGreyscale=false;
	
	private List<Pair<Vector3, Double>> m_lightDirAndIntensities;
	// -------------------------------------------------------------------------
	// GETTERS / SETTERS
	// -------------------------------------------------------------------------

	public List<IRvSpatialIndexingRecord> getRecords() {
		return m_records;
	}

	public Path getPointCloudPath() {
		return m_pathOut;
	}

	public double getVoxelSize() {
		return m_voxelSize;
	}
	public double getCoordPrecision() {
		return m_coordPrecision;
	}
	public Random getRandomGenerator() {
		return m_randGen;
	}
	
	public void setConditionToApply(Predicate<IRvSpatialIndexingRecord> conditionToApply) {
		m_conditionToApply = conditionToApply;
	}
	
	public boolean isGreyScale() {
		return m_bGreyscale;
	}
	// -------------------------------------------------------------------------
	// CONSTRUCTORS / INIT
	// -------------------------------------------------------------------------
	/**
	 * Constructor for !! runtime (memory) only !! export (no physical export) 
	 * @param voxelSize
	 * @param coordPrecision               size of perturbation. Use a value below EPSILON_FLOAT for no perturbation
	 * @param randGen
	 */
	public RvPointCloudSimulator (double voxelSize,
			double coordPrecision, boolean bGreyscale, Random randGen) {
		m_voxelSize = voxelSize; 
		// The sign is dropped, so a negative precision perturbs as much as its absolute value.
		m_coordPrecision = Math.abs(coordPrecision);
		m_randGen = randGen; // but could be null and no perturbation would be performed
		m_bGreyscale = bGreyscale;
		m_lightDirAndIntensities = new ArrayList<>();
		// A single directional light of intensity 1.0. normalize turns its components into a unit
		// vector.
		Vectors.Vector3f directionalLight = new Vectors.Vector3f (-0.707f, -0.707f, -0.707f);
		directionalLight.normalize ();
		m_lightDirAndIntensities.add (new Pair (directionalLight, new Double(1.0)));
	}
	/**
	 * generic constructor. You can register records, the cloud will be constructed. 
	 * @param pathOut
	 * @param formatExport
	 * @param voxelSize
	 * @param coordPrecision               size of perturbation. Use a value below EPSILON_FLOAT for no perturbation
	 * @param randGen 
	 */
	public RvPointCloudSimulator (Path pathOut, CloudFileFormat formatExport,  double voxelSize,
			double coordPrecision, boolean bGreyscale, Random randGen) {
		this(voxelSize, coordPrecision, bGreyscale, randGen);

		m_pathOut = pathOut;
		m_formatExport = formatExport;

		switch (m_formatExport) {
		// A PTS file needs the point count on its first line, and that count is known only after
		// the last register. So points go first to "<name>_tmp" in the same folder, and finish
		// copies them in behind the count.
		case PTS: // cas rien de special,
					// ecriture classique (pre-allocation place + ecriture
					// au fur et a mesure des points)
			m_pathOutTmp = m_pathOut.resolveSibling (m_pathOut.getFileName ().toString () + "_tmp");
			break;
		case XYZ: // DO nothing
			break;
		// Other formats are only logged. The writer below still opens m_pathOut.
		default:
			Rvlog.logger.error ("Unsupported cloud file format: " + ((formatExport == null) ? "null" : formatExport.toString ()));
			break;
		}



		// -------------------------------------------------
		// Instanciation of writer
		// -------------------------------------------------
		try {
			// Points go to the temporary file for PTS and straight to the output file otherwise.
			final Path currPathOut = (m_pathOutTmp != null) ? m_pathOutTmp : m_pathOut;
			FileWriter m_currFileWriter = new FileWriter (currPathOut.toFile ());
			m_currBufferedWriter = new BufferedWriter (m_currFileWriter);

		}
		catch (IOException e) {
			// On failure the writer stays null, and register then keeps records in memory instead.
			Rvlog.logger.error ("error in PointCloudSimulator");
			Rvlog.logger.error (Rvlog.toString (e));
		}
	}

	/**
	 * pour les types de fichiers a points infinis, ecriture en push
	 */
	public void finish () {
		// Memory-only mode, or the writer never opened: there is nothing to flush or rewrite.
		if (m_currBufferedWriter == null) {
			return;
		}
		try {
			// Closing the writer
			m_currBufferedWriter.flush ();
			// The writer must be closed before the temporary file is read below, or buffered lines
			// would be missing from the copy.
			m_currBufferedWriter.close ();
		}
		catch (IOException e) {
			Rvlog.logger.error ("error in finish");
			Rvlog.logger.error (Rvlog.toString (e));
		}		

		// FIX FINAL FILE
		if (m_formatExport == CloudFileFormat.PTS) {
			try {
				File inFile = m_pathOutTmp.toFile ();
				FileInputStream fis = new FileInputStream (inFile);
				BufferedReader in = new BufferedReader (new InputStreamReader (fis));

				FileOutputStream fos = new FileOutputStream (m_pathOut.toFile ());
				PrintWriter out = new PrintWriter (fos);
				// The header is the number of lines that register wrote successfully.
				out.println (nbPts);
				String thisLine = "";
				while ((thisLine = in.readLine ()) != null) {
					out.println (thisLine);
				}
				out.flush ();
				out.close ();
				in.close ();
				// The temporary file is removed only after the full copy. On an exception it is
				// left in place.
				inFile.delete ();

			}
			catch (Exception e) {
				Rvlog.logger.error ("error in terminate");
				Rvlog.logger.error (Rvlog.toString (e));
			}		
		}
	}

	// -------------------------------------------------------------------------
	// PROCESSING
	// -------------------------------------------------------------------------


	public double getSimulatedCoord(double val) {
		// With no generator, or a precision below EPSILON_FLOAT, the input is returned unchanged.
		if (m_randGen==null || m_coordPrecision<RvAlgoSettings.EPSILON_FLOAT)
			return val;
		double valMin = val - 0.5*m_coordPrecision;
		double valMax = val + 0.5*m_coordPrecision;
		// Uniform in [val - p/2, val + p/2): val 10 with precision 0.02 gives a value from 9.99 up
		// to, but not including, 10.01.
		return m_randGen.nextDouble(valMin, valMax);
	}

	public Points.Point3d getSimulatedCoord(Points.Point3d P) {
		// Without a generator the same instance is returned. Otherwise a new point is built, with
		// each coordinate perturbed independently.
		if (m_randGen==null)
			return P;
		return new Points.Point3d (getSimulatedCoord(P.x), getSimulatedCoord(P.y), getSimulatedCoord(P.z));
	}

	/**
	 * Call on the 'generic' constructor if you want the cloud to be constructed. If you realize recreate of the pointcloud from the registered records, 
	 * then this call is meaningless
	 * @param rec
	 */	// COLOR POINTCLOUD
	public void register(@NotNull IRvSpatialIndexingRecord rec) {
		// Rejected records are never shaded, stored or counted.
		if (m_conditionToApply != null && !m_conditionToApply.test(rec) )
			return;
		Color shadedCol = RvColorHelper.getGouraudShadedColor (rec.getColor (), rec.getNormal (), m_lightDirAndIntensities);
		// The shaded colour goes on a new ColoredCoord3D, so rec keeps its own colour.
		IRvMutableSpatialIndexingRecord recShaded = new IRvMutableSpatialIndexingRecord.ColoredCoord3D (rec);
		int shadedRgb = shadedCol.getRGB ();
		recShaded.setColor (m_bGreyscale ? RvUtilImage.rgbToGrey(shadedRgb) : shadedRgb);
		if (m_currBufferedWriter!= null) {
			try {
				//save in cloud
				RvPointCloudBaseSupportFields.writeLine (m_currBufferedWriter, recShaded, isGreyScale());
				// A point is counted only after writeLine returns, so a failed write is not
				// included in the PTS header.
				nbPts++;

			}
			catch (IOException e) {
				Rvlog.logger.error ("error in register");
				Rvlog.logger.error (Rvlog.toString (e));
			}		
		}
		else {
			// the registration is done "in map"
			if (m_records==null)
				m_records = new ArrayList<IRvSpatialIndexingRecord>();
			// The list is created on the first in-memory registration, and getRecords returns null
			// until then.
			m_records.add(recShaded);
			nbPts++;
		}
	}

}
