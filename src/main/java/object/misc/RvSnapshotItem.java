package object.misc;

import algo.primitives.RvFrustum;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import demolition.RvVirtualStationBuilder;

import io.LocSourceType;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointBaseItem;

import org.apache.commons.io.output.StringBuilderWriter;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.panoramic.ErrorCodes;
import pov.panoramic.RvProjector;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.appearance.RvBasicAppearanceManager;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

public class RvSnapshotItem extends RvPointBaseItem
{
	public static final int classId = 1002;
	
	/**  valeur par défaut pour l'altitude de position de l'oeil / appareil photo */
	private static final double HUMAIN_EYE_HEIGHT = 1.7;
	/**  facteur standard de la taille du picto en fonction de la taille de l'item */
	private static final float localRadius = 0.1f;

	/**  champ de vision (en radians) */
	private double 		m_fov;
	/**  si on a hooké un loco : conserve son nom */
	@Nullable
	private String		m_hookedLocatorName = null;
	
	protected static final int nbClicksNeededForCreation = 3;
	protected int m_nbClicks = 0;
	protected int m_nbVertices = 0;
	
	// les 2 points exprimés en coordonnées data
	// note: la position du "trepied" n'est pas sauvegardée
	private Point3d m_trepied;
	private Point3d m_pointInSightInDataSys;
	
	
	/**
	 * Si ce snapshot est rattaché à un loco, retourne celui-ci.
	 * Sinon c'est l'algo par défaut qui sera utilisé.
	 */
	@Override
	public RvLocator getBestVisibleLocator(boolean bAllowUHDs, boolean bCalculateIfMissing, boolean bFireEvent)
	{
		RvProject relatedProject = getRelatedProject();
		if (relatedProject==null)
			return null;
		RvSiteStructure siteStructure = relatedProject.getSiteStructure();
		if (siteStructure == null)
			return null;
		
		// When hooked, the hooked locator is returned by name and the arguments are unused. The
		// result is null if no locator has that name.
		if (isAvailableInPOV())
		{
			return siteStructure.getLocator(m_hookedLocatorName);
		}
		else
			return super.getBestVisibleLocator(bAllowUHDs, bCalculateIfMissing, bFireEvent);
	}
	
	public double fieldOfView()
	{
		return m_fov;
	}
	
	public void setFieldOfView(double fov)
	{
		m_fov = fov;
	}
	
	/**
	 * @param bInLocalSystem si true le point est exprimé en coordonnées locales
	 * @return le point dans la mire exprimé en local ou bien en coordonnées data
	 */
	public Point3f getPointInSight(boolean bInLocalSystem)
	{
		// The target is null until the third creation stage or a load has set it. Each call
		// returns a new point.
		if (m_pointInSightInDataSys == null)
			return null;
		if (!bInLocalSystem)//si le point donné est déjà en coordonnées data, il est plus simple que l'on ne s'embête pas à appliquer des transfos
			return new Point3f(m_pointInSightInDataSys);
		
		Point3f pointInSight = new Point3f(m_pointInSightInDataSys);
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		mtxInv.transform(pointInSight);
		return pointInSight;
	}
	
	/**
	 * @param bInLocalSystem si true le vecteur est exprimé en coordonnées locales
	 * @return le vecteur qui va de l'oeil VERS le point regardé
	 */
	public Vector3f getTowards(boolean bInLocalSystem)
	{
		// The local view direction is always -Z, because setPointInSight builds the frame with +Z
		// pointing from the target back to the eye.
		Vector3f towards = new Vector3f(0,0,-1);
		if (bInLocalSystem)
			return towards;
		
		Mat4f mtx = getTransformationMatrixByRef();
		mtx.transform(towards);
		return towards;
	}
	
	/**
	 * @param pointInSight le point regardé
	 */
	public void setPointInSight(Point3d pointInSight)
	{
		// Stores the target first, then rebuilds the local-to-world frame so that local -Z points
		// from the eye to the target. If no direction or X axis can be derived (null), the new
		// target is kept but the matrix keeps its previous orientation. Example: eye (0,0,0),
		// target (0,0,-5) gives Z=(0,0,1), X=Y×Z=(1,0,0), Y=Z×X=(0,1,0), so no rotation.
		m_pointInSightInDataSys = new Point3d(pointInSight);
		// mettre à jour la matrice de transfo local to world
		Vector3f axisZ  = RvUtilGeom.vecteurUnitaire(getCenter(), new Point3f(m_pointInSightInDataSys));
		if (axisZ==null)
			return;
		axisZ.negate();
		Vector3f axisY  = RvUtilGeom.axisYf();
		// 1) calculer X = Y x Z
		Vector3f axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);
		if (axisX==null)
			return;
		axisX.normalize();
		// 2) recalculer Y = Z x X
		axisY = RvUtilGeom.produitVectoriel(axisZ, axisX);
		axisY.normalize();
		// 3) matrice de transfo associée
		Mat4f matLocalToWorld = RvMatrixTransformation.getTransformationMatrix(getCenter(), axisX, axisY, axisZ);
		setLocalToWorldTransformMatrix_DUM(matLocalToWorld);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION / INITIALISATION
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public RvSnapshotItem()
	{
		super();
	}
	
