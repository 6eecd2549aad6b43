package orys.object;

import algo.detection.RvAlgoCircle;
import algo.primitives.RvAlgoPolygon;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItemEvent;

import io.project.IRvProject;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;
import pov.RvPov;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulator;

import util.RvTranslation;
import util.components.dialogs.RvFloatFieldDialog;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

@SuppressWarnings("serial")
public class RvHoleItem extends RvElementGCItem  {
	
	// 1 : tremie, 2 : fourreau
	private int m_holeType = 1; 
	
	
	/**
	 * Side 1 is front and side 2 is back. In global vertex numbering, back vertices follow front
	 * ones.
	 */
	private List<Point3f> m_calculatedVerticesFront = new ArrayList<Point3f>();
	private List<Point3f> m_calculatedVerticesBack = new ArrayList<Point3f>();
	private double m_calculatedRadiusFront = 0.;
	private double m_calculatedRadiusBack = 0.;
	private RvCartesianSystem m_calculatedCartesianFront = null;
	private RvCartesianSystem m_calculatedCartesianBack = null;
	


	@Override
	public boolean withBoundingTexture(int iSide) {
		
		RvConfigurationManager mgr = theoricDataManager();
		// A missing key means no bounding texture. Only the exact string "1" enables it.
		if(!mgr.containsConfigurationItem("WITH BOUNDING TEXTURE" + iSide)) 
			return false;
		String setting = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE" + iSide);
		if(setting.equals("1")) 
			return true;
		return false;
	}
	@Override
	public String textureDirectory(int iSide) {
		return (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY" + iSide);
	}
	@Override
	public String boundingTextureFilename(int iSide) {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME" + iSide);
	}
	
	@Override
	public String boundingPointBufferFilename(int iSide) {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME" + iSide);
	}
	@Override
	public RvCartesianSystem theoricBoundingCartesian(int iSide) {
		String cartesianText = getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
		if(cartesianText==null)
			return null;
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setFromString(cartesianText);
		return cartesian;
	}
	
	
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// Only creation needs a cloud point. Once fully created, edits accept any picked point.
		if(isFullyCreated()) return false;
		return true;		
	}
	
