/*
 * Imports RF items from a folder of CSV files into the project's data element store (DE). `load`
 * works in three weighted progress phases. First it reads each CSV, validates every line through
 * `RFChecks`, and resolves a UHD locator per station name. It builds one tag element per line and
 * one `RvRFItem` per RF name, grouped per locator. Next it casts a ray from each locator toward
 * each tag centre through the campaign's spatial index and records the results per item. Last,
 * `addItemToDE` computes each item's 3D projection, picks a group and adds the item.
 * `addRfFromTag` and `addGroupToHold` form a separate path that builds items from tag records
 * bucketed by category.
 */
package tags.io;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import campaign.RvAcquisitionCampaign;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvSphereItem;

import org.apache.logging.log4j.util.Strings;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Vector3f;

import pov.RvLocator;

import quantum.RvQuantumCategories;
import quantum.RvTagRecord;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import tag.object.RvRFItem;
import tag.object.RvTagElement;

import tags.checks.IRFIntegrityCheck;
import tags.checks.RFChecks;
import tags.checks.RFDuplicationStatus;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvSystemDef;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Keeps state across calls: the history of check results, the ids imported by the latest `load`,
 * the progress counter and the latest log path and launch date.
 */
@SuppressWarnings("static-method")
public class RvRFio
{
	
	/**
	 * Keys of the four lists held in each item's own `RvConfigurationManager`; the lists are
	 * filled in lockstep so index i of each describes the same observation.
	 */
	private final static String LOCATORS = "locators";
	private final static String LOCATORS_UHD = "locatorsUHD";
	private final static String POINTS_DU_CLOUD = "pointsDuCloud";
	private final static String DEMI_DROITES = "demiDroites";
	
	/**
	 * One `RFChecks` is appended at the start of every `load` call and the list is never cleared
	 * here, so it holds the checks of every import run by this instance.
	 */
	private List<RFChecks> m_rfChecker = new ArrayList<>();
	public List<RFChecks> getImportChecksResultsList()
	{
		return m_rfChecker;
	}
	
	/**
	 * Returns the checks of the most recent `load`, or null when no load has run yet.
	 */
	public RFChecks getLatestRFChecks()
	{
		if (!RvUtil.isNullOrEmpty(getImportChecksResultsList()))
			return getImportChecksResultsList().get((getImportChecksResultsList().size() - 1));
		else
			return null;
	}

	/**
	 * Ids of the items added to the DE by the latest `load`; cleared at the start of each load.
	 */
	private List<Long> m_listOfImportedRF = new ArrayList<>();
	public int getImportedRFNumber()
	{
		return m_listOfImportedRF.size();
	}
	
	/**
	 * Cumulative progress in percent; each phase adds its share so reported values keep rising
	 * across phases.
	 */
	private float m_importProgress = 0;
	private final RvProject m_project;
	
	private Path m_latestlogPath;
	public Path getlatestLogFile()
	{
		return m_latestlogPath;
	}
	
	private Date m_latestLaunchDate;
	public Date getlatestLaunchDate()
	{
		return m_latestLaunchDate;
	}
	
	/**
	 * Only resolves the log path under the project's computed user folder, named `RFimport` plus a
	 * day-month-year-hour'h'minute'm'second stamp; no file is created here. The launch date is set
	 * even when resolving fails and false is returned.
	 */
	public boolean setLogFile(RvProject project)
	{
		Date now = new Date();
		m_latestLaunchDate = now;
		SimpleDateFormat sdt = new SimpleDateFormat("dd-MM-yyyy-HH'h'mm'm'ss");
		String formatedNow = sdt.format(now);
		try
		{
			MySurveyConfiguration mySurveyConfig = MySurveyConfiguration.getcurrent();
			Path path = mySurveyConfig.get_COMPUTED_USER_PATH(project, true);
			m_latestlogPath = path.resolve("log/RFimport" + formatedNow + ".log");
			return true;
		}
		catch (Exception e1)
		{
				Rvlog.logger.error("Unable to resolve path" + "log/RFimport" + formatedNow + ".log");
				Rvlog.logger.error(Rvlog.toString(e1));
				return false;
		}		
	}
	
	private final RvAppState m_appState;
	public RvRFio(RvAppState appState, RvProject project)
	{
		m_appState = appState;
		m_project = project;
	}
	
