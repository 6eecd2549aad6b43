package app.de;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.files.RvImportOperation;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyGetter;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscriptionObject;

import tasks.RvTask;

import tuples.Matrices.Mat4d;

import util.RvSystemDef.SystemGroup;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/** A file shown in a project without being stored in its database (an import, an autoload, a
 * subscription): where it is, under which system group it goes, the group it was read into, and
 * what is needed to read it again. */
public class RvTransientData implements IRvTreeTableComponent, IRvPropertyProvider
{
	public static final IProperty PATH = IRvPropertyGetter.createSimpleReadOnly(TypeField.STRING, "PATH", (RvTransientData d) -> d.getPathFull().toString());
	public static final IProperty TYPE = IRvPropertyGetter.createSimpleReadOnly(TypeField.STRING, "TYPE", (RvTransientData d) -> d.getType().groupName());
	public static final IProperty FORMAT = IRvPropertyGetter.createSimpleReadOnly(TypeField.STRING, "FORMAT", (RvTransientData d) -> d.format);

	/** the extension of the file format, such as "msz" */
	public String format;
	/** the variant of the binary format ("complete", "light"...) */
	public String internalFormat;
	/** the version of the binary format */
	public String versionId;
	/** the file as read, in the binary format, when kept in memory */
	public byte[] buffer;
	public boolean bOneSingleGroup;
	public boolean bReadOnly;
	public boolean isTreeStructure;
	public RvMetadataSet metadataSet = new RvMetadataSet();
	/** the id of the root group it was read into */
	public int rootGroupId;

	private final @NotNull Path m_pathFull;
	private final @NotNull SystemGroup m_type;
	private final @Nullable RvProject m_project;
	private @Nullable RvDEItemGroup m_rootGroup;
	private @Nullable RvDEItemGroup m_systemGroup;
	private @Nullable SubscriptionObject m_subscription;
	private @Nullable RvConfigurationManager m_customSettings;
	private @Nullable Mat4d m_matUserToProjMotor;

	public RvTransientData (@NotNull Path pathFull, @Nullable SystemGroup type, @Nullable RvProject project)
	{
		m_pathFull = pathFull;
		m_type = type != null ? type : SystemGroup.NULL;
		m_project = project;
	}

	public @NotNull Path getPathFull () { return m_pathFull; }
	/** The name of its row in the site tree: the file's. */
	public String name () { return String.valueOf(m_pathFull.getFileName()); }
	public @NotNull SystemGroup getType () { return m_type; }
	public @Nullable RvProject getProject () { return m_project; }
	public @Nullable RvDEItemGroup getRootGroup () { return m_rootGroup; }
	public void setRootGroup (@Nullable RvDEItemGroup rootGroup) { m_rootGroup = rootGroup; }
	public @Nullable RvDEItemGroup getSystemGroup () { return m_systemGroup; }
	public void setSystemGroup (@Nullable RvDEItemGroup systemGroup) { m_systemGroup = systemGroup; }
	public @Nullable Mat4d getMatUserToProjMotor () { return m_matUserToProjMotor; }
	public void setMatUserToProjMotor (@Nullable Mat4d mtx) { m_matUserToProjMotor = mtx; }

	public @Nullable SubscriptionObject getSubscription () { return m_subscription; }
	public void setSubscription (@Nullable SubscriptionObject subscription) { m_subscription = subscription; }

	/** @return the subscription of this file, created on first call */
	public @NotNull SubscriptionObject getOrCreateSubscription ()
	{
		if (m_subscription == null)
			m_subscription = new SubscriptionObject(this);
		return m_subscription;
	}

	/** @return the settings the user changed on this file, null if none */
	public @Nullable RvConfigurationManager getCustomSettings () { return m_customSettings; }
	/** @param bCopy keeps a copy of the settings rather than the settings given */
	public void setCustomSettings (@Nullable RvConfigurationManager customSettings, boolean bCopy)
	{
		m_customSettings = (bCopy && customSettings != null) ? new RvConfigurationManager(customSettings) : customSettings;
	}
	public void removeAllCustomSettings () { m_customSettings = null; }

	/** Looks up the system group of its type in de, created if missing (none for the NULL type). */
	public void refreshGroupFromType (@Nullable RvDE de)
	{
		if (de != null && m_type != SystemGroup.NULL)
			m_systemGroup = de.getSystemGroup_createIfNeeded(m_type);
	}

	/** Forgets what was read (the groups, the buffer); the file stays registered. */
	public void clear ()
	{
		m_rootGroup = null;
		buffer = null;
		rootGroupId = 0;
	}

	/** Reads the file into highestLevelGroup.
	 * @param bStoreInDB if true the items read are stored in the database
	 * @param bWriteTransientData if true the list of transient files is written after
	 * @return true if something was read */
	public boolean load (@NotNull RvProject project, @NotNull RvDEItemGroup highestLevelGroup, boolean bStoreInDB, boolean bWriteTransientData, @Nullable RvTask task)
	{
		RvImportOperation operation = new RvImportOperation(RvAppState.getCurrent(), m_pathFull.toFile());
		operation.setFatherGroupNode(highestLevelGroup.getGroupStructureNode());
		operation.setStoreInDB(bStoreInDB);
		operation.setWriteTransientData(bWriteTransientData);
		operation.setAddTransientDataToProject(false);
		operation.setReadOnly(bReadOnly);
		operation.setTask(task);
		if (m_matUserToProjMotor != null)
			operation.setMatUserToProjMotor(m_matUserToProjMotor);
		RvDEItemGroup group = operation.tryLoad();
		if (group == null)
		{
			Rvlog.logger.error("Could not load transient file " + m_pathFull);
			return false;
		}
		highestLevelGroup.setRelatedTransientData(this);
		m_rootGroup = highestLevelGroup;
		rootGroupId = (int) highestLevelGroup.id();
		return true;
	}

	/** Adds to the menu the entry that reads this file again into its group. */
	public void addEntryReloadTransient (@NotNull List<IRvMenuItem> contextualMenuItems, @NotNull RvProject project)
	{
		contextualMenuItems.add(new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.reloadTransient"), false, "icons/contextmenu/refresh.png",
				() -> project.getTransientDataManager().reloadAll(List.of(this), null)));
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream () { return Stream.of(PATH, TYPE, FORMAT); }

	@Override
	public String contextDependentType () { return m_type.groupName(); }

	@Override
	public String toString () { return m_type.groupName() + ": " + m_pathFull; }
}
