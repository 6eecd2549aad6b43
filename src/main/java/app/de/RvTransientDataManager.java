package app.de;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.files.RvExportOperation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import notifications.IRvNotifProgress;

import properties.IProperty;
import properties.IRvPropertyGetter;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscriptionObject;

import util.RvSystemDef;
import util.RvSystemDef.SystemGroup;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;

/** The transient files of a project: the list of them, the file that keeps that list, and the
 * operations that read them again or put them in the database. */
public class RvTransientDataManager implements IRvTreeTableComponent, IRvPropertyProvider
{
	public static final IProperty NUMBER = IRvPropertyGetter.createSimpleReadOnly(TypeField.STRING, "NUMBER", (RvTransientDataManager m) -> String.valueOf(m.getNumTransients()));

	/** separator of the fields of a line of the list file */
	private static final String SEPARATOR = "\t";

	private final @Nullable RvProject m_project;
	private final List<RvTransientData> m_vTransients = new CopyOnWriteArrayList<>();

	public RvTransientDataManager (@Nullable RvProject project) { m_project = project; }

	public @Nullable RvProject getProject () { return m_project; }

	public List<RvTransientData> getAllTransients () { return new ArrayList<>(m_vTransients); }

	public int getNumTransients () { return m_vTransients.size(); }

	public void forEach (@NotNull Consumer<RvTransientData> action) { m_vTransients.forEach(action); }

	/** For the transients of that system group only. */
	public void forEach (@NotNull SystemGroup type, @NotNull Consumer<RvTransientData> action)
	{
		for (RvTransientData data : m_vTransients)
			if (data.getType() == type) action.accept(data);
	}

	public void clear () { m_vTransients.clear(); }

	/** @return the transient registered for the file, or null */
	public @Nullable RvTransientData get (@NotNull Path pathFull)
	{
		for (RvTransientData data : m_vTransients)
			if (data.getPathFull().equals(pathFull)) return data;
		return null;
	}

	/** @return the transient registered for the file in the project, registered now if it wasn't */
	public static @NotNull RvTransientData getOrCreateRegisteredData (@NotNull Path pathFull, @Nullable SystemGroup type, @Nullable RvProject project)
	{
		RvTransientDataManager man = project != null ? project.getTransientDataManager() : null;
		RvTransientData data = man != null ? man.get(pathFull) : null;
		if (data == null)
		{
			data = new RvTransientData(pathFull, type, project);
			if (man != null) man.m_vTransients.add(data);
		}
		return data;
	}

	/** Registers a file to load at each opening of the project.
	 * @param statusFlagDesc how it is shown, as written in the project's configuration (kept in its custom settings) */
	public RvTransientData addAutoload (@NotNull Path pathAutoLoad, @Nullable String statusFlagDesc)
	{
		RvTransientData data = getOrCreateRegisteredData(pathAutoLoad, SystemGroup.AutoloadFiles, m_project);
		if (statusFlagDesc != null && !statusFlagDesc.isEmpty())
		{
			util.orga.RvConfigurationManager settings = new util.orga.RvConfigurationManager();
			settings.setConfigurationItem("STATUSFLAG", statusFlagDesc);
			data.setCustomSettings(settings, false);
		}
		return data;
	}

