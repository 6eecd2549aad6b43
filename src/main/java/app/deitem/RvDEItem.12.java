package app.deitem;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvTransformations;

import campaign.RvAcquisitionCampaign;

import decision.IRvFilterable;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Predicate;

import javafx.util.Pair;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.RvProgressBar;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.units.Measurable;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;

public abstract class RvDEItem extends RvDEElement 
implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent
{
  @NotNull
  private RvElementStatusFlag m_statusFlag                  = new RvElementStatusFlag();
  @Override
  public boolean             equals(Object other)
  {
     if(other instanceof RvDEItem)
     {
        RvDEItem otherItem = (RvDEItem) other;
        // Equality needs both the same intrinsic id and the same related project. Each instance
        // takes the next value of allCreated when it is built.
        if(otherItem.m_intrinsicId == m_intrinsicId)
        {
           //même identifiant mais autre projet => on n'a PAS égalité
           if(Objects.equals(otherItem.getRelatedProject(), this.getRelatedProject()))
              return true;
           else
              return false;
        }
        else
           return false;
     }
     else
        return false;
  }
  @Override
  public final int           hashCode()
  {
     // Final, so every subclass keeps this hash of the parent hash, the id and the project.
     return Objects.hash(super.hashCode(),m_intrinsicId,getRelatedProject());
  }
  
  private final long   m_intrinsicId = allCreated.incrementAndGet();
  
  /**matrice de localisation de l'élément (changement de repère de l'espace courant pour placer cet élément dans son repère final, exprimé dans le repère projet).*/
  @NotNull
  private Matrices.Mat4f m_transformationMatrix  = RvMatrixTransformation.createIdentityMatrix_4f();
  

  protected void          setTranslation_DUM( double x, double y, double z)
  {
    // Writes the translation column of the 4x4 matrix, narrowed to float.
    m_transformationMatrix.m03=(float)x;
    m_transformationMatrix.m13=(float)y;
    m_transformationMatrix.m23=(float)z;
    
  }
  
  protected void setRotation_DUM(Matrices.Mat3d rot) 
  {
    m_transformationMatrix.setRotation(rot);
    // The inverse is recomputed after the rotation changes, so readers of the inverse matrix see
    // the new rotation.
    calcInverse();
  }
  
  protected void setRotation_DUM(Matrices.Mat4d  rot) 
  {
    Matrices.Mat3d rot3 = new Matrices.Mat3d();
    // Only the 3x3 rotation/scale part of rot is used, and its translation is ignored.
    rot.getRotationScale(rot3);
    setRotation_DUM(rot3);
  }
  
  
  //INIT et CREATION ITEM
  //---------------------
  public boolean introduceToDE(@Nullable RvDEItemGroup grpDest, String siteStructureNodePath)
  {
    // The default draws the item on the 3D, POV and top views and notifies listeners and the
    // application.
    return introduceToDE(grpDest, siteStructureNodePath, true, true,true, true);
  }
  
