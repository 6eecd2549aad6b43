package subscriptions;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.files.RvExportOperation;
import io.gen.ZipUtils;
import io.project.IRvProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvSystemDef;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * A shared file (a group published as an archive) as this user knows it: what its archive comment
 * says (group, users, dates, validation status), the state of the copy imported from it, and the
 * transient data that reads it.
 */
public class SubscriptionObject
{
	@NotNull private final RvTransientData m_data;
	@Nullable private IRvProject m_sourceProject = null;

	// ---- read from the archive comment (or set when sharing)
	private String m_groupName = "";
	private long m_originGroupId = 0;
	private String m_originUser = "";
	private String m_sharedAsUser = "";
	private String m_originMSLic = "";
	private String m_originMSVersionString = "";
	private String m_projectName = "";
	private String m_projectId = "";
	private String m_comment = "";
	@Nullable private Date m_dateCreated = null;
	@Nullable private Date m_dateModifiedGroup = null;
	@Nullable private Matrices.Mat4d m_matrixExport = null;
	@Nullable private ShareValidationState m_validationState = null;

	// ---- state of the local copy
	private long m_importedGroupID = 0;
	private ShareState m_statePull = ShareState.UNDEFINED;
	private ShareState m_statePush = ShareState.UNDEFINED;
	private boolean m_bIgnored = false;
	private boolean m_bSelected = false;
	private boolean m_bFiltered = false;

	public SubscriptionObject(@NotNull RvTransientData data)
	{
		m_data = data;
	}

	/** @return the subscription of a file, not yet read */
	public static SubscriptionObject create(Path path, RvSystemDef.SystemGroup type, @Nullable RvProject project)
	{
		return new RvTransientData(path, type, project).getOrCreateSubscription();
	}

	/**
	 * @return the subscription of the file, its archive comment read, registered nowhere; null when
	 *         the file does not exist
	 */
	@Nullable
	public static SubscriptionObject tryToCreateUnregistered(Path path, RvSystemDef.SystemGroup type)
	{
		if (path == null || !Files.exists(path))
			return null;
		SubscriptionObject sub = create(path, type, null);
		sub.readCompressedSharedFileInfos();
		return sub;
	}

	// ---- the line of the subscriptions list: path, ignored, imported group id, date of the group, validation state, group name

	/** @return the fields kept in the list of subscriptions, separated by sep */
	public String writeAsLine(String sep)
	{
		return getPath() + sep + m_bIgnored + sep + m_importedGroupID + sep + getDateModifiedGroup(false).getTime()
				+ sep + (m_validationState != null ? m_validationState.name() : "") + sep + m_groupName;
	}

	/** @return the subscription written by writeAsLine, its archive comment read; null for a line that is not one */
	@Nullable
	public static SubscriptionObject createFrom(String line, @Nullable IRvProject project)
	{
		if (line == null)
			return null;
		String[] fields = line.split("::", -1);
		if (fields.length < 6)
			return null;
		try
		{
			SubscriptionObject sub = create(Paths.get(fields[0]), RvSystemDef.SystemGroup.Subscriptions,
					project instanceof RvProject p ? p : null);
			sub.m_sourceProject = project;
			sub.readCompressedSharedFileInfos();
			sub.m_bIgnored = Boolean.parseBoolean(fields[1]);
			sub.m_importedGroupID = Long.parseLong(fields[2]);
			if (sub.m_dateModifiedGroup == null)
				sub.m_dateModifiedGroup = new Date(Long.parseLong(fields[3]));
			if (sub.m_validationState == null && !fields[4].isEmpty())
				sub.m_validationState = ShareValidationState.valueOf(fields[4]);
			if (RvUtil.isNullOrEmpty(sub.m_groupName))
				sub.m_groupName = fields[5];
			sub.m_statePull = Files.exists(sub.getPath()) ? ShareState.UNDEFINED : ShareState.DELETED;
			return sub;
		}
		catch (RuntimeException e)
		{
			Rvlog.logger.error("bad subscription line: " + line);
			return null;
		}
	}

