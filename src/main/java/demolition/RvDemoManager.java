/*
 * Keeps the list of demolition campaigns, one of them active, and drives GPU demolition of survey
 * stations for the containers of that active campaign. Campaigns are loaded lazily from a binary
 * file in the project's demolition folder (hydration). Campaign and container events are broadcast
 * to listeners, and each broadcast that reaches listeners rewrites that linked file. The active
 * campaign's projection type, unless overridden, picks which stored draw parameters go to the GPU,
 * alongside station positions and a depth-buffer quality table. Container edits dirty nearby
 * locators and redraw views when auto preview is on; virtual stations, batches of them and station
 * export share the same override and busy state.
 */
package demolition;

import algo.IRvRegion;
import algo.IRvVolume;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;

import io.LocSourceType;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.workorder.SourceType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FilenameUtils;

import pov.RvLocator;
import pov.panoramic.ErrorCodes;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;

import preferences.Translation;

import resource.IOwner;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvDemoCampaignStructure;
import lorranix.RvDemoRegionStructure;
import lorranix.RvGPUVolListManager;
import lorranix.RvVolListManager;

/**
 * Single instance reached through getInstance, which activates it on first use. setActiveCampaign
 * hands the active campaign's containers to the inherited container list.
 */
public class RvDemoManager extends RvGPUVolListManager {
	/**
	 * Status of a container within a campaign. Each label is translated once, when the enum class
	 * is initialised, so later calls to getName return that stored text.
	 */
	public enum DEMO_STATUS { NONE("DemoCampaignDialog.none")
							, SIMULATED("DemoCampaignDialog.simulated")
							, PLANNED("DemoCampaignDialog.planned")
							, AS_IS("DemoCampaignDialog.asIs");

		private String m_sName;

		DEMO_STATUS(String sKey) {
			m_sName = RvTranslation.getString(sKey);
		}

		public String getName() {
			return m_sName;
		}
	};

	/**
	 * Four floats per station quad in the station buffer: x, y, z and a zero pad, as written by
	 * createStationPositions.
	 */
	private static int FLOATS_PER_STATION = 4;

	/**
	 * Standalone files embed their regions ("complete" format), while linked files carry no
	 * regions and are read with a null item list ("light" format).
	 */
	public static final IRvFileExt.RvFileExt EXT_STANDALONE = new IRvFileExt.RvFileExt("msd");
	public static final IRvFileExt.RvFileExt EXT_LINKED = new IRvFileExt.RvFileExt("cmp");
	public static final String LINKED_FILE_NAME = "linkedCamps." + EXT_LINKED.getExt();
	public static final String HEAVY_FILE_NAME = "DemoCamps." + EXT_STANDALONE.getExt();

	/**
	 * Version id handed to every region reader and writer of the standalone format.
	 */
	public static final String MYSURVEY_FILE_VERSION = "v1.1";

	/**
	 * One struct of ST_DRAW_PARAMS bytes, created once and overwritten by each upload, so the GPU
	 * holds only the parameters of the last uploaded projection type.
	 */
	private RvBuffer<ByteBuffer> m_rvbDrawParams;

	// buffers on GPU
	private RvBuffer<FloatBuffer> m_rvbStationList;
	/**
	 * One row per depth buffer version with one byte per point quality; see createDBQualityStruct.
	 */
	private RvBuffer<ByteBuffer> m_rvbDBQuality;

	private static final int ST_DRAW_PARAMS = 28; // sizeof(DrawParams)

	private static final String IMAGE_SLICES_DIR = "IMG";

	protected boolean m_bAutoPreview = false;
	/**
	 * Latest demolition progress notification, set by createDemoProgressNotif and finished by
	 * onTaskCompleted or on failure.
	 */
	private IRvNotifProgress m_progressBarNotif;
	/**
	 * Folder chosen in the last station export, offered as the starting folder of the next one.
	 */
	private static File s_lastExportPath;

	/**
	 * When set, it replaces the active campaign's projection type in getActiveCampProjType; null
	 * means no override.
	 */
	@NotNull private OctreeProjectionType m_projectionTypeOverride = null;

	private RvClippingManager m_hManClipping;

	private List<RvDemoCampaign> m_vCamps = new ArrayList<RvDemoCampaign>();
	/**
	 * Index into m_vCamps; -1 means none is active, and getActiveCampaign treats any out-of-range
	 * value the same way.
	 */
	private int m_iActiveCampaign = -1;
	/**
	 * Set once a site that needs locators has none; from then on, duplicate locator IDs are no
	 * longer logged.
	 */
	public static boolean s_bDuplicatesDetected = false;
	private static boolean s_bEnabled = false;

	/**
	 * Parameters come from the current configuration, keyed by projection type;
	 * uploadOCLDrawParams handles a null result by storing a default first.
	 */
	public RvOCLDrawParams getDrawParams(OctreeProjectionType type) {
		return RvConfiguration.getcurrent().getDrawParams(type);
	}
	public RvOCLDrawParams getDrawParams() {
		return getDrawParams(getActiveCampProjType());
	}
	public boolean isAutoPreview() {
		return m_bAutoPreview;
	}
	public void setAutoPreview(boolean bAutoPreview) {
		m_bAutoPreview = bAutoPreview;
	}
	public RvBuffer<FloatBuffer> getStationList() {
		return m_rvbStationList;
	}
	public RvBuffer<ByteBuffer> getDrawParamBuff() {
		return m_rvbDrawParams;
	}
	public RvBuffer<ByteBuffer> getDBQuality() {
		return m_rvbDBQuality;
	}
	public int getActiveCampaignIndex() {
		return m_iActiveCampaign;
	}
	public List<RvDemoCampaign> getCampaigns() {
		return m_vCamps;
	}
	/**
	 * Returns null rather than throwing for an out-of-range index.
	 */
	public RvDemoCampaign getCampaign(int index) {
		return ((index >= 0 && index < m_vCamps.size()) ? m_vCamps.get(index) : null);
	}
	/**
	 * Returns null whenever the demolition edit feature is unavailable. Otherwise a valid index is
	 * used directly; failing that, campaigns are hydrated from disk (which sets the active index)
	 * and the index is checked once more.
	 */
	@Nullable
	public RvDemoCampaign getActiveCampaign() {
		if (!Feature.DEMOL_EDIT.isAvailable())
			return null;

		if (hasValidActive())
			return getActiveCampaignDirect();

		// the active campaign is not defined or is invalid

		// we may not have loaded the campaigns form disk yet, OR/AND valid campaign index
		if (!hydrate() || !isHydrated()) {
			Rvlog.logger.warn("Cannot obtain active campaign, hydration failed!");
			return null;
		}

		if (hasValidActive())
			return getActiveCampaignDirect();

		// hydration must have gotten a valid campaign, but the index is invalid
		Rvlog.logger.warn("Cannot obtain active campaign!");
		return null;
	}
	/**
	 * Unchecked: callers must first confirm hasValidActive, or ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	private RvDemoCampaign getActiveCampaignDirect() {
		return getCampaigns().get(m_iActiveCampaign);
	}

	public boolean hasCampaign() {
		return !getCampaigns().isEmpty();
	}
	public boolean hasValidActive() {
		// valid if...
		if (m_iActiveCampaign >= 0 // active campaign index is not negative
		 && m_iActiveCampaign < getCampaigns().size()) // AND active campaign index is less than number of campaigns
		 	return true;
		return false; // otherwise the campaign is invalid!
	}
	/**
	 * DESIGN is the fallback when no campaign is active.
	 */
	public RvDemoCampaign.DEMO_CAMP_STAGE getActiveStage() {
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if (activeCampaign != null)
			return activeCampaign.getStage();

		return RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN;
	}
	/**
	 * Precedence is override, then DISABLED when the feature is unavailable, then the active
	 * campaign's type, then DISABLED. Reading the active campaign may hydrate campaigns from disk
	 * as a side effect.
	 */
	public OctreeProjectionType getActiveCampProjType() {
		if (m_projectionTypeOverride != null)
			return m_projectionTypeOverride;

		if (!Feature.DEMOL_EDIT.isAvailable())
			return OctreeProjectionType.DISABLED;

		RvDemoCampaign activeCampaign = getActiveCampaign();
		if (activeCampaign != null)
			return activeCampaign.getProjType();

		return OctreeProjectionType.DISABLED;
	}
	public OctreeProjectionType getProjectionTypeOverride() {
		return m_projectionTypeOverride;
	}
	/**
	 * Null is refused, so the override can only be cleared through clearProjectionOverride.
	 */
	public void setProjectionTypeOverride(OctreeProjectionType type) {
		if (type == null) {
			Rvlog.logger.error("Cannot set null projection type!");
			return;
		}
		m_projectionTypeOverride = type;
	}
	public void clearProjectionOverride() {
		m_projectionTypeOverride = null;
	}
	public boolean inDesignStage() {// uses active campaign
		if (getActiveStage() == RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN)
			return true;
		return false;
	}

	/**
	 * Holder class: class initialisation builds the instance when InstanceFactory is first
	 * touched, and the JVM runs that initialisation only once even under concurrent calls.
	 */
	@NotNull
	private static class InstanceFactory
	{
		// created first time through getInstance()
		private static RvDemoManager manager = new RvDemoManager();
	}

	/**
	 * Package-private, so code outside the package reaches the instance only through getInstance.
	 */
	RvDemoManager() {
	}