	/**
	 * @param appState
	 * @param project
	 */
	public RvSnapshotItem(RvAppState appState, RvProject project)
	{
		super(appState,project);
		setItemGroupId_insideCurrentProject(0,false);
		setPointLike(true);
	}
	
	@Override
	public void setProject(RvAppState appState,RvProject project)
	{
		super.setProject(appState,project);
		// The item is marked point-like again whenever its project is set.
		setPointLike(true);
	}
	
	/**
	 * initialise directement l'oeil, le point dans la mire, le champ de vision et le loco hooké
	 * @param eye
	 * @param pointInSight
	 * @param fov
	 * @param locatorName
	 */
	public void set_DUM(Point3d eye, Point3d pointInSight, double fov, @Nullable String locatorName)
	{
		// 1) centre: raw
		setCenter_raw(eye.x,eye.y,eye.z,false);
		// 2) point dans la mire
		setPointInSight(pointInSight);
		// 3) champ de vision
		setFieldOfView(fov);
		// 4) itém hookable sur un loco ?
		m_hookedLocatorName = locatorName;
	}
		
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// 								MÉTHODES STRUCTURELLES ET D'AFFICHAGE OBLIGATOIRES 
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean allowsVertexInsertionOrDeletion()
	{
		return false;
	}
	
	@Override
	public float getShapeScaleAdaptor()
	{
		return localRadius;
	}
	
	@Override
	public Object createGeometryInstance()
	{
		return null;
	}
	
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
	{
		if ((canvas==null) || !m_isValid)
			return null;
		
		// The frustum and tripod line are only shown while the item is selected.
		if (!isSelected())
			return null;
		
		BranchGroup satelliteBG = new BranchGroup();
				
		// matrice shape -> data et son inverse
		Mat4f matFromShapeToData = getCopyMatrixFromShapeToData();
		Mat4f matFromDataToShape = new Mat4f(matFromShapeToData);
		matFromDataToShape.invert();

		// scale de la shape
		float scaleFromUnitToInner = getShapeScaleAdaptor();
		// With the adaptor at 0.1 this factor is 10.
		double scaleFromInnerToUnit = 1. / scaleFromUnitToInner;
			
		// taille du frustum
		double size = 1.;
		if (canvas.panel().frameType()==RvAppState.FrameType.TOP_VIEW)
		{
			Double annotationSize = ((Double)appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE"));
			size = 1.*annotationSize;
		}
		else
		{
			// Outside top view the frustum is sized in shape units. With a scale adaptor of 0.1
			// this gives size 10, near 1 and far 10.
			size *= scaleFromInnerToUnit;
		}
		// A zero FOV (never set) is drawn as PI/4, so each half-angle is 22.5 degrees. The frustum
		// is square because both half-angles are equal.
		double fov = m_fov;
		if (fov==0)
			fov = Math.PI/4.;
					
		// taille loin/près
		// (TODO: essayer d'avoir le "vrai" loin près)
		double farClip = size;
		double nearClip = 0.1*size;
		
		// "towards" en coordonnées locales
		Vector3d direction = new Vector3d(getTowards(true));
		
		// demi-angles d'ouverture
		double halfThetaX = 0.5*fov;
		double halfThetaY = halfThetaX;
		
		RvFrustum frustum = new RvFrustum(new Point3d(),direction,RvUtilGeom.axisY(),halfThetaX,halfThetaY,nearClip,farClip);
		
		// création de la shape
		Appearance ap = new Appearance();
		LineAttributes la = new LineAttributes();
		la.setLineWidth(2.f);
		ap.setLineAttributes(la);
		satelliteBG.addChild(frustum.createShape(ap,getBasisColor()));
		
		// line du trepied vers le centre
		if (m_trepied != null)
		{
			List<Point3f> calculatedVerticesLocal = new ArrayList<Point3f>();
			Point3f P = new Point3f(m_trepied);
			// The tripod line is built in shape coordinates, so both ends go through the
			// data-to-shape inverse.
			matFromDataToShape.transform(P);
			calculatedVerticesLocal.add(new Point3f(P));
			P = new Point3f(getCenter());
			matFromDataToShape.transform(P);
			calculatedVerticesLocal.add(P);
			RvLineItem.addLineShapes(satelliteBG, canvas, calculatedVerticesLocal,
					false, isSelected(), isHovered(), isPickable(), getBehaviorType(canvas!=null?canvas.panel():null),getBasisColor());
		}
		
		RvEditContextManager.addMagnetSupportShapes(satelliteBG, canvas, isSelected(), isHovered(), getBehaviorType(canvas.panel()), getBasisColor(), matFromDataToShape, getRelatedProject());
		
		return satelliteBG;
	}
	
	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement)
	{
		RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		if (!m_isValid)
			return mgrShapeBG;
		
		// creation de l'appearance
		String appKey = "POI";
		if (isSelected())
			appKey += " SELECTED";
		else if (isHovered())
			appKey += " SELECTED";
		else
			appKey += " UNSELECTED";
		Appearance app = RvBasicAppearanceManager.getAppearance(appKey, canvas);
		
		double defaultSize = radiusWhenPointLike();
		double scaleFactor = 1;
		// Ortho panels take both the size and the scale from their display manager. Otherwise the
		// configured annotation size and a scale of 1 are used.
		if (mgrShapeBG.canvas.panel() instanceof RvPanelOrtho)
		{
			RvPanelOrtho panelOrtho = (RvPanelOrtho)mgrShapeBG.canvas.panel();
			RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
			if (displayMgr!=null)
			{
				scaleFactor = displayMgr.displayAnnotationScaleFactor();
				defaultSize = displayMgr.getItemPointDisplaySize();
			}
			else
			{
				Rvlog.logger.debug("C pas un peu chelou que panelOrtho.getDisplayManager() soit null ?");
			}
		}
		
		addBilboardShape(canvas, null, scaleFactor, defaultSize, defaultSize, app, mgrShapeBG);
		
		return mgrShapeBG;
	}
	
	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered()
	{
		return false;
	}
	