	/**
	 * Reads the group, users, dates, validation status and export matrix that the archive comment
	 * of the file holds; a file that can't be read puts the validation state in error.
	 */
	public void readCompressedSharedFileInfos()
	{
		String comment;
		try
		{
			comment = Files.exists(getPath()) ? ZipUtils.getZipFileComments(getPath().toString()) : null;
		}
		catch (RuntimeException e)
		{
			comment = null;
		}
		if (comment == null)
		{
			if (Files.exists(getPath()))
				m_validationState = ShareValidationState.ERROR;
			return;
		}
		m_groupName = entry(comment, "GROUPNAME", m_groupName);
		m_sharedAsUser = entry(comment, "SHAREUSER", m_sharedAsUser);
		m_originUser = entry(comment, "USERNAME", m_originUser);
		m_originMSLic = entry(comment, "MSLIC", m_originMSLic);
		m_originMSVersionString = entry(comment, "MSVERSION", m_originMSVersionString);
		m_projectName = entry(comment, "PROJECTNAME", m_projectName);
		m_projectId = entry(comment, "PROJECTID", m_projectId);
		m_comment = entry(comment, "COMMENTS", m_comment);
		String groupId = entry(comment, "GROUPID", null);
		if (groupId != null)
			m_originGroupId = Long.parseLong(groupId);
		String created = entry(comment, "GROUPCREATED", null);
		if (created != null)
			m_dateCreated = new Date(Long.parseLong(created));
		String modified = entry(comment, "GROUPMODIFIED", null);
		if (modified != null)
			m_dateModifiedGroup = new Date(Long.parseLong(modified));
		m_validationState = ShareValidationState.fromStatus(entry(comment, "VALIDATIONSTATUS", null));
		String matrix = entry(comment, "MATRIXEXPORT", null);
		if (matrix != null)
		{
			String[] values = matrix.trim().split("\\s+");
			if (values.length == 16)
			{
				double[] v = new double[16];
				for (int i = 0; i < 16; i++)
					v[i] = Double.parseDouble(values[i]);
				m_matrixExport = new Matrices.Mat4d(v);
			}
		}
	}

	private static String entry(String comment, String key, String defaultValue)
	{
		String value = RvExportOperation.getZipCommentEntry(comment, key);
		return value != null ? value.trim() : defaultValue;
	}

	/** Takes what the archive comment of the other (a newer reading of the same file) says */
	public void updateWith(SubscriptionObject other)
	{
		m_groupName = other.m_groupName;
		m_originGroupId = other.m_originGroupId;
		m_originUser = other.m_originUser;
		m_sharedAsUser = other.m_sharedAsUser;
		m_originMSLic = other.m_originMSLic;
		m_originMSVersionString = other.m_originMSVersionString;
		m_projectName = other.m_projectName;
		m_projectId = other.m_projectId;
		m_comment = other.m_comment;
		m_dateCreated = other.m_dateCreated;
		m_dateModifiedGroup = other.m_dateModifiedGroup;
		m_matrixExport = other.m_matrixExport;
		m_validationState = other.m_validationState;
	}

	/** Attaches the subscription to the project and lists it in the subscription manager */
	public void register(IRvProject project)
	{
		m_sourceProject = project;
		RvAppState appState = RvAppState.getCurrent();
		SubscriptionsManager manager = appState != null ? appState.getSubscriptionMan() : null;
		if (manager != null && manager.getRecordFromAbsolutePath(getPath()) == null)
			manager.addObject(this);
	}