  /**
   * methode appelée à l'issue de la création manuelle d'un élément
   * **/
  public boolean introduceToDE(@NotNull RvDEItemGroup grpDest,String siteStructureNodePath,boolean bDraw3D, boolean bDrawPOV,boolean bDrawMap,boolean bInformWorld)
  {
    // Declared not-null but still checked, because the two-argument overload passes a nullable
    // group. Logs and returns false without touching the item.
    if(grpDest==null)
    {
      Rvlog.logger.error("Cannot add "+this+" item to NULL group!");
      return false;
    }
    
    doneCreating_DUM();
    RvAppState appState      = RvAppState.getCurrent();
    setDateCreation        (new Date());
    // The last-modified date starts equal to the creation date.
    setDateLastModified_DUM(dateCreation());
    if(appState!=null)
    {
      setCreatorName(appState.userName());
    }
    if(siteStructureNodePath!=null)
      setSiteStructureNodePath(siteStructureNodePath, true, false);
    setDrawnOn3DView_DUM (bDraw3D);
    setDrawnOnPovView_DUM(bDrawPOV);
    setDrawnOnTopView_DUM(bDrawMap);
    //recommande l'ajout dans le groupe
    grpDest.getRelatedDE().processAddItem(this, grpDest.getGroupStructureNode());
    //information via un évènement structure spécifique pour le coup
    if(bInformWorld)
    {
      grpDest.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grpDest.getGroupStructureNode(), false, this);
      if(appState!=null)
        appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, this);
    }
    return true;
  }
    
  //
  //---OPERATIONS PERSO---
  
  /**
   * crée un RvPoint au centre de l'item, mais ne le met pas dans le world
   */
  public static RvPointItem createPointFromItem(RvDEItem item)
  {
    RvPointItem itemPoint =  new RvPointItem(RvAppState.getCurrent(),item.getRelatedProject());
    itemPoint.name(item.getName()+" Center", false);
    itemPoint.setValue(ItemProperty.CENTER, item.getValue(ItemProperty.CENTER), true);
    return itemPoint;
  }
      
    
  
  /**
   * utilisé si la demande de suppression de cet item nécessite un message particulier
   * @return null si on doit suivre le comportement par défaut, ou message sinon
   */
  public RvTranslation getSpecificDeleteMessage()
  {
    return null;
  }

  @Override
  public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dirRay, double distanceMaxThreshold)
  {
    if(!isValid())
      return null;
    RvBoundingBox itemBB = getBoundingBox();
    if(!RvBoundingBox.isValid(itemBB))
      return null;
    
    //élimination rapide si l'item est au-delà de la distance max
    if (distanceMaxThreshold!=Double.POSITIVE_INFINITY&&(RvUtilGeom.distance(eye, itemBB.center())-itemBB.getBoundingRadius()) > distanceMaxThreshold)
      return null;
    
    //on ne lance le rayCast sur l'item que si le rayon touche sa BB
    IRvMutableSpatialIndexingRecord bbRayCastedElem = itemBB.getRayCastedSurfaceElement_raw(eye, dirRay, false);
    // The cheap box test runs before the per-step distance evaluations of the trace.
    if(bbRayCastedElem==null)
      return null;
    return getRayCastedSurfaceElement_raw(eye, dirRay);
  }
    //recherche de l'élément sélectionné par le rayon, dans le repère DONNEE
  
   public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(@NotNull Points.Point3d eye, Vectors.Vector3d dirRay)
   {
     return getRayCastedSurfaceElement_raw(this, eye, dirRay);
   }

  /**
   * Finds the hit by sphere tracing: each step moves along the ray by the absolute signed distance
   * at the current point. It stops on a hit when that distance drops below 0.01. It gives up with
   * null after 21 missed steps or once more than 10000 has been travelled. The distance travelled
   * is counted in lengths of dirRay, so steps stay within the free distance only when dirRay has
   * unit length.
   */
  public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(RvDEItem item, @NotNull Points.Point3d eye, Vectors.Vector3d dirRay)
  {    
    if(item==null || !item.isValid())
      return null;
    
    
    final double minDistanceTolerance = 0.01;
    final double DIST_MAX = 10000; //arbitraire
    
    
    int MAX_STEPS = 20;
    Points.Point3d P0 = new Points.Point3d (eye); //R(t) = P0 + t u
    Vectors.Vector3d u = dirRay;
    boolean bDone = false;
    double distToOrigin = 0;
    double closestDistanceReached = Double.POSITIVE_INFINITY;
    
    Points.Point3d C = P0;//au départ
    IRvMutableSpatialIndexingRecord hitPoint = null;
    int iter =0;
    while(!bDone)
    {
      // The absolute value keeps every step moving forward, even when the current point is inside
      // the shape.
      double d = Math.abs(item.distanceToSigned_raw( C.x, C.y, C.z));
      if(d<closestDistanceReached)
        closestDistanceReached = d;
      
      distToOrigin+=d;
      // C is moved before the tolerance test, so a hit is recorded at the point reached after the
      // last step of less than 0.01.
      C = RvUtilGeom.additionne(P0,u,distToOrigin);
      if (d<minDistanceTolerance)
      {
        bDone = true;
        IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
        // Coordinates are narrowed to float, and the colour is the basis colour's RGB, or 0 when
        // there is none.
        rec.set((float)C.x,(float)C.y,(float)C.z,item.getBasisColor()!=null?item.getBasisColor().getRGB():0);
        hitPoint = rec;
        break;
      }
      else
      {
        iter++;
        if(iter>MAX_STEPS)
          break;
        if(distToOrigin>DIST_MAX)
          break;
      }
    }
    return hitPoint;
  }
  public Vectors.Vector3f getMainAxis(boolean bCommon)//renvoie l'axe principal de l'objet (null par défaut)
  {
    return null;
  }
  
  
  public RvMeanSquareFitParameters getMeanSquareFitParameters()
  {
    // Parameters are stored as a text description under this metadata key. The method returns null
    // when the key is absent.
    String description = (String)getMetadata("meanSquareFitParameters");
    if(description==null)
      return null;
    return RvAlgoSettings.createMeanSquareFitParameters(description);
  }
  
  
  //renvoie les résultats du "meanSquareFit" pour l'item (null par défaut)
  public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask)
  {
    return null;
  }

  public RvMeshItem cloneAsMesh(boolean  bTriangulate)//construction d'un RvMesh à partir de l'item
  {
    //buts : 
    //-générer un RvPrim indexé correspondant à l'objet
    //-le transformer en RvMesh pour n'avoir qu'une version unifiée à traiter par les algos

    RvPrimIndexedMesh primMesh = getMesh();
    if(primMesh==null)
      return null;
    if(bTriangulate)
      primMesh.triangulateAllFaces();
    RvMeshItem meshItem = new RvMeshItem(appState(),getRelatedProject());
    // The mesh takes the primitive's matrix before it is compiled.
    meshItem.setTransformationMatrix_DUM(primMesh.getTransformMatrix());//le mesh reprend la matrice de transformation de la primitive
    meshItem.compileWithThisPrimitive(primMesh, true, true);
    return meshItem;
  }
  public Pair<Points.Point3d, Vectors.Vector3d> getEyeDirInInnerSystem(int mouseX, int mouseY, RvCanvas3D canvas)//conversion du rayon de pick en coordonnées inner
  {
    if(canvas==null)
      return null;
    Points.Point2d mousePositionPivot = null;
    Points.Point2d mousePosition = new Points.Point2d(mouseX,mouseY);  
    RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, getRelatedProject());
    Points.Point3d eyeInDataSystem = pickRayParamInDataSys.eye;
    Vectors.Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;
    
    double ex = eyeInDataSystem.x;
    double ey = eyeInDataSystem.y;
    double ez = eyeInDataSystem.z;
    double dx = dirInDataSystem.x;
    double dy = dirInDataSystem.y;
    double dz = dirInDataSystem.z;
    // The inverse matrix maps data coordinates into this item's inner system.
    Matrices.Mat4f mtxInv = getTransformationMatrixInverseByRef();
    
    //l'origine et le point en repère inner
    double x0 = RvMatrixTransformation.getTransformedX(ex, ey, ez, 1, mtxInv);
    double y0 = RvMatrixTransformation.getTransformedY(ex, ey, ez, 1, mtxInv);
    double z0 = RvMatrixTransformation.getTransformedZ(ex, ey, ez, 1, mtxInv);
    //le vecteur de direction en repère inner
    double ux = RvMatrixTransformation.getTransformedX(dx, dy, dz, 0, mtxInv);
    double uy = RvMatrixTransformation.getTransformedY(dx, dy, dz, 0, mtxInv);
    double uz = RvMatrixTransformation.getTransformedZ(dx, dy, dz, 0, mtxInv);
    
    return new Pair<>(new Points.Point3d(x0, y0, z0), new Vectors.Vector3d(ux, uy, uz));
  }
  
  
  //fonction de base de la génération de volume à partir de l'objet de scène
  public RvDEItem getInflatedVolume(double inflate)
  {
    return null;
  }
  //idem mais déflate
  public RvDEItem getDeflatedVolume(double deflate)
  {
    return null;
  } 
  
  public List<IRvSpatialIndexingRecord> getNeighborsAndContainedPoints(double fThreshold)
  {
    List<IRvSpatialIndexingRecord> points= new ArrayList<>();
    RvProject project = getRelatedProject();
    RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
    if(mainCampaign==null)
      return null;
    RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
    if(!(helper instanceof RvOctreeSpatialIndexingHelper))
      return null;
    final RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) helper;
    // Collects records within fThreshold of this item into points. The method returns null rather
    // than an empty list when there is no main campaign or the index is not octree-based.
    octreeSpatialIndex.getSpatialIndexingRecordsWithinDistance(this,fThreshold,points,2,10000000,false,0,null,0,IRvSpatialIndexingRecord.Coord3D::new, null);
    return points;
  }
    
  /**
   * à surcharger
   */
  public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double minDistance, Random randGen)//simulation de nuage de points
  {
    return simulateToPointCloud(voxelSize, minDistance, randGen, null);
  }
  
  /**
   * à surcharger
   */
  public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double minDistance, Random randGen,Predicate<IRvSpatialIndexingRecord> conditionToApply)//simulation de nuage de points
  {
    List<IRvSpatialIndexingRecord> recs = null;
    RvPointCloudSimulator simulator = new RvPointCloudSimulator(voxelSize, minDistance,false,randGen);
    if(conditionToApply!=null)
      simulator.setConditionToApply(conditionToApply);
    simulateToPointCloud(simulator,null,0.0);
    try
    {
      // Records are read only after finish(). Any exception here is logged and gives null.
      simulator.finish();
      return simulator.getRecords();
    }
    catch(Exception ex)
    {
      Rvlog.logger.error("error in simulateToPointCloud");
      Rvlog.logger.error(Rvlog.toString(ex));
    }
    return null;
  }
  
  /**
   * à surcharger
   * @param simulator
   * @param progressBar
   * @param progressRange
   */
  public void simulateToPointCloud(@NotNull  RvPointCloudSimulator simulator,@Nullable  RvProgressBar progressBar,double progressRange)//simulation de nuage de points
  {
    try              
    {
      Rvlog.logger.debug("Creating mesh version");    
      //On crée la version mesh (ou on réutilise si c'était déjà le cas)
      RvMeshItem meshVersion = (this instanceof RvMeshItem)?(RvMeshItem)this:this.cloneAsMesh(false);
      if (meshVersion==null||!meshVersion.isValid())
        return;
      meshVersion.simulateToPointCloud(simulator,progressBar,progressRange );
    }
    catch(Exception ex)
    {
      Rvlog.logger.error("error in simulateToPointCloud");
      Rvlog.logger.error(Rvlog.toString(ex));
    }
    return;
  }
  
  //conversion inner <-> outer --> si le repérage en data n'est pas le même que celui de la scène, il faut pouvoir convertir distances, directions ou points
  public float getInSystem(float fInner, boolean bInLocalSystem )
  {
    // Scalars are converted by the scale factor alone. For example, 2 inner units at scale 0.5
    // give 1.
    return bInLocalSystem?fInner:fInner*getTransformationScale();
  }
  public double getInSystem(double dInner, boolean bInLocalSystem )
  {
    return bInLocalSystem?dInner:dInner*getTransformationScale();
  }
  public Points.Point3f getInSystem(Points.Point3f pInner, boolean bInLocalSystem )
  {
    if(bInLocalSystem)
      return pInner;
    else
    {
      // The outer result is a new tuple, while the local case returns the caller's own instance.
      Points.Point3f pOuter = new Points.Point3f(pInner);
      getTransformationMatrixByRef().transform(pOuter);
      return pOuter;
    }
  }

  public Vectors.Vector3f getInSystem(Vectors.Vector3f vInner, boolean bInLocalSystem )
  {
    if(bInLocalSystem)
      return vInner;
    else
    {
      Vectors.Vector3f vOuter = new Vectors.Vector3f(vInner);
      getTransformationMatrixByRef().transform(vOuter);
      return vOuter;
    }
  }
  
  public String printTupleReal(IProperty prop,String sDelim,boolean bShowUnits)
  { 
    // The property's value must be a Tuple3, or this cast throws.
    Tuple3 pReal = RvTransformations.providerToGUI(prop,(Tuple3)getValue(prop),getRelatedProject(),null);
    return RvUtilFrom.toStringTupleUnits(pReal,Measurable.LENGTH_GENERIC,sDelim,bShowUnits);
  }

  
   //////// fonctions virtuelles /////////////////////////////////// 
  public String printTupleReal(IProperty prop)
  {
    return printTupleReal(prop, "\t", false);
  }

  //a implémenter  
  //subir une purge (destruction valeurs de points 3D utilisé pour la visualisation, octree, etc)
  public void freeUnecessaryGeometry()
  {
  }
   //même mécanisme que freeUnecessaryGeometry mais ne détruit pas les features
  public void freeMemorizedGeometry()
  {
  }
  //par défaut on ne fait rien, les classes enfants peuvent détruire leurs champs
  public  void clearSupportFields(){};

  //CHILD FONCTIONS
  //---------------
  //par défaut, indique que la box n'est pas autorisée à descendre dans l'arborescence des noeuds
  @Override
  protected boolean     addChild( RvDENode rvDENode)
  {
    // Items never accept child nodes.
    return false;
  }
  @Override
  protected boolean     removeChild( RvDENode nodeChild)
  {
    return false;
  } 
  
  @Override
  public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp,Matrices.Mat4d mtxDelta,String levelType,boolean exportFullPath)
  {
    // A null relative group means paths are taken relative to this item itself.
    if(relativeGp==null)
      relativeGp=this;
    
    List<String> linesThisItem = getDescriptionExportPDMS( relativeGp,mtxDelta,levelType,exportFullPath); 
    if(!RvUtil.isNullOrEmpty(linesThisItem))
      lines.addAll(linesThisItem);
  }
  
  //exportation au format RVM
  // par défaut, ajoute juste les entêtes et pieds
  @Override
  public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp,ArrayList<Color> allColors,Matrices.Mat4d mtxDelta)
  {
    if(relativeGp==null)
      relativeGp=this;
    
    // Each item is framed by a CNTB header and a CNTE footer, with the item's own lines in
    // between.
    lines.add("CNTB");
    lines.add("\t 1 \t 2");
    
    RvDEItemGroup group = getGroup();
    Color myColor = getBasisColor();
    RvGroupStructureNode gsnode = group!=null?group.getGroupStructureNode():null;
    String rootPath="";
    // The path is relative to relativeGp only when that is a group and this item has a group.
    // Otherwise the item's own name is used.
    if(relativeGp instanceof RvDEItemGroup && gsnode!=null)
      rootPath = gsnode.pathRelativeTo(((RvDEItemGroup)relativeGp).getGroupStructureNode());
    else
      rootPath=name();
    
    lines.add(RvUtil.withoutAccent("/"+rootPath));
    lines.add("\t 0\t 0\t 0");
    // Colours are deduplicated through Color.equals, and a new colour is appended at the end. For
    // example, with 3 known colours a new one gets index 3.
    int colorIndex= allColors.indexOf(myColor);
    if(colorIndex==-1)
    {
      colorIndex = allColors.size();
      allColors.add(myColor);
    }
    lines.add("\t "+colorIndex);
    
    List<String> linesThisItem = getDescriptionExportRVM( mtxDelta); 
    if(!RvUtil.isNullOrEmpty(linesThisItem))
      lines.addAll(linesThisItem);

    lines.add("CNTE");
    lines.add("\t 1\t 2");
    
  }
  

  public boolean canBeExtruded()
  {
    return false;
  }
  public RvDEItem extrudeFromMe(double value)
  {
    return null;
  }
  public RvDEItem extrude(double value)
  {
    RvDEItem newItem = extrudeFromMe(value);
    if(newItem==null)
      return null;
    newItem.setDateCreation(new Date());
    newItem.setDateLastModified_DUM(newItem.dateCreation()); 
    newItem.name(getName(), false);
    if(appState()!=null)
      newItem.setCreatorName(appState().userName());
    newItem.setComments(comments());
    newItem.setHyperlink(getHyperlink(),false);
    newItem.setStatusFlag_DUM(m_statusFlag);
    newItem.setStatusFlag_DUM(getStatusFlag());
    if(siteStructureNodePath()!=null)
      newItem.setSiteStructureNodePath(siteStructureNodePath(), true, false);
    RvDEItemGroup grp = getGroup();
    // An item without a group puts its extrusion in the DE's default group.
    if(grp==null)
      grp = getRelatedDE().getDefaultGroup();
    // The new item is attached to the group before doneCreating_DUM, the ADDED event, selection
    // and the application notice.
    getRelatedDE().processAddItem(newItem, grp.getGroupStructureNode());
    newItem.doneCreating_DUM();

    newItem.makeShapeObsolete();
    grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), false, newItem);
    RvSelectionManager.getCurrent().selectElement(newItem);
    if(appState()!=null)
      appState().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, newItem);
    // The source item is deleted only after its replacement is fully announced. Without an
    // application state, the source item stays in place.
    if(appState()!=null)
      appState().deleteItemForced(this);
    return newItem;
    
  }

  @Override
  public void finishMatrixModified() //appelée à la fin, donc une seule fois pour un déplacement complet
  {
    // Runs once at the end of a complete move, so the date changes once per move.
    setDateLastModified_DUM(new Date());
  }

  public void copyTexturesInLocalFolder(Map<Path,Path> pathIndirectionMap,File zipFile,Path exportTmpFolder,
                       Path textureSubFolder,boolean bCompile)
  {

  }  

  
  @Override
  public RvPickPointInfo.UserDataType getUserDataType()
  {
    return RvPickPointInfo.UserDataType.ITEM;
  }
  
  public Matrices.Mat4f getMatInnerToData(@NotNull RvConfigurationManager refPropertiesFormattedForThisItemType)//renvoie la matrice de passage de coordonnées inner à data pour une géométrie donnée
  {
    // The configuration entry must hold a Mat4f, or the cast throws.
    return (Matrices.Mat4f) refPropertiesFormattedForThisItemType.getConfigurationItem("MYMTX");  
  }
  
  //pivot de pick générique
  @Override
  public Points.Point3f getBestPickPivot()
  {
    getTransformationMatrixByRef();
    RvBoundingBox BB = getBoundingBox();
    if(!RvBoundingBox.isValid(BB))
      return null;
    RvPickElem bestPick= getSelectedBestElement();
    RvPivot selectedPivot = getSelectedPivot();
    Points.Point3f pivot;
    if(selectedPivot!=null)
      pivot = selectedPivot.getPositionInDataSystem(this);
    else
      pivot = new Points.Point3f(BB.center());
    // A precise pick point is used only for a scene pick with a real element index. Otherwise the
    // selected pivot or the box centre is returned.
    if(bestPick!=null&&bestPick.index!=-1&&bestPick.containerType==RvPickElem.ContainerType.SCENE)
    {
      //selon le type d'élément pické, on récupère le point précis du pick
      switch (bestPick.type)
      {
           case Vertex:
           {
             return  new Points.Point3f(getCopyVertex(bestPick.index, false));
           }
           case Edge:
           {
             // A null edge leaves the switch and falls through to the face-centre lookup below.
             Points.Point3f[] edge = getEdge(bestPick.index, false);
             if(edge!=null)
               return RvUtilGeom.centre(edge[0], edge[1]);
           }
      break;
           case Face:
        break;
           // Faces leave the switch to use the face centre, and any other pick type keeps the
           // default pivot.
           default:
             return pivot;
      }
      //sinon, centre de la face pickée
      List<Points.Point3f> face = getFace(bestPick.index, false);
      if(face!=null)
      {
        Points.Point3d pt=RvAlgoPolygon.centreDuPolygone(face);
        // A null polygon centre leaves pivot null, so the method then returns null instead of the
        // earlier pivot.
        pivot = pt!=null?new Points.Point3f(pt):null;
        if(pivot!=null)
          return pivot;
      }
    }
    return pivot;      
  }
  
  //retourne la position absolue du point "pivot", en prenant en compte la matrice delta fournie
  @Override
  public Points.Point3f getAbsolutePivotPosition(@NotNull RvConfigurationManager refProps)
  {
    RvPivot refPivot = (RvPivot)refProps.getConfigurationItem("PIVOT");
    if(refPivot==null)
      return null;
    Matrices.Mat4f matInnerToDataRef = (Matrices.Mat4f)refProps.getConfigurationItem("MATRIX");
    Matrices.Mat4f matDelta = (Matrices.Mat4f)refProps.getConfigurationItem("MAT_DELTA");
    Matrices.Mat4f matInnerToData = RvMatrixTransformation.prod(new Matrices.Mat4f[]{matDelta, matInnerToDataRef});   
    Points.Point3f pivotPos = refPivot.getPositionInDataSystem(matInnerToData);
    return pivotPos;
  }

}
