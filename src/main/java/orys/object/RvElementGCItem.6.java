package orys.object;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolyline;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;

import pov.RvLocator;

import tuples.Col3f;
import tuples.Points;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

/**
 * Abstract item whose geometry is the list of calculated vertices; it is saved and reloaded as
 * "TAG:: value" lines.
 */
public abstract class RvElementGCItem extends RvDEItem	{
	
	// --- Statuts du workflow
	public static String STATUS_UNCHECKED="A v\u00e9rifier";

	// Id of the "planeity" status
	protected int m_surfacePlaneityStatusIndex=0;
	
	protected List<String> m_bestVisibleLocatorNames=null;
	protected RvConfigurationManager m_theoricDataManager=new RvConfigurationManager();
	protected RvConfigurationManager m_fitAlgoDataManager=new RvConfigurationManager();
	// donnees réelles acquises
	protected boolean m_realDataAvailable=false;
	// est-ce qu'un calcul de visibilité a déjà eu lieu
	protected boolean		m_bVisibilityOptimizationCalculated=false;
	protected String 		m_workflowStatus=STATUS_UNCHECKED;
	protected List<Points.Point3f>		m_calculatedVertices=new ArrayList<Points.Point3f>();
	protected		IRvPolygonCalculator	m_polyParam;

	/**
	 * Version générique de dessin de polygone dans un branch group -- on pourra l'utiliser pour créer des polygones
	 * HORS d'un contexte d'objet d'élément diff
	 */
	protected static boolean addPolygonShapeToBranchGroup(BranchGroup bg,List<Points.Point3f> calculatedVertices, List<Points.Point3f> theoricVertices, 
													   		RvCartesianSystem arrowCartesian, RvCanvas3D canvas,
													   		boolean bDrawTheoric , boolean bDrawArrow, boolean bDrawVertices,boolean bDrawOutlines,boolean isPickable, String behaviorType, boolean bAllowSemiTransparency, boolean isSelected, boolean isHovered, int isAllCompliant,Color basisColor,int selectedCalculatedVertexIndex) {
		// True once any geometry, outline or vertex marker has been added to bg. A theoric fill
		// alone, without its contour, does not set it.
		boolean bSomethingWasDone=false;
		RvAppState.ElementStatus status=RvAppState.ElementStatus.UNSELECTED;
		if (isSelected) {
			status=RvAppState.ElementStatus.SELECTED;
		} else if ( isHovered ) {
			status=RvAppState.ElementStatus.HOVERED;
		}

		// Only isAllCompliant == 1 gives the compliant style; any other value (0, -1, ...) draws
		// as not compliant.
		String paramDrawStyle="CALCULATED NOT COMPLIANT";// par défaut
		if ( isAllCompliant==1 ) {
			paramDrawStyle="CALCULATED COMPLIANT";
		}

		// Affiche les sommets ?
		if ( calculatedVertices!= null) {
			if (bDrawVertices) {
				RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices,basisColor,selectedCalculatedVertexIndex,paramDrawStyle,isPickable,true,canvas,isSelected,isHovered,behaviorType);
				bSomethingWasDone=true;
			}
			
			// forme calculée ?
			if ( isSelected) {
				Appearance app=RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null,basisColor,canvas,false);
				int lineWidth=1;
				int linePattern=0;
				Col3f col=RvCanvas3D.getLineColor(status, paramDrawStyle,basisColor, app, canvas);
				Shape3D shp=RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0.0f, col, lineWidth, linePattern);
				if ( shp!= null) {
					shp.setCapability(12);
					bg.addChild(shp);
					bSomethingWasDone=true;
				}	
			
