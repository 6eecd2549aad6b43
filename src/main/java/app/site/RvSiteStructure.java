package app.site;

import app.ProgressRange;
import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEEvent;
import app.de.RvDEListener;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.group.RvGroupStructure;
import app.localarea.RvSiteLocalArea;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import database.RvDatabaseManager;

import io.files.RvCrypt;
import io.files.RvCryptoException;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.util.TableCSV;
import io.xml.RvXmlHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import object.misc.RvPovItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import pov.RvLocator;
import pov.StationType;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;
import util.text.RvUtilText;

import view.gen.IRvMaskEnum;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

/**
 * 
 * Description: Site structure descriptor in a Survey (multi-levels structure of locators
 * including planar rasters as ground plans).
 */
public class RvSiteStructure implements RvDEListener, IRvTreeTableComponent
{

  private static final String KEY_FAILED_LEVELS = "Failed Level(s)";

  public static final String KEY_FAILED_POVS = "Failed POV(s)";

  enum CACHE_FLAGS implements IRvMaskEnum
  {
    ZIP_STRINGS,
    ZIP_LOCS;
  }

  public static final String LOCATORS_CSV = RvUtilFormat.EXT_CSV.ensureAppend("locators", false);

  // Root name until it is read
  private static final String ROOT_NAME_DEFAULT = "STRUCTURE";

  // Repère Id
  public final static String XML_SS_ID = "id";

  // Repère name
  public final static String XML_SS_NAME = "name";

  public final static String XML_SITE_STRUCTURE = "SiteStructure";

  // Site origin
  public final static String XML_SS_ORIGIN = "origin";

  // Site Root name
  public final static String XML_SS_ROOTNAME = "rootname";

  // Référence de node file name
  public final static String XML_SS_FILENAME = "filename";

  // Référence de node file path
  public final static String XML_SS_PATH = "path";

  // Repère type
  public final static String XML_SS_TYPE = "type";

  private static boolean LOCATOR_CACHE_ENABLED = true;

  public static void setLocatorCacheEnabled(boolean val)
  {
    // The switch is static, so it applies to every structure loaded afterwards, for reading and
    // writing alike.
    LOCATOR_CACHE_ENABLED = val;
  }

  public final static String SITE_STRUCTURE_XML = "Site_Structure" + RvUtilFormat.EXT_XML.getDotExt();

  private static final String LOCATORS_CACHE_FILENAME = "locators" + RvUtilFormat.EXT_BIN.getDotExt();

  private static final int CACHE_VER_MAJ = 0;

  private static final int CACHE_VER_MIN = 2;

  private static final boolean LOAD_LOCATORS_PARALLEL = false;

  /**
   * This is 4 + 1 + 1 + 2 + 2 + 2 + 4 + 4 bytes of cache header.
   */
  private static final int CACHE_HEADER_SIZE = 20;

  public static final boolean REJECT_ID_CONFLICTS = true;

  /**
   * Converts roll pitch yaw angles from the real coordinate system to the motor one
   * 
   * @param rpyReal the roll pitch yaw object containing angles in CS real
   * @return the roll pitch yaw object containing angles in CS motor
   */
  public static Vectors.Vector3d getRollPitchYawFromRealToMotor(Vectors.Vector3d rpyReal)
  {
    // The angles become the rotation of an otherwise identity 4x4 matrix, so the whole-matrix
    // conversion applies; the angles are then extracted again.
    Matrices.Mat4d matReal = RvMatrixTransformation.getIdentity4d();
    matReal.setRotation(RvMatrixTransformation.getRotationMatrix(rpyReal));
    Matrices.Mat4d matMotor = RvTransformations.realInOutToMotorInOut(matReal);
    return RvMatrixTransformation.getRollPitchYaw(matMotor);

  }

  /**
   * Converts roll pitch yaw angles from the motor coordinate system to the real one
   * 
   * @param rpyMotor the roll pitch yaw object containing angles with CS motor
   * @return the roll pitch yaw object containing angles in CS real
   */
  public static Vectors.Vector3d getRollPitchYawFromMotorToReal(Vectors.Vector3d rpyMotor)
  {
    Matrices.Mat4d matMotor = RvMatrixTransformation.getIdentity4d();
    matMotor.setRotation(RvMatrixTransformation.getRotationMatrix(rpyMotor));
    Matrices.Mat4d matReal = RvTransformations.motorInOutToRealInOut(matMotor);
    return RvMatrixTransformation.getRollPitchYaw(matReal);

  }

  public static final IRvFileExt.RvFileExt CRYPTED_FILE_EXT = new IRvFileExt.RvFileExt("xmlx");

  public static final IRvFileExt.RvFileExt PLAIN_FILE_EXT = RvUtilFormat.EXT_XML;

  // local areas
  protected RvSiteLocalAreaStructure m_localAreaStructure;

  // Applique la structure des zones à chaque poi
  public void setSiteLocalAreaStructure(RvSiteLocalAreaStructure struct)
  {
    m_localAreaStructure = struct;
    // struct must not be null. It is stored before its areas are read.
    ArrayList<RvSiteLocalArea> allAreas = m_localAreaStructure.getAllLocalAreasFlatList();

    if (allAreas != null)
    {
      if (allAreas.size() == 0)
      {
        Rvlog.logger
            .error("The area structure file does not contain any area");
      }
      else
      {
        Rvlog.logger.info("The area structure file contains : "
            + allAreas.size()
            + " areas");
      }
      Set<RvLocator> allLocators = allLocatorsFlatList();
      if (allLocators != null)
      {
        for (RvLocator locator : allLocators)
        {
          // A locator is attached to every area containing its center, so overlapping areas each
          // receive it. The standard and high-res versions are tested against their own centers.
          for (RvSiteLocalArea area : allAreas)
          {
            if (area.contains_raw(locator.getCenter()))
            {
              locator.attachToSiteLocalArea(area);
            }
          }
          RvLocator versionSTD = locator.getStandardVersion();
          if (versionSTD != null)
          {
            for (RvSiteLocalArea area : allAreas)
            {
              if (area.contains_raw(versionSTD.getCenter()))
              {
                versionSTD.attachToSiteLocalArea(area);
              }
            }
          }
          RvLocator versionUHD = locator.getHighResoVersion();
          if (versionUHD != null)
          {
            for (RvSiteLocalArea area : allAreas)
            {
              if (area.contains_raw(versionUHD.getCenter()))
              {
                versionUHD.attachToSiteLocalArea(area);
              }
            }
          }
        }
      }
    }
    else
    {
      Rvlog.logger.error("The area structure file is null.");
    }
    Rvlog.logger.debug("Applying area structure file done.");
  }

  public RvSiteLocalAreaStructure getSiteLocalAreaStructure()
  {
    return m_localAreaStructure;
  }

  // metadata
  private RvMetadataSet m_metadataSet = new RvMetadataSet();

  public RvMetadataSet getMetadataSet()
  {
    return m_metadataSet;
  }

  /**
   * Dossier des données du site
   * 
   * @return
   */
  @NotNull
  public Path sitePath()
  {
    return m_project.siteDataDirectory();
  }

  // nodes
  private String m_operationalRootName = null;

  // nodes
  @Nullable
  private RvSiteStructureNode m_root;

  // nodes
  private RvSiteStructureNode m_operationalRoot;

  // project for this structure
  protected RvProject m_project;

  /**
   * Simple access to the related project.
   * 
   * @return
   */
  public RvProject getProject()
  {
    return m_project;
  }

  // Site origin in motor coordinates
  private Points.Point3d m_originMotor = new Points.Point3d();

  private RvConfigurationManager structureVectorNameManager = new RvConfigurationManager();

  // map pour accès direct à un repère
  private Map<Path, RvLocator> m_mapLocatorByPath = Collections.synchronizedMap(new HashMap<>());

  // map pour accès direct à un repère
  private Map<Integer, RvLocator> m_mapLocatorByID = new HashMap<>();

  // map pour accès direct à un repère
  private Map<Integer, RvSiteStructurePov> m_mapPovNodesByID = new HashMap<>();

  // map pour accès direct à un repère
  private Map<String, RvSiteStructurePov> m_mapPovNodesByName = new HashMap<>();

  // map pour accès direct à un repère
  private Map<String, RvSiteStructureNode> m_mapNodesByName = new HashMap<>();

  private int m_locatorsInError;

  public int getLocatorsInError()
  {
    return m_locatorsInError;
  }

  public String structureVectorFilename(String structureVectorName)
  {
    if (structureVectorNameManager.containsConfigurationItem(structureVectorName))
    {
      return (String) structureVectorNameManager.getConfigurationItem(structureVectorName);
    }
    else
    {
      return null;
    }
  }

  public void setStructureVector(String name, String filename)
  {
    structureVectorNameManager.setConfigurationItem(name, filename);
  }

  public void setStructureVectorManager(RvConfigurationManager mgr)
  {
    this.structureVectorNameManager = mgr;
  }

  /**
   * return the locator having the file name set in parameter
   */
  public RvLocator locator(Path key)
  {
    return m_mapLocatorByPath.containsKey(key) ? m_mapLocatorByPath.get(key) : null;
  }

  public RvPovItem pointOfViewItem(Path key)
  {
    RvLocator loc = m_mapLocatorByPath.get(key);
    if (loc == null)
    {
      return null;
    }
    else
    {
      RvSiteStructurePov pov = getPovNodeByLocator(loc);
      return pov == null ? null : pov.getPovItem();
    }
  }

  /**
   * Get the number of locators (not included in groups)
   * 
   * @return Number of locators
   */
  public int nbLocators()
  {
    // This counts path-map entries. Stand-alone UHD locators are included; UHD versions paired
    // with a standard locator are not.
    return m_mapLocatorByPath.size();
  }// nbLocators

  public String operationalRootName()
  {
    return m_operationalRootName;
  }

  public RvSiteStructureNode operationalRoot()
  {
    return m_operationalRoot;
  }

  /**
   * Return the name of the crypted xml descriptor file for the site structure
   * 
   * @return file name
   */
  public static String get_sitestructure_CryptedFileName(IRvProject proj)
  {

    RvProjectAccessConfiguration accessConfig = proj.getAccessConfig();
    String fName = SITE_STRUCTURE_XML;
    if (accessConfig != null)
    {
      fName = accessConfig.getSiteStructureFileName();
    }

    return cryptedFileName(fName);
  }

  /**
   * Given a filename, give it the crypto extension if necessary.
   */
  public static String cryptedFileName(String fName)
  {
    // Names with the plain XML extension go through ensureAppend with true. Other names lacking
    // the crypted extension go through it with false. A name that already carries the crypted
    // extension is returned unchanged.
    if (RvSiteStructure.PLAIN_FILE_EXT.isFileExtension(fName)) fName = RvSiteStructure.CRYPTED_FILE_EXT.ensureAppend(fName, true);
    if (!RvSiteStructure.CRYPTED_FILE_EXT.isFileExtension(fName)) fName = RvSiteStructure.CRYPTED_FILE_EXT.ensureAppend(fName, false);
    return fName;
  }

  /**
   * Return the name of the plain xml descriptor file for the site structure
   * 
   * @return file name
   */
  public static String get_sitestructure_FileName(IRvProject proj)
  {

    RvProjectAccessConfiguration accessConfig = proj.getAccessConfig();
    String fName = SITE_STRUCTURE_XML;
    if (accessConfig != null)
    {
      fName = accessConfig.getSiteStructureFileName();
    }
    if (!PLAIN_FILE_EXT.isFileExtension(fName))
    {
      fName = PLAIN_FILE_EXT.ensureAppend(fName, false);
    }
    return fName;
  }

  public static String get_coordinateSystems_FileName(IRvProject proj)
  {

    RvProjectAccessConfiguration accessConfig = proj.getAccessConfig();
    String fName = "Reperes.xml";
    if (accessConfig != null)
    {
      fName = accessConfig.getCoordinateSystemsFileName();
    }
    if (!PLAIN_FILE_EXT.isFileExtension(fName))
    {
      fName = PLAIN_FILE_EXT.ensureAppend(fName, false);
    }
    return fName;
  }

  public static File getSiteStructureCryptedFile(IRvProject project)
  {
    return getSiteStructureCryptedFile(project, false);
  }

  /**
   * Returns an encrypted {@link File} for the "Site_Structure" file. Note that this does not indicate that there is an actual encrypted file on disk, it's simply a path
   * object ! use <code>getExistingSiteStructureFile()</code> or <code>File.exists()</code> for that !
   * 
   * @param bWorkspace
   * @param project
   */
  @NotNull
  public static File getSiteStructureCryptedFile(IRvProject project, boolean bWorkspace)
  {
    Path parent = project.getProjectDataDir(bWorkspace);
    // The result is never null: without a data folder, RvUtilFile.FILE_EMPTY is returned.
    return RvUtil.isNullOrEmpty(parent) ?
      RvUtilFile.FILE_EMPTY :
      parent.resolve(RvSiteStructure.get_sitestructure_CryptedFileName(project)).toFile();
  }

  @NotNull
  public static File getSiteStructurePlainFile(IRvProject project, boolean bWorkspace)
  {
    Path parent = project.getProjectDataDir(bWorkspace);
    return RvUtil.isNullOrEmpty(parent) ?
      RvUtilFile.FILE_EMPTY :
      parent.resolve(RvSiteStructure.get_sitestructure_FileName(project)).toFile();
  }

  /**
   * @param project
   * @return
   */
  public static File getCoordinateSystemsPlainFile(IRvProject project)
  {
    return project.getFullPathToDataFolder().resolve(RvSiteStructure.get_coordinateSystems_FileName(project)).toFile();
  }

  /**
   * @see #getExistingSiteStructureFile(IRvProject, boolean)
   * @param bWorkspace
   * @return
   */
  @Nullable
  public File getExistingSiteStructureFile(boolean bWorkspace)
  {
    return RvSiteStructure.getExistingSiteStructureFile(m_project, bWorkspace);
  }

  /**
   * Tries to grab the site structure file of the workspace, then the published one
   * 
   * @return NULL if none exist
   */
  @Nullable
  public File getExistingSiteStructureFile()
  {
    File file = RvSiteStructure.getExistingSiteStructureFile(m_project, true);
    if (file != null && file.exists())
    {
      return file;
    }
    else
    {
      return RvSiteStructure.getExistingSiteStructureFile(m_project, false);
    }
  }

  /**
   * Get the existing Site_Structure.xml file, whether plain-text or encrypted
   * 
   * @return File or null if both are not found
   */
  @Nullable
  public static File getExistingSiteStructureFile(IRvProject project, boolean bWorkspace)
  {
    // The crypted file is preferred when both files exist.
    File fCrypt = RvSiteStructure.getSiteStructureCryptedFile(project, bWorkspace);
    if (fCrypt.exists())
    {
      return fCrypt;
    }
    else
    {
      File fClear = RvSiteStructure.getSiteStructurePlainFile(project, bWorkspace);
      if (fClear.exists())
      {
        return fClear;
      }
      else
      {
        return null;
      }
    }
  }

  /**
   * Returns the group structure of the related project
   *
   * @return Related RvGroupStructure object or null
   */
  public RvGroupStructure getRelatedGroupStructure()
  {
    IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
    return relatedProject != null ? relatedProject.getGroupStructure() : null;
  }

  public void fireEventStructureModified()
  {
    // Listeners come from the current project, not from m_project, and no event is built when
    // there are none. Every fire method below follows this pattern.
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(this.m_operationalRoot, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.structureModified(ssEvent);
    }
  }

