package orys.object;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemHelper;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import org.jogamp.java3d.BranchGroup;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;
import tuples.Points;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;

/**
 * Hole element that keeps computed geometry for both sides and draws it. Side 1 is front and side
 * 2 is back throughout; display mode 2 shows both sides together.
 */
public class RvHoleItem extends RvElementGCItem{

	
	/**
	 * Hole type 1 draws the vertex polygon with edge lengths; any other type shows a diameter
	 * label at the centre instead. Type 2 also draws its last vertex as a square.
	 */
	private int m_holeType=1;
	private String m_srcLocatorNameFront = null;												// Source locator name for the front side
	private String m_srcLocatorNameBack = null;													// Source locator name for the back side
	private ArrayList<String> m_bestVisibleLocatorNamesFront = null;								// List of locators names best visible for the side a
	private ArrayList<String> m_bestVisibleLocatorNamesBack = null;									// List of locators names best visible for the side b
	
	private boolean m_bClashDetectionProcessed=false;
	// Number of clash points inside
	private int m_nbClashPointsInside=0;
	
	/**
	 * The side lists start empty rather than null, so the description loops and the opposite-side
	 * loops can iterate them without a null check.
	 */
	private List<Points.Point3f> m_calculatedVerticesFront=new ArrayList<Points.Point3f>();					// Calculated vertices points for the side A 
	private List<Points.Point3f> m_calculatedVerticesBack=new ArrayList<Points.Point3f>();							// Calculated vertices points for the side B
	private List<Points.Point3f> m_calculatedCircleFront=new ArrayList<Points.Point3f>();						// Calculated vertices points for the side A  in case of Circle type hole
	private List<Points.Point3f> m_calculatedCircleBack=new ArrayList<Points.Point3f>();						// Calculated vertices points for the side B in case of Circle type hole
	private List<Points.Point3f> m_theoricCircleFront = new ArrayList<Points.Point3f>();						// CAD contour, side A
	private List<Points.Point3f> m_theoricCircleBack = new ArrayList<Points.Point3f>();							// CAD contour, side B
	/**
	 * Centres stay null until computed, and the diameter label is skipped while a side's centre is
	 * null.
	 */
	private Points.Point3f m_calculatedCenterFront=null;												// Calculated Center point for the side A  in case of Circle type hole
	private Points.Point3f m_calculatedCenterBack=null;													// Calculated Center point for the side B  in case of Circle type hole
	private double m_calculatedRadiusFront=0.;													// Calculated Radius for the side A  in case of Circle type hole
	private double m_calculatedRadiusBack=0.;														// Calculated Radius for the side B  in case of Circle type hole
	private int m_pivotSideUsedForCreation=1;
	private int m_sensN=1;

