package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.RvLoader;
import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Color;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import notifications.IRvNotifProgress;

import rv3D.NotNull;

import settings.RvColorSettings;

import tasks.RvTask;

import util.RvTranslation;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

public abstract class RvIoGroup {
	protected static boolean DEBUG_SINGLE_GROUP = false;
	public RvProject getProject() {
		return getImporter().getProject();
	}
	public RvAppState getAppState() {
		return getImporter().getAppState();
	}
	@NotNull
	public RvImportOperation getImporter() {
		return m_importer;
	}

	/**
	 * Nombre de primitives lu dans le fichier
	 */
	protected int m_iPrims = 0;
	/**
	 * Nombre de primitives skippées
	 * */
	protected int m_iPrimsSkipped = 0;
	/** trace rvm */
	public boolean isVerbose = false;
	public boolean keepFullPaths = false;

	protected RvColorSettings m_ColorSettings = null;

	/**
	 * A watcher to communicate progression to event subscribers.
	 */
	protected BiConsumer<Long, Long> m_progressWatcher = RvLoader.EMPTY_WATCHER;
	public void setColorSetting(RvColorSettings mappingColorsChoice) {
		m_ColorSettings = mappingColorsChoice;
	}
	public File getFileName() {
		return getImporter().getFile();
	}
	public int getNbPrim() {
		return m_iPrims;
	}
	public int getNbPrimNonInst() {
		return m_iPrimsSkipped;
	}
	public RvMessageManager getMessageManager() {
		return getImporter().getMessageMgr();
	}
	public IRvNotifProgress getNotif() {
		return getImporter().getNotif();
	}
	public boolean getRelativityImport() {
		return false;
	}
	protected void createProgressBar(RvImportOperation parameters) {
		RvTask progressBar = parameters.getTask();
		if (progressBar != null) {
			BiConsumer<Long, Long> watcher = (final Long done, final Long total) -> {
				// The product is computed in float before dividing, so a large done count cannot
				// overflow a long. Example: done 250, total 1000 gives 25. A total of zero gives
				// an infinite or NaN quotient, which the int cast turns into Integer.MAX_VALUE or
				// 0.
				final int progress = (int) (100.0F * done.longValue() / total.longValue());
				progressBar.setPercent(progress);
			};
			setProgressWatcher(watcher);
		}
	}
	/**
	 * setProgressWatcher allows sending back "progress" information from the
	 * reader to the sender. If no watcher is provided, set controller to a
	 * default static final void method as after setting it to null
	 * @param watcher
	 */
	void setProgressWatcher(BiConsumer<Long, Long> watcher) {
		// A null watcher falls back to the shared empty watcher, so m_progressWatcher is never
		// null and callers can invoke it without checking.
		if (watcher != null) m_progressWatcher = watcher;
		else m_progressWatcher = RvLoader.EMPTY_WATCHER;
	}
	
	protected void showStats() {
		logMessage(RvMessageManager.KEY_STATISTIQUES, (new RvTranslation("RvIoGroup.ttc.msgtotalprim")).toString() + m_iPrims);
		// Primitives kept are the total read minus those skipped.
		logMessage(RvMessageManager.KEY_STATISTIQUES, (new RvTranslation("RvIoGroup.ttc.msgtotalprimOK")).toString() + (m_iPrims - m_iPrimsSkipped));
		logMessage(RvMessageManager.KEY_STATISTIQUES, (new RvTranslation("RvIoGroup.ttc.msgtotalprimNOK")).toString() + m_iPrimsSkipped);
	}
	protected @NotNull RvImportOperation m_importer;
	public RvIoGroup(RvImportOperation importer) {
		m_importer = importer;
	}