	@Override
	public boolean updateStructure(boolean bClicked, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, boolean bSetGhostMode) {
		
		if(bClicked)
			m_nbClicks++;
		
		RvPov pointOfView = null;
		if(srcCanvas!=null)  pointOfView = srcCanvas.getPointOfView();
		RvLocator locator = null; 
		if(pointOfView!=null)	locator = pointOfView.usedLocator();
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
		
		String stageKey = "";
		
		ActionType actionType = editContextManager!=null ? editContextManager.actionType : ActionType.DEFAULT;
		
		// A missing context, create mode or the DEFAULT action means edit or create. Only
		// TRANSLATE and ROTATE are handled otherwise, and any other action fires no event.
		if(editContextManager==null || editContextManager.createModeIsOn() || actionType == ActionType.DEFAULT) {
			// modification de l'element selectionne, ou creation
			if(bIsAPointOfTheCloud || !bUpdateRequiresARealPointOfTheCloud) {
				setDateLastModified_DUM(new Date());
				 if(getSelectedElements().getVertexIndex() != -1) {
					 stageKey = "MODIFICATION VERTEX";
					 updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					 
				 } else if(getSelectedElements().getEdgeIndex() != -1) {
					stageKey = "MODIFICATION EDGE";
					updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					 
				} else if(getSelectedElements().getFaceIndex() != -1) {
					stageKey = "MODIFICATION FACE";
					updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					
				} else {
					// The ghost state is read before it is overwritten, so the earlier state
					// decides between moving the pending vertex and creating a new one.
					boolean bVertexAlreadyExists = this.ghostMode();
					setGhostMode(bSetGhostMode);
					if(bVertexAlreadyExists) {
						stageKey = "CREATE_MODE_MOVE_VERTEX";
						updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					 } else {
						 stageKey = "CREATE_MODE_CREATE_VERTEX";
						 updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					}
					// Equality fires only once, on the click that reaches the count. The item is
					// then fully created, and later updates take the modification branches.
					if(m_nbClicks == nbClicksNeededForCreation) {
						calculateInnerFields();
						setFullyCreated(true);
					}
				 }
				fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
			}
		} else {
			switch(actionType) {
			case TRANSLATE:
				stageKey = "TRANSLATE";
				updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
				fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
				break;					
			case ROTATE: {
				stageKey = "ROTATE";
				updateStructureAtGivenStage_custom (stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
				fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
				break;					
			}
			default : break;
			}				
		}

		// Computed before creation may complete, so the final creation click still reports that a
		// cloud point was needed.
		return bUpdateRequiresARealPointOfTheCloud;
	}

	
	private int getConcernedSide() {
		return concernedSide(selectedVertexIndex());
	}

	
	protected void updateStructureAtGivenStage_custom(String stageKey,
							RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, 
							int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, RvLocator locator) {
		
		if(srcCanvas==null)
			return;
		
		
		if(m_calculatedVerticesFront==null
				||
				m_calculatedVerticesBack==null) {
			return;
		}

		int concernedSide = -1;
		
		List<Point3f> vertices = m_calculatedVerticesFront;
		RvCartesianSystem cartesian = m_calculatedCartesianFront;
		if(concernedSide==2)
			cartesian = m_calculatedCartesianBack;
		
		int displayMode = 1; 
		int displayModeUp = 2;
		
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
		if(!displayContext.isElementGCPanel()) {
			
			int selectedVertexIndex = selectedVertexIndex();
			if(selectedVertexIndex==-1)
				return;
			
			// les sommets arriere suivent les sommets avant dans la numerotation globale
			if(selectedVertexIndex<m_calculatedVerticesFront.size())
				concernedSide = 1;
			else
				concernedSide = 2;
			
		} else {
			int iSide = displayContext.displaySide;
			concernedSide = getConcernedSide();
			// With no side from the selection, the displayed side is edited. The panel also sets
			// the display modes and the cartesian used for the offset.
			if(concernedSide==-1) {
				concernedSide = iSide;	// pas de cote issu de la selection : cote affiche
			}
			displayMode = displayContext.displayMode;
			displayModeUp = displayContext.displayModeUp;
			cartesian = displayContext.getViewCartesianSystem(this);
		}
		
		if(concernedSide==2)
			vertices = m_calculatedVerticesBack;
				

		RvPickRayParam pickRayParam = new RvPickRayParam (srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());
		IRvProject.common2Data(clickedPoint, getRelatedProject());

		Point3d pivot = pickRayParam.getPointAtPivot();
		Point3d current = pickRayParam.getPointAt();
		
		switch(stageKey) {
		case "MODIFICATION VERTEX": {
			
			boolean bSomethingWasDone = false;
			
			
			RvConfigurationManager m_structureModificationManager = 
					editContextManager!=null ? editContextManager.getStructureModificationManager() : null;

			if(m_structureModificationManager==null)
				return;
				
			
			switch(displayMode) {
			case 2 :{
				if(concernedSide==-1)
					return;
				List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>)m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
				
				// The copy is taken on the first drag step only and kept in the modification
				// manager. Later steps translate from this copy, so offsets don't pile up from
				// step to step. The points are copied so later in-place edits of the live vertices
				// leave the copy unchanged.
				if(pivotCalculatedVertices==null) {
					pivotCalculatedVertices = new ArrayList<Point3f>();
					m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
					
					switch(concernedSide) {
					case 1 : {
						for(Point3f pt : m_calculatedVerticesFront) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
						break;
					} default : {
						for(Point3f pt : m_calculatedVerticesBack) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
					}
					}
				}
				
				// The offset is measured in the view's local frame and its local z is set to 0, so
				// the move stays in the view plane. Example: pivot local (1,2,5), current (3,2,9)
				// gives a local offset of (2,0,0).
				Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
				Point3d currentInCartesian = cartesian.globalToLocal(current);

				Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0.);
               
				vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));		
				
				switch(concernedSide) {
				case 1 : {
					m_calculatedVerticesFront = vertices;
					break;
				} default : {
					m_calculatedVerticesBack = vertices;
				}
				}// end switch concernedSide
				

				
				bSomethingWasDone = true;
                
				break;				
				}
			default:{
				
				if(concernedSide==-1)
					return;
				
				List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>)m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
				int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);
				
