/*
 * Models a rectangular element of detailed family "PLATINE ANCRAGE" or "RAIL" as four calculated
 * corners, checked against a planned rectangle given by a theoric cartesian frame and lengths U, V
 * and N. processTheoricData_DUM reads the planned data and processFitAlgoData_DUM reads the
 * detection output. The calculated corners come from setCalculatedData_DUM,
 * initializeRealStructureFromTheoric_DUM, vertex edits, live moves or fitToPointCloud, and each of
 * these paths calls calculateInnerFields. That method rebuilds the calculated frame, the offset
 * outlines and the manipulator size that drawing, compliance and export read. Restoring from text
 * or binary runs the theoric step, then calculateInnerFields, then the fit step, because the inner
 * fields orient themselves against the theoric axes. Until real data exists, distance, bounding
 * box, surface and intersection queries fall back to the theoric rectangle.
 */
package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.detection.RvAlgoRectangleDetection;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;

import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.ImageResource;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.gen.RvPickRayParam;

/**
 * Rectangular element: anchor plate or rail.
 */
public class RvPlatineAncrageItem extends RvElementGCItem {
	
	/**
	 * Class identifier returned by classId().
	 */
	public static final int classId = 3501 ;
	/**
	 * Fraction of the largest local extent of the calculated corners that calculateInnerFields
	 * stores as the manipulator size.
	 */
	private static final float manipulatorSizeRatio = 0.15f ;
	
    /**
     * Persisted both in the text description and in the binary stream. It is reset to true before
     * a description is parsed, so a description without the tag yields true.
     */
    private         boolean m_bAllowsAutodetect = true ;
	/**
	 * Reset to 1 whenever corners are rebuilt from a frame, persisted with the item, and
	 * multiplied into the offset that builds m_vertices1 and into the arrow drawing.
	 */
	private     int m_sensN = 1 ;	 // the normal is defined by the order of the vertices, according to a right-handed system. 
									 // This variable is used to toggle the direction of the normal. 
                                     // At the very first, The direction of the normal is the same as the direction of the Z axis.                                     
	private List<Point3f> m_vertices1 = new ArrayList<> () ;		// representation of the calculated rectangle shifted by (n * N * lenghtN) along the normal
	/**
	 * Both outline lists are cleared and refilled by calculateInnerFields, and they stay empty
	 * while fewer than four calculated corners exist; m_vertices2 holds new Point3f copies, so
	 * later in-place edits of m_calculatedVertices do not reach it.
	 */
	private List<Point3f> m_vertices2 = new ArrayList<> () ;		// representation of the calculated rectangle

	// additional elements
	private List<Point3f> m_theoricRepresentation   = null ;
	
    /**
     * Built from the first three theoric corners; distanceToSigned_raw and intersects_raw query it
     * only while no real data is available.
     */
    private         IRvPolygonCalculator    m_polyTheoParam ;
    /**
     * Locator name read from the theoric configuration; sourceLocatorName returns it when no best
     * visible locator name is known.
     */
    private         String                  m_theoricSourceLocatorName = null ;
	
	/**
	 * Side lengths of the detected MBR, measured from corner 0 to 1 and from corner 1 to 2;
	 * fitAlgoStructureComplianceFlag compares them with the theoric lengths.
	 */
	private 		double 					m_fitAlgo_MBR_lengthU 	= 0 ;
	private 		double 					m_fitAlgo_MBR_lengthV 	= 0 ;
	/**
	 * Four detected corners parsed from the "MBR" configuration string, or null when the item is
	 * not detected.
	 */
	private 		List<Point3d> 			m_fitAlgo_MBR 			= null ;
	/**
	 * Frame whose origin is the centre of MBR corners 0 and 2 and whose axes follow its first two
	 * edges; rebuilt on every call of processFitAlgoData_DUM.
	 */
	private 		RvCartesianSystem 		m_fitAlgo_MBR_cartesian = null ; 
	
	public RvPlatineAncrageItem () {
		super () ;
	}
    
    public RvPlatineAncrageItem (final RvAppState appState, final RvProject relatedProject) {
        super (appState, relatedProject) ;
    }
	
    @Override
    public void setProject (final RvAppState appState, final RvProject relatedProject) {
        super.setProject(appState, relatedProject) ;
    }
	
	/**
	 * Loads the planned rectangle once the parent has filled the theoric data. It is also called
	 * with a null message manager when a description or binary stream is restored.
	 */
	@Override
	public void processTheoricData_DUM (final RvMessageManager messageMgr) {
		super.processTheoricData_DUM(messageMgr) ;
		
		if (m_theoricDataManager == null) {
			return ;
		}
		
		// The configuration value is cast straight to String, so the key must hold a string or be
		// absent.
		final String theoricSourceLocatorName       = (String)m_theoricDataManager.getConfigurationItem ("SRC LOCATOR NAME") ;
        // Only an empty or missing source locator name is replaced, so a name chosen earlier
        // survives reloading the theoric data.
        if ((sourceLocatorName () == null) || sourceLocatorName ().isEmpty ()) {
            setSourceLocatorName (theoricSourceLocatorName, false) ;
        }
        m_theoricSourceLocatorName 					= theoricSourceLocatorName ;
        
        // Without a theoric frame, the representation and calculator keep whatever values they
        // held before.
        if (m_theoricCartesian == null) {
            return ;
        }
        
        // Corners of a U by V rectangle in the theoric frame; the later corner matching and
        // overlays index these four corners as 0 to 3.
        m_theoricRepresentation   = m_theoricCartesian.getRectangle (0, 0, 0, m_theoricLengthU, m_theoricLengthV) ;
        // Three consecutive corners are enough to define the calculator's rectangle.
        m_polyTheoParam           = new RvRectangleCalculator (m_theoricRepresentation.get (0), m_theoricRepresentation.get (1), m_theoricRepresentation.get (2)) ;
	}
	
	/**
	 * Rebuilds the detected MBR, its lengths and its frame from the fit algorithm configuration.
	 * fitToPointCloud calls this method again after rewriting the "MBR" string, so the parsed
	 * fields always follow the stored text.
	 */
	@Override
	public void processFitAlgoData_DUM () {
		super.processFitAlgoData_DUM() ;
		
		// Cleared before the detection test so that an item that is no longer detected does not
		// keep a stale MBR or stale lengths.
		m_fitAlgo_MBR_lengthU    = 0 ;
		m_fitAlgo_MBR_lengthV    = 0 ;
		m_fitAlgo_MBR            = null ;
		m_fitAlgo_MBR_cartesian = null ;
		
		if (!isDetected ()) {
			return ;
		}
		
		// The string must hold at least twelve numbers separated by single spaces, three per
		// corner; fewer tokens make the indexing throw ArrayIndexOutOfBoundsException.
		final String MBRStr = (String)m_fitAlgoDataManager.getConfigurationItem ("MBR") ;
		m_fitAlgo_MBR          = new ArrayList<> () ;
		final String[] tmpSplit = MBRStr.trim ().split (" ") ;
		int ctr = 0 ;
		// Each stored triple (a, b, c) becomes the point (-a, c, b); for example "1 2 3" gives
		// (-1, 3, 2). fitToPointCloud writes points back as (-x, z, y), which this parse turns
		// into (x, y, z) again.
		m_fitAlgo_MBR.add (new Point3d (-Double.parseDouble (tmpSplit[ctr].trim ()), Double.parseDouble (tmpSplit[ctr + 2].trim ()), Double.parseDouble (tmpSplit[ctr + 1].trim ()))) ;
		ctr += 3 ;
		m_fitAlgo_MBR.add (new Point3d (-Double.parseDouble (tmpSplit[ctr].trim ()), Double.parseDouble (tmpSplit[ctr + 2].trim ()), Double.parseDouble (tmpSplit[ctr + 1].trim ()))) ;
		ctr += 3 ;
		m_fitAlgo_MBR.add (new Point3d (-Double.parseDouble (tmpSplit[ctr].trim ()), Double.parseDouble (tmpSplit[ctr + 2].trim ()), Double.parseDouble (tmpSplit[ctr + 1].trim ()))) ;
		ctr += 3 ;
		m_fitAlgo_MBR.add (new Point3d (-Double.parseDouble (tmpSplit[ctr].trim ()), Double.parseDouble (tmpSplit[ctr + 2].trim ()), Double.parseDouble (tmpSplit[ctr + 1].trim ()))) ;
		ctr += 3 ;
		// For corners (0,0,0), (0.4,0,0) and (0.4,0.2,0), lengthU is 0.4 and lengthV is 0.2.
		m_fitAlgo_MBR_lengthU = RvUtilGeom.distance (m_fitAlgo_MBR.get (0), m_fitAlgo_MBR.get (1)) ;
		m_fitAlgo_MBR_lengthV = RvUtilGeom.distance (m_fitAlgo_MBR.get (1), m_fitAlgo_MBR.get (2)) ;
		
		m_fitAlgo_MBR_cartesian = new RvCartesianSystem () ;
		
		// u runs along the edge from corner 0 to corner 1 and v along the edge from corner 1 to
		// corner 2, both normalized before they are combined.
		Vector3d u = new Vector3d (m_fitAlgo_MBR.get (1).x - m_fitAlgo_MBR.get (0).x, m_fitAlgo_MBR.get (1).y - m_fitAlgo_MBR.get (0).y, m_fitAlgo_MBR.get (1).z - m_fitAlgo_MBR.get (0).z) ;
		u.normalize () ;
		Vector3d v = new Vector3d (m_fitAlgo_MBR.get (2).x - m_fitAlgo_MBR.get (1).x, m_fitAlgo_MBR.get (2).y - m_fitAlgo_MBR.get (1).y, m_fitAlgo_MBR.get (2).z - m_fitAlgo_MBR.get (1).z) ;
		v.normalize () ;
		// n is obtained from u and v, and v is then recomputed from n and u, so the frame is set
		// from u and this derived v rather than from the raw second edge.
		Vector3d n = RvUtilGeom.produitVectoriel (u, v) ;						
			
		v = RvUtilGeom.produitVectoriel (n, u) ;
		m_fitAlgo_MBR_cartesian.setAxis (u, v, false, false) ;
		// The origin is the centre of the diagonal from corner 0 to corner 2, matching the origin
		// rule that calculateInnerFields uses for the calculated frame.
		m_fitAlgo_MBR_cartesian.setOrigin (RvUtilGeom.centre (new Point3d (m_fitAlgo_MBR.get (0)), new Point3d (m_fitAlgo_MBR.get (2)))) ;
	}
	