			// pas selectionné -- on affiche le polygone triangulé
			} else {
				// Semi-transparency applies only to the unselected fill; the selected appearance
				// always passes false.
				Appearance app=RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null,basisColor,canvas,bAllowSemiTransparency);		
				
				GeometryArray ga=RvGeometryManager.getTriangulatedPolygon(calculatedVertices);
				Shape3D shp=new Shape3D();
				shp.setCapability(12);
				shp.setPickable(isPickable);
				shp.setAppearance(app);
				shp.setGeometry(ga);
		
				// add to BG
				bg.addChild(shp);
				bSomethingWasDone=true;
			}
			
		
			
			
			
			// Affiche le contour externe binaire ?
			if ( bDrawOutlines) {
				RvDEItemHelper.createLinesAsLineArray(bg,calculatedVertices, basisColor,paramDrawStyle, true, isPickable, 0.0f,false,canvas,isSelected,isHovered, behaviorType);
				bSomethingWasDone=true;
				
			}
			

			
		}
		if  ( bDrawTheoric ) {
			if  ( theoricVertices != null) {
				// Dessine un arrow -- si demandé
				if (  theoricVertices.size()>=3) {
					// on fait le calcul du bbox de la zone extérieure sur la base d'un cartesian
					if ( bDrawArrow  && arrowCartesian!= null) {
						RvBoundingBox2D bbInCart=new RvBoundingBox2D();
						for(Points.Point3f P : theoricVertices) {
							bbInCart.add(arrowCartesian.globalToLocal(P));
						}
						// Arrow size is 0.3 times the mean extent of the theoric contour in the
						// arrow frame, e.g. extents 4 and 2 give 0.3 * 3 = 0.9.
						double scal=0.3*(bbInCart.lengthX()+bbInCart.lengthY())/2.0;
						addArrowShapeBG(bg,canvas,arrowCartesian, scal, 1, "THEORIC CONTOUR",basisColor,isSelected,isHovered,behaviorType);
					}

					// shape -- uniquement si on n'a pas de sommets calculés
					if ( calculatedVertices == null ) {
						Appearance app=RvCanvas3D.getAppearanceInstance(status, "THEORIC",behaviorType, null,basisColor,canvas,bAllowSemiTransparency);		// dans tous les cas... on met l'apparence théorique pour être raccord avec les contours (si on n'a pas mis les contours on n'est pas raccord...)
						GeometryArray ga=RvGeometryManager.getTriangulatedPolygon(theoricVertices);
						Shape3D shp=new Shape3D();
						shp.setCapability(12);
						shp.setPickable(isPickable);
						shp.setAppearance(app);
						shp.setGeometry(ga);
				
						// add to BG
						bg.addChild(shp);
					}


					// When selected or hovered, the theoric contour gets its own style and the
					// only-if-selected-or-hovered flag.
					String drawStyle="THEORIC CONTOUR";
					boolean bOnlyIfSelectedOrHovered=false;
					if ( isSelected ||  isHovered) {
						drawStyle="THEORIC CONTOUR+SELECTED";
						bOnlyIfSelectedOrHovered=true;
					}
					RvDEItemHelper.createLinesAsLineArray(bg,theoricVertices, basisColor,drawStyle, true, isPickable, 0.0f,	bOnlyIfSelectedOrHovered,canvas,isSelected,isHovered, behaviorType);
					bSomethingWasDone=true;
				}
			}
		}
		return bSomethingWasDone;
	}
	
	
	
	
	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG,int actionMask) {
		return false;
	}
	
	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		return false;
	}
	
	
	
	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
		return false;	
	}
	/**
	 * Builds a new shape manager and fills its branch group through addShapeBG.
	 */
	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas,Object referenceElement) {
		RvDEItemShapeManager mgrShapeBG=newShapeManager(canvas,shapeVersionId,overlayShapeVersionId,referenceElement);
		
		BranchGroup bg=mgrShapeBG.itemBranchGroup;
		this.addShapeBG(bg, canvas, mgrShapeBG);
		return mgrShapeBG;
	}
	
	
	
	@Override
	public void drawOverlay(RvCanvas3D canvas,Graphics2D draw) {
		RvSelectionManager selectionManager=RvSelectionManager.getCurrent();
		Color colSelected=RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(),null,canvas);
		// dessin des sommets
		if ( isSelected() && nbVertices()>1) {
			List<Points.Point3d> calculatedVerticesInCommonSys=this.getCopyVerticesInCommonSystem(m_calculatedVertices);
			if ( calculatedVerticesInCommonSys!= null) {
				for(int i=0;i<calculatedVerticesInCommonSys.size();i++) {
					// titre du sommet
					if ( i != selectedCalculatedVertexIndex()) {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), 6, canvas, draw, getBasisColor(),colSelected,true,true,RvDisplay3DManager.fillComposite);
					} else {
						RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), 12, canvas, draw, getBasisColor(),colSelected,true,true,RvDisplay3DManager.fillCompositeSelected);
					}
					
					// titre des distances entre les sommets
					if ( i < calculatedVerticesInCommonSys.size()-1 || calculatedVerticesInCommonSys.size()==4) {
						RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i+1) % (m_calculatedVertices.size())), 0.01, Color.white, canvas, draw);
					}
				}
				if (selectedVertexIndex()!= -1) {
					RvUtilJava2D.drawCoordinatesInfo(this.getCopyVertexInCommonSystem(selectedVertexIndex()), null, selectionManager.getCopyCurrentCoordinateSystem(), (paramDraw2D(RvAppState.ElementStatus.SELECTED)), canvas, draw);
				}
			}
		}
		// The base overlay is drawn last, so it sits on top of the vertex markers.
		super.drawOverlay(canvas, draw);
	}

	
	



	/**
	 * Tracé des écarts entre les 2 sommets passés en paramètre
	 * 
	 * @param calculatedP 		point calculé
	 * @param theoricP			point théorique
	 * @param theoricCartesian  système de coordonnées à partir desquelles seront tracées les cotes théoriques
	 * @param canvas			3d canvas
	 * @param draw				graphisme associé au canvas pour tracer
	 * @param col				couleur de dessin
	 */
	public void  drawOffsetOverlay(Points.Point3f calculatedP,Points.Point3f theoricP, RvCartesianSystem theoricCartesian, RvCanvas3D canvas, Graphics2D draw,Color col) {

		Points.Point3d calculatedPinCommonSys=IRvProject.data2Common(calculatedP, getRelatedProject());
		Points.Point3d theoricPinCommonSys=IRvProject.data2Common(theoricP, getRelatedProject());
		// distance en pixel --is close ?
		Points.Point2d P1pix=canvas.get3DTo2DPoint(calculatedPinCommonSys.x, calculatedPinCommonSys.y, calculatedPinCommonSys.z);
		Points.Point2d P2pix=canvas.get3DTo2DPoint(theoricPinCommonSys.x, theoricPinCommonSys.y, theoricPinCommonSys.z);
		float distpix=(float)RvUtilGeom.distance(P1pix, P2pix);
		// Nothing is drawn when the two projected points are under 100 pixels apart.
		if ( distpix < 100) return;
		
		// dessine le segment entre les 2 points
		RvUtilJava2D.drawSegment(theoricPinCommonSys.x, theoricPinCommonSys.y, theoricPinCommonSys.z,
				calculatedPinCommonSys.x, calculatedPinCommonSys.y, calculatedPinCommonSys.z, false, true, 0.01, true,
				true, Color.white, Color.white, null, null, null, null, canvas, draw);
		
		// titre des distances entre les sommets -- faibles distances évitées
		double distRound=Math.round(RvUtilGeom.distance(calculatedP, theoricP)*1000.0)/1000.f;	// precision mm
		String info=String.valueOf((int)(1000.0*distRound)) + " mm";
		Color colFill=Color.WHITE;
		RvUtilJava2D.drawTextInfo(RvUtilGeom.centre(calculatedPinCommonSys,theoricPinCommonSys), info, true, true, colFill, col, 0,0,5,null,canvas,draw,true);

		
	}
	


	
	
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines,RvSiteStructure siteStructure) {
		// Locator names for the first four vertices only, filled from the "P1..P4 LOCATOR NAME"
		// tags.
		String m_realP1LocatorName="";
		String m_realP2LocatorName="";
		String m_realP3LocatorName="";
		String m_realP4LocatorName="";
		
		// Clear inner fields
		m_calculatedVertices.clear();
		// liste des coordonnées réelles lues avant de prendre les locators
		ArrayList<String[]> ptDescLst=new ArrayList<String[]>();
		String locname="";	// locator name
		String defaultLocatorName="";
		// Both managers, the visible locators and the workflow status are reset on each load.
		// REAL, VISIBILITY_OPTIM_CALCULATED and SURFACE_PLANEITY_STATUS_INDEX are set only when
		// their tag is present.
		m_theoricDataManager=new RvConfigurationManager();
		m_fitAlgoDataManager=new RvConfigurationManager();
		m_bestVisibleLocatorNames=null;
		m_workflowStatus=STATUS_UNCHECKED;

		// la base est dans le système réel
		// les éléments suivant indiquent quel est le locater de base
		int ctr=0;
		int ctrReal=0;
		boolean bInProjectNativeSystem=false;
		for(String line : lines) {
			// PARSE the line
			String []tmpSplit=line.split("::");
			String tag=tmpSplit[0];
			String dataStr=(tmpSplit.length==2) ? tmpSplit[1] :"";	 
			
			switch(tag) {
				//------- Commun à tous les éléments -------
				 case "COORD NATIVE":
					 bInProjectNativeSystem=("1").equals(dataStr.trim());
					 break;
				 // Any locator name still empty when a VERTEX line is met takes the first locator
				 // name read so far. Locator tags therefore have to come before the vertices for
				 // that default to apply.
				 case "VERTEX":
					// coordonnées lues, converties plus bas avec les locators
					if ( m_realP1LocatorName.equals("")  ) {
						m_realP1LocatorName=defaultLocatorName;
					}
					if ( m_realP2LocatorName.equals("") ) {
						m_realP2LocatorName=defaultLocatorName;
					}
					if ( m_realP3LocatorName.equals("") ) {
						m_realP3LocatorName=defaultLocatorName;
					}
					if ( m_realP4LocatorName.equals("") ) {
						m_realP4LocatorName=defaultLocatorName;
					}
					String []strSplit=dataStr.trim().split(" ");
					ptDescLst.add(strSplit);

					ctr++;
					break;
					
				case "THEORIC":
					 // Format is key#value. Without '#' the value is empty, and anything after a
					 // second '#' is dropped, e.g. "a#b#c" gives key a, value b.
					 strSplit=dataStr.trim().split("#");
					 if ( m_theoricDataManager==null) m_theoricDataManager=new RvConfigurationManager();
					 if ( strSplit.length>1) {
						 m_theoricDataManager.setConfigurationItem(strSplit[0].trim(),strSplit[1].trim());
					 } else {
						 m_theoricDataManager.setConfigurationItem(strSplit[0].trim(),"");
					 }
					
					 break;
					 
				 case "VISIBLE_LOCATORS":
					 // Entries equal to "none" in any case are dropped. "none" alone yields an
					 // empty list, not null.
					 strSplit=dataStr.trim().split("#");
					 m_bestVisibleLocatorNames=new ArrayList<String>();
					 for(String s : strSplit) {
						 if ( !s.equalsIgnoreCase("none")) {
							 m_bestVisibleLocatorNames.add(s);
						 }
					 }
					 break;
					 
				case "FITALGO_MGR":
					 strSplit=dataStr.trim().split("#");
					 if ( m_fitAlgoDataManager==null) m_fitAlgoDataManager=new RvConfigurationManager();
					 if ( strSplit.length>1) {
						 m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(),strSplit[1].trim());
					 } else {
						 m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(),"");
					 }
					 break;
					 
				 case "WF_STATUS":
					 m_workflowStatus=dataStr.trim();
					 break;
					// permet de vérifier si on a des données réelles stockées
				case "REAL":
					// Integer.parseInt throws NumberFormatException on a non-integer value; only 1
					// means true.
					if ( Integer.parseInt(dataStr.trim())==1) {
						m_realDataAvailable=true;
					} else {
						m_realDataAvailable=false;
					}
					break;
					
				case "VISIBILITY_OPTIM_CALCULATED":
					if ( Integer.parseInt(dataStr.trim())==1) {
						m_bVisibilityOptimizationCalculated=true;
					} else {
						m_bVisibilityOptimizationCalculated=false;
					}
					break;
				 
				 //------- Commun SURFACES PLANAIRES-------
				 case "SURFACE_PLANEITY_STATUS_INDEX":
					 m_surfacePlaneityStatusIndex=Integer.parseInt(dataStr.trim());
					 break;
					//---------------- suit -------------	 
				 case "P1 LOCATOR NAME":
				 case "REALP1 LOCATOR NAME":
					 m_realP1LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP1LocatorName;
					 }
					 break;
				 case "P2 LOCATOR NAME":
				 case "REALP2 LOCATOR NAME":
					 m_realP2LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP2LocatorName;
					 }
					 break;
				 case "P3 LOCATOR NAME":
				 case "REALP3 LOCATOR NAME":
					 m_realP3LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP3LocatorName;
					 }
					 break;
					 
				 case "P4 LOCATOR NAME":
				 case "REALP4 LOCATOR NAME":
					 m_realP4LocatorName=dataStr.trim();
					 if ( defaultLocatorName.equals("") ) {
						 defaultLocatorName=m_realP4LocatorName;
					 }
					 break;
					 
					default:
			}
		}
		

		// maintenant tout est dans le bon monde relatif
		// on associe maintenant les bonnes coordonnées réelles
		ctr=0;
		for(String[] desc : ptDescLst) {
			Points.Point3d pt=new Points.Point3d();
			RvIoBinaryRV3D.readCoordinatesRealToMotor(desc, 0,  null, pt);
			String realPLocatorName="";
			// A partir de là on se base sur les locaters pour prendre en compte la sélection du locater
			switch(ctr) {
				case 0:
					realPLocatorName=m_realP1LocatorName;
					break;
				case 1:
					realPLocatorName=m_realP2LocatorName;
					break;
				case 2:
					realPLocatorName=m_realP3LocatorName;
					break;
					
				case 3:
					realPLocatorName=m_realP4LocatorName;
					break;
					
					
			}
			
			locname=realPLocatorName;
			// With COORD NATIVE set, or no locator name, the coordinates are used as read. If the
			// locator is not found in the site structure, the point stays untransformed.
			if ( !bInProjectNativeSystem && locname !=null && !locname.equals( "")) {
				// on va chercher le locater d'origine
				// prendre en compte le fait que le locater réel n'existe PLUS DU TOUT -- comment faire dans ce cas ???
				RvLocator locator=null;
				if ( siteStructure!= null) {
					locator=siteStructure.getLocator(locname);
				}
				Points.Point3d ptAbs=new Points.Point3d(pt);
				if ( locator != null) {
					locator.toAbsoluteCoordinates(ptAbs);
				}
				setCalculatedVertex(ptAbs, ctr,false, false);
			} else {
				// les données sont déjà projetées dans le repère global du projet
				setCalculatedVertex(new Points.Point3d(pt), ctr,false, false);
			}
			ctr++;
		}
		// Marked fully created only after all vertices have been set.
		setFullyCreated(true);
	}
	
	
	
	
	
	


	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines=new ArrayList<String>();
		// indique que les coordonnées sont dans le système du projet
		lines.add("COORD NATIVE:: 1");

		// description des sommets calculés
		lines.add("NB VERTICES:: "+m_calculatedVertices.size());
		for(int i=0;i<m_calculatedVertices.size();i++) {
			lines.add("VERTEX:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(calculatedVertex(i),6));
		}
		
		// Description des informations théoriques
		if ( m_theoricDataManager != null) {
			for(int i=0;i<m_theoricDataManager.nbConfigurationItems();i++) {
				String key=(String)m_theoricDataManager.configurationItemKey(i);
				String val=String.valueOf(m_theoricDataManager.getConfigurationItem(key));
				// The reader keeps only the text up to the next '#', so a value containing '#'
				// reads back shortened.
				lines.add("THEORIC:: "+key+"#"+val);
			}
		}


		// Informations spécifiques à l'algo d'ajustement
		if ( m_fitAlgoDataManager != null) {
			for(int i=0;i<m_fitAlgoDataManager.nbConfigurationItems();i++) {
				String key=(String)m_fitAlgoDataManager.configurationItemKey(i);
				String val=String.valueOf(m_fitAlgoDataManager.getConfigurationItem(key));
				lines.add("FITALGO_MGR:: "+key+"#"+val);
			}
		}
		
		// Locators visibles
		if ( m_bestVisibleLocatorNames != null && m_bestVisibleLocatorNames.size()>0) {
			String s=m_bestVisibleLocatorNames.get(0);
			for(int i=1;i<m_bestVisibleLocatorNames.size();i++) {
				s+="#"+m_bestVisibleLocatorNames.get(i);
			}
			lines.add("VISIBLE_LOCATORS:: "+s);
		} else {
			// A null or empty list is written as "none", and it reads back as an empty list.
			lines.add("VISIBLE_LOCATORS:: none");
		}
		
		
		// statut du calcul réel
		if ( m_realDataAvailable) {
			// Written only when true; on reload, a missing tag leaves the field unchanged.
			lines.add("REAL:: 1");
		}
		
		// Status du workflow
		lines.add("WF_STATUS:: "+m_workflowStatus);
		
		// optimisation de visibilité déjà calculée
		if ( m_bVisibilityOptimizationCalculated) {
			lines.add("VISIBILITY_OPTIM_CALCULATED:: 1");
		}
		
		// planeïté associée aux surfaces planaires
		lines.add("SURFACE_PLANEITY_STATUS_INDEX:: "+m_surfacePlaneityStatusIndex);
		

		return lines;
	}
	
	
	
	
	
	@Override
	public void resumeGhostMode() {
		// If ghost mode is still on here, it is logged and cleared.
		if (   ghostMode()) {
			Rvlog.logger.debug("SUSPICIEUX!!!");
			setGhostMode(false);
		}
	}
	
	
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager,RvCanvas3D srcCanvas) {
		// on ne peut ajouter des points/sommets à un objet QUE si l'on n'est pas dans un mode particulier
		// évite qu'on ne clique sur un objet et boum... on le déplace!
		if ( editContextManager != null && editContextManager.isSomeManipulatorActive()) return false;
		return true;
	}


	
	@Override
	public void setInsertVertexMode(boolean val) {
		
	}
	
	
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if ( m_polyParam != null && m_polyParam.isValid())  {
			return m_polyParam.distanceTo(x,y,z);
		} else {
			// Without a valid polygon, the distance is infinite, so this item compares as farther
			// than any finite distance.
			return Double.POSITIVE_INFINITY;
		}
	}


	@Override
	public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian) {
		return RvAlgoPolyline.getCartesianBoundingBox(m_calculatedVertices,cartesian);
	}
	
}