	@Override
	public double radiusWhenPointLike()
	{
		return  ((Double)appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE"));
	}
	
	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG)
	{
		return false;
	}
	
	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask)
	{
		return false;
	}
	
	@Override
	public void resumeGhostMode()
	{
		// rien à faire
	}
	
	/**
	 * Accès aux points en coordonnées locales si bInLocalSystem=true ou dans le système data sinon
	 * @param i 0 pour le centre, 1 pour le point dans la mire
	 * @param bInLocalSystem
	 * @return le point, ou null
	 */
	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		if (!isValid())
			return null;
		// Index 0 is the eye and 1 the target here, which differs from the handle indices 1 and 2
		// used when hovering and moving.
		return (i==0) ? getCenter(bInLocalSystem) : (i==1) ? getPointInSight(bInLocalSystem) : null;
	}
	
	/**
	 * @return le nombre de points créés
	 */
	@Override
	public int nbVertices()
	{
		return m_nbVertices;
	}
	
	/**
	 * "hors JOGL" on dessine les poignées du centre et du point dans la mire
	 * @param canvas
	 * @param draw
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		RvSelectionManager.getCurrent();
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(),false,true);
		
		// couleurs des points en fonction de leur status de sélection
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		Color colLocked = Color.DARK_GRAY;
		Color colCenter = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		
		// point dans la mire en coordonnées communes
		Point3d Pcommun = null;
		IRvProject myProject = getRelatedProject();
	
		// 1 poignée à la cible (sauf qd on est en train de glisser la souris) et une au centre
		if (isSelected() && isValid())
		{
			Color poigneeFillColor = colLocked;
			Color poigneeContourColor = Color.WHITE;
			if (bIsEditable)
			{
				poigneeContourColor = getBasisColor();
				poigneeFillColor = colSelected;
			}
			
			// The target handle is hidden while the mouse is dragged. It is drawn at radius 12
			// when it is the selected vertex, otherwise 6.
			if (!editContextManager.mouseIsDragged)
			{
				Pcommun = IRvProject.data2Common(getPointInSight(false), myProject);
				RvUtilJava2D.drawCircleVertex(Pcommun, (selectedVertexIndex() == 2) ? 12 : 6, canvas, draw, poigneeContourColor, poigneeFillColor, true, true, (selectedVertexIndex() == 2) ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite);
			}
			
			Point3f center = getCenter();
			Point3d centerCommun = IRvProject.data2Common(center, myProject);
			RvUtilJava2D.drawCircleVertex(centerCommun, 3, canvas, draw, colLocked, colCenter, true, true, RvDisplay3DManager.fillComposite);
			
			// segment centre -> point dans la mire
			Point3d pointInSightCommun = IRvProject.data2Common(getPointInSight(false), myProject);
			if (pointInSightCommun!=null)
			{
				RvUtilJava2D.drawSegment(centerCommun.x, centerCommun.y, centerCommun.z, pointInSightCommun.x, pointInSightCommun.y, pointInSightCommun.z,
						false, false, 0., true, true, RvLineEigenVertexManager.hedgePaint, RvLineEigenVertexManager.hedgePaint, null, RvLineEigenVertexManager.hedgeStroke, null, RvLineEigenVertexManager.hedgeComposite, canvas, draw);
			}
		}
		
		// poignées standards
		super.drawOverlay(canvas,draw);
	}
		
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//								APIS PUBLIQUES de mise à jour de la structure du POI (à travers le clic souris)
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		return false;
	}
	
	@Override
	public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape)
	{
		// passage en coordonnées data
		Point3d PinDataSys = IRvProject.common2Data(pt, getRelatedProject());
		
		// Creation stages: 0 vertices means the click places the tripod, 1 means it places the
		// eye, 2 means it places the target. setFullyCreated sets the count to 3.
		if (m_nbVertices==0)
		{
			m_trepied = new Point3d(PinDataSys);
			m_nbVertices++;
			if ((canvas.panel()!=null) && (canvas.panel() instanceof RvPanelOrtho))
			{
				// en vue ortho, le 1er point donne directement la position de l'oeil (trepied + hauteur d'oeil)
				PinDataSys.y += HUMAIN_EYE_HEIGHT;
				setValueDirect(RvDEItem.ItemProperty.CENTER, PinDataSys, false);
				m_nbVertices++;
				incrementNbClicks();
			}
		}
		else if (m_nbVertices==1)
		{
			// position de l'oeil contrainte par rapport au trepied
			RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
			PinDataSys = RvEditContextManager.getConstrainedCoordinates(new Point3f(pt),new Point3f(m_trepied),currCartesian,false,true,false,false);
			setValueDirect(RvDEItem.ItemProperty.CENTER, PinDataSys, false);
			m_nbVertices++;
		}
		else if (m_nbVertices==2)
		{
			Vector3d dirInDataSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinDataSys);
			if (dirInDataSys != null)
			{
				// In ortho view the target is placed one unit from the eye in the horizontal
				// direction of the click. A purely vertical direction is ignored and the count
				// does not advance, so the next click tries again.
				if ((canvas.panel()!=null) && (canvas.panel() instanceof RvPanelOrtho))
				{
					// projeter la direction dans le plan horizontal
					dirInDataSys.y = 0.;
					if (dirInDataSys.lengthSquared()==0.)
						return;
					
					dirInDataSys.normalize();
					Point3d pointInSightInDataSys = RvUtilGeom.additionne(getCenter(), dirInDataSys);
					setPointInSight(pointInSightInDataSys);
					m_nbVertices++;
					makeShapeObsolete();
				}
				else
				{
					setPointInSight(PinDataSys);
					
					m_nbVertices++;
					makeShapeObsolete();
				}
			}
		}
	}
	
	@Override
	public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape)
	{
		// Indices follow getHoveredVertexIndex: 1 is the eye and 2 is the target. Index 0, the
		// tripod, cannot be moved. During creation the caller passes nbVertices()-1, so only the
		// last-placed vertex follows the mouse.
		if ((i == -1) || (i >= nbVertices()))
			return;
		// passage en coordonnées data
		Point3d PinDataSys = IRvProject.common2Data(toThisPosition, getRelatedProject());
		boolean bSomethingWasDone = false;

		if (i==0)
		{
			// rien à faire
		}
		else if (i==1)
		{
			if ((canvas.panel()!=null) && (canvas.panel() instanceof RvPanelOrtho))
			{
				// en vue ortho, le point donne directement la position de l'oeil (trepied + hauteur d'oeil)
				PinDataSys.y += HUMAIN_EYE_HEIGHT;
				setValueDirect(RvDEItem.ItemProperty.CENTER, PinDataSys, false);
				if (m_trepied != null)
				{
					m_trepied.x = PinDataSys.x;
					m_trepied.y = PinDataSys.y - HUMAIN_EYE_HEIGHT;
					m_trepied.z = PinDataSys.z;
				}
				bSomethingWasDone = true;
			}
			else
			{
				// The tripod only exists for items created by clicks in this session; it is never
				// saved or read. Loaded items therefore cannot have their eye moved outside ortho
				// view.
				if (m_trepied==null)
					return;

				// position de l'oeil contrainte par rapport au trepied
				RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
				PinDataSys = RvEditContextManager.getConstrainedCoordinates(new Point3f(toThisPosition),new Point3f(m_trepied),currCartesian,false,true,false,false);
				setValueDirect(RvDEItem.ItemProperty.CENTER, PinDataSys, false);
				bSomethingWasDone = true;
			}
		}
		else if (i==2)
		{
			Vector3d dirInDataSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinDataSys);
			if (dirInDataSys == null)
				return;
			// 1) en vue ortho, ramener le vecteur dans l'horizontale
			boolean bOk = true;
			boolean bIsOrtho = (canvas.panel()!=null) && (canvas.panel() instanceof RvPanelOrtho);
			if (bIsOrtho)
			{
				dirInDataSys.y = 0.;
				if (dirInDataSys.lengthSquared()!=0.)
					dirInDataSys.normalize();
				else
					bOk = false;
			}
			
			if (bOk)
			{
				// 2) mise à jour du point dans la mire
				if (bIsOrtho)
					PinDataSys = RvUtilGeom.additionne(getCenter(), dirInDataSys);
				setPointInSight(PinDataSys);
				bSomethingWasDone = true;
			}
		}
		
		if (bSomethingWasDone)
		{
			makeShapeObsolete();
		}
	}
	
	/**
	 * @param mouseX
	 * @param mouseY
	 * @param canvas
	 * @param eye
	 * @param distanceThresholdPix
	 * @return 1 si c'est le centre qui est survolé par la souris, 2 pour le point dans la mire, -1 sinon
	 */
	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		if (!isValid())
			return -1;
		final IRvProject myProject = getRelatedProject();
		
		double dmin2pix = Double.POSITIVE_INFINITY;
		int imin = -1;
		double d2pix;
		
		d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, IRvProject.data2Common(getCenter(false), myProject), canvas, distanceThresholdPix);
		if (d2pix<dmin2pix)
		{
			dmin2pix = d2pix;
			imin = 1;
		}
		
		// The target is tested after the centre with a strict comparison, so when both are equally
		// close the centre wins.
		d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY,IRvProject.data2Common(getPointInSight(false), myProject), canvas, distanceThresholdPix);
		if (d2pix<dmin2pix)
		{
			dmin2pix = d2pix;
			imin = 2;
		}
		
		return imin;
	}
		
	@Override
	public int selectedVertexIndex() 
	{
		return selectedVertexIndex_default();
	}
	
	@Override
	public void incrementNbClicks()
	{
		m_nbClicks++;
	}
	
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me,
			int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bIsNowFullyCreatedByThisAction = false;
		// la création est terminée après 3 clics
		if (m_nbClicks == 3)
			bIsNowFullyCreatedByThisAction = true;
		
		return bIsNowFullyCreatedByThisAction;
	} 	
	
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bSomethingWasDone = false;
		Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
		srcCanvas.getClickedDirection(mousePosPivotX, mousePosPivotY, null);

		addVertex(editContextManager, srcCanvas, clickedPoint, clickedDirection, locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}
		
	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager,RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bSomethingWasDone = false;
		moveVertex(editContextManager, srcCanvas, clickedPoint,(nbVertices()-1), locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	} 
	
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		boolean bSomethingWasDone = false;
		if (selectedVertexIndex()==-1)
			return false;
		moveVertex(editContextManager, srcCanvas, clickedPoint, selectedVertexIndex(),locator, false);
		return bSomethingWasDone;
	} 

	@Override
	public void setInsertVertexMode(boolean val)
	{
		// non applicable
	}

	//////////////////////////////////////////////////////////////
	// SAUVEGARDE //
	//////////////////////////////////////////////////////////////

	@Override
	public void write3D(RvWriterOBJ writer, Mat4d matDataToCS)
	{
		// ne doit pas écrire l'objet.. 
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// variables temporaires possiblement remplies
		m_hookedLocatorName = null;
		Point3f pointInSight = null;
		// fill 
		for (String line : lines)
		{
			// Each line is "TAG:: value". A line without "::", or with more than one, leaves the
			// value empty. Unknown tags, including "COORD NATIVE", are ignored.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = "";
			if (tmpSplit.length==2)
				dataStr = tmpSplit[1];
			switch (tag)
			{
				// coordonnées de l'oeil
				case "EYE NATIVE"		:
					{
						setCenter_raw(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr),false);
						break;
					}
				case "POINT IN SIGHT NATIVE":
					pointInSight = new Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr));
					break;
				// ancien format: point dans la mire relatif au loco source, l'oeil étant la position du loco
				case "POINT IN SIGHT"	:
					{
						RvLocator locator = siteStructure.getLocator(m_srcLocatorName);
						pointInSight = new Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator));
						setCenter_raw(locator != null ? new Point3f(locator.position()) : new Point3f(), false);
						break;
					}
				// FOV
				case "FOV"				:
					m_fov = Float.parseFloat(dataStr.trim());
					break;
				// attachement au loco
				case "HOOKED LOCATOR"		:
					m_hookedLocatorName = dataStr.trim();
					break;
			}
		}
			
		// The target is applied after the loop so the eye is already set whatever the line order,
		// since setPointInSight builds the frame from the current centre.
		if (pointInSight != null)
			setPointInSight(new Point3d(pointInSight));
		
		// sans loco hooké explicite : hooker le loco source s'il est situé à la position de l'oeil
		if ((m_hookedLocatorName==null) && (m_srcLocatorName != null) && (siteStructure != null))
		{
			RvLocator loc = siteStructure.getLocatorWhetherStandardOrHighReso(m_srcLocatorName);
			Point3f p = getCenter();
			if ((loc!=null) && (p!=null) && (RvUtilGeom.distance(loc.getCenter(),p)<RvAlgoSettings.geometryEpsilon))
				m_hookedLocatorName = m_srcLocatorName;
		}
		
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	@Override
	public void setFullyCreated(boolean val)
	{
		// Forcing 3 vertices lets moveVertex accept indices 1 and 2 on items that were loaded
		// rather than clicked.
		super.setFullyCreated(val);
		if (val)
			m_nbVertices = 3;
	}
	
	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = new ArrayList<String>();
		Point3f pointInSight = getPointInSight(false);
		// An invalid item or one without a target writes no lines at all.
		if (!m_isValid || (pointInSight==null))
			return lines;
		// version des coordonnées
		lines.add("COORD NATIVE:: 1");
		// FOV
		lines.add("FOV:: "+m_fov);
		// localisation du point dans la mire
		lines.add("POINT IN SIGHT NATIVE:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(pointInSight));
		// localisation de l'oeil
		lines.add("EYE NATIVE:: "+RvIoBinaryRV3D.writeCoordinatesMotorToReal(getCenter()));
		
		// nom du locator sur lequel je me hooke
		if (!RvUtil.isNullOrEmpty(m_hookedLocatorName))
			lines.add("HOOKED LOCATOR:: "+m_hookedLocatorName);
		
		return lines;
	}
	
	///////////////////////// ///////////////////////// /////////////////////////
	// AUTRES
	///////////////////////// ///////////////////////// /////////////////////////
	@Override
	public String type()
	{
		return "Snapshot";
	}
	
	@Override
	public String contextDependentType()
	{
		// The result is "Snapshot" when hooked and "Snapshot3D" otherwise.
		return type()+ (isAvailableInPOV() ? "" : "3D");
	}
	
	@Override
	public int nbPoints3DHR()
	{
		return 0;
	}
	
	@Override
	public int nbTriangles3DHR()
	{
		return 0;
	}
	
	@Override
	public int nbPoints3DInShape()
	{
		return 0;
	}
	
	@Override
	public int nbTriangles3DInShape()
	{
		return 0;
	}

	@Override
	public int classId()
	{
		return classId;
	}

	@Override
	public float getManipulatorSize()
	{
		RvBoundingBox bb = getBoundingBox();
		if (!RvBoundingBox.isValid(bb))
			return 0;
		
		// With localRadius 0.1 this is 0.22, or 0 when the bounding box is invalid.
		return localRadius * 2.2f;
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		String formatVersion = params.getVersionIdSanitized();
		
		RvSiteStructure structure = getRelatedSiteStructure();
		RvLocator locator = structure != null ? structure.getLocator(m_srcLocatorName) : null;
		Point3f pointInSight = getPointInSight(false);
		
		try
		{
			final DataOutputStream dataOut = params.getDataOut();
			// The field order here must match readBinarySpecificData. The FOV is narrowed to
			// float, and a null hooked name is written as an empty string.
			switch(formatVersion)
			{
				case "v1.0":
				case "v1.1":
				case "v1.2":
					// anciennes versions: point dans la mire relatif au loco source
					try
					{
						dataOut.writeUTF(m_hookedLocatorName != null ? m_hookedLocatorName : "" );
						dataOut.writeFloat((float)m_fov);
						RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(pointInSight.x,pointInSight.y,pointInSight.z,params.getFormat().equals("light") ? null : locator,dataOut);
					}
					catch (Exception e)
					{
						Rvlog.logger.error("Couldn't export snapshot: " +  Rvlog.toString(e));
					}		
					break; 
				case "v1.3":
				// Any unrecognised version is written with the v1.3 layout: name, FOV, eye, then
				// target.
				default:
					try
					{
						dataOut.writeUTF(m_hookedLocatorName != null ? m_hookedLocatorName : "" );
						dataOut.writeFloat((float)m_fov);
						RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, dataOut);
						RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(pointInSight, null, dataOut);
					}
					catch (Exception e)
					{
						Rvlog.logger.error("Couldn't export snapshot: " +  Rvlog.toString(e));
					}	
					break;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Unable to write binary : " + e.getLocalizedMessage());
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		// The version is trimmed and lowercased so that "V1.3" matches the cases. A missing
		// version is read as v1.0.
		String formatVersion = versionId!=null?versionId:"V1.0";
		formatVersion = formatVersion.trim().toLowerCase();
		Point3f position = new Point3f();
		Point3f pointInSight =  new Point3f();
		
		RvSiteStructure siteStructure = getRelatedProject()!=null ? getRelatedProject().getRelatedSiteStructure() : null;
		try
		{
			switch(formatVersion)
			{
				case "v1.0":
				case "v1.1":
				case "v1.2":
					// An empty name read here counts as not hooked in isAvailableInPOV.
					m_hookedLocatorName = dis.readUTF();
					m_fov = dis.readFloat();

					// anciennes versions: point dans la mire relatif au loco hooké
					RvLocator locator = (RvUtil.isNullOrEmpty(m_hookedLocatorName) || (siteStructure == null)) ? null : siteStructure.getLocator(m_hookedLocatorName);
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, pointInSight);
					// l'oeil est à la position du loco
					setCenter_raw(locator != null ? new Point3f(locator.position()) : new Point3f() , false);	
					setPointInSight(new Point3d(pointInSight));
					calculateInnerFields();
					setFullyCreated(true);
					return true;
				case "v1.3":
				default:
					m_hookedLocatorName = dis.readUTF();
					m_fov = dis.readFloat();

					// position de l'oeil
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
					setCenter_raw(position,false);
					// le point dans la mire
					RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, pointInSight);
					setPointInSight(new Point3d(pointInSight));
					calculateInnerFields();
					setFullyCreated(true);
					return true;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("error in readBinarySpecificData");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}
	
	@Override
	public void calculateInnerFields()
	{
		// BB réduite au centre, vide tant que l'oeil n'est pas placé
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		if (!m_isValid)
			return;
		// The bounding boxes shrink to the eye: the local origin for the inner box, and the centre
		// in data for the outer one.
		setTransformationMatrix_DUM(getTransformationMatrixByRef());
		
		m_innerBB.add(0,0,0);
		m_BB.add(getCenter());
		
		// màj Octree associée
		updateModelOctreeLink();
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		SnapshotProperty propPhoto = prop.as(SnapshotProperty.class);
		if (propPhoto != null)
		{
			enabledUnlessInRecycleBin();
		}
		return super.isPropertyEditable(prop, context);
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		SnapshotProperty propPhoto = prop.as(SnapshotProperty.class);
		if (propPhoto == null)
		{
			// Any property not specific to snapshots marks the shape obsolete before the parent
			// class handles it.
			makeShapeObsolete();
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		switch (propPhoto)
		{
			// Button and text properties are accepted without changing anything.
			case USE_POV:
			case TODO:
				return true;
			case USE_3D:
				return isInRecycleBin();
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
	}

	@Override
	public Object getValue(IProperty prop)
	{
		SnapshotProperty propPhoto = prop.as(SnapshotProperty.class);
		if (propPhoto == null)
		{
			return super.getValue(prop);
		}
		switch (propPhoto)
		{
			// Only AVAILABLE_IN_POV has a value; the buttons return null.
			case AVAILABLE_IN_POV:
				return isAvailableInPOV();
			case USE_POV:
			case USE_3D:
				break;
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				break;
		}
		return null;
	}
	
	/**
	 * Le snapshot est-il disponible comme POV ?
	 * (ie RvSnapshotItem hooké sur un loco)
	 */
	public boolean isAvailableInPOV()
	{
		// An empty name counts the same as no hook.
		return ! RvUtil.isNullOrEmpty(m_hookedLocatorName);
	}
	
	/**
	 * @return le loco auquel ce RvSnapshotItem est hooké, ou null
	 */
	public RvLocator getHookedLocator()
	{
		RvProject project = getRelatedProject();
		if (project==null)
			return null;
		RvSiteStructure siteStructure = project.getSiteStructure();
		if (siteStructure == null)
			return null;
		return (m_hookedLocatorName==null) ? null : siteStructure.getLocatorWhetherStandardOrHighReso(m_hookedLocatorName);
	}

	@Override
	public boolean canBeSelected(RvCanvas3D canvas)
	{
		return false;
	}
	
	/**
	 * met à jour l'image avec la vue du snapshot
	 * @param image
	 * @param progressReport
	 */
	public void updateScreenShot(BufferedImage image, Consumer<Double> progressReport)
	{
		RvLocator srcLoc = getBestVisibleLocator(true, true, true);
		Vector3d directionInComonSystem = RvUtilGeom.vecteurUnitaire(srcLoc.positionCommon(), getPointInSight(false));
		double fov = m_fov;
		RvLocatorHelper.updateVignette(image, srcLoc.getBestPack(), directionInComonSystem, RvUtilGeom.axisY(), fov, progressReport);
	}
	
	/**
	 * crée une vignette avec la vue du snapshot
	 * @param width
	 * @param height
	 * @return la vignette
	 */
	public BufferedImage createScreenShot(int width,int height)
	{
		RvLocator srcLoc = getBestVisibleLocator(true, true, true);
		if (srcLoc == null)
			return null;
		Vector3d directionInComonSystem = RvUtilGeom.vecteurUnitaire(srcLoc.positionCommon(), getPointInSight(false));
		double fov = m_fov;
		Point2i imageDimensions = new Point2i(width, height);
		return RvLocatorHelper.createVignetteAsync(srcLoc.getPack(), directionInComonSystem, RvUtilGeom.axisY(), fov, imageDimensions);
	}

	/**
	 * converti ce snapshot en POI
	 * @return un message de status
	 */
	public String convertToPOI()
	{
		// notification de progression
		IRvNotifProgress notif = NotificationsUtil.createAndAddNotification("Convert to POI");
		StringBuilder resultContainer = new StringBuilder();
		// The status text builds up in resultContainer. An exception returns only an error line,
		// and any text written so far is dropped.
		try(PrintWriter writer = new PrintWriter(new StringBuilderWriter(resultContainer)))
		{
			RvVirtualStationBuilder vsb = RvVirtualStationBuilder.create(getRelatedProject(), getInnerToCommonMatrix(), LocSourceType.POI, 
					RvDepthBuffer.ImageSize._8K, name(), true);
			// configuration avec les infos qu'on a d'avance
			vsb.setComment(comments())
			.setHyperlink(hyperlink())
			.setZenith(true)
			.setSize(RvDepthBuffer.ImageSize._8K);
			// lancer la création du loco virtuel
			boolean bcreateSuccess = vsb.createVirtualLocator(new RvProjector.ProjectionResult(null, null,null, ErrorCodes.SUCCESS), null, notif);
			
			if(bcreateSuccess)
			{
				String newName = vsb.getLocator().name();
				// The snapshot is removed only after the virtual locator was created. A failed
				// removal is still reported as a half success.
				if(RvVirtualStationBuilder.deleteOrHideItem(this, true))
				{
					writer.println("[Success] " + name() + " ==> "+ newName);
				}
				else
				{
					writer.println("[half-Success] "+ name() + " => " + newName + ". But we couldn't destroy the POI.");
				}
			}
			else
			{
				writer.println("[FAILURE] " + name() + " wasn't able to create a new Virtual station."); 
			}
		}
		catch(Exception e)
		{
			return String.format("[ERROR] there was an error converting %s(%s)", name(), e.getMessage()); 
		}
		return resultContainer.toString();
	}
	
	@Override
	protected boolean checkIfShouldBeDisplayedPrivate(@NotNull RvPanel panel)
	{
		// A snapshot hooked to a locator is never displayed as a 3D item.
		if (isAvailableInPOV())
		{
			return false;  
		}
		else
		{
			return super.checkIfShouldBeDisplayedPrivate(panel);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	public enum SnapshotProperty implements IProperty
	{
		AVAILABLE_IN_POV(TypeField.BOOLEAN),
		USE_POV(TypeField.BUTTON),
		USE_3D(TypeField.BUTTON),
		TODO(TypeField.STRING);
		
		private TypeField m_typeField;
		
		private SnapshotProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	}
}
