package app.deitem;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.group.RvGroupStructureNode;

import io.CountingDataInputStream;
import io.RvLoader;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import notifications.IRvNotifProgress;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tuples.Matrices;
import util.RvMetadataDefinitions;
import util.RvMutable;
import util.RvSystemDef;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvStringMap;

/**
 * A group holding items and child groups
 */
public class RvDEItemGroup extends RvDEElement implements IRvElement
{

	/**
	 * Content: items (primitives inside the group). Is initialised at creation, never null <br>
	 * The collection backing m_items is thread-safe since items can be added from parallel threads
	 */
	@NotNull
	private final List<RvDEItem> m_items = new CopyOnWriteArrayList<RvDEItem>();

	/**
	 * Content: child groups. Is initialised at creation, never null
	 */
	@NotNull
	private final List<RvDEItemGroup> m_children = new ArrayList<RvDEItemGroup>();

	/**
	 * the parent of this group, null when the group has no parent
	 */
	private RvDEItemGroup m_parent = null;

	/**
	 * setSharedStatus stores these constants by name() in the PUBLICATIONSTATUS metadata, so
	 * renaming one breaks statuses already saved. Only NONE, OK, NEEDUPDATE and ERROR survive
	 * normalization.
	 */
	public static enum SharedStatus
	{
		NONE, // not shared
		REMOVED, // former share but no longer
		NEEDUPDATE, // file of the former share needs to be rewritten because of a local update
		FILEOK, // common case of the file up to date

		// subscription states in target units
		OK, // common case of the subscription up to date

		OUTPENDING, // in Source unit state is OUTPENDING when the subscriber is waiting for the dispatcher user to validate or refuse
		INPENDING, // in target unit means that the OK couldn't take place because the user of this unit didn't accept subscription
		INVALIDATED, // in Source unit, the target unit states invalid subscription

		// subscription states in source units
		INREFUSED, // in source means that the source unit refused to allow subscription
		OUTREFUSED, // in source means that the source unit refused to allow subscription but has been notified of this by the target
		OUTVALIDATED, // in source means that the source notified the target about its decision to allow subscription

		// error management
		CANCELED, // PUBLISHER declares Cancelled
		ERROR
		// Subscriber has an error

	}

	/**
	 * GroupProperty change, included which part is changed in PropertyChangeEvent
	 */
	public static enum GroupProperty implements IProperty
	{
		PROPAGATE(TypeField.BOOLEAN),

		/**
		 * changes the transparency used for displaying the primitives of the group
		 */
		TRANPARENCY(TypeField.BOOLEAN),

		EXPORT(TypeField.BUTTON),

		/** specific notification about the sharing of the group */
		SHARE(TypeField.BUTTON), LOCK(TypeField.BOOLEAN), LIST_ASSEMBLY(
				TypeField.PROVIDER_LIST), PIVOTS_DRAWN(TypeField.BOOLEAN);

		private TypeField m_typeField;