  public void fireEventDEItemSourceLocatorModified(RvDENode ssnodeOrsspov, RvDEItem item)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.DEItemSourceLocatorModified(ssEvent);
    }
  }

  public void fireEventDEItemModified(RvDENode ssnodeOrsspov, RvDEItem item)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.DEItemModified(ssEvent);
    }
  }

  public void fireEventDEItemGroupModified(RvDENode ssnodeOrsspov, RvDEItem item)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.DEItemGroupModified(ssEvent);
    }
  }

  public void fireEventSiteStructureNodeSelectionModified(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.siteStructureNodeSelectionModified(ssEvent);
    }

  }

  public void fireEventPointCloudOctreeSelectionModified(RvPointCloudOctree octree)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    // Octree and transient-data selection events carry no node or item; the payload travels as
    // user data.
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
    ssEvent.setUserData(octree);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.pointCloudOctreeSelectionModified(ssEvent);
    }
  }

  public void fireEventOctreeContextSelectionModified(RvOctreeContext octreeContext)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
    ssEvent.setUserData(octreeContext);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.octreeContextSelectionModified(ssEvent);
    }
  }

  public void fireEventTransientDataManagerSelectionModified(RvTransientDataManager transientDataManager)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
    ssEvent.setUserData(transientDataManager);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.transientDataManagerSelectionModified(ssEvent);
    }
  }

  public void fireEventTransientDataSelectionModified(RvTransientData transientData)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
    ssEvent.setUserData(transientData);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.transientDataSelectionModified(ssEvent);
    }
  }

  public void fireEventDEItemAdded(RvDENode ssnodeOrsspov, RvDEItem item)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.DEItemAdded(ssEvent);
    }
  }

  public void fireEventDEItemRemoved(RvDENode ssnodeOrsspov, RvDEItem item)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.DEItemRemoved(ssEvent);
    }
  }

  public void fireEventSiteStructureNodeUserNameModified(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.siteStructureNodeUserNameModified(ssEvent);
    }
  }

  public void fireEventSiteStructureNodePovAdded(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.siteStructureNodePovAdded(ssEvent);
    }

  }

  public void fireEventSiteStructureNodePovRemoved(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.siteStructureNodePovRemoved(ssEvent);
    }
  }

  public void fireEventSiteStructureNodeAdded(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.siteStructureNodeAdded(ssEvent);
    }
  }

  public void fireEventMetadataSetModified(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.metadataSetModified(ssEvent);
    }
  }

  public void fireEventSiteStructureNodeModified(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.siteStructureNodeModified(ssEvent);
    }
  }

  public void fireEventSiteStructurePovModified(RvDENode ssnodeOrsspov)
  {
    List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
    if (RvUtil.isNullOrEmpty(listeners))
    {
      return;// peu de sens de créer l'event
    }
    RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
    for (RvSiteStructureListener listener : listeners)
    {
      listener.siteStructurePovModified(ssEvent);
    }
  }

  /**
   * Constructor for sitestructure linked to a project
   * 
   * @param project
   */
  public RvSiteStructure(RvProject project)
  {
    this.m_project = project;
    // The operational root stays null until load builds it. Methods that use it directly, such as
    // clear(), need a load first.
    m_root = createSiteStructureNode(null, null);
    m_operationalRoot = null;
  }

  @Override
  public void activeGroupModified(RvDEEvent e)
  {
  }

  /**
   * (re)Load the attached site structure to the current project
   */
  public void reloadDE()
  {
    if (this.m_project == null)
    {
      return;
    }
    if (m_project.getDE() == null)
    {
      return;
    }
    // This only rebuilds the maps from the tree in memory; the file is not read again.
    compile(false);

  }// reloadDE

  /**
   * Get the flat list (actual hierarchy of objects) of all locators
   * 
   * @return List of all locators
   */
  public Set<RvLocator> allLocatorsFlatList()
  {
    return allLocatorsFlatList(true);
  }

  public Set<RvLocator> allLocatorsFlatList(final boolean bUHDToo)
  {
    // A new set is built on each call. With bUHDToo false, locators flagged UHD are left out.
    return m_mapLocatorByPath.values().stream()
        .filter(loc -> bUHDToo || !loc.isUHD())
        .collect(Collectors.toSet());
  }

  public Set<RvLocator> allLocatorsFlatList(boolean bVirtualToo, final boolean bUHDToo)
  {
    Set<RvLocator> locList = allLocatorsFlatList(bUHDToo);
    if (bVirtualToo && m_project != null)
    {
      RvDatabaseManager databaseManager = m_project.getDE() != null ?
              m_project.getDE().databaseManager() : null;
      if (databaseManager != null)
      {
        locList.addAll(databaseManager.getAllUserDefinedLocators(this));
      }
    }
    return locList;
  }

  /**
   * Get the flat list (actual hierarchy of objects) of all POV nodes
   * 
   * @return List of all POVs
   */
  @Deprecated
  public Collection<RvSiteStructurePov> allPovNodesFlatList()
  {
    // NOTE: consider replacing with RvSiteStructureNode.forAllPOVNodesRecursive()
    return m_mapPovNodesByName.values();
  }// allPovNodesFlatList()

  public RvSiteStructurePov getPovNodeByLocator(RvLocator locator)
  {
    if (locator == null)
    {
      return null;
    }
    else if (locator.isUHD() && locator.getStandardVersion() != null)
    {
      // A UHD locator paired with a standard one has no POV of its own, so the standard version's
      // POV is returned.
      return getPovNodeByLocator(locator.getStandardVersion());
    }
    else
    {
      return getPovNodeByName(locator.name());
    }
  }

  /**
   * Returns a POV node for a given locator name
   * 
   * @param locatorName
   * @return RvSiteStructurePov: POV node object
   */
  public RvSiteStructurePov getPovNodeByName(String locatorName)
  {
    return m_mapPovNodesByName.get(locatorName);
  }

  /**
   * Recherche récursive d'un enfant dont le chemin (sans le nom de fichier) vaut
   * {@code path}
   * 
   * @param path chemin relatif (pour *.3ds)
   * @return le noeud si trouvé, null sinon.
   */
  public RvSiteStructureNode getNodeByPathWithoutFileName(String path)
  {
    // URL-style input is accepted: "file:/C:/a%20b\c" becomes "C:/a b/c". Only "%20" is decoded. A
    // loaded operational root is required.
    String adjustedPath = path;
    String prefix = "file:/";
    if (adjustedPath.startsWith(prefix))
    {
      adjustedPath = adjustedPath.substring(prefix.length());
    }
    adjustedPath = adjustedPath.replace("%20", " ").replace("\\", "/");
    if (m_operationalRoot.isSamePathWithoutFileName(adjustedPath))
    {
      return m_operationalRoot;
    }
    return m_operationalRoot.getChildByPathWithoutFileName(adjustedPath);
  }

  public RvSiteStructureNode getNodeByPath(Path path)
  {
    return m_root.getNodeByPath(path);
  }

  /**
   * Recherche récursive d'un enfant dont le chemin (avec le nom de fichier) vaut
   * {@code pathAndFileName}
   * 
   * @param pathAndFileName chemin relatif (pour fichier *.sitenode.xml )
   * @return le noeud si trouvé, null sinon.
   */
  public RvSiteStructureNode getNodeByPath(String pathAndFileName)
  {
    // The operational root itself is returned when its own path matches, and null when no
    // structure is loaded.
    if (m_operationalRoot != null && !m_operationalRoot.isSamePath(pathAndFileName))
    {
      return m_operationalRoot.getChildByPath(pathAndFileName);
    }
    return m_operationalRoot;
  }

  /**
   * @param name
   * @return null if not found in local list (in editor mode, a case-sensitive scan is
   *         also made)
   */
  @Nullable
  public RvSiteStructureNode getNodeByName(@Nullable String name)
  {
    // search for exact name first
    RvSiteStructureNode node = m_mapNodesByName.get(name);
    if (node != null)
    {
      return node;
    }
    // The map lookup is exact. The editor-mode scan compares each node's current name, which finds
    // nodes whose map key differs from their name. A match that differs only in case is logged but
    // never returned.
    if (isEditorMode())
    {
      for (Map.Entry<String, RvSiteStructureNode> entry : m_mapNodesByName.entrySet())
      {
        node = entry.getValue();
        if (node.name().equals(name))
        {
          return node;
        }
        if (node.name().equalsIgnoreCase(name))
        {
          Rvlog.logger.warn("{} has been found in the nodes list but with a different case ({})", name, node.name());
        }
      }
      return null;
    }
    return null;
  }// getNodeByName

  /**
   * @param pathlocFile
   * @return null if not found
   */
  public RvLocator getLocatorByPath(Path pathlocFile)
  {
    return m_mapLocatorByPath.get(pathlocFile);
  }

  public RvLocator getLocatorById(int id)
  {
    return m_mapLocatorByID.get(id);
  }

  /**
   * Retourne un repère à partir de son nom
   * 
   * @param name
   * @return low-res locator
   */
  @Nullable
  public RvLocator getLocator(@Nullable String name)
  {
    if (name == null) return null;
    RvSiteStructurePov povnode = getPovNodeByName(name);
    return povnode == null ? null : povnode.locator();
  }// getLocator

  /**
   * Retourne un repère UHD à partir de son champ InFileName
   * 
   * @param name
   * @return un RvLocator
   */
  public RvLocator getLocatorInFileName(String name)
  {
    if (name == null)
    {
      return null;
    }
    String alternativeName = this.getAlternativeUHDName(name);
    Iterator<RvLocator> it = this.allLocatorsFlatList().iterator();
    while (it.hasNext())
    {
      RvLocator locator = it.next();
      RvLocator highResoVersion = locator.getHighResoVersion();
      if (highResoVersion != null)
      {
        // A locator with a high-res version is checked only through that version.
        locator = highResoVersion;
      }
      if (locator.isUHD())
      {
        String metadata = locator.getInFileName();
        // InFileName may list several names separated by "|". Each one is compared with the name
        // and with its P-toggled form.
        String[] infilaNames = metadata.split("\\|");
        for (int i = 0; i < infilaNames.length; i++)
        {
          String inFileName = infilaNames[i];
          if (inFileName.equals(name) || inFileName.equals(alternativeName)) { return locator; }
        }

      }
    }// while
    return null;
  }// getLocatorInFileName()

  /**
   * Retourne la locator correspond à une propriete spécifique : le nom d'un locator en
   * EDF convention
   * 
   * @param name
   * @return un RvLocator
   */
  public RvLocator getLocatorEDFNameConvention(String name)
  {
    if (name == null)
    {
      return null;
    }
    String alternativeName = this.getAlternativeUHDName(name);
    Iterator<RvLocator> it = this.allLocatorsFlatList().iterator();
    while (it.hasNext())
    {
      RvLocator locator = it.next();
      String edfName = locator.constructAndGetEDFName();
      if (edfName.equals(name) || edfName.equals(alternativeName))
      {
        // Only UHD or high-res locators are returned. A standard match without a high-res version
        // falls through, and the search continues.
        if (locator.isUHD())
        {
          return locator;
        }
        RvLocator highResoVersion = locator.getHighResoVersion();
        if (highResoVersion != null)
        {
          return highResoVersion;
        }
      }
      RvLocator highResoVersion = locator.getHighResoVersion();
      if (highResoVersion != null)
      {
        String edfHD = highResoVersion
            .constructAndGetEDFName()
            .toString();

        if (edfHD.equals(name) || edfHD.equals(alternativeName))
        {
          return highResoVersion;
        }
      }
    } // while
    return null;
  }// getLocatorEDFNameConvention()

  private String getAlternativeUHDName(String name)
  {
    String alternativeName;
    // This toggles a trailing "P": "A12P" gives "A12", and "A12" gives "A12P".
    if (name.endsWith("P"))
    {
      alternativeName = name.substring(0, name.length() - 1);
    }
    else
    {
      alternativeName = name + "P";
    }
    return alternativeName;
  }

  /**
   * Retourne un repère à partir de son nom dans la structure de site
   * quelle que soit la casse ou les accents.
   * 
   * @param name
   * @param useSurveyName
   * @return
   */
  public RvLocator getLocatorIgnoreSpecialCharacter(String name, boolean useSurveyName)
  {
    if (RvUtil.isNullOrEmpty(name))
    {
      Rvlog.logger.error("Can't use an empty station name !");
      return null;
    }
    name = RvLocator.getStringWithoutSpecialCharacters(name);
    String alternativeName = this.getAlternativeUHDName(name);
    RvLocator locator;
    String locName;

    Set<RvLocator> locSet = this.allLocatorsFlatList();
    for (final Iterator<RvLocator> iterator = locSet.iterator(); iterator.hasNext();)
    {
      locator = iterator.next();
      if (useSurveyName)
      {
        RvLocator highResoVersion = locator.getHighResoVersion();
        if (highResoVersion != null)
        {
          String surveyNameHD = highResoVersion.getSurveyNameWithoutSpecialCharacters();
          // With a high-res version, its survey name is compared with the name and with the
          // P-toggled form. Without one, the locator's own survey name is compared with the exact
          // name only. In both cases the plain name check below still runs.
          if (surveyNameHD.equals(name) || surveyNameHD.equals(alternativeName))
          {
            return highResoVersion;
          }
        }
        else
        {
          String surveyName = locator.getSurveyNameWithoutSpecialCharacters();
          if (surveyName.equals(name))
          {
            return locator;
          }
        }
      }
      locName = locator.getNameWithoutSpecialCharacters();
      if (locName.equals(name)) { return locator; }
    }
    return null;
  }

  /**
   * Retourne un repère à partir de son nom
   * 
   * @param name
   * @return
   */
  public RvLocator getLocatorWhetherStandardOrHighReso(String name)
  {
    if (name == null)
    {
      Rvlog.logger
          .error("Error in RvSiteStructure.getLocator : locator name is null !");
      return null;
    }
    for (RvLocator locator : m_mapLocatorByPath.values())
    {
      if (locator == null)
      {
        continue;
      }
      if (locator.name() == null)
      {
        Rvlog.logger.error("Locator name is null ! ");
        continue;
      }
      if (locator.name().equals(name))
      {
        return locator;
      }
      RvLocator stdLocator = locator.getStandardVersion();
      if (stdLocator != null && stdLocator.name().equals(name))
      {
        return stdLocator;
      }
      RvLocator highResoLocator = locator.getHighResoVersion();
      if (highResoLocator != null && highResoLocator.name().equals(name))
      {
        return highResoLocator;
      }
    }
    return null;
  }// getLocatorWhetherStandardOrHighReso

  /**
   * Vérifie si le site contient une station uhd
   * 
   * @return
   */
  public boolean containsLocatorsUHD()
  {

    boolean hasUHD = false;
    Set<RvLocator> allLocators = allLocatorsFlatList();
    for (Iterator<RvLocator> it = allLocators.iterator(); it.hasNext();)
    {
      RvLocator loc = it.next();
      StationType stationType = loc.getStationType();
      // The first locator without a station type ends the scan with false, even if a later locator
      // is UHD.
      if (stationType == null)
      {
        Rvlog.logger.error("containsLocatorsUHD unknown station type!");
        return false;
      }
      if (stationType.equals(StationType.UHD) || stationType.equals(StationType.SCANUHD))
      {
        hasUHD = true;
        break;
      }
    }
    return hasUHD;
  }

  /**
   * Retourne un repère UHD à partir de son nom
   * 
   * @param locatorNameAnyType
   * @param suffixUHD
   * @return
   */
  public RvLocator getLocatorUHD(String locatorNameAnyType,
      String suffixUHD)
  {
    RvLocator locUHD = null;
    String locatorNameUHD = null;
    String locatorNameStd = null;
    // With suffix "P", both "A12" and "A12P" first look for the scan UHD locator "A12P", then for
    // the high-res version of "A12", then for a UHD locator named "A12" (a station of a UHD CSV).
    if (locatorNameAnyType.endsWith(suffixUHD))
    {
      locatorNameUHD = locatorNameAnyType;
      locatorNameStd = locatorNameUHD.substring(
          0,
          locatorNameUHD.length() - suffixUHD.length());
    }
    else
    {
      locatorNameUHD = locatorNameAnyType + suffixUHD;
      locatorNameStd = locatorNameAnyType;
    }
    // Recherche de la locator scan UHD = le repère UHD, locatorNameUHD
    locUHD = this.getLocator(locatorNameUHD);
    if (locUHD != null && locUHD.isUHD()) { return locUHD; }
    // Recherche de la locator photo UHD = la high reso du repère std,
    // locatorNameStd
    RvLocator stdLoc = this.getLocator(locatorNameStd);
    locUHD = (stdLoc != null) ? stdLoc.getHighResoVersion() : null;
    if (locUHD != null) { return locUHD; }
    return (stdLoc != null && stdLoc.isUHD()) ? stdLoc : null;
  }

  /**
   * Fixe la distance seuil d'affichage de toutes les stations
   * 
   * @param fDistance
   * @param bFireEvent
   */
  public void setAllStationsDisplayDistanceThreshold(float fDistance, boolean bFireEvent)
  {
    for (RvSiteStructurePov pov : m_mapPovNodesByName.values())
    {
      RvPovItem povItem = pov.getPovItem();
      if (povItem == null)
      {
        continue;
      }
      povItem.makeShapeObsolete();
      povItem.setDisplayDistanceThreshold(fDistance, bFireEvent);
    }
  }// setAllStationsDisplayDistanceThreshold

  /**
   * Returns the first PointOfView item found with the attribute isHovered to true
   */
  public RvPovItem getFirstFoundHoveredStation()
  {
    for (RvSiteStructurePov pov : m_mapPovNodesByName.values())
    {
      RvPovItem povItem = pov.getPovItem();
      if (povItem == null)
      {
        continue;
      }
      if (povItem.isHovered())
      {
        return povItem;
      }
    }
    return null;
  }// getFirstFoundHoveredStation

  public int nbPointOfViewItems()
  {
    return m_mapLocatorByPath.size();
  }// nbPointOfViewItems()



  @Override
  public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
  {
    // main site structure
    return getRoot().toTreeTableUserObjectStructure(bCalculateSize);
  }

  public RvSiteStructureNode getRoot()
  {
    RvSiteStructureNode myRoot = this.m_root;
    // in site mode, the operational root is used when it exists
    if (RvProjectManager.getCurrent().isModeSite())
    {
      if (this.m_operationalRoot != null)
      {
        myRoot = this.m_operationalRoot;
      }
    }
    return myRoot;
  }

  public boolean isProjectRoot(@Nullable RvSiteStructureNode node)
  {
    if ((m_root == node) || (m_operationalRoot == node))
    {
      return true;
    }
    return false;
  }

  /**
   * @param sName
   * @param geoRef
   * @return
   */
  protected final RvSiteStructureNode createSiteStructureNode(String sName, RvMapGeoRef geoRef)
  {
    return createSiteStructureNode(
        RvAppState.ifCurrent(RvAppState::getEditorMode, false),
        sName,
        geoRef);
  }

  public RvSiteStructureNode createSiteStructureNode(boolean bEditable, String sName, RvMapGeoRef geoRef)
  {
    if (bEditable)
    {
      return new RvEditableSiteStructureNode(this, sName, geoRef);
    }
    else
    {
      return new RvSiteStructureNode(this, sName, geoRef);
    }
  }

  /**
   * Force clear all locators from this structure
   */
  public void clear()
  {
    // This needs an operational root, so it may only run after a load.
    m_metadataSet.removeAll();
    structureVectorNameManager.removeAllConfigurationItems();
    m_localAreaStructure = null;
    clearMaps();
    m_operationalRoot.removeChildren_DUM();
  }

  /**
   * @return OK
   */
  public boolean load()
  {
    return load(ROOT_NAME_DEFAULT);
  }

  /**
   * Read the children from disk file (current loaded file)
   * 
   * @param opRootNameDefault
   * @return ok
   */
  public boolean load(String opRootNameDefault)
  {
    return load(opRootNameDefault, null);
  }

  /**
   * @param opRootNameDefault
   * @param task
   * @return
   */
  public boolean load(String opRootNameDefault, @Nullable RvTask task)
  {
    // clear inner structure
    this.m_metadataSet.removeAll();
    // The maps are cleared before anything is read. A failed load therefore leaves lookups empty
    // rather than stale.
    structureVectorNameManager.removeAllConfigurationItems();
    clearMaps();

    long loadtimestart = System.currentTimeMillis();
    boolean finished = false;

    File filePublishedSS = getExistingSiteStructureFile(false);
    boolean isEditorMode = RvUtil.defaultIfNull(RvAppState.getCurrent(), RvAppState::getEditorMode, false);
    // The workspace copy is only considered in editor mode; otherwise the published file is always
    // used.
    File fileUserSS = isEditorMode ? getExistingSiteStructureFile(true) : null;
    try
    {
      if (isEditorMode) RvUtilFile.restoreBlankFiles(filePublishedSS, fileUserSS);
    }
    catch (IOException e)
    {
      // Depending on the configured software name, this ends the process; otherwise the error is
      // only logged and loading continues.
      failLoadSiteStructure(e);
    }

    // prefer local SS
    File fileSitestructure = fileUserSS != null ? fileUserSS : filePublishedSS;

    // When neither a crypted nor a plain file exists, this returns before m_root is touched. The
    // previous node tree stays while the maps are already empty.
    if (fileSitestructure == null)
    {
      return false;
    }
    Map<Path, RvStringMap> theCache = null;
    // Setup cache parameters based on existence of local cache and filesystem timestamps
    AtomicBoolean bSaveCache = new AtomicBoolean(false);
    // wrap parsing of XML so it doesn't crash app
    try (InputStream inStreamF = new FileInputStream(fileSitestructure))
    {
      InputStream inStream = m_project != null ? m_project.translateStream(inStreamF)
          : new BufferedInputStream(inStreamF);
      // m_root is dropped before parsing. The early false returns below leave it null.
      m_root = null;
      if (inStream == null)
      {
        return false;
      }
      // read the first node
      Document doc = RvXmlHelper.parseXMLStream(inStream);
      if (doc == null)
      {
        return false;
      }
      // Read the cache
      theCache = filePublishedSS != null ? readLocCache(filePublishedSS, bSaveCache) : null;

      doc.getDocumentElement().normalize();
      Element docEle = doc.getDocumentElement();
      // This is a fresh synthetic root; the operational root built from the document is added as
      // its child.
      m_root = createSiteStructureNode("[ROOT]", null);
      // rootname
      String operationnalRootNameOverriden = RvXmlHelper.getTextValue(
          docEle,
          XML_SS_ROOTNAME);
      this.m_operationalRootName = (operationnalRootNameOverriden != null) ?
          operationnalRootNameOverriden :
          opRootNameDefault;
      // store the point of origin of the site
      parseOriginCoord(RvXmlHelper.getTextValue(docEle, RvSiteStructure.XML_SS_ORIGIN));
      // check for docid
      parseDocID(RvXmlHelper.getFirstChild(docEle, "filename"));
      // store the structure vector name and location
      structureVectorNameManager = new RvConfigurationManager();
      // The value is both the key and, prefixed with sitePath() and "/", the stored file name. For
      // example, "vec" maps to the site directory followed by "/vec".
      String str = RvXmlHelper.getTextValue(docEle, "structureVector");
      if (str != null)
      {
        // Optionals
        structureVectorNameManager.setConfigurationItem(
            str,
            new StringBuilder()
                .append(sitePath())
                .append("/")
                .append(str)
                .toString());
      }
      // Parse the Hierarchy of nodes and POVs
      List<RvSiteStructureNode> siteNodes = new ArrayList<>();
      List<NodeList> locatorNodes = new ArrayList<>();
      List<NodeList> hyperlinkNodes = new ArrayList<>();
      List<NodeList> locatorUHDNodes = new ArrayList<>();
      // clear as counter of locators errors
      m_locatorsInError = 0;
      // Standard locators are created first. UHD locators follow because readUHDLocator only looks
      // up its parent standard locator and never creates it.
      parseTree(
          task,
          theCache,
          docEle,
          siteNodes,
          locatorNodes,
          hyperlinkNodes,
          locatorUHDNodes,
          isEditorMode);
      //
      this.readUHDLocators(siteNodes, locatorUHDNodes, theCache, task);
      //
      finished = loadCamps(siteNodes);
    }
    catch (final Exception e)
    {
      failLoadSiteStructure(e);
    }

    // if the file does not exist, force to be just STRUCTURE
    if (fileSitestructure == null || !fileSitestructure.exists())
    {
      // This covers the file vanishing between lookup and reading. The structure falls back to a
      // root with the default name, and load reports false.
      m_root = createSiteStructureNode(opRootNameDefault, null);
      this.m_operationalRootName = opRootNameDefault;
      // and return this as invalid data
      finished = false;
    }
    // Compiling the hierarchy of nodes and POV into a flat map to maintain
    // global reference
    compile(false);

    // read un complete locators from CSV file
    this.readLocsIncomplete(fileSitestructure);

    // Save the cache
    if (bSaveCache.get())
    {
      // bSaveCache was decided in readLocCache. A cache is only written when neither the user
      // cache nor the project cache exists. If only the project cache exists, it is copied
      // instead. If the user cache already exists, nothing is written here.
      File cacheInDE = getFileUserLocCache();
      File cacheInProject = new File(filePublishedSS.getParent(), LOCATORS_CACHE_FILENAME);
      if (!cacheInDE.exists() && !cacheInProject.exists()) // trivial write for the first
                                                           // time
      {
        writeLocatorCache(cacheInDE);
      }
      else if (!cacheInDE.exists() && cacheInProject.exists())
      {
        // an existing locators.bin file was found in the Site_Structure folder,
        // here it be copied to user's local data folder
        RvUtilFile.copyFile(cacheInDE, cacheInProject);
      }
      Rvlog.logger.info(
          "Locator Cache file saved in User's folder: {}",
          cacheInDE.getAbsolutePath());
    }
    Rvlog.doStamp("Successful load of sitestructure and locators", loadtimestart);
    return finished;
  }

  /**
   * @param siteNodes
   * @return
   */
  private boolean loadCamps(List<RvSiteStructureNode> siteNodes)
  {
    // compile tags acquisition
    List<String> acquisitionKeys = new ArrayList<>();
    // Distinct acquisition keys are collected in first-seen order. A campaign is created only for
    // keys the project does not know yet.
    for (final RvSiteStructureNode siteNode : siteNodes)
    {
      List<String> acquisitionKeysTmp = siteNode.acquisitionKeys();
      if (acquisitionKeysTmp != null)
      {
        for (final String key : acquisitionKeysTmp)
        {
          if (!acquisitionKeys.contains(key))
          {
            acquisitionKeys.add(key);
          }
        }
      }
    }// for
    Col3f[] colPalette =
    { new Col3f(0, 0, 0.7f), new Col3f(0, 0.7f, 0.7f), new Col3f(0, 0.7f, 0),
        new Col3f(0.7f, 0.7f, 0),
        new Col3f(0.7f, 0f, 0) };
    float[] elevationThresholds =
    { -22f, -15f, -10f, -5, 0f };
    float deltaZThresholdMin = 0.1f;
    float deltaZThresholdMax = 1.0f;
    float attenuationFactorMin = 0.9f;
    float attenuationFactorMax = 0.5f;

    for (final String acquisitionKey : acquisitionKeys)
    {
      if (m_project != null && m_project.acquisitionCampaign(acquisitionKey) == null)
      {
        Path acquisitionFN = m_project.getSpatialIndexRootFolder();
        // chemin relatif
        if (acquisitionKey != null)
        {
          // A null key reads info.xml directly in the spatial index root.
          acquisitionFN = acquisitionFN.resolve(acquisitionKey);
        }
        acquisitionFN = acquisitionFN.resolve("info.xml");
        //
        RvAcquisitionCampaign campaign = new RvAcquisitionCampaign(
            m_project,
            acquisitionFN,
            m_project.getSpatialIndexRootFolder());
        // Setup colors
        campaign.renderer()
            .setColorGrid(colPalette, elevationThresholds, false);
        campaign.renderer()
            .setContrastParameters(
                deltaZThresholdMin,
                deltaZThresholdMax,
                attenuationFactorMin,
                attenuationFactorMax,
                false);
        // add to the project
        if (campaign != null)
        {
          m_project.addAcquisitionCampaign(campaign);
        }
      }
    }
    return true;
  }

  /**
   * Loads the cache file (Locators.bin) if it exists
   * 
   * @param bSaveCache
   * @param filePublishedSS
   */
  @Nullable
  public Map<Path, RvStringMap> readLocCache(@NotNull File filePublishedSS, @NotNull AtomicBoolean bSaveCache)
  {
    // The switch is static, so it affects every instance. When it is off, no cache is read or
    // written.
    if (!LOCATOR_CACHE_ENABLED)
    {
      Rvlog.logger.info("[LOCCACHE] locator cache disabled by top-level setting");
      bSaveCache.set(false);
      return null;
    }

    File fileCacheDE = getFileUserLocCache();
    File fileCacheProj = new File(filePublishedSS.getParent(), LOCATORS_CACHE_FILENAME);// Locators.bin
    RvProjectAccessConfiguration access = getProject() != null ? getProject().getAccessConfig() : null;
    Rvlog.logger.info("[LOCCACHE] locator cache enabled by top-level setting");
    boolean bAllowUseLocalCache = access != null && access.getUseLocalLocatorCache();
    // This is captured before prepareReadLocal may copy the project cache, so it reflects whether
    // a user cache existed at the start.
    boolean bCacheInDeExists = fileCacheDE.exists();

    boolean bReadLocal = prepareReadLocal(fileCacheProj, fileCacheDE, bCacheInDeExists, bAllowUseLocalCache);

    // Read the locator cache file
    Map<Path, RvStringMap> tmpCache = new HashMap<>();
    boolean isCachePresentAndCorrect = bReadLocal && readLocatorCache(fileCacheDE, tmpCache);

    // A save is requested when local caches are allowed and the user cache was missing, unreadable
    // or not read. No user cache at the start gives true; a user cache that reads correctly gives
    // false.
    bSaveCache.set(LOCATOR_CACHE_ENABLED && bAllowUseLocalCache
        && (!bCacheInDeExists || !isCachePresentAndCorrect || !bReadLocal));

    return loadCache(tmpCache, isCachePresentAndCorrect);
  }

  /**
   * @param tmpCache
   * @param isCachePresentAndCorrect
   */
  private Map<Path, RvStringMap> loadCache(Map<Path, RvStringMap> tmpCache,
      boolean isCachePresentAndCorrect)
  {
    Map<Path, RvStringMap> theCache;
    if (isCachePresentAndCorrect)
    {
      // Read locators
      Rvlog.logger.info("[LOCCACHE] locator cache was correctly read");
      theCache = tmpCache;
    }
    else
    {
      Rvlog.logger.info("[LOCCACHE] locator cache could not be read");
      theCache = null;
    }
    return theCache;
  }// loadCache

  /**
   * @param bCacheInDeExists
   * @param bAllowUseLocalCache
   * @return: bReadLocal
   */
  private boolean prepareReadLocal(@NotNull File fileCacheProj, @NotNull File fileCacheDE,
      boolean bCacheInDeExists, boolean bAllowUseLocalCache)
  {
    // The return value tells the caller whether the user cache should be read.
    if (!bAllowUseLocalCache)
    {
      if (bCacheInDeExists)
      {
        Rvlog.logger.info(
            "[LOCCACHE] the cache at {} is ignored because of a project setting",
            fileCacheDE);
      }
      return false;
    }
    // compare modified dates
    boolean bProjNewerThanDE = fileCacheProj.lastModified() > fileCacheDE.lastModified();
    // File.lastModified returns 0 for a missing file. A project cache with no user cache therefore
    // always counts as newer, and when both are missing neither does. The copy result then decides
    // whether the user cache is read.
    if (bProjNewerThanDE)
    {
      // Force to grab the newer cache file
      Rvlog.logger.info(
          "[LOCCACHE] the cache at {} is ignored because of a newer project cache",
          fileCacheDE);
      bCacheInDeExists = RvUtilFile.copyFile(fileCacheDE, fileCacheProj);
    }
    return bCacheInDeExists;
  }

  /**
   * @return
   */
  public File getFileUserLocCache()
  {
    return RvConfiguration.getcurrent()
        .get_COMPUTED_USER_PATH(getProject(), true)
        .resolve(LOCATORS_CACHE_FILENAME)
        .toFile();
  }

  private void parseOriginCoord(String strRealCoord)
  {
    m_originMotor = RvSiteStructure.realToMotorXML(strRealCoord);
    RvProject myProject = getProject();
    if (myProject != null)
    {
      // The native CS is only shifted by the origin when an origin was present and the project
      // does not already specify its data-to-native mapping.
      if (!RvUtil.isNullOrEmpty(m_originMotor) && !myProject.isCsDataToNativeSpecified())
      {
        myProject.translateNativeCS(m_originMotor, true);
      }
    }
    else
    {
      Rvlog.logger.error("Site structure is attached to no project");
    }
  }

  /**
   * Converts a space separated real coordinate string into a motor point
   * 
   * @param str
   * @return
   */
  @Nullable
  public static Points.Point3d realToMotorXML(@Nullable String str)
  {
    if (RvUtil.isNullOrEmpty(str))
    {
      return null;
    }
    Points.Point3d pt = new Points.Point3d();
    // A real "x y z" string becomes the motor point (-x, z, y), so "1 2 3" gives (-1, 3, 2). With
    // two values, "a b" gives (-a, 0, b).
    String[] tmpSplit = str.trim().split(" ");
    try
    {
      if (tmpSplit.length == 3)
      {
        pt.x = -Double.parseDouble(tmpSplit[0].trim());
        pt.y = Double.parseDouble(tmpSplit[2].trim());
        pt.z = Double.parseDouble(tmpSplit[1].trim());
      }
      else
      {
        pt.x = -Double.parseDouble(tmpSplit[0].trim());
        pt.y = 0;
        pt.z = Double.parseDouble(tmpSplit[1].trim());
      }
    }
    catch (NumberFormatException e)
    {
      // On a bad number, the point is returned with the coordinates assigned before the failure;
      // the rest stay at 0.
      Rvlog.logger.error(Rvlog.toString(e));
    }
    return pt;
  }

  /**
   * Reads the document ID for the active 3Ds file, if any
   * 
   * @param node
   */
  private void parseDocID(Element node)
  {
    RvAppState appState = RvAppState.getCurrent();
    if (node != null)
    {
      String str = RvXmlHelper.getTextAttribute(node, "doc-id");
      if (appState != null)
      {
        appState.performAfterAction(RvAppState.OperationType.SET_INDEX_DOC, str);
      }
    }
    else
    {
      if (appState != null)
      {
        appState.performAfterAction(RvAppState.OperationType.SET_INDEX_DOC, "");
      }
    }
  }

  /**
   * @param eleRootOp
   */
  private void generateNodeLists(Element eleRootOp, List<RvSiteStructureNode> siteNodes,
      List<NodeList> locatorNodes,
      List<NodeList> hyperlinkNodes, List<NodeList> locatorUHDNodes)
  {
    // default display manager
    RvDisplayManagerTopView2D displayManagerTopView2D_default = RvDisplayManagerTopView2D.getDefault();
    // getElementsByTagName matches descendants at any depth, not only direct children.
    NodeList displayMgrs = eleRootOp.getElementsByTagName("DefaultDisplayManagerTopView2D");
    if (displayMgrs != null && displayMgrs.getLength() > 0)
    {
      displayManagerTopView2D_default.readXML(eleRootOp, "DefaultDisplayManagerTopView2D");
    }
    // Add the site nodes
    NodeList sites = eleRootOp.getElementsByTagName("SiteNode");
    if (sites != null && sites.getLength() > 0)
    {
      for (int i = 0; i < sites.getLength(); i++)
      {
        Element el = (Element) sites.item(i);
        // For each site node, exactly one entry (possibly null) goes into each of the three
        // NodeList lists. This keeps them index-aligned with siteNodes, and parseLocators,
        // getNumLocators and readUHDLocators all pair entries by that index.
        RvSiteStructureNode siteNode = createSiteStructureNode(null, null);
        if (displayManagerTopView2D_default != null)
        {
          siteNode.setDisplayManagerTopView2D_dum(displayManagerTopView2D_default);
        }
        //
        siteNodes.add(siteNode);
        // get referents
        RvConfigurationManager mgr = siteNode.readXML_dum(el);
        // Process hyperLinkManager
        if (mgr.containsConfigurationItem("HYPERLINKS"))
        {
          hyperlinkNodes.add((NodeList) mgr.getConfigurationItem("HYPERLINKS"));
        }
        else
        {
          hyperlinkNodes.add(null);
        }
        // Process locatorManager
        if (mgr.containsConfigurationItem("LOCATORS"))
        {
          locatorNodes.add((NodeList) mgr.getConfigurationItem("LOCATORS"));
        }
        else
        {
          locatorNodes.add(null);
        }
        // Process locatorUHDManager
        if (mgr.containsConfigurationItem("LOCATORS UHD"))
        {
          locatorUHDNodes.add((NodeList) mgr.getConfigurationItem("LOCATORS UHD"));
        }
        else
        {
          locatorUHDNodes.add(null);
        }
      }// for
    }
  }// generateNodeLists

  /**
   * @param e
   */
  private void failLoadSiteStructure(Exception e)
  {

    // Crash Dialog
    Rvlog.logger.error("RvSiteStructure::load : exception in reading:");
    Rvlog.logger.error(Rvlog.toString(e));
    // Only for this configured software name is a dialog shown and the process ended with status
    // 2. Otherwise the caller continues after the error is logged.
    if (RvConfiguration.SoftwareName.equals("MYSURVEY"))
    {
      String firstTxt = RvTranslation.getString("RvSiteStructure.loadFailed.msg");
      String title = RvTranslation.getString("RvSiteStructure.loadFailed.title");
      if (e instanceof RvCryptoException)
      {
        firstTxt = RvTranslation.getString("RvSiteStructure.loadFailed.crypto.msg");
        title = RvTranslation.getString("RvSiteStructure.loadFailed.crypto.title");
      }
      String msg = RvTranslation.getString("Errors.ttc.appWillCloseNow", firstTxt);
      //
      JOptionPane.showMessageDialog(
          null,
          msg,
          title,
          JOptionPane.ERROR_MESSAGE);

      System.exit(2);
    }

  }

  /**
   * Creates the operational root node and assigns it as parent of the site nodes
   * without parent name
   * 
   * @param siteNodes
   */
  protected void createOperationalRootNode(List<RvSiteStructureNode> siteNodes)
  {
    // create the site structure name root-folder, alias xml-node
    m_operationalRoot = createSiteStructureNode(m_operationalRootName, null);
    // The root starts with m_root's file name and an empty folder. setupOperationalRoot then
    // overwrites both from the XML.
    m_operationalRoot.setFilename(m_root.filename());
    m_operationalRoot.setFolderName("");
    m_root.addChild(m_operationalRoot);
    // make sure that all sites have a parent, otherwise assign operational root as
    // parent
    for (final RvSiteStructureNode siteNode : siteNodes)
    {
      if (siteNode.parentname() == null)
      {
        siteNode.setParent(m_operationalRoot);
      }
    }// for
    // The root is appended last because assignParents only attaches a node to one listed after it;
    // placed at the end, the root can adopt any of them.
    siteNodes.add(m_operationalRoot);
  }// createOperationalRootNode

  protected void assignParents(List<RvSiteStructureNode> siteNodes)
  {
    // affecte les parents aux mapnodes
    for (int i = 0; i < siteNodes.size(); i++)
    {
      // Each pair is tested with the candidate parent later in the list: the node at j adopts the
      // node at i when i's parentname equals j's name. A node therefore only gets a parent that is
      // listed after it.
      RvSiteStructureNode possibleParent = siteNodes.get(i);
      for (int j = i + 1; j < siteNodes.size(); j++)
      {
        RvSiteStructureNode possibleChild = siteNodes.get(j);
        if (possibleParent.parentname().equals(possibleChild.name()))
        {
          possibleChild.addChild(possibleParent);
        }
      }
    }// for
  }// assignParents

  /**
   * Read UHD Locators
   * 
   * @param siteNodes
   * @param locatorUHDNodes
   * @param theCache
   * @param task
   */
  private void readUHDLocators(List<RvSiteStructureNode> siteNodes, List<NodeList> locatorUHDNodes,
      Map<Path, RvStringMap> theCache, @Nullable RvTask task)
  {

    int ctr = 0;
    String siteNodeName = "";
    // Load UHD ( if any )
    try
    {
      for (RvSiteStructureNode siteNode : siteNodes)
      {
        NodeList locatorsUHD = locatorUHDNodes.get(ctr);
        siteNodeName = this.readUHDLocators(locatorsUHD, theCache, siteNode, task);
        ctr++;
      }
    }
    catch (final Exception e)
    {
      Rvlog.logger
          .error("RvSiteStructure::load : error in adding and loading UHD locators in sitenode "
              + siteNodeName);
      Rvlog.logger.error(Rvlog.toString(e));
    }
  }// readUHDLocators

  /**
   * @param locatorsUHD
   * @param theCache
   * @param siteNode
   * @param task
   * @return
   */
  public String readUHDLocators(NodeList locatorsUHD, Map<Path, RvStringMap> theCache,
      RvSiteStructureNode siteNode,
      @Nullable RvTask task)
  {
    // Load UHD ( if any )
    if (!RvUtil.isNullOrEmpty(locatorsUHD))
    {
      IRvProgress progUHD = task != null ? task.getProgLeaf() : null;
      List<Element> r = new ArrayList<>();
      for (int j = 0; j < locatorsUHD.getLength(); j++)
      {
        Element eltmp = (Element) locatorsUHD.item(j);
        r.add(eltmp);
      }
      // LOAD_LOCATORS_PARALLEL is false. Turning it on would run readUHDLocator concurrently, yet
      // of the maps it updates, only m_mapLocatorByPath is a synchronized map.
      Stream<Element> stream = LOAD_LOCATORS_PARALLEL ? r.parallelStream() : r.stream().sequential();
      IRvProgress progProjs = task != null && task.getProg() != null ?
          task.getProg().getSubProg() : null;

      stream.forEach(
          eltmp ->
          {
            readUHDLocator(theCache, siteNode, eltmp, task);
            if (progProjs != null)
            {
              RvTranslation trDesc = (progUHD.getStep() % 10 == 0) ?
                  new RvTranslation(
                      "MySurvey_Core.ttc.progLoadStations",
                      progUHD.getStep() + 1, progUHD.getNumSteps(),
                      progProjs.getStep() + 1, progProjs.getNumSteps()) :
                  null;
              progUHD.step(trDesc);
            }
          });

    }
    return siteNode.name();
  }

  public boolean readUHDLocator(Map<Path, RvStringMap> theCache,
      RvSiteStructureNode siteNode, @NotNull Element eltmp, @Nullable RvTask task)
  {
    Path pathShortLoc = Paths.get(RvXmlHelper.getTextAttribute(eltmp, "UHDLocator"));
    Path pathParentLocShort = Paths.get(RvXmlHelper.getTextAttribute(eltmp, "parentLocator"));

    // An empty UHD path rejects the element. An empty parent path still passes and produces a
    // stand-alone UHD locator below.
    if (RvUtil.isNullOrEmpty(pathShortLoc) || pathParentLocShort == null)
    {
      Rvlog.logger.error("Loading UHD locator has invalid xml tags:"
          + "\n  PathShort="
          + pathShortLoc
          + "\n  PathParent="
          + pathParentLocShort);
      return false;
    }
    RvSiteStructurePov.PublicationStatus eStatus = RvUtil.valueOf(
        RvSiteStructurePov.PublicationStatus.class,
        RvXmlHelper.getTextAttribute(eltmp, "status"),
        RvSiteStructurePov.PublicationStatus.PUBLISHED);
    RvLocator locUHD = getOrCreateLoc(siteNode, pathShortLoc, theCache, eStatus, true);
    // bCreate is false, so the parent is found only if parseLocators already registered it under
    // the same full path.
    RvLocator locScan = getOrCreateLoc(siteNode, pathParentLocShort, theCache, eStatus, false);
    // data_doc conventions: UHD locator name = doc-id
    if (eltmp.hasAttribute("type") && eltmp
        .getAttribute("type")
        .toLowerCase()
        .equals("3ds-file")
        && eltmp.hasAttribute("doc-id"))
    {
      // The type comparison ignores case. Without a "3ds-file" type and a doc-id attribute, the
      // locator name serves as the doc ID.
      locUHD.setDocId(eltmp.getAttribute("doc-id"));
    }
    else
    {
      // locator name = doc-id
      locUHD.setDocId(locUHD.name());
    }

    // Add the locator to the level
    if (locScan != null)
    {
      // The two are linked both ways. The UHD locator gets no POV node of its own;
      // getPovNodeByLocator reaches it through its standard version.
      locScan.setHighResoVersion(locUHD);
      // associate UHD locator to its standard locator
      locUHD.setStandardVersion(locScan);
    }
    else
    {
      // No parent locator was found: the UHD locator is added as a stand-alone one
      addLocatorToNode(locUHD, siteNode, NullNotification.NULL);
      // A stand-alone UHD locator is added as its own POV. The task error is only raised when a
      // parent path was named but could not be found.
      locUHD.setStationType(StationType.UHD);
      if (!RvUtil.isNullOrEmpty(pathParentLocShort) && task != null)
      {
        task.getNotif()
            .addError(
                String.format(
                    "UHD %s Should have parent %s but parent can't be found.",
                    pathShortLoc,
                    pathParentLocShort));
      }
    }
    return true;
  }// readUHDLocator

  /**
   * @param fileSitestructure
   * @return
   */
  private boolean readLocsIncomplete(File fileSitestructure)
  {
    File fileLocators = new File(fileSitestructure.getParent(), LOCATORS_CSV);

    // check for incomplete locators
    List<RvEditableSiteStructurePov> vPOVsIncomplete = new ArrayList<>();
    if (m_operationalRoot == null)
    {
      return false;
    }
    // Every POV still flagged incomplete after parsing is collected. The cast expects such POVs to
    // be editable ones.
    m_operationalRoot.forAllPOVNodesRecursive(povNode ->
    {
      if (povNode.isIncomplete())
      {
        vPOVsIncomplete.add((RvEditableSiteStructurePov) povNode);
      }
      return true;
    });
    if (vPOVsIncomplete.isEmpty())
    {
      return true;
    }
    // Without the CSV next to the structure file, the incomplete POVs stay unfilled and false is
    // returned.
    if (!fileLocators.exists())
    {
      Rvlog.logger.error(
          "No CSV file to import incomplete locators: "
              + fileLocators);
      return false;
    }
    return readLocsCSV(fileLocators, vPOVsIncomplete);
  }

  @Nullable
  private RvLocator getOrCreateLoc(@NotNull RvSiteStructureNode nodeLevel, @NotNull Path pathShortLoc,
      @Nullable Map<Path, RvStringMap> theCache, @NotNull RvSiteStructurePov.PublicationStatus eStatus,
      boolean bCreate)
  {
    if (RvUtil.isNullOrEmpty(pathShortLoc))
    {
      return null;
    }
    RvProject proj = nodeLevel.getRelatedProject();
    // The extension is normalized first, so the cache key and the path map key both use the
    // project's crypted or plain locator extension.
    pathShortLoc = ensureProperExt(pathShortLoc, nodeLevel.getRelatedProject());
    // Unconverted entries get a fresh incomplete locator named after the file's base name. The
    // maps and the cache are not consulted, even when bCreate is false.
    if (eStatus == RvSiteStructurePov.PublicationStatus.UNCONVERTED)
    {
      String sName = FilenameUtils.getBaseName(pathShortLoc
          .getFileName()
          .toString());
      return RvLocator.createLocatorIncomplete(sName);
    }
    // The cache is keyed by the short path, while the path map is keyed by this resolved full
    // path.
    Path pathLocFull = pathShortLoc.isAbsolute() ?
        pathShortLoc :
        nodeLevel.convertFileNodeRelativeToAbs(pathShortLoc, eStatus);
    // if the locator already exist in the map, the full path given in parameter is
    // examined
    RvLocator loc = getLocatorByPath(pathLocFull);
    // An already registered locator is returned as it is. parseStandardLocator then counts it as a
    // duplicate.
    if (loc != null) { return loc; }
    // If not exist verify if it exists in the cache with short path
    if (bCreate)
    {
      // When bCreate is false and the locator is not registered, the result is null.
      boolean bCacheExists = theCache != null;
      RvStringMap locCache = bCacheExists ? theCache.get(pathShortLoc) : null;
      if (locCache != null) // if exists generate with the cache into a
                            // RvLocator
      {
        if (locCache.isEmpty())
        {
          Rvlog.logger.error(
              "Cached Locator was empty: {}",
              pathShortLoc);
        }
        // creation from cache
        loc = new RvLocator(pathLocFull, proj, true, locCache);
        loc = RvSiteStructure.this.makeEditable(loc);

        if (!loc.isValid())
        {
          Rvlog.logger.error(
              "Locator in sitestructure can't be found : " + loc.shortPath());
        }
      }
      else// if not exist in cache, generate with the complete process
      {

        // A cache that exists but lacks this path only produces a log entry. The locator is then
        // built from its file by the full process.
        if (bCacheExists)
        {
          Rvlog.logger.error(
              "Locators.bin is missing entry: " + pathShortLoc);
        }
        loc = RvLocator.createLocator(pathLocFull, proj, true);
        loc = RvSiteStructure.this.makeEditable(loc);
      }
    }
    return loc;
  }// getOrCreateLoc

  /**
   * Wraps the locator into an editable one in editor mode
   * 
   * @param locReadOnly
   * @return
   */
  public RvLocator makeEditable(RvLocator locReadOnly)
  {
    return isEditorMode() ? new RvEditableLocator(locReadOnly) : locReadOnly;
  }

  private boolean isEditorMode()
  {
    return RvUtil.defaultIfNull(RvAppState.getCurrent(), RvAppState::getEditorMode, false);
  }

  /**
   * Rectifies the extension so that it matches the crypted or plain file extension of
   * the current project <br>
   * 
   * @param pathShortLoc
   * @param proj
   * @return The file name with the proper extension
   */
  public static @Nullable Path ensureProperExt(@Nullable Path pathShortLoc, @Nullable RvProject proj)
  {
    if (proj == null || pathShortLoc == null) return pathShortLoc;
    else if (proj.isCrypted()) return RvLocator.EXT_LOCATORCRYPTED.ensureAppend(pathShortLoc, true);
    else return RvLocator.EXT_LOCATORPLAIN.ensureAppend(pathShortLoc, true);
  }

  /**
   * @param eleRootOp the SiteStructure element
   * @param siteNodes
   * @param locatorNodes
   * @param hyperlinkNodes
   * @param locatorUHDNodes
   */
  private void parseTree(@Nullable RvTask task, Map<Path, RvStringMap> theCache,
      Element eleRootOp,
      List<RvSiteStructureNode> siteNodes, List<NodeList> locatorNodes, List<NodeList> hyperlinkNodes,
      List<NodeList> locatorUHDNodes, boolean isEditor)
  {

    //
    // Ajoute les metadonnees set
    m_metadataSet = new RvMetadataSet();
    NodeList metadataset = eleRootOp.getElementsByTagName("MetadataSet");
    if (metadataset != null && metadataset.getLength() > 0)
    {
      Element el = (Element) metadataset.item(0);
      m_metadataSet.readXML(el);
    }// if metadatas
     // Lecture des noeuds dans le xml
    generateNodeLists(eleRootOp, siteNodes, locatorNodes, hyperlinkNodes, locatorUHDNodes);
    // Fabrique le root-folder node de tous les sites
    setupOperationalRoot(eleRootOp, siteNodes);
    // The operational root was just appended to siteNodes. These nulls keep the three lists the
    // same length as siteNodes.
    hyperlinkNodes.add(null);// for this newly created node representing the site
    locatorNodes.add(null);// for this newly created node representing the site
    locatorUHDNodes.add(null);// for this newly created node representing the site
    //
    this.assignParents(siteNodes);
    // on mets à jour la nombre de stations avant chargement des POV
    RvProgressMulti progMain = task != null ? task.getProg() : null;
    int nbLocators = getNumLocators(siteNodes, locatorNodes);
    // compte le nombre de locus UHD en plus des locus standards
    if (progMain != null)
    {
      IRvProgress progProjs = progMain.getSubProg();
      if (progProjs != null)
      {
        // locatorsUHD
        int nbLocatorsUHD = getNumLocators(siteNodes, locatorUHDNodes);

        int iTotalLocs = nbLocators + nbLocatorsUHD;
        // With no locators at all, a single step moves the project progress on instead of leaving
        // an empty leaf.
        if (iTotalLocs == 0)
        {
          progProjs.step(null);
        }
        else
        {
          IRvProgress progLocs = progProjs.getProgLeaf();
          progLocs.setNumSteps(iTotalLocs);
        }
      }
    }
    long timestart = System.currentTimeMillis();
    // create all locators
    Rvlog.logger.info("Reading Station locators...");
    parseLocators(task, theCache, siteNodes, locatorNodes, isEditor);
    Rvlog.doStamp(
        nbLocators + " locators are initialized",
        timestart);
  }// parseTree

  // creates the operational root and reads its folder name and file name
  public void setupOperationalRoot(Element eleRootOp, List<RvSiteStructureNode> siteNodes)
  {
    createOperationalRootNode(siteNodes);
    m_operationalRoot.setFolderName(RvXmlHelper.getTextValue(
        eleRootOp,
        XML_SS_PATH));
    m_operationalRoot.setFilename(RvXmlHelper.getTextValue(
        eleRootOp,
        XML_SS_FILENAME));
  }// setupOperationalRoot

  /**
   * @param siteNodes
   * @param locatorNodes
   * @return
   */
  private int getNumLocators(List<RvSiteStructureNode> siteNodes,
      List<NodeList> locatorNodes)
  {
    int nbLocators = 0;
    int ctr = 0;
    for (final RvSiteStructureNode siteNode : siteNodes)
    {
      NodeList locators = locatorNodes.get(ctr);
      if (locators != null && locators.getLength() > 0)
      {
        nbLocators += locators.getLength();
      }
      ctr++;
    }
    return nbLocators;
  }

  /**
   * @param task
   * @param theCache
   * @param siteNodes
   * @param locatorNodes
   */
  private void parseLocators(@Nullable RvTask task, Map<Path, RvStringMap> theCache,
      List<RvSiteStructureNode> siteNodes,
      List<NodeList> locatorNodes, boolean isEditor)
  {
    int ctr = 0;
    RvProgressMulti progMain = task != null ? task.getProg() : null;
    // the subprog is the projects progress
    IRvProgress progProjs = progMain == null ? null : progMain.getSubProg();
    // the sub progress of the projects is the locator progress
    IRvProgress prog = progProjs == null ? null : progProjs.getSubProg();
    for (final RvSiteStructureNode siteNode : siteNodes)
    {
      NodeList locators = locatorNodes.get(ctr++);
      if (locators == null) continue;
      // Locators are read sequentially
      List<Element> r = new ArrayList<>();
      for (int j = 0; j < locators.getLength(); j++)
      {
        Element eltmp = (Element) locators.item(j);
        if (prog != null)
        {
          // A label is built only every tenth step to limit text updates. Steps 0, 10 and 20 show
          // "1/N", "11/N" and "21/N".
          RvTranslation tr = (prog.getStep() % 10 == 0) ?
              new RvTranslation(
                  "MySurvey_Core.ttc.progLoadStations",
                  prog.getStep() + 1, prog.getNumSteps(),
                  progProjs.getStep() + 1, progProjs.getNumSteps()) :
              null;
          prog.step(tr);
        }
        // Empty elements are skipped but have already advanced the progress, so the count from
        // getNumLocators is still reached.
        if (eltmp.getFirstChild() == null && !eltmp.hasAttributes())
        {
          Rvlog.logger.error("Empty Locator in sitestructure.");
          continue;
        }
        else
        {
          r.add(eltmp);
        }
      }
      Stream<Element> stream = r.stream().sequential();
      // Initialize Locators
      stream.forEach(eltmp -> initializeLocatorFromXml(siteNode, eltmp,
          task != null ? task.getNotif() : NullNotification.NULL,
          theCache,
          isEditor));
      // calcul de l'altitude par défaut
      if (!siteNode.isDefaultAltitudeKnown())
      {
        // The default altitude is derived from the locators just added, so it must follow their
        // initialization. A non-finite result is stored as 0.
        double defaultAlti = siteNode.compileDefaultAltitudeFromLocators();
        siteNode.setCurrentAltitudeInDataSystem(Double.isFinite(defaultAlti) ? defaultAlti : 0, false);
        siteNode.setDefaultAltitudeInDataSystem(Double.isFinite(defaultAlti) ? defaultAlti : 0, false);
        Rvlog.logger.info(
            "Computed altitude for node " + siteNode.name() + " = " + defaultAlti);
      }
    }// for (final RvSiteStructureNode siteNode : siteNodes)
  }// parseLocators

  /**
   * Creates an incomplete locator and adds it to the given level
   * 
   * @param nodeParent
   * @param bFireEvent
   * @param sName
   * @param notif
   */
  public RvSiteStructurePov createLocatorIncomplete(
      @NotNull RvSiteStructureNode nodeParent,
      boolean bFireEvent, @Nullable String sName, @NotNull IRvNotification notif)
  {
    // A generated name is unique by construction. An explicit name that is already taken returns
    // null instead of being renamed.
    if (sName == null)
    {
      sName = getUniqueNamePOV("New POV");
    }
    else if (nodeParent.structure().hasLocator(sName))
    {
      // do not create any locator if a name collision exists
      return null;
    }
    RvLocator loc = RvLocator.createLocatorIncomplete(sName);
    loc = makeEditable(loc);
    return addLocatorNew(loc, nodeParent, bFireEvent, notif);
  }

  /**
   * @param loc
   * @param nodeParent
   * @param bFireEvent
   * @param notif
   */
  public RvSiteStructurePov addLocatorNew(@NotNull RvLocator loc,
      @NotNull RvSiteStructureNode nodeParent,
      boolean bFireEvent, @NotNull IRvNotification notif)
  {
    int idOld = loc.id();
    // The ID is always replaced by the lowest free one starting at 1, even if the old ID was free.
    // With IDs 1 and 2 in use, a locator with ID 5 becomes 3 and a warning is issued.
    loc.setId(getUniqueIDPOV());
    if (idOld != loc.id())
    {
      notif.addWarning(
          "Reassigned external locator \"" + loc.name() + "\" duplicate ID: " + idOld + " -> "
              + loc.id());
    }
    RvSiteStructurePov pov = this.addLocatorToNode(loc, nodeParent, notif);
    if (pov == null)
    {
      notif.addError("Could not add " + loc + " to the level node.");
      return null;
    }
    // Affected to this node that is a new
    pov.setDirty(true);
    nodeParent.setDirty(true);
    loc.setDirty(true);
    //
    if (loc.isExternal())
    {
      pov.setStatus(RvSiteStructurePov.PublicationStatus.LOC_EXTERNAL, false, false, notif);
    }
    if (bFireEvent)
    {
      this.fireEventStructureModified();
      if (pov.getPovItem() != null)
      {
        pov
            .getPovItem()
            .fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
      }
    }
    return pov;
  }// addLocatorNew

  /**
   * @param siteNode
   * @param elLoc
   */
  protected void initializeLocatorFromXml(RvSiteStructureNode siteNode,
      Element elLoc, @NotNull IRvNotification notif,
      Map<Path, RvStringMap> cache, boolean isEditor)
  {
    RvLocator loc;
    Node firstChild = elLoc.getFirstChild();

    boolean isText = firstChild instanceof Text;

    RvSiteStructurePov.PublicationStatus eStatus = RvUtil.valueOf(
        RvSiteStructurePov.PublicationStatus.class,
        RvXmlHelper.getTextAttribute(elLoc, "status"),
        RvSiteStructurePov.PublicationStatus.PUBLISHED);
    boolean isIncomplete = (eStatus == RvSiteStructurePov.PublicationStatus.UNCONVERTED);
    // Attribute-only incomplete locators are parsed only in editor mode. Outside it, an
    // unconverted element needs a text child and goes through parseStandardLocator, where
    // getOrCreateLoc returns an incomplete locator.
    if (isIncomplete && isEditor)
    {
      loc = parseIncompleteLocator(elLoc);
    }
    else if (isText)
    {
      loc = parseStandardLocator(siteNode, elLoc, notif, cache, firstChild);
    }
    else
    {
      Rvlog.logger.error(
          "Locator in sitestructure is badly formed : "
              + elLoc.toString());
      loc = null;
    }
    //
    if (loc != null)
    {
      // code le locator au node Parent
      addLocatorToNode(loc, siteNode, notif);
    }
  }

  /**
   * @param nodeLevel
   * @param xmlLoc
   * @param notif
   * @param cache
   * @param firstChild
   */
  @Nullable
  private RvLocator parseStandardLocator(RvSiteStructureNode nodeLevel, Element xmlLoc,
      @NotNull IRvNotification notif, Map<Path, RvStringMap> cache, Node firstChild)
  {
    if (firstChild == null)
    {
      Rvlog.logger.error("Locator missing XML child");
      return null;
    }
    // the text child holds the relative path of the locator
    Path pathShortLoc = RvUtilFile.getPath(firstChild.getNodeValue());

    if (RvUtil.isNullOrEmpty(pathShortLoc))
    {
      Rvlog.logger.error("Locator missing/invalid relative path XML tag");
      return null;
    }
    RvSiteStructurePov.PublicationStatus eStatus = RvUtil.valueOf(
        RvSiteStructurePov.PublicationStatus.class,
        RvXmlHelper.getTextAttribute(xmlLoc, "status"),
        RvSiteStructurePov.PublicationStatus.PUBLISHED);
    RvLocator loc = getOrCreateLoc(nodeLevel, pathShortLoc, cache, eStatus, true);

    // data_doc conventions: scan LRP file name = doc-id
    if (xmlLoc.hasAttribute("type") && xmlLoc
        .getAttribute("type")
        .toLowerCase()
        .equals("3ds-file")
        && xmlLoc.hasAttribute("doc-id"))
    {
      loc.setDocId(xmlLoc.getAttribute("doc-id"));
    }
    else
    {
      // locator name = doc-id
      loc.setDocId(loc.name());
    }

    // on verifie qu'il n'est pas la meme locator en double
    RvLocator locDuplicate = m_mapLocatorByPath.get(loc.getPathLocFile());
    // When the same path is seen twice, the locator is dropped and m_locatorsInError counts it.
    // The doc ID above has already been set on the existing object.
    if (locDuplicate != null)
    {
      // Incrémentation du compteur de fichier en erreur
      m_locatorsInError++;
      Rvlog.logger.error("Locator from xml already exists in sitestructure: "
          + loc.shortPath());
      loc = null;
    }
    return loc;
  }// parseStandardLocator




  /**
   * @param locatorXML
   * @return
   */
  @Nullable
  private RvLocator parseIncompleteLocator(Element locatorXML)
  {
    String sName = locatorXML.getAttribute("name");
    // A missing or unparsable id becomes 0. createAndCorrect later assigns a unique ID to any
    // locator without a positive one.
    int id = RvUtilParsing.string2Number(locatorXML.getAttribute("id"), 0).intValue();
    RvLocator loc = RvLocator.createLocatorIncomplete(sName, id);
    if (loc == null)
    {
      Rvlog.logger.error(
          "Incomplete Locator in sitestructure is badly formed : "
              + locatorXML.toString());
      return null;
    }
    loc.setName(sName);
    return loc;
  }


  /**
   * Loads locator cache data from file into a map on RVL(s)
   * 
   * @param file
   * @param theCache
   * @return false if error
   */
  public boolean readLocatorCache(File file, Map<Path, RvStringMap> theCache)
  {
    // Cache file layout: a 20-byte header ("LOCS", a major byte, a minor byte, then the locator
    // count, flags and PINF size as unsigned shorts, then the SDAT size and a zero padding word as
    // ints), then the PINF block, then the SDAT string tables, then LINF up to the end of the
    // file. Any mismatch returns false instead of throwing.
    if (!file.exists())
    {
      Rvlog.logger.error("[LOCCACHE] Locator cache file does not exist: "
          + file
          + ".");
      return false;
    }
    try
    {
      Rvlog.logger.info("[LOCCACHE] Reading Locator cache file "
          + file
          + ".");
      long timestart = System.currentTimeMillis();
      // The map is emptied first. After a false return it may still hold partial entries, but
      // loadCache only keeps the map when the result is true, so those entries are never used.
      theCache.clear();
      byte[] data = Files.readAllBytes(file.toPath());
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      if (!compareSignature(readSignature(dis), "LOCS")) return false;
      // The version bytes are read and ignored. Changing CACHE_VER_MAJ or CACHE_VER_MIN alone does
      // not invalidate cache files that already exist.
      readUbyte(dis);// major
      readUbyte(dis);// minor
      int numLocs = readUShort(dis);
      int flags = readUShort(dis);
      int pinfSize = readUShort(dis);
      int sdatSize = dis.readInt();
      int padding = dis.readInt();
      if (padding != 0) return false;
      int index = 0;
      // The header is 4 + 1 + 1 + 2 + 2 + 2 + 4 + 4 = 20 bytes. With a 40-byte PINF and a
      // 1000-byte SDAT, SDAT starts at 60 and LINF at 1060.
      int pinfPOS = CACHE_HEADER_SIZE;
      int sdatPOS = pinfPOS + pinfSize;
      int linfPOS = sdatPOS + sdatSize;
      DataInputStream disPINF = new DataInputStream(new ByteArrayInputStream(data, pinfPOS, pinfSize));
      if (!compareSignature(readSignature(disPINF), "PINF")) return false;
      String projectID = disPINF.readUTF();
      // A cache written for another project ID is rejected, so its entries are never applied to
      // this structure.
      if (!projectID.equals(this.getProject().getProjectID(true))) return false;

      InputStream backingSDAT = new ByteArrayInputStream(data, sdatPOS, sdatSize);
      boolean zippedSDAT = CACHE_FLAGS.ZIP_STRINGS.match(flags);
      // The SDAT size in the header is the stored length, which is the compressed length when
      // ZIP_STRINGS is set. The slice bounds above therefore hold whether or not the strings are
      // deflated.
      if (zippedSDAT)
      {
        backingSDAT = new InflaterInputStream(backingSDAT);
      }
      DataInputStream disSDAT = new DataInputStream(backingSDAT);
      if (!compareSignature(readSignature(disSDAT), "SDAT")) return false;
      int numKeys = readUShort(disSDAT);
      String[] keys = new String[numKeys];
      for (int i = 0; i < numKeys; i++)
        keys[i] = disSDAT.readUTF();
      int numValues = readUShort(disSDAT);
      String[] vals = new String[numValues];
      for (int i = 0; i < numValues; i++)
        vals[i] = disSDAT.readUTF();
      // The leftover-byte check only runs on uncompressed data. An InflaterInputStream reports
      // available() as 1 until it reaches the end, so the same test would not mean the same thing
      // there.
      if (!zippedSDAT) if (disSDAT.available() != 0) return false;
      index = linfPOS;

      InputStream backingLINF = new ByteArrayInputStream(data, index, data.length - index);
      if (CACHE_FLAGS.ZIP_LOCS.match(flags))
      {
        backingLINF = new InflaterInputStream(backingLINF);
      }
      DataInputStream disLINF = new DataInputStream(backingLINF);
      if (!compareSignature(readSignature(disLINF), "LINF")) return false;
      // LINF repeats the locator count and then a zero short, mirroring what writeLocatorCache
      // emits after the LINF signature.
      if (readUShort(disLINF) != numLocs) return false;
      if (readUShort(disLINF) != 0) return false;

      for (int i = 0; i < numLocs; i++)
      {
        // The stored ID is skipped. Entries are keyed by short path only and are matched in
        // getOrCreateLoc against the relative path taken from the XML.
        disLINF.readInt();// locator id
        Path shortPath = Paths.get(disLINF.readUTF());
        // Each record from writeToCache must have this shape: the short path, three one-byte
        // counts, then the entries. Small entries use one-byte indexes (0 to 255) into the SDAT
        // tables. Medium entries use two-byte indexes. Unique entries carry their value inline
        // because that value is not in the shared value table.
        int numSmall = readUbyte(disLINF);
        int numMedium = readUbyte(disLINF);
        int numUnique = readUbyte(disLINF);
        RvStringMap cache = new RvStringMap();
        for (int j = 0; j < numSmall; j++)
        {
          int keyIdx = readUbyte(disLINF);
          int valIdx = readUbyte(disLINF);
          cache.put(keys[keyIdx], vals[valIdx]);
        }
        for (int j = 0; j < numMedium; j++)
        {
          int keyIdx = readUShort(disLINF);
          int valIdx = readUShort(disLINF);
          cache.put(keys[keyIdx], vals[valIdx]);
        }
        for (int j = 0; j < numUnique; j++)
        {
          int keyIdx = readUShort(disLINF);
          String val = disLINF.readUTF();
          cache.put(keys[keyIdx], val);
        }
        theCache.put(shortPath, cache);
      }
      Rvlog.doStamp("[LOCCACHE] Locator cache file " + RvUtil.sprintf("%s", file)
          + " loaded in "
          , timestart);
      return true;
    }
    catch (IOException e)
    {
      Rvlog.logger.info("[LOCCACHE] erreur dans le cache locators : "
          + Rvlog.toString(e));
      return false;
    }
  }

  private static boolean compareSignature(char[] signature, String string)
  {
    return string.equals(new String(signature));
  }

  private static char[] readSignature(DataInputStream dis) throws IOException
  {
    return new char[]
    { readChar(dis), readChar(dis), readChar(dis), readChar(dis) };
  }

  private static char readChar(DataInputStream dis) throws IOException
  {
    return (char) readUbyte(dis);
  }

  private static int readUbyte(DataInputStream dis) throws IOException
  {
    return dis.readUnsignedByte();// unsigned byte
  }

  private static int readUShort(DataInputStream dis) throws IOException
  {
    // readShort is signed. The mask maps the result to 0..65535, so a stored 0x8000 reads as 32768
    // rather than -32768.
    return dis.readShort() & 0xFFFF;
  }

  /**
   * Writes a cache file to disk
   * 
   * @param destination where to write the file
   * @return TRUE if cache was successfully written
   */
  public boolean writeLocatorCache(File destination)
  {
    try
    {
      // The bytes written here must match readLocatorCache exactly: header, then PINF, then SDAT,
      // then LINF. The file is emptied first so no tail of an older, longer cache survives.
      if (!RvUtilFile.ensureEmptyFile(destination))
      {
        Rvlog.logger.error("impossible de créer le fichier " + destination);
        return false;
      }
      try (OutputStream fileOutput = new BufferedOutputStream(new FileOutputStream(destination)))
      {
        Rvlog.logger.info("création du fichier " + destination);
        // Phase 0 generate counts
        int totalKeysSize = 0, totalValuesSize = 0;
        int numKeys = 0;
        boolean zipStrings = true, zipLocs = true;
        int flags = 0;
        // This caps the key and shared value tables. The reader takes both counts as unsigned
        // shorts, and numKeys above this cap aborts the write.
        int ushortMax = 32768;
        Map<String, Integer> theKeys = new HashMap<>();
        Map<String, Integer> theValues = new HashMap<>();
        BiFunction<String, Integer, Integer> increment = (key, value) -> value == null ? 1 : value + 1;
        List<RvLocator> locators = new ArrayList<>(m_mapLocatorByPath.size() * 2);

        // The path map holds standard and stand-alone locators. Their high-res and standard
        // versions are added explicitly so that paired UHD locators also get a cache record.
        for (RvLocator loc : m_mapLocatorByPath.values())
        {
          if (loc == null) continue;
          locators.add(loc);
          RvLocator other = loc.getHighResoVersion();
          if (other != null)
          {
            locators.add(other);
          }
          other = loc.getStandardVersion();
          if (other != null)
          {
            locators.add(other);
          }
        }
        int numLocators = locators.size();
        for (RvLocator loc : locators)
        {
          RvStringMap tagMap = loc.getTagMap();
          for (Map.Entry<String, String> entry : tagMap.entrySet())
          {
            String key = entry.getKey();
            String value = entry.getValue();
            // compute returns the new count, so 1 marks a first occurrence. The byte totals (two
            // per char) are only a capacity hint for sdatBytes.
            if (theKeys.compute(key, increment) == 1)
            {
              totalKeysSize += key.length() * 2;
            }
            if (theValues.compute(value, increment) == 1)
            {
              totalValuesSize += value.length() * 2;
            }
          }
        }

        Comparator<Map.Entry<String, Integer>> comparator =
            Comparator.<Map.Entry<String, Integer>>
                comparingInt(Map.Entry::getValue);
        // Keys are ordered by descending frequency, so the commonest keys get the lowest indexes,
        // which the one-byte small entries can address.
        Stream<String> keyStream = theKeys.entrySet().stream()
            .sorted(comparator.reversed())
            .map(Map.Entry::getKey);
        numKeys = theKeys.size();
        // Only values seen more than once go into the shared table; single-use values are written
        // inline as unique entries. The cap is applied before sorting, so when more than 32768
        // values repeat, the ones kept follow the map's iteration order.
        List<String> sortedValues = theValues.entrySet().stream()
            .filter(e -> e.getValue() > 1)
            .limit(ushortMax)
            .sorted(comparator.reversed())
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());

        // Phase 1 write header and cache tables
        IRvProject project = getProject();
        String projectID = project.getProjectID(true);
        ByteArrayOutputStream pinfBytes = new ByteArrayOutputStream(projectID.length() + 50);
        DataOutputStream tmpOutput = new DataOutputStream(pinfBytes);
        writeSignature(tmpOutput, 'P', 'I', 'N', 'F');
        tmpOutput.writeUTF(projectID);
        // Closing flushes PINF into pinfBytes before its size is written into the header.
        tmpOutput.close();
        ByteArrayOutputStream sdatBytes = new ByteArrayOutputStream(totalKeysSize + totalValuesSize);
        if (zipStrings)
        {
          tmpOutput = new DataOutputStream(new DeflaterOutputStream(sdatBytes));
          flags = CACHE_FLAGS.ZIP_STRINGS.set(flags);
        }
        else
        {
          tmpOutput = new DataOutputStream(sdatBytes);
        }
        writeSignature(tmpOutput, 'S', 'D', 'A', 'T');
        // This check runs before anything reaches the file. The IOException is caught below and
        // turns into a false return.
        if (numKeys > ushortMax) throw new IOException("too many keys total : " + numKeys);
        tmpOutput.writeShort(numKeys);
        // peek writes each key as it is collected, so the list order is exactly the on-disk order.
        // A key's index in sortedKeys is therefore the index the reader resolves through
        // keys[keyIdx].
        List<String> sortedKeys = keyStream
            .peek(stringWriter(tmpOutput))
            .collect(Collectors.toList());
        tmpOutput.writeShort(sortedValues.size());
        sortedValues.forEach(stringWriter(tmpOutput));
        // Closing the DeflaterOutputStream finishes compression and emits its trailing bytes.
        // sdatBytes.size() is only final after this.
        tmpOutput.close();

        if (zipLocs)
        {
          flags = CACHE_FLAGS.ZIP_LOCS.set(flags);
        }
        // -----------------------------
        // Starts the output to disk here
        // -----------------------------
        tmpOutput = new DataOutputStream(fileOutput);
        // From here on, bytes go to the file. The fields follow in the order readLocatorCache
        // reads them.
        writeSignature(tmpOutput, 'L', 'O', 'C', 'S');
        tmpOutput.write(CACHE_VER_MAJ);
        tmpOutput.write(CACHE_VER_MIN);
        tmpOutput.writeShort(numLocators); // .locs
        tmpOutput.writeShort(flags);
        tmpOutput.writeShort(pinfBytes.size());
        tmpOutput.writeInt(sdatBytes.size());
        // This must stay zero, because the reader rejects any other value.
        tmpOutput.writeInt(0); // padding
        pinfBytes.writeTo(tmpOutput);
        sdatBytes.writeTo(tmpOutput);
        // The uncompressed header, PINF and SDAT are flushed before the LINF stream is layered on
        // the same output. This lets the reader find LINF at 20 + PINF size + SDAT size.
        tmpOutput.flush();
        // phase 2 write locators
        if (zipLocs)
        {
          // Only LINF is deflated, which matches the reader inflating from linfPOS to the end of
          // the file.
          tmpOutput = new DataOutputStream(new DeflaterOutputStream(fileOutput));
        }
        else
        {
          tmpOutput = new DataOutputStream(fileOutput);
        }
        writeSignature(tmpOutput, 'L', 'I', 'N', 'F');
        tmpOutput.writeShort(numLocators);
        tmpOutput.writeShort(0);
        locators.stream().forEach(
            locatorWriter(tmpOutput, sortedKeys, sortedValues));
        // Closing finishes the deflater's trailing bytes and also closes fileOutput underneath.
        tmpOutput.close();
        Rvlog.logger.info(
            "Locator Cache written to User's folder: {}",
            destination.getAbsolutePath());
      }
      catch (UncheckedIOException e)
      {
        // The writer lambdas wrap IOException in UncheckedIOException because Consumer cannot
        // throw checked exceptions. The cause is unwrapped here for the log.
        Rvlog.logger.error("error in writeLocatorCache");
        Rvlog.logger.error(Rvlog.toString(e.getCause()));
        return false;
      }
      return true;
    }
    catch (IOException e)
    {
      Rvlog.logger.error("error in writeLocatorCache");
      Rvlog.logger.error(Rvlog.toString(e));
      return false;
    }
  }// writeLocatorCache

  /**
   * @param out
   * @param sortedKeys
   * @param sortedValues
   * @return
   */
  private Consumer<RvLocator> locatorWriter(DataOutputStream out,
      List<String> sortedKeys, List<String> sortedValues)
  {
    return loc ->
    {
      try
      {
        ByteArrayOutputStream cache = loc.writeToCache(sortedKeys, sortedValues);
        // Each record is serialized outside the lock. Only the ID and the bytes are written under
        // it, so each record stays contiguous even if the stream is made parallel.
        synchronized (this)
        {
          out.writeInt(loc.id());
          cache.writeTo(out);
        }
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    };
  }

  /**
   * @param tmpOutput
   * @return
   */
  private Consumer<? super String> stringWriter(DataOutputStream tmpOutput)
  {
    return string ->
    {
      try
      {
        tmpOutput.writeUTF(string);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    };
  }

  private void writeSignature(DataOutputStream tmpOutput, char... signature) throws IOException
  {
    // DataOutputStream.write keeps only the low 8 bits of each char. This matches readChar, which
    // reads one byte per signature char.
    if (signature.length != 4) throw new IOException("signature was not 4 char : " + signature);
    for (char c : signature)
    {
      tmpOutput.write(c);
    }
  }

  /**
   * Initializes the POV and Locator item for this site node.
   * If the locator was already read, it is not added again.
   * <br>
   * 
   * @param siteNode the level node
   * @param locatorFilePath the locator file
   * @param msgmgr message manager
   */
  public RvLocator initializeLocatorFromFile(RvSiteStructureNode siteNode,
      Path locatorFilePath, RvMessageManager msgmgr)
  {
    RvLocator loc = m_mapLocatorByPath.get(locatorFilePath);
    if (loc == null)
    {
      // not in the map already, initialize a new one
      loc = new RvLocator(locatorFilePath, siteNode.getRelatedProject(), false);
      loc = RvSiteStructure.this.makeEditable(loc);
      // load from source
      if (!loc.load(msgmgr, this.m_project, null))
      {
        Rvlog.logger.error(
            "Failed to load locator into project " + locatorFilePath.getFileName());
        return null;
      }
      // Cette locator n'est affecte qu'a ce POV.
      addLocatorToNode(loc, siteNode, NullNotification.NULL);
    }
    else
    {
      Rvlog.logger.error(
          "Trying to initialize a locator that already exists in map: " + loc.name());
    }
    return loc;
  }// initializeLocatorFromFile

  /**
   * 
   * @param loc
   * @param parentNode
   * @param notif
   * @return the POV node of the added locator, or null
   */
  private RvSiteStructurePov addLocatorToNode(
      @NotNull RvLocator loc,
      @NotNull RvSiteStructureNode parentNode,
      @NotNull IRvNotification notif)
  {
    // ID clashes are not checked here (bCheckID is false); createAndCorrect reassigns the ID
    // instead of rejecting the locator. Path and name clashes still reject it.
    if (hasConflict(loc, false))
    {
      notif.addError("Tried to add a duplicate locator (Name or Path): " + loc);
      return null;
    }
    else if (!loc.hasValidID())
    {
      // An invalid ID is always reported, but in editor mode the locator is still added.
      notif.addError("Trying to add an uninitialized locator: " + loc);
      // Only allowed in editor mode
      if (RvAppState.getCurrent() == null || !RvAppState.getCurrent().getEditorMode())
      {
        return null;
      }
    }
    return createAndCorrect(parentNode, loc, notif);
  }// addLocatorToNode

  @Nullable
  private RvSiteStructurePov createAndCorrect(
      @NotNull RvSiteStructureNode parentNode,
      @NotNull RvLocator loc, @NotNull IRvNotification notif)
  {
    // addLocatorChild may store a different object than loc, held here as locClone. Its ID is
    // synced after any reassignment below.
    RvSiteStructurePov pov = parentNode.addLocatorChild(loc);
    if (pov == null) return pov;

    // we cant allow locators without unique positive IDs!
    boolean bUnsetID = !loc.hasPositiveID();
    boolean bConflictID = hasConflictingID(loc);
    RvLocator locClone = (loc != pov.locator()) ?
        pov.locator() :
        null;
    if (bUnsetID || bConflictID)
    {
      if (bUnsetID)
      {
        notif.addError("Locator has unset ID: " + loc);
      }
      else if (bConflictID)
      {
        notif.addWarning("Duplicate locator ID detected, reassigning:   " + loc);
      }
      // Reassigned IDs are searched from 100001 instead of 1. The notification reports them as
      // temporary.
      if (makeUnique(loc, 100001))
      {
        notif.addInfo("Reassigned temporary ID:   " + loc);
      }
      else
      {
        notif.addError("Could NOT make unique locator:   " + loc);
      }
    }

    // ensures that the locator IS marked as read-only protected in editor mode
    if (isEditorMode() && !(loc instanceof RvEditableLocator))
    {
      Rvlog.logger.error("Locator was NOT read-only protected!");
    }

    // The ID is written here and again in compilePOV; both writes happen after any reassignment,
    // so they use the final ID.
    this.m_mapLocatorByID.put(loc.id(), loc);
    // If there is a clone, we make sure they have the same ID
    if (locClone != null)
    {
      // ensure IDs are synced
      locClone.setId(loc.id());
    }
    // add to sitstructure maps
    this.addLocatorToManagers(loc);
    this.compilePOV(pov);
    return pov;
  }

  /**
   * @param pathLocFile
   * @return
   */
  public boolean hasLocator(@Nullable Path pathLocFile)
  {
    return this.m_mapLocatorByPath.containsKey(pathLocFile);
  }

  /**
   * @param sName
   * @return
   */
  public boolean hasLocator(String sName)
  {
    return this.m_mapPovNodesByName.containsKey(sName);
  }

  public boolean hasLocator(int id)
  {
    return this.m_mapLocatorByID.containsKey(id);
  }

  /**
   * Returns true if another non-UHD locator already uses the ID of this valid non-UHD
   * locator
   */
  public boolean hasConflictingID(RvLocator loc)
  {
    // UHD locators never conflict, whether they are the one being checked or the one already in
    // the map.
    if (!loc.hasValidID() || loc.isUHD()) return false;
    RvLocator locDuplicate = this.m_mapLocatorByID.get(loc.id());
    if (locDuplicate == null) return false;
    return !locDuplicate.isUHD();
  }

  /**
   * Null, duplicate path, duplicate ID (if checked), or duplicate name returns true
   */
  public boolean hasConflict(@Nullable RvLocator loc, boolean bCheckID)
  {
    if (loc == null) return true;
    else if (hasLocator(loc.getPathLocFile())) return true;
    else if (bCheckID && hasConflictingID(loc)) return true;
    else return hasLocator(loc.name());
  }

  /**
   * Ensure this locator does not conflict with any other
   * 
   * @param loc
   * @return
   */
  public boolean makeUnique(@Nullable RvLocator loc)
  {
    return makeUnique(loc, 1);
  }

  /**
   * @see #makeUnique(RvLocator)
   * @param loc
   * @param iMinID Minimum ID to use if ID is to be re-assigned
   * @return
   */
  public boolean makeUnique(@Nullable RvLocator loc, int iMinID)
  {
    // This only acts on a locator whose path is not yet registered. It returns false otherwise,
    // null included.
    if (loc != null && !hasLocator(loc.getPathLocFile()))
    {
      // ensure ID uniquely assigned
      if (!loc.hasPositiveID() || hasLocator(loc.id()))
      {
        loc.setId(getUniqueIDPOV(iMinID));
      }
      // check for duplicate names
      if (hasLocator(loc.name()))
      {
        loc.setName(getUniqueNamePOV(loc.name()));
      }
      return true;
    }
    return false;
  }

  /**
   * Adds the locator to the path map
   * 
   * @param loc locator
   */
  private boolean addLocatorToManagers(RvLocator loc)
  {
    if (loc == null)
    {
      Rvlog.logger.error("Adding null locator");
      return false;
    }
    Path pathLocFile = loc.getPathLocFile();
    if (pathLocFile == null)
    {
      Rvlog.logger.error("A POV node cannot be displayed without a path: " + loc.id());
      return false;
    }
    else if (this.m_mapLocatorByPath.put(pathLocFile, loc) == null)
    {
      // A non-null result from put would mean an earlier locator at that path was replaced; false
      // is returned in that case.
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Adds the POV node and its locator to the maps
   * 
   * @param nodePOV
   * @return
   */
  private boolean compilePOV(RvSiteStructurePov nodePOV)
  {
    RvLocator locator = nodePOV.locator();
    if (locator == null)
    {
      Rvlog.logger.error("Could not add POV to site structure!");
      return false;
    }
    // ensures that the locator IS marked as read-only protected in editor mode
    if (isEditorMode() && !(locator instanceof RvEditableLocator))
    {
      Rvlog.logger.error("Locator was NOT read-only protected!");
    }
    // Every locator, UHD included, goes into the ID map. Only valid non-UHD locators get a
    // POV-by-ID entry.
    this.m_mapLocatorByID.put(locator.id(), locator);
    if (locator.hasValidID() && !locator.isUHD())
    {
      if (this.m_mapPovNodesByID.put(locator.id(), nodePOV) != null)
      {
        Rvlog.logger.warn(
            "A POV node with the same ID '" + locator.id() + "' already exists!");
      }
    }

    // A duplicate name overwrites the existing entry, so the last POV compiled holds the name key.
    if (m_mapPovNodesByName.put(locator.name(), nodePOV) != null)
    {
      Rvlog.logger.error(
          "A POV node with the same name '" + locator.name() + "' already exists!");
    }
    // Unlike the name map, an existing path entry is kept, so the first locator for a path holds
    // that key.
    if (locator.getPathLocFile() != null
        && !m_mapLocatorByPath.containsKey(locator.getPathLocFile()))
    {
      // updates the locator map if key was not found
      m_mapLocatorByPath.put(locator.getPathLocFile(), locator);
    }
    return true;
  }

  /**
   * Removes node recursively.
   * 
   * @param node may be a level or a POV
   * @param notif logger/notifier
   * @param bInformWorld set true to re-compile structure
   * @return the removed locators
   */
  public List<RvLocator> removeNode(RvDENode node,
      @NotNull IRvNotifProgress notif, boolean bInformWorld)
  {
    if (node == null)
    {
      return new ArrayList<>();
    }// if

    RvSiteStructureNode parentNode = null;
    Set<RvSiteStructurePov> allConcernedPovNodes = new HashSet<>();
    List<RvLocator> locList = null;

    if (node instanceof RvSiteStructureNode)
    {
      parentNode = ((RvSiteStructureNode) node).parent();
      ((RvSiteStructureNode) node).forAllPOVNodesRecursive(
          allConcernedPovNodes::add);
      // For a level, only its own name entry is removed here. Its POVs are cleaned up in
      // removePovNodes, and sub-level names stay in the map until compile runs.
      m_mapNodesByName.remove(node.name());
    }
    else if (node instanceof RvSiteStructurePov pov)
    {
      parentNode = pov.getParent();
      // For a single POV, only the name map and the POV-ID map change here. The path map and the
      // locator-ID map are rebuilt only when bInformWorld makes compile run.
      locList = new ArrayList<>();
      locList.add(pov.locator());
      m_mapPovNodesByName.remove(pov.name());
      // The map is keyed by Integer, so the ID is cast to int and boxed as Integer to match those
      // keys.
      m_mapPovNodesByID.remove(Integer.valueOf((int) pov.id()));
    }
    if (parentNode == null)
    {
      return new ArrayList<>();
    }

    parentNode.removeChild_DUM(node);
    node.setParent(null);
    notif.addInfo("Removed Level: " + node.name());

    // locList is still null only when a level was removed; its POVs are removed from the maps
    // here.
    if (locList == null)
    {
      // clear up the maps and local cache
      locList = removePovNodes(allConcernedPovNodes, notif);
      allConcernedPovNodes.clear();
    }

    if (bInformWorld)
    {
      // regenerate everything
      compile(true);
    }

    // note: potential corner-case, dirty issue for reassigned parent
    parentNode.setDirty(true);
    return locList;
  }

  /**
   * Removes the given POV nodes from the structure
   * 
   * @param allConcernedPovNodes POVs to remove and cleanup
   * @param notif Consumed for logging/progress
   */
  private List<RvLocator> removePovNodes(@NotNull Set<RvSiteStructurePov> allConcernedPovNodes,
      @NotNull IRvNotifProgress notif)
  {
    List<RvLocator> locList = new ArrayList<>();
    RvProject proj = getProject();

    int iLoc = 0;
    int iTot = allConcernedPovNodes.size();
    for (RvSiteStructurePov povNode : allConcernedPovNodes)
    {
      // Remove the locator and all the levels from the hashtable
      RvLocator locator = povNode.locator();
      if (locator == null)
      {
        notif.addWarning("Null locator in POV: " + povNode.name());
        continue;
      }

      // iTot is at least 1 inside the loop. With 4 POVs, progress reads 0, 25, 50 and 75.
      notif.accept(
          100f * iLoc / iTot,
          String.format("Station %d/%d ...", iLoc + 1, iTot));
      // Delete graphical representation
      if (!proj.deleteStation(povNode, false))
      {
        notif.addWarning("Could not cleanup POV: " + povNode.name());
      }

      // Incomplete locators skip the map cleanup; only the graphics cleanup above applies to them.
      if (locator.isIncomplete())
      {
        notif.addInfo("Removed incomplete POV: " + povNode.name());
      }
      else
      {

        // iterate through all the entries (using iterator allows removal)
        Iterator<Map.Entry<Path, RvLocator>> iterator = m_mapLocatorByPath.entrySet().iterator();
        // Every path entry whose locator has an equivalent ID is removed, not only the first. The
        // iterator allows removal during the walk.
        while (iterator.hasNext())
        {
          Map.Entry<Path, RvLocator> entry = iterator.next();
          if (!entry.getValue().equivalentID(locator))
          {
            continue;
          }
          else
          {
            iterator.remove();// the path gets removed here
            if (removeFromMaps(povNode))
            {
              notif.addInfo("Removed POV from disk: " + povNode.name());
            }
            else
            {
              notif.addError("Failed to remove POV from disk: " + povNode.name());
            }
          }
        }// while
      }

      locList.add(locator);

      povNode.clear();
      iLoc++;
    }
    return locList;
  }

  private boolean removeFromMaps(RvSiteStructurePov povNode)
  {
    if (povNode == null)
    {
      return false;
    }
    RvLocator loc = povNode.locator();
    if (loc != null)
    {
      // ensure locator ID is removed from the ID maps
      m_mapLocatorByID.remove(Integer.valueOf(loc.id()));
      m_mapPovNodesByID.remove(Integer.valueOf(loc.id()));
    }
    else
    {
      Rvlog.logger.error(
          "Removing POV node '" + povNode.name()
              + "' but had no locator !");
    }
    // Success is judged by the name map alone.
    if (m_mapPovNodesByName.remove(povNode.name()) != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the maps from the hierarchy of nodes and POVs
   * 
   * @param bFireEvent causes a structure modified message to be sent out so the world
   *          can be refreshed
   */
  public void compile(boolean bFireEvent)
  {
    // The maps are rebuilt solely from the tree under the operational root, the root included.
    // m_root itself is not registered.
    clearMaps();
    // reconstructs the maps (iterate through entire structure)
    if (m_operationalRoot != null)
    {
      m_operationalRoot.forAllPOVNodesRecursive(
          node -> this.compilePOV(node));
      // addNode renames each node to a name unique among those already registered. When two nodes
      // share a name, the first one compiled keeps it.
      m_operationalRoot.forAllNodesRecursiveIncludingMe(
          node -> this.addNode(node, null));
    }
    // inform system of changes
    if (bFireEvent)
    {
      this.fireEventStructureModified();
    }
  }

  public void clearMaps()
  {
    m_mapLocatorByPath.clear();
    this.m_mapLocatorByID.clear();
    this.m_mapPovNodesByID.clear();
    m_mapPovNodesByName.clear();
    m_mapNodesByName.clear();
  }

  // ----unicity methods

  /**
   * @param sNameNode
   * @return
   */
  public String getUniqueNameNode(String sNameNode)
  {
    return RvUtilText.getUniqueName(sNameNode, m_mapNodesByName.keySet());

  }

  /**
   * @param sNamePOV
   * @return
   */
  public String getUniqueNamePOV(String sNamePOV)
  {
    return RvUtilText.getUniqueName(sNamePOV, m_mapPovNodesByName.keySet());
  }

  public int getUniqueIDPOV()
  {
    return getUniqueIDPOV(1);
  }

  /**
   * @see #compile(boolean)
   * @see RvSiteStructure#m_mapLocatorByID
   * @param iMin Minimum ID to use
   * @return the first unique ID when enumerating through integers starting at iMin
   */
  public int getUniqueIDPOV(int iMin)
  {
    // This returns the first gap from iMin: with IDs {1, 2, 4} and iMin 1, the result is 3.
    // getNewLocatorID instead returns the maximum plus one.
    return RvUtil.getFirstUniqueInt(m_mapLocatorByID.keySet(), iMin);
  }

  /**
   * Adds the node under the operational root
   * <br>
   * 
   * @param node
   */
  public boolean addNode(RvSiteStructureNode node)
  {
    return addNode(node, m_operationalRoot);
  }

  /**
   * @param node
   * @param parent
   * @return
   */
  protected boolean addNode(RvSiteStructureNode node, RvSiteStructureNode parent)
  {
    // Set a unique name to this node
    String sUnique = getUniqueNameNode(node.name());
    // Uniqueness is checked against names already in the map. A node re-added without first being
    // removed from the map therefore gets a different name.
    node.setName(sUnique);
    // Check for conflict and then add
    RvSiteStructureNode prev = m_mapNodesByName.put(node.name(), node);
    if (prev != null)
    {
      Rvlog.logger.error(
          "A node with the same name '" + node.name() + "' already exists!");
    }
    // if a parent is assigned, assign this node as its child
    if (parent != null)
    {
      // Only a real attach marks both nodes dirty and sets the folder to the node name. compile
      // passes null and only registers the node.
      parent.addChild(node);
      node.setDirty(true);
      parent.setDirty(true);
      node.setFolderName(node.name());
    }
    return true;
  }// addNode(..)

  /**
   * Writes the site structure XML file, crypted if a key is given, plus the locators CSV
   * 
   * @param fileXML
   * @param cryptokey
   * @param notif
   * @return
   * @throws IOException
   */
  public boolean writeToFiles(@NotNull File fileXML, @Nullable String cryptokey, @NotNull IRvNotification notif)
      throws IOException
  {
    if (!RvUtilFile.ensureFolderExists(fileXML
        .getParentFile()
        .toPath()))
    {
      return false;
    }

    // The CSV is created for crypted output too, but it is only written in the plain branch.
    File fileFullCSV = new File(fileXML.getParent(), LOCATORS_CSV);
    if (!RvUtilFile.ensureFileExists(fileFullCSV))
    {
      notif.addError("Cannot create target file ".concat(fileFullCSV.toString()));
      return false;
    }

    if (!RvUtilFile.ensureFileExists(fileXML))
    {
      notif.addError("Cannot create target file ".concat(fileXML.toString()));
      return false;
    }

    // verify the file is created before trying to write !
    if (!RvUtilFile.ensureFileExists(fileXML))
    {
      Rvlog.logger.error("Cannot create target file ".concat(fileXML.toString()));
      return false;
    }

    // The folder name is set to "STRUCTURE", the same string as ROOT_NAME_DEFAULT, before every
    // save.
    this.operationalRoot().setFolderName("STRUCTURE");

    if (!RvUtil.isNullOrEmpty(cryptokey))
    {
      return writeCryptoXML(cryptokey, fileXML, this.getProject());
    }
    else
    {
      // write the structure in a plain text version
      if (!writeXML(fileXML, notif))
      {
        return false;
      }
      return writeLocsCSV(fileFullCSV, notif);
    }// if cryptokey is valid


  }// writeToFiles

  /**
   * Writes all locators in the SiteStructure to a CSV file
   * 
   * @param fileFullCSV CSV file to write
   * @param notif Notifier
   * @return TRUE if no errors occurred
   */
  public boolean writeLocsCSV(@NotNull File fileFullCSV, @NotNull IRvNotification notif)
  {
    List<RvSiteStructurePov> vPOVs = new ArrayList<>();
    m_operationalRoot.forAllPOVNodesRecursive(povNode ->
    {
      vPOVs.add(povNode);
      // Each POV is followed by its partner, if any, so partnered locators are exported as well.
      RvSiteStructurePov partner = povNode.getPartner();
      if (partner != null)
      {
        vPOVs.add(partner);
      }
      return true;
    });
    if (vPOVs.isEmpty())
    {
      return true;
    }
    notif.addDebug("Saving locators to ".concat(fileFullCSV.toString()));
    return TableCSV.exportToCSV(
        fileFullCSV.toPath(),
        vPOVs,
        RvEditableLocator.EditableLocatorProperty.getVersionToString(),
        notif);
  }

  public static boolean readLocsCSV(@NotNull File fileFullCSV,
      List<RvEditableSiteStructurePov> vPOVsIncomplete)
  {
    Rvlog.logger.debug("Parsing locators from: ".concat(fileFullCSV.toString()));
    TableCSV table = TableCSV.readLocsCSV(fileFullCSV.toPath());
    int iNumIncomplete = vPOVsIncomplete.size();
    RvDEBase.BaseProperty COL_NAME = RvDEBase.BaseProperty.NAME;
    for (int row = 0; row < table.numRows(); row++)
    {
      String sName = table.getValue(row, COL_NAME);
      for (RvSiteStructurePov pov : vPOVsIncomplete)
      {
        // Rows are matched by name. A matched POV is removed from the list and the loop breaks at
        // once, so the removal does not disturb the for-each.
        if (pov.name().equals(sName))
        {
          // found matching POV for CSV
          Rvlog.logger.debug("Hydrating incomplete locator '" + sName + "' from CSV...");
          iNumIncomplete--;
          // configures the POV's properties from the CSV
          List<String> headerCaptions = table.getHeaderCaptions();
          for (int col = 0; col < headerCaptions.size(); col++)
          {
            String propName = headerCaptions.get(col);
            String sVal = table.getValue(row, col);
            IProperty.setPropertyOrMeta(pov, propName, sVal);
            IProperty prop = IProperty.find(propName, pov);
            if (prop == null)
            {
              Rvlog.logger.error(
                  "Can't find CSV property '" + propName + "' for POV " + pov.name());
            }
            else
            {
              pov.setValue(prop, sVal, false);
            }
          }
          pov.refreshItem();
          vPOVsIncomplete.remove(pov);
          break;
        }
      }
    }
    // The result is true only when every incomplete POV found a row. Extra rows are ignored.
    return iNumIncomplete == 0;
  }

  /**
   * @param cryptokey
   * @param fileXML
   * @return
   * @throws IOException
   * @throws FileNotFoundException
   * @throws RvCryptoException
   */
  protected boolean writeCryptoXML(String cryptokey, File fileXML, RvProject sourceBaseProject)
      throws RvCryptoException, IOException,
      FileNotFoundException
  {

    // The current file length is only the initial buffer capacity; the buffer grows as needed. The
    // XML is built fully in memory before the target is opened, so a failed build leaves the
    // file's previous content in place.
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream((int) sourceBaseProject
        .getSiteStructureFile()
        .length()))
    {

      // write to xml plain text version
      if (!writeXML(bos))
      {
        return false;
      }
      try (InputStream bis = new ByteArrayInputStream(bos.toByteArray()))
      {
        // 4194304 bytes is 4 × 1024 × 1024, a 4 MiB write buffer.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(fileXML), 4194304))
        {
          RvCrypt.encrypt(cryptokey, bis, output);
        }
        return true;
      }
      catch (Exception e)
      {
        return false;
      }
    }// using streams

  }// writeCryptoXML

  /**
   * Write SS XML to file
   * 
   * @param fileOutXML
   * @return
   * @throws IOException
   */
  protected boolean writeXML(File fileOutXML, @NotNull IRvNotification notif)
      throws IOException
  {
    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileOutXML), 4194304))
    {
      Rvlog.logger.debug("Saving SS ".concat(fileOutXML.toString()));
      return writeXML(os);
    }
    catch (Exception e)
    {
      Rvlog.logger.error(Rvlog.toString(e));
      notif.addError("Error writing to file ".concat(fileOutXML.toString()));
      return false;
    }
  }// writeXML(..)

  /**
   * Writes the site structure XML document to the stream
   * 
   * @param osXML the output stream that will receive the XML document
   */
  protected boolean writeXML(OutputStream osXML)
  {
    try
    {
      Document doc = buildXML();
      return writeFinalizeXML(osXML, doc);
    }
    catch (ParserConfigurationException | TransformerException e)
    {
      Rvlog.logger.debug(Rvlog.toString(e));
      return false;
    }
  }//

  /**
   * @return
   * @throws ParserConfigurationException
   */
  private Document buildXML() throws ParserConfigurationException
  {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

    // root elements
    Document doc = docBuilder.newDocument();
    Element xml_siteStructure = doc.createElement(XML_SITE_STRUCTURE);
    doc.appendChild(xml_siteStructure);

    if (m_operationalRoot == null)
    {
      throw new NullPointerException("m_operationalRoot == null");
    }

    // Folder path of the project nodes
    RvUtilParsing.appendElement(
        doc,
        xml_siteStructure,
        XML_SS_PATH,
        m_operationalRoot
            .getFolderName()
            .toString());
    RvUtilParsing.appendElement(doc, xml_siteStructure, XML_SS_FILENAME, m_operationalRoot.filename());

    // Root operational name
    if (!m_operationalRoot.name().equals(m_operationalRootName)
        || !m_operationalRoot.name().equals("[ROOT]"))
    {
      // The condition is false only when the name equals both m_operationalRootName and "[ROOT]".
      // A root named "STRUCTURE", for instance, always gets its rootname written.
      RvUtilParsing.appendElement(
          doc,
          xml_siteStructure,
          XML_SS_ROOTNAME,
          m_operationalRoot.name());
    }
    // Origine points
    RvUtilParsing.appendElement(
        doc,
        xml_siteStructure,
        XML_SS_ORIGIN,
        motorToRealXML(this.m_originMotor));

    // write the reference of the structure vector
    if (this.structureVectorNameManager != null)
    {
      // Only the keys are written. On load, the file path is rebuilt from sitePath() and the key.
      for (int i = 0; i < this.structureVectorNameManager.nbConfigurationItems(); i++)
      {
        String key = (String) structureVectorNameManager.configurationItemKey(i);
        RvUtilParsing.appendElement(
            doc,
            xml_siteStructure,
            "structureVector",
            key);
      }
    }// if

    // metadatas
    if (!this.m_metadataSet.isEmpty())
    {
      xml_siteStructure.appendChild(this.m_metadataSet.writeXML(doc));
    }
    // child for each of the tree items
    this.appendAllNodesXML(doc, xml_siteStructure);

    return doc;
  }

  public static String motorToRealXML(Points.Point3d pt)
  {
    // This is the inverse of realToMotorXML and writes the same space-separated order it parses.
    Points.Point3d pOriginReal = RvTransformations.motorToReal(new Points.Point3d(pt));
    return pOriginReal.x + " " + pOriginReal.y + " " + pOriginReal.z;
  }

  public static String motorToRealXML(Points.Point3f pt)
  {
    Points.Point3f pOriginReal = RvTransformations.motorToReal(new Points.Point3f(pt));
    return pOriginReal.x + " " + pOriginReal.y + " " + pOriginReal.z;
  }

  /**
   * @param doc
   * @param xml_siteStructure
   * @return
   */
  private boolean appendAllNodesXML(Document doc, Element xml_siteStructure)
  {
    List<RvSiteStructureNode> allNodes = new ArrayList<>();
    m_operationalRoot.forAllChildrenRecursive(node ->
    {
      allNodes.add(node);
    });

    int size = allNodes.size();
    for (int i = 0; i < size; i++)
    {
      RvSiteStructureNode node = allNodes.get(i);
      // Each node receives its position counted from the end: with three nodes, the values passed
      // are 3, 2 and 1.
      xml_siteStructure.appendChild(node.buildXML(doc, size - i));
    }
    return true;
  }// appendAllNodesXML

  /**
   * @param out
   * @param doc
   * @return
   * @throws TransformerFactoryConfigurationError
   * @throws TransformerConfigurationException
   * @throws TransformerException
   */
  private boolean writeFinalizeXML(OutputStream out, Document doc)
      throws TransformerFactoryConfigurationError,
      TransformerConfigurationException, TransformerException
  {

    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer = transformerFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // OutputKeys.INDENT alone does not fix the indent width. This property sets it to 4 spaces for
    // the JDK's default transformer.
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    DOMSource source = new DOMSource(doc);

    StreamResult result = new StreamResult(out);
    transformer.transform(source, result);
    return true;
  }

  /**
   * Returns the max ID of all locators (virtual and UHD included) + 1
   * 
   * @return
   */
  public int getNewLocatorID()
  {
    Set<RvLocator> locList = allLocatorsFlatList(true, true);
    return getNewLocatorID(locList);
  }// getNewLocatorID

  /**
   * Returns the max ID out of the list of locators + 1
   * 
   * @param locList
   * @return a new ID, or 2 if the list is empty
   */
  public static int getNewLocatorID(Collection<RvLocator> locList)
  {
    // Starting at 1 means the result is never below 2. An empty list gives 2, and IDs {3, 7} give
    // 8.
    int maxID = 1;
    for (RvLocator loc : locList)
    {
      if (loc.id() > maxID)
      {
        maxID = loc.id();
      }
    }
    return maxID + 1;
  }// getNewLocatorID

  /**
   * Returns TRUE if a new locator can be added with this name
   * 
   * @param sBaseName
   * @return FALSE if an object with the same name is found
   */
  public boolean canAddLocatorName(String sBaseName)
  {
    // Virtual and UHD locators are checked too, unlike hasLocator(String), which only sees POV
    // names.
    Set<RvLocator> locList = allLocatorsFlatList(true, true);
    for (RvLocator loc : locList)
    {
      if (loc == null || loc.getName() == null)
      {
        continue;
      }
      else if (loc.getName().equals(sBaseName))
      {
        return false;
      }
    }
    return true;
  }// canAddLocatorName

  /**
   * Détecte quel est le niveau sitestructure contenant un point, d'après la bounding
   * box des niveaux.
   * 
   * @param posInDataSystem point in data system
   * @return the level node, or null
   */
  public RvSiteStructureNode detectSiteLevel(Points.Point3f posInDataSystem)
  {

    List<RvSiteStructureNode> siteNodes =
        this.operationalRoot().allSiteNodesFlatList(false);
    for (final RvSiteStructureNode ssnode : siteNodes)
    {
      String pathRelatedToRootNode = ssnode.pathRelatedToRootNodeAsString();

      // Nodes with an empty path relative to the root are skipped. The first box containing the
      // point wins, so list order settles overlaps.
      if (pathRelatedToRootNode != null && !pathRelatedToRootNode.isEmpty())
      {
        RvBoundingBox bb = ssnode.getBoundingBox();
        if (bb.contains_raw(
            posInDataSystem.x,
            posInDataSystem.y,
            posInDataSystem.z))
        {
          return ssnode;
        }
      }
    }//

    return null;
  }// siteLevel

  public static boolean isCryptedSiteStructure(Path path)
  {

    return CRYPTED_FILE_EXT.isFileExtension(path);

  }

  /**
   * Creates a copy / backup of the target file
   * 
   * @return TRUE upon success
   */
  public boolean createBackupSiteStructureFile(boolean bWorkspace)
  {
    try
    {
      File siteStructureFile = this.getExistingSiteStructureFile(bWorkspace);
      if (siteStructureFile == null)
      {
        return true;
      }
      File siteStructureFileBak = RvUtilFile.ensureBackupExists(
          0,
          siteStructureFile,
          null,
          false);
      if (siteStructureFileBak == null)
      {
        return false;
      }
      return siteStructureFileBak.exists();
    }
    catch (Exception e)
    {
      Rvlog.logger.error(
          "Error creating a backup of " + SITE_STRUCTURE_XML + ": \n" + e.getMessage());
    }
    return false;
  }

  /**
   * @param mainGeoRef
   */
  public boolean rewriteGeoMapXml(RvMapGeoRef mainGeoRef)
  {
    File siteStructureFile = this.getExistingSiteStructureFile(false);
    try (InputStream inStreamF = new FileInputStream(siteStructureFile))
    {
      InputStream inStream;
      if (CRYPTED_FILE_EXT.isFileExtension(siteStructureFile.getName()))
      {
        inStream = this.m_project.translateStream(inStreamF);
      }
      else
      {
        inStream = new BufferedInputStream(inStreamF);
      }
      // read the first node
      Document doc = RvXmlHelper.parseXMLStream(inStream);

      if (doc == null)
      {
        return false;
      }

      NodeList mapNodes = doc.getElementsByTagName("Map");
      Element mapNode = null;

      for (int i = 0; i < mapNodes.getLength(); i++)
      {
        Element element = (Element) mapNodes.item(i);
        String currentPlanImgName = RvXmlHelper.getTextValue(element, "planImageFile");

        if (!RvUtil.isNullOrEmpty(currentPlanImgName) &&
            currentPlanImgName.equals(mainGeoRef.mapFileName()))
        {
          mapNode = element;
          break;
        }
      }
      if (mapNode == null)
      {
        Rvlog.logger.error(
            "rewriteGeoMapXml - unable to find RvMapGeoRef"
                + " xml node with following mapFileName : "
                + mainGeoRef.mapFileName());
        return false;
      }

      // remove all xml map sub nodes
      if (mapNode.hasChildNodes())
      {
        while (mapNode.getFirstChild() != null)
        {
          mapNode.removeChild(mapNode.getFirstChild());
        }
      }

      int mapIndex = mainGeoRef.getMapIndex();
      mainGeoRef.appendXML(doc, mapNode, mapIndex);

      return RvXmlHelper.writeXMLFile(siteStructureFile, doc, true);
    }
    catch (IOException e)
    {
      Rvlog.logger.error("rewriteGeoMapXml - Error when we try to rewrite mainGeoRef");
      Rvlog.logger.error(Rvlog.toString(e));
    }

    return false;
  }

  /**
   * Renames a level node, making the name unique
   * 
   * @param node
   * @param sNameNew
   * @return false if the name had to be changed or the rename failed
   */
  public boolean renameNode(RvSiteStructureNode node, String sNameNew)
  {

    boolean bResult = true;

    if (sNameNew == null || node == null)
    {
      Rvlog.logger.debug("renameNode failed, null input");
      return false;
    }
    String sNameOld = node.name();
    if (sNameNew.equals(sNameOld))
    {
      return true;
    }
    // Contrôle de l'unicite + correction
    String sUnique = this.getUniqueNameNode(sNameNew);
    // A taken name is replaced by a unique variant and the rename still happens. A false result
    // then tells the caller that the name differs from the one requested.
    if (!RvUtil.equalityCheck(sUnique, sNameNew))
    {
      Rvlog.logger.debug(
          "New node name is not unique ("
              + sNameNew
              + ") instead using: "
              + sUnique);
      sNameNew = sUnique;
      bResult = false;// warn bad name
    }

    // Terminaison par mise a jour du nom et de la map
    if (!node.setName(sNameNew))
    {// Perform name change
      Rvlog.logger.error(
          "Unable to rename node: " + sNameOld + " -> " + sNameNew);
      return false;
    }

    // supprime l'ancienne entree dans la map
    node = this.m_mapNodesByName.remove(sNameOld);
    if (node == null)
    {
      Rvlog.logger.error(
          "Trying to rename node: " + sNameOld + " -> " + sNameNew
              + ", but it doesn't exist in the map!");
    }
    // ajouter dans la map avec le nouveau nom
    this.m_mapNodesByName.put(sNameNew, node);
    return bResult;

  }// renameNode

  public boolean renameNodePovSimple(RvSiteStructurePov nodePov, String sNameNew, boolean bAutoRename)
  {
    if (sNameNew == null || nodePov == null)
    {
      Rvlog.logger.debug("renameNode failed, null input");
      return false;
    }
    // Without bAutoRename, a taken name aborts before anything changes.
    String sUnique = this.getUniqueNamePOV(sNameNew);
    if (!RvUtil.equalityCheck(sUnique, sNameNew))
    {
      if (!bAutoRename)
      {
        Rvlog.logger.debug("New POV node name is not unique: " + sNameNew);
        return false;
      }
      Rvlog.logger.debug(
          "New POV node name is not unique ("
              + sNameNew
              + ") instead using: "
              + sUnique);
      sNameNew = sUnique;
    }

    String sNameOld = nodePov.name();
    RvLocator loc = nodePov.locator();
    if (loc == null)
    {
      Rvlog.logger.error(
          "Unable to rename node: " + sNameOld + " -> " + sNameNew
              + " which has null locator.");
      return false;
    }
    // The old path is read before the rename, because the path map has to be re-keyed from the old
    // key to the locator's path after the rename.
    Path pathOld = loc.getPathLocFile();

    if (!nodePov.setNameDirect(sNameNew, false))
    {// Perform name change
      Rvlog.logger.error(
          "Unable to rename node: " + sNameOld + " -> " + sNameNew);
      return false;
    }

    // Terminaison par mise a jour du nom et de la map
    // supprime l'ancienne entree dans les maps
    nodePov = this.m_mapPovNodesByName.remove(sNameOld);
    if (nodePov == null)
    {
      Rvlog.logger.error(
          "Trying to rename nodePOV: " + sNameOld + " -> " + sNameNew
              + ", but it doesn't exist in the map!");
    }
    this.m_mapPovNodesByName.put(sNameNew, nodePov);
    // renommer aussi l'entree de la locator
    RvLocator locMap = this.m_mapLocatorByPath.remove(pathOld);
    if (locMap == null)
    {// test and report info
      Rvlog.logger.error(
          "Trying to rename locator path: " + pathOld
              + ", but it doesn't exist in the map!");
    }
    if (!RvUtil.equalityCheck(loc, locMap))
    {
      Rvlog.logger.error(
          "Existing loc: " + loc
              + ",  doesn't match the one in the map: "
              + locMap);
    }// debug
    this.m_mapLocatorByPath.put(loc.getPathLocFile(), loc);

    return true;
  }// renameNodePovSimple





  public RvSiteStructureNode getFirstChild()
  {
    return this.m_root.getFirstChild();
  }

  public RvSiteStructureNode addNewNodeLevel(boolean bCompileAndInformWorld)
  {
    return addNewNodeLevel(m_operationalRoot, bCompileAndInformWorld);
  }

  /**
   * Adds a new level node to the current site structure.
   * 
   * @param nodeParent
   * @param bCompileAndInformWorld
   * @return
   */
  public RvSiteStructureNode addNewNodeLevel(RvSiteStructureNode nodeParent,
      boolean bCompileAndInformWorld)
  {
    RvMapGeoRef geoRef = new RvMapGeoRef();
    RvSiteStructureNode nodeLevel = createSiteStructureNode(true, "New Level", geoRef);
    boolean bSuccess = addNode(nodeLevel, nodeParent);
    if (bSuccess && bCompileAndInformWorld)
    {
      // compile Everything
      this.compile(true);
    }
    // addNode always returns true, so a node is always returned here.
    return bSuccess ? nodeLevel : null;
  }



  /**
   * Converts all levels of the structure
   * 
   * @param task
   * @return success
   */
  public boolean batchConvertNodes(@NotNull RvTask task)
  {
    return batchConvertNodes(getRoot(), false, task);
  }

  /**
   * @param nodeRoot the RvSiteStructureNode cascading in the hierarchy the conversion
   * @param bRootToo
   * @param task
   * @return
   */
  public boolean batchConvertNodes(RvSiteStructureNode nodeRoot,
      boolean bRootToo, @NotNull RvTask task)
  {
    // setup up progress to match list of levels to convert and drive task
    int numLevels = nodeRoot.getNumNodesRecursive() + (bRootToo ? 1 : 0);
    RvProgressMulti progLevels = new RvProgressMulti(null, numLevels);

    ProgressRange[] progPiecewise = new ProgressRange[]
    { new ProgressRange(0, 1),
        new ProgressRange(1, 5),
        new ProgressRange(6, 90, progLevels), // sub-levels
        new ProgressRange(90, 100)
    };
    // rv task gives an update here, this goes to rv task's progress indicator
    BiConsumer<Float, RvTranslation> cb = (fProg, trDesc) ->
        task.getNotif().accept(fProg, trDesc == null ? null : trDesc.toString());
    // here we create a multi progress based on what the RvTask will be waiting on to
    // be incremented
    RvProgressMulti progMain = new RvProgressMulti(progPiecewise, cb);
    // set this as the task's new progress
    task.setProg(progMain);

    // With bRootToo false, a plain step still moves the progress into the next range.
    if (bRootToo)
    {
      if (!nodeRoot.convertToRaw(task))
      {
        return false;
      }
      // here we add a step to get to the next range
      task.step(new RvNonTranslation("Finished " + nodeRoot.name()));
    }
    else
    {
      // here we add a step to get to the next range
      task.step(null);
    }

    nodeRoot.save();

    List<RvLocator> vLocsFailed = new ArrayList<>();
    AtomicReference<RvSiteStructureNode> nodeFailed = new AtomicReference<>();

    // recursively convert all levels in the structure
    boolean bSuccess = convertBatchLevel(nodeRoot, vLocsFailed, nodeFailed, task);

    // conversion result
    if (bSuccess && vLocsFailed.isEmpty() && nodeFailed.get() == null)
    {
      task.getNotif().accept(100f, "Conversion complete");
      return true;
    }
    else
    {
      task.getNotif().fail("Conversion Failed. See details.");
      return false;
    }

  }// batchConvertNodes

  /**
   * @param sText
   * @param sTitle
   * @param fProgress
   * @return
   */
  @NotNull
  public static IRvNotification createNotif(@NotNull String sText,
      @NotNull String sTitle,
      @Nullable Float fProgress)
  {
    RvAppState as = RvAppState.getCurrent();
    if (as == null)
    {
      ConsoleNotification notif = new ConsoleNotification(false, sTitle, sText);
      if (fProgress != null)
      {
        notif.setPercent(fProgress);
      }
      return notif;
    }
    else
    {
      RvNotificationsManager notifMan = as.getNotificationManager();
      IRvNotification notif;
      if (fProgress == null)
      {
        notif = notifMan.createAndAddNotification(sText);
      }
      else
      {
        notif = notifMan.createAndAddNotification(sText, fProgress);
      }
      notifMan.addNotification(notif);
      notif.setTitle(sTitle);
      notif.hover();
      return notif;
    }
  }

  /**
   * @param nodeRoot in: structure root to convert
   * @param vLocsFailed out: locators failed in the batch convert procedure
   * @param nodeFailed out: node that failed in the conversion procedure
   * @return success
   */
  public boolean convertBatchLevel(RvSiteStructureNode nodeRoot,
      List<RvLocator> vLocsFailed,
      AtomicReference<RvSiteStructureNode> nodeFailed, @NotNull RvTask task)
  {
    // Once any level has failed, every later call returns at once. Only this shared reference is
    // checked; the children's return values are not.
    if (nodeFailed.get() != null) return false;

    task.step(new RvNonTranslation("Converting level " + nodeRoot.name()));
    // A level is converted and saved before its children. Its own POVs are converted after all of
    // its descendants.
    if (!nodeRoot.convertToRaw(task))
    {
      nodeFailed.set(nodeRoot);
      return false;
    }
    // save level data
    nodeRoot.save();
    nodeRoot.forAllChildren(nodeChild -> convertBatchLevel(nodeChild, vLocsFailed,
        nodeFailed, task), false);

    int numPOVs = nodeRoot.getNumPOVNodes();
    task.getNotif().setTitle("Converting " + numPOVs + " station(s) for " +
        nodeRoot.name());
    RvProgressMulti progBatch = task.getProg();
    if (numPOVs > 0)
    {
      // The per-level POV progress replaces the previous one on the shared batch progress.
      RvProgressMulti progLocs = new RvProgressMulti(progBatch.getSubRange(), numPOVs);
      progBatch.setProg(progLocs);
    }
    nodeRoot.forAllPOVNodes(povNode ->
    {
      if (povNode instanceof RvEditableSiteStructurePov editme)
      {
        convertPOV(vLocsFailed, task, editme);
        IRvProgress progPOVs = progBatch.getSubProg();
        if (progPOVs != null)
        {
          progPOVs.step(null);
        }
        return true;
      }
      return false;
    });

    return true;// succeeded so continue to next level
  }// convertBatchLevel

  /**
   * @param vLocsFailed
   * @param task
   * @param povNode
   * @return
   * @implSpec Method always returns true to notify callers that there is no reason to
   *           stop conversion
   */
  public boolean convertPOV(@NotNull List<RvLocator> vLocsFailed,
      @NotNull RvTask task, @NotNull RvEditableSiteStructurePov povNode)
  {
    RvLocator loc = povNode.locator();
    try
    {
      // Non-convertable POVs count as success. Failures, whether thrown or returned, are
      // collected, and conversion continues.
      if (!povNode.isConvertable() || povNode.convertPOV(task))
      {
        return true;
      }
    }
    catch (Exception e)
    {
      Rvlog.logger.error(Rvlog.toString(e));
    }
    vLocsFailed.add(loc);
    return true;

  }// convertPOV

  /**
   * Batch publish the entire structure
   * 
   * @param task
   * @return
   */
  public boolean batchPublishNodes(@NotNull RvTask task)
  {
    return batchPublishNodes(task, getRoot());
  }

  /**
   * Batch publish the structure below the given node
   * 
   * @param task
   * @param nodeRoot
   * @return
   */
  public boolean batchPublishNodes(@NotNull RvTask task,
      RvSiteStructureNode nodeRoot)
  {
    // setup up progress to match list of POVs to publish and drive task
    int numPOVs = nodeRoot.getNumPOVNodesRecursive();
    RvProgress progPOVs = new RvProgress(numPOVs);

    ProgressRange[] progPiecewise = new ProgressRange[]
    { new ProgressRange(0, 5),
        new ProgressRange(5, 100, progPOVs) };

    IRvNotifProgress notif = task.getNotif();

    // rv task gives an update here, this goes to rv task's progress indicator
    BiConsumer<Float, RvTranslation> cb = (fProg, trDesc) ->
        notif.accept(fProg, trDesc == null ? null : trDesc.toString());

    // here we create a multi progress based on what the RvTask will be waiting on to
    // be incremented
    RvProgressMulti progPub = new RvProgressMulti(progPiecewise, cb);
    progPub.step(new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH"));

    // perform recursive publish
    List<RvLocator> vLocsFailed = new ArrayList<>();
    AtomicReference<RvSiteStructureNode> nodeFailed = new AtomicReference<>();
    nodeRoot.forAllChildrenRecursive(node ->
    {
      publishNode(notif, node, progPOVs, vLocsFailed, nodeFailed);
    });

    // publication result
    if (vLocsFailed.isEmpty())
    {
      notif.accept(100f, "Publishing succeeded! Restart MySurvey to finalize as"
          + " read-only.");
      return true;
    }
    StringBuilder sb = new StringBuilder("The following failed to publish:");
    if (nodeFailed.get() != null)
    {
      sb.append("\n  Level: " + nodeFailed.get().name());
    }
    for (RvLocator loc : vLocsFailed)
    {
      sb.append("\n  POV: " + loc.name());
    }
    notif.fail(sb.toString());
    return false;
  }

  /**
   * @param node current {@link RvSiteStructureNode} to publish
   * @param progPOVs out: task reporter
   * @param vLocsFailed out: failures
   * @return false if this level or a previous one failed
   */
  protected boolean publishNode(IRvNotifProgress notif,
      RvSiteStructureNode node,
      RvProgress progPOVs,
      List<RvLocator> vLocsFailed,
      AtomicReference<RvSiteStructureNode> nodeFailed)
  {
    // bail on first failed level
    if (nodeFailed.get() != null) return false;

    // publish the level first
    if (!node.isIncomplete() && node.publish(notif))
    {
      // save local user data
      node.save();

      // publish all POVs of the level
      node.forAllPOVNodes(povNode ->
      {
        progPOVs.step(new RvNonTranslation(String.format(
            "Publishing POV %d/%d ...",
            progPOVs.getStep() + 1,
            progPOVs.getNumSteps())));
        return publishPOV(notif, povNode, vLocsFailed);
      });
    }
    else
    {
      // An incomplete level or a failed publish stops all later levels, and its POVs are not
      // published.
      nodeFailed.set(node);
      return false;
    }
    return true;
  }// publishNode

  /**
   * @param povNode
   * @param vLocsFailed
   * @return
   * @implSpec Always returns true so that the publication procedure goes on
   */
  protected boolean publishPOV(IRvNotifProgress notif,
      final RvSiteStructurePov povNode, List<RvLocator> vLocsFailed)
  {
    RvLocator loc = povNode.locator();
    if (loc.isVirtual())
    {
      notif.addInfo("Virtual locator: " + loc.name());
    }
    // Per the message below, convertable locators are incomplete or external ones. They are
    // recorded as failures, but the loop continues.
    if (loc.isConvertable())
    {
      notif.addError("Publishing an incomplete/external locator: " + loc.name());
      vLocsFailed.add(loc);
    }
    else
    {
      if (!povNode.isPublished())
      {
        // The station map is saved only if the status change succeeded.
        if (setStatus(povNode, RvSiteStructurePov.PublicationStatus.PUBLISHED, notif))
        {
          // save station map now that its new status has been changed
          povNode.save();
        }
      }
      else
      {
        notif.addInfo("Skipping already published locator: " + loc.name());
      }
    }
    return true;
  }

  /**
   * @param povNode
   * @param eStatusDest may be null
   * @param notif for logging and progress visibility
   * @return
   */
  protected static boolean setStatus(RvSiteStructurePov povNode,
      @Nullable RvSiteStructurePov.PublicationStatus eStatusDest, @Nullable IRvNotifProgress notif)
  {
    if (povNode == null) return false;
    // a station open in a view is copied instead of migrated
    boolean bCopy = isOpenInView(povNode.locator());

    if (bCopy)
    {
      String sWarn = String.format(
          "Station '%s' cannot be migrated while it is currently being viewed.%n" +
              "A copy will be made instead.",
          povNode.getName());
      Rvlog.logger.warn(sWarn);
      if (notif != null)
      {
        notif.addWarning(sWarn);
      }
    }
    return povNode.setStatus(eStatusDest, true, bCopy, notif);
  }

  /**
   * @param loc
   * @return
   */
  public static @Nullable boolean isOpenInView(@Nullable RvLocator loc)
  {
    if (getOpenView(loc) != null)
    {
      return true;
    }
    return false;
  }

  /**
   * @param loc
   * @return the point of view panel showing this locator, or null
   */
  public static RvPanel getOpenView(@Nullable RvLocator loc)
  {
    RvAppState as = RvAppState.getCurrent();
    if (as == null || loc == null) return null;
    for (RvPanel panel : as.panels())
    {
      if (panel instanceof RvPanelPointOfView pov && loc.equals(pov.locator()))
      {
        return panel;
      }
    }
    return null;
  }

  /**
   * @param iLocID
   * @return
   */
  public RvPovItem getPovItem(int iLocID)
  {
    // Only valid non-UHD locators have entries in this map.
    RvSiteStructurePov nodePOV = this.m_mapPovNodesByID.get(iLocID);
    return nodePOV == null ? null : nodePOV.getPovItem();
  }

  public RvSiteStructureNode getOrCreateLevelNode(String level)
  {
    RvSiteStructureNode node = getNodeByName(level);
    if (node == null)
    {
      RvMapGeoRef geoRef = new RvMapGeoRef();
      node = createSiteStructureNode(true, "New Level", geoRef);
      node.setName(level);
      this.addNode(node);
      // compile(true) rebuilds all maps and fires a structure event each time a level is created.
      compile(true);
    }
    return node;
  }// getOrCreateLevelNode

  /**
   * @param notif
   */
  public void moveLocators(@NotNull IRvNotifProgress notif) throws IOException
  {
    RvProject proj = this.getProject();
    m_operationalRoot.forAllPOVNodesRecursive(nodePov ->
    {
      RvLocator loc = nodePov.locator();
      if (loc != null)
      {
        nodePov.moveLocator(notif);
      }
      return true;
    });

    // rewrite the local files
    proj.saveSiteStructureFile(false, notif);
    proj.setDateModified(new Date());
    proj.saveLaunchFile();
    proj.saveLocIdList();
  }// moveLocators

}