	/**
	 * API to retrieve compliance information to the planned structure.
	 */
	@Override
	public RvConfigurationManager getPositionComplianceManager () {
		// A new manager is built on every call, so the result never holds entries from an earlier
		// call.
		RvConfigurationManager mgr = new RvConfigurationManager () ;
		// coordinates of the knots
        calculateRectanglePositionComplianceManager (mgr, -1, detailedFamily (), m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, m_calculatedCartesian, getRelatedProject ()) ;
        
        // Slopes are added only once a calculated frame exists. Each slope is the theoric-frame
        // local Z of a side vector of theoric length laid along the calculated axis, so a 0.5 long
        // U side that climbs 3 mm relative to the planned plane gives slopeU 0.003.
        if (m_calculatedCartesian != null) {
            final Vector3f xAxis = m_calculatedCartesian.axisX () ;
            final Vector3f yAxis = m_calculatedCartesian.axisY () ;
            final Vector3d Lu    = m_calculatedCartesian.localToGlobal_Vector (m_theoricLengthU, 0, 0) ;
            final Vector3d Lv    = m_calculatedCartesian.localToGlobal_Vector (0, m_theoricLengthV, 0) ;
            
            final double slopeU  = m_theoricCartesian.getLocalZ_Vector (Lu.x, Lu.y, Lu.z) ;
            final double slopeV  = m_theoricCartesian.getLocalZ_Vector (Lv.x, Lv.y, Lv.z) ;
            
            mgr.setConfigurationItem (RvComplianceRequestDUS.askedKey ("SLOPE_U_AS_PLANNED", -1, -1, false, false, false, false, false), slopeU) ;
            mgr.setConfigurationItem (RvComplianceRequestDUS.askedKey ("SLOPE_V_AS_PLANNED", -1, -1, false, false, false, false, false), slopeV) ;
        }
        
		// For a rail, the couple entries are merged only when the coupled element is also an
		// RvPlatineAncrageItem of family "RAIL"; any other coupled element adds nothing.
		if ("RAIL".equals (detailedFamily ())) {
			final RvElementGCItem coupledElem = RvDUS.getCoupledElement (this) ;
			if (coupledElem != null) {
				if ((coupledElem instanceof RvPlatineAncrageItem) &&
					("RAIL".equals (coupledElem.detailedFamily ()))) {
					final RvPlatineAncrageItem coupledRail   = (RvPlatineAncrageItem)coupledElem ;
					final RvConfigurationManager coupleComplianceMgr = RvElementGCItemHelper.getCoupleComplianceManagerRail (m_theoricCartesian, coupledRail.getTheoricCartesian (), m_calculatedCartesian, coupledRail.getCalculatedCartesian (1),
	                                                        																   m_theoricLengthU, m_theoricLengthV, coupledRail.theoricLengthU (), coupledRail.theoricLengthV (),
																															   getRelatedProject ()) ;
					if (coupleComplianceMgr != null) {
						mgr.add (coupleComplianceMgr) ;
					}
				}
			}
		}
		
		return mgr ;
	}
		
	/**
	 * Returns 1 when the fit algorithm has not run and realDataCreationMode() is 0, and -1 when it
	 * has not run in any other mode. Once it has run, it returns 1 or 0 depending on whether the
	 * MBR lengths match the theoric lengths within RvDUS.structureComplianceDeltaMaxAllowed.
	 */
	@Override
	public int fitAlgoStructureComplianceFlag () {
		if (fitAlgoProcessed () == false) {
			if (realDataCreationMode () == 0) {
				return 1 ;
			}
			return -1 ;
		}
		final boolean bIsCompliant = RvAlgoRectangleDetection.resultRectangleIsCompliantWithTheoricRectangle (
																		m_theoricLengthU, m_theoricLengthV,
																		m_fitAlgo_MBR_lengthU, m_fitAlgo_MBR_lengthV,
																		RvDUS.structureComplianceDeltaMaxAllowed, null) ;
		if (bIsCompliant==false) {
			return 0 ;
		}
		return 1 ;
	}
	
	/**
	 * Builds the four calculated corners from the given frame using the theoric lengths, then
	 * reorders them so that each corner lines up with the theoric corner of the same index.
	 * Returns without any change unless the theoric representation has exactly four corners.
	 */
	@Override
	public void setCalculatedData_DUM (final RvCartesianSystem cartesian, final double lengthU, final double lengthV) {
		if (m_theoricRepresentation.size () != 4) {
			return ;
		}
		final double theoricLengthU 		= theoricLengthU () ;
		final double theoricLengthV 		= theoricLengthV () ;
		// The rectangle is built from the theoric lengths, so the calculated corners always keep
		// the planned size, and only the frame decides position and orientation.
		final List<Point3f> poly = cartesian.getRectangle (0, 0, 0, theoricLengthU, theoricLengthV) ;
		
		// Try to match the theoric knots to the calculated ones
		int bestStartIndex = 0 ;
        // A square matches the plan under any quarter turn, so all four cyclic shifts are scored;
        // an exact floating-point equality decides which case applies.
        if (theoricLengthU == theoricLengthV) {
            final double[] moindresCarres = new double[4] ;
            for (int startIndex = 0 ; startIndex < 4 ; startIndex ++) {
                moindresCarres [startIndex] = 0 ;
                for (int j = 0 ; j < 4 ; j ++) {
                    // The score for a shift is the mean squared distance between theoric corner j
                    // and calculated corner (j + shift) mod 4; with shift 1, theoric corner 0 is
                    // paired with poly corner 1 and theoric corner 3 with poly corner 0.
                    final Point3f Pcalc = poly.get ((j + startIndex) % 4) ;
                    final double     d  = RvUtilGeom.distance (Pcalc, m_theoricRepresentation.get (j)) ;
                    moindresCarres [startIndex] += d * d ;
                }
                // Dividing by 4 gives a mean; it does not change which shift wins.
                moindresCarres [startIndex] /= 4.0 ;
            }
            
            bestStartIndex = 0 ;
            double leastSquareVal = moindresCarres [bestStartIndex] ;
            // The strict comparison means a tie keeps the lower shift, so shift 0 wins when all
            // scores are equal.
            for (int startIndex = 1 ; startIndex < 4 ; startIndex ++) {
                if (moindresCarres [startIndex] < leastSquareVal) {
                    bestStartIndex = startIndex ;
                    leastSquareVal = moindresCarres [startIndex] ;
                }
            }
        }
        else {
            // When U and V differ, only shifts 0 and 2 are tried, which pairs corner j with corner
            // j or with corner (j + 2) mod 4.
            final double[] moindresCarres = new double[2] ;
            for (int startIndex = 0 ; startIndex < 2 ; startIndex ++) {
                moindresCarres [startIndex] = 0 ;
                for (int j = 0 ; j < 4 ; j ++) {
                    final Point3f Pcalc = poly.get ((j + 2 * startIndex) % 4) ;
                    final double     d  = RvUtilGeom.distance (Pcalc, m_theoricRepresentation.get (j)) ;
                    moindresCarres [startIndex] += d * d ;
                }
                
                moindresCarres [startIndex] /= 4.0 ;
            }
            
            bestStartIndex = 0 ;
            if (moindresCarres [1] < moindresCarres [0]) {
                bestStartIndex = 2 ;
            }
        }
        
		// A new list replaces the old one, so any list handed out earlier by
		// getCalculatedRepresentation keeps the previous corners.
		m_calculatedVertices = new ArrayList<> () ;
        for (int i = 0 ; i < 4 ; i ++) {
            m_calculatedVertices.add (poly.get ((i + bestStartIndex) % 4)) ;
        }
		
		// The normal direction is reset before calculateInnerFields, because that method uses
		// m_sensN to offset m_vertices1.
		m_sensN = 1 ;
		calculateInnerFields () ;
		
        // Marking the item as created with all clicks done makes
        // currentStateRequiresAPointOfTheCloud return false from now on.
        m_nbClicks          = nbClicksNeededForCreation ;
        m_realDataAvailable = true ;
        setFullyCreated (true) ;
	}
	
    /**
     * Returns the stored list itself rather than a copy, or null before processTheoricData_DUM has
     * built it.
     */
    @Override
    public List<Point3f> getTheoricRepresentation () {
        return m_theoricRepresentation ;
    }
    
    /**
     * Returns the stored list itself, so in-place changes made by moveLive show through it.
     */
    @Override
    public List<Point3f> getCalculatedRepresentation () {
        return m_calculatedVertices ;
    }
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud (
	        final RvEditContextManager editContextManager,
	        final RvCanvas3D srcCanvas) {
	    // A point of the cloud is required at every stage until the item is fully created.
	    if (isFullyCreated ()) {
    		return false ;
	    }
		return true ;
	}
	
	/**
	 * Reshapes the rectangle after a mouse drag from the pivot position to the current mouse
	 * position. It returns false without any change when there is no edit context or when that
	 * context has no structure modification manager.
	 */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex (
	        final RvEditContextManager editContextManager,
	        final RvCanvas3D srcCanvas,
	        final RvPanelActionHelper.RvPanelMouseEvent me, final int mousePosPivotX, final int mousePosPivotY,
	        final Point3d clickedPoint, final boolean bIsAPointOfTheCloud,
	        final RvLocator locator) {
		boolean bSomethingWasDone = false ;
		final RvElementGCPanelContext displayContext = new RvElementGCPanelContext (srcCanvas) ;
		final int displayMode = displayContext.displayMode ;
		// In an element GC panel the drag is read in that panel's view frame, and elsewhere in the
		// calculated frame.
		final RvCartesianSystem cartesian = (displayContext.isElementGCPanel ()) ? displayContext.getViewCartesianSystem (this) : m_calculatedCartesian ;
		
		final RvPickRayParam pickRayParam = new RvPickRayParam (srcCanvas,
		                                                        new Point2d (mousePosPivotX, mousePosPivotY),
		                                                        new Point2d (me.mouseX, me.mouseY),
		                                                        getRelatedProject ()) ;
		
		// Both points come from the pick ray through the pivot pixel and through the current mouse
		// pixel.
		final Point3d pivot = pickRayParam.getPointAtPivot () ;
		final Point3d current = pickRayParam.getPointAt () ;
		
		List<Point3f> vertices = m_calculatedVertices ;
		
		// get parameters
		RvConfigurationManager m_structureModificationManager = ((editContextManager!=null)? editContextManager.getStructureModificationManager() : null) ;
		if (m_structureModificationManager == null) {
			return bSomethingWasDone ;
		}
		
		// update the focused vertex
		final Point3d pivotInCartesian = cartesian.globalToLocal (pivot) ;
		final Point3d currentInCartesian = cartesian.globalToLocal (current) ;
				
		final Vector3d vDiffInCartesian = cartesian.localToGlobal_Vector (currentInCartesian.x - pivotInCartesian.x, currentInCartesian.y - pivotInCartesian.y, 0.0) ;
		
			// Display mode 2 never rotates; every other mode rotates only while Shift is held
			// during the current mouse event.
			switch (displayMode) {
				case 2 : {
			    	final boolean bForceVertical = false ;
			    	bSomethingWasDone = updateVertex_rectangle (editContextManager, cartesian, pivot, current, bForceVertical) ;
			    	break ;
				}
				default	: {
					// change the shape of the rectangle
					final boolean bRotate = ((editContextManager.mouseEvent != null) && (editContextManager.mouseEvent.isShiftDown)) ;
                    bSomethingWasDone = updateVertex_rectangle (editContextManager, cartesian, pivot, current, bRotate) ;
					break ;
				}
			}

		// After a change, the fit data is dropped first so the stale MBR no longer applies. The
		// shape is then marked for rebuilding, and calculateInnerFields recomputes the frame from
		// the moved corners.
		if (bSomethingWasDone) {
			removeFitAlgoData_DUM () ;
			makeShapeObsolete () ;
			calculateInnerFields () ;
		}
		
		return bSomethingWasDone ;
	}
	