	/**
	 * Any status other than UNACTIVATED returns true at once. Clipping manager and granularity are
	 * set before hydrate; hydrate may fail quietly when no project is loaded yet, and
	 * getActiveCampaign retries it later. A missing or unready GPU manager marks FAILED; otherwise
	 * createDeviceBuffers sets READY or FAILED.
	 */
	@Override
	public synchronized boolean activate() {
		if (getStatus() != RvVolListManager.STATUS.UNACTIVATED)
			return true;

		super.activate();

		m_hManClipping = RvOctreeContext.getDefaultClippingMan();

		setGranularity(0.002f, 1.0f, false);

		hydrate();

		// ensure the above workflow was successful leading to a READY state
		if (m_hGPUManager == null || !m_hGPUManager.isReady()) {
			m_status = RvVolListManager.STATUS.FAILED;
			return false;
		}

		return createDeviceBuffers();
	}

	/**
	 * Creates the region structure on the first call and returns the same one afterwards.
	 */
	@Override
	public RvDemoRegionStructure createStructure() {
		if (m_structure == null)
			m_structure = new RvDemoRegionStructure(this);
		return (RvDemoRegionStructure) getStructure();
	}
	/**
	 * Replaces the list with one translated default campaign and activates it without writing the
	 * linked file.
	 */
	private void useDefaultCampaign() {
		m_vCamps = new ArrayList<RvDemoCampaign>();
		m_vCamps.add(new RvDemoCampaign(RvTranslation.getString("RvDemoManager.default")));
		setActiveCampaign(0, false, true);
	}
	/**
	 * Reads the linked file from the project's demolition folder; a missing file falls back to the
	 * default campaign inside loadCampaigns.
	 */
	private boolean loadLinkedCampaigns() {
		Path path = getCampaignSaveFile(getCampaignSavePath(), true);
		if (path == null)
			return false;
		return loadCampaigns(true, path.toFile());
	}
	/**
	 * Hydrated simply means the campaign list is non-empty.
	 */
	public boolean isHydrated() {
		return !m_vCamps.isEmpty();
	}
	/**
	 * Needs a loaded main project, because standalone regions are added to its data; otherwise it
	 * returns false and changes nothing.
	 */
	public boolean hydrate() {
		if (isHydrated())
			return true;

		if (!Feature.DEMOL_EDIT.isAvailable())
			return false;

		RvProject projMain = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		if (projMain == null || !projMain.isLoaded())
		{
			Rvlog.logger.error("Demolition Campaigns cannot be loaded until DE is hydrated!");
			return false;
		}

		return loadLinkedCampaigns();
	}
	/**
	 * File layout, each count read as one byte: a linked flag (1 = linked), then for standalone
	 * files a region count and the regions, then the campaign count and campaigns, then the active
	 * index. With bInit the current list is replaced and the stored index activated; otherwise the
	 * campaigns are merged as an import. Any exception shows a dialog offering to rename the file
	 * to a backup, and leaves at least the default campaign.
	 */
	private boolean loadCampaigns(boolean bInit, File fileImport) {
		RvProject projMain = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		if (projMain == null || !projMain.isLoaded())
		{
			Rvlog.logger.error("Demolition Campaigns cannot be loaded until DE is hydrated!");
			return false;
		}

		if (fileImport == null)
		{
			Rvlog.logger.error("No file specified to load campaign!");
			return false;
		}

		// a missing file is only an error when importing; on initialization the default campaign is used
		if (!fileImport.exists())
		{
			if (!bInit) {
				Rvlog.logger.error("Cannot load missing demolition campaign file: " + fileImport);
				return false;
			}

			useDefaultCampaign();
			return true;
		}

		// Clearing before reading means a failed initial load ends on the default campaign through
		// the catch block.
		if (bInit)
			m_vCamps.clear();
		int iActive = 0;
		List<RvDemoCampaign> listCamps = null;

		try(DataInputStream is = new DataInputStream(new FileInputStream(fileImport)))
		{
			// read() returns -1 at end of stream, so an empty file reads as standalone and then
			// fails the region count check below.
			boolean bLinked = is.read() == 1;
			List<RvDEItem> listItems = null;
			String format = bLinked ? "light" : "complete";
			if (!bLinked) {
				int numRegions = is.read();
				if (numRegions < 0)
					throw new IOException("File appears to be empty!");

				listItems = new ArrayList<RvDEItem>(numRegions);
				// Standalone regions go into a new top group named after the file's base name,
				// e.g. "DemoCamps" for DemoCamps.msd, and are stored in the project database.
				boolean bStoreInDB = true;
				RvGroupStructureNode gsnDemoImport = projMain.getDE().addNewTopGroup(FilenameUtils.getBaseName(fileImport.getName()), bStoreInDB);
				for (int i = 0; i < numRegions; i++)
				{
					RvDEItem item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(is, projMain, MYSURVEY_FILE_VERSION, format, null);
					projMain.getDE().processAddItem(item, gsnDemoImport, new RvElementStatusFlag(false,false,false), bStoreInDB, -1, null);
					listItems.add(item);
				}
				// One structure event covers the whole import, fired on the group's parent after
				// every region was added.
				projMain.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnDemoImport.parent(), false, null);
			}

			int numCamps = is.read();
			listCamps = new ArrayList<RvDemoCampaign>(numCamps);
			for (int i = 0; i < numCamps; i++)
			{
				// Each campaign reader receives the items just read, in file order; for linked
				// files that list is null.
				RvDemoCampaign camp = new RvDemoCampaign(is, listItems);
				listCamps.add(camp);
			}

			iActive = is.read();

			if (bInit) {
				m_iActiveCampaign = -1; // invalid, since we are going to post an event to create containers, but if we don't it will error out with the wrong index
				m_vCamps.addAll(listCamps);
				// An out-of-range stored index leaves m_iActiveCampaign at -1, so the next
				// getActiveCampaign finds the list hydrated but no valid index, and returns null.
				if (iActive >= 0 && iActive < listCamps.size())
					setActiveCampaign(iActive, false, false);
				else
					Rvlog.logger.error("Loaded active campaign ID (" + iActive + ") is out of bounds: " + listCamps.size());
			}
			else
				mergeImported(listCamps);
		}
		catch (Exception e)
		{
			String sMess = RvTranslation.getString("RvDemoCampaign.demoCampLoadFail", fileImport.toString());
			Rvlog.logger.warn(sMess);
			Rvlog.logger.error(Rvlog.toString(e));

			int res = JOptionPane.showOptionDialog(null, sMess, RvTranslation.getString("RvDemoCampaign.demoCampLoadFail.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
			// Yes renames the unreadable file to a backup, replacing any earlier one, so the next
			// initial load finds no file and starts from the default campaign.
			if (res == JOptionPane.YES_OPTION)
			{
				File fileBak = new File(fileImport.toString() + RvUtilFormat.EXT_BAK.getDotExt());
				if (fileBak.exists())
					fileBak.delete();
				fileImport.renameTo(fileBak);
			}

			if (m_vCamps.isEmpty())
				useDefaultCampaign();

			return false;
		}

		return true;
	}
	/**
	 * Example: importing [A, B] into [A, C] gives the conflict pairs [A(imported), A(existing)],
	 * and the dialog lists "A". No adds both imported campaigns as new entries; Yes appends the
	 * imported A's containers to the existing A and broadcasts them as added containers.
	 */
	private void mergeImported(List<RvDemoCampaign> listCamps) {
		// imported campaigns whose names match existing ones can either be added as separate campaigns,
		// or have their containers merged into the existing campaign of the same name
		List<RvDemoCampaign> listConflict = intersection(listCamps, m_vCamps);
		if (RvUtil.isNullOrEmpty(listConflict)) {
			addAll(listCamps);
			return;
		}

		StringBuilder strList = new StringBuilder(100);
		// Steps by two so that only the imported member of each pair is named.
		for (int i = 0; i < listConflict.size(); i+=2)
			strList.append("\n" + listConflict.get(i).getName());

		int res = JOptionPane.showOptionDialog(null, RvTranslation.getString("RvDemoManager.theFollowingImportedCampaignsHave") + strList.toString() + RvTranslation.getString("RvDemoManager.wouldYouLikeToAdd"),
				RvTranslation.getString("RvDemoManager.mergeCampaigns"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (res == JOptionPane.NO_OPTION) {
			addAll(listCamps);
			return;
		}
		// else...

		List<RegionContainer> listConts = new ArrayList<RegionContainer>();
		// Even positions hold imported campaigns, odd positions hold their existing namesakes.
		for (int i = 0; i < listConflict.size(); i+=2)
		{
			RvDemoCampaign campSource = listConflict.get(i);
			RvDemoCampaign campDest = listConflict.get(i+1);
			listConts.addAll(campSource.getContainers());
			campDest.getContainers().addAll(campSource.getContainers());
		}
		RvDemoManager.getInstance().fireEventVolumesOp(listConts, RvVolListManager.CONTAINER_OP.ADD);
	}
	/**
	 * Removes duplicates using the list's equals check and keeps the order in which regions were
	 * first seen.
	 */
	public static List<IRvRegion> getUniqueRegions(List<RegionContainer> listConts) {
		List<IRvRegion> listRegions = new ArrayList<IRvRegion>();
		for (RegionContainer cont : listConts)
			if (!listRegions.contains(cont.getRegion()))
				listRegions.add(cont.getRegion());
		return listRegions;
	}
	/**
	 * Containers are broadcast as added before the campaigns are; each broadcast rewrites the
	 * linked file when it has listeners.
	 */
	private void addAll(List<RvDemoCampaign> listCamps) {
		List<RegionContainer> listConts = new ArrayList<RegionContainer>();
		for (RvDemoCampaign camp : listCamps)
			listConts.addAll(camp.getContainers());

		m_vCamps.addAll(listCamps);

		fireEventVolumesOp(listConts, RvVolListManager.CONTAINER_OP.ADD);
		fireEventCampaignsAdded(listCamps);
	}
	/** pairs (from list1, first same-named from list2) stored consecutively */
	private List<RvDemoCampaign> intersection(List<RvDemoCampaign> list1, List<RvDemoCampaign> list2) {
		// Example: list1 [A1, A2] (both named A) and list2 [A] give [A1, A, A2, A], since each
		// entry of list1 pairs with its first match and one existing campaign may appear in
		// several pairs.
		List<RvDemoCampaign> list = new ArrayList<RvDemoCampaign>();

		for (RvDemoCampaign t1 : list1)
		for (RvDemoCampaign t2 : list2) {
			if (t1.getName().equals(t2.getName())) {
				list.add(t1);
				list.add(t2);
				break;
			}
		}

		return list;
	}
	/**
	 * Writes the light format, which stores no regions, to the linked file in the project's
	 * demolition folder.
	 */
	public boolean saveLinkedCampaigns() {
		return saveCampaigns(true, getCampaignSaveFile(getCampaignSavePath(), true).toFile());
	}
	/**
	 * Writes the complete format, regions included, as DemoCamps.msd under the given folder.
	 */
	public boolean saveStandaloneCampaigns(Path pathParent) {
		return saveCampaigns(false, getCampaignSaveFile(pathParent, false).toFile());
	}
	/**
	 * Writes the layout that loadCampaigns reads, with every count and the active index written as
	 * a single byte via write(int). For the complete format, the region list from getRegionList is
	 * written first and then handed to each campaign writer, matching the item list the reader
	 * passes to each campaign.
	 */
	private boolean saveCampaigns(boolean bLinked, File fileExport) {
		if (fileExport == null)
		{
			Rvlog.logger.error("Null file list specified to load campaign!");
			return false;
		}
		// Parent folders are created first; a failure is shown to the user as well as logged.
		if (!RvUtilFile.ensurePathToFileExists(fileExport))
		{
			String sError = "Unable to create file at:\n" + fileExport;
			Rvlog.logger.error(sError);
			JOptionPane.showMessageDialog(null, sError, "Saving demolition campaign", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		String format = bLinked ? "light" : "complete";
		List<IRvRegion> listItems = null;

		try (DataOutputStream os = new DataOutputStream(new FileOutputStream(fileExport)))
		{
			os.write(bLinked ? 1 : 0);

			if (!bLinked) {
				listItems = getRegionList();
				int numRegions = listItems.size();
				os.write(numRegions);
				for (int i = 0; i < numRegions; i++) {
					IRvRegion region = listItems.get(i);
					RvDEItem item = (RvDEItem)region;
					WriteBinaryParameters params = new WriteBinaryParameters().setDataOut(os).setVersionId(MYSURVEY_FILE_VERSION).setFormat(format).setCopyAttachedData(false).setOutputDirectory(null).setMapGroupIds(null);
					item.writeBinary(params);
				}
			}

			os.write(m_vCamps.size());
			for (int i = 0; i < m_vCamps.size(); i++)
				m_vCamps.get(i).writeBinary(os, listItems);

			os.write(m_iActiveCampaign);
		} catch (Exception e) {
			Rvlog.logger.error("Saving Campaign failed.");
		}
		return true;
	}
	public boolean importCampaigns(File fileImport) {
		return importCampaigns(RvUtil.listOf(fileImport));
	}
	/**
	 * Files are loaded one by one; the first failing file stops the loop with false, and files
	 * loaded before it stay imported.
	 */
	public boolean importCampaigns(Collection<File> filesImport) {
		if (filesImport == null)
		{
			Rvlog.logger.error("Null file list specified to load campaign!");
			return false;
		}

		for (File file : filesImport)
		{
			if (!loadCampaigns(false, file))
				return false;
		}

		fireEventCampaignsModified(new ArrayList<RvDemoCampaign>(), true);
		return true;
	}
	public boolean exportCampaigns(File fileExport) {
		return saveCampaigns(false, fileExport);
	}
	/**
	 * A null folder yields RvUtilFile.PATH_EMPTY instead of a file inside it.
	 */
	private Path getCampaignSaveFile(Path dirParent, boolean bLinked) {
		return (dirParent == null ? RvUtilFile.PATH_EMPTY : dirParent.resolve(bLinked ? LINKED_FILE_NAME : HEAVY_FILE_NAME));
	}

	/**
	 * Only the active campaign goes through the superclass, which owns the current container list;
	 * other campaigns just drop their matching containers. The result is the superclass result for
	 * the active campaign, or false when none is active.
	 */
	@Override
	public boolean removeAllRegions(List<? extends IRvRegion> vRegions)
	{
		boolean bRes = false;
		RvDemoCampaign campActive = getActiveCampaign();
		for (RvDemoCampaign camp : getCampaigns()) {
			if (campActive == camp)
				bRes = super.removeAllRegions(vRegions);
			else {
				for (IRvRegion item : vRegions) {
					RegionContainer cont = camp.findContainer(item);
					if (cont != null)
						camp.getContainers().remove(cont);
				}
			}
		}
		return bRes;
	}

	/**
	 * Site-mode projects are treated like no project when the demolition folder is built from the
	 * project's data path.
	 */
	public Path getCampaignSavePath() {
		RvProject proj = RvSelectionManager.getActiveProject();
		if (proj == null || proj.isSiteMode())
			proj = null;
		return RvUtilFile.getPath(IRvProject.getProjectPathDE(proj), RvDemolisher.PATCH_SUBDIR.toString());
	}

	// public interface ----------------------------------------------------------------------------------------------

	// for use with the OpenCL kernel
	@Override
	protected boolean createDeviceBuffers() {
		boolean bSuccess = super.createDeviceBuffers();

		// The parameter buffers are built even when the superclass failed, because that call is
		// evaluated before the && with its result.
		bSuccess = (createDefaultOCLParamBuffs() == ErrorCodes.SUCCESS) && bSuccess;

		m_status = bSuccess ? RvVolListManager.STATUS.READY : RvVolListManager.STATUS.FAILED;
		return bSuccess;
	}

	/** Uploads the station positions to the GPU as contiguous float quads indexed by locator ID. */
	public boolean createStationPositions(RvPointCloudOctree octree, RvLocator locDest, int iStationID) {
		if (!m_hGPUManager.isReady())
			return false;

		// create vector of station positions
		RvSiteStructure ss = octree.getProject().getSiteStructure();
		Set<RvLocator> vLocsInSS = RvProjectManager.getLocators(false, ss);

		int maxLocId = -1;
		for (RvLocator loc : vLocsInSS)
			if (maxLocId < loc.id()) maxLocId = loc.id();

		// The array index is the locator id: ids 0, 2 and 5 give six slots, with slots 1, 3 and 4
		// left null. Without locators the array still has one slot.
		Points.Point3f[] stationPositions = new Points.Point3f[Math.max(1, maxLocId + 1)];

		int iDuplicatesFound = 0;
		for (RvLocator loc : vLocsInSS)
		{
			if (!loc.hasValidID())
				continue;

			// A second locator with an id already used keeps the first one's position and is
			// counted as a duplicate.
			if (stationPositions[loc.id()] != null)
			{
				if (!s_bDuplicatesDetected)
					Rvlog.logger.error("createStationPositions() duplicate locator ID found! " + loc.id());
				++iDuplicatesFound;
				continue;
			}
			stationPositions[loc.id()] = new Points.Point3f(loc.position());
		}
		if (!s_bDuplicatesDetected && iDuplicatesFound > 0)
			Rvlog.logger.error("Found " + iDuplicatesFound + " duplicate locators, demolition will ignore angular tolerance.");

		final int FLOATS_PER_LOC = 4;
		try {
			// The previous station buffer is released before a new one is allocated.
			m_rvbStationList = releaseBuffer(m_rvbStationList);

			boolean bHasLocators = maxLocId > 0;
			boolean bNeedsLocators = octree.getSourceType() == SourceType.SourceTypeImport.LOCATORS || octree.getSourceType() == SourceType.SourceTypeImport.UNDEFINED;

			if (!s_bDuplicatesDetected && !bHasLocators && bNeedsLocators)
				s_bDuplicatesDetected = true;

			// With maxLocId above zero and no duplicates, the buffer has one quad per slot (six in
			// the example above). Otherwise a single quad is allocated and only slot 0 is
			// uploaded, the case the log above ties to ignoring the angular tolerance.
			m_rvbStationList = m_hGPUManager.createFloatBuffer(bHasLocators && iDuplicatesFound == 0 ? stationPositions.length : 1, CLType.CL_FLOAT, FLOATS_PER_LOC, CLMemory.Mem.READ_ONLY);
		} catch (Exception ex) {
			Rvlog.logger.error("createStationPositions() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}

		FloatBuffer buffStations = m_rvbStationList.getBuffer();
		// Fills one quad per allocated slot, writing zeros for empty slots; capacity divided by
		// four equals the slot count, or 1 in the single-quad case.
		for (int i = 0; i < buffStations.capacity() / FLOATS_PER_LOC; ++i)
		{
			if (stationPositions[i] == null)
				buffStations.put(0.0f).put(0.0f).put(0.0f).put(0.0f);
			else
				buffStations.put(stationPositions[i].x).put(stationPositions[i].y).put(stationPositions[i].z).put(0.0f);
		}
		return m_hGPUManager.sendBuffer(m_rvbStationList, true);
	}
	/**
	 * The buffer size is divided by floats per station and by Float.BYTES, then reduced by one: a
	 * size of 96 gives 96 / 4 / 4 − 1 = 5. Returns 0 before any station buffer exists.
	 */
	public int getNumStations() {
		if (m_rvbStationList == null)
		{
			Rvlog.logger.error("Could not obtain the number of stations in the site for OCL.");
			return 0;
		}
		return (int)(m_rvbStationList.getSize() / FLOATS_PER_STATION / Float.BYTES) - 1;
	}

	/** @param bRefreshViews auto preview demolition against the current view when parameters are changed? */
	public boolean setOCLDrawParams(RvOCLDrawParams hParams, boolean bRefreshViews) {
		if (hParams == null)
			return false;

		// stores the parameters in the configuration
		RvConfiguration.getcurrent().setDrawParams(hParams);

		if (!uploadOCLDrawParams(hParams.m_type))
			return false;

		if (bRefreshViews && hParams.m_type == getInstance().getActiveCampProjType())
			refreshDrawParamViews();

		return true;
	}

	// uploads the draw parameters stored in the RvConfiguration to the GPU for demolition
	public boolean uploadOCLDrawParams(OctreeProjectionType type)
	{
		if (type == OctreeProjectionType.DISABLED) // has no params of its own: borrows them, as in getTouchRadius
			type = OctreeProjectionType.DEMO_HQ_FLATTEN;
		RvOCLDrawParams hDrawParams;
		// Without a configuration, a fresh default is uploaded and nothing is stored.
		if (RvConfiguration.getcurrent() == null)
			hDrawParams = new RvOCLDrawParams(type);
		else
			hDrawParams = getDrawParams(type);

		// A missing entry is filled through setOCLDrawParams, which stores the default and already
		// uploads it once; the fetch and upload below then repeat with the stored copy.
		if (hDrawParams == null) {
			Rvlog.logger.debug("uploadOCLDrawParams() creating default.");
			if (!setOCLDrawParams(new RvOCLDrawParams(type), false))
				return false;
			hDrawParams = getDrawParams(type); // now has the default
		}

		try {
			// The struct buffer is allocated once and reused for every projection type.
			if (m_rvbDrawParams == null)
				m_rvbDrawParams = m_hGPUManager.createStructBuffer(1, ST_DRAW_PARAMS, CLMemory.Mem.READ_ONLY);
		} catch (Exception ex) {
			Rvlog.logger.error("setDrawParams() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			release(); // TODO: should be able to do a releaseDeviceBuffers()
			return false;
		}

		ByteBuffer buff = m_rvbDrawParams.getBuffer();
		// rewind resets the position to 0, so each serialisation overwrites the same bytes instead
		// of continuing past the previous write.
		buff.rewind();
		hDrawParams.serialize(buff);
		return m_hGPUManager.sendBuffer(m_rvbDrawParams, true);
	}
	/**
	 * The virtual type's parameters are uploaded first; the quality table is only allocated while
	 * its field is null, i.e. once per device.
	 */
	private ErrorCodes createDefaultOCLParamBuffs() {
		if (!uploadOCLDrawParams(OctreeProjectionType.VIRTUAL))
			return ErrorCodes.CREATE_BUFFERS;

		// Loads a uniformly sized depth buffer quality object.
		try {
			if (m_rvbDBQuality == null)
				m_rvbDBQuality = createDBQualityStruct();
		} catch (Exception ex) {
			Rvlog.logger.error("createDrawParams() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			release(); // TODO: should be able to do a releaseDeviceBuffers()
			return ErrorCodes.CREATE_BUFFERS;
		}

		return ErrorCodes.SUCCESS;
	}
	/**
	 * One byte per (version, quality) pair, rows by version in enum order: with 3 versions and 4
	 * qualities the buffer is 12 bytes, and version v fills offsets 4v to 4v+3. Returns null when
	 * sending to the device fails.
	 */
	public RvBuffer<ByteBuffer> createDBQualityStruct() throws RvGPUManager.RVBuffException {
		int numVers = RvDepthBuffer.DepthBufferVersion.values().length;
		int ST_DB_POINT_QUALITY = RvDepthBuffer.DepthBufferPointQuality.values().length;
		RvBuffer<ByteBuffer> rvb = m_hGPUManager.createStructBuffer(numVers, ST_DB_POINT_QUALITY, CLMemory.Mem.READ_ONLY);
		ByteBuffer buff = rvb.getBuffer();
		try {
			for (int v = 0; v < numVers; v++) {
				RvDepthBuffer.DepthBufferVersion ver = RvDepthBuffer.DepthBufferVersion.values()[v];
				for (RvDepthBuffer.DepthBufferPointQuality val : RvDepthBuffer.DepthBufferPointQuality.values())
					buff.put((byte)val.getVal(ver));
			}
		} catch (Exception ex) {
			Rvlog.logger.error("createImageBuffer write failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			releaseBuffer(rvb);
		}
		if (!m_hGPUManager.sendBuffer(rvb, false))
			return null;
		return rvb;
	}


	/**
	 * Activates the singleton on a call that finds it UNACTIVATED; once activate has set READY or
	 * FAILED, later calls return it unchanged.
	 */
	@NotNull
	public static RvDemoManager getInstance() {
		RvDemoManager manager = InstanceFactory.manager;
		if (manager.getStatus() == RvVolListManager.STATUS.UNACTIVATED)
			manager.activate();
		return manager;
	}

	@Override
	public void reset() {
		super.reset();
	}

	/** Updates clipping for the container, dirties the locators in range of its item and refreshes the views.
	 * @return false if OpenCL is not ready or no locators were dirtied, otherwise the result of updating the views */
	@Override
	public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate)
	{
		// Clipping follows participation even when OpenCL is unavailable, since this step comes
		// before the readiness check.
		if (m_hManClipping != null && cont.getItem().canClip())
		{
			if (cont.isParticipating())
				m_hManClipping.add(cont);
			else
				m_hManClipping.remove(cont);
		}

		if (!m_hGPUManager.isReady()) {// if OCL is not configured we do not need this functionality
			failMessage("OpenCL is missing and is required for demolition.");
			return false;
		}

		// Also returns false when no site structure has any locators.
		if (!dirtyLocatorsInRange(cont.getItem(), false))
			return false;

		return updateAllViews(listToUpdate);
	}
	/**
	 * With auto preview off, nothing is redrawn and false is returned; callers that must redraw
	 * use updateAllViewsForce.
	 */
	@Override
	public boolean updateAllViews(List<RegionContainer> listToUpdate)
	{
		if (isAutoPreview())
			return updateAllViewsForce(listToUpdate);
		return false;
	}
	public boolean updateAllViewsForce() {
		return updateAllViewsForce(getContList());
	}
	public boolean updateAllViewsForce(List<RegionContainer> listToUpdate) {
		return super.updateAllViews(listToUpdate);
	}
	/**
	 * Dirties every locator before redrawing all containers, so the redraw is not limited to
	 * stations near changed containers.
	 */
	public boolean refreshDrawParamViews() {
		dirtyAllLocators();
		return updateAllViewsForce(getContList());
	}
	/** @param bFromDE is this a DE item vs from SiteSpace (since all kinds of items fire through SiteSpace and they may happen to touch right now)? */
	public boolean dirtyLocatorsInRange(RvDEItem item, boolean bFromDE) {
		List<RvSiteStructure> vSS = RvProjectManager.getCurrent().getSiteStructures();
		boolean bRes = false;
		for (RvSiteStructure ss : vSS)
			bRes |= dirtyLocatorsInRange(item, bFromDE, ss);
		return bRes;
    }
	protected boolean dirtyLocatorsInRange(RvDEItem item, boolean bFromDE, RvSiteStructure ss) {
	    // Example: with a touch radius of 10, a locator whose centre is 9.5 from the item by the
	    // fast approximate distance is dirtied, while one at exactly 10 is not, because the test
	    // is strict.
	    float radius = getTouchRadius();
	    Set<RvLocator> vLocsInSS = RvProjectManager.getLocators(false, ss);
		if (RvUtil.isNullOrEmpty(vLocsInSS))
			return false;

	    for (RvLocator loc : vLocsInSS) {
	    	if (item.distanceToApproxFast(loc.getCenter(), loc.getRelatedProject()) < radius)
	    		loc.setDirtyDemo();
	    }
	    return true;
    }
	/**
	 * The radius is m_iMaxDistance of the draw parameters for the type in force; DISABLED reads
	 * the DEMO_HQ_FLATTEN entry, as uploadOCLDrawParams does.
	 */
	@Override
	public float getTouchRadius() {
		OctreeProjectionType projType = getActiveCampProjType();
		if (projType == OctreeProjectionType.DISABLED) //TODO: not sure if this is needed
			projType = OctreeProjectionType.DEMO_HQ_FLATTEN;
	    return getDrawParams(projType).m_iMaxDistance;
    }
	/**
	 * Flags each locator in the project manager's flat locator list.
	 */
	public void dirtyAllLocators() {
		Set<RvLocator> allTheLocators = RvProjectManager.getCurrent().getAllLocatorsFlatList(false);
		for (RvLocator loc : allTheLocators)
			loc.setDirtyDemo();
	}

	/**
	 * Ignores both arguments and rebuilds the displayed octree node branch groups through the
	 * project manager.
	 */
	@Override
	protected boolean onUpdateCanvasses(Iterable<RvCanvas3D> canvasses, List<RegionContainer> items)
	{
		return RvProjectManager.getCurrent().updateAllOctreeDisplayedNodesBranchGroups();
	}

	/** DEMOLITION EXPORT -------------------------------------------------------------------------------------------*/
	public Runnable getRunnableDemoExport(RvLocator loc, JFrame parent) {
		// The task asks for an export folder, empties it and forces the DEMO_HQ_FLATTEN override;
		// the locator is dirtied when the active campaign uses another type, so its demolition
		// runs in that type. After demolition, a separate async step clears the override, copies
		// the locator file's folder into the chosen folder and the patch folder into its IMG
		// subfolder, and reports the outcome in a dialog.
		return () -> {
			// TODO: show error message if anything fails
			RvDemoCampaign activeCampaign = getActiveCampaign();
			RvDemolisher demo = getDemoFor(loc);
			if (demo == null)
				return;

			File folderDest = browseForExportFolder(parent, s_lastExportPath);
			if (folderDest == null)
				return;
			s_lastExportPath = folderDest;

			Path pathImgDest = folderDest.toPath().resolve(IMAGE_SLICES_DIR);
			// Export stops without a message when the folder cannot be emptied.
			if (!RvUtilFile.ensureEmptyDirectory(folderDest.toPath(), true))
				return;

			if (!activeCampaign.isProjType(OctreeProjectionType.DEMO_HQ_FLATTEN))
				loc.setDirtyDemo();
			setProjectionTypeOverride(OctreeProjectionType.DEMO_HQ_FLATTEN); // will restore the demolition when complete

			// bSave holds first whether copying should start and then whether all copies
			// succeeded; the AtomicBoolean lets the async lambda update it.
			AtomicBoolean bSave = new AtomicBoolean(false);
			CompletableFuture<ErrorCodes> cf;
			if (loc.isDirtyDemo())
				cf = demo.startDemolition("Special Export");
			else  { // export even if the demolition is not dirty
				bSave.set(true);
				cf = CompletableFuture.completedFuture(ErrorCodes.SKIPPED);
			}

			// Runs asynchronously after the demolition future completes, so the override stays set
			// for the whole demolition.
			cf.thenAcceptAsync(e -> {

				if (e != ErrorCodes.SUCCESS)
					bSave.set(false);
				else
					bSave.set(true);

				clearProjectionOverride();

				if (bSave.get())
				{
					RvPanoResourcePack packPano = loc.getPack();
					if (packPano == null) {
						Rvlog.logger.error("Invalid source resource pack for locator " + loc.name());
						return;
					}

					Path pathImgSource = loc.getPatchDir();
					Path pathLocSource = loc.getPathLocFile().getParent();
					if (!RvUtilFile.copyFolder(pathLocSource.toFile(), folderDest, false)) bSave.set(false);
					// The patch folder is copied only when the first copy succeeded.
					if (bSave.get() && !RvUtilFile.copyFolder(pathImgSource.toFile(), pathImgDest.toFile(), false)) bSave.set(false);
				}

				if (!bSave.get())
					JOptionPane.showMessageDialog(parent, String.format("Failed to save demolition to:%n%s", folderDest), "Export Station", JOptionPane.ERROR_MESSAGE);
				else {
					// creates a popup 'dialog-button' YES/NO = Open/No
					int iRes = JOptionPane.showOptionDialog(parent, RvTranslation.getString("RvElementGCFrame.ttc.exportLocDone", folderDest) +
							RvTranslation.getString("RvElementGCFrame.ttc.openFolder"), "Export Station", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
					if (iRes == JOptionPane.YES_OPTION)
						HyperPath.open(folderDest);
				}});
		};
	}

	/** If the POV panel is updated we will want to demolish again */
	@Override
	public boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight) {
		// Returns true as soon as demolition has started; the outcome is handled asynchronously,
		// where HQ flatten refreshes the panel image and any result other than SUCCESS or SKIPPED
		// is reported on the progress notification.
		if (!Feature.DEMOL_EDIT.isAvailable())
			return false;

		RvLocator loc = pov.locator();
		RvDemolisher demo = getDemoFor(loc);
		if (demo == null)
			return false;

		CompletableFuture<ErrorCodes> runDemo = demo.startDemolition("");
		if (runDemo == null) {
			Rvlog.logger.error("Demolition onUpdatePanel has no octree?");
			return false;
		}

		runDemo.thenAccept(result -> {
			boolean bHQ = getInstance().getActiveCampProjType() == OctreeProjectionType.DEMO_HQ_FLATTEN;
			if (bHQ)
				pov.refreshImageType(false, bLight);
			if (result != ErrorCodes.SUCCESS && result != ErrorCodes.SKIPPED) {
				getProgressBarNotif().setTitle(RvTranslation.getString("RvDemoManager.incomplete"));
				getProgressBarNotif().addError(RvTranslation.getString("RvDemoManager.incomplete") + ". Error code: " + result.name());
				getProgressBarNotif().finish();
			}
		}).exceptionally(t -> {
			Rvlog.logger.error("onUpdatePanel failed: " + Rvlog.toString(t));
			return null;
		});

		return true;
	}
	/**
	 * Containers not in the current list are ignored. All others go to the clipping manager, and
	 * only RECALCULATE_SHAPE events also mark the volumes dirty and trigger updateItemsNow.
	 */
	@Override
	protected void onUpdateItems(final @NotNull List<? extends RegionContainer> items, final RvDEItemEvent.Type type) {
		List<RegionContainer> conts = new ArrayList<RegionContainer>();
		List<RegionContainer> contsForManClipping = new ArrayList<RegionContainer>();
		for (RegionContainer item : items) {
			if (!isInList(item))
				continue;

			if (m_hManClipping != null)
				contsForManClipping.add(item);

			switch (type) {
				case RECALCULATE_SHAPE:
					conts.add(item);
					break;
				default:
					break;
			}
		}
		if (!RvUtil.isNullOrEmpty(contsForManClipping))
			m_hManClipping.onUpdateItems(contsForManClipping, type);

		if (!RvUtil.isNullOrEmpty(conts)) {
			 setVolsDirtyOCL();
			updateItemsNow(conts);
		}
	}
	/**
	 * The clipping manager is told first; the superclass then performs the toggle and supplies the
	 * result.
	 */
	@Override
	public boolean toggleInList(RegionContainer cont, boolean bFromDE)
	{
		if (m_hManClipping != null)
			m_hManClipping.toggleInList(cont, bFromDE);
		return super.toggleInList(cont, bFromDE);
	}
	/**
	 * Order: locators touching the containers are dirtied, the matrix is marked dirty, views
	 * update (only under auto preview), and clipping is updated last. Always returns true.
	 */
	@Override
    public boolean updateItemsNow(List<RegionContainer> conts)
    {
		dirtyNearbyLocators(conts);

		setMatrixDirtyOCL();

		updateAllViews(conts);

		if (m_hManClipping != null)
			m_hManClipping.updateItemsNow(conts);

		return true;
    }
	/**
	 * True under auto preview or when DEMO_HQ_FLATTEN is the type in force.
	 */
	public boolean shouldUpdateViews() {
		if (isAutoPreview() || getActiveCampProjType() == OctreeProjectionType.DEMO_HQ_FLATTEN)
			return true;
		return false;
	}
	private void dirtyNearbyLocators(List<RegionContainer> conts) {
		Set<RvLocator> locs = getLocatorsTouching(conts);
		for (RvLocator loc : locs)
			loc.setDirtyDemo();
	}
	@Override
	public void clearList() {
		super.clearList();
	}

	@Override
	public void onNewDeviceSelected()
	{
		// the buffers belonged to the previous device's context, which is released
		m_rvbDrawParams = null;
		m_rvbDBQuality = null;
		m_rvbStationList = null;
		super.onNewDeviceSelected();
	}

	/** Free up all GPU resources */
	@Override
	public void release()
	{
		// Buffers are released before the superclass release; each field takes the value
		// releaseBuffer returns.
		m_rvbDrawParams = releaseBuffer(m_rvbDrawParams);
		m_rvbDBQuality = releaseBuffer(m_rvbDBQuality);
		m_rvbStationList = releaseBuffer(m_rvbStationList);
		super.release();
	}

	// REGION (ITEM) LISTENER --------------------------------------------------------------------------------------
	@Override
	public void fireEventVolumesOp(List<? extends RegionContainer> list, RvVolListManager.CONTAINER_OP iOperation)
	{
		// Only RvDemoRegionStructure listeners receive container events, and they share one event
		// whose "OP" entry is set again per listener. DELETE reaches volumesRemoved tagged REMOVE;
		// MODIFY and REMOVE reach volumesModified tagged MODIFY. An empty list or no listeners
		// returns without saving; otherwise the linked file is rewritten.
		if (RvUtil.isNullOrEmpty(list))
			return;

		RvGenericEvent event;
		IRvDemoCampaignListener[] lorraNixListeners = (IRvDemoCampaignListener[]) getListeners(RvDemoRegionStructure.class);
		if (RvUtil.isNullOrEmpty(lorraNixListeners))
			return;

		event = new RvGenericEvent("LIST", list);
		for (IRvDemoCampaignListener listener : lorraNixListeners) {
			switch(iOperation) {
				case ADD:
					event.setEventData("OP", RvVolListManager.CONTAINER_OP.ADD);
					listener.volumesAdded(event);
					break;
				case DELETE:
					event.setEventData("OP", RvVolListManager.CONTAINER_OP.REMOVE);
					listener.volumesRemoved(event);
					break;
				case MODIFY:
				case REMOVE:
					event.setEventData("OP", RvVolListManager.CONTAINER_OP.MODIFY);
					listener.volumesModified(event);
					break;
				default:
					break;
			}
		}

		saveLinkedCampaigns();
	}
	private void fireEventCampaignsRemoved(List<RvDemoCampaign> listAffected) {
		fireEventCampaigns(listAffected, -1, true);
	}
	public void fireEventCampaignsModified(List<RvDemoCampaign> listAffected, boolean bRefreshViews) {
		fireEventCampaigns(listAffected, 0, bRefreshViews);
	}
	private void fireEventCampaignsAdded(List<RvDemoCampaign> listAffected) {
		fireEventCampaigns(listAffected, 1, true);
	}
	/**
	 * iOperation 1 adds, -1 removes, 0 modifies. bActiveAffected is computed before listeners run,
	 * and all views refresh only when asked and the active campaign is in the list. Empty lists or
	 * no listeners return early, without saving.
	 */
	private void fireEventCampaigns(List<RvDemoCampaign> listAffected, int iOperation, boolean bRefreshViews) {
		if (RvUtil.isNullOrEmpty(listAffected))
			return;

		boolean bActiveAffected = listAffected.indexOf(getActiveCampaign()) != -1;
		List<IRvDemoCampaignListener> listeners = getDemoListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvGenericEvent event = new RvGenericEvent("LIST", listAffected);
		for (IRvDemoCampaignListener listener : listeners) {
			switch(iOperation) {
				case 1:
					listener.campaignsAdded(event);
					break;
				case -1:
					listener.campaignsRemoved(event);
					break;
				case 0:
					listener.campaignsModified(event);
					break;
			}
		}

		if (bRefreshViews && bActiveAffected)
			refreshDrawParamViews();
		saveLinkedCampaigns();
	}
	/**
	 * Campaign-structure listeners come before region-structure listeners.
	 */
	private List<IRvDemoCampaignListener> getDemoListeners() {
		List<IRvDemoCampaignListener> listeners = new ArrayList<IRvDemoCampaignListener>();
		listeners.addAll(Arrays.asList((IRvDemoCampaignListener[]) getListeners(RvDemoCampaignStructure.class)));
		listeners.addAll(Arrays.asList((IRvDemoCampaignListener[]) getListeners(RvDemoRegionStructure.class)));
		return listeners;
	}
	/**
	 * Only region-structure listeners learn the new index, passed as the "CAMP ID" configuration
	 * item.
	 */
	private void fireEventChangedActiveCampaign(int iCamp) {
		RvGenericEvent event;
		IRvDemoCampaignListener[] contListeners = (IRvDemoCampaignListener[]) getListeners(RvDemoRegionStructure.class);
		event = new RvGenericEvent();
		RvConfigurationManager dataMgr = event.dataManager();
		dataMgr.setConfigurationItem("CAMP ID", iCamp);

		for (IRvDemoCampaignListener listener : contListeners) {
			listener.changedActiveCampaign(event);
		}
	}

	/** VIRTUAL PROJECTION PROCESSING */
	// forces the virtual projection type on the manager
	@NotNull
	public RvProjector.ProjectionResult createVirtualStationHere(@NotNull RvVirtualProjector projector, RvDepthBuffer.ImageSize imageSize, @NotNull IRvNotifProgress notif) {
		// The override is set before the parameters are read, so the virtual type is in force for
		// the projection. A pixel density ratio of zero or less means no points were requested and
		// yields SKIPPED; a GPU already busy yields BUSY; both early returns leave the override
		// set.
		final OctreeProjectionType projType = OctreeProjectionType.VIRTUAL;
		// access point of this method must encapsulate usage in try-finally clause to call clearProjectionOverride()
		setProjectionTypeOverride(projType);
		RvOCLDrawParams hDrawParams = getDrawParams(projType);
		if (hDrawParams.m_fPixelDensityRatio <= 0.0f) {
			Rvlog.logger.info("Virtual station was skipped because 0 cloud points were requested.");
			return RvProjector.ProjectionResult.invalid(ErrorCodes.SKIPPED);
		}
		if (!setBusyIfNot(false, false, this)) {
			Rvlog.logger.error("Virtual station requested, but OCL is already performing a demolition!");
			return RvProjector.ProjectionResult.invalid(ErrorCodes.BUSY);
		}
		return createVirtualStationHere(imageSize, projector, notif);
	}
	@NotNull
	protected RvProjector.ProjectionResult createVirtualStationHere(@Nullable RvDepthBuffer.ImageSize imageSize, @NotNull RvVirtualProjector projector, @NotNull IRvNotifProgress notif) {
		// Runs after the busy flag was taken; the flag is freed, the progress notification
		// finished and the override cleared before the result is examined. Success shows the
		// notification if it gathered warnings or errors; SKIPPED passes through untouched.
		RvProjector.ProjectionResult res = projector.virtualFromOctree(projector.getMatFrustumToCommon(), imageSize, notif);
		freeBusy();
		onTaskCompleted(); // finishes the progress notification when it is open
		clearProjectionOverride();
		if (res.isSuccess()) {
			if (notif.hasWarnings() || notif.hasErrors())
				notif.popup();
			return res;
		}
		// else...
		if (res.is(ErrorCodes.SKIPPED))
			return res;

		// Every other failure is reported on notif and returned as UNKNOWN.
		notif.fail(res.toString());
		notif.setTitle(RvTranslation.getString("RvDemoManager.virtualStationFailed"));
		return RvProjector.ProjectionResult.invalid(ErrorCodes.UNKNOWN);
	}

	/**
	 * Both components must be present; the compact constructor throws NullPointerException
	 * otherwise.
	 */
	public record NamedPosition(@NotNull String name, @NotNull Points.Point3d ptCenter) {
		public NamedPosition {
			Objects.requireNonNull(name);
			Objects.requireNonNull(ptCenter);
		}}

	/** each line of the file is: name, x, y, z */
	public CompletableFuture<Boolean> batchVirtualStations(File file, String sCreator, @Nullable RvSiteStructure siteStructure) {
		// Returns null when RvUtil.isNullOrEmpty rejects the file argument.
		if (RvUtil.isNullOrEmpty(file))
			return null;
		List<NamedPosition> vStations = new ArrayList<NamedPosition>();
		Consumer<String> parseLine = (String sLine) -> {
			// Example: "P1, 10.5, 2, 3.25" gives name "P1" and point (10.5, 2, 3.25) before
			// conversion. Lines with fewer than four fields or an unparsable number are logged and
			// skipped, and fields beyond the fourth are ignored.
			String[] vParams = sLine.split(",");
			if (vParams.length < 4) {
				Rvlog.logger.error("Bad virtual station line parse: " + sLine);
				return;
			}
			Points.Point3d pt = new Points.Point3d();
			try {
				pt.x = RvUtilParsing.string2Number(vParams[1].trim()).doubleValue();
				pt.y = RvUtilParsing.string2Number(vParams[2].trim()).doubleValue();
				pt.z = RvUtilParsing.string2Number(vParams[3].trim()).doubleValue();
			} catch (NumberFormatException e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return;
			}
			// Converted from real to motor coordinates in place before storing.
			RvTransformations.realToMotor(pt);
			NamedPosition namedPos = new NamedPosition(vParams[0].trim(), pt);
			vStations.add(namedPos);
		};
		RvUtilParsing.scanLines(file, parseLine);
		return batchVirtualStations(vStations, sCreator, siteStructure);
	}
	/**
	 * Returns null without starting when busy or without a site structure. Stations are built one
	 * after another asynchronously; only successful ones add an info line, while an exception ends
	 * the batch with false. batchDone frees the busy flag in a further async step.
	 */
	public CompletableFuture<Boolean> batchVirtualStations(List<NamedPosition> vStations, String sCreator, @Nullable RvSiteStructure siteStructure) {
		if (isBusy())
			return null;
		if (siteStructure == null)
			return null;
		IRvNotifProgress notif = NotificationsUtil.createAndAddNotification(RvTranslation.getString("RvDemoCampaign.batchVirtual"));
		notif.popup();
		return CompletableFuture.supplyAsync(() -> {
			int iStations =  vStations.size();
			// Each station owns two equal slices of the bar: with 4 stations fChunk is 12.5, so
			// station index 1 maps to 25–37.5 while the GPU is busy and 37.5–50 afterwards. A
			// sub-progress of 40 in the first half gives 25 + 40 × 0.125 = 30.
			float fChunk = 100f/iStations / 2f;
			for (int i=0; i<iStations; i++) {
				Matrices.Mat4d mat = RvMatrixTransformation.createIdentityMatrix();
				RvTransformations.realInOutToMotorInOut(mat); // only to allow overwriting the position later with real coord
				NamedPosition station = vStations.get(i);
				mat.setTranslation(new Vectors.Vector3d(station.ptCenter()));
				// now build the station
				RvVirtualStationBuilder vsb = new RvVirtualStationBuilder(mat, sCreator, LocSourceType.VIRTUAL, station.name(), siteStructure.getProject(), false);
				// Every batch station is computed at 8K.
				vsb.setSize(RvDepthBuffer.ImageSize._8K);
				notif.setTitle(RvTranslation.getString("RvLocatorDemolitionInfo.newStation", vsb.getName()));
				final int thisI = i;
				final IRvNotifProgress notifSub = notif.createSub((fProg, sMsg) -> {
					Float fProgNew;
					if (fProg != null) {
						int iPart = 2 * thisI + (getInstance().isBusy() ? 0 : 1);
						fProgNew = iPart * fChunk + fProg * (fChunk/100f);
					}
					else
						fProgNew = null;
					String sNew = sMsg == null ? null : String.format(RvTranslation.getString("RvLocatorDemolitionInfo.stationProgress"), thisI + 1, iStations, sMsg);
					notif.accept(fProgNew, sNew);
				});
				RvProjector.ProjectionResult result = vsb.calculateNow(notifSub);
				if (result.isSuccess() && vsb.createVirtualLocator(result, notifSub))
					notif.addInfo("Successfully created virtual station: " + vsb.getNodeParent().name() + "/" + vsb.getName());
			}
			notif.accept(100f, RvTranslation.getString("RvLocatorDemolitionInfo.done"));
			notif.finish(true);
			return true;
		}).exceptionally((t) -> {
			notif.fail(Rvlog.toString(t));
			return false;
		})
		.thenApplyAsync(this::batchDone);
	}
	/**
	 * Runs even after a failure, because exceptionally has already turned any exception into
	 * false.
	 */
	private boolean batchDone(boolean bSuccess) {
		freeBusy();
		Rvlog.logger.info(RvTranslation.getString("RvDemoCampaign.batchVirtual") + ": success=" + bSuccess);
		return bSuccess;
	}

	/** DEMOLITION (LOCATOR) PROCESSING: creates the progress notification shown while demolishing */
	public IRvNotifProgress createDemoProgressNotif(String sTitle) {
		// Without an app state a NullNotification is returned and m_progressBarNotif stays
		// unchanged; otherwise the new notification replaces it and is made a hover notification.
		RvAppState as = RvAppState.getCurrent();
		if (as == null)
			return NullNotification.NULL;
		RvNotificationsManager notifMan = as.getNotificationManager();
		String sText = RvTranslation.getString("RvDemoManager.starting");
		m_progressBarNotif = (IRvNotifProgress) notifMan.createAndAddNotification(sText, 0.0f);
		m_progressBarNotif.setTitle(sTitle);
		m_progressBarNotif.setPercent(0.0f);
		notifMan.makeNotificationHover(m_progressBarNotif);
		return m_progressBarNotif;
	}

	/**
	 * Finishes the latest progress notification, if one exists.
	 */
	@Override
	public void onTaskCompleted() {
		if (getProgressBarNotif() != null)
			getProgressBarNotif().finish(true);
	}

	/*   A   D   A   P   T   E   R   */
	// ###########################################################################################
	// ###########################################################################################

	@Override
	public String getMetaKey() {
		return "KEY_VOLUME_DEMO";
	}
	@Override
	public String getBrowserType() {
		return "DEMOLITION";
	}
	@Override
	public String getBrowserName() {
		return RvTranslation.getString("Items.ttc.Items");
	}
	@Override
	public String getBrowserTip() {
		return RvTranslation.getString("RvDemoManager.demolitionsAppliedTo");
	}

	/**
	 * DE items are never added through this route; it always reports false.
	 */
	@Deprecated
	@Override
	public boolean addFromDE(RvDEItem item) {
		return false;
	}
	/**
	 * New containers take the status of the active campaign, so an active campaign is required.
	 */
	public boolean add(IRvVolume vol, IRvProject project) {
		return add(new DemoContainer(vol, project, getActiveCampaign().getStatus()));
	}

	// -------------------------------------------------------------------------------

	// REGION (ITEM) FACADE
	/** Compiles the active campaign asynchronously. */
	public CompletableFuture<ErrorCodes> compileDemoThread(Set<RvLocator> locs) {
		// Asynchronously announces the active campaign as modified without a view refresh, which
		// also rewrites the linked file when listeners exist, and then compiles the given
		// locators.
		return CompletableFuture.supplyAsync(() -> {
			RvDemoManager demoMan = RvDemoManager.getInstance();
			demoMan.fireEventCampaignsModified(Arrays.asList(demoMan.getActiveCampaign()), false);

			return demoMan.compileDemoLocs(locs);
		});
	}
	/**
	 *
	 * @param locs the locators to demolish, or null for those touching the AS_IS containers
	 * @return the collective result of demolishing all survey stations
	 */
	private ErrorCodes compileDemoLocs(Set<RvLocator> locs) {
		if (locs == null) {
			List<RegionContainer> conts = getDemoContainersWithStatus(DEMO_STATUS.AS_IS);
			locs = getLocatorsTouching(conts);
		}
		int numLocs = locs.size();
		Rvlog.logger.debug("Compiling demolition campaign with " + numLocs + " locator(s).\n\t" + locs);
		// code ends as the last locator's result: a failed prepare only moves on, and only a
		// demolition result other than SUCCESS or SKIPPED stops the loop. Example: SKIPPED then
		// SUCCESS gives SUCCESS, while a failed prepare on the last locator leaves that failure as
		// the result.
		ErrorCodes code = ErrorCodes.SKIPPED;
		int i=0;
		for (RvLocator loc : locs)
		{
			++i;
			// bind the locator's memory lifespan to a reference we control
			Object keepAlive = new Object();
			IOwner<RvDepthBufferPano> owner = IOwner.garbageLinked(keepAlive);
			loc.addOwner(owner);

			code = loc.prepareDemo();
			if (code != ErrorCodes.SUCCESS)
				continue;

			code = loc.doDemolitionNow(loc, String.format(" (%d/%d)", i, numLocs));
			// The locator's data is deleted after each station, and the owner is then detached.
			loc.deleteAll();
			loc.freeFrom(owner); // necessary since delete does not want to destroy this
			if (code != ErrorCodes.SUCCESS && code != ErrorCodes.SKIPPED)
				break;
		}

		// a run where everything was skipped counts as success
		if (code == ErrorCodes.SKIPPED)
			code = ErrorCodes.SUCCESS;

		if (code != ErrorCodes.SUCCESS) {
			String msg = RvTranslation.getString("RvDemoManager.demolitionCampaignIncomplete") + code;
			IRvNotifProgress notif = getProgressBarNotif();
			if (notif != null) {
				notif.addError(msg);
				// i counts the stations reached, including the one that failed.
				notif.fail(String.format(RvTranslation.getString("RvDemoManager.stationsCompleted"), i, numLocs));
			}
		} else
			Rvlog.logger.info("Demolition campaign completed.");

		return code;
	}

	/**
	 * Entries that are not DemoContainer are dropped, and each status is read for the active
	 * campaign index.
	 */
	public List<RegionContainer> getDemoContainersWithStatus(DEMO_STATUS status) {
		List<RegionContainer> conts = getFullList();
		return conts.stream()
				.map(cont -> (cont instanceof DemoContainer) ? (DemoContainer)cont : null )
				.filter(Objects::nonNull)
				.filter(cont -> cont.getStatus(m_iActiveCampaign) == status)
				.collect(Collectors.toList());
	}
	/**
	 * Null when depth buffers are not loaded, ORIG for HQ flatten, otherwise the picking size of
	 * the configured depth buffer quality.
	 */
	public CanvasDimensions demoSizeLimit() {
		OctreeProjectionType projType = getActiveCampProjType();
		CanvasDimensions dim = null;
		if (!RvGraphicalSettings.isLoadDB()) // if DB are not enabled by setting, no need to show any clouds wider than the thumbnail
			return dim;
		if (projType == OctreeProjectionType.DEMO_HQ_FLATTEN)
			return CanvasDimensions.ORIG; //bounded by whatever we can project
		return RvGraphicalSettings.getQualityDB().getDimPicking();
	}

	/** @return a warning when the GPU has too little RAM for the requested dimensions, otherwise null */
	public static String warnDemoSizeLimit(CanvasDimensions reqDim) {
		// Below 1 GB, anything except Z2 warns; below 3 GB, anything except Z warns. Example: Z2
		// with 2 GB warns through the second test, Z with 2 GB does not, and Z with 0.5 GB warns
		// through the first.
		float fGB = RvGPUManager.getInstance().getGBofRAM();

		if ( ((reqDim != CanvasDimensions.Z2) && (fGB < 1))  ||
			 ((reqDim != CanvasDimensions.Z)  && (fGB < 3)) )
		{
			String sWarn = String.format(RvTranslation.getString("RvDemoManager.onlyAreAvailabletoTheOCL"), fGB);
			Rvlog.logger.warn(sWarn);
			return sWarn;
		}
		return null;
	}

	/**
	 * The old containers leave clipping before the index changes, while getActiveCampaign still
	 * returns the old campaign. The new list goes through setContList, and clipping receives the
	 * new containers only if that succeeded. An optional full refresh and save follow, then the
	 * change is announced.
	 */
	public void setActiveCampaign(int index, boolean bDirtyAllLocs, boolean bSave) {
		if (!(index >= 0 && index < m_vCamps.size()))
		{
			Rvlog.logger.error("Cannot set active campaign, out of bounds: " + index);
			return;
		}

		if (m_iActiveCampaign == index) // don't reset the same campaign, it will do nothing but fire some events that are meaningless...
			return;

		// ensure we clear the old
		if (m_hManClipping != null && m_iActiveCampaign >= 0)
		{
			List<RegionContainer> listConts = getActiveCampaign().getContainers();
			m_hManClipping.fireEventVolumesOp(listConts, RvVolListManager.CONTAINER_OP.REMOVE);
		}

		m_iActiveCampaign = index;

		// set the new
		List<RegionContainer> listConts = getActiveCampaign().getContainers();
		if (!setContList(listConts)) {
			Rvlog.logger.error("Was unable to set the active campaign's container list (OCL?)");
		} else if (m_hManClipping != null)
			m_hManClipping.fireEventVolumesOp(listConts, RvVolListManager.CONTAINER_OP.ADD);

		if (bDirtyAllLocs)
			refreshDrawParamViews();

		if (bSave)
			saveLinkedCampaigns();

		fireEventChangedActiveCampaign(index);
	}

	/**
	 * Out-of-range indices append at the end: with 3 campaigns, -1 or 7 both give index 3, and the
	 * default name joins the translated "new" text with 3.
	 */
	public RvDemoCampaign addCampaign(int iIndex, String sName) {
		iIndex = (iIndex >= 0 && iIndex < m_vCamps.size() ? iIndex : m_vCamps.size());
		if (sName == null)
			sName = RvTranslation.getString("RvDemoManager.new") + iIndex;
		return addCampaign(new RvDemoCampaign(sName), iIndex);
	}
	/**
	 * Accepts an index equal to the size, meaning append, and returns the campaign stored there.
	 */
	public RvDemoCampaign addCampaign(RvDemoCampaign camp, int iIndex) {
		if (camp == null)
			return null;
		iIndex = (iIndex >= 0 && iIndex <= m_vCamps.size() ? iIndex : m_vCamps.size());
		m_vCamps.add(iIndex, camp);

		List<RvDemoCampaign> newList = new ArrayList<RvDemoCampaign>();
		newList.add(camp);
		fireEventCampaignsAdded(newList);

		return m_vCamps.get(iIndex);
	}

	/**
	 * Refuses to remove the last campaign or the active one. Example: with campaign 3 active,
	 * removing 1 shifts the active index to 2, so it still points at the same campaign.
	 */
	public boolean removeCampaign(int iIndex) {
		if (!(m_vCamps.size() >1 && iIndex >= 0 && iIndex < m_vCamps.size()))
		{
			Rvlog.logger.error("Cannot remove campaign, out of bounds (cannot delete the ONLY campaign either): " + iIndex);
			return false;
		}

		if (m_iActiveCampaign == iIndex)
		{
			JOptionPane.showMessageDialog(m_appState.getApplicationFrame(), RvTranslation.getString("DemoCampaignDialog.deleteActiveCamp"), RvTranslation.getString("System.Warning"), JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		// see if the active camp needs updating because the gap in campaigns
		if (m_iActiveCampaign > iIndex)
			m_iActiveCampaign--;

		// now actually remove the camp
		RvDemoCampaign camp = m_vCamps.remove(iIndex);

		List<RvDemoCampaign> delList = new ArrayList<RvDemoCampaign>();
		delList.add(camp);
		fireEventCampaignsRemoved(delList);

		return true;
	}

	/**
	 * The copy is appended at the end, not next to the original, and is not activated.
	 */
	public void duplicateCampaign(int iIndex) {
		if (!(iIndex >= 0 && iIndex < m_vCamps.size()))
		{
			Rvlog.logger.error("Cannot duplicate campaign, out of bounds: " + iIndex);
			return;
		}

		RvDemoCampaign camp = new RvDemoCampaign(m_vCamps.get(iIndex));
		m_vCamps.add(camp);

		List<RvDemoCampaign> newList = new ArrayList<RvDemoCampaign>();
		newList.add(camp);
		fireEventCampaignsAdded(newList);
	}
	/**
	 * Collects the distinct regions of all campaigns, not just the active one, in campaign then
	 * container order; saveCampaigns writes regions in this order.
	 */
	@Override
	public List<IRvRegion> getRegionList() {
		List<IRvRegion> regions = new ArrayList<IRvRegion>(getContList().size());

		for (RvDemoCampaign camp : getCampaigns())
		for (RegionContainer cont : camp.getContainers()) {
			if (!regions.contains(cont.getRegion()))
				regions.add(cont.getRegion());
		}

		return regions;
	}
	/**
	 * The active campaign's container goes through the superclass; other campaigns drop their
	 * matching container directly. Always returns true.
	 */
	@Override
	public boolean remove(IRvRegion item) {
		RvDemoCampaign campActive = getActiveCampaign();
		for (RvDemoCampaign camp : getCampaigns()) {
			RegionContainer cont = camp.findContainer(item);

			if (campActive == camp)
				super.remove(cont);
			else // cleanup any dead references
				if (cont != null)
					camp.getContainers().remove(cont);
		}

		return true;
	}

	/**
	 * Sends the active campaign back to the DESIGN stage.
	 */
	public void setDirty() {// uses active campaign
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if (activeCampaign != null)
			activeCampaign.setStage(RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN);
	}

	/*   CONTEXT MENU   */
	public List<IRvMenuItem> addToContextMenu(List<IRvMenuItem> contextualMenuItems, IRvRegion region, RvDemoCampaign camp) {
		// Offers one toggle: joining the campaign with the campaign's status when the region has
		// no container or status NONE, otherwise leaving it by setting NONE. A separator always
		// follows.
		DemoContainer cont = camp.findContainer(region);

		DEMO_STATUS status = (cont == null ? DEMO_STATUS.NONE : cont.getStatus());

		if (status == DEMO_STATUS.NONE) {
			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.participateIn", camp.getName()),
					"DAC/contextmenu/attach_front.png", () -> camp.setGlobalStatus(region, ((RvDEItem) region).getRelatedProject(), camp.getStatus(), true));
			contextualMenuItems.add(menuItem);
		} else {
			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.disableIn", camp.getName()),
					"DAC/contextmenu/attach_front.png", () -> camp.setGlobalStatus(region, cont.getItem().getRelatedProject(), DEMO_STATUS.NONE, true));
			contextualMenuItems.add(menuItem);
		}

		contextualMenuItems.add(new RvPopupMenu.Separator());
		return contextualMenuItems;
	}




	///  MANUALLY HANDLED SETTER / GETTER CONTROLS
	public IRvNotifProgress getProgressBarNotif() {
		return m_progressBarNotif;
	}

	/**
	 * Static flag, only stored and returned here.
	 */
	public static void setEnabled(boolean bEnabled) {
		s_bEnabled = bEnabled;
	}

	public static boolean isEnabled() {
		return s_bEnabled;
	}

	/** @return the demolisher of the locator in the active campaign, or null if there is no active campaign */
	@Nullable
	public RvDemolisher getDemoFor(RvLocator loc) {
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if (activeCampaign != null)
			return activeCampaign.getFor(loc);
		return null;
	}


	/**
	 * Save dialog limited to the standalone extension, starting at startingPath.
	 */
	public static File browseForExportFile(JFrame parent, File startingPath) {
		List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
		filters.add(EXT_STANDALONE.getFileExtFilter(new RvTranslation("RvDemoBrowserFrame.0")));
		RvTranslation trTitle = new RvTranslation("RvDemoBrowserFrame.12");
		IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE, startingPath, null, filters, null, trTitle);
		return result.getFile();
	}
	/**
	 * Directory chooser with the same title as the file dialog.
	 */
	public static File browseForExportFolder(JFrame parent, File startingPath) {
		RvTranslation trTitle = new RvTranslation("RvDemoBrowserFrame.12");
		return JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE, startingPath, trTitle);
	}

	/**
	 * Unlike DEMO_STATUS, the title is translated on each getTitle call rather than once at class
	 * initialisation.
	 */
	public enum OctreeProjectionType {
		DISABLED("DemoCampaignDialog.disabled"), // no demolition
		VIRTUAL("OCLSettingsDialog.ttc.virtualStation"),
		DEMO_PATCH("OCLSettingsDialog.ttc.demolition"),
		DEMO_HQ_FLATTEN("OCLSettingsDialog.ttc.batchDemolition"),
		AUGMENT("OCLSettingsDialog.ttc.augment");

		private final String m_sTitle;
		OctreeProjectionType(String sTitle) {
			m_sTitle = sTitle;
		}
		public String getTitle() {
			return Translation.getString(m_sTitle);
		}
	}

}
