package app.de;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import database.RvDatabaseHelper;
import database.RvDatabaseManager;

import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvRFItem;
import tag.view.RvRFStructure;

import util.RvSystemDef;
import util.RvSystemDef.SystemGroup;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/** The data explorer of a project (its "dossier d'exploitation"): its groups and items, the database
 * they are stored in, the active group, and the operations that add, move and copy them. */
public class RvDE
{
	private static final String COPY_FORMAT = "complete";

	private final @Nullable RvAppState m_appState;
	private final @Nullable RvProject m_project;
	private int m_id;
	private String m_name = "";
	private @Nullable Path m_deDirectory;
	private @Nullable String m_dbName;
	private @Nullable String m_dbDirectory;
	private @Nullable RvDatabaseManager m_databaseManager;
	private final RvGroupStructure m_groupStructure;
	private final RvRFStructure m_rfStructure;
	private @Nullable RvDEItemGroup m_activeGroup;
	/** the last ids given when there is no database */
	private long m_lastGroupId;
	private long m_lastItemId;

	public RvDE (@Nullable RvAppState appState, @Nullable RvProject project)
	{
		m_appState = appState;
		m_project = project;
		m_groupStructure = new RvGroupStructure(true, this);
		m_rfStructure = new RvRFStructure(this);
	}

	public @Nullable RvAppState appState () { return m_appState; }
	public @Nullable RvProject getProject () { return m_project; }
	public RvGroupStructure getGroupStructure () { return m_groupStructure; }
	public RvRFStructure getRFStructure () { return m_rfStructure; }

	public int id () { return m_id; }
	public void setId (int id) { m_id = id; }
	public String name () { return m_name; }
	public void name (String name) { m_name = name; }

	/** @return the folder of the DE's files (attached files...), as text; null if not set */
	public @Nullable String DEDirectory () { return m_deDirectory != null ? m_deDirectory.toString() : null; }
	public @Nullable Path dirDE () { return m_deDirectory; }
	public void setDEDirectory (@Nullable Path deDirectory) { m_deDirectory = deDirectory; }

	/** Opens (lazily) the database dbName in dbDirectory for this DE. */
	public void setDatabaseManager (String dbName, String dbDirectory)
	{
		m_dbName = dbName;
		m_dbDirectory = dbDirectory;
		m_databaseManager = new RvDatabaseManager(m_project, dbName, dbDirectory);
	}

	public @Nullable RvDatabaseManager databaseManager () { return m_databaseManager; }
	public @Nullable String DBName () { return m_dbName; }
	public @Nullable String DBDirectory () { return m_dbDirectory; }

	/** Opens the database, creating it if it is missing. */
	public boolean establishDBConnection () { return m_databaseManager != null && m_databaseManager.establishDBConnection() != null; }

	public boolean shutdownDataBase (String dbName) { return m_databaseManager != null && m_databaseManager.shutdownDatabase(dbName); }

	/** Creates the user in the database when it is missing, and commits it. */
	public void createUserIfNeeded (String userName)
	{
		if (m_databaseManager == null) return;
		m_databaseManager.createUserIfNeeded(DBName(), userName);
		RvDatabaseHelper.commitTransaction(m_databaseManager.getConnection(DBName()));
	}