	/**
	 * Returns false when the project differs from the constructor's, when the folder does not
	 * exist, when any file read raised an error, when there is no point cloud or when a picking
	 * call throws. A new `RFChecks` entry is added even for runs that fail early.
	 */
	public boolean load(File folder,
						RvGroupStructureNode defaultFatherGroupNode,
						boolean bAdjust,
						Consumer<Float> progressHandler)
	{
		getImportChecksResultsList().add(new RFChecks());		
		RFChecks currentrfChecker = getImportChecksResultsList().get(getImportChecksResultsList().size() - 1);
				
		m_listOfImportedRF.clear();
		m_importProgress = 0;
		// The project reached from the group node must be the very instance given to the
		// constructor, else nothing is imported.
		RvProject project = RvProjectManager.getRelatedProject(defaultFatherGroupNode, RvProject.class);
		if ( ! isValidProject(project))
			return false;
		
		// The return value is ignored; on failure the log path keeps whatever the previous call
		// set.
		setLogFile(project);
		
		float fileImportProgress = 0;
		// Browse folder files
		File[] files = getFiles(folder);
		// Null only when the folder does not exist; an empty folder gives an empty array and the
		// import continues with nothing to read.
		if (files == null)
			return false;
		
		progressHandler.accept(fileImportProgress);
		
		// Read the files and create the corresponding RF items
		// Store all items : unq Locator <-> {items}
		Map<String, RvRFItem> mapOfRFItems = new HashMap<>();
		Map<RvLocator, List<Pair>> resultsPerStation = new HashMap<>();
		RvSiteStructure siteStructure = project.getSiteStructure();
				
		boolean somethingBadHappened = false;
		String[] columnNames = null;
		// CSV file delimiter 
		String csvSplitBy = ",";
		int fileCount = 0;

		
		// *** Find TagElements (image+2D)*** //
		// Make the link image <-> Locator
		// Create RFItem without geometry/img
		long timestamp = System.currentTimeMillis();
		for (File f : files)
		{
			Rvlog.logger.debug("Lecture du fichier {}", f.getAbsolutePath());
			timestamp =  System.currentTimeMillis();
			++fileCount;
			// The file phase covers 0 to 20 percent; for example, file 3 of 10 gives 3 / 10 * 20 =
			// 6.
			fileImportProgress = (fileCount / (float)files.length) * 20f;
			progressHandler.accept(fileImportProgress + m_importProgress);
			
			String line = "";
			int lineCount = 1;
			try (BufferedReader br = new BufferedReader(new FileReader(f.getAbsolutePath())))
			{
				// The first line is the header; later lines are mapped to values by position
				// against these names.
				columnNames = readLine(br, csvSplitBy);
				RFDuplicationStatus theDuplicationStatus = new RFDuplicationStatus(f.getName());
				
				RFChecks.RFLineCheckHeaderInconsistancy check = new RFChecks.RFLineCheckHeaderInconsistancy(f.getName(), lineCount, columnNames);
				currentrfChecker.registerAnIntegrityCheck(check);
				// A failed header check skips all data lines of this file but is not fatal to the
				// import.
				if (check.passTest())
				{
					while ((line = br.readLine()) != null)
					{
						String[] strSplit = line.split(csvSplitBy);
						++lineCount;
						
						// On parcourt les colonnes de la ligne courante et on met en mémoire les infos du RF courant
						ParsingValues values =  fillValues(columnNames, strSplit);
						
						// Rows marked "delete" (case-sensitive) are skipped before any line check
						// is registered.
						if ("delete".equals(values.getStatus()))
							continue;
						
						// True means a blocking check failed, so the line produces no tag element
						// or item.
						if (checkTests(project, f, values, lineCount, currentrfChecker, theDuplicationStatus))
							continue;
						
						// *** Search for Locator linked to the name given in the file *** //
					    RvLocator locUHD = tryToFindALocator(values.getStationName(), siteStructure);
						
						if ((locUHD != null) && (values.getRfName() != null))
						{
							// *** create an RFImage *** // (Modèle 2D)			
							int origW = locUHD.originalImageWidth();
							// The 2D tag element is built from the line's corner values, using the
							// locator's original image width when adjustment is requested.
							RvTagElement elem = values.createTagElement(bAdjust, locUHD, origW);
							
							// *** create an RFItem *** // (Modèle 3D)
							RvRFItem item = mapOfRFItems.computeIfAbsent(values.getRfName(), str -> createNewRFItem(str, project, null));
							// The folder path from the file is kept on the item so `addItemToDE`
							// can place it in a sub-group; it is removed there after use.
							item.addMetadata("path", values.getPath(), false);
							
							// *** store into map *** //
							List<Pair> itemsThisStation = resultsPerStation.computeIfAbsent(locUHD, l -> new ArrayList<Pair>());							

							// The duplication check is built again here because `checkTests` does
							// not return it; it decides whether a second sighting at this station
							// adds a pair.
							IRFIntegrityCheck duplicationCheck = getDuplicationCheck(lineCount, theDuplicationStatus, values);
							createPairIfNotExist(duplicationCheck, elem, item, itemsThisStation);
						}
					}
				}
			}
			catch (IOException | NullPointerException e)
			{
				// An error stops the rest of this file but the loop goes on to the next file; the
				// flag makes the whole import fail afterwards.
				Rvlog.logger.error("Exceptions: {}", e.toString());
				somethingBadHappened = true;
			}
			
			Rvlog.logger.debug("Fichier traité en {} ms", System.currentTimeMillis() - timestamp);
			timestamp = System.currentTimeMillis();
		}
		// Adds the file phase share, which is 20 once at least one file was seen.
		m_importProgress += fileImportProgress;
		// *** Handle CSV/links errors as fatal => abort *** //
		if (somethingBadHappened)
			return false;
		
		
		// *** Find TagElements 3D centers (PTS cloud intersection with ray from Locator UHD to Center of Tag2D) *** //
		
		final 	  RvSpatialIndexingHelper 	indexingHelper = getSpatialIndexingHelper(project);
		
		// Without a main acquisition campaign there is no index to pick against, so the import
		// stops before anything is added to the DE.
		if (indexingHelper == null)
		{
			Rvlog.logger.error("There is No pointcloud available for processing RF items");
			return false;
		}
		
		// Maps each item to its own `RvConfigurationManager`, which in turn holds the four lists
		// under the string keys above.
		RvConfigurationManager localisationDataMgr = new RvConfigurationManager();
		
		int count = 0;
		float resultAnalysisProgress = 0;
		
		// Picking parameters along the ray from the UHD locator
		double distanceToPivotMax = 6;
		double distanceToPivotMin = 0.01;
		float neighborhoodRadius = 0.05f;

		
		for (Map.Entry<RvLocator, List<Pair>> entry : resultsPerStation.entrySet())
		{
			++count;
			// The analysis phase covers the next 70 percent, weighted by station count rather than
			// by pair count.
			resultAnalysisProgress = (count / (float)resultsPerStation.size()) * 70f;
			progressHandler.accept(resultAnalysisProgress + m_importProgress);
			
			RvLocator locUHD = entry.getKey();
			// The standard locator is what later decides the group; the UHD one supplies the ray
			// origin.
			RvLocator std = locUHD.getStandardVersion();
			if (std == null)
				std = locUHD;
			
			List<Pair> itemsThisStation = entry.getValue();
			if (itemsThisStation == null)
				continue;
			
			for (Pair itemInfo : itemsThisStation)
			{
				RvRFItem rfitem =itemInfo.item;
				RvTagElement rfTagelem =itemInfo.tag;
				
				RvConfigurationManager localisationMgrThisRF = (RvConfigurationManager) localisationDataMgr.getConfigurationItem(rfitem);
				if (localisationMgrThisRF == null)
				{
					localisationMgrThisRF = new RvConfigurationManager();
					localisationDataMgr.setConfigurationItem(rfitem, localisationMgrThisRF);
				}
				
				// Direction from the locator toward the tag centre, already expressed in the data
				// system.
				Vectors.Vector3f tagCenterDirection = rfTagelem.getTagCenterDirectionInDataSystem();
				
				Points.Point3d eyeInDataSys = new Points.Point3d(locUHD.position());
				Vectors.Vector3d directionInDataSys = new Vectors.Vector3d(tagCenterDirection);
				
				try
				{
					IRvSpatialIndexingRecord pickedPoint = indexingHelper.getPickedPoint(eyeInDataSys, directionInDataSys, distanceToPivotMin, distanceToPivotMax, neighborhoodRadius, false, 0, 1, null, false, null, null, null, null);
					// A miss gives null, which is still stored so the four lists stay
					// index-aligned.
					Points.Point3d aPointOfTheCloud = pickedPoint == null? null : pickedPoint.getCoordsD();
					
					// Packs origin x, y, z followed by direction x, y, z.
					float[] ray = new float[6];
					ray[0] = (float)locUHD.position().x;
					ray[1] = (float)locUHD.position().y;
					ray[2] = (float)locUHD.position().z;
					
					ray[3] = tagCenterDirection.x;
					ray[4] = tagCenterDirection.y;
					ray[5] = tagCenterDirection.z;
					
					List<float[]> lesDemiDroitesDuCentreThisRF	= (List<float[]>) localisationMgrThisRF.getConfigurationItem(DEMI_DROITES);
					List<Points.Point3d> lesPointsDuCloudDuCentreThisRF	= (List<Points.Point3d>) localisationMgrThisRF.getConfigurationItem(POINTS_DU_CLOUD);
					List<RvLocator> lesLocatorsThisRF	= (List<RvLocator>) localisationMgrThisRF.getConfigurationItem(LOCATORS);
					List<RvLocator> lesLocatorsUHDThisRF	= (List<RvLocator>) localisationMgrThisRF.getConfigurationItem(LOCATORS_UHD);
					
					// The four lists are always created together, so testing only the first one is
					// enough.
					if (lesDemiDroitesDuCentreThisRF == null)
					{
						lesDemiDroitesDuCentreThisRF = new ArrayList<float[]>();
						localisationMgrThisRF.setConfigurationItem(DEMI_DROITES, lesDemiDroitesDuCentreThisRF);
						
						lesPointsDuCloudDuCentreThisRF = new ArrayList<Points.Point3d>();
						localisationMgrThisRF.setConfigurationItem(POINTS_DU_CLOUD, lesPointsDuCloudDuCentreThisRF);
						
						lesLocatorsThisRF = new ArrayList<RvLocator>();
						localisationMgrThisRF.setConfigurationItem(LOCATORS, lesLocatorsThisRF);
						
						lesLocatorsUHDThisRF = new ArrayList<RvLocator>();
						localisationMgrThisRF.setConfigurationItem(LOCATORS_UHD, lesLocatorsUHDThisRF);
					}
					
					lesDemiDroitesDuCentreThisRF.add(ray);
					lesPointsDuCloudDuCentreThisRF.add(aPointOfTheCloud);
					lesLocatorsThisRF.add(std);
					lesLocatorsUHDThisRF.add(locUHD);
				}
				catch (Exception e)
				{
					Rvlog.logger.error(Rvlog.toString(e));
					// Any picking error aborts the whole import; no item has been added to the DE
					// at this point.
					return false;
				}
			}
		}
		m_importProgress += resultAnalysisProgress;

		count = 0;
		float projectionCalculusProgress = 0;
		// The simple case is here (tag hits the cloud). 
		// 3D Projection is the point on the cloud.
		
		// *** Add or update tagElement in the front in the 3D item ***//
		// Add it in the appropriate Group.
		// Group names are generated based on the codification used in the site structure tree
	
		List<RvGroupStructureNode> createdGroups = new ArrayList<>();
		for (Map.Entry<String,RvRFItem> entry : mapOfRFItems.entrySet()) 
		{
			++count;
			// The final phase covers the last 10 percent, one step per distinct RF item.
			projectionCalculusProgress = (count / (float)mapOfRFItems.size()) * 10f;
			progressHandler.accept(projectionCalculusProgress + m_importProgress);
			
			// Add item to the appropriate group			
			addItemToDE(defaultFatherGroupNode, project, localisationDataMgr, createdGroups, entry);
			
		}
		
		// Notify that the structure under the default father node was modified
		RvGroupStructure structure = defaultFatherGroupNode.structure();
		// One structure event is fired after all additions rather than one per item.
		structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, defaultFatherGroupNode, false, null);
		