	/**
	 * Stops sharing: the group is no longer marked shared, the file is deleted and the subscription
	 * leaves the manager.
	 * @return false when the file could not be deleted
	 */
	public boolean unshare()
	{
		RvDEItemGroup group = getGroup(true);
		if (group != null)
			group.unshareMe(true);
		try
		{
			Files.deleteIfExists(getPath());
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Impossible to delete the file " + getPath() + "\n" + e);
			return false;
		}
		m_statePush = ShareState.DELETED;
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null && appState.getSubscriptionMan() != null)
			appState.getSubscriptionMan().removeRecord(this);
		return true;
	}

	// =================================================================
	//									ACCESSORS
	// =================================================================

	@NotNull public RvTransientData getTransientData()	{ return m_data; }

	@NotNull public Path getPath()	{ return m_data.getPathFull(); }

	public String getFileName()	{ return getPath().toString(); }

	@Nullable
	public IRvProject getSourceProject()
	{
		return m_sourceProject != null ? m_sourceProject : m_data.getProject();
	}

	public String getGroupname()	{ return m_groupName; }
	public void setGroupName(String name)	{ m_groupName = name; }

	public long getOriginGroupId()	{ return m_originGroupId; }
	public void setOriginGroupId(long id)	{ m_originGroupId = id; }

	public String getOriginUser()	{ return m_originUser; }
	public void setOriginUser(String user)	{ m_originUser = user; }

	public String getSharedAsUser()	{ return m_sharedAsUser; }
	public void setSharedAsUser(String user)	{ m_sharedAsUser = user; }

	public void setOriginMSLic(String lic)	{ m_originMSLic = lic; }
	public void setOriginMSVersionString(String version)	{ m_originMSVersionString = version; }

	public String getProjectname()	{ return m_projectName; }
	public String getProjectid()	{ return m_projectId; }

	public String getComment()	{ return m_comment; }
	public void setComment(String comment)	{ m_comment = comment != null ? comment : ""; }

	/** @param bNullIfUnknown when unknown: null if true, the epoch if false */
	public Date getDateCreated(boolean bNullIfUnknown)
	{
		return m_dateCreated != null || bNullIfUnknown ? m_dateCreated : new Date(0);
	}

	/** @param bNullIfUnknown when unknown: null if true, the epoch if false */
	public Date getDateModifiedGroup(boolean bNullIfUnknown)
	{
		return m_dateModifiedGroup != null || bNullIfUnknown ? m_dateModifiedGroup : new Date(0);
	}

	/** @return the matrix of the export of the group, null when the file gives none */
	@Nullable public Matrices.Mat4d getMatrixExport()	{ return m_matrixExport; }

	@Nullable public ShareValidationState getValidationState()	{ return m_validationState; }

	/** @param bRefresh show the change in the subscriptions table */
	public void setValidationState(@Nullable ShareValidationState state, boolean bRefresh)
	{
		m_validationState = state;
		RvAppState appState = RvAppState.getCurrent();
		if (bRefresh && appState != null && appState.getSubscriptionMan() != null)
			appState.getSubscriptionMan().refresh();
	}

	public long getImportedGroupID()	{ return m_importedGroupID; }
	public void setImportedGroupID(long id)	{ m_importedGroupID = id; }

	public ShareState getStatePull()	{ return m_statePull; }
	public void setStatePull(ShareState state)	{ m_statePull = state; }

	public ShareState getStatePush()	{ return m_statePush; }
	public void setStatePush(ShareState state)	{ m_statePush = state; }

	public void setStateBoth(ShareState state)
	{
		m_statePull = state;
		m_statePush = state;
	}

	public boolean isIgnored()	{ return m_bIgnored; }
	public void setIgnored(boolean b)	{ m_bIgnored = b; }

	public boolean isSelected()	{ return m_bSelected; }
	public void setSelected(boolean b)	{ m_bSelected = b; }

	public boolean isFiltered()	{ return m_bFiltered; }
	public void setFiltered(boolean b)	{ m_bFiltered = b; }

	/** @return true when this user published the file */
	public boolean isLocal()
	{
		RvConfiguration cfg = RvConfiguration.getcurrent();
		return cfg != null && !RvUtil.isNullOrEmpty(m_originUser) && m_originUser.equals(cfg.get_USER_NAME());
	}

	/** @return true when the file is read as transient data, not stored in the DE */
	public boolean isTransient()
	{
		return m_data.getRootGroup() != null && RvDE.isTransient(m_data.getRootGroup());
	}

	/** @return false for the user's own publications when the subscriptions exclude them */
	public boolean isAllowedToSubscription()
	{
		return !(SubscriptionsManager.s_subscriptionParams.isExcludeMine && isLocal());
	}

	/**
	 * @param bInDE true to require the imported group to be in the DE too
	 * @return true when the file has been read in this session (a recorded id alone, as after a
	 *         restart, is not)
	 */
	public boolean isLoaded(boolean bInDE)
	{
		if (m_data.getRootGroup() == null)
			return false;
		if (!bInDE || !isTransient())
			return true;
		IRvProject project = getSourceProject() != null ? getSourceProject() : RvProjectManager.getCurrent().getMainProject();
		return m_importedGroupID > 0 && project != null && project.getDE() != null && project.getDE().getGroupStructure() != null
				&& project.getDE().getGroupStructure().getItemGroupById(m_importedGroupID) != null;
	}

	/**
	 * @param bOrPublished also the published group, for a file this user shared
	 * @return the group imported from the file, null if none
	 */
	@Nullable
	public RvDEItemGroup getGroup(boolean bOrPublished)
	{
		if (m_data.getRootGroup() != null)
			return m_data.getRootGroup();
		IRvProject project = getSourceProject() != null ? getSourceProject() : RvProjectManager.getCurrent().getMainProject();
		if (project == null || project.getDE() == null || project.getDE().getGroupStructure() == null)
			return null;
		long id = m_importedGroupID > 0 ? m_importedGroupID : (bOrPublished ? m_originGroupId : 0);
		return id > 0 ? project.getDE().getGroupStructure().getItemGroupById(id) : null;
	}

	@Nullable
	public RvGroupStructureNode getGroupNode(boolean bOrPublished)
	{
		RvDEItemGroup group = getGroup(bOrPublished);
		return group != null ? group.getGroupStructureNode() : null;
	}

	@Override
	public String toString()
	{
		return m_groupName + " (" + getPath() + ")";
	}
}