	/**
	 * Replaces the calculated frame with a new, unset one; calculateInnerFields sets its axes and
	 * origin right after this call.
	 */
	private void initializeCalculatedCartesian () {
	    m_calculatedCartesian = new RvCartesianSystem () ;
	}
    
    /**
     * Derives the calculated frame, both outlines and the manipulator size from the current
     * corners. It returns right after clearing the outlines when fewer than four calculated
     * corners exist.
     */
    @Override
	public void calculateInnerFields () {
		super.calculateInnerFields () ;
		
		m_vertices1.clear () ;
		m_vertices2.clear () ;
		
		final double lenghtN = theoricLengthN () ;
		
			if ((m_calculatedVertices == null) || (m_calculatedVertices.size () <= 3)) {
				return ;
			}
			// n vector
			final List<Point3f> tri = new ArrayList<> () ;
	        tri.add (calculatedVertex (0)) ;
	        tri.add (calculatedVertex (1)) ;
	        tri.add (calculatedVertex (2)) ;
	        // The normal comes from the first three corners, and it is flipped when its dot
	        // product with the theoric Z axis is negative, so it points to the same side as the
	        // planned normal.
	        final Vector3d n3d = RvAlgoPolygon.normaleAuPolygone (tri) ;
	        final Vector3f m_n = (n3d != null) ? new Vector3f (n3d) : null ;
	        
	        final Vector3f theoAxisN = m_theoricCartesian.axisZ () ;
	        if (RvUtilGeom.produitScalaire (m_n, theoAxisN) < 0) {
				m_n.negate () ;
			}	    
	        
	        // u follows the edge from corner 0 to corner 1 and v the edge from corner 1 to corner
	        // 2.
	        final Vector3f m_u = RvUtilGeom.vecteurUnitaire (calculatedVertex (0), calculatedVertex (1)) ;
			final Vector3f m_v = RvUtilGeom.vecteurUnitaire (calculatedVertex (1), calculatedVertex (2)) ;
						
			// Each corner of m_vertices1 is the corner minus s times the normal; with N length
			// 0.02, m_sensN 1 and normal (0,0,1), a corner at z = 1 moves to z = 0.98, and m_sensN
			// = -1 moves it to z = 1.02.
			final double s = lenghtN * m_sensN ;
			for (int i = 0; i < 4; i++) {
			    m_vertices1.add (new Point3f ((float)(calculatedVertex (i).x - s * m_n.x),
			                                  (float)(calculatedVertex (i).y - s * m_n.y),
			                                  (float)(calculatedVertex (i).z - s * m_n.z))) ;
			}
			for (int i = 0 ; i < 4 ; i ++) {
                m_vertices2.add (new Point3f (calculatedVertex (i).x, calculatedVertex (i).y, calculatedVertex (i).z)) ;
            }

			// refine cartesian
			// On s'assure que l'orientation ne soit pas trop différent de l'orientation d'origine
			if ((m_u != null) && (m_v != null)) {
			    final Vector3f theoAxisU = m_theoricCartesian.axisX () ;
			    final Vector3f theoAxisV = m_theoricCartesian.axisY () ;
				// If either axis points against its theoric counterpart, both are negated
				// together, which turns the frame half a turn about its normal without flipping
				// its handedness.
				if ((RvUtilGeom.produitScalaire (m_u, theoAxisU) < 0) || (RvUtilGeom.produitScalaire (m_v, theoAxisV) < 0)) {
					m_u.negate () ;
					m_v.negate () ;
				}
				
				// Only when both axes exist is the frame rebuilt; otherwise the previous
				// calculated frame stays in use for the extent loop below.
				initializeCalculatedCartesian () ;
				m_calculatedCartesian.setAxis (m_u, m_v, false, false) ;
				// The origin is the centre of the diagonal from corner 0 to corner 2, the
				// rectangle's centre.
				m_calculatedCartesian.setOrigin (RvUtilGeom.centre (calculatedVertex (0), calculatedVertex (2))) ;
			} // if u && v not Null
			
			// local extents of the vertices, used for the manipulator size
			double m_umin = Double.POSITIVE_INFINITY ;
			double m_vmin = Double.POSITIVE_INFINITY ;
			double m_nmin = Double.POSITIVE_INFINITY ;
			double m_umax = Double.NEGATIVE_INFINITY ;
			double m_vmax = Double.NEGATIVE_INFINITY ;
			double m_nmax = Double.NEGATIVE_INFINITY ;
			
			// Minimum and maximum of each local coordinate over the corners give the extent of the
			// rectangle along u, v and n.
			for (final Point3f P : m_calculatedVertices) {
			    final Point3f Plocal = m_calculatedCartesian.globalToLocal (P) ;
				if (Plocal.x < m_umin) {
					m_umin = Plocal.x ;
				}
				if (Plocal.y < m_vmin) {
					m_vmin = Plocal.y ;
				}
				if (Plocal.z < m_nmin) {
					m_nmin = Plocal.z ;
				}
				if (Plocal.x > m_umax) {
					m_umax = Plocal.x ;
				}
				if (Plocal.y > m_vmax) {
					m_vmax = Plocal.y ;
				}
				if (Plocal.z > m_nmax) {
					m_nmax = Plocal.z ;
				}
			}

			// For a 0.4 by 0.2 plate with all corners in the frame plane, the extents are 0.4, 0.2
			// and 0, so the manipulator size is 0.15 * 0.4 = 0.06.
			m_manipulatorSize = manipulatorSizeRatio * (float) Math.max (m_umax - m_umin, Math.max (m_vmax - m_vmin, m_nmax - m_nmin)) ;

			// Called last, once the corners and the frame have their final values.
			updateModelOctreeLink () ;
	}
	
	/**
	 * Draws the shape in its selected or hovered state with arrow, vertices and outlines, shows
	 * the theoric contour only when RvDUS.displayTheoric is set, and allows semi-transparency.
	 */
	@Override
	public void addShapeBG (final BranchGroup bg, final RvCanvas3D canvas, final RvDEItemShapeManager mgrShapeBG) {
		addShapeToBranchGroup (bg, canvas, RvDUS.displayTheoric,
                               true/* bDrawArrow */, true/* bDrawVertices */, true/* bDrawOutlines */,
                               false/* bForceAsNotSelectedOrHovered */, false/* bForceAsStandardBehavior */, true) ;
		addPickedElementSupportShapeIfNeeded (bg, canvas) ;
	}
		
    /**
     * Collects selection, hover and behavior state, honouring the force flags, and hands them with
     * the frames and lengths to the shared rectangle drawing routine. Its result is the value that
     * routine returns.
     */
    private boolean addShapeToBranchGroup (
            final BranchGroup bg, final RvCanvas3D canvas,
            final boolean bDrawTheoric, final boolean bDrawArrow, final boolean bDrawVertices, final boolean bDrawOutlines,
            final boolean bForceAsNotSelectedOrHovered, final boolean bForceAsStandardBehavior, final boolean bAllowSemiTransparency) {
        final boolean isSelected = bForceAsNotSelectedOrHovered ? false : isSelected () ;
        final boolean isHovered  = bForceAsNotSelectedOrHovered ? false : isHovered () ;
        // With no canvas, or when the standard behavior is forced, the behavior type is the empty
        // string.
        final String behaviorType = (bForceAsStandardBehavior || (canvas == null)) ? "" : getBehaviorType (canvas.panel ()) ;
        // The theoric lengths are passed for both the theoric and the calculated rectangle, so the
        // calculated shape is drawn at the planned size around the calculated frame.
        return addRectangleShapeToBranchGroup (bg, m_theoricCartesian, m_calculatedCartesian, m_theoricLengthU,
                                               m_theoricLengthV, m_theoricLengthVInt, m_theoricLengthU,
                                               m_theoricLengthV, m_theoricLengthVInt, canvas, bDrawTheoric, bDrawArrow, bDrawVertices, bDrawOutlines,
                                               isPickable  (),
                                               behaviorType, bAllowSemiTransparency, isSelected, isHovered, isAllCompliant (true), getBasisColor (), selectedCalculatedVertexIndex (), detailedFamily (), m_sensN) ;
    }

    /**
     * Draws the calculated outline, the theoric contour and the normal arrow in a control panel;
     * it does nothing beyond the parent's drawing when there is no canvas.
     */
    @Override
	public void addShapeManager_controlPanel (final BranchGroup bg, final RvCanvas3D canvas, final int iSide, final int displayMode) {
		super.addShapeManager_controlPanel (bg, canvas, iSide, displayMode) ;
		if (canvas == null) {
		    return ;
		}
		
				
		// lines
		String paramDrawStyle = "CALCULATED NOT COMPLIANT" ;		
		// Only a compliance result of exactly 1 gets the compliant style; every other value,
		// including -1, uses the non-compliant style.
		if (isAllCompliant (true) == 1) {
			paramDrawStyle = "CALCULATED COMPLIANT" ;
		}
		final boolean isSelected = isSelected () ;
        final boolean isHovered  = isHovered () ;
        final String behaviorType = getBehaviorType (canvas.panel ()) ;
		RvDEItemHelper.createLinesAsLineArray (bg, m_calculatedVertices, getBasisColor (), paramDrawStyle, true, false, 0.0f, false, canvas, isSelected, isHovered, behaviorType) ;
		
		// contours du théoric
		if ((m_theoricRepresentation != null) && RvDUS.displayTheoric) {
			// When the item is selected or hovered, the contour switches to the selected style and
			// is flagged to be drawn only in that state.
			paramDrawStyle = "THEORIC CONTOUR" ;
			boolean bOnlyIfSelectedOrHovered = false ;
			if (isSelected || isHovered) {
				paramDrawStyle = "THEORIC CONTOUR+SELECTED" ;
				bOnlyIfSelectedOrHovered = true ;
			}
			RvDEItemHelper.createLinesAsLineArray (bg, m_theoricRepresentation, getBasisColor (), paramDrawStyle, true, false, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType) ;
			
			// arrow
			final double scal = 0.3 * Math.min (theoricLengthU (), theoricLengthV ()) ;
			// The arrow length is 0.3 times the shorter theoric side, so a 0.4 by 0.2 plate gets
			// an arrow of 0.06.
			addArrowShapeBG (bg, canvas, m_theoricCartesian, scal, m_sensN, "THEORIC CONTOUR", getBasisColor (), isSelected, isHovered, getBehaviorType (canvas.panel ())) ;
		}
		
		addPickedElementSupportShapeIfNeeded (bg, canvas) ;
	}