	protected static RvDEItemGroup obsToGroups(RvBaseOBS obs, RvDEItemGroup fatherGroup, RvMessageManager messMgr, RvConfigurationManager groupObsMappingMgr) {
		if (obs == null) return null;

		// The "UNIQUE ID" entry must hold an Integer. A missing entry fails on unboxing.
		final int thisGroupId = (int) obs.dataManager().getConfigurationItem("UNIQUE ID");

		RvDEItemGroup thisGroup = new RvDEItemGroup(null);
		thisGroup.setName(obs.id(), false);
		thisGroup.setIdForced_DUM(thisGroupId);
		Color col = ((Color)obs.dataManager().getConfigurationItem("COLOR"));
		if (col != null) thisGroup.setColor_DUM(col);
		if (fatherGroup != null) fatherGroup.addChild(thisGroup);
		/*
		 * This map keeps track of the way we map OBS <=> Groups and is used later in the process when
		 * we get the items corresponding to the current OBS and need to link them to the corresponding
		 * group, defned here
		 */
		groupObsMappingMgr.setConfigurationItem(obs.dataManager().getConfigurationItem("UNIQUE ID"), thisGroup);

		if (obs.children() != null) {
			for (RvBaseOBS child : obs.children()) {
				obsToGroups(child, thisGroup, messMgr, groupObsMappingMgr);
			}
			return thisGroup;
		} else return thisGroup;
	}
	protected static RvGroupStructureNode convertObsToGroupStructureNode(RvBaseOBS obs, RvGroupStructure structure, RvGroupStructureNode fatherGroupNode, Color col, RvMessageManager messMgr, RvConfigurationManager groupObsMappingMgr, final int [] maxIdGroup, final int groupIdIncr) {
		if (obs == null) return null;

		RvDEItemGroup thisGroup = new RvDEItemGroup(null);
		thisGroup.setName(obs.id(), false);
		// on impose les ID
		final int thisGroupId = maxIdGroup[0] + groupIdIncr;
		thisGroup.setIdForced_DUM(thisGroupId);
		// The caller reads the highest id assigned from maxIdGroup[0] after the walk.
		maxIdGroup[0] = thisGroupId;
		// on applique la couleur passée en paramètre
		if (col != null)
			thisGroup.setColor_DUM(col);
		else
			thisGroup.setColor_DUM(RvColorSettings.DEFAULTCOLOR); // par défaut
		int creatorId = 0;

		// The same instant is used for both creation and modification, so a fresh group shows as
		// unmodified.
		Date dateCreation = new Date(); // on fixe la date de création du groupe
										// à la date actuelle

		thisGroup.setCreatorId(creatorId);
		thisGroup.setDateCreation(dateCreation);
		thisGroup.setDateModified(dateCreation, false);

		if (fatherGroupNode != null)
			fatherGroupNode.getItemGroup().addChild(thisGroup);

		RvGroupStructureNode gsNode = new RvGroupStructureNode(structure);
		gsNode.setGroup(thisGroup);

		if (fatherGroupNode != null)
			fatherGroupNode.addChild(gsNode);
		/*
		 * This map keeps track of the way we map OBS <=> Groups and is used
		 * later in the process when we get the items corresponding to the
		 * current OBS and need to link them to the corresponding group, defned
		 * here
		 */
		groupObsMappingMgr.setConfigurationItem(obs, thisGroup, gsNode);

		if (obs.children() != null) {
			for (RvBaseOBS child : obs.children()) {
				convertObsToGroupStructureNode(child, structure, gsNode, col, messMgr, groupObsMappingMgr, maxIdGroup, groupIdIncr);
			}
			return gsNode;
		} else return gsNode;
	}

	public static RvGroupStructure createGroupStructure(RvBaseOBS obs, Color col, RvMessageManager messMgr, RvConfigurationManager groupObsMappingMgr, final int [] maxIdGroup, final int groupIdIncr) {

		RvGroupStructure structure = new RvGroupStructure(false, null);
		// A null OBS returns null and discards the structure built just above.
		if (obs == null) return null;

		convertObsToGroupStructureNode(obs, structure, structure.root(), col, messMgr, groupObsMappingMgr,  maxIdGroup, groupIdIncr);

		return structure;
	}
	public static void writeObjs(RvDEItemGroup root, String outputDir) throws IOException {
		Rvlog.logger.info("writing objs");
		RvIoBinaryRV3D.writeObjectsTxtFile(root, new File(outputDir));
	}
	public static void waitForEnter() {
		// à utiliser en debug pour ne pas passer direct à la fenêtre suivante

		Console c = System.console();
		// System.console() is null when there is no interactive terminal, and then this returns at
		// once without waiting.
		if (c != null) {
			c.format("appuyez sur ENTREE.\n");
			c.readLine();
		}
	} // DEBUG

