/*
 * Segments a point cloud with a reference volume. The reference item and its exclusion volumes are
 * read from a text description or a binary stream. Geometric queries are mapped through a
 * source-to-container matrix and then answered by the reference item. A cloud can be imported into
 * a spatial-index folder below the project's DE directory. It loads asynchronously into a campaign
 * whose octree feeds a lazily built octree context. calculateInnerFields recompiles the filtering
 * regions whenever fields change. Export runs as a background task, and properties expose the
 * imported file, point count, source hiding and the preference for the imported octree.
 */
package tag.object;

import algo.IRvRegion;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import campaign.RvAcquisitionCampaign;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvClippingManager.ClippingState;

import io.files.CloudFileFormat;
import io.files.ExtensionFileFilter;
import io.files.FileFormatStyle;
import io.files.IFileExporterEnumValue;
import io.octree.RvPointCloudIndexingOctree;
import io.project.IRvProject;

import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.Action;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

/**
 * Clipping item whose geometry is the wrapped reference item (m_itemReference) moved by a
 * source-to-container transform, with optional exclusion volumes and an optional imported point
 * cloud.
 */
public class RvSegmentationItem extends RvClippingItem
{
  public static final double MAX_VOLUME_EXPORT = Double.POSITIVE_INFINITY;

  /**
   * Value returned by classId() for every instance of this class.
   */
  public static final int classId = 3426;

  /**
   * Point count of the imported cloud: the root node's own and descendant points once the campaign
   * is ready, zero after an unload or a failed import. The export task also overwrites it with the
   * exported count.
   */
  private long m_iPoints = 0;
  /**
   * Bounding box reported by the last export's configuration; the export task clears it again
   * right after setting its notification.
   */
  private RvBoundingBox m_bbPointCloudInner;

  /**
   * Chooses, in getOctree, the imported campaign's octree over the project's main octree. Import
   * and unload both reset it to true.
   */
  protected boolean m_bPreferImported = true;


  /**
   * Path of the file the cloud was imported from. It is written to the description and the binary
   * stream, but loading uses m_rootFolderSIOC, not this path.
   */
  private Path m_externalDataPath;
  /**
   * Resolved as DE directory / m_folderName / m_folderNameSIOC. Null means no imported index, and
   * compileRefRegions then bakes the exclusions into m_refRegion.
   */
  private Path m_rootFolderSIOC;
  /**
   * Campaign set by whenCampaignReady. It is cleared at the start of every load, unload or import,
   * so getOctree falls back to the main octree meanwhile.
   */
  private RvAcquisitionCampaign m_campaignSIOC;

  /**
   * Sub-folder of the DE directory holding this item's imported data. Import sets it to the item
   * id as text, and unload cleans that folder and clears the name.
   */
  private String m_folderName;
  /**
   * Name of the index folder inside m_folderName. It falls back to "SIOC" when a description gives
   * an empty value or one that is not a relative sub-path.
   */
  private String m_folderNameSIOC = "SIOC";

  /**
   * Built lazily by getOctreeContext and dropped by unloadReferencePointCloud so the next call
   * rebuilds it around the main octree.
   */
  private RvOctreeContext m_octreeContext;


  /**
   * The dirty flag makes compileRefRegions a no-op until calculateInnerFields marks it again.
   * m_refRegion is the filtering region given to the context, and m_refCompiledExclusion is the
   * reference minus all exclusions.
   */
  private boolean m_refRegionsDirty = true;
  private IRvRegion m_refRegion = null;
  private IRvRegion m_refCompiledExclusion = null;

  /**
   * Double-precision copies of the float matrices from calcSourceToContainer and
   * calcContainerToSource. They are refreshed on every setTransformationMatrix_DUM and are null
   * when those return null.
   */
  protected Mat4d m_matSourceToContainer;
  protected Mat4d m_matContainerToSource;

  public Mat4d getMatSourceToContainer()
  {
    return m_matSourceToContainer;
  }

  public Mat4d getMatContainerToSource()
  {
    return m_matContainerToSource;
  }

  public long getNumPoints() { return m_iPoints; }

  /**
   * False both when no path is set and when RvUtil.isNullOrEmpty treats the stored path as empty.
   */
  public boolean hasExternalData()
  {
    return !RvUtil.isNullOrEmpty(m_externalDataPath);
  }

  @Override 
  public int classId()
  {
    return classId;
  }

  public RvSegmentationItem()
  {
    this(null, null);
  }


  /**
   * The source state starts as EXCLUDE, so the source points are hidden (isSourcePointsHidden)
   * until a property changes it.
   */
  public RvSegmentationItem(RvAppState appState, @NotNull RvDEItem itemSource)
  {
    super(appState, itemSource);

    m_eSourceState = ClippingState.EXCLUDE;
  }

  /**
   * Null until compileRefRegions has run at least once.
   */
  private IRvRegion getAsRegion()
  {
    return m_refRegion;
  }


  public boolean perferImported()
  {
    return m_bPreferImported;
  }

  /**
   * Returns early when the value is unchanged. Otherwise getOctreeContext builds the context if
   * needed and hands it the octree that getOctree now selects, imported or main.
   */
  public void setPreferImported(boolean val, boolean bFireEvents)
  {
    if (m_bPreferImported == val)
    {
      return;
    }

    m_bPreferImported = val;

    RvOctreeContext myContext = getOctreeContext();
    if (myContext != null)
    {
      myContext.setOctree(getOctree());
    }
  }


  /**
   * The imported campaign's octree wins only when a campaign is loaded and the imported octree is
   * preferred. Otherwise the project's main campaign octree is used, and null when there is no
   * project.
   */
  private RvPointCloudOctree getOctree()
  {
    RvProject project = getRelatedProject();
    return (m_campaignSIOC != null && m_bPreferImported) ? m_campaignSIOC.getOctree() : (project != null ? project.getMainCampaignOctree() : null);
  }

  /**
   * Returns the cached context. With no octree it returns null and retries on the next call. A new
   * context is bounded by the reference's box, filtered by the compiled region, tagged with this
   * item and moved by the container-to-source matrix, in that order.
   */
  public RvOctreeContext getOctreeContext()
  {
    if (m_octreeContext != null)
    {
      return m_octreeContext;
    }

    RvPointCloudOctree octree = getOctree();
    if (octree == null)
    {
      return null;
    }

    m_octreeContext = new RvOctreeContext(octree, null, true, "context for " + name());

    m_octreeContext.imposeBoundingBox(getItemReference().getBoundingBox());

    m_octreeContext.addFilteringRegion(getAsRegion(), getRelatedProject());

    m_octreeContext.setUserData(this);

    // calcMtxContainerToSource returns null when there is no reference item.
    m_octreeContext.applyTransform(calcMtxContainerToSource(), null);

    return m_octreeContext;
  }