	/**
	 * Returns corner i of a rectangle of theoric size centred on the calculated origin in its
	 * local plane z = 0, in the order (-U/2,-V/2), (+U/2,-V/2), (+U/2,+V/2), (-U/2,+V/2). For U
	 * 0.4 and V 0.2, corner 1 sits at local (0.2, -0.1, 0). Returns null for indices outside 0 to
	 * 3 or when no calculated frame exists.
	 */
	private Point3d calculatedVertexNoFlip (final int i) {
		if (m_calculatedCartesian == null) {
			return null ;
		}
		if (i==0) {
			return m_calculatedCartesian.localToGlobal (-0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, 0) ;
		} else if (i==1) {
			return m_calculatedCartesian.localToGlobal (0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, 0) ;
		} else if (i==2) {
			return m_calculatedCartesian.localToGlobal (0.5 * m_theoricLengthU, 0.5 * m_theoricLengthV, 0) ;
		} else if (i==3) {
			return m_calculatedCartesian.localToGlobal (-0.5 * m_theoricLengthU, 0.5 * m_theoricLengthV, 0) ;
		}
		return null ;
	}
	
	/**
	 * Draws the 2D overlay of vertices, edge lengths, coordinates and deviations from the plan.
	 * Without calculated corners or a theoric frame, it only draws the base overlay.
	 */
	@Override
	public void drawOverlay (final RvCanvas3D canvas, final Graphics2D draw) {

		final RvSelectionManager selectionManager = RvSelectionManager.getCurrent () ;
		final Color colSelected = RvCanvas3D.getPointColor2D (RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor (), null, canvas) ;

		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent () ;		
		// The corners are copied into the common coordinate system, so drawing cannot move the
		// stored corners.
		final List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem (m_calculatedVertices) ;
		if (RvUtil.isNullOrEmpty (calculatedVerticesInCommonSys) || (m_theoricCartesian == null)) {
		    drawBaseOverlay (canvas, draw) ;
		    return ;
		}
		
		final RvElementGCPanelContext displayContext = new RvElementGCPanelContext (canvas) ;
		
		final int displayMode = displayContext.displayMode ;
		final int displayModeUp = displayContext.displayModeUp ;
		final int displaySide = displayContext.displaySide ;
		final boolean bIsPanelDAC = displayContext.isElementGCPanel () ;
		
		// Inside an element GC panel the overlay depends on the display mode; elsewhere the
		// vertices and distances are drawn only while the item is selected.
		if (bIsPanelDAC) {
			// draw vertices
		    for (int i = 0 ; i < calculatedVerticesInCommonSys.size () ; i ++) {
		    	// The selected corner is drawn at 12 pixels with the selected fill, and every
		    	// other corner at 6 pixels.
		    	final int size = (i != selectedCalculatedVertexIndex ()) ? 6 : 12 ;
		    	final Composite fillComposite = (i != selectedCalculatedVertexIndex ()) ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected ;
		    	RvUtilJava2D.drawCircleVertex (calculatedVerticesInCommonSys.get (i), size, canvas, draw, getBasisColor (), colSelected, true, true, fillComposite) ;
		    }
			
		    switch (displayMode) {
		    	case 1 : {
		    		// Mode 1 skips all text and deviation markers while the mouse is being
		    		// dragged, so only the vertices follow the drag.
		    		if (editContextManager.mouseIsDragged) {
		    			break ;
		    		}
		    		// Plates show every side length, while rails show only the length of the side
		    		// from corner 0 to corner 1.
		    		if (!"RAIL".equals (detailedFamily ())) {
		    			for (int i=0; i<calculatedVerticesInCommonSys.size (); i++) {
			    			// With four corners the edge from corner 3 back to corner 0 is
			    			// included as well; with three corners only edges 0-1 and 1-2 are
			    			// drawn.
			    			if ((i<calculatedVerticesInCommonSys.size ()-1) || (calculatedVerticesInCommonSys.size ()==4)) {
			    				RvUtilJava2D.drawDistanceInfo (calculatedVerticesInCommonSys.get (i), calculatedVerticesInCommonSys.get ((i+1)%m_calculatedVertices.size ()), 0.01, Color.white, canvas, draw) ;
			    			}
			    		}
		    		} else {
		    			// just u
		    			RvUtilJava2D.drawDistanceInfo (calculatedVerticesInCommonSys.get (0), calculatedVerticesInCommonSys.get (1), 0.01, Color.white, canvas, draw) ;
		    		}

					if (selectedVertexIndex ()!=-1) {
						RvUtilJava2D.drawCoordinatesInfo (getCopyVertexInCommonSystem (selectedVertexIndex ()), null, selectionManager.getCopyCurrentCoordinateSystem (), paramDraw2D (RvAppState.ElementStatus.SELECTED), canvas, draw) ;
					}
					
					// deviations
					if ((m_theoricCartesian != null) && RvDUS.displayTheoric) {
            			// Each deviation marker runs from the theoric corner to the calculated
            			// corner projected onto the theoric plane (local z set to 0), so only the
            			// in-plane offset is shown; rails show markers for corners 0 and 1 only.
            			for (int i=0; i<m_calculatedVertices.size (); i++) {
            				if ((!"RAIL".equals (detailedFamily ())) || i==0 || i==1) {
            					final Point3d calculatedP = calculatedVertexNoFlip (i) ; // to display even if the ceiling point has a negative zLocal
                				final Point3f theoricP    = m_theoricRepresentation.get (i) ;            				
                				// The theoric-frame local coordinates of the corner are needed so
                				// its local z can be dropped before converting back to global
                				// space.
                				final Point3d calcPinTheo = m_theoricCartesian.globalToLocal (calculatedP) ;                				
                				final Point3d calcPproj   = m_theoricCartesian.localToGlobal (calcPinTheo.x, calcPinTheo.y, 0.0) ;
                				
                				drawOffsetOverlay (new Point3f (calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.cyan) ;
            				}
            			}
            			
            			// deviation rotation
            			if ((m_theoricRepresentation != null) && (m_realDataAvailable) && (m_calculatedVertices.size () > 2) && ("RAIL".equals (detailedFamily ()) == false)) {
            				
            				// For plates, a further marker links the centre of the theoric
            				// diagonal 0-2 to the projected centre of the calculated diagonal 0-2.
            				final Point3f calculatedP  = RvUtilGeom.centre (m_calculatedVertices.get (0), m_calculatedVertices.get (2)) ;            				
            				final Point3f theoricP     = RvUtilGeom.centre (m_theoricRepresentation.get (0), m_theoricRepresentation.get (2)) ;            				
            				final Point3d calcPinTheo = m_theoricCartesian.globalToLocal (new Point3d (calculatedP)) ;            				
            				final Point3d calcPproj = m_theoricCartesian.localToGlobal (calcPinTheo.x, calcPinTheo.y, 0.0) ;
            				
            				drawOffsetOverlay (new Point3f (calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.cyan) ;
            			}
					}
					
		    		break ;
		    	}
		    	case 2 : {
		    		// Mode 2 draws, when not dragging and with theoric display on, vertical
		    		// segments from the minimum to the maximum local z of the calculated
		    		// rectangle's bounding box, expressed in the theoric frame.
		    		if ((!editContextManager.mouseIsDragged)  && (m_theoricCartesian != null) && RvDUS.displayTheoric) {
						// just the BB		    			        		        	
		        		final RvBoundingBox BBinTheo = RvBoundingBox.getRectangleBoundingBox (m_calculatedCartesian, m_theoricCartesian, m_theoricLengthU, m_theoricLengthV) ;
		        		// Nothing is drawn when the bounding box is not valid.
		        		if (RvBoundingBox.isValid (BBinTheo)) {
		        			final double xminTheo = BBinTheo.min ().x ;
		    				final double yminTheo = BBinTheo.min ().y ;
		    				final double zminTheo = BBinTheo.min ().z ;
		    				
		    				final double xmaxTheo = BBinTheo.max ().x ;
		    				final double ymaxTheo = BBinTheo.max ().y ;
		    				final double zmaxTheo = BBinTheo.max ().z ;
		    				
		    				// Plates get a segment at each of the four box corners in the theoric
		    				// plane.
		    				if (!"RAIL".equals (detailedFamily ())) {	        				
		        				Point3d P1 = m_theoricCartesian.localToGlobal (xminTheo, yminTheo, zminTheo) ;
		        				Point3d P2 = m_theoricCartesian.localToGlobal (xminTheo, yminTheo, zmaxTheo) ;
		        				drawOffsetOverlay (new Point3f (P1), new Point3f (P2), m_theoricCartesian, canvas, draw, Color.cyan) ;
		        				
		        				P1 = m_theoricCartesian.localToGlobal (xminTheo, ymaxTheo, zminTheo) ;
		        				P2 = m_theoricCartesian.localToGlobal (xminTheo, ymaxTheo, zmaxTheo) ;
		        				drawOffsetOverlay (new Point3f (P1), new Point3f (P2), m_theoricCartesian, canvas, draw, Color.cyan) ;
		        				
		        				P1 = m_theoricCartesian.localToGlobal (xmaxTheo, ymaxTheo, zminTheo) ;
		        				P2 = m_theoricCartesian.localToGlobal (xmaxTheo, ymaxTheo, zmaxTheo) ;
		        				drawOffsetOverlay (new Point3f (P1), new Point3f (P2), m_theoricCartesian, canvas, draw, Color.cyan) ;
		        				
		        				P1 = m_theoricCartesian.localToGlobal (xmaxTheo, yminTheo, zminTheo) ;
		        				P2 = m_theoricCartesian.localToGlobal (xmaxTheo, yminTheo, zmaxTheo) ;
		        				drawOffsetOverlay (new Point3f (P1), new Point3f (P2), m_theoricCartesian, canvas, draw, Color.cyan) ;
		    				} else {
		    					// Rails get segments only at the two diagonal corners (xmin, ymin)
		    					// and (xmax, ymax).
		    					Point3d P1 = m_theoricCartesian.localToGlobal (xminTheo, yminTheo, zminTheo) ;
		        				Point3d P2 = m_theoricCartesian.localToGlobal (xminTheo, yminTheo, zmaxTheo) ;
		        				drawOffsetOverlay (new Point3f (P1), new Point3f (P2), m_theoricCartesian, canvas, draw, Color.cyan) ;
		        				
		        				P1 = m_theoricCartesian.localToGlobal (xmaxTheo, ymaxTheo, zminTheo) ;
		        				P2 = m_theoricCartesian.localToGlobal (xmaxTheo, ymaxTheo, zmaxTheo) ;
		        				drawOffsetOverlay (new Point3f (P1), new Point3f (P2), m_theoricCartesian, canvas, draw, Color.cyan) ;
		    				}
		
						}
		    		}
		    		break ;
		    	}
		    }
		} else if (isSelected ()) {
			// Outside the panel, at least two vertices are needed before vertices, distances and
			// coordinates are drawn.
			if (nbVertices () > 1) {
				for (int i = 0 ; i < calculatedVerticesInCommonSys.size () ; i ++) {
			    	final int size = (i != selectedCalculatedVertexIndex ()) ? 6 : 12 ;
			    	final Composite fillComposite = (i != selectedCalculatedVertexIndex ()) ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected ;
			    	RvUtilJava2D.drawCircleVertex (calculatedVerticesInCommonSys.get (i), size, canvas, draw, getBasisColor (), colSelected, true, true, fillComposite) ;
			    	// draw distances between pair of vertices
                    if (!editContextManager.mouseIsDragged && ((i<calculatedVerticesInCommonSys.size()-1) || (calculatedVerticesInCommonSys.size()==4))) {
                        // The distance text is hidden while the mouse is dragged; the edge rule is
                        // the same as for mode 1 in the panel.
                        RvUtilJava2D.drawDistanceInfo (calculatedVerticesInCommonSys.get (i), calculatedVerticesInCommonSys.get ((i+1)%m_calculatedVertices.size ()), 0.01, Color.white, canvas, draw) ;
                    }
			    }
				
                if (!editContextManager.mouseIsDragged && (selectedVertexIndex () != -1)) {
                    RvUtilJava2D.drawCoordinatesInfo (getCopyVertexInCommonSystem (selectedVertexIndex ()), null, selectionManager.getCopyCurrentCoordinateSystem (), paramDraw2D (RvAppState.ElementStatus.SELECTED), canvas, draw) ;
				}
			}
		}

        // The base overlay is drawn last, above everything drawn here, on every path that gets
        // this far.
        drawBaseOverlay (canvas, draw) ;
	}
		
	@Deprecated
	@Override
	public void drawOverlay_controlPanel (final RvCanvas3D canvas, final Graphics2D draw, final int iSide, final int displayMode) {
		
	}
	
	/**
	 * Adds "SENS N" and "ALLOWS AUTODETECT" lines in the "TAG:: value" form that
	 * instantiateInnerFieldsWithThisDescription reads back; the flag is written as "1" or "0".
	 */
	@Override
	public List<String> getMyInnerDescription () {
		List<String> lines = super.getMyInnerDescription () ;
		lines.add (new StringBuilder ("SENS N:: ") .append (m_sensN) .toString ()) ;
		lines.add (new StringBuilder ("ALLOWS AUTODETECT:: ") .append (m_bAllowsAutodetect ? "1" : "0") .toString ()) ;
		return lines ;
	}
	
	@Override
	public void instantiateInnerFieldsWithThisDescription (final List<String> lines, final RvSiteStructure siteStructure) {
		super.instantiateInnerFieldsWithThisDescription (lines, siteStructure) ;
		m_bAllowsAutodetect = true ;
		for (final String line : lines) {
			// A line is split on "::", so "SENS N:: -1" gives tag "SENS N" and value -1 after
			// trimming; a line with no "::" or with more than one gets an empty value.
			final String[] tmpSplit = line.split ("::") ;
			final String tag = tmpSplit [0] ;
			final String dataStr = (tmpSplit.length == 2) ? tmpSplit [1] : "" ;
			
			switch (tag) {
				case "SENS N"	  			: { m_sensN 									 = Integer.parseInt (dataStr.trim ()) ; break ; }
				// Only a value of "1" sets the flag; any other value clears it, and a missing line
				// keeps the default true.
				case "ALLOWS AUTODETECT"	: { if (dataStr.trim ().equals ("1")) {
													m_bAllowsAutodetect = true ;
												} else {
													m_bAllowsAutodetect	= false ;
												}
												break ;
											}
			}
		} // foreach line
		
		
		// The order matters: calculateInnerFields reads the theoric frame, so the theoric data is
		// loaded first, and the fit data is parsed last.
		processTheoricData_DUM(null) ;
		calculateInnerFields () ;
		
		processFitAlgoData_DUM () ;
	}
	
	@Override
	public int classId() {
		return classId ;
	}

    /**
     * This method will be superceded if calculated data is available
     */
    @Override
    public double distanceToSigned_raw (final double x, final double y, final double z) {
        // Without real data, the distance is measured to the theoric rectangle when its calculator
        // is valid. When no valid calculator exists, positive infinity is returned, so the item
        // never counts as near any point.
        if (m_realDataAvailable) {
            return super.distanceToSigned_raw (x, y, z) ;
        } else if ((m_polyTheoParam != null) && m_polyTheoParam.isValid ()) {
            return m_polyTheoParam.distanceTo (x, y, z) ;
        }
        
        return Double.POSITIVE_INFINITY ;
    }
    
    /**
     * This method will be superceded if calculated data is available
     */
    @Override
    public RvBoundingBox getBoundingBox () {
        // The calculated box is used only when real data exists and corners are present; otherwise
        // the box is taken from the theoric corners.
        if (m_realDataAvailable && !RvUtil.isNullOrEmpty (m_calculatedVertices)) {
            return RvAlgoPolyline.getBoundingBox (m_calculatedVertices) ;
        }
        return RvAlgoPolyline.getBoundingBox (m_theoricRepresentation) ;
    }

    /**
     * Uses the theoric representation until calculated data is available.
     */
    @Override
    public List<Point3d> getUtilSurface (final Point3d eye) {
        if (m_realDataAvailable) {
            return super.getUtilSurface (eye) ;
        }
        // Before real data exists, the surface is the theoric corners copied into new
        // double-precision points.
        final ArrayList<Point3d> utilSurface = new ArrayList<> () ;
        for (final Point3f P : m_theoricRepresentation) {
            utilSurface.add (new Point3d (P)) ;
        }
        return utilSurface ;
    }

    @Override
    public boolean intersects_raw (final RvBoundingBox BB) {
        // Without real data, the test uses the theoric calculator, and the result is false when
        // that calculator is missing or invalid.
        return m_realDataAvailable
                    ? super.intersects_raw (BB)
                    : ((m_polyTheoParam != null) && m_polyTheoParam.isValid ())
                        ? m_polyTheoParam.intersectsBoundingBox (BB)
                        : false ;
    }

    /**
     * Returns the locators' name
     * */
    @Override
    public String sourceLocatorName () {
        // The first best visible locator name wins; failing that the theoric locator name is
        // returned, and failing both the empty string.
        return RvUtil.isNullOrEmpty (m_bestVisibleLocatorNames)
                ? (m_theoricSourceLocatorName != null)
                    ? m_theoricSourceLocatorName
                    : ""
                : m_bestVisibleLocatorNames.get (0) ;
    }

    @Override
    public int isAllCompliantOnlyMe_Default () {
        // The keys are checked in a fixed order and the first result other than 1 is returned at
        // once, so 1 is returned only when all ten checks return 1.
        int val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("POSITION_X")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("POSITION_Y")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("POSITION_Z")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("POSITION_U")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("POSITION_V")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("POSITION_N")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("POSITION_UV")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("ANGLE_UV")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("ANGLE_N")) ;
        if (val != 1) {
            return val ;
        }
        val = isCompliant (RvComplianceRequestDUS.askedComplianceKey ("SLOPE_AS_PLANNED")) ;
        if (val != 1) {
            return val ;
        }
        return 1 ;
    }
    
    @Override
    public @Reflect String type() {
        // Maps the two known families to short labels; any other family gets the parent's type.
        String detailedFamily = detailedFamily() ;
        switch(detailedFamily) {
            case "PLATINE ANCRAGE" : return "Platine" ;
            case "RAIL"            : return "Rail" ;
        }
        return super.type() ;
    }    

	@Override
	public @Reflect String getTranslatedName () {
		// Both "RAIL" and any family other than "PLATINE ANCRAGE" get the Rail translation.
		String detailedFamily = detailedFamily() ;
		switch(detailedFamily) {
			case "PLATINE ANCRAGE" : return RvTranslation.getString("ItemNames.ttc.Platine") ;
			case "RAIL"            : return RvTranslation.getString("ItemNames.ttc.Rail") ;
		}
		return RvTranslation.getString("ItemNames.ttc.Rail") ;
	}

    /**
     * Adds family-specific settings to the rectangle detection helper that the parent stores under
     * "HELPER"; the cast requires that entry to be an RvAlgoDetectionHelperRectangle2D.
     */
    @Override
    public RvConfigurationManager getDetectionEntryParameters (final String acquisitionKey, final RvConfigurationManager paramManager) {
        RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters (acquisitionKey, paramManager) ;
        
        final RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem ("HELPER") ;
            
        // Rails trust the theoric orientation, skip the precise altimetry refinement and use
        // histogram strategy 2, with smudging enabled only when detection uses an image.
        if (detailedFamily ().equals ("RAIL")) {
            helper.setEmbeddingAreaRatioU (RvDUS.embeddingAreaRatioU_rail) ; // usally square
            helper.setEmbeddingAreaRatioV (RvDUS.embeddingAreaRatioV_rail) ;
            helper.setInnerAreaRatioU     (RvDUS.innerAreaRatioU_rail) ; // usally square
            helper.setInnerAreaRatioV     (RvDUS.innerAreaRatioV_rail) ;
            helper.trustTheoricOrientation = true ;
            helper.refineAltimetryWithPrecision = false ;
            helper.planeSearchInHistogramStrategy = 2 ;
            helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD ;
            helper.bewareOfHolesWhenSmudging = true ;
            helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_platines : false ;
            helper.smudgeRange = RvDUS.smudgeRange_platines ;
            helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_platines ;
            helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_platines ;
        } else {
            // Plates start from the default embedding ratios, which may be enlarged below when
            // linked elements are found.
            helper.setInnerAreaRatioU (RvDUS.innerAreaRatioU_platine) ;
            helper.setInnerAreaRatioV (RvDUS.innerAreaRatioV_platine) ;
            helper.setEmbeddingAreaRatioU (RvDUS.embeddingAreaRatioU_platine) ;
            helper.setEmbeddingAreaRatioV (RvDUS.embeddingAreaRatioV_platine) ;
            boolean bHasCorrectlyLinkedPlatines = false ;
            final String metaElementId = (String)getMetadata("metaElementId") ;
            if (metaElementId != null) {
            	// All linked elements must be RvPlatineAncrageItem instances lying almost in this
            	// item's theoric plane, within RvDUS.cosAcceptableAngularDeviation and 0.05. The
            	// first element that fails stops the loop and keeps the default ratios.
            	final List<RvElementGCItem> linkedElements = RvDUS.getLinkedElements (metaElementId) ;
            	if (linkedElements != null) {
            		bHasCorrectlyLinkedPlatines = true ;
            		final RvCartesianSystem thisCartesian  = m_theoricCartesian ;
            		RvBoundingBox BBinCartesian = new RvBoundingBox (thisCartesian) ;
            		for (final RvElementGCItem elem : linkedElements) {
            			if (elem instanceof RvPlatineAncrageItem) {
            				if (elem == this) {
            					BBinCartesian.add (((RvPlatineAncrageItem)elem).getTheoricRepresentation ()) ;
            				} else {            					
            					final RvCartesianSystem cart = ((RvPlatineAncrageItem)elem).getTheoricCartesian () ;
            					// Every linked plate in the plane adds its theoric corners to a
            					// box measured in this item's theoric frame, so the box spans the
            					// whole group.
            					if (cart.isAlmostSimilarPlane (thisCartesian, RvDUS.cosAcceptableAngularDeviation, 0.05)) {
	            					BBinCartesian.add (((RvPlatineAncrageItem)elem).getTheoricRepresentation ()) ;
	            				} else {
	            					bHasCorrectlyLinkedPlatines = false ;
	            					break ;
	            				}
            				}
            			} else {
            				bHasCorrectlyLinkedPlatines = false ;
            				break ;
            			}
            		} // elem
            		if (bHasCorrectlyLinkedPlatines && BBinCartesian.isValid ()) {
            			bHasCorrectlyLinkedPlatines = true ;
            			// The embedding ratio is twice the group span divided by the item's own
            			// side, but never below the default; a span of 1.2 along U with U = 0.3
            			// gives 2.4 / 0.3 = 8.
            			final double envergureU = 2.0 * BBinCartesian.lengthX() ; // NOTE: lengthX(). The cartesian extent must be as big as the max extent of the platines (horizontally)
            			final double envergureV = 2.0 * BBinCartesian.lengthY() ;
            			helper.setEmbeddingAreaRatioU (Math.max (envergureU / m_theoricLengthU, RvDUS.embeddingAreaRatioU_platine)) ;
				        helper.setEmbeddingAreaRatioV (Math.max (envergureV / m_theoricLengthV, RvDUS.embeddingAreaRatioV_platine)) ;
            		} else {
            			bHasCorrectlyLinkedPlatines = false ;
            		}
            	} // there are linked elements
            } // metadaElementId is defined            
            // Plates then drop the minimum bounding rectangle size, do not trust the theoric
            // orientation, refine altimetry precisely and use histogram strategy 3.
            helper.boundingRectangleMinSize = 0.0 ;
			helper.trustTheoricOrientation = false ;
            helper.refineAltimetryWithPrecision = true ;
            helper.planeSearchInHistogramStrategy = 3 ;
            helper.pointQuality = RvDepthBuffer.DepthBufferPointQuality.STANDARD ;
            helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_rails : false ;
            helper.smudgeRange = RvDUS.smudgeRange_rails ;
            helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_rails ;
            helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_rails ;
        }
        
        return detectionEntryParamManager ;
    }

	/**
	 * Creates calculated corners that match the plan exactly, taken from the theoric bounding
	 * frame, so the item has real data before any detection. Returns false when the theoric
	 * representation lacks four corners or no bounding frame exists.
	 */
	@Override
	public boolean initializeRealStructureFromTheoric_DUM () {
		/**
		 * NB: this implementation must be identical to the implementation of setCalculatedData ()
		 */
		if (m_theoricRepresentation.size () != 4) {
			return false ;
		}
		
		final RvCartesianSystem theoCartesian = theoricBoundingCartesian () ;
		if (theoCartesian == null) {
			return false ;
		}
		
		final double theoricLengthU 		= theoricLengthU () ;
        final double theoricLengthV 		= theoricLengthV () ;
        // The corner matching below follows the same steps as setCalculatedData_DUM: four shifts
        // for a square, shifts 0 and 2 otherwise.
        final List<Point3f> poly = theoCartesian.getRectangle (0, 0, 0, theoricLengthU (), theoricLengthV ()) ;
		
		// Try to match the theoric knots to the calculated ones
        int bestStartIndex = 0 ;
        if (theoricLengthU == theoricLengthV) {
            final double[] moindresCarres = new double[4] ;
            for (int startIndex = 0 ; startIndex < 4 ; startIndex ++) {
                moindresCarres [startIndex] = 0 ;
                for (int j = 0 ; j < 4 ; j ++) {
                    final Point3f Pcalc = poly.get ((j + startIndex) % 4) ;
                    final double     d  = RvUtilGeom.distance (Pcalc, m_theoricRepresentation.get (j)) ;
                    moindresCarres [startIndex] += d * d ;
                }
                moindresCarres [startIndex] /= 4.0 ;
            }
             
            bestStartIndex = 0 ;
            double leastSquareVal = moindresCarres [bestStartIndex] ;
            for (int startIndex = 1 ; startIndex < 4 ; startIndex ++) {
                if (moindresCarres [startIndex] < leastSquareVal) {
                    bestStartIndex = startIndex ;
                    leastSquareVal = moindresCarres [startIndex] ;
                }
            }
        }
        else {
            final double[] moindresCarres = new double[2] ;
            for (int startIndex = 0 ; startIndex < 2 ; startIndex ++) {
                moindresCarres [startIndex] = 0 ;
                for (int j = 0 ; j < 4 ; j ++) {
                    final Point3f Pcalc = poly.get ((j + 2 * startIndex) % 4) ;
                    final double     d  = RvUtilGeom.distance (Pcalc, m_theoricRepresentation.get (j)) ;
                    moindresCarres [startIndex] += d * d ;
                }
                
                moindresCarres [startIndex] /= 4.0 ;
            }
            
            bestStartIndex = 0 ;
            if (moindresCarres [1] < moindresCarres [0]) {
                bestStartIndex = 2 ;
            }
        }
         
        m_calculatedVertices = new ArrayList<> () ;
        for (int i = 0 ; i < 4 ; i ++) {
            m_calculatedVertices.add (poly.get ((i + bestStartIndex) % 4)) ;
        }
        m_sensN = 1 ;
        // Here the real-data flag is set before calculateInnerFields runs, whereas
        // setCalculatedData_DUM sets it afterwards.
        m_realDataAvailable = true ;
        calculateInnerFields () ;
        m_nbClicks          = nbClicksNeededForCreation ;
        setFullyCreated (true) ;
		return true ;
	}
	
	/**
	 * Returns -1 when no calculated corners exist; otherwise the edge closest to the mouse, taken
	 * as a closed polygon in the common coordinate system, within the pixel threshold.
	 */
	@Override
    public int getHoveredEdgeIndex (final int mouseX, final int mouseY, final RvCanvas3D canvas,
    									final Point3d eye, final double distanceThresholdPix) {
		if (RvUtil.isNullOrEmpty (m_calculatedVertices)) {
			return -1 ;
		}

		final List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem (m_calculatedVertices) ;

		final int res = RvCanvas3DHelper.getHoveredEdgeIndex (mouseX, mouseY, calculatedVerticesInCommonSys, null,
		                                                      true, canvas, distanceThresholdPix) ;
		
		return res ;
	}
	
	/**
	 * Returns -1 when no calculated corners exist; otherwise the corner closest to the mouse in
	 * the common coordinate system, within the pixel threshold.
	 */
	@Override
    public int getHoveredVertexIndex (final int mouseX, final int mouseY, final RvCanvas3D canvas,
											final Point3d eye, final double distanceThresholdPix) {
		if (RvUtil.isNullOrEmpty (m_calculatedVertices)) {
			return -1 ;
		} else {
			final List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem (m_calculatedVertices) ;
		    final int hoveredCalculatedVertexIndex
		                    = RvCanvas3DHelper.getHoveredVertexIndex (mouseX, mouseY, calculatedVerticesInCommonSys, null,
		                                                              canvas, distanceThresholdPix) ;
		    return hoveredCalculatedVertexIndex ;
		}
	}

	@Override
	public RvConfigurationManager getCurrentProperties () {
		final RvConfigurationManager currProp = super.getCurrentProperties() ;
		
		if( m_calculatedVertices == null)
			return currProp ;
		
		// Stores a copy of every corner under "PIVOT VERTICES" as the fixed starting pose that
		// moveLive transforms; without calculated corners the key is not added.
		final List<Point3f> pivotVertices = new ArrayList<>() ;
		for( int i = 0 ; i < m_calculatedVertices.size() ; i++ ) {
			pivotVertices.add( new Point3f( calculatedVertex(i) )) ;
		}
		currProp.setConfigurationItem( "PIVOT VERTICES", pivotVertices ) ;
		return currProp ;
	}
	
	/**
	 * Each call places the corners at the delta transform of the stored pivot copies, not of their
	 * current positions, so deltas do not accumulate. A translation of 0.1 followed by one of 0.2
	 * leaves the corners 0.2 from the pivot, not 0.3.
	 */
	@Override
	public void moveLive( RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta ) {
		if( ( mtxDelta != null ) && ( params != null ) ) {
			// The pivot list must hold at least as many points as there are calculated corners,
			// and it is read by index.
			final List<Point3f> pivotVertices = (List<Point3f>) params.getReferencePropertyField("PIVOT VERTICES") ;
	        if( pivotVertices== null)
	        	return ;
	        
	        for( int i = 0 ; i < m_calculatedVertices.size() ; i++ ) {
	        	final Point3f pivotVertexPosition = pivotVertices.get(i) ;
	            final Point3f pivotVertexPositionModified = new Point3f(pivotVertexPosition) ;
	    
				// The transform is applied to a fresh copy, so the pivot list stays unchanged for
				// the next call.
				mtxDelta.transform( pivotVertexPositionModified ) ;
				// The corner objects are updated in place, so every holder of the corner list sees
				// the new positions.
				m_calculatedVertices.get(i).set( pivotVertexPositionModified ) ;

	        }
	        makeShapeObsolete();
	        calculateInnerFields();
	        removeFitAlgoData_DUM() ;
		}
	}
	
	/**
	 * Writes m_sensN as an int and then the autodetect flag as a boolean, after the parent's data;
	 * readBinarySpecificData must read them in the same order. A write error is logged and not
	 * rethrown.
	 */
	@Override
	public void writeBinarySpecificData (@NotNull final WriteBinaryParameters params) {
	    super.writeBinarySpecificData (params) ;
	    try {
            params.getDataOut ().writeInt (m_sensN) ;
            params.getDataOut ().writeBoolean (m_bAllowsAutodetect) ;
	    } 
	    catch (Exception e) {
            Rvlog.logger.error (Rvlog.toString(e)) ;
	    }
	}

    /**
     * Every version identifier takes the default branch, and a null identifier is treated as
     * "V1.0". After the two fields are read, the theoric data, inner fields and fit data are
     * rebuilt in the same order as after a text description.
     */
    @Override
    public boolean readBinarySpecificData (final DataInputStream dis, final String versionId, final String format) {
        super.readBinarySpecificData (dis, versionId, format) ;
        String safeVersionId = (versionId != null) ? versionId : "V1.0" ;
        switch (safeVersionId.trim ().toLowerCase ()) {
            default: {
                try {
                    m_sensN            = dis.readInt () ;
                    m_bAllowsAutodetect = dis.readBoolean () ;
                    
                    processTheoricData_DUM(null) ;
                    calculateInnerFields () ;
                    
                    processFitAlgoData_DUM () ;
                    
                    return true ;
                } 
                catch (Exception e) {
                    Rvlog.logger.debug (Rvlog.toString(e)) ;
                    // A read failure is logged at debug level and reported as false, and the
                    // derived fields are not rebuilt.
                    return false ;
                } // catch
            }
        } // switch
    }
    
	/**
	 * Adds column titles for the centre, the three axes and the three sizes; the keys match those
	 * filled by getValuesAsMapStrings.
	 */
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty,String> vHeaders = super.getHeadersCSV();
		
		vHeaders.put( RvDEItem.ItemProperty.CENTER_X, "center.x" );
		vHeaders.put( RvDEItem.ItemProperty.CENTER_Y, "center.y" );
		vHeaders.put( RvDEItem.ItemProperty.CENTER_Z, "center.z" );
		
		vHeaders.put( PlateProperty.DIR_X_X, "DirX.x"   );
		vHeaders.put( PlateProperty.DIR_X_Y, "DirX.y"   );
		vHeaders.put( PlateProperty.DIR_X_Z, "DirX.z"   );
		
		vHeaders.put( PlateProperty.DIR_Y_X, "DirY.x"   );
		vHeaders.put( PlateProperty.DIR_Y_Y, "DirY.y"   );
		vHeaders.put( PlateProperty.DIR_Y_Z, "DirY.z"   );
		
		vHeaders.put( PlateProperty.DIR_Z_X, "DirZ.x"   );
		vHeaders.put( PlateProperty.DIR_Z_Y, "DirZ.y"   );
		vHeaders.put( PlateProperty.DIR_Z_Z, "DirZ.z"   );
		
		vHeaders.put( PlateProperty.WIDTH, "Width"   );
		vHeaders.put( PlateProperty.DEPTH, "Depth"   );
		vHeaders.put( PlateProperty.HEIGHT, "Height"   );
		
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty,String> vValues = super.getValuesAsMapStrings();
		
	    // The centre, axes and sizes are exported only when this calculated frame exists, so
	    // without it these columns stay absent from the value map.
	    final RvCartesianSystem cartesian = getCalculatedCartesian( 1 );
	    
	    if (cartesian != null) {
    		final Point3f center = cartesian.origin();
    		// The centre and each axis are converted into the project's native system before they
    		// are formatted.
    		final Point3d centerReal   = getRelatedProject().getCopyDataToNatif( center, true);
    		
    	    final Vector3f dirX = cartesian.axisX();
    	    final Vector3f dirY = cartesian.axisY();		
    	    final Vector3f dirZ = cartesian.axisZ();
    	    
    		final Vector3d dirRealX   = getRelatedProject().getCopyDataToNatif( dirX, true);
    		final Vector3d dirRealY   = getRelatedProject().getCopyDataToNatif( dirY, true);
    		final Vector3d dirRealZ   = getRelatedProject().getCopyDataToNatif( dirZ, true);
    	    
        	RvUtilFormat.addStringMapExport( RvDEItem.ItemProperty.CENTER_X, centerReal.x, vValues);
        	RvUtilFormat.addStringMapExport( RvDEItem.ItemProperty.CENTER_Y, centerReal.y, vValues);
        	RvUtilFormat.addStringMapExport( RvDEItem.ItemProperty.CENTER_Z, centerReal.z, vValues);
    		
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_X_X, dirRealX.x, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_X_Y, dirRealX.y, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_X_Z, dirRealX.z, vValues);
    		
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_Y_X, dirRealY.x, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_Y_Y, dirRealY.y, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_Y_Z, dirRealY.z, vValues);
    		
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_Z_X, dirRealZ.x, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_Z_Y, dirRealZ.y, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.DIR_Z_Z, dirRealZ.z, vValues);
    		
    		// WIDTH takes the theoric U length, HEIGHT the V length and DEPTH the N length, not
    		// measured sizes.
    		RvUtilFormat.addStringMapExport( PlateProperty.WIDTH, m_theoricLengthU, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.HEIGHT, m_theoricLengthV, vValues);
    		RvUtilFormat.addStringMapExport( PlateProperty.DEPTH, m_theoricLengthN, vValues);
	    }
	    
		return vValues;
	}

	/**
	 * Refines the calculated rectangle against the first bounding point image. It applies only to
	 * the two known families and needs real data, a calculated frame, a bounding rectangle manager
	 * and a loadable image; otherwise it returns false with no change.
	 */
	@Override
	public boolean fitToPointCloud() {
		final String detailedFamily = detailedFamily() ;
		if (("PLATINE ANCRAGE".equals(detailedFamily)==false) && ("RAIL".equals(detailedFamily)==false)) {
			return false ;
		}
		
		if (realDataAvailable() == false) {
            return false ;
        }
		if (m_calculatedCartesian == null) {
			return false ;
		}
        final RvBoundingRectangleManager mgrBR = getBoundingRectangleManager () ;
        if (mgrBR == null) {
            return false ;
        }
        final RvCartesianSystem theoBoundingCartesian = theoricBoundingCartesian () ;
        
        final ImageResource pointRes = getBoundingPointResource (0) ;
        final BufferedImage boundingPointBuffer = pointRes.tryToLoadNow () ;
		if (boundingPointBuffer == null) {
		    return false ;
		}
		
		final int buffW = boundingPointBuffer.getWidth() ;
		// Buffer precision is the bounding rectangle's U length per pixel column; a U length of
		// 2.0 over a 400-pixel-wide image gives 0.005 per pixel.
		final double precisionBuffer = mgrBR.boundingRectangleLengthU / buffW ;
		final boolean bSomethingWasDone = fitRectangleToPointCloud (boundingPointBuffer, precisionBuffer, theoBoundingCartesian, m_calculatedCartesian,
	                                                                m_calculatedVertices, m_theoricLengthU, m_theoricLengthV, detailedFamily) ;
        if (bSomethingWasDone == false) {
            return false ;
        }
        
        // update the MBR of the automatic detection with the refined position
        if ((m_fitAlgo_MBR != null) && (m_fitAlgoDataManager != null) && (realDataCreationMode () == 1)) {
            // Only items created from detection (realDataCreationMode() 1) that hold an MBR and
            // fit data move the MBR onto the refined centre and normal.
            final Point3d affinedCenter        = m_calculatedCartesian.getOrigin () ;
            final Vector3d newNormal           = m_calculatedCartesian.axisZ_double () ;
            final Vector3d projectionNormal    = theoBoundingCartesian.axisZ_double () ;
            // The MBR is copied into float points because affineRectangle works on a Point3f list
            // and changes it in place.
            final List<Point3f> fitAlgo_MBR       = new ArrayList<> () ;
            for (final Point3d P : m_fitAlgo_MBR) {
                fitAlgo_MBR.add (new Point3f (P)) ;
            }
            RvAlgoDetectionHelperRectangle2D.affineRectangle (newNormal, affinedCenter, projectionNormal, fitAlgo_MBR, m_fitAlgo_MBR_lengthU, m_fitAlgo_MBR_lengthV) ;
            // update
            m_fitAlgo_MBR.clear () ;
            for (final Point3f P : fitAlgo_MBR) {
                m_fitAlgo_MBR.add (new Point3d (P)) ;
            }
            // update
            final double precision = 1000.0 ;
            // The corners are written back in the stored layout (-x, z, y), separated by single
            // spaces, so processFitAlgoData_DUM can parse the string again.
            String str = "" ;
            for (final Point3d P : m_fitAlgo_MBR) {
                // round to have at most 3 numbers after the comma
                final double x = Math.round (P.x * precision) / precision ;
                final double y = Math.round (P.y * precision) / precision ;
                final double z = Math.round (P.z * precision) / precision ;
                final String strP = new StringBuilder ("").append (-x) .append (" ") .append (z) .append (" ") .append (y).toString () ;
                if (str.equals ("")) {
                    str = strP ;
                } else {
                    str += new StringBuilder (" ") .append (strP) .toString () ;
                }
            } // points
            m_fitAlgoDataManager.setConfigurationItem ("MBR", str) ;
            // Reparsing refreshes the MBR lengths and frame from the rewritten string.
            processFitAlgoData_DUM() ;
        } // metadata
        // Whether or not the MBR was updated, the shape is marked for rebuilding and the inner
        // fields are recomputed from the refined corners.
        makeShapeObsolete () ;
        calculateInnerFields () ;
		return true ;
	}

	/**
	 * Sets the allowed bounding size ranges by family and hands the refinement to the detection
	 * helper. It returns false when any frame, the corner list or the image is null, and also when
	 * a plate side is shorter than twice the plate border.
	 */
	private static boolean fitRectangleToPointCloud (final BufferedImage boundingPointBuffer, final double precisionBuffer,
	                                                 final RvCartesianSystem boundingCartesian, final RvCartesianSystem rectangleCartesianToRefine,
	                                                 final List<Point3f> rectangleVerticesToRefine,
	                                                 final double lU, final double lV, final String rectangleFamily) {
	    if ((rectangleCartesianToRefine == null)  ||
            (boundingCartesian == null)           ||
            (rectangleVerticesToRefine == null)   ||
            (boundingPointBuffer == null)) {
	        return false ;
	    }
	    
	    Point2d insideThisCenteredRange = null ;
	    Point2d outsideThisCenteredRange = null ;
	    // Rails require a box of at least half the side plus the border and allow at most that
	    // plus the outer band, both per axis.
	    if ("RAIL".equals (rectangleFamily)) {
	        insideThisCenteredRange  = new Point2d (0.5 * lU + RvDUS.fitToPointCloudBorderSize_rail + RvDUS.fitToPointCloudBandeExterne_rail, // maximum bb size authorized
	                                                0.5 * lV + RvDUS.fitToPointCloudBorderSize_rail + RvDUS.fitToPointCloudBandeExterne_rail) ;
	        outsideThisCenteredRange = new Point2d (0.5 * lU + RvDUS.fitToPointCloudBorderSize_rail, // minimum bb size required
	                                                0.5 * lV + RvDUS.fitToPointCloudBorderSize_rail) ;
	    }
	    else {
	        // A plate with U 0.3 and a border of 0.02 passes this check and gets a maximum
	        // half-size of 0.15 - 0.02 = 0.13 along U.
	        if (lU < (2.0 * RvDUS.fitToPointCloudBorderSize_platine)) {
	            return false ;
	        }
	        if (lV < (2 * RvDUS.fitToPointCloudBorderSize_platine)) {
                return false ;
            }
	        insideThisCenteredRange  = new Point2d (0.5 * lU - RvDUS.fitToPointCloudBorderSize_platine, // maximum bb size authorized
	                                                0.5 * lV - RvDUS.fitToPointCloudBorderSize_platine) ;
	        outsideThisCenteredRange = null ; // don't require a minimum bb for the platines
	    }
	    return RvAlgoDetectionHelperRectangle2D.fitRectangleToPointCloud (boundingPointBuffer, precisionBuffer,
                                                                          boundingCartesian, RvDUS.fitToPointCloudEcartZAccepte,
                                                                          rectangleCartesianToRefine,
                                                                          rectangleVerticesToRefine, lU, lV,
                                                                          insideThisCenteredRange, outsideThisCenteredRange) ;
	}

    @Deprecated
    @Override
    public String getEnhancedDetailedFamily () {
    	String familyToConsiderFinally = detailedFamily () ;
    	// A rail is reported as "COUPLE RAIL" when RvDUS finds a coupled element for it; every
    	// other family is returned unchanged.
    	if ("RAIL".equals (familyToConsiderFinally) && (RvDUS.getCoupledElement (this) != null)) {
            familyToConsiderFinally = "COUPLE RAIL" ;
        }
        return familyToConsiderFinally ;
    }

    @Override
    public String getStructuralType () {
        final String enhancedDetailedFamilyToConsider = getEnhancedDetailedFamily () ;
        switch(enhancedDetailedFamilyToConsider) {
	        case "PLATINE ANCRAGE" : {
	        	String str = "" ;
	        	// Square plates give "P" followed by the side in millimetres, so 0.25 by 0.25
	        	// gives "P250"; other plates give "FV" and the shorter side, so 0.3 by 0.2 gives
	        	// "FV200". The int cast truncates, so a product just below a whole number drops by
	        	// one.
	        	if (m_theoricLengthU == m_theoricLengthV) {
	        		final int val = (int)Math.max (m_theoricLengthU*1000.0, m_theoricLengthV*1000.0) ;
	        		str = new StringBuilder ("P") .append (String.valueOf (val)) .toString () ;
	        	} else {
	        		final int val = (int)Math.min (m_theoricLengthU*1000.0, m_theoricLengthV*1000.0) ;
	        		str = new StringBuilder ("FV") .append (String.valueOf (val)) .toString () ;
	        	}
	        	return str ;
	        }
	        // Single rails and coupled rails get fixed labels; any other enhanced family gives the
	        // empty string.
	        case "RAIL" : return "SINGLE CHANNEL" ;
	        case "COUPLE RAIL" : return "ASSOCIATED CHANNEL" ;
        }
        return "" ;
    }

    @Override
    public String getStructuralPosition () {
        // Only the y component of the theoric normal is tested: above 0.9999 gives "FLOOR", below
        // -0.9999 gives "CEILING", and anything in between "WALL". A missing axis gives the empty
        // string.
        final Vector3d n = getTheoricAxisZ () ;
        if (n == null) {
            return "" ;
        }
        if (n.y > 0.9999) {
            return "FLOOR" ;
        }
        if (n.y < -0.9999) {
            return "CEILING" ;
        }
        return "WALL" ;
    }
    
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // The plate properties are appended after all of the parent's properties.
        return Stream.concat(
            super.getAllPropertiesStream(),
        	Stream.of(PlateProperty.values()) );
    }
    
    @Override
    public Object getValue( IProperty prop ) {
        // Non-plate properties go to the parent. Every plate property, named or not, reaches the
        // default branch, which logs the property and leads to a null return.
        final PlateProperty propPlate = prop.as(PlateProperty.class);
        if (propPlate == null)
            return super.getValue( prop );

switch( propPlate ) {
        case DIR_X_X:
        case DIR_X_Y:
        case DIR_X_Z:
        case DIR_Y_X:
        case DIR_Y_Y:
        case DIR_Y_Z:
        case DIR_Z_X:
        case DIR_Z_Y:
        case DIR_Z_Z:
        case WIDTH:
        case DEPTH:
        case HEIGHT:
        default: 
            Rvlog.logger.error( "Unhandled "+getClass().getSimpleName() +".getValue("+ prop +")" );
}

        return null;
    }
    
    @Override
    public boolean setValueDirect( IProperty prop, Object newValue, boolean bFireEvents ) {
        // Non-plate properties go to the parent; each plate property is logged, and false is
        // returned without any value being stored.
        final PlateProperty propPlate = prop.as(PlateProperty.class);
        if (propPlate == null)
            return super.setValueDirect( prop, newValue, bFireEvents );
        
switch( propPlate ) {
        case DIR_X_X:
	    case DIR_X_Y:
	    case DIR_X_Z:
	    case DIR_Y_X:
	    case DIR_Y_Y:
	    case DIR_Y_Z:
	    case DIR_Z_X:
	    case DIR_Z_Y:
	    case DIR_Z_Z:
	    default:
	    	Rvlog.logger.error("Unhandled "+ getClass().getSimpleName() +".setValue("+ prop +")");
	}
        return false;
    }
    
    @Override
    public List<Pair<String, String>> getExportProperties(String stype)
    {		
    	final List<Pair<String, String>> properties = new ArrayList<Pair<String, String>>();
    	
    	// The rows come in a fixed order: reference, the two metadata keys, status and comments,
    	// then the family-specific rows.
    	properties.add(new Pair<String, String>("ECS code", getUniqueReference()));
		
    	List<String> metadataKeys = new ArrayList<>();
    	
    	metadataKeys.add("GType");
    	metadataKeys.add("Information Source");
    	
        for(String key : metadataKeys)
        {
        	// A missing metadata value is exported as an empty string, so both metadata rows are
        	// always present.
        	String val = getStringMetadata(key);
        	properties.add(new Pair<String, String>(key, val != null ? val : ""));
        }
    		
    	properties.add(new Pair<String, String>("Status", getUniqueRefWorkflowStatus()));
    	properties.add(new Pair<String, String>("Comments", getUniqueRefComments()));

    	String dimensionsAsNormalizedInfoMilli = "";
    	    	
    	switch(detailedFamily())
    	{
	    	case "PLATINE ANCRAGE":
	    	{		    		
	    		// Plate dimensions are whole millimetres joined by "x", so 0.3 by 0.2 gives
	    		// "300x200", followed by the conformance and deviation rows.
	    		dimensionsAsNormalizedInfoMilli = new StringBuilder( String.valueOf( (int)( 1000.0 *m_theoricLengthU) )).append( "x" ).append( (int)( 1000.0 *m_theoricLengthV) ).toString();
	    		properties.add(new Pair<String, String>("Dimension", dimensionsAsNormalizedInfoMilli));
	    	    			
	    		properties.add(new Pair<String, String>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING" )));
	    		
	    		properties.add(new Pair<String, String>("D: X (mm)",getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
		    	properties.add(new Pair<String, String>("D: Y (mm)",getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
		    	properties.add(new Pair<String, String>("D: Z (mm)",getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
		    	 		    	
		    	properties.add(new Pair<String, String>("D: U (mm)",getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
		    	properties.add(new Pair<String, String>("D: V (mm)",getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
		    	properties.add(new Pair<String, String>("D: N (mm)",getStringUniqueRefDACNoUnit("ASK_D_N_MILLI")));
		    	
		    	properties.add(new Pair<String, String>("D: L DIR (deg)",getStringUniqueRefDACNoUnit("ASK_ANGLE_UV")));
		    	
		    	properties.add(new Pair<String, String>("Slope U (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_U_AS_PLANNED_MILLI")));
		    	properties.add(new Pair<String, String>("Slope V (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_V_AS_PLANNED_MILLI")));
		    	break;
	    	}
	    	case "RAIL":
	    	{
	    		// Rail dimensions add the VInt length as a third field, for example "300x200x150",
	    		// followed by the deviation rows and the rail-specific spacing rows.
	    		dimensionsAsNormalizedInfoMilli = new StringBuilder( String.valueOf( (int)( 1000.0 *m_theoricLengthU) )).append( "x" ).append( (int)( 1000.0 *m_theoricLengthV) ).append( "x" ).append( (int)( 1000.0 *m_theoricLengthVInt) ).toString();
	    		properties.add(new Pair<String, String>("Dimension", dimensionsAsNormalizedInfoMilli));
	    		
	    		properties.add(new Pair<String, String>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING" )));
	    		
	    		properties.add(new Pair<String, String>("D: X (mm)",getStringUniqueRefDACNoUnit("ASK_D_X_MILLI") ));
		    	properties.add(new Pair<String, String>("D: Y (mm)",getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
		    	properties.add(new Pair<String, String>("D: Z (mm)",getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
		    	properties.add(new Pair<String, String>("DR: X (mm)",getStringUniqueRefDACNoUnit("ASK_DR_X_MILLI")));
		    	properties.add(new Pair<String, String>("DR: Y (mm)",getStringUniqueRefDACNoUnit("ASK_DR_Y_MILLI")));
		    	properties.add(new Pair<String, String>("DR: Z (mm)",getStringUniqueRefDACNoUnit("ASK_DR_Z_MILLI")));
		    	
		    	properties.add(new Pair<String, String>("D: U (mm)",getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
		    	properties.add(new Pair<String, String>("D: V (mm)",getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
		    	properties.add(new Pair<String, String>("DR: U (mm)",getStringUniqueRefDACNoUnit("ASK_DR_U_MILLI")));
		    	properties.add(new Pair<String, String>("DR: V (mm)",getStringUniqueRefDACNoUnit("ASK_DR_V_MILLI")));
		    	
		    	properties.add(new Pair<String, String>("D: Rail Rot (mm)",getStringUniqueRefDACNoUnit("ASK_MISALIGNMENT_MILLI")));
		    	properties.add(new Pair<String, String>("D: DbC (mm)",getStringUniqueRefDACNoUnit("ASK_OFFSET_SPACING_P_MILLI")));
		    	properties.add(new Pair<String, String>("DR: DbC (mm)",getStringUniqueRefDACNoUnit("ASK_OFFSET_SPACING_RP_MILLI")));
	    		break;
	    	}
    		default:
    		{
    	    	// For any other family the dimension row is still added, with an empty value.
    	    	properties.add(new Pair<String, String>("Dimension", dimensionsAsNormalizedInfoMilli));
    	    	
    	    	properties.add(new Pair<String, String>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING" )));
    	    	
    			break;
    		}
    	}
    	
    	return properties;    	
    }


	/**
	 * Plate-specific properties exposed through getAllPropertiesStream and used as CSV keys; every
	 * constant carries TypeField.LENGTH.
	 */
	public static enum PlateProperty implements IProperty 
	{
		DIR_X_X( TypeField.LENGTH ),
		DIR_X_Y( TypeField.LENGTH ),
		DIR_X_Z( TypeField.LENGTH ),
		
		DIR_Y_X( TypeField.LENGTH ),
		DIR_Y_Y( TypeField.LENGTH ),
		DIR_Y_Z( TypeField.LENGTH ),
		
		DIR_Z_X( TypeField.LENGTH ),
		DIR_Z_Y( TypeField.LENGTH ),
		DIR_Z_Z( TypeField.LENGTH ),
		
		WIDTH( TypeField.LENGTH ),
		DEPTH( TypeField.LENGTH ),
		HEIGHT( TypeField.LENGTH ),
		
		;
		
		private TypeField m_typeField;
		PlateProperty(final TypeField typeField) {
			m_typeField=typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	
}