	/**
	 * Builds the line geometry for one side into bg. iSide must be 1 or 2; any other value leaves
	 * every side list null, so nothing side-specific is drawn. canvas must not be null, since its
	 * panel is read further down without a guard.
	 */
	public void addShapeManager_controlPanel_Fourreau(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {
		RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
    	if ((canvas != null) && (canvas.panel() != null)) {
    		drawingType = canvas.panel().frameType();
    	}

    	// Calculated contours use the non-compliant style unless the compliance check returns
    	// exactly 1. Mode 2 checks the whole item; other modes check only iSide.
    	String paramDrawStyle="CALCULATED NOT COMPLIANT";

		switch (displayMode) {
			case 2:
				if(isAllCompliant()==1)
					paramDrawStyle="CALCULATED COMPLIANT";
				break;
			default:
				if(isAllCompliant(iSide)==1)
					paramDrawStyle="CALCULATED COMPLIANT";
				break;
		}
		
		String drawStyle="THEORIC CONTOUR";
		
		boolean bOnlyIfSelectedOrHovered=false;
		
		boolean isSelected = this.isSelected();
		boolean isHovered = this.isHovered();
		
		// Selection or hover changes the theoretic contour style and passes the
		// only-if-selected-or-hovered flag to the helper. Calculated contours always pass false
		// for that flag.
		if(isSelected||isHovered){
			drawStyle="THEORIC CONTOUR+SELECTED";
			bOnlyIfSelectedOrHovered=true;
		}

		List<Points.Point3f> theoricCircle = null;
		List<Points.Point3f> calculatedCircle = null;
		List<Points.Point3f> calculatedVertices =null;
		Points.Point3f calculatedCenter = null;

		List<Points.Point3f> calculatedCircleOpposite = null;
		List<Points.Point3f> calculatedVerticesOpposite =null;
		Points.Point3f calculatedCenterOpposite = null;
	      		
		switch (iSide) {
			case 1:
		      	theoricCircle = m_theoricCircleFront;
				calculatedCircle = m_calculatedCircleFront;
				calculatedVertices = m_calculatedVerticesFront;
				calculatedCenter = m_calculatedCenterFront;

				calculatedCircleOpposite = m_calculatedCircleBack;
				calculatedVerticesOpposite = m_calculatedVerticesBack;
				calculatedCenterOpposite = m_calculatedCenterBack;
				break;
			case 2:
		      	theoricCircle = m_theoricCircleBack;
				calculatedCircle = m_calculatedCircleBack;
				calculatedVertices = m_calculatedVerticesBack;
				calculatedCenter = m_calculatedCenterBack;

				calculatedCircleOpposite = m_calculatedCircleFront;
				calculatedVerticesOpposite = m_calculatedVerticesFront;
				calculatedCenterOpposite = m_calculatedCenterFront;
				break;
		}
		
		String behaviorType=this.getBehaviorType(canvas.panel());
	      		
      	// Draw theoricCircle circle contour
		if(RvDUS.displayTheoric){
			// Mode 2 draws both CAD contours regardless of iSide; other modes draw only the chosen
			// side's contour.
			if(displayMode == 2){
				if(m_theoricCircleFront != null)
			    	RvDEItemHelper.createLinesAsLineArray(bg, m_theoricCircleFront, this.getBasisColor(), drawStyle
			    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,
						bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered,behaviorType);
				if(m_theoricCircleBack != null)
			    	RvDEItemHelper.createLinesAsLineArray(bg, m_theoricCircleBack, this.getBasisColor(), drawStyle
			    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,
						bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered,behaviorType);

			}else{
				if(theoricCircle != null)
					RvDEItemHelper.createLinesAsLineArray(bg, theoricCircle, this.getBasisColor(), drawStyle
							,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,
						bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered,behaviorType);
			}
		}

		
		
      	// Draw calculated circle contour
		if(!RvUtil.isNullOrEmpty(calculatedCircle)){
	    	RvDEItemHelper.createLinesAsLineArray(bg, calculatedCircle, this.getBasisColor(), paramDrawStyle
	    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,false/*bOnlyIfSelectedOrHovered*/, canvas, isSelected, isHovered,behaviorType);
		}
		
      	// Draw calculated opposite circle contour
		if(displayMode == 2){
			if(!RvUtil.isNullOrEmpty(calculatedCircleOpposite)){
		    	RvDEItemHelper.createLinesAsLineArray(bg, calculatedCircleOpposite, this.getBasisColor(), paramDrawStyle
		    			,true/*bInvertThicknessStyle*/,false/*bInvertDARK_FACTORStyle*/,0/*zoomCoeff*/,false/*bOnlyIfSelectedOrHovered*/, canvas, isSelected, isHovered,behaviorType);
			}
      	}
	}


	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

		RvSelectionManager.getCurrent();

		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", this.getBasisColor(), null, canvas);

		RvEditContextManager.getCurrent();
		// The context supplies mode and side. displaySide 1 selects front and any other value
		// selects back.
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
		int displayMode = displayContext.displayMode;
		int displayModeUp = displayContext.displayModeUp;
		int displaySide = displayContext.displaySide;
		boolean bDoSomething = displayContext.isElementGCPanel();
		
		if (!bDoSomething) {
			// draw nothing !
		} else {
			
			boolean bDisplayBothSides = false;
			int selectedVertexIndex = -1; 

			switch (displayMode) {
				case 2:
					bDisplayBothSides = true;
					selectedVertexIndex = -1;
					break;
				default:
					bDisplayBothSides = false;
					selectedVertexIndex = selectedVertexIndex();
					break;
			}

			List<Points.Point3f> calculatedVerticesSide = null;
			int sign = 1;
			List<Points.Point3f> calculatedVerticesOpposite = null;
			int signOpposite = -1;
			
			
			Points.Point3f calculatedCenterSide = null;
			Points.Point3f calculatedCenterOpposite = null;
			
			double calculatedRadiusSide = 0;
			double calculatedRadiusOpposite = 0;
			
			switch (displaySide) {
				case 1:
					calculatedVerticesSide = m_calculatedVerticesFront;
					sign = -1;
					calculatedVerticesOpposite = m_calculatedVerticesBack;
					signOpposite = - sign;
					
					calculatedCenterSide = m_calculatedCenterFront;
					calculatedCenterOpposite = m_calculatedCenterBack;
					calculatedRadiusSide = m_calculatedRadiusFront;
					calculatedRadiusOpposite = m_calculatedRadiusBack;

					break;
				default:
					calculatedVerticesSide = m_calculatedVerticesBack;
					sign = 1;
					calculatedVerticesOpposite = m_calculatedVerticesFront;
					signOpposite = -sign;
					
					calculatedCenterSide = m_calculatedCenterBack;
					calculatedCenterOpposite = m_calculatedCenterFront;
					calculatedRadiusSide = m_calculatedRadiusBack;
					calculatedRadiusOpposite = m_calculatedRadiusFront;

					break;
			}
			if(calculatedVerticesSide != null){
				// Vertices and centres are converted to the common system before drawing. The
				// opposite side is converted too, even when mode 2 is off.
				List<Points.Point3d> calculatedVerticesSideInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesSide);
				List<Points.Point3d> calculatedVerticesOppositeInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesOpposite);
				
				Points.Point3d calculatedCenterSideInCommonSys = IRvProject.data2Common(calculatedCenterSide, getRelatedProject());
				Points.Point3d calculatedCenterOppositeInCommonSys = IRvProject.data2Common(calculatedCenterOpposite, getRelatedProject());
				
				int selectedVertexSideIndex = -1; 
				
				int selectedVertexIndexConcernedSide = this.concernedSide(this.selectedVertexIndex());
				
				if (selectedVertexIndexConcernedSide == displaySide) {
					// Maps the global selected index to an index within one side's list. That
					// index picks the enlarged marker on the shown side and, in mode 2, on the
					// opposite side as well.
					selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex()); 
				} else {
					selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex());
				}

				for (int i=0; i<calculatedVerticesSide.size(); i++) {
					// The selected vertex is drawn at 12 instead of 6 and uses the selected fill
					// composite.
					int overlayVertexSize = (i != selectedVertexSideIndex) ? 6 : 12;
					Composite fillComposite = (i != selectedVertexSideIndex) ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected;
					// Only the last vertex of a type 2 hole is square; with 5 vertices, index 4 is
					// square and 0 to 3 are circles.
					String shapeType = i == calculatedVerticesSide.size() - 1 && m_holeType == 2 ? "SQUARE" : "CIRCLE";
					switch(shapeType){
						case "SQUARE":
							RvUtilJava2D.drawSquareVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor() , colSelected, true, true, fillComposite, false);
							break;
						default:
							RvUtilJava2D.drawCircleVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite, false);
					}
				}

				// Display distances between vertices
				if(m_holeType==1){
					for (int i=0; i<calculatedVerticesSide.size(); i++) {
						// The modulo wraps the last vertex back to the first to close the polygon;
						// with 4 vertices it labels 0-1, 1-2, 2-3 and 3-0.
						RvUtilJava2D.drawDistanceInfo(calculatedVerticesSideInCommonSys.get(i), calculatedVerticesSideInCommonSys.get((i+1)%calculatedVerticesSide.size()), 0.01, java.awt.Color.white, canvas, draw);
					}
				}else if(calculatedCenterSide != null){
					int nbDecimals=3;
					int metricSystem=0;
					// The label shows the diameter as twice the stored radius, so a radius of 2.5
					// gives 5 formatted to 3 decimals.
					String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusSide, nbDecimals,metricSystem);
					String info = "Ø: "+infoDiameter;
					RvUtilJava2D.drawTextInfo(calculatedCenterSideInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);				}

				// In mode 2 the opposite side is drawn with circles only, even for a type 2 hole.
				// It uses the same selected index as the shown side.
				if (displayMode == 2) {
					for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
						if (i != selectedVertexSideIndex) {
							RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 6, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillComposite, false);
						} else {
							RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 12, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillCompositeSelected, false);
						}
					}

					// Display distances between vertices
					if(m_holeType==1){
						for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
				        	RvUtilJava2D.drawDistanceInfo(calculatedVerticesOppositeInCommonSys.get(i), calculatedVerticesOppositeInCommonSys.get((i+1)%calculatedVerticesOpposite.size()), 0.01, java.awt.Color.white, canvas, draw);
						}
					}else if(calculatedCenterOpposite != null){
						int nbDecimals=3;
						int metricSystem=0;
						String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusOpposite, nbDecimals,metricSystem);
						String info = "Ø: "+infoDiameter;

						RvUtilJava2D.drawTextInfo(calculatedCenterOppositeInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);
					}
				}
			}
		}
		
		drawBaseOverlay(canvas, draw);
	}


	@Override
	public void drawOverlay_controlPanel(RvCanvas3D canvas, Graphics2D draw, int iSide, int displayMode) {
	
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", this.getBasisColor(), null, canvas);

		boolean bDisplayBothSides = false;
		int selectedVertexIndex = -1; 

		switch (displayMode) {
			case 2:
				bDisplayBothSides = true;
				selectedVertexIndex = -1;
				break;
			default:
				bDisplayBothSides = false;
				selectedVertexIndex = selectedVertexIndex();
				break;
		}

		List<Points.Point3f> calculatedVerticesSide = null;
		int sign = 1;
		List<Points.Point3f> calculatedVerticesOpposite = null;
		int signOpposite = -1;
		
		
		Points.Point3f calculatedCenterSide = null;
		Points.Point3f calculatedCenterOpposite = null;
		
		double calculatedRadiusSide = 0;
		double calculatedRadiusOpposite = 0;
		
		// iSide 1 selects front and any other value selects back, matching displaySide in
		// drawOverlay.
		switch (iSide) {
			case 1:
				calculatedVerticesSide = m_calculatedVerticesFront;
				sign = -1;
				calculatedVerticesOpposite = m_calculatedVerticesBack;
				signOpposite = - sign;
				
				calculatedCenterSide = m_calculatedCenterFront;
				calculatedCenterOpposite = m_calculatedCenterBack;
				calculatedRadiusSide = m_calculatedRadiusFront;
				calculatedRadiusOpposite = m_calculatedRadiusBack;

				break;
			default:
				calculatedVerticesSide = m_calculatedVerticesBack;
				sign = 1;
				calculatedVerticesOpposite = m_calculatedVerticesFront;
				signOpposite = -sign;
				
				calculatedCenterSide = m_calculatedCenterBack;
				calculatedCenterOpposite = m_calculatedCenterFront;
				calculatedRadiusSide = m_calculatedRadiusBack;
				calculatedRadiusOpposite = m_calculatedRadiusFront;

				break;
		}
		if(calculatedVerticesSide != null){
			List<Points.Point3d> calculatedVerticesSideInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesSide);
			List<Points.Point3d> calculatedVerticesOppositeInCommonSys = getCopyVerticesInCommonSystem(calculatedVerticesOpposite);
			
			Points.Point3d calculatedCenterSideInCommonSys = IRvProject.data2Common(calculatedCenterSide, getRelatedProject());
			Points.Point3d calculatedCenterOppositeInCommonSys = IRvProject.data2Common(calculatedCenterOpposite, getRelatedProject());
			
			int selectedVertexSideIndex = -1; 
			
			int selectedVertexIndexConcernedSide = this.concernedSide(this.selectedVertexIndex());
			
			if (selectedVertexIndexConcernedSide == iSide) {
				selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex()); 
			} else {
				selectedVertexSideIndex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex());
			}

			// The vertex size, composite and square-last rules are the same as in drawOverlay.
			for (int i=0; i<calculatedVerticesSide.size(); i++) {
				int overlayVertexSize = (i != selectedVertexSideIndex) ? 6 : 12;
				Composite fillComposite = (i != selectedVertexSideIndex) ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected;
				String shapeType = i == calculatedVerticesSide.size() - 1 && m_holeType == 2 ? "SQUARE" : "CIRCLE";
				switch(shapeType){
					case "SQUARE":
						RvUtilJava2D.drawSquareVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor() , colSelected, true, true, fillComposite, false);
						break;
					default:
						RvUtilJava2D.drawCircleVertex(calculatedVerticesSideInCommonSys.get(i), overlayVertexSize, canvas, draw, getBasisColor(), colSelected, true, true, fillComposite, false);
				}
			}

			// Display distances between vertices
			if(m_holeType==1){
				// The modulo closes the polygon by labelling the edge from the last vertex back to
				// the first.
				for (int i=0; i<calculatedVerticesSide.size(); i++) {
					RvUtilJava2D.drawDistanceInfo(calculatedVerticesSideInCommonSys.get(i), calculatedVerticesSideInCommonSys.get((i+1)%calculatedVerticesSide.size()), 0.01, java.awt.Color.white, canvas, draw);
				}
			}else if(calculatedCenterSide != null){
				int nbDecimals=3;
				int metricSystem=0;
				// Diameter is twice the stored radius, formatted to 3 decimals.
				String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusSide, nbDecimals,metricSystem);
				String info = "Ø: "+infoDiameter;
				RvUtilJava2D.drawTextInfo(calculatedCenterSideInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);
			}

			// In mode 2 opposite-side markers are all circles and reuse the shown side's selected
			// index.
			if (displayMode == 2) {
				for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
					if (i != selectedVertexSideIndex) {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 6, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillComposite, false);
					} else {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesOppositeInCommonSys.get(i), 12, canvas, draw, getBasisColor() , colSelected, true, true, RvDisplay3DManager.fillCompositeSelected, false);
					}
				}

				// Display distances between vertices
				if(m_holeType==1){
					for (int i=0; i<calculatedVerticesOpposite.size(); i++) {
			        	RvUtilJava2D.drawDistanceInfo(calculatedVerticesOppositeInCommonSys.get(i), calculatedVerticesOppositeInCommonSys.get((i+1)%calculatedVerticesOpposite.size()), 0.01, java.awt.Color.white, canvas, draw);
					}
				}else if(calculatedCenterOpposite != null){
					int nbDecimals=3;
					int metricSystem=0;
					String infoDiameter = RvUtil.getStringDistance(2.0*calculatedRadiusOpposite, nbDecimals,metricSystem);
					String info = "Ø: "+infoDiameter;

					RvUtilJava2D.drawTextInfo(calculatedCenterOppositeInCommonSys, info, true,  true, null, Color.white, 0, 0, 5, null, canvas, draw, true);
				}
			}
		}

	super.drawOverlay_controlPanel(canvas, draw, iSide, displayMode);

	}	

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines  = super.getMyInnerDescription();
		lines.add("HOLE TYPE:: "+String.valueOf(m_holeType));
		// The clash flag is written as 1 or 0 rather than true or false.
		int val = 0;
		if (m_bClashDetectionProcessed) {
			val = 1;
		} else {
			val =0;
		}
		lines.add("CLASH DETECTION PROCESSED:: "+String.valueOf(val));
		lines.add("NB CLASH POINTS INSIDE:: "+String.valueOf(m_nbClashPointsInside));
		
		if (m_srcLocatorNameFront != null) {
			lines.add("SRC LOCATOR FRONT:: "+m_srcLocatorNameFront);
		}
		if (m_srcLocatorNameBack != null) {
			lines.add("SRC LOCATOR BACK:: "+m_srcLocatorNameBack);
		}
		// Locator names are joined with '#', so ["A","B","C"] becomes "A#B#C". A null or empty
		// list is written as "none".
		if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0) {
			String s = m_bestVisibleLocatorNamesFront.get(0);
			for (int i=1; i<m_bestVisibleLocatorNamesFront.size(); i++) {
				s += ("#"+m_bestVisibleLocatorNamesFront.get(i));
			}
			lines.add("VISIBLE_LOCATORS_FRONT:: "+s);
		} else {
			lines.add("VISIBLE_LOCATORS_FRONT:: none");
		}
		if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0) {
			String s = m_bestVisibleLocatorNamesBack.get(0);
			for (int i=1; i<m_bestVisibleLocatorNamesBack.size(); i++) {
				s += ("#"+m_bestVisibleLocatorNamesBack.get(i));
			}
			lines.add("VISIBLE_LOCATORS_BACK:: "+s);
		} else {
			lines.add("VISIBLE_LOCATORS_BACK:: none");
		}
		// Writes one line per calculated vertex, front side first and then back. An empty side
		// adds no lines.
		for (int i=0; i<m_calculatedVerticesFront.size(); i++) {
			lines.add("CALCULATED_VERTEX_FRONT:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesFront.get(i), 6));
		}
		for (int i=0; i<m_calculatedVerticesBack.size(); i++) {
			lines.add("CALCULATED_VERTEX_BACK:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_calculatedVerticesBack.get(i), 6));
		}
		
		lines.add("PIVOT_SIDE_USED_FOR_CREATION:: "+String.valueOf(m_pivotSideUsedForCreation));
		lines.add("SENS N:: "+m_sensN);
		
		return lines;
	}

}