	/** Makes the database follow the item and group events of the current application. */
	public void connectToCurrentAppState ()
	{
		if (m_databaseManager == null) return;
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null && !appState.getDEItemListeners().contains(m_databaseManager))
			appState.addDEItemListener(m_databaseManager);
		RvProjectManager manager = RvProjectManager.getCurrent();
		if (manager != null && !manager.getGroupStructureListeners().contains(m_databaseManager))
			manager.addGroupStructureListener(m_databaseManager);
	}

	/** Forgets the groups and items (the database is kept). */
	public void clear_DUM ()
	{
		m_activeGroup = null;
		m_lastGroupId = 0;
		m_lastItemId = 0;
		m_groupStructure.setRoot(new RvDEItemGroup(m_appState));
	}

	/** Builds the groups from their records (each holds "GROUP" and "FATHERID"), puts the items in them,
	 * creates the missing system groups and sets the active group. */
	public void load (@Nullable List<RvConfigurationManager> groupNodes, @Nullable List<RvDEItem> items, @Nullable String rootName,
			@Nullable SystemGroup[] systemGroups, int activeGroupId)
	{
		Map<Long, RvDEItemGroup> groups = new HashMap<>();
		List<RvConfigurationManager> records = groupNodes != null ? groupNodes : new ArrayList<>();
		RvDEItemGroup root = null;
		List<RvDEItemGroup> orphans = new ArrayList<>();
		for (RvConfigurationManager record : records)
		{
			RvDEItemGroup group = (RvDEItemGroup) record.getConfigurationItem("GROUP");
			groups.put(group.id(), group);
			new RvGroupStructureNode(m_groupStructure, group);
			m_lastGroupId = Math.max(m_lastGroupId, group.id());
			if (group.isDefaultGroup() && root == null) root = group;
		}
		for (RvConfigurationManager record : records)
		{
			RvDEItemGroup group = (RvDEItemGroup) record.getConfigurationItem("GROUP");
			Object fatherId = record.getConfigurationItem("FATHERID");
			RvDEItemGroup father = fatherId instanceof Number n ? groups.get(n.longValue()) : null;
			if (father != null && father != group)
				father.addChild(group, false);
			else if (root == null)
				root = group;
			else if (group != root)
				orphans.add(group);
		}
		if (root == null)
		{
			root = new RvDEItemGroup(m_appState);
			root.setDefaultGroup_DUM(true);
		}
		// groups whose parent is not found go under the root
		for (RvDEItemGroup orphan : orphans)
			root.addChild(orphan, false);
		if (rootName != null && !rootName.isEmpty())
			root.setName(rootName, false);
		m_groupStructure.setRoot(root);

		if (items != null)
		{
			for (RvDEItem item : items)
			{
				m_lastItemId = Math.max(m_lastItemId, item.id());
				RvDEItemGroup group = groups.getOrDefault(item.getItemGroupId_DUM(), root);
				item.setProject(m_appState, m_project);
				group.linkItemToGroup_DUM(item);
			}
		}
		if (systemGroups != null)
			for (SystemGroup systemGroup : systemGroups)
				getSystemGroup_createIfNeeded(systemGroup);
		placeRecycleBinAtTopLevel();

		m_activeGroup = groups.get((long) activeGroupId);
		m_groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_RESET, m_groupStructure.root(), false);
	}

	//------------------------------------------------------------------ groups

	/** @return the root group, the one that holds the user's groups */
	public @Nullable RvDEItemGroup getDefaultGroup ()
	{
		RvGroupStructureNode root = m_groupStructure.root();
		return root != null ? root.getItemGroup() : null;
	}

	/** @param bDefaultIfNone if true, the default group stands in for a missing active group */
	public @Nullable RvDEItemGroup getActiveGroup (boolean bDefaultIfNone)
	{
		if (m_activeGroup == null && bDefaultIfNone) return getDefaultGroup();
		return m_activeGroup;
	}

	/** Makes group the active one (the one new items go in), stores it and tells the database and the site structure. */
	public void setItemGroupActive (@Nullable RvDEItemGroup group, boolean bFireEvent)
	{
		if (m_activeGroup == group) return;
		m_activeGroup = group;
		if (!bFireEvent) return;
		RvDEEvent e = new RvDEEvent(this);
		if (m_databaseManager != null) m_databaseManager.activeGroupModified(e);
		if (m_project != null && m_project.getSiteStructure() != null) m_project.getSiteStructure().activeGroupModified(e);
		m_groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ACTIVE_MODIFIED, group != null ? group.getGroupStructureNode() : null, true);
	}

	/** @return the last group id given; the next group takes this plus one */
	public int getDBGroupLastId_forUserPurpose ()
	{
		if (m_databaseManager != null && DBName() != null)
			return m_databaseManager.getMaxId(DBName(), "IDGROUP", 0) - 1;
		return (int) m_lastGroupId;
	}

	/** Synchronized, as the ids below: imports run in tasks of their own, and two at once must not give one id twice. */
	private synchronized long nextGroupId ()
	{
		if (m_databaseManager != null && DBName() != null)
		{
			int id = Math.max(m_databaseManager.getMaxId(DBName(), "IDGROUP", 0), (int) m_lastGroupId + 1);
			m_databaseManager.setMaxIdDEItemGroup(id + 1);
			m_lastGroupId = id;
			return id;
		}
		return ++m_lastGroupId;
	}

	private synchronized long nextItemId ()
	{
		if (m_databaseManager != null && DBName() != null)
		{
			int id = Math.max(m_databaseManager.getMaxId(DBName(), "IDDEITEM", 0), (int) m_lastItemId + 1);
			m_databaseManager.setMaxIdDEItem(id + 1);
			m_lastItemId = id;
			return id;
		}
		return ++m_lastItemId;
	}

	/** Puts group under the group of nodeParent with a new id and stores it if bStoreInDB.
	 * @return the node of the group */
	public RvGroupStructureNode processAddGroup (@NotNull RvDEItemGroup group, @Nullable RvGroupStructureNode nodeParent, boolean bStoreInDB)
	{
		if (nodeParent == null) nodeParent = m_groupStructure.root();
		group.setIdForced_DUM(nextGroupId());
		RvGroupStructureNode node = group.getGroupStructureNode() != null && group.getGroupStructureNode().structure() == m_groupStructure
				? group.getGroupStructureNode() : new RvGroupStructureNode(m_groupStructure, group);
		nodeParent.addChild(node);
		m_groupStructure.getGroupNodeById(group.id());
		if (bStoreInDB && m_databaseManager != null && !isTransient(group))
			m_databaseManager.addGroupInDataBase(group, true);
		m_groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, node, false);
		return node;
	}

	/** @return the node of a new group named name, directly under the root */
	public RvGroupStructureNode addNewTopGroup (String name, boolean bStoreInDB)
	{
		RvDEItemGroup group = new RvDEItemGroup(m_appState);
		group.setName(name, false);
		group.setDateCreation(new Date());
		return processAddGroup(group, m_groupStructure.root(), bStoreInDB);
	}

	/** @return the system group of that kind under the root, or null if there is none */
	public @Nullable RvDEItemGroup getExistingItemGroup (@NotNull SystemGroup systemGroup)
	{
		RvGroupStructureNode root = m_groupStructure.root();
		if (root == null) return null;
		for (RvGroupStructureNode child : root.children())
			if (systemGroup.is(child.getItemGroup()))
				return child.getItemGroup();
		return null;
	}

	/** @return the system group of that kind under the root, created if missing */
	public @Nullable RvDEItemGroup getSystemGroup_createIfNeeded (@NotNull SystemGroup systemGroup)
	{
		RvGroupStructureNode root = m_groupStructure.root();
		RvDEItemGroup existing = getExistingItemGroup(systemGroup);
		if (existing != null || root == null) return existing;
		RvDEItemGroup group = new RvDEItemGroup(m_appState);
		group.setName(systemGroup.groupName(), false);
		group.setSystemGroupId_DUM(systemGroup.id());
		group.setDateCreation(new Date());
		processAddGroup(group, root, true);
		placeRecycleBinAtTopLevel();
		return group;
	}

	/** The recycle bin stands at the top level of the data, where RvDEElement.isInRecycleBin looks for it: it is shown
	 * among the groups of the root, but has no parent group. */
	private void placeRecycleBinAtTopLevel ()
	{
		RvDEItemGroup bin = getExistingItemGroup(SystemGroup.RecycleBin);
		if (bin != null) bin.setParent_DUM(null);
	}

	/** @return the child group named name of the group of id idParent (the root for 0), created (with the system group id
	 * and the capabilities given) if missing */
	public @Nullable RvDEItemGroup getGroup_createIfNeeded (String name, int iSystemGroupId, long idParent, @Nullable RvConfigurationManager capabilities)
	{
		RvGroupStructureNode nodeParent = idParent == 0 ? m_groupStructure.root() : m_groupStructure.getGroupNodeById(idParent);
		if (nodeParent == null) return null;
		RvGroupStructureNode node = nodeParent.getFirstChildByName(name, n -> n.getItemGroup() != null && n.getItemGroup().getSystemGroupId() == iSystemGroupId);
		if (node == null)
			node = m_groupStructure.createGroupStructureNode(name, iSystemGroupId, nodeParent.id(), null);
		if (node == null) return null;
		if (capabilities != null)
			node.getItemGroup().setMyCapability(capabilities, false);
		return node.getItemGroup();
	}

	/** @return the node at path (names joined by "/") below nodeRoot, the missing groups created */
	public @Nullable RvGroupStructureNode ensurePathExists (@NotNull RvGroupStructureNode nodeRoot, @Nullable String path)
	{
		if (path == null || path.isEmpty()) return nodeRoot;
		return nodeRoot.getChildByPath(path.split("/"), true, true, true, true);
	}

	/** @return a new group named name, in no structure */
	public static RvDEItemGroup createGroup (String name)
	{
		RvDEItemGroup group = new RvDEItemGroup(RvAppState.getCurrent());
		group.setName(name, false);
		group.setDateCreation(new Date());
		return group;
	}

	/** @return the node of a new group named name under nodeParent, in the DE of nodeParent */
	public static @Nullable RvGroupStructureNode createGroup (String name, @NotNull RvGroupStructureNode nodeParent)
	{
		return RvGroupStructureNode.createGroup(RvAppState.getCurrent(), name, nodeParent, true, true, new Date());
	}

	/** @return the database record of the default (root) group of the DE idde, with the id given */
	public static RvConfigurationManager createDefaultGroupRecord (int idde, int id)
	{
		RvConfigurationManager record = new RvConfigurationManager();
		record.setConfigurationItem("ID", id);
		record.setConfigurationItem("IDDE", idde);
		record.setConfigurationItem("ISDEFAULT", 1);
		record.setConfigurationItem("NAME", "DEFAULT");
		record.setConfigurationItem("COLOR", "255 255 255");
		record.setConfigurationItem("IDFATHER", 0);
		record.setConfigurationItem("COMMENTS", "");
		record.setConfigurationItem("HYPERLINK", "");
		record.setConfigurationItem("CREATORID", 0);
		record.setConfigurationItem("DATECREATIONTS", new java.sql.Timestamp(System.currentTimeMillis()));
		record.setConfigurationItem("METADATA", "");
		record.setConfigurationItem("DATELASTMODIFIEDTS", new java.sql.Timestamp(System.currentTimeMillis()));
		record.setConfigurationItem("ISSYSTEM", 0);
		return record;
	}

	//------------------------------------------------------------------ items

	/** Gives item the next id of the DE. */
	public void setIdToItem (@NotNull RvDEItem item, boolean bFireEvent)
	{
		item.setIdForced_DUM(nextItemId());
		if (bFireEvent)
			m_groupStructure.fireEvent(RvDEItemEvent.Type.ITEM_MODIFIED, item.getGroup() != null ? item.getGroup().getGroupStructureNode() : null, true, item);
	}

	public RvDEItem processAddItem (@NotNull RvDEItem item, @Nullable RvGroupStructureNode node)
	{
		return processAddItem(item, node, null, true, -1, null);
	}

	/** Puts item in the group of node (the active group if null) with its id, stores it if bStoreInDB and tells the world.
	 * @param statusFlag the display flags given to the item, null to keep its own
	 * @param idImposed the id the item takes, -1 for a new one
	 * @param openedInsideGroupPath unused place of the item in an opened file, may be null */
	public RvDEItem processAddItem (@NotNull RvDEItem item, @Nullable RvGroupStructureNode node, @Nullable RvElementStatusFlag statusFlag,
			boolean bStoreInDB, int idImposed, @Nullable Object openedInsideGroupPath)
	{
		RvDEItemGroup group = node != null ? node.getItemGroup() : getActiveGroup(true);
		if (group == null)
		{
			Rvlog.logger.error("No group to add item " + item.getName());
			return item;
		}
		if (statusFlag != null)
			item.setStatusFlag_DUM(statusFlag);
		item.setProject(m_appState, m_project);
		if (idImposed >= 0)
		{
			item.setIdForced_DUM(idImposed);
			m_lastItemId = Math.max(m_lastItemId, idImposed);
		}
		else
			item.setIdForced_DUM(nextItemId());
		group.linkItemToGroup_DUM(item);
		if (bStoreInDB && m_databaseManager != null && !isTransient(item))
		{
			// a description too heavy for the database goes to the item's attached file, named after its id
			item.prepareHeavySpecificDataModifiedEvent();
			try { m_databaseManager.addDEItemInDataBase(item, true); }
			catch (Exception e) { Rvlog.logger.error(Rvlog.toString(e)); }
		}
		m_groupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, group.getGroupStructureNode(), false, item);
		if (item instanceof RvRFItem rfItem) m_rfStructure.fireEventRFItemAdded(rfItem);
		return item;
	}

	/** Moves item to the group of nodeDest, in the database too. */
	public static boolean moveItem (@NotNull RvDEItem item, @NotNull RvGroupStructureNode nodeDest)
	{
		RvDEItemGroup groupDest = nodeDest.getItemGroup();
		RvDEItemGroup groupSrc = item.getGroup();
		if (groupDest == null || groupDest == groupSrc) return false;
		if (groupSrc != null) groupSrc.removeItem_DUM(item);
		groupDest.linkItemToGroup_DUM(item);
		RvDE de = nodeDest.relatedDE();
		if (de != null && de.databaseManager() != null && !isTransient(item))
			de.databaseManager().updatePartialDEItem(item, List.of("GROUPID"));
		if (nodeDest.structure() != null)
			nodeDest.structure().fireEvent(RvDEItemEvent.Type.ITEM_MOVED, nodeDest, false, item);
		if (de != null && item instanceof RvRFItem rfItem) de.m_rfStructure.fireEventRFItemGroupIdModified(rfItem);
		return true;
	}

	/** @return a copy of item named name, in no group and with no id, or null if it can't be copied */
	public static @Nullable RvDEItem copyItem (@NotNull RvDEItem item, @Nullable String name)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			String versionId = RvSystemDef.get_Version_File_MSB();
			item.writeBinary(new WriteBinaryParameters().setDataOut(new DataOutputStream(bos)).setVersionId(versionId).setFormat(COPY_FORMAT));
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
			RvDEItem copy = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, item.getRelatedProject(), versionId, COPY_FORMAT, null);
			if (copy == null) return null;
			copy.setIdForced_DUM(0);
			if (name != null) copy.name(name, false);
			copy.setDateCreation(new Date());
			return copy;
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Could not copy item " + item.getName());
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	/** @return a copy of item named name, added to the group of nodeDest */
	public static @Nullable RvDEItem copyItem (@NotNull RvDEItem item, @NotNull RvGroupStructureNode nodeDest, @Nullable String name)
	{
		RvDEItem copy = copyItem(item, name);
		RvDE de = nodeDest.relatedDE();
		if (copy == null || de == null) return copy;
		return de.processAddItem(copy, nodeDest);
	}

	/** Copies the group of nodeSrc and its child groups into a new group under nodeDest, with their items if bRecursive
	 * (else only the structure of the groups).
	 * @param name the name of the copy, null for the one of the source
	 * @param notif where the progress goes, may be null
	 * @return the copied group, or null on failure */
	public static @Nullable RvDEItemGroup copyGroup (@NotNull RvGroupStructureNode nodeSrc, @NotNull RvGroupStructureNode nodeDest, boolean bRecursive,
			@Nullable String name, boolean bReadOnly, @Nullable Object notif)
	{
		RvDEItemGroup groupSrc = nodeSrc.getItemGroup();
		RvDEItemGroup groupDest = nodeDest.getItemGroup();
		if (groupSrc == null || groupDest == null) return null;
		byte[] bytes = RvIoBinaryRV3D.getBufferBinaryRV3D(groupSrc, bRecursive, true, true);
		Path attachedDir = groupSrc.getAttachedDataFolder();
		java.io.File attachedFileDir = attachedDir != null ? attachedDir.toFile() : null;
		return RvIoBinaryRV3D.addToDEBufferBinaryRV3D(bytes, groupDest, groupSrc.color(), true, attachedFileDir,
				isTransient(groupSrc) ? RvLoaderBinaryRV3D.getAttachedDataMap(attachedFileDir) : null, bReadOnly, null,
				name != null ? name : groupSrc.name(), notif instanceof notifications.IRvNotifProgress n ? n : null);
	}

	/** Takes the items out of their groups and of the database, and tells the world. */
	public void processRemoveItems (@NotNull List<RvDEItem> items)
	{
		List<RvDEItem> stored = new ArrayList<>();
		for (RvDEItem item : items)
		{
			if (!isTransient(item)) stored.add(item);
			RvDEItemGroup group = item.getGroup();
			if (group != null) group.removeItem_DUM(item);
			item.setGroup_DUM(null);
			item.updateModelOctreeLink(null);
		}
		if (m_databaseManager != null && !stored.isEmpty())
			m_databaseManager.deleteDEItems_DUM(stored, DEDirectory());
		m_groupStructure.fireEvent(new RvGroupStructureEvent(RvDEItemEvent.Type.GROUPS_REMOVED, false)
				.setNode(m_groupStructure.root()).setConcernedItems(new ArrayList<>(items)));
		if (items.stream().anyMatch(RvRFItem.class::isInstance)) m_rfStructure.fireEventStructureModified(null);
	}

	/** Removes the groups and items below group, and group itself if bGroupItself, from the DE and the database. */
	public void processRemoveGroup (@NotNull RvDEItemGroup group, boolean bGroupItself)
	{
		List<RvDEItemGroup> groups = new ArrayList<>();
		if (bGroupItself) groups.add(group);
		group.forAllChildrenRecursive(groups::add);
		List<RvDEItem> items = new ArrayList<>();
		group.forAllItemsRecursive(items::add);
		List<RvDEItemGroup> storedGroups = groups.stream().filter(g -> !isTransient(g)).collect(java.util.stream.Collectors.toList());
		List<RvDEItem> storedItems = items.stream().filter(i -> !isTransient(i)).collect(java.util.stream.Collectors.toList());
		for (RvDEItem item : items)
		{
			item.setGroup_DUM(null);
			item.updateModelOctreeLink(null);
		}
		for (RvDEItemGroup g : groups)
			if (g.getGroupStructureNode() != null) m_groupStructure.unregister(g.getGroupStructureNode());
		if (bGroupItself && group.getParent() != null)
			group.getParent().removeChild(group);
		else
			group.removeAllChildren(true, false);
		if (m_databaseManager != null)
		{
			m_databaseManager.deleteDEItems_DUM(storedItems, DEDirectory());
			m_databaseManager.deleteGroups_DUM(storedGroups);
		}
		if (m_activeGroup != null && groups.contains(m_activeGroup))
			setItemGroupActive(null, true);
		m_groupStructure.fireEvent(new RvGroupStructureEvent(RvDEItemEvent.Type.GROUPS_REMOVED, false)
				.setNode(m_groupStructure.root()).setConcernedGroups(groups).setConcernedItems(items));
		if (items.stream().anyMatch(RvRFItem.class::isInstance)) m_rfStructure.fireEventStructureModified(null);
	}

	/** @return the item of that id, or null */
	public @Nullable RvDEItem getItem (int id) { return m_groupStructure.getItem(id); }

	/** @return the items of that class id */
	public List<RvDEItem> getItemsOfType (int classId)
	{
		List<RvDEItem> items = new ArrayList<>();
		m_groupStructure.forAllItems(item -> { if (item.classId() == classId) items.add(item); });
		return items;
	}

	/** @return the data of its own kind that the database holds for the item of that id, or null */
	public @Nullable String getItemSpecificData (int id) { return m_databaseManager != null ? m_databaseManager.getItemSpecificData(id) : null; }

	/** Stores the view flags of the items at once. */
	public void updateItemsInDatabaseNow (Boolean drawnIn360, Boolean drawn2D, Boolean drawn3D, @Nullable List<RvDEItem> items)
	{
		if (m_databaseManager == null || items == null || items.isEmpty()) return;
		RvConfigurationManager mgr = new RvConfigurationManager();
		if (drawnIn360 != null) mgr.setConfigurationItem("DISPLAYEDINPOVVIEW", drawnIn360 ? 1 : 0);
		if (drawn2D != null) mgr.setConfigurationItem("DISPLAYEDINTOPVIEW", drawn2D ? 1 : 0);
		if (drawn3D != null) mgr.setConfigurationItem("DISPLAYEDIN3D", drawn3D ? 1 : 0);
		m_databaseManager.updatePartialDEItems(items, mgr);
	}

	/** Recomputes the inner fields of all items. */
	public void recalculateInnerFields () { m_groupStructure.forAllItems(RvDEItem::calculateInnerFields); }

	/** @return the tree of the groups with their items, one a line */
	public String parseStructure ()
	{
		StringBuilder sb = new StringBuilder(m_name).append('\n');
		m_groupStructure.forAllItems(item -> sb.append(item.getGroupName()).append(" / ").append(item.name()).append('\n'));
		return sb.toString();
	}

	/** @return true if the group belongs to transient data (an imported file, not the database) */
	public static boolean isTransient (@Nullable RvDEItemGroup group) { return group != null && group.relatedTransientData() != null; }

	/** @return true if the item belongs to transient data (an imported file, not the database) */
	public static boolean isTransient (@Nullable RvDEItem item) { return item != null && item.getRelatedTransientData() != null; }

	@Override
	public String toString () { return m_name; }
}