		private GroupProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}

	}

	/**
	 * group details when modified, one group modification is detailed
	 */
	public static enum GroupModificationDetail
	{
		name, comment, hyperlink, datelastmodified, metadataset, globally, capabilities
	}

	/**
	 * Reads the binary data of a group AND ITS HIERARCHY
	 * 
	 * For items it is forwarded to RvLoaderBinaryRV3D.readItemBinary()
	 * 
	 * It starts when the stream has just read the {@code BEGIN_GROUP} tag.
	 * It stops at END_GROUP, BEGIN_STRUCTURE, END_STRUCTURE or an unknown tag
	 * 
	 * @return the group, or null if the group data can't be read
	 */
	public static RvDEItemGroup readBinaryRecursive(CountingDataInputStream dis, String versionId, String format,
			RvDEItemGroup existingGroup,
			String imposedName,
			RvStringMap dataSet,
			Color col,
			@NotNull RvGroupStructureNode nodeStructParent,
			boolean bAddToDE,
			boolean bStoreInDB,
			boolean bIgnoreLevel,
			@Nullable Path textureRootPath,
			Matrices.Mat4d matrixFromSrcToProjectDataMotor,
			RvElementStatusFlag statusFlag,
			File srcAttachedFilesDir,
			@Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap,
			@NotNull IRvNotifProgress notif,
			BiConsumer<Long, Long> progressWatcher,
			long[] sections,
			RvConfigurationManager newItemsMgr,
			@NotNull AtomicInteger nbPrim,
			@NotNull AtomicInteger nbPrimNoInstance,
			RvMutable.Int previousPercentRead) {

		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		RvSystemDef.getVersionNumber(formatVersion);
		RvAppState appState = RvAppState.getCurrent();

		RvGroupStructureNode gsNode = null;
		RvDEItemGroup thisGroup = null;
		try
		{
			// Reading in dump mode
			RvConfigurationManager groupInfo = readBinaryDum(dis, versionId, format);
			// An unreadable header stops the read before any structure node is created.
			if (groupInfo == null)
			{
				return null;
			}

			gsNode = RvGroupStructureNode.createOrUpdateGroup(existingGroup, groupInfo, appState, imposedName, dataSet, col,
					nodeStructParent, bAddToDE, bStoreInDB);

			thisGroup = gsNode.getItemGroup();

			boolean bDoneCurrentGroup = false;

			// Reading hierarchically
			do
			{
				String tag = RvIoBinaryRV3D.readUTF(dis, "tag");

				switch (tag)
				{
				// Case beginning group
				case "BEGIN_GROUP":
				{
					// The child attaches itself under gsNode, so its return value is not needed
					// here. It receives no imposed name or dataset, and bIgnoreLevel is always
					// false for nested groups.
					readBinaryRecursive(
							dis, versionId, format,
							// do not impose a name on the group: only the top group is concerned about that...
							null,
							// do not put a specific dataset: useless
							null,
							col,
							gsNode,
							bAddToDE,
							bStoreInDB,
							false,
							textureRootPath,
							matrixFromSrcToProjectDataMotor,
							statusFlag,
							srcAttachedFilesDir,
							attachedDataMap,
							notif,
							progressWatcher,
							sections,
							newItemsMgr,
							nbPrim,
							nbPrimNoInstance,
							previousPercentRead);

					// Acknowledging the newly read group
					RvLoader.acknowledgeProgress(dis, previousPercentRead, progressWatcher, notif);

				}
				break;

				// Case beginning structure: ends the reading of this group
				case "BEGIN_STRUCTURE":
				{
					// The terminating tag has already been consumed here, so a caller must not
					// expect to read BEGIN_STRUCTURE or END_STRUCTURE again from the stream.
					bDoneCurrentGroup = true;
				}
				break;

				// Case beginning item
				case "BEGIN_ITEM":
				{
					RvLoaderBinaryRV3D.readItemBinary(dis, versionId, format,
							textureRootPath,
							matrixFromSrcToProjectDataMotor,
							statusFlag,
							srcAttachedFilesDir,
							attachedDataMap,
							bAddToDE,
							bStoreInDB,
							gsNode,
							nodeStructParent.getRelatedProject(),
							null,
							null,
							null,
							notif,
							sections,
							newItemsMgr,
							nbPrim,
							nbPrimNoInstance);
				}
				break;

				// Case end structure: end of current element hierarchy level
				case "END_STRUCTURE":
				{
					bDoneCurrentGroup = true;
				}
				break;

				// Case end item: the group goes on with its next element
				case "END_ITEM":
				{
				}
				break;

				// Case end group
				case "END_GROUP":
				{
					bDoneCurrentGroup = true;
				}
				break;

				// Default handler
				default:
				{
					// An unknown tag silently ends this group rather than failing, and that tag is
					// lost to the caller.
					bDoneCurrentGroup = true;
				}
				break;

				}

			} while (!bDoneCurrentGroup);

		}
		catch (Exception e)
		{
			// A failure after createOrUpdateGroup still returns the partly filled group. It is
			// null only if the failure came before the node existed.
			Rvlog.logger.error("error in readBinaryRecursive");
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return thisGroup;
	}

	/**
	 * Reads the binary data of a group in DUMP mode: it only reads the data of the group itself, not its hierarchy
	 * 
	 * It starts when the stream has just read the {@code BEGIN_GROUP} tag.
	 * 
	 * @param dis
	 * @param versionId
	 * @param format
	 *            "light" for the lightweight format
	 * @return the group data, or null if an error occurs
	 */
	public static RvConfigurationManager readBinaryDum(DataInputStream dis,
			String versionId,
			String format) {

		if (dis == null)
		{
			return null;
		}

		// Creating the group data
		RvConfigurationManager mgr = new RvConfigurationManager();

		// Try reading this group
		try
		{

			// Lightweight group
			if ((format != null) && format.equals("light"))
			{
				// The field order must match the writer exactly. The light format is ID, NAME,
				// COLOR, FATHER ID, then a single date.
				mgr.setConfigurationItem("ID", RvIoBinaryRV3D.readInt(dis, "ID"));
				mgr.setConfigurationItem("NAME", RvIoBinaryRV3D.readUTF(dis, "NAME"));

				int c[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "COLOR"));

				mgr.setConfigurationItem("COLOR", new Color(c[0], c[1], c[2], c[3]));
				mgr.setConfigurationItem("FATHER ID", RvIoBinaryRV3D.readInt(dis, "FATHER ID"));

				// The date, used for both creation and last modification
				Date aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATECREATION"));

				// Light groups store one date, so creation and last modification get the same
				// timestamp.
				mgr.setConfigurationItem("DATECREATIONTS", new Timestamp(aDate.getTime()));
				mgr.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(aDate.getTime()));
			}
			// Normal group
			else
			{
				// Normal format order: ID, NAME, COLOR, FATHER ID, COMMENTS, HYPERLINK, CREATORID,
				// DATECREATION, DATELASTMODIFIED, METADATA.
				mgr.setConfigurationItem("ID", RvIoBinaryRV3D.readInt(dis, "ID"));
				mgr.setConfigurationItem("NAME", RvIoBinaryRV3D.readUTF(dis, "NAME"));

				int c[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "COLOR"));
				mgr.setConfigurationItem("COLOR", new Color(c[0], c[1], c[2], c[3]));
				mgr.setConfigurationItem("FATHER ID", RvIoBinaryRV3D.readInt(dis, "FATHER ID"));

				// The comments
				mgr.setConfigurationItem("COMMENTS", RvIoBinaryRV3D.readUTF(dis, "COMMENTS"));
				// The hyperlink
				mgr.setConfigurationItem("HYPERLINK", RvIoBinaryRV3D.readUTF(dis, "HYPERLINK"));
				// The creator
				mgr.setConfigurationItem("CREATORID", RvIoBinaryRV3D.readInt(dis, "CREATORID"));
				// The dates
				Date aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATECREATION"));
				mgr.setConfigurationItem("DATECREATIONTS", new Timestamp(aDate.getTime()));
				aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATELASTMODIFIED"));
				mgr.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(aDate.getTime()));
				// The metadata
				mgr.setConfigurationItem("METADATA", RvIoBinaryRV3D.readUTF(dis, "METADATA"));
			}

		}
		catch (Exception e)
		{
			// The stream is left part-way through the record, so callers cannot resume reading
			// from it.
			Rvlog.logger.error("Unable to properly read group data");
			return null;
		}

		return mgr;
	}

	/**
	 * @return whether the group can be exported
	 */
	public boolean isExportable() {

		// The default group is never exportable.
		boolean bOut = Feature.Export.isAvailable() && !isDefaultGroup();
		return bOut;
	}

	/**
	 * @return whether the group can be shared
	 * 
	 */
	public boolean isShareable() {
		RvDEItemGroup sharedGroupRoot = getSharedGroupRoot();
		// A group inside another group's shared subtree cannot be shared; only the shared root
		// itself, or a group with no shared ancestor, can be.
		boolean bOut = Feature.Sharing.isAvailable() &&
				allowsOperation(12) &&
				((sharedGroupRoot == null) || (sharedGroupRoot == this));

		return bOut;
	}

	/**
	 * @return true if the group can be deleted on its own: it must be able to delete itself, its items and its children
	 */
	public boolean allowsDeleteMeAsNoParent() {
		if (!getMyCapability(3))
		{
			return false;
		}

		// Children check
		if (RvUtil.isNullOrEmpty(m_children))
		{
			return true;
		}

		for (RvDEItem item : m_items)
		{
			// Items take a byte operation code, unlike groups.
			if (!item.getMyCapability((byte) 4))
			{
				return false;
			}
		}

		for (RvDEItemGroup child : m_children)
		{
			// Null child slots are skipped. The check recurses through the whole subtree.
			if ((child != null) && !child.allowsDeleteMeAsNoParent())
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * @param type operation type
	 * @return as the method getEmbeddedCapability, but the delete operation does not look at the children
	 */
	public boolean getEmbeddedCapabilityAsNoChildren(int type) {

		// This mirrors getEmbeddedCapability except that a root never runs
		// allowsDeleteMeAsNoParent and type 3 only needs the parent's 7. Keep both parent mappings
		// in step.
		if (m_parent == null)
		{
			return getMyCapability(type);
		}

		// Local capability
		boolean bEnabledByMyself = getMyCapability(type);
		if (!bEnabledByMyself)
		{
			return false;
		}

		// Parent capability
		switch (type)
		{
		// The default group refuses operations 1, 2, 3 and 12 even when its own capabilities allow
		// them.
		case 1:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(6);

		case 2:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(5);

		case 3:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(7);

		case 4:
			return m_parent.getEmbeddedCapability(4);

		case 5:
			return m_parent.getEmbeddedCapability(5);

		case 6:
			return m_parent.getEmbeddedCapability(6);

		case 7:
			return m_parent.getEmbeddedCapability(7);

		// Operations 8 to 11 all depend on the parent allowing operation 5.
		case 8:
		case 9:
		case 10:
		case 11:
			return m_parent.getEmbeddedCapability(5);

		case 12:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(13);

		case 13:
			return m_parent.getEmbeddedCapability(13);

		default:
			return true;
		}
	}

	/**
	 * @param type operation type. 3 is the delete operation, which also checks the content of the group
	 * @return true if the operation is authorized both locally and in its environment
	 */
	public boolean getEmbeddedCapability(int type) {

		// If there is no parent group, do the capabilities check on myself
		if ((m_parent == null) ||
				(m_parent == this))
		{
			if (type == 3)
				return allowsDeleteMeAsNoParent();
			else
				return getMyCapability(type);
		}

		// Local capability
		boolean bEnabledByMyself = getMyCapability(type);
		if (!bEnabledByMyself)
		{
			return false;
		}

		// Parent capability
		switch (type)
		{
		case 1:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(6);

		case 2:
			if (isDefaultGroup())
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(5);

		case 3:
		{
			boolean bAllowed = false;
			// delete: the default group can't be deleted
			if (isDefaultGroup())
			{
				bAllowed = false;
			}
			else
				// delete: let the group check if it's deletable (from within the group: test if no item and sub-items are not deletable)
				if (!allowsDeleteMeAsNoParent())
				{
					bAllowed = false;
				}
				else
				{
					// delete: let the father check the operation
					bAllowed = m_parent.getEmbeddedCapabilityAsNoChildren(7);
				}

			return bAllowed;
		}

		case 4:
			return m_parent.getEmbeddedCapability(4);

		case 5:
			return m_parent.getEmbeddedCapability(5);

		case 6:
			return m_parent.getEmbeddedCapability(6);

		case 7:
			return m_parent.getEmbeddedCapability(7);

		case 8:
		case 9:
		case 10:
		case 11:
			return m_parent.getEmbeddedCapability(5);

		case 12:
			if (isDefaultGroup())
			{
				return false;
			}
			// not allowed when the parent is related to transient data
			if ((getParent() != null) && (getParent().relatedTransientData() != null))
			{
				return false;
			}
			return m_parent.getEmbeddedCapability(13);

		case 13:
			return m_parent.getEmbeddedCapability(13);

		default:
			return true;
		}
	}

	/**
	 * The structure can be updated with loose check
	 * 
	 * @return whether the structure modifications are light (loose check) for this group or one of its ancestors
	 */
	@Override
	public boolean isStructureModifLight() {

		RvDEItemGroup grp = this;
		do
		{
			// Any ancestor with the flag makes the whole branch use loose structure checks.
			if (grp.m_isStructureModifLight)
			{
				return true;
			}
			grp = grp.getParent();
		} while (grp != null);
		return false;
	}

	public void allowsAllOperations(boolean bFirevent) {
		setMyCapability(null, bFirevent);
	}

	/**
	 * @param operationTypes list of the operations types to check
	 * @return true if all operations type are supported in its own and the father's capabilities
	 * 
	 */
	public boolean allowsOperations(List<Integer> operationTypes) {

		if (operationTypes == null)
		{
			return true;
		}

		for (Integer operationType : operationTypes)
		{
			// Stops at the first refused operation. A null or empty list allows everything.
			if (!allowsOperation(operationType))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @param operationTypes array of the operations types to check
	 * @return true if all operations type are supported in its own and the father's capabilities
	 * 
	 */
	public boolean allowsOperations(int[] operationTypes) {

		if (operationTypes == null)
		{
			return true;
		}

		// A null array allows everything, like the list overload.
		for (int operationType : operationTypes)
		{
			if (!allowsOperation(operationType))
			{
				return false;
			}
		}
		return true;
	}

	//===========================================================================
	/**
	 * @return whether the group is locked, i.e. it does not allow operation 2
	 */
	@Override
	public boolean isLocked() {
		// Default group is not locked
		if (isDefaultGroup())
		{
			return false;
		}

		// Locked means operation 2 is refused, here or inherited from an ancestor.
		return !allowsOperation(2);
	}

	/**
	 * @return the status of this group in the publication state model
	 */
	@Reflect
	public String getSharedStatus() {
		return getStringMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS);
	}

	/**
	 * @return the status of this group in the publication state model
	 */
	public SharedStatus getSharedStatusEnum() {
		// NONE is passed as the fallback for a missing or unrecognized stored value.
		return RvUtil.<SharedStatus> valueOf(SharedStatus.class, getSharedStatus(), SharedStatus.NONE, false);
	}

	/**
	 * @return the top group of the shared subtree. Return null if no shared info above
	 */
	public RvDEItemGroup getSharedGroupRoot() {
		RvDEItemGroup g = this;
		boolean bDone = false;
		RvDEItemGroup sharedRoot = null;

		do
		{
			boolean bIsShared = !RvUtil.isNullOrEmpty(g.getSharedStatus());
			if (bIsShared)
			{
				// This is overwritten on each shared level while climbing, so the topmost shared
				// ancestor wins. For A(shared) > B > this(shared) it returns A. Any non-empty
				// status counts, ERROR included.
				sharedRoot = g;
			}

			g = g.getParent();
			// The climb stops at the first ancestor without a metadata set, and that ancestor
			// itself is never examined.
			if ((g == null) || (g.getMetadataSet() == null))
			{
				bDone = true;
				break;
			}
		} while (!bDone);

		return sharedRoot;
	}

	/**
	 * updates the group Publication metadata in the group and its subscription root
	 * 
	 * @param publicationStatus the new status affected to the group publication
	 * @param sysGroup the system group where the subscription root is searched
	 */
	public void updateGroupPublicationMetadata(@NotNull SharedStatus publicationStatus,
			RvSystemDef.SystemGroup sysGroup) {
		setSharedStatus(publicationStatus, true);

		// SUBSCRIPTIONPATH must be set; Paths.get fails on a null string.
		Path comparePath = Paths.get(getStringMetadata("SUBSCRIPTIONPATH"));
		RvDEItemGroup rootGroup = getDE().getSystemGroup_createIfNeeded(sysGroup);

		RvDEItemGroup father = getFirstDescendingSubscriptionRootGroup(rootGroup, comparePath);
		// The subscription root gets the same status only when it is a different group.
		if ((father != null) && (father != this))
		{
			father.setSharedStatus(publicationStatus, true);
		}
	}

	/*====  SETTERS ============================================================= */
	/**
	 * removes the group Publication metadata in the group
	 */
	public void removeGroupPublicationMetadata() {
		// With no event, unshareMe still dispatches a SHARE change. Only the last removal fires,
		// followed by one GROUP_MODIFIED_LIGHT event.
		setSharedStatus(SharedStatus.NONE, false);

		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, false);
		removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, true);
		fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.globally);
	}

	/**
	 * sets the group share metadata
	 * 
	 * @param publicationStatus the new status affected to the group publication, ignored when null
	 * @param savedFileString the shared file
	 * @param shareasUser the user sharing the group
	 * @param sharedComments the share comments
	 * @param appropriationList the appropriation list
	 */
	public void setGroupShareMetadata(@NotNull SharedStatus publicationStatus, String savedFileString, String shareasUser,
			String sharedComments, String appropriationList) {

		// Passing null keeps the current status and updates only the other share fields.
		if (publicationStatus != null)
		{
			setSharedStatus(publicationStatus, false);
		}

		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, shareasUser, false);
		// The shared date is the group's last-modification time in milliseconds, not the current
		// time.
		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, this.dateLastModified().getTime(), false);

		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, savedFileString, false);
		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, sharedComments, false);

		// Only this last write fires an event, so listeners see the share metadata once, complete.
		this.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, appropriationList, true);

	}

	/**
	 * un-shares the group: deletes the publication status and notifies the SHARE property change
	 */
	public void unshareMe(boolean bFireEvent) {
		removeMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, bFireEvent);
		// SHARE is dispatched even when bFireEvent is false.
		dispatchPropertyChange(GroupProperty.SHARE, null);
	}

	/**
	 * @return whether the group is shared or not (including by subscription)
	 */
	public boolean isShared() {
		boolean isShared;
		SharedStatus status = getSharedStatusEnum();
		if (status == null)
		{
			isShared = false;
		}
		else
		{
			switch (status)
			{
			// FILEOK is stored as OK, so in practice only OK and NEEDUPDATE count. Pending,
			// refused and error states do not.
			case NEEDUPDATE:
			case FILEOK:
			case OK:
				isShared = true;
				break;
			default:
				isShared = false;
				break;
			}
		}

		return isShared;
	}

	/**
	 * sets the status of the group in publication state model. It is possibly converted into other values.
	 * 
	 * @param newStatus
	 * @param bFireEvent
	 * @return the actual SharedStatus. It can be different from the method parameter because of the normalization
	 */
	public SharedStatus setSharedStatus(@NotNull SharedStatus newStatus, boolean bFireEvent)
	{
		// An unchanged status returns at once, so no SHARE change is dispatched. FILEOK over a
		// stored OK is not equal, so it rewrites OK and dispatches again.
		final SharedStatus currStatus = this.getSharedStatusEnum();
		if (newStatus == currStatus)
		{
			return newStatus;
		}

		SharedStatus normalizedStatus = SharedStatus.NONE;
		// normalize all the possibilities
		switch (newStatus)
		{
		case NONE:
		case REMOVED:
			unshareMe(bFireEvent);
			return SharedStatus.NONE;

		case OK:
		case FILEOK:
			normalizedStatus = SharedStatus.OK;
			break;

		case NEEDUPDATE:
			normalizedStatus = SharedStatus.NEEDUPDATE;
			break;

		// Errors and error specific
		case ERROR:
			normalizedStatus = SharedStatus.ERROR;
			break;

		case CANCELED:
			break;
		case INPENDING:
			break;
		case INREFUSED:
			break;
		case INVALIDATED:
			break;
		case OUTPENDING:
			break;
		case OUTREFUSED:
			break;
		case OUTVALIDATED:
			break;
		default:
			break;
		}

		// Only OK, NEEDUPDATE and ERROR are ever written. The pending, refused, validated and
		// canceled states leave the stored status as it was, still dispatch SHARE, and return
		// NONE.
		if (normalizedStatus != SharedStatus.NONE)
		{
			this.addMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, normalizedStatus.name(), bFireEvent);
		}

		dispatchPropertyChange(GroupProperty.SHARE, null);

		return normalizedStatus;
	}

	/**
	 * unshares the group: deletes file and removes the group publication metadata
	 * 
	 * @return whether it succeeds
	 */
	public boolean unshare() {
		// Metadata is cleared only when deletion reports success. A missing file path or a missing
		// file both count as success.
		boolean success = deleteSharedFile();
		if (success)
		{
			removeGroupPublicationMetadata();
		}
		return success;
	}

	/**
	 * deletes the Shared file
	 * 
	 * @return whether it succeeds
	 */
	private boolean deleteSharedFile() {

		boolean success = true;

		String sFileShared = getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
		if (RvUtil.isNullOrEmpty(sFileShared))
		{
			// No path recorded returns true, so unshare still clears the metadata.
			Rvlog.logger.error(this.name() + " has no shared file! Skipping delete...");
		}
		else
		{
			File fileShared = new File(sFileShared);
			// avoid deleting and log a warning if file doesn't exist
			if (fileShared.exists())
			{
				try
				{
					success = RvUtilFile.deleteFile(fileShared);
				}
				catch (Exception e)
				{
					Rvlog.logger.error("Error while deleting the shared file: " + sFileShared);
					Rvlog.logger.error(e.getMessage());
					return false;
				}
			}
			else
			{
				Rvlog.logger.warn("Warning: the shared file can't be deleted because it does not exist: " + sFileShared);
			}
		}
		return success;
	}

	/**
	 * @return the String value of allowsOperation
	 */
	public String allowsOperationStr(int operationType) {
		// Returns the literal strings "true" or "false".
		return allowsOperation(operationType) ? "true" : "false";
	}

	/**
	 * @param operationType operation type
	 * 
	 * @return true if the operation is authorized both locally and in its environment
	 */
	public boolean allowsOperation(int operationType) {
		boolean bAllowed = getEmbeddedCapability(operationType);

		return bAllowed;
	}

	/**
	 * Sets unspecified capabilities to all access for all items and sub-groups
	 * 
	 * @param bFireevent
	 */
	public void allowsAllOperationsForAllChildrenAndContent(boolean bFireevent) {
		// Items
		for (RvDEItem item : m_items)
		{
			// Items take no event flag. This group's own capabilities are left unchanged; only its
			// content and descendants are set.
			item.allowsAllOperations();
		}

		for (RvDEItemGroup child : m_children)
		{
			child.allowsAllOperations(bFireevent);
			// Each child is set before recursing into its own content, down the whole subtree.
			child.allowsAllOperationsForAllChildrenAndContent(bFireevent);
		}
	}

}
