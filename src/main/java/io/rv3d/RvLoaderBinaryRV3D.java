package io.rv3d;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.CountingDataInputStream;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.HyperPath;
import util.RvMutable;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;

/**
 * Reads the native binary files (.msb, inside the .msz archives): a header, then either the
 * groups (each with the relative id of its father) and the items (each with the relative id of its
 * group), or the tree of groups and items between BEGIN_STRUCTURE and END_STRUCTURE. The groups
 * and items are put under the father group node of the {@link ParamsLoader}; the highest group
 * read is the result "highestLevelGroup".
 */
public class RvLoaderBinaryRV3D extends io.RvLoader {

	/** a file of the attached files folder of an archive */
	public static class ZipEntryData {
		public final Path path;
		public final long size;

		public ZipEntryData(Path path, long size) {
			this.path = path;
			this.size = size;
		}
	}

	private final RvAppState m_appState;
	private final RvProject m_project;
	private final String m_rootGroupName;
	private final AtomicInteger m_nbPrim = new AtomicInteger();
	private final AtomicInteger m_nbPrimNoInstance = new AtomicInteger();

	public RvLoaderBinaryRV3D(RvAppState appState, RvProject project) {
		this(appState, project, "", null);
	}

	/** @param rootGroupName name of the highest group, its name in the file when empty */
	public RvLoaderBinaryRV3D(RvAppState appState, RvProject project, String rootGroupName, @Nullable IRvNotifProgress notif) {
		super(notif);
		m_appState = appState;
		m_project = project;
		m_rootGroupName = rootGroupName;
	}

	@Override
	public RvBaseOBS getRootNode() { return null; }

	/** the items read so far */
	public int getNbPrim() { return m_nbPrim.get(); }