	/** Registers the transients of the subscriptions of the project that the application holds. */
	public void gatherActiveSubscriptions ()
	{
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null || appState.getSubscriptionMan() == null) return;
		for (SubscriptionObject so : appState.getSubscriptionMan().getActiveSubscriptionObjects(m_project, false, false))
		{
			RvTransientData data = so.getTransientData();
			if (data != null && !m_vTransients.contains(data))
				m_vTransients.add(data);
		}
	}

	/** @return the transient that group (or one of its parents) was read from, or null */
	public @Nullable RvTransientData getRelatedTransientData (@Nullable RvDEItemGroup group)
	{
		RvTransientData data = group != null ? group.relatedTransientData() : null;
		return data != null && m_vTransients.contains(data) ? data : null;
	}

	/** Forgets the transients read into these groups. */
	public void removeAllRelatedTransientData (@Nullable List<RvDEItemGroup> groups)
	{
		if (groups == null) return;
		for (RvDEItemGroup group : groups)
		{
			RvTransientData data = group.relatedTransientData();
			if (data != null) m_vTransients.remove(data);
		}
	}

	/** Copies a group read from a transient file into grpDest, in the database.
	 * @return true if copied */
	public boolean putTransientGroupInUserDatabase (@NotNull RvGroupStructureNode transientGroupNode, @NotNull RvDEItemGroup grpDest)
	{
		if (grpDest.getGroupStructureNode() == null) return false;
		return RvDE.copyGroup(transientGroupNode, grpDest.getGroupStructureNode(), true, null, false, null) != null;
	}

	/** Reads the transients again: their groups are emptied then filled from their files. */
	public void reloadAll (@NotNull Collection<RvTransientData> transients, @Nullable IRvNotifProgress notif)
	{
		int i = 0;
		for (RvTransientData data : transients)
		{
			RvDEItemGroup rootGroup = data != null ? data.getRootGroup() : null;
			if (rootGroup != null && m_project != null)
			{
				rootGroup.removeAllChildren(true, false);
				rootGroup.safeItemList().forEach(rootGroup::removeItem_DUM);
				if (!data.load(m_project, rootGroup, false, false, null) && notif != null)
					notif.addError("Could not reload " + data.getPathFull());
			}
			if (notif != null) notif.setPercent(100.f * ++i / transients.size());
		}
		if (m_project != null && m_project.getGroupStructure() != null)
			m_project.getGroupStructure().fireEvent(app.deitem.RvDEItemEvent.Type.STRUCTURE_MODIFIED, m_project.getGroupStructure().root(), false);
		if (notif != null) notif.finish();
	}

	/** Saves el as an MSZ file of the user's folder of the project, registers it as an autoload and loads it.
	 * @return true if saved and registered */
	public boolean publishTo3dSiteStructure (@NotNull RvDEElement el, @Nullable IRvNotifProgress notif)
	{
		if (m_project == null || m_project.getAccessConfig() == null || m_project.userRootDirectory() == null) return false;
		File destination = m_project.userRootDirectory().resolve(el.name() + ".msz").toFile();
		RvExportOperation op = new RvExportOperation();
		if (notif != null) op.notif = notif;
		op.elem = el;
		op.destination = destination;
		op.internalFileFormat = "complete";
		try { op.tmpFolder = Files.createTempDirectory("publish").toFile(); }
		catch (IOException e) { Rvlog.logger.error(Rvlog.toString(e)); return false; }
		if (!op.export()) return false;
		m_project.getAccessConfig().addAutoLoadPath(destination.toPath(), null, null);
		RvTransientData data = get(destination.toPath());
		if (data == null) return false;
		m_project.loadTransientAsync(data);
		return true;
	}

	/** Writes the list of the imported files of the project (read back by #parseTransientFile). */
	public void writeImportedTransients ()
	{
		if (m_project == null || m_project.userRootDirectory() == null) return;
		List<RvTransientData> imported = new ArrayList<>();
		forEach(SystemGroup.ImportedFiles, data -> { if (data.getRootGroup() != null) imported.add(data); });
		writeTransientData(imported, m_project.userRootDirectory().resolve(RvSystemDef.get_TransientData_ConfFileName()).toFile(),
				RvSystemDef.get_Version_File_TransientDataConfFile());
	}

	/** Writes the version then one line a transient: type, path, format, internal format, version, read only, single group. */
	public static boolean writeTransientData (@NotNull List<RvTransientData> transients, @NotNull File file, String versionId)
	{
		List<String> lines = new ArrayList<>();
		lines.add(versionId);
		for (RvTransientData data : transients)
			lines.add(String.join(SEPARATOR, data.getType().name(), data.getPathFull().toString(), String.valueOf(data.format),
					String.valueOf(data.internalFormat), String.valueOf(data.versionId), Boolean.toString(data.bReadOnly), Boolean.toString(data.bOneSingleGroup)));
		try
		{
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Could not write transient list " + file + ": " + e.getMessage());
			return false;
		}
	}

	/** Registers the transients listed in file by #writeTransientData; those without a type take defaultType. */
	public void parseTransientFile (@Nullable File file, @NotNull SystemGroup defaultType)
	{
		if (file == null || !file.exists()) return;
		try
		{
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
			{
				String[] f = line.split(SEPARATOR, -1);
				if (f.length < 2 || f[1].isEmpty()) continue;
				SystemGroup type = defaultType;
				try { type = SystemGroup.valueOf(f[0]); } catch (IllegalArgumentException e) { Rvlog.logger.warn("Unknown transient type " + f[0]); }
				RvTransientData data = getOrCreateRegisteredData(Paths.get(f[1]), type, m_project);
				if (f.length > 6)
				{
					data.format = "null".equals(f[2]) ? null : f[2];
					data.internalFormat = "null".equals(f[3]) ? null : f[3];
					data.versionId = "null".equals(f[4]) ? null : f[4];
					data.bReadOnly = Boolean.parseBoolean(f[5]);
					data.bOneSingleGroup = Boolean.parseBoolean(f[6]);
				}
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Could not read transient list " + file + ": " + e.getMessage());
		}
	}

	@Override
	public java.util.stream.Stream<IProperty> getAllPropertiesStream () { return java.util.stream.Stream.of(NUMBER); }

	@Override
	public String contextDependentType () { return "Transient data"; }

	/** The name of its row in the site tree. */
	public String name () { return contextDependentType(); }

	/** The transients, one a row. */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure (boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
		tree.setMe(new RvTreeTableUserObject(this));
		for (RvTransientData data : m_vTransients)
			tree.addObject(new RvTreeTableUserObject(data));
		if (bCalculateSize)
			tree.calculateSize();
		return tree;
	}
}