	/**
	 * Crée les groupes correspondant aux OBS, puis ajoute les items de chaque
	 * OBS soit au DE du projet, soit directement au groupe correspondant.
	 *
	 * @param theCompleteOBS
	 * @param col
	 * @param bStoreInDB
	 * @return
	 */
	public RvDEItemGroup addOBS(RvAppState appState, RvBaseOBS theCompleteOBS, RvGroupStructureNode nodeStructRoot, Color col,
			boolean bAddToDE, boolean bStoreInDB, @NotNull IRvNotifProgress notif, int[] nbPrimPerType, boolean bFireEventGroupAdded, RvElementStatusFlag statusFlag) {

		Rvlog.logger.debug("Adding groups");

		final RvConfigurationManager groupObsMappingMgr = new RvConfigurationManager();
		IRvProject project = RvProjectManager.getRelatedProject(nodeStructRoot);
		final RvDEItemGroup groupRoot = RvLoaderBinaryRV3D.prepareEmptyGroup(null, theCompleteOBS, appState, nodeStructRoot, col, bAddToDE, bStoreInDB, notif, groupObsMappingMgr);

		if (bAddToDE) Rvlog.logger.debug("Adding items to DE");
		else  Rvlog.logger.debug("Adding items to group");

		RvConfigurationManager newItemsMgr = new RvConfigurationManager();

		// The lambda below cannot assign a captured local, so the running count is kept in an
		// AtomicInteger.
		final AtomicInteger counter = new AtomicInteger(0);

		theCompleteOBS.walk(obs -> {
			List<RvDEItem> items = obs.getItems();
			// An OBS with no item list adds nothing to the counts.
			if (items == null) return;
			RvDEItemGroup group;
			RvGroupStructureNode gsNode;
			// In normal mode each OBS reads back its group and node from the mapping passed to
			// prepareEmptyGroup above. The debug flag instead puts every item in the root group.
			if (!DEBUG_SINGLE_GROUP) {
				group = (RvDEItemGroup) groupObsMappingMgr.getConfigurationItem(obs);
				gsNode = (RvGroupStructureNode) groupObsMappingMgr
						.getConfigurationItemArguments(obs);
			} else {
				group = groupRoot;
				gsNode = group.getGroupStructureNode();
			}

			for (RvDEItem item : items) {
				int nbNewItems = counter.incrementAndGet();

				// Items go through the project's DE only when requested and when a project and DE
				// exist. Otherwise they are linked straight to the group.
				if (bAddToDE && project != null && project.getDE() != null)
					project.getDE().processAddItem(
							item,
							gsNode,
							statusFlag,
							bStoreInDB, -1, null);
				else
					group.linkItemToGroup_DUM(item);

				// décompte par classe d'item
				{
					// Counts per item class, starting at 0 the first time a class is seen.
					newItemsMgr.setConfigurationItem(
							item.classId(),
							newItemsMgr.getInt(item.classId(), 0) + 1);
				}

				// Progress is logged only on every 5000th item, to keep the log short on large
				// imports.
				if (nbNewItems % 5000 == 0)
					Rvlog.logger.debug(nbNewItems + " items already created");

			}
		});

		// décompte des items
		if (nbPrimPerType != null) {
			// Index 0 holds the overall primitive total. Later indices are per type and are logged
			// only when non-zero.
			logMessage(RvMessageManager.KEY_STATISTIQUES, (new StringBuilder()).append(new RvTranslation("RvIoGroup.ttc.msgtotalprimread")).append(" = ").append(nbPrimPerType[0]).toString());
			for (int j = 1; j < nbPrimPerType.length; j++) {
				if (nbPrimPerType[j] > 0) {
					logMessage(RvMessageManager.KEY_STATISTIQUES, (new StringBuilder()).append(new RvTranslation("RvIoGroup.ttc.msgtotalprimread")).append(" (").append(j).append(") = ").append(nbPrimPerType[j]).toString());
				}
			}
		}
		// décompte des items
		logMessage(RvMessageManager.KEY_STATISTIQUES, new StringBuilder().append(new RvTranslation("RvIoGroup.ttc.msgitems")).append(" = ").append(counter.get()).toString());
		Set<Map.Entry<Object, Object>> set = newItemsMgr.getiterableSet();
		for (Map.Entry<Object, Object> entry : set) {
			// Keys are the class ids and values the int counts stored in the item loop above.
			int itemClassId = (int) entry.getKey();
			int nbItemsOfThatType = (int) entry.getValue();

			logMessage(RvMessageManager.KEY_STATISTIQUES, (new StringBuilder()).append(new RvTranslation("RvIoGroup.ttc.msgitems")).append(" (").append(RvDEItem.getTranslatedNameForID(itemClassId)).append(") = ").append(nbItemsOfThatType).toString());
		}
		return groupRoot;
	}

	public abstract RvDEItemGroup loadGroup();
	public void logMessage(String sKey, String sMess) { getNotif().addMessage(sKey, sMess); }
}