	/** the files of the attached files folder, by the name of the item they belong to (their base name) */
	public static Map<String, List<ZipEntryData>> getAttachedDataMap(@Nullable File dir) {
		Map<String, List<ZipEntryData>> map = new HashMap<>();
		if (dir == null || !dir.isDirectory())
			return map;
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			files.filter(Files::isRegularFile).forEach(p -> {
				String name = p.getFileName().toString();
				String key = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
				map.computeIfAbsent(key, k -> new ArrayList<>()).add(new ZipEntryData(p, p.toFile().length()));
			});
		} catch (IOException e) {
			Rvlog.logger.error("Can't list the attached files of " + dir + ": " + e.getMessage());
		}
		return map;
	}

	@Override
	public RvDEItemGroup parseObjectStreamBinary(CountingDataInputStream dis) throws Exception {
		RvConfigurationManager header = RvIoBinaryRV3D.readHeaderBinary(dis, getNotif());
		if (header == null)
			return null;
		inputFileVersionId = (String) header.getConfigurationItem("VERSIONID");
		String additionalInfo = (String) header.getConfigurationItem("ADDITIONAL INFO");
		inputFileInternalFormat = "";
		boolean bTree = false;
		if (additionalInfo != null)
			for (String info : additionalInfo.split(";")) {
				if (info.startsWith("internal format = "))
					inputFileInternalFormat = info.substring("internal format = ".length()).trim();
				else if (info.trim().equals("tree structure"))
					bTree = true;
			}
		ParamsLoader params = configManager;
		// the name of the highest group: the one asked for, else its name in the file
		String imposedName = m_rootGroupName != null && !m_rootGroupName.isEmpty() ? m_rootGroupName : null;
		Color col = params.col != null ? params.col : (Color) header.getConfigurationItem("GROUPCOLOR");
		RvDEItemGroup highestLevelGroup = params.highestLevelGroup;
		RvElementStatusFlag statusFlag = params.statusFlag != null ? params.statusFlag : new RvElementStatusFlag(true, true, true);
		Path textureRoot = params.bAllowTexture && params.srcAttachedFilesPath != null ? params.srcAttachedFilesPath : null;
		File srcAttachedDir = params.srcAttachedFilesPath != null ? params.srcAttachedFilesPath.toFile() : null;
		Map<String, List<ZipEntryData>> attachedDataMap = params.attachedDataMap != null ? params.attachedDataMap : getAttachedDataMap(srcAttachedDir);
		RvConfigurationManager newItemsMgr = new RvConfigurationManager();

		if (bTree) {
			String tag = RvIoBinaryRV3D.readUTF(dis, "tag");
			if (!RvDEItemGroup.tagBeginStructure.equals(tag))
				throw new IOException("Expected " + RvDEItemGroup.tagBeginStructure + ", read " + tag);
			// the first group read is the highest one, the next ones go in it
			boolean bFirst = true;
			while (RvDEItemGroup.tagBeginGroup.equals(tag = RvIoBinaryRV3D.readUTF(dis, "tag"))) {
				RvDEItemGroup group = RvDEItemGroup.readBinaryRecursive(dis, inputFileVersionId, inputFileInternalFormat,
						bFirst ? highestLevelGroup : null, bFirst ? imposedName : null, null, col,
						bFirst ? params.fatherGroupNode : highestLevelGroup.getGroupStructureNode(), params.addToDE, params.bStoreInDB, false,
						textureRoot, m_mtxUserToProjMotor, statusFlag, srcAttachedDir, attachedDataMap, getNotif(), m_progressWatcher, null,
						newItemsMgr, m_nbPrim, m_nbPrimNoInstance, new RvMutable.Int());
				if (bFirst)
					highestLevelGroup = group;
				bFirst = false;
			}
			if (!RvDEItemGroup.tagEndStructure.equals(tag))
				Rvlog.logger.warn("Structure of " + completeFilename + " ends with " + tag);
		} else {
			// groups: the first one is the highest, the others go under their father
			Map<Integer, RvGroupStructureNode> nodesById = new HashMap<>();
			int nbGroups = dis.readInt();
			for (int g = 0; g < nbGroups; g++) {
				RvConfigurationManager info = RvDEItemGroup.readBinaryDum(dis, inputFileVersionId, inputFileInternalFormat);
				if (info == null)
					throw new IOException("Unreadable group " + g + " of " + nbGroups);
				RvGroupStructureNode node;
				if (g == 0) {
					node = RvGroupStructureNode.createOrUpdateGroup(highestLevelGroup, info, m_appState, imposedName, null, col,
							params.fatherGroupNode, params.addToDE, params.bStoreInDB);
					highestLevelGroup = node.getItemGroup();
				} else {
					RvGroupStructureNode father = nodesById.getOrDefault((Integer) info.getConfigurationItem("FATHER ID"),
							highestLevelGroup.getGroupStructureNode());
					node = RvGroupStructureNode.createOrUpdateGroup(null, info, m_appState, null, null, col, father, params.addToDE,
							params.bStoreInDB);
				}
				nodesById.put((Integer) info.getConfigurationItem("ID"), node);
			}
			dis.readBoolean(); // end of the groups
			if (highestLevelGroup == null)
				throw new IOException("No group in " + completeFilename);
			int nbItems = dis.readInt();
			RvMutable.Int previousPercentRead = new RvMutable.Int();
			for (int i = 0; i < nbItems; i++) {
				readItemBinary(dis, inputFileVersionId, inputFileInternalFormat, textureRoot, m_mtxUserToProjMotor, statusFlag, srcAttachedDir,
						attachedDataMap, params.addToDE, params.bStoreInDB, highestLevelGroup.getGroupStructureNode(), m_project,
						params.destAttachedFilesPath, params.col, nodesById, getNotif(), null, newItemsMgr, m_nbPrim, m_nbPrimNoInstance);
				acknowledgeProgress(dis, previousPercentRead, m_progressWatcher, getNotif());
			}
		}
		if (m_nbPrimNoInstance.get() > 0)
			getNotif().addWarning(m_nbPrimNoInstance.get() + " item(s) of " + completeFilename + " could not be read");
		resultManager.setConfigurationItem("highestLevelGroup", highestLevelGroup);
		return highestLevelGroup;
	}

	/**
	 * Reads one item and puts it in its group: the group of its relative id in nodesById, else gsNode.
	 * @param destAttachedFilesPath where the item's attached files (in attachedDataMap) are copied to
	 * @param col colour of the items without their own, null to keep theirs
	 * @param sections unused byte ranges of the sections read, may be null
	 * @return the item, null when it could not be read
	 */
	public static RvDEItem readItemBinary(CountingDataInputStream dis, String versionId, String format, @Nullable Path textureRootPath,
			@Nullable Matrices.Mat4d matrixFromSrcToProjectDataMotor, RvElementStatusFlag statusFlag, @Nullable File srcAttachedFilesDir,
			@Nullable Map<String, List<ZipEntryData>> attachedDataMap, boolean bAddToDE, boolean bStoreInDB, @NotNull RvGroupStructureNode gsNode,
			RvProject project, @Nullable Path destAttachedFilesPath, @Nullable Color col, @Nullable Map<Integer, RvGroupStructureNode> nodesById,
			@NotNull IRvNotifProgress notif, @Nullable long[] sections, RvConfigurationManager newItemsMgr, @NotNull AtomicInteger nbPrim,
			@NotNull AtomicInteger nbPrimNoInstance) {
		RvDEItem item;
		try {
			item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, project, versionId, format, textureRootPath);
		} catch (Exception e) {
			nbPrimNoInstance.incrementAndGet();
			notif.addError("Unreadable item: " + e.getMessage());
			return null;
		}
		if (item == null) {
			nbPrimNoInstance.incrementAndGet();
			return null;
		}
		nbPrim.incrementAndGet();
		if (matrixFromSrcToProjectDataMotor != null)
			item.addTransform_DUM(matrixFromSrcToProjectDataMotor);
		if (col != null && item.getOverrideColor() == null)
			item.setOverrideColor(col, false, false);
		String sourceId = String.valueOf(item.id());
		RvGroupStructureNode node = gsNode;
		if (nodesById != null)
			node = nodesById.getOrDefault((int) item.getItemGroupId(), gsNode);
		if (bAddToDE && project != null && project.getDE() != null)
			project.getDE().processAddItem(item, node, statusFlag, bStoreInDB, -1, null);
		else
			node.getItemGroup().linkItemToGroup_DUM(item);
		copyAttachedFiles(item, sourceId, attachedDataMap, destAttachedFilesPath);
		if (newItemsMgr != null)
			newItemsMgr.setConfigurationItem(item.classId(), newItemsMgr.getInt(item.classId(), 0) + 1);
		return item;
	}

	/** copies the attached files of the item's source id to the destination, named after its new id */
	private static void copyAttachedFiles(RvDEItem item, String sourceId, @Nullable Map<String, List<ZipEntryData>> attachedDataMap,
			@Nullable Path destAttachedFilesPath) {
		if (attachedDataMap == null || destAttachedFilesPath == null)
			return;
		List<ZipEntryData> entries = attachedDataMap.get(sourceId);
		if (entries == null)
			return;
		for (ZipEntryData entry : entries) {
			String name = entry.path.getFileName().toString();
			Path dest = destAttachedFilesPath.resolve(item.id() + name.substring(sourceId.length()));
			try {
				Files.createDirectories(destAttachedFilesPath);
				Files.copy(entry.path, dest, StandardCopyOption.REPLACE_EXISTING);
				item.setHyperlink(new HyperPath(dest), false);
			} catch (IOException e) {
				Rvlog.logger.error("Can't copy the attached file " + entry.path + ": " + e.getMessage());
			}
		}
	}

	/**
	 * The groups of the node tree obs, empty, under nodeStructRoot: one group a node, named after
	 * it, with its text attributes as metadata. Each node is mapped in groupObsMappingMgr to its
	 * group, with its group node as argument.
	 * @param rootGroup the group of the root node, created when null
	 * @return the group of the root node
	 */
	public static RvDEItemGroup prepareEmptyGroup(@Nullable RvDEItemGroup rootGroup, RvBaseOBS obs, RvAppState appState,
			RvGroupStructureNode nodeStructRoot, Color col, boolean bAddToDE, boolean bStoreInDB, IRvNotifProgress notif,
			RvConfigurationManager groupObsMappingMgr) {
		RvGroupStructureNode node = rootGroup != null ? rootGroup.getGroupStructureNode()
				: RvGroupStructureNode.createGroup(appState, obs.id(), nodeStructRoot, bAddToDE, bStoreInDB, new Date());
		RvDEItemGroup group = node.getItemGroup();
		Object obsColor = obs.dataManager() != null ? obs.dataManager().getConfigurationItem("COLOR") : null;
		Color color = obsColor instanceof Color c ? c : col;
		if (color != null)
			group.setColor(color);
		if (obs.getTextAttributes() != null)
			obs.getTextAttributes().forEach((key, value) -> group.addMetadata(key, value, false));
		groupObsMappingMgr.setConfigurationItem(obs, group, node);
		for (RvBaseOBS child : obs.children())
			prepareEmptyGroup(null, child, appState, node, color, bAddToDE, bStoreInDB, notif, groupObsMappingMgr);
		return group;
	}
}