				if(pivotCalculatedVertices==null) {
					
					Rvlog.logger.debug("initializing pivot vertices");
					
					pivotCalculatedVertices = new ArrayList<Point3f>();
					m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
					
					switch(concernedSide) {
					case 1 : {
						for(Point3f pt : m_calculatedVerticesFront) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
						break;
					} default : {
						for(Point3f pt : m_calculatedVerticesBack) {
							pivotCalculatedVertices.add(new Point3f(pt));
						}
					}
					}
					
					// The global index is stored once as an index within the side, so later steps
					// keep editing the same vertex.
					pivotSelectedVertex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
					m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex);
				}
				
				
				RvCanvas3D concernedCanvas = srcCanvas;
				
				Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
				Point3d currentInCartesian = cartesian.globalToLocal(current);

				Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0.);
                	
				if(pivotSelectedVertex == -1)
					break;// do nothing

				
				// Indexes the pivot snapshot, not the live list, so the dragged vertex always
				// starts from where it was when the drag began.
				Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
				Point3d newP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, translation.x, translation.y, translation.z);
				
				switch(m_holeType) {
				
				case 1 : {
					// tremie
					boolean bStayInQuadPlane = true;
					// Modifies the live side list, not the pivot copy. The moved vertex is kept in
					// the plane of the quad.
					modifyQuadVertexCoordinates(vertices, newP, pivotSelectedVertex, bStayInQuadPlane);
					
					switch(concernedSide) {
					case 1 : {
						m_calculatedVerticesFront = vertices;
						break;
					} default : {
						m_calculatedVerticesBack = vertices;
					}
					}// end switch concernedSide
					
					break;
				} case 2 : {
					// fourreau
					if(pivotSelectedVertex==2) {
						setCalculatedVertex(newP, pivotSelectedVertex, locator, concernedSide, false, false);
					} else {
						vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));	
						switch(concernedSide) {
						case 1 : {
							m_calculatedVerticesFront = vertices;
							break;
						} default : {
							m_calculatedVerticesBack = vertices;
						}
						}// end switch concernedSide	
					}
					break;
				} default : {
					break;
				}
				}// end switch type
					
				bSomethingWasDone = true;
			}  // end default
			}// end switch display mode
			
			// Fit data, shape and derived fields are refreshed only when the geometry changed.
			if(bSomethingWasDone) {
				removeFitAlgoData_DUM();
				makeShapeObsolete();
				calculateInnerFields();
			}
			
			break;
		}
		}// end switch stage
		

		RvManipulator.applyManipulatorAction(this, stageKey, srcCanvas, me.mouseX, me.mouseY, 
				mousePosPivotX, mousePosPivotY);	

	}
	
	
	
	
	
	public void applyActionChangeDiameterFourreau(RvConfigurationManager mgr) {
		
		if(holeType() != 2)
			return;
				
			Object fromThisComponent = mgr.getConfigurationItem("COMPONENT");
			
			RvTranslation label = new RvTranslation("Changer le diamètre du fourreau");
			RvTranslation title = new RvTranslation("Changer le diamètre du fourreau");
			Component parent = (fromThisComponent instanceof Component) ? (Component)fromThisComponent : null;
			
			int iSide = -1;
			// The dialog works in diameters: radii 0.05 and 0.06 show 0.12, and entering 0.2 sets
			// radius 0.1. iSide -1 applies it to both sides.
			double radius = Math.max(m_calculatedRadiusFront, m_calculatedRadiusBack);
			
			RvFloatFieldDialog dialog = new RvFloatFieldDialog ( appState().getConformityFrame(), title, label, (float)(2.*radius));
			dialog.create(parent);
			dialog.setVisible(true);
			if(dialog.statusIsOk()) {
				if(dialog.isValueAdmissible()) {
					setCalculatedRadius_fourreau(.5*(double)dialog.getValue(), iSide, true, true);
				} else {
					JOptionPane.showMessageDialog(parent, "Valeur saisie non autorisée (valeur numérique requise)");
				}
			}
	}
	
	
	public void setCalculatedRadius_fourreau(double radius, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape) {
		
		if(m_holeType != 2) 
			return;
		
		if(iSide==1 || iSide==2) {
			List<Point3f> calculatedVertices = (iSide==1) ? m_calculatedVerticesFront : m_calculatedVerticesBack;
			if(calculatedVertices==null)
				return;
			// le cercle est defini par les 3 premiers sommets
			Point3d C =  RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
			
			for(int i=0 ; i<calculatedVertices.size() ; i++) {
				Point3f P = calculatedVertices.get(i);
				Vector3d V =  RvUtilGeom.vecteurUnitaire(C, P); 
				// Each vertex is moved along its ray from the centre to distance radius.
				// Per-vertex updates are deferred so fields and shape are recomputed once at the
				// end.
				setCalculatedVertex( RvUtilGeom.additionne(C, V, radius), i, null, iSide, false, false);
			}
			
		} else {
			
			List<Point3f> calculatedVertices = m_calculatedVerticesFront;
			if(calculatedVertices!=null) {
				// le cercle est defini par les 3 premiers sommets
				Point3d C =  RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
				
				for(int i=0 ; i<calculatedVertices.size() ; i++) {
					Point3f P = calculatedVertices.get(i);
					Vector3d V =  RvUtilGeom.vecteurUnitaire(C, P); 
					setCalculatedVertex( RvUtilGeom.additionne(C, V, radius), i, null, 1, false, false);
				}				
			}
			

			calculatedVertices = m_calculatedVerticesBack;
			if(calculatedVertices!=null) {
				Point3d C =  RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
				
				for(int i=0 ; i<calculatedVertices.size() ; i++) {
					Point3f P = calculatedVertices.get(i);
					Vector3d V =  RvUtilGeom.vecteurUnitaire(C, P); 
					setCalculatedVertex( RvUtilGeom.additionne(C, V, radius), i, null, 2, false, false);
				}
			}

		}
	

		makeShapeObsolete();
		if(bCalculateInnerFields)
			calculateInnerFields();
		
		if(bRecalculateShape==true)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

	}
	
	
	
	protected void setCalculatedVertex(Point3d pt, int i, RvLocator locator, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape) {
		
		// Any side other than 1 selects the back list.
		List<Point3f> pivotVertices = (iSide==1) ? m_calculatedVerticesFront : m_calculatedVerticesBack;
		
		// i equal to size appends. A smaller i overwrites the existing Point3f in place, so every
		// holder of that object sees the change.
		if(pivotVertices.size()==i) {
			pivotVertices.add(new Point3f(pt));				
		} else {
			pivotVertices.get(i).set(pt);				
		}	
		
		makeShapeObsolete();
		if(bCalculateInnerFields)
			calculateInnerFields();
		if(bRecalculateShape==true)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);	
	}
	
	
	

	@Override
	public void calculateInnerFields() {
		super.calculateInnerFields();

		// Hole types other than 1 and 2 get only the base fields.
		switch(m_holeType) {
		case 1 : {
			calculateInnerFields_Tremie();
			break;
		} case 2 : {
			calculateInnerFields_Fourreau();
			break;
		}
		}
		
		// The manipulator is 15% of the largest theoric length. Example: lengths 2, 1 and 0.5 give
		// 0.3.
		m_manipulatorSize = .15f*(float)Math.max(m_theoricLengthU, Math.max(m_theoricLengthV,m_theoricLengthN));
	}

}