  /**
   * Maps the query point with the source-to-container matrix, using w = 1 so the translation
   * applies, and asks the reference item. For example, a pure translation of +2 along x tests
   * world point (1,0,0) at (3,0,0) in the reference.
   */
  @Override
  public boolean contains_raw(double x, double y, double z)
  {
    if (m_itemReference == null)
    {
      return false;
    }

    Mat4d mat = m_matSourceToContainer;

    double srcX = RvMatrixTransformation.getTransformedX(x, y, z, 1, mat);
    double srcY = RvMatrixTransformation.getTransformedY(x, y, z, 1, mat);
    double srcZ = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mat);

    return m_itemReference.contains_raw(srcX, srcY, srcZ);
  }

  @Override
  public double distanceToSigned_raw(double x, double y, double z)
  {
    // Without a reference item, every point is reported as infinitely far away.
    if (m_itemReference == null)
    {
      return Double.POSITIVE_INFINITY;
    }

    Mat4d mat = m_matSourceToContainer;

    double srcX = RvMatrixTransformation.getTransformedX(x, y, z, 1, mat);
    double srcY = RvMatrixTransformation.getTransformedY(x, y, z, 1, mat);
    double srcZ = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mat);

    return m_itemReference.distanceToSigned_raw(srcX, srcY, srcZ);
  }

  @Override
  public boolean intersects_raw(RvBoundingBox BB)
  {
    // The box is transformed into the reference's space before the test. An invalid box or a
    // missing reference gives false.
    if (m_itemReference != null && RvBoundingBox.isValid(BB))
    {
      Mat4d mat = m_matSourceToContainer;
      RvBoundingBox BBinSource = BB.getTransformedBoundingBox(mat);
      return m_itemReference.intersects_raw(BBinSource);
    }

    return false;
  }

  @Override
  public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir)
  {
    // Eye and direction are copied before transforming, so the caller's objects are left
    // untouched. A null matrix leaves them as given.
    if (m_itemReference == null)
    {
      return null;
    }

    Mat4d mat = m_matSourceToContainer;

    Point3d eyeInRef = new Point3d(eye);
    Vector3d dirInRef = new Vector3d(dir);

    if (mat != null)
    {
      mat.transform(eyeInRef);
      mat.transform(dirInRef);
    }

    return m_itemReference.getRayCastedSurfaceElement_raw(eyeInRef, dirInRef);
  }


  /**
   * Returns the product of the reference's transformation matrix, the container-to-source matrix
   * and the reference's inverse matrix, passed in that argument order. It is null when there is no
   * reference. getOctreeContext uses it to move the context.
   */
  @Nullable
  @NoDiscard
  public Mat4d calcMtxContainerToSource()
  {
    if (m_itemReference == null)
    {
      return null;
    }
    return RvMatrixTransformation.prod(m_itemReference.getTransformationMatrix(), getMatContainerToSource(), m_itemReference.getTransformationMatrixInverse());
  }


  /**
   * The base class stores the new matrix first, then both cached double matrices are recomputed
   * from it. Any change of transform that bypasses this method leaves contains_raw and the other
   * queries using stale matrices.
   */
  @Override
  public void setTransformationMatrix_DUM(Mat4f mtx)
  {
    super.setTransformationMatrix_DUM(mtx);
    Mat4f mat = calcSourceToContainer();
    m_matSourceToContainer = (mat != null) ? new Mat4d(mat) : null;
    mat = calcContainerToSource();
    m_matContainerToSource = (mat != null) ? new Mat4d(mat) : null;
  }

  /**
   * Rebuilds every field from the description lines. All import state and the exclusion list are
   * reset first, so a re-parse keeps nothing from an earlier one. Lines are split on "::". The
   * data part is kept only when there are exactly two pieces, so "A::b::c" gets empty data. Tags
   * this switch does not list are ignored.
   */
  @Override
  public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
  {
    m_itemReference = null;

    // Starts at identity, so a description without TRANSLATION or AXIS lines yields an
    // untransformed item.
    Mat4f mtx = RvMatrixTransformation.getIdentity4f();

    List<String> exclusionDescription = new ArrayList<String>();
    boolean bInsideExclusionDescription = false;

    List<String> geomDescription = new ArrayList<String>();
    boolean bInsideGeomDescription = false;

    m_rootFolderSIOC = null;
    m_campaignSIOC = null;
    m_folderName = null;
    m_folderNameSIOC = "SIOC";
    m_externalDataPath = null;
    m_refExclusionVolumes = null;

    for (String line : lines)
    {
      // Descriptions are written as "TAG:: value", so the data keeps a leading space. That is why
      // every data value is trimmed before use.
      String[] tmpSplit = line.split("::");
      String tag1 = tmpSplit[0];
      String dataStr;

      if (tmpSplit.length == 2)
      {
        dataStr = tmpSplit[1];
      }
      else
      {
        dataStr = "";
      }

      // Block lines are checked before the tag switch, so lines inside GEOMDESCRIPTION or an
      // exclusion block are collected verbatim and never taken as this item's own tags.
      if (bInsideGeomDescription)
      {
        if ("GEOMDESCRIPTION_END".equals(tag1))
        {
          bInsideGeomDescription = false;
          // A null result is only logged. The item then has no reference, and every geometric
          // query answers as empty.
          m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);
          if (m_itemReference == null)
          {
            Rvlog.logger.error("Error created NULL item from string");
          }
        }
        else
        {
          geomDescription.add(line);
        }
        continue;
      }

      if (bInsideExclusionDescription)
      {
        if ("EXCLUSION_VOLUME_END".equals(tag1))
        {
          bInsideExclusionDescription = false;
          // The container is added even when the factory returns null. getMyInnerDescription and
          // writeBinarySpecificData skip containers whose item is null.
          RvDEItem exclusionItem = RvDEItemLegacyManager.createSingleItemInstanceFromString(exclusionDescription, m_project);
          // Each exclusion volume is described by its own block of lines
          exclusionDescription = new ArrayList<String>();

          if (m_refExclusionVolumes == null)
          {
            m_refExclusionVolumes = new ArrayList<>();
          }

          ClippingContainer cont = new ClippingContainer(exclusionItem, ClippingState.EXCLUDE);
          m_refExclusionVolumes.add(cont);
        }
        else
        {
          exclusionDescription.add(line);
        }
        continue;
      }

      switch (tag1)
      {
        case "TRANSLATION":
        case "AXIS X":
        case "AXIS Y":
        case "AXIS Z":
          // The whole split line is passed, so feedMatrix sees the tag and its values together and
          // fills the matching row or translation of mtx.
          RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
          break;
        case "GEOMDESCRIPTION":
          bInsideGeomDescription = true;
          break;
        case "EXCLUSION_VOLUME_BEGIN":
          bInsideExclusionDescription = true;
          break;
        // Names such as "../x" or "/abs" are logged and dropped to null, while "57" is kept. An
        // empty value passes through as an empty string, and later checks treat it as unset.
        case "FOLDER_NAME":
          m_folderName = dataStr.trim();
          if (!RvUtil.isNullOrEmpty(m_folderName) && !isRelativeSubPath(m_folderName))
          {
            Rvlog.logger.error("Invalid folder name : " + m_folderName);
            m_folderName = null;
          }
          break;
        case "FOLDER_NAME_SIOC":
          m_folderNameSIOC = dataStr.trim();
          if (RvUtil.isNullOrEmpty(m_folderNameSIOC) || !isRelativeSubPath(m_folderNameSIOC))
          {
            m_folderNameSIOC = "SIOC";
          }
          break;
        case "EXTERNAL_DATA_PATH":
          String externalDataPathStr = dataStr.trim();
          if (RvUtil.isNullOrEmpty(externalDataPathStr))
          {
            m_externalDataPath = null;
          }
          else
          {
            m_externalDataPath = Paths.get(externalDataPathStr);
          }
          break;
      }
    }
    // Applied only after all lines are read, so the matrix is complete before the cached matrices
    // are derived and the index is loaded.
    setTransformationMatrix_DUM(mtx);

    // The index folder is set only when both names are present, and that needs a related project
    // here.
    if (!RvUtil.isNullOrEmpty(m_folderNameSIOC) && !RvUtil.isNullOrEmpty(m_folderName))
    {
      m_rootFolderSIOC = Paths.get(getRelatedProject().getDEDirectory(), m_folderName, m_folderNameSIOC);
    }

    if (m_rootFolderSIOC != null)
    {
      // Does not wait: if the campaign is not ready yet, whenCampaignReady runs later and
      // recompiles the regions itself.
      loadSIOC(false);
    }

    // Regions are compiled before setFullyCreated, which hands the item's current source state to
    // the default clipping manager.
    calculateInnerFields();
    setFullyCreated(true);
  }

  /**
   * Tells whether the given name denotes a path that stays below the folder it is resolved against.
   */
  private static boolean isRelativeSubPath(String name)
  {
    try
    {
      Path path = Paths.get(name).normalize();
      // Normalizing first catches escapes hidden in the middle. "a/../b" becomes "b" and is
      // accepted, "a/../.." becomes ".." and is rejected, and "." becomes the empty path and is
      // rejected.
      return !path.isAbsolute() && path.getRoot() == null && !path.toString().isEmpty() && !path.startsWith("..");
    }
    catch (java.nio.file.InvalidPathException e)
    {
      return false;
    }
  }

  /**
   * Extends the base lines with tags that instantiateInnerFieldsWithThisDescription reads back, in
   * its "TAG:: value" form. Each non-null exclusion goes in its own BEGIN/END block, wrapping
   * CLASSID and SPECIFIC DATA lines for the legacy item factory. FOLDER_NAME_SIOC is written even
   * when it holds the default name.
   */
  @Override
  public List<String> getMyInnerDescription()
  {
    List<String> lines = super.getMyInnerDescription();

    if (hasExternalData())
    {
      lines.add("EXTERNAL_DATA_PATH:: " + m_externalDataPath.toString());
    }

    if (!RvUtil.isNullOrEmpty(m_folderName))
    {
      lines.add("FOLDER_NAME:: " + m_folderName);
    }

    if (!RvUtil.isNullOrEmpty(m_folderNameSIOC))
    {
      lines.add("FOLDER_NAME_SIOC:: " + m_folderNameSIOC);
    }

    if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
    {
      for (RegionContainer cont : m_refExclusionVolumes)
      {
        RvDEItem exclusion = cont.getItem();

        if (exclusion != null)
        {
          lines.add("EXCLUSION_VOLUME_BEGIN");

          lines.add("CLASSID:: " + exclusion.classId());
          lines.add("SPECIFIC DATA");
          List<String> geomDescription = exclusion.getMyInnerDescription();

          if (geomDescription != null)
          {
            lines.addAll(geomDescription);
          }

          lines.add("END SPECIFIC DATA");
          lines.add("EXCLUSION_VOLUME_END");
        }
      }
    }

    return lines;
  }

  /**
   * Only volume items qualify, and only while the CloudSegmentation feature is available.
   */
  public static boolean accepts(RvDEItem item)
  {
    if (Feature.CloudSegmentation.isAvailable())
    {
      if (item.isVolume() && (item.volume_raw() <= Double.POSITIVE_INFINITY))
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public RvTranslation getSpecificDeleteMessage()
  {
    return new RvTranslation("MySurveyAppState.ttc.deleteQuestionSegmentation", name());
  }

  @Override
  public boolean canClip()
  {
    return false;
  }

  @Override
  public String type()
  {
    return "Segmentation Item";
  }

  /**
   * The write order is the matrix, the transparency float, a flag plus the reference item, a flag
   * plus the UTF path, and a count plus the exclusion items. readBinarySpecificData reads in
   * exactly this order, so both must change together.
   */
  @Override
  public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
  {
    try
    {
      DataOutputStream dataOut = params.getDataOut();

      RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());

      /*
      Transparency (float)
       */
      dataOut.writeFloat(overridenTransparency());

      /*
      RvDEItem (to be segmented)
       */
      dataOut.writeBoolean(m_itemReference != null);
      if (m_itemReference != null)
      {
        m_itemReference.writeBinary(params);
      }

      /*
      External data path
       */
      dataOut.writeBoolean(hasExternalData());
      if (hasExternalData())
      {
        // writeUTF throws for a path longer than 65535 encoded bytes. Like any other failure, this
        // is logged and thrown on, so the save fails.
        dataOut.writeUTF(m_externalDataPath.toString());
      }

      /*
      RvDEItem (exclusion volumes)
       */
      int nbRefExclusionVolumes = 0;
      // Only non-null items are counted, so the count matches the number of items written below
      // and the reader consumes exactly that many.
      if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
      {
        for (RegionContainer cont : m_refExclusionVolumes)
        {
          if (cont.getItem() != null)
          {
            nbRefExclusionVolumes++;
          }
        }
      }
      dataOut.writeInt(nbRefExclusionVolumes);
      if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
      {
        for (RegionContainer cont : m_refExclusionVolumes)
        {
          RvDEItem exclusion = cont.getItem();
          if (exclusion != null)
          {
            exclusion.writeBinary(params);
          }
        }
      }
    }
    catch (Exception e)
    {
      Rvlog.logger.error("Error while writing RvChildItem: " + Rvlog.toString(e));
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns true on success.
   */
  @Override
  public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
  {
    // Mirrors writeBinarySpecificData field by field. A null matrix leaves the current transform
    // in place. Any exception is logged and gives false, with whatever fields were read so far
    // kept.
    Mat4f mtx = null;
    try
    {
      mtx = RvMatrixTransformation.readBinary(dis, false);

      if (mtx != null)
      {
        setTransformationMatrix_DUM(mtx);
      }
      setOverriddenTransparency(dis.readFloat(), false);

      m_itemReference = null;

      if (dis.readBoolean())
      {
        m_itemReference = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null);
        // The reference item is coloured with this item's basis color before its inner fields are
        // computed.
        m_itemReference.setOverrideColor(getBasisColor(), false, false);
        m_itemReference.calculateInnerFields();
      }

      //contains external file
      if (dis.readBoolean())
      {
        m_externalDataPath = Paths.get(dis.readUTF());
      }

      //read exclusion volumes
      int nbRefExclusionVolumes = dis.readInt();
      // The loop runs the written count. An item the factory returns as null is skipped, but its
      // bytes have still been read.
      for (int i = 0; i < nbRefExclusionVolumes; i++)
      {
        RvDEItem exclusionItem = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null);

        if (exclusionItem != null)
        {
          exclusionItem.calculateInnerFields();

          if (m_refExclusionVolumes == null)
          {
            m_refExclusionVolumes = new ArrayList<>();
          }
          ClippingContainer cont = new ClippingContainer(exclusionItem, ClippingState.EXCLUDE);
          m_refExclusionVolumes.add(cont);
        }
      }

      // Regions are recompiled with the freshly read reference and exclusions before
      // setFullyCreated applies the clipping state.
      calculateInnerFields();

      setFullyCreated(true);
      return true;
    }
    catch (Exception e)
    {
      Rvlog.logger.error("Error occured while reading binary of RFItem : " + e.toString());
      Rvlog.logger.error(Rvlog.toString(e));
      return false;
    }
  }


  /**
   * Rebuilds both regions from the reference and the union of its exclusions. With exclusions A
   * and B and no index folder, both regions become ref ∩ ¬(A ∪ B). With an index folder,
   * m_refRegion stays the bare reference and only m_refCompiledExclusion subtracts A ∪ B.
   */
  private void compileRefRegions()
  {
    if (!m_refRegionsDirty)
    {
      return;
    }

    IRvRegion allExclusions = null;

    boolean bKeepExclusionFilters = (m_rootFolderSIOC == null);

    //Taking all exclusion volumes

    if (!RvUtil.isNullOrEmpty(m_refExclusionVolumes))
    {
      List<IRvRegion> exclusions = new ArrayList<IRvRegion>();

      double x = IRvRegion.AND.pointPourTest.x;
      double y = IRvRegion.AND.pointPourTest.y;
      double z = IRvRegion.AND.pointPourTest.z;

      for (RegionContainer cont : m_refExclusionVolumes)
      {
        exclusions.add(cont.getRegion());
      }

      // A single exclusion is used as is, with no union built around it.
      if (!RvUtil.isNullOrEmpty(exclusions))
      {
        if (exclusions.size() > 1)
        {
          IRvRegion[] exclusionsArray = exclusions.toArray(new IRvRegion[exclusions.size()]);
          allExclusions = IRvRegion.concatenate(IRvRegion.IntersectMode.UNION, exclusionsArray);
        }
        else
        {
          allExclusions = exclusions.get(0);
        }
      }
    }

    /*
     - m_refRegion is the region used for fast filtering; exclusions are only
     applied to it when no imported point cloud is present;
     - m_refCompiledExclusion is the reference region minus all exclusions.
     */
    IRvRegion previousRegion = m_refRegion;
    m_refRegion = (bKeepExclusionFilters && allExclusions != null)
                   ? IRvRegion.concatenate(IRvRegion.IntersectMode.INTERSECTION, m_itemReference, IRvRegion.negate(allExclusions))
                   : m_itemReference;
    m_refCompiledExclusion = (allExclusions != null)
                              ? IRvRegion.concatenate(IRvRegion.IntersectMode.INTERSECTION, m_itemReference, IRvRegion.negate(allExclusions))
                              : m_itemReference;

    // A context built earlier filters with the region it was given: it takes the new one when the
    // exclusions start or stop applying, as when a cloud is imported.
    if (m_octreeContext != null && (previousRegion == m_itemReference) != (m_refRegion == m_itemReference))
    {
      m_octreeContext.removeVolumeClipping(previousRegion);
      m_octreeContext.addFilteringRegion(m_refRegion, getRelatedProject());
    }

    m_refRegionsDirty = false;
  }


  /**
   * Each call marks the regions dirty, so compileRefRegions always rebuilds them after the base
   * fields are recalculated.
   */
  @Override
  public void calculateInnerFields()
  {
    super.calculateInnerFields();
    m_refRegionsDirty = true;
    compileRefRegions();
  }


  /**
   * Opens a cloud file chooser in the last directory used by any segmentation item. A chosen path
   * whose parent folder cannot be ensured becomes null. A successful choice becomes the next
   * starting directory. A null item gives null.
   */
  public static Path askPath(RvSegmentationItem item, boolean bRead)
  {
    if (item == null)
    {
      return null;
    }

    RvProject project = item.getRelatedProject();
    Path path = getImportDir(project);

    List<ExtensionFileFilter> vFilters = FileFormatStyle.CLOUD.getFilters(bRead, false);

    String title = RvTranslation.getString(bRead ? "PointCloud.ttc.Import" : "PointCloud.ttc.Export");
    Path pathOut = RvFileChooser.browse(title, path, item.attachedFileName(), RvAppState.getCurrent().getApplicationFrame(), 0, vFilters, true);

    if (pathOut != null)
    {
      if (!RvUtilFile.ensureFolderExists(pathOut.getParent()))
      {
        pathOut = null;
      }
    }


    if (pathOut != null)
    {
      s_importPath = pathOut.getParent();
    }

    return pathOut;
  }

  /**
   * Shared by all items. It is set lazily to the first asking project's user root and then updated
   * by askPath.
   */
  private static Path s_importPath;

  private static Path getImportDir(RvProject project)
  {
    if (s_importPath == null)
    {
      s_importPath = project.userRootDirectory();
    }
    return s_importPath;
  }

  /**
   * Export the point cloud that is segemented by the reference
   *
   * @return true if the point cloud export has been started
   */
  public boolean exportReferencePointCloud()
  {
    Path path = RvSegmentationItem.askPath(this, false);

    if (path == null)
    {
      return false;
    }

    Path pathOut;
    IRvFileExt.RvFileExt ext;

    // Choosing a folder exports the XYZ format into a file named after the item. For example, item
    // "Wall" in folder out gives out/Wall plus the XYZ dot extension. Otherwise the chosen file's
    // extension selects the format.
    if (path.toFile().isDirectory())
    {
      ext = CloudFileFormat.XYZ.getExtensionMain();
      pathOut = path.resolve(name() + ext.getDotExt());
    }
    else
    {
      ext = RvUtilFile.getExtension(path);
      pathOut = path;
    }

    RvAppState appState = appState();

    RvNotificationsManager notifManager = (appState != null) ? appState.getNotificationManager() : null;


    IFileExporterEnumValue f = FileFormatStyle.CLOUD.getByExt(ext);
    // An extension that maps to no cloud format is logged and, when notifications are available,
    // reported to the user; nothing is exported.
    if (!(f instanceof CloudFileFormat format))
    {
      Rvlog.logger.error("error : unknown export format : " + pathOut);
      Rvlog.logger.error("error : accepted formats : xyz, txt, pts");

      if (notifManager != null)
      {
        notifManager.createAndAddNotification(RvTranslation.getString("PointCloud.ttc.Export.failed", path.toString()));
      }

      return false;
    }

    IRvNotifProgress notif = (notifManager != null) ? (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("PointCloud.ttc.Export.progress"), 0) : null;
    if (notif != null)
    {
      notif.setTitle(RvTranslation.getString("PointCloud.ttc.Export"));
    }

    RvTask task = null;
    IRvProject project = getRelatedProject();

    task = createTask(pathOut, appState != null ? appState.mainProgressBar() : null, format, notif, project);

    // The task runs in the background, so true only means the export was started.
    task.execute();
    return true;
  }


  /**
   * Builds the export task. It uses the main acquisition campaign's spatial indexing helper and
   * needs it to be octree-based. It isolates the points inside the reference item only, then
   * writes them in the requested format. Point quality comes from the app state, or the pickable
   * filter quality without one.
   */
  private RvTask createTask(final Path pathOut, RvProgressBar mainProgressBar, final CloudFileFormat format, final IRvNotifProgress notif, final IRvProject project)
  {
    return new RvTask(mainProgressBar)
    {
      @Override
      public Integer doInBackground()
      {
        super.doInBackground();

        int progress = 0;
        publish(progress);

        // The cancel action lets the progress bar stop this task through cancelMe.
        if (m_progressBar != null)
        {
          m_progressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString("RvTasks.ttc.pointcloudClipping"), 0);
          Action action = new AbstractAction("")
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              cancelMe();
            }
          };
          m_progressBar.setCancelAction(action);
        }

        RvSpatialIndexingHelper spatialIndexingHelper = null;
        RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
        if (campaign != null)
        {
          spatialIndexingHelper = campaign.spatialIndexingHelper();
        }

        if (spatialIndexingHelper != null && spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper)
        {
          List<RegionContainer>  insideTheseVolumes = new ArrayList<>();
          insideTheseVolumes.add(new ClippingContainer(RvSegmentationItem.this.m_itemReference, ClippingState.ISOLATE));

          RvAppState appState = RvSegmentationItem.this.appState();
          RvConfigurationManager mgr = ((RvOctreeSpatialIndexingHelper) spatialIndexingHelper)
                                         .createPointCloudFile(insideTheseVolumes, false, 0, pathOut, this, project, appState != null ? appState.getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality, format);

          RvSegmentationItem.this.m_bbPointCloudInner = null;
          RvSegmentationItem.this.m_iPoints = 0;
          // The point count and bounding box come back as configuration entries of the created
          // file. A null manager leaves the count at zero.
          if (mgr != null)
          {
            RvSegmentationItem.this.m_iPoints = ((Integer) mgr.getConfigurationItem("NB POINTS HR")).intValue();
            RvSegmentationItem.this.m_bbPointCloudInner = (RvBoundingBox) mgr.getConfigurationItem("BOUNDING BOX");
          }


          // A count of zero is reported as a failed export, whatever file was written.
          if (notif != null && RvSegmentationItem.this.m_iPoints == 0)
          {
            notif.setText(RvTranslation.getString("PointCloud.ttc.Export.failed", RvUtilFile.shorten(pathOut, 40)));
          }
          else if (notif != null)
          {
            notif.setText(RvTranslation.getString("PointCloud.ttc.Export.success", RvUtilFile.shorten(pathOut, 40)));
          }

          RvSegmentationItem.this.m_bbPointCloudInner = null;

          progress = 100;
          setPercent(Math.min(progress, 100));
          publish(Math.min(progress, 100));
          if (notif != null)
          {
            notif.setPercent((float) progress);
          }

          if (m_progressBar != null)
          {
            m_progressBar.setMyComponentsVisible(false);
          }
        }
        else
        {
          Rvlog.logger.error("Cannot create point cloud file without spatialIndexingHelper.");
        }

        return null;
      }
    };
  }

  /**
   * Drops the imported cloud and its folder and returns to the main octree. The octree's
   * releaseAllRAFS runs before the folder is cleaned. The context is dropped so it is rebuilt
   * around the main octree. Exclusions are reset from the main octree's default context before the
   * regions are recompiled.
   */
  public void unloadReferencePointCloud(boolean bFireEvent)
  {
    long iPointsOld = m_iPoints;

    m_rootFolderSIOC = null;

    if (m_campaignSIOC != null && m_campaignSIOC.getOctree() != null)
    {
      m_campaignSIOC.getOctree().releaseAllRAFS();
    }

    m_campaignSIOC = null;
    m_iPoints = 0;

    // The folder is cleaned only when its name passes isRelativeSubPath, so the resolved directory
    // lies below the DE directory.
    if (m_folderName != null && isRelativeSubPath(m_folderName))
    {
      Path path = Paths.get(getRelatedProject().getDEDirectory(), m_folderName);
      try
      {
        RvUtilFile.cleanDirectory(path);
      }
      catch (Exception e)
      {
        Rvlog.logger.error(RvUtil.sprintf("Unable to delete file attached to item %d : %s", id(), path));
        Rvlog.logger.error(Rvlog.toString(e));
      }
    }
    m_folderName = null;

    m_octreeContext = null;

    RvProject project = getRelatedProject();
    RvPointCloudOctree mainCampaignOctree = project.getMainCampaignOctree();
    setReferenceExclusionVolumes(mainCampaignOctree.defaultContext().getExclusionVolumeList());

    // m_rootFolderSIOC is now null, so this recompile puts the exclusions back into m_refRegion.
    calculateInnerFields();

    // update UI
    boolean previousPrefer = m_bPreferImported;
    m_bPreferImported = true;
    makeShapeObsolete();
    if (bFireEvent)
    {
      fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
    }

    // NUM_POINTS is dispatched on every unload. IMPORTED_FILE goes out only if a path was set, and
    // PREFER_IMPORTED only if the flag was false.
    dispatchPropertyChange(SegmentationProperty.NUM_POINTS, iPointsOld);
    Object previousPath = m_externalDataPath;
    m_externalDataPath = null;
    if (m_externalDataPath != previousPath)
    {
      dispatchPropertyChange(SegmentationProperty.IMPORTED_FILE, previousPath);
    }
    if (m_bPreferImported != previousPrefer)
    {
      dispatchPropertyChange(SegmentationProperty.PREFER_IMPORTED, previousPrefer);
    }
  }

  /**
   * Imports synchronously and returns whether it succeeded. Only PTS, XYZ and E57 are indexed:
   * other cloud formats give false after a notification is shown, and non-cloud extensions give
   * false at once. The reference item and the current app state must be non-null here.
   */
  public boolean importPointCloud(Path pathIn, RvTask task, boolean bFireEvent)
  {
    int progress = 0;
    if (task != null)
    {
      task.setPercent(progress);
    }

    RvProgressBar mainProgressBar = task != null ? task.getProgressBar() : null;

    IRvFileExt.RvFileExt ext = RvUtilFile.getExtension(pathIn);

    IFileExporterEnumValue f = FileFormatStyle.CLOUD.getByExt(ext);

    if (f instanceof CloudFileFormat format)
    {
      RvNotificationsManager notifManager = RvAppState.getCurrent().getNotificationManager();
      IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("PointCloud.ttc.Import.progress"), 0);
      notif.setTitle(RvTranslation.getString("PointCloud.ttc.Import"));

      boolean bSuccess = false;

      if (mainProgressBar != null)
      {
        mainProgressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString("PointCloud.ttc.Import"), 0);
        Action action = new AbstractAction("")
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            if (task != null)
            {
              task.cancelMe();
            }
          }
        };
        mainProgressBar.setCancelAction(action);
      }




      long iPointsOld = m_iPoints;
      switch (format)
      {
        case PTS:
        case XYZ:
        case E57:
          if (m_campaignSIOC != null && m_campaignSIOC.getOctree() != null)
          {
            Rvlog.logger.error("WARNING : avant de réimporter, il faut libérer le sioc précédent et permettre la suppression de ses fichiers");
            m_campaignSIOC.getOctree().releaseAllRAFS();
          }

          // With the campaign cleared, getOctree returns the main octree, so an existing context
          // is switched to it while the index is rebuilt.
          m_rootFolderSIOC = null;
          m_campaignSIOC = null;
          m_iPoints = 0;
          // The folders use the item id: id 57 gives DE/57/_tmp for work files and DE/57/SIOC, or
          // the configured index folder name, for the index.
          m_folderName = String.valueOf(id());
          if (m_octreeContext != null)
          {
            m_octreeContext.setOctree(getOctree());
          }

          Path tmpFolder = Paths.get(getRelatedProject().getDEDirectory(), m_folderName, "_tmp");
          m_rootFolderSIOC = Paths.get(getRelatedProject().getDEDirectory(), m_folderName, m_folderNameSIOC);

          RvUtilFile.ensureFolderExists(tmpFolder);
          RvUtilFile.ensureFolderExists(m_rootFolderSIOC);

          // Both folders are emptied first, so no file from an earlier import survives in the new
          // index.
          RvUtilFile.cleanDirectory(tmpFolder);
          RvUtilFile.cleanDirectory(m_rootFolderSIOC);

          // The index is built from the input file within the reference's bounding box, and the
          // temporary folder is emptied again afterwards.
          bSuccess = RvPointCloudIndexingOctree.createSIOCsync(pathIn, format, tmpFolder, m_rootFolderSIOC, m_itemReference.getBoundingBox(), task,
                                                               100,
                                                               notif);

          RvUtilFile.cleanDirectory(tmpFolder);

          break;
        default:
          bSuccess = false;
          break;
      }

      if (bSuccess)
      {
        loadSIOC(pathIn, bFireEvent, notif, iPointsOld);

      }
      else
      {
        // A failure clears the import state, so the item is left with no imported cloud and no
        // folder name.
        m_rootFolderSIOC = null;
        m_campaignSIOC = null;
        m_iPoints = 0;
        m_folderName = null;
      }

      notifManager.makeNotificationHover(notif);

      if (task != null && bSuccess)
      {
        progress = 100;
        task.setPercent(Math.min(progress, 100));
        notif.setPercent((float) progress);
      }

      if (mainProgressBar != null)
      {
        mainProgressBar.setMyComponentsVisible(false);
      }
      return bSuccess;
    }

    return false;
  }

  /**
   * Loads the freshly imported SIOC and updates the import-related properties.
   */
  private void loadSIOC(Path pathIn, boolean bFireEvent, IRvNotifProgress notif, long iPointsOld)
  {

    // Waits for the campaign, so m_iPoints holds the new count before NUM_POINTS is dispatched
    // with the old one.
    loadSIOC(true);

    fireEventSpecificDataModified(false);

    notif.setPercent(100f);
    notif.setText(RvTranslation.getString("PointCloud.ttc.Import.success", RvUtilFile.shorten(pathIn, 40)));



    // PREFER_IMPORTED and IMPORTED_FILE are dispatched with their previous values even when those
    // equal the new ones.
    boolean previousPrefer = m_bPreferImported;
    m_bPreferImported = true;

    dispatchPropertyChange(SegmentationProperty.NUM_POINTS, iPointsOld);

    Object previousPath = m_externalDataPath;
    m_externalDataPath = pathIn;
    dispatchPropertyChange(SegmentationProperty.IMPORTED_FILE, previousPath);
    dispatchPropertyChange(SegmentationProperty.PREFER_IMPORTED, previousPrefer);
    dispatchPropertyChange(IS_EDITABLE, true);
  }

  /**
   * Loading goes through whenReady, or straight to whenCampaignReady when the campaign is already
   * loaded; bWaitUntilDone blocks the caller until whenCampaignReady has run. A missing folder is
   * logged at info level only.
   */
  private void loadSIOC(boolean bWaitUntilDone)
  {
    // Without a resolved index folder there is nothing to load, and the current campaign is left
    // as it is.
    if (m_rootFolderSIOC == null)
    {
      return;
    }

    m_campaignSIOC = null;

    Rvlog.logger.info("Getting spatial index data.");

    try
    {
      File file = m_rootFolderSIOC.toFile();

      if (file.exists())
      {
        try
        {
          RvAcquisitionCampaign campaignSIOC = new RvAcquisitionCampaign(m_project, null, m_rootFolderSIOC);
          if (!campaignSIOC.isReady())
          {
            // When not waiting, the future is not observed here, so a failure inside
            // whenCampaignReady does not reach this catch.
            CompletableFuture<Boolean> loadAndTreat = campaignSIOC.whenReady(this::whenCampaignReady);

            if (bWaitUntilDone)
            {
              loadAndTreat.get();
            }
          }
          else
          {
            whenCampaignReady(campaignSIOC);
          }
        }
        catch (Exception e)
        {
          Rvlog.logger.error("Unable to create SIOC campaign.");
          Rvlog.logger.error(Rvlog.toString(e));
        }
      }
      else
      {
        Rvlog.logger.info("Spatial indexing folder not found : " + m_rootFolderSIOC);
      }
    }
    catch (Exception e)
    {
      Rvlog.logger.error("Unable to find spatial index : " + m_rootFolderSIOC);
    }
  }

  /**
   * Callback for a ready campaign. It stores the campaign, counts the root node's own and
   * descendant points and hands that octree to the context, building the context if needed. It
   * then recompiles the regions and refreshes the shape. Returning true completes the whenReady
   * future.
   */
  private boolean whenCampaignReady(RvAcquisitionCampaign campaign)
  {
    m_campaignSIOC = campaign;
    RvPointCloudOctree octree = (m_campaignSIOC != null) ? m_campaignSIOC.getOctree() : null;
    m_iPoints = octree != null ? octree.getRoot().getNbEigenAndDescendantPoints() : 0;

    RvOctreeContext myContext = getOctreeContext();
    if (myContext != null)
    {
      myContext.setOctree(octree);
    }

    calculateInnerFields();
    makeShapeObsolete();
    return true;
  }

  /**
   * Only EXCLUDE counts as hidden; NONE shows the source points.
   */
  public boolean isSourcePointsHidden()
  {
    if (m_eSourceState == ClippingState.EXCLUDE)
    {
      return true;
    }
    return false;
  }

  /**
   * Isolation of the source is rejected with an exception. Other states go to the base class.
   * setValueDirect and clear call the base method directly.
   */
  @Override
  public boolean setStateSource(ClippingState eState)
  {
    if (eState == ClippingState.ISOLATE)
    {
      throw new UnsupportedOperationException("Segmentation Items can't isolate their source.");
    }

    return super.setStateSource(eState);
  }

  /**
   * Each call re-applies the current source state to the default clipping manager, so reading a
   * description or a binary stream also restores the clipping.
   */
  @Override
  public void setFullyCreated(boolean val)
  {
    super.setFullyCreated(val);

    RvOctreeContext.getDefaultClippingMan().clip(getStateSource(), this);
  }

  /**
   * The source state is set to NONE through the base method before the base clear, so the source
   * points are no longer clipped by this item.
   */
  @Override
  public void clear(boolean bUpdateModelOctree)
  {
    super.setStateSource(RvClippingManager.ClippingState.NONE);
    super.clear(bUpdateModelOctree);
  }

  @Override
  public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
  {
    // Properties that are not segmentation properties go to the base class. The file name and
    // point count are always read-only, and the extract button is enabled unless the item is in
    // the recycle bin.
    SegmentationProperty propSeg = prop.as(SegmentationProperty.class);
    if (propSeg == null)
    {
      return super.isPropertyEditable(prop, context);
    }
    switch (propSeg)
    {
      case IMPORTED_FILE:
      case NUM_POINTS:
        return IProperty.EditableState.READ_ONLY;
      case EXTRACT:
        return enabledUnlessInRecycleBin();
      default:
        return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
    }
  }

  /**
   * Applies a segmentation property and reports whether it was taken. The imported file accepts a
   * Path or a String. Hiding the source maps true to EXCLUDE and false to NONE. Buttons, the point
   * count and unlisted entries such as INFLATION return false. On success the change is announced
   * with the value read before it.
   */
  @Override
  public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
  {
    SegmentationProperty propCloud = prop.as(SegmentationProperty.class);
    if (propCloud == null)
    {
      return super.setValueDirect(prop, newValue, bFireEvents);
    }
    Object oldValue = getValue(prop);
    switch (propCloud)
    {
      case IMPORTED_FILE:
        if (newValue instanceof Path)
        {
          m_externalDataPath = (Path)newValue;
        }
        else if (newValue instanceof String)
        {
          m_externalDataPath = Paths.get((String)newValue);
        }
        else
        {
          return false;
        }
        break;
      case HIDE_SOURCE_POINTS:
        if (newValue instanceof Boolean)
        {
          super.setStateSource(((Boolean) newValue) ? ClippingState.EXCLUDE : ClippingState.NONE);
        }
        else
        {
          return false;
        }
        break;
      case PREFER_IMPORTED:
        if (newValue instanceof Boolean)
        {
          setPreferImported((Boolean) newValue, bFireEvents);
        }
        else
        {
          return false;
        }
        break;
      case EXTRACT:
      case IMPORT:
      case CLEAR:
      case NUM_POINTS:
        return false;
      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
        return false;
    }
    compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
    return true;
  }

  @Override
  public Object getValue(IProperty prop)
  {
    // The imported file is returned as a string, or null without one. Buttons give null, and any
    // unlisted entry is logged and gives null.
    SegmentationProperty propCloud = prop.as(SegmentationProperty.class);
    if (propCloud == null)
    {
      return super.getValue(prop);
    }
    switch (propCloud)
    {
      case IMPORTED_FILE:
        if (hasExternalData())
        {
          return m_externalDataPath.toString();
        }
        break;
      case NUM_POINTS:
        return getNumPoints();
      case HIDE_SOURCE_POINTS:
        return isSourcePointsHidden();
      case PREFER_IMPORTED:
        return m_bPreferImported;
      case CLEAR:
      case EXTRACT:
      case IMPORT:
        break;
      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
        break;
    }
    return null;
  }

  /**
   Builds a box, expressed in the given coordinate system, around the point cloud
   form found from the pivot (given in project data coordinates) inside the sphere.
   */
  public static RvGenericBoxItem getPointCloudFormBoundingBox(double voxelSize, @NotNull RvSphereItem insideThat, @NotNull Point3d pivotInDataSys, @NotNull IRvCoordinateSystem inThisCS)
  {
    // Returns null when there is no project, no main octree or no default context. It also returns
    // null when the sphere's box is invalid, no form cells are found or no form point lands in the
    // box.
    final RvProject activeProject = insideThat.getRelatedProject();
    RvPointCloudOctree octree = (activeProject != null) ? activeProject.getMainCampaignOctree() : null;
    RvOctreeContext octreeContext = (octree != null) ? octree.defaultContext() : null;

    if (octreeContext == null)
    {
      return null;
    }

    RvBoundingBox itemBB = insideThat.getBoundingBox();

    if (!RvBoundingBox.isValid(itemBB))
    {
      return null;
    }

    // Only octree nodes at exactly the depth matching the voxel size are scanned, so each point is
    // read once at that resolution.
    int voxelDepth = octreeContext.getStartNode().getDepth(voxelSize);

    /// Filter nodes that are found in selected volume
    Set<RvOctreeNode> nodeLists = new HashSet<>();

    ClippingContainer insideThisVolume = new ClippingContainer(insideThat);
    List<RegionContainer> insideTheseVolumes = new ArrayList<>();
    insideTheseVolumes.add(insideThisVolume);

    octree.getConcernedNodes(insideTheseVolumes, nodeLists);

    List<RvOctreeNode> concernedNodes = new ArrayList<>();
    for (RvOctreeNode node : nodeLists)
    {
      if (node.getDepth() == voxelDepth)
      {
        concernedNodes.add(node);
      }
    }


    RvVoxelGrid grid = new RvVoxelGrid(100, voxelSize, activeProject);
    // The pivot is added to the grid first, so its cell seeds the form detection after compile.
    IRvVoxel pivotCell = grid.addPoint(new IRvSpatialIndexingRecord.SimpleCoord3D(pivotInDataSys));


    for (RvOctreeNode node : concernedNodes)
    {
      // Each node's points must lie inside the sphere and the context's isolation volumes, outside
      // its clipping volumes, and pass its layer predicate.
      List<RegionContainer> insideTheseVolumesToConsider = new ArrayList<>();
      insideTheseVolumesToConsider.addAll(insideTheseVolumes);

      List<RegionContainer> isolationVols = octreeContext.getIsolationVolumes();
      if (!RvUtil.isNullOrEmpty(isolationVols))
      {
        insideTheseVolumesToConsider.addAll(isolationVols);
      }
      List<RegionContainer> outsieTheseVolumesToConsider = octreeContext.getVolumesClipping();

      List<IRvSpatialIndexingRecord> records = ((RvPointCloudOctreeNode) node).getPoints(1, false, 0, IRvSpatialIndexingRecord.SimpleCoord3D::new, false, false, null, null, insideTheseVolumesToConsider, octreeContext.getIntersectionMode(), outsieTheseVolumesToConsider,
                                                                                         octreeContext.getLayerPredicate());

      if (RvUtil.isNullOrEmpty(records))
      {
        continue;
      }
      grid.addPoints(records);
    }

    grid.compile();

    List<IRvVoxel> formCells = grid.detectFormCells(pivotCell);

    if (RvUtil.isNullOrEmpty(formCells))
    {
      return null;
    }


    Mat4d       matDataToCS      = IRvProject.getMatDataToSystem(activeProject, inThisCS, false);
    // Inverting the data-to-system matrix gives the system-to-data matrix for the Cartesian
    // system, so globalToLocal maps data coordinates into the requested system.
    Mat4d       matInnerToParent = new Mat4d(matDataToCS);
    matInnerToParent.invert();
    RvCartesianSystem outCartesian  = new RvCartesianSystem(matInnerToParent);

    RvBoundingBox bbInCart = new RvBoundingBox();
    for (IRvVoxel cell : formCells)
    {
      if (RvUtil.isNullOrEmpty(cell.getPoints()))
      {
        continue;
      }

      for (IRvSpatialIndexingRecord rec : cell.getPoints())
      {
        bbInCart.add(outCartesian.globalToLocal(rec.getCoordsD()));
      }
    }

    if (!RvBoundingBox.isValid(bbInCart))
    {
      return null;
    }

    // The box is widened by voxelSize along each axis through enhance, so the box is not clipped
    // to the bare point extents.
    bbInCart.enhance(voxelSize, voxelSize, voxelSize);

    double umin = bbInCart.min().x;
    double vmin = bbInCart.min().y;
    double nmin = bbInCart.min().z;

    double umax = bbInCart.max().x;
    double vmax = bbInCart.max().y;
    double nmax = bbInCart.max().z;

    RvGenericBoxItem box = RvGenericBoxItem.createBox(outCartesian, activeProject, umin, vmin, nmin, umax, vmax, nmax);

    return box;

  }

  @Override
  public boolean canBeUsedInClashDetection()
  {
    return false;
  }


  /**
   * Segmentation properties and their field types. The three BUTTON entries trigger actions and
   * hold no value, so getValue and setValueDirect handle no value for them.
   */
  public enum SegmentationProperty implements IProperty
  {
    EXTRACT(TypeField.BUTTON),
    IMPORT(TypeField.BUTTON),
    CLEAR(TypeField.BUTTON),
    IMPORTED_FILE(TypeField.STRING),
    HIDE_SOURCE_POINTS(TypeField.BOOLEAN),
    PREFER_IMPORTED(TypeField.BOOLEAN),
    NUM_POINTS(TypeField.INTEGER),
    INFLATION(TypeField.LENGTH)
    ;

    private TypeField m_typeField;

    SegmentationProperty(TypeField typeField)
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