		m_importProgress = 100;
		progressHandler.accept(m_importProgress);

		return true;
	
		
	}

	/**
	 * Computes the item's 3D position from its recorded rays, cloud points and locators, chooses
	 * its group and adds it to the DE. Logs and skips an item with no recorded localisation.
	 */
	private void addItemToDE(RvGroupStructureNode defaultFatherGroupNode, RvProject project, RvConfigurationManager localisationDataMgr, List<RvGroupStructureNode> createdGroups, Map.Entry<String, RvRFItem> entry)
	{
		RvRFItem item = entry.getValue();
		if (item != null)
		{
			RvConfigurationManager localisationMgrThisRF = (RvConfigurationManager) localisationDataMgr.getConfigurationItem(item);
			
			if (localisationMgrThisRF == null)
				Rvlog.logger.error("RF item {} : no localization info found", item.getName());
			else
			{
				@SuppressWarnings("unchecked")
				List<float[]> lesDemiDroitesDuCentreThisRF = (List<float[]>) localisationMgrThisRF.getConfigurationItem(DEMI_DROITES);
				@SuppressWarnings("unchecked")
				List<Points.Point3d> lesPointsDuCloudDuCentreThisRF = (List<Points.Point3d>) localisationMgrThisRF.getConfigurationItem(POINTS_DU_CLOUD);
				@SuppressWarnings("unchecked")
				List<RvLocator> lesLocatorsThisRF = (List<RvLocator>) localisationMgrThisRF.getConfigurationItem(LOCATORS);
				@SuppressWarnings("unchecked")
				List<RvLocator> lesLocatorsUHDThisRF = (List<RvLocator>) localisationMgrThisRF.getConfigurationItem(LOCATORS_UHD);
				
				// Calculer la projection 3D de l'item et la stocker comme attribut.
				item.calculerProjection_RFItem_en3D(lesDemiDroitesDuCentreThisRF, lesPointsDuCloudDuCentreThisRF, lesLocatorsThisRF, lesLocatorsUHDThisRF);
				
				// Stored in the database and shown in the POV view only; -1 means no id was given
				// in the file.
				boolean bStoreInDB = true;
				boolean bShowIn3D = false;
				boolean bShowInPovView = true;
				boolean bShowInTopView = false;
				int idAsSpecifiedInFile = -1;
				String annoPath = (String) item.getMetadata("path");
				// The path value "A/B" becomes the group path {"A","B"}; an absent or empty value
				// gives an empty path.
				String[] path = RvUtil.isNullOrEmpty(annoPath) ? new String[0] : annoPath.split("/");
				RvGroupStructureNode bestFatherGroupNode = getBestFatherGroupNode(lesLocatorsThisRF, createdGroups, defaultFatherGroupNode, true, m_appState);
				// When no child node is returned, the item goes straight under the best father
				// group.
				RvGroupStructureNode gsNode = bestFatherGroupNode.getChildByPath(path, true, true, true, true);
				item.removeMetadata("path", false);
				project.getDE().processAddItem(item, gsNode == null ? bestFatherGroupNode : gsNode, new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView), bStoreInDB, idAsSpecifiedInFile, null);

				// Only items that reach the DE are counted by `getImportedRFNumber`.
				m_listOfImportedRF.add(item.id());
			}
		}
	}

	@SuppressWarnings("null")
	private RvSpatialIndexingHelper getSpatialIndexingHelper(@NotNull RvProject project)
	{
		RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
		// Null when the project has no main acquisition campaign.
		return campaign != null? campaign.spatialIndexingHelper() : null;
	}

	@SuppressWarnings("null")
	private boolean checkTests(RvProject project, File f, ParsingValues values, int lineCount, RFChecks currentrfChecker, RFDuplicationStatus theDuplicationStatus)
	{
		// Four corner points built from the line's values at indices 0 to 3.
		Tuple2i[] coordinates = {new Points.Point2i(values.get(0)), new Points.Point2i( values.get(1)),
								 new Points.Point2i( values.get(2)), new Points.Point2i( values.get(3))};
		
		// The system tag-elements group is searched to detect an RF already present in the DE.
		RvDEItemGroup tagElementsGroup = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.TagElements);
		
		List<IRFIntegrityCheck> blockingTests = new ArrayList<>();
		
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckCoordinatesInconsistancy(f.getName(), lineCount, coordinates)));
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckStationNameInconsistancy(f.getName(), lineCount, values.getStationName())));
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateMissingInconsistancy(f.getName(), lineCount, values.getStatus())));
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLocatorCheckNotFound(f.getName(), lineCount, values.getStationName(), project.getSiteStructure())));
		currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateDeleteWithEquipmentInconsistancy(f.getName(),lineCount, values.getStatus(), values.getEquipment(), values.getExtraEquipment()));
		IRFIntegrityCheck duplicationCheck = getDuplicationCheck(lineCount, theDuplicationStatus, values);
		currentrfChecker.registerAnIntegrityCheck(duplicationCheck);
		RFChecks.RFAlreadyExistsInDE rfAlreadyExistsInDECheck = new RFChecks.RFAlreadyExistsInDE(f.getName(), lineCount, values.getStationName(), values.getRfName(), tagElementsGroup);
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(rfAlreadyExistsInDECheck));
				
		return !RFChecks.passTestsAndReturnOnFailure(blockingTests);
		
	}

	private IRFIntegrityCheck getDuplicationCheck(int lineCount, RFDuplicationStatus theDuplicationStatus, ParsingValues values)
	{
		return theDuplicationStatus.createCheck(lineCount, values.getStationName(), values.getEquipment(), values.getExtraEquipment());
	}

	@SuppressWarnings("resource")
	//FIXME mettre les tests dans un IRFIntegrityCheck (intégrer toutes les vérifs d'intégrité de la structure Dossier et Fichier)
	private String[] readLine(BufferedReader br, String csvSplitBy) throws IOException
	{
		String[] columnNames = null;
		String line;
		line = br.readLine();
		if (!RvUtil.isNullOrEmpty(line))
		{
			String[] strSplit = line.split(csvSplitBy);// use comma as separator
			columnNames = new String[strSplit.length];
			for(int i = 0; i < strSplit.length ; ++i)
			{
				columnNames[i] = strSplit[i].trim();
			}
		}
		return columnNames;
	}

	@SuppressWarnings("static-method")
	private void createPairIfNotExist(IRFIntegrityCheck duplicationCheck, RvTagElement elem, RvRFItem item, List<Pair> itemsThisStation)
	{
		boolean bCreatePair = true;
		
		if ( !duplicationCheck.passTest())
		{
			double thisNewElemArea = elem.getAreaOnUnitSphere();
			
			for (Pair aPair : itemsThisStation)
			{
				if (aPair.item == item)
				{
					bCreatePair = false;
					RvTagElement alreadyRecordedElem = aPair.tag;
					if (thisNewElemArea > alreadyRecordedElem.getAreaOnUnitSphere())
					{
						aPair.replaceTagElement(elem);
					}
					break;
				}
			}
		}

		if (bCreatePair)
		{
			// The item only receives the element when a new pair is made.
			item.addTagElement_DUM(elem);
			
			// Store (Locator <-> {Pairs (item/Elem)}) in HashMap.
			Pair pair = new Pair(item,elem);
			itemsThisStation.add(pair);
		}
	}

	@SuppressWarnings("null")
	private ParsingValues fillValues(String[] columnNames, String[] strSplit)
	{
		ParsingValues values = new ParsingValues();
		for(int iField = 0 ; iField < Math.min(strSplit.length, columnNames.length) ; ++iField)
		{
			// A header name that is not a `CSVcolumns` constant makes `valueOf` throw
			// `IllegalArgumentException`; a null header array throws `NullPointerException`.
			RFChecks.CSVcolumns fieldName = RFChecks.CSVcolumns.valueOf(columnNames[iField]);
			String fieldVal = strSplit[iField].trim();
			if (Strings.isNotBlank(fieldVal))
			{
				switch (fieldName)
				{
					case filename:
						values.setStationName(fieldVal);
						break;
					case index:
						values.setIndex(fieldVal);
						break;
					case x1:
						values.setX(0,fieldVal);
						break;
					case y1: 
						values.setY(0,fieldVal);
						break;
					case x2:
						values.setX(1,fieldVal);
						break;
					case y2:
						values.setY(1,fieldVal);
						break;
					case x3:
						values.setX(2,fieldVal);
						break;
					case y3:
						values.setY(2,fieldVal);
						break;
					case x4:
						values.setX(3,fieldVal);
						break;
					case y4:
						values.setY(3,fieldVal);
						break;
					case status:
						values.setStatus(fieldVal);
						break;
					case equipment:
						values.setEquipment(fieldVal);
						break;
					case extra_equipment:
						values.setExtraEquipment(fieldVal);
						break;		
					case path:
						values.setpath(fieldVal);
						break;				
					default:
						break;									
				}
			}
		}
		return values;
	}

	private File[] getFiles(@NotNull File folder)
	{
		// Directories do not pass this filter; the ".csv" match is case-sensitive.
		FileFilter csvFilter = pathname -> !pathname.isDirectory() && pathname.getName().endsWith(".csv");
		// Returns null only when the folder is missing; `listFiles` can also return null for a
		// path that is not a directory.
		return folder.exists() ? folder.listFiles(csvFilter) : null;
	}
	
	private boolean isValidProject(RvProject project)
	{
		// Rejects a null project and any project other than the one given to the constructor.
		if ((project == null) || (project != m_project))
		{
			Rvlog.logger.error("Trying to perform a conflicting operation between different projects (not allowed)");
			return false;
		}
		return true;		
	}
	
	//TODOLOC Il faudrait rechercher le locateur brut (SOCO) et non le locateur OriginalNumberedSite
	public static RvLocator tryToFindALocator(String stationName, RvSiteStructure siteStructure)
	{
		RvLocator[] candidates = {siteStructure.getLocatorIgnoreSpecialCharacter(stationName, true), // doc text (alphanumérique) avec éventuellement des caractères "spéciaux"
									siteStructure.getLocatorInFileName(stationName), // S002000124E
						    		siteStructure.getLocatorEDFNameConvention(stationName),
					    			siteStructure.getLocatorUHD(stationName, "P")};
		
		Optional<RvLocator> firstNonNull = Arrays.asList(candidates).stream().filter(Objects::nonNull).filter(l -> l.isUHD()).findFirst();
		
		if (!firstNonNull.isPresent())
		{
			Rvlog.logger.error("CSV locator name does not meet the expected format. Name read: " + stationName);
			Rvlog.logger.error("It is neither locator name nor PALIER_SITE_TRANCHE_BATIMENT_PLANCHER_LOCAL_DATE_INDEX");
		}
		
		return firstNonNull.orElse(null);
	}
	
	/**
	 * Picks the site parent node seen most among the item's locators and returns a group named
	 * after it, reusing one made earlier in this load. Scores count consecutive runs: with parents
	 * A, A, B, A the map ends as A=1 and B=1.
	 */
	private RvGroupStructureNode getBestFatherGroupNode(List<RvLocator> lesLocatorsThisRF, List<RvGroupStructureNode> lesCreatedGroups, RvGroupStructureNode defaultFatherGroupNode, boolean createIfneeded, RvAppState appState)
	{
		RvSiteStructureNode previousParent = null;
		Map<RvSiteStructureNode,Integer> scoresOfSiteNodes = new HashMap<RvSiteStructureNode, Integer>();
		for(RvLocator loc : lesLocatorsThisRF)
		{
			
			RvSiteStructureNode parent = loc.siteStructurePov().getParent();
			if (parent.equals(previousParent))
			{
				// The same node as the previous iteration is already in the map, so the unboxing
				// here has a value.
				int score = scoresOfSiteNodes.get(previousParent);
				scoresOfSiteNodes.put(previousParent, score+1);
			}
			else
				scoresOfSiteNodes.put(parent, 1);
			previousParent = loc.siteStructurePov().getParent();
		}
		
		int highestScore = 0;
		Map.Entry<RvSiteStructureNode, Integer> selectedEntry = null;
		for (Map.Entry<RvSiteStructureNode, Integer>  entry: scoresOfSiteNodes.entrySet())
		{
			int currentScore = entry.getValue();
			// Strictly greater, so on a tie the first entry in the map's iteration order wins, and
			// that order is not defined for a `HashMap`.
			if (currentScore > highestScore)
			{
				selectedEntry = entry;
				highestScore = currentScore;
			}
		}
		
		
		if (selectedEntry != null)
		{
			for (RvGroupStructureNode group : lesCreatedGroups)
			{
				// Groups are matched to site nodes by name only.
				if (group.name().equals(selectedEntry.getKey().name()))
				{
					return group;
				}
			}
			
			RvGroupStructureNode createdGroup = createGroup(defaultFatherGroupNode, selectedEntry, appState);
			lesCreatedGroups.add(createdGroup);
			return createdGroup;
		}

		// Reached only when the locator list is empty.
		return defaultFatherGroupNode;
	}

	/**
	 * Creates a new group named after the chosen site node, dated now and stored in the DB, under
	 * the default father group.
	 */
	private RvGroupStructureNode createGroup(RvGroupStructureNode defaultFatherGroupNode, Map.Entry<RvSiteStructureNode, Integer> selectedEntry, RvAppState appState)
	{
		RvGroupStructureNode group;
		RvDE relatedDE = defaultFatherGroupNode.getRelatedDE();
		Date dateCreation = new Date();
		
		{
			RvDEItemGroup thisGroup = new RvDEItemGroup(appState);
			thisGroup.setName(selectedEntry.getKey().name(), false);
			thisGroup.setDateCreation(dateCreation);
			thisGroup.setDateModified(dateCreation, false);
			boolean bStoreInDB = true;
			
			group = relatedDE.processAddGroup(thisGroup, defaultFatherGroupNode, bStoreInDB);	
		}

		return group;
	}

	/**
	 * With no bounding box the reference is a sphere of radius about 0.15; otherwise it is a box
	 * set from the bounding box. The item shows its name, is half transparent and is marked as
	 * having a centre set.
	 */
	private RvRFItem createNewRFItem(String name, RvProject project, RvBoundingBox bb)
	{
		RvDEItem item;
		RvRFItem newItem = new RvRFItem(m_appState, project);
		
		if (bb == null) {
			RvSphereItem sphere = new RvSphereItem(m_appState, project);
			sphere.setRadius(0.15000000596046448,false);
			item = sphere;
		}
		else {
			RvGenericBoxItem box = new RvGenericBoxItem(m_appState, project);
			box.set_DUM(bb);
			item = box;
		}

		newItem.setReference(item);
		
		newItem.name(name,false);
		newItem.setDisplayOverlayName(true,false, false);
		newItem.setTransparency(0.5f,false);
		newItem.setIsCenterSet_DUM(true);
		newItem.doneCreating_DUM();
		
		return newItem;
	}

	/**
	 * Builds an item from a tag record, using its bounding box as the reference and its centre as
	 * the translation, and appends it to the list for the tag's category. Always returns true;
	 * nothing is added to the DE here.
	 */
	public boolean addRfFromTag(RvTagRecord tag, RvProject project, Map<RvQuantumCategories, List<RvRFItem>> map)
	{
		RvRFItem item = createNewRFItem(tag.getTagNumber(), project, tag.getTagBoundingBox());
		item.setSourceLocatorName(tag.getBestVisibleLocator(), false);
		
		Matrices.Mat4f mtx = item.getTransformationMatrix();
		mtx.setTranslation(new Vector3f(tag.getTagBoundingBox().getCenter()));
		item.setTransformationMatrix_DUM(mtx);

		RvQuantumCategories category = RvQuantumCategories.find(tag);
		map.computeIfAbsent(category, c -> new ArrayList<>()).add(item);
		
		return true;
	}

	/**
	 * Adds the category's items under a child group of the root, reusing a child with the same
	 * name. Returns false for a null or empty list.
	 */
	public boolean addGroupToHold(RvQuantumCategories category, RvGroupStructureNode rootGroup, List<RvRFItem> items)
	{
		// Items are here, add them to the DE
		if (RvUtil.isNullOrEmpty(items))
			return false;
		
		String name = category.name();
		String description = category.description;
		
		String groupName;
		// The " : " separator is not counted; for example, a 4-char name and 30-char description
		// give 34, so the first 30 characters of the joined text are kept and "..." is added.
		if (description.length() + name.length() < 30) 
			groupName = name + " : " + description;
		else
			groupName = (name + " : " + description).substring(0, 30) + "...";
		RvGroupStructureNode gp;

		RvDE relatedDE = rootGroup.getRelatedDE();
		gp = rootGroup.getFirstChildByName(groupName, null);
		if (gp == null)
		{
			// The description is stored as comments only on a newly created group.
			gp = rootGroup.structure().createGroupStructureNode(groupName, 0, rootGroup.id(), null);
			gp.getItemGroup().setComments(description, false);
		}
		
		for (RvRFItem item : items)
		{
			relatedDE.processAddItem(item, gp);
		}

		return true;
	}
		
	/**
	 * Links an item to the tag element seen for it at one station; the element can be swapped when
	 * a larger duplicate appears.
	 */
	private static class Pair
	{
		public RvRFItem item;
		public RvTagElement tag;
		
		public Pair(RvRFItem item, RvTagElement tag)
		{
			this.item = item;
			this.tag = tag;
		}
	
		public void replaceTagElement(RvTagElement elem)
		{
			this.tag = elem;
		}
	}
}
