package subscriptions;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import notifications.NullNotification;

import rv3D.Nullable;

import util.RvSystemDef;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Import and removal of the groups read from shared files.
 */
public class SubscriptionsUtils
{
	private SubscriptionsUtils()
	{
	}

	/** @return the path of the shared file that the group was read from ("SUBSCRIPTIONPATH"), null if none */
	@Nullable
	public static String getMetadataPathToString(RvGroupStructureNode node)
	{
		Object path = node != null ? node.getMetadata("SUBSCRIPTIONPATH") : null;
		return path != null ? path.toString() : null;
	}

	@Nullable
	private static RvProject project(SubscriptionObject subObj)
	{
		IRvProject project = subObj.getSourceProject() != null ? subObj.getSourceProject() : RvProjectManager.getCurrent().getMainProject();
		return project instanceof RvProject p ? p : null;
	}

	/**
	 * @return the group under which the share is read: the Subscriptions system group, or the
	 *         ValidationProcess one for a share under validation
	 */
	@Nullable
	public static RvGroupStructureNode getDefaultFatherGroup(SubscriptionObject subObj)
	{
		RvProject project = project(subObj);
		if (project == null || project.getDE() == null)
			return null;
		RvDEItemGroup group = project.getDE().getSystemGroup_createIfNeeded(
				subObj.getValidationState() == null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess);
		return group != null ? group.getGroupStructureNode() : null;
	}

	/**
	 * Reads the shared file into a new group, named after the share, under the father group.
	 * @return true once the file is read
	 */
	public static CompletableFuture<Boolean> importShareFile(RvGroupStructureNode fatherGroupNode, SubscriptionObject subObj, RvAppState appState)
	{
		RvProject project = project(subObj);
		if (fatherGroupNode == null || project == null)
			return CompletableFuture.completedFuture(false);
		RvGroupStructureNode node = RvGroupStructureNode.createGroup(appState, subObj.getGroupname(), fatherGroupNode, true, false, new Date());
		if (node == null || node.getItemGroup() == null)
			return CompletableFuture.completedFuture(false);
		RvDEItemGroup group = node.getItemGroup();
		group.getMetadataSet().addMetadata("SUBSCRIPTIONPATH", subObj.getPath().toString());
		subObj.getTransientData().format = "msz";
		subObj.getTransientData().setRootGroup(group);
		return CompletableFuture.supplyAsync(() -> {
			boolean bOk = project.loadTransientData(subObj.getTransientData(), group, null, 100, true);
			if (bOk)
			{
				subObj.setImportedGroupID(group.nbChildren() == 1 ? group.getChild(0).id() : group.id());
				subObj.setStatePull(ShareState.UP_TO_DATE);
			}
			else
			{
				subObj.setStatePull(ShareState.ERROR);
				Rvlog.logger.error("[SHARE] could not read " + subObj.getPath());
			}
			return bOk;
		});
	}

	/**
	 * Deletes the group read from the shared file, if any, and forgets it.
	 * @param bForce delete it even if its group refuses its deletion
	 */
	public static void removeExistingGroupContent(SubscriptionObject subObj, Path path, boolean bForce)
	{
		RvDEItemGroup group = subObj.getGroup(false);
		if (group == null || group.getGroupStructureNode() == null)
			return;
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("GROUP NODE", group.getGroupStructureNode());
		params.setConfigurationItem("FORCE DELETION", bForce);
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null && appState.deleteGroupImmediate(params, NullNotification.NULL))
		{
			Rvlog.logger.info("[SHARE] removed the group read from " + path);
			subObj.setImportedGroupID(0);
			subObj.getTransientData().clear();
		}
	}
}
