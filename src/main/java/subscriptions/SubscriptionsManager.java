/*
 * Keeps the in-memory list of shared-file subscription records behind a Swing table and drives
 * loading, reloading and removal of the groups imported from those files. Records enter through
 * addObject, either from a configuration file parsed by loadSubscriptionConfList or from a scan of
 * the share load folder that builds or refreshes one record per compressed file. Each record's
 * pull state (NEW, OUTDATED, UP_TO_DATE, DELETED...) decides the action later taken by
 * processActionOnSubscriptionObject. The list, the table model, the row sorter and its filters
 * share one list, so every change to it is followed by a table model event. Usual order:
 * beforeLoadingProjects, then project loading, then whenProjectsLoaded, and savePreferences when
 * the list is written back.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.gen.FileFinder;
import io.project.IRvProject;

import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.RowFilter;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import org.jdesktop.swingx.JXTable;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.RvSystemDef;
import util.RvTranslation;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class SubscriptionsManager
{
	static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();

	/**
	 * Backing list read by the table model as well as by this class. Being copy-on-write, each
	 * for-each loop here walks a snapshot, so records added or removed during a loop do not
	 * disturb it. Row indexes used by the table are indexes into this list.
	 */
	List<SubscriptionObject> m_listSubs = new CopyOnWriteArrayList<>();
	
	/**
	 * Built on the same list instance as m_listSubs, so the model has no copy of its own; it only
	 * needs the fire... events sent after each list change.
	 */
	private final SubscriptionModelData subscriptions_TableModel = new SubscriptionModelData(m_listSubs);

	/**
	 * Table wrapping the subscriptions table model.
	 */
	public JXTable subscriptions_Table = new JXTable(subscriptions_TableModel);

	

	public ShareState shareState;

	/**
	 * Row sorter installed on the table in the constructor; its row filter decides which model
	 * rows are visible, and convertRowIndexToView returns -1 for a filtered-out row, which several
	 * methods use as a "hidden" test.
	 */
	public TableRowSorter<SubscriptionModelData> subscriptions_TableSorter = new TableRowSorter<>(
			subscriptions_TableModel);

	/**
	 * Name of the file written by savePreferences into the user path of the main project, and read
	 * back by loadSubscriptionConfList.
	 */
	public static final String SubscriptionsList_FileName = "Subscriptions.conf";

	/**
	 * Notifications are held through weak references, so a notification dropped elsewhere can be
	 * collected and is skipped later by removeAllRelatedNotifications.
	 */
	private final Map<SubscriptionObject, List<WeakReference<IRvNotification>>> m_subObjNotificationsMap = new HashMap<>();

	/**
	 * Current {@link ValidationWorkflowManager} attached to the active project.
	 */
	private ValidationWorkflowManager m_validationWorflowManager;

	/**
	 * Application state attached to the developed application.
	 */
	@NotNull
	private final RvAppState m_appState;

	@NotNull
	private final RvConfiguration m_cfgSystem;

	/**
	 * Base filter that is always AND-ed with the name filters in filterRowsResults: a row is shown
	 * when its record has no validation state (a plain subscription), or when the validation
	 * workflow manager says the current user is concerned by it.
	 */
	final RowFilter<SubscriptionModelData, Object> filterControl = new RowFilter<SubscriptionModelData, Object>()
    {
        @Override
        public boolean include(Entry<? extends SubscriptionModelData, ? extends Object> entry)
        {
            SubscriptionModelData model = entry.getModel();
            Object identifier = entry.getIdentifier();

            // The sorter passes the model row index as the entry identifier, so it is used
            // directly as an index into the backing list.
            if (identifier instanceof Integer)
            {
                Integer intIdentifier = (Integer) identifier;
                SubscriptionObject data = model.getRecord(intIdentifier);
                
                if (data != null 
                		&& data.getValidationState() == null )
                {
                	return true;
                }
                else if (data != null 
                		&& m_validationWorflowManager != null
                		&& m_validationWorflowManager.amIConcerned(data) )
                {
                	// Reached only when a workflow manager has been attached by
                	// beforeLoadingProjects; before that, records with a validation state are
                	// hidden.
                	return true;
                }
                else return false;
            }

            return false;
        }
    };
	@NotNull
	public RvConfiguration getConfig()
	{
		return m_cfgSystem;
	}

	/**
	 * Wires the table: a mouse listener, the row sorter, and a cell renderer per special column
	 * looked up by the column enum indexes, which must match the column order of the model.
	 */
	public SubscriptionsManager(@NotNull RvAppState appState, @NotNull final RvConfiguration cfg)
	{
		m_appState = Objects.requireNonNull(appState);
		m_cfgSystem = Objects.requireNonNull(cfg);

		subscriptions_Table.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{

			}

			// Only the right button does something here: it logs the currently selected row and
			// column, which are view indexes of the table and not model indexes.
			@Override
			public void mousePressed(MouseEvent e)
			{
				e.getPoint().getLocation();

				int row = subscriptions_Table.getSelectedRow();
				int column = subscriptions_Table.getSelectedColumn();

				switch (e.getButton())
				{
				case MouseEvent.BUTTON1:
					break;
				case MouseEvent.BUTTON2:
					break;
				case MouseEvent.BUTTON3:
					Rvlog.logger.debug("row = " + row + ", column = " + column);
					break;
				}

			}

			@Override
			public void mouseExited(MouseEvent e)
			{

			}

			@Override
			public void mouseEntered(MouseEvent e)
			{

			}

			@Override
			public void mouseClicked(MouseEvent e)
			{

			}
		});
		// Must be set before filterRowsResults or processAllNecessaryLoadsUnloads run, since both
		// depend on this sorter being the table's sorter.
		subscriptions_Table.setRowSorter(subscriptions_TableSorter);

		// set the renderers
		final TableColumnModel columnModel = subscriptions_Table.getColumnModel();

		columnModel.getColumn(SubscriptionModelData.SubscriptionColumn.selectionColumn.getIndex())
		.setCellRenderer(new CheckBoxCellRenderer());

		columnModel.getColumn(SubscriptionModelData.SubscriptionColumn.stateColumn.getIndex()).setCellRenderer(
				new ShareUtil.ShareStatusCellRenderer());

		columnModel.getColumn(SubscriptionModelData.SubscriptionColumn.fileNameColumn.getIndex()).setCellRenderer(
				new ShareUtil.SubscriptionCellRendererFileName());
		columnModel.getColumn(SubscriptionModelData.SubscriptionColumn.dateColumn.getIndex())
		.setCellRenderer(new RvUtilDate.DateRenderer());

	}

	/**
	 * Removes the shared file of an accepted share; a failed delete is only logged and the record
	 * stays in the list.
	 */
	public void acknowledgeValidatedShare(SubscriptionObject record)
	{
		try
		{
			Files.delete(Paths.get(record.getFileName()));
		}
		catch (IOException e1)
		{
			if(Rvlog.logger!=null)
				Rvlog.logger.error("Impossible to delete the file " + record.getFileName() + "\n" + e1.toString());
		}
	}

	/**
	 * Undoes a refused share: unshares the imported group, deletes the shared file, unshares the
	 * highest subscription root group above it, and moves that group back under the default group.
	 * Any missing group, node, DE or group structure stops the method before anything is changed.
	 */
	public void handleRefusedShare(SubscriptionObject record)
	{
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		final RvDE activeDE = activeProject.getDE();

		RvDEItemGroup defaultGroup_grp = activeDE.getDefaultGroup();
		RvGroupStructureNode defaultGroup = defaultGroup_grp.getGroupStructureNode();

		// Looks the group node up by system id; with no node the record has nothing imported and
		// nothing is undone.
		RvGroupStructureNode firstGroupNodeBySystemId = record.getGroupNode(true);
		if (firstGroupNodeBySystemId == null)
			return;

		RvDEItemGroup itemGroup = firstGroupNodeBySystemId.getItemGroup();

		if (itemGroup == null)
			return;

		if (itemGroup.getDE() == null || itemGroup.getRelatedGroupStructure() == null)
			return;

		itemGroup.unshareMe(true);

		ShareValidationState subObjState = record.getValidationState();
		
		// Records without a validation state live under the Subscriptions system group, the others
		// under the ValidationProcess system group; the group is created if it does not exist yet.
		RvDEItemGroup rootGroup = itemGroup.getDE().getSystemGroup_createIfNeeded((subObjState==null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess));

		// Root lookup is done before the file is deleted, since it works from the record path.
		RvDEItemGroup highestFatherWithMetaDataPath = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, record.getPath());

		// Deselected first so the record is not picked up again by a load of the selected shares.
		record.setSelected(false);

		try
		{
			Files.delete(record.getPath());
		}
		catch (IOException e1)
		{
			if(Rvlog.logger!=null)
				Rvlog.logger.error("Impossible to delete the file " + record.getFileName() + "\n" + e1.toString());
		}

		// The root group is unshared even when deleting the file failed.
		highestFatherWithMetaDataPath.unshareMe(true);

		// Skips the move when the root group already sits directly under the default group.
		if (!highestFatherWithMetaDataPath.getParent().isDefaultGroup())
			itemGroup.getRelatedGroupStructure().moveGroupNode(highestFatherWithMetaDataPath.getGroupStructureNode(),
					defaultGroup, true);

	}

	/**
	 * Before load, we have to initialize subscription list.
	 *
	 * @param subscriptions
	 * 		List of subscriptions to manage.
	 */
	public void beforeLoadingProjects(@NotNull final List<SubscriptionObject> subscriptions)
	{
		// Attach collab system manager attached to the active project.
		final CollaborativeSystemManager collabSysMan = RvAppState.getCurrent().getCollaborativeSystemManager();
		// The validation manager is cached here because filterControl and whenProjectsLoaded read
		// it later; it must be set before any filtering of records with a validation state.
		m_validationWorflowManager = collabSysMan.getValidationWorflowManager();

		// Clear current list.
		m_listSubs.clear();
		// The table is told about the emptied list before new rows are reported one by one by
		// addObject, so its row count never runs ahead of the list.
		subscriptions_TableModel.fireTableDataChanged();

		// For each object, adds it.
		for (SubscriptionObject so : subscriptions)
			addObject(so);
	}
	
	/**
	 * Once load is done, we have to
	 * <ul>
	 * <li>considerate the fact that each projet has tried to load its own
	 * scripts.</li>
	 * <li>notify user of issues occurred during loading subscriptions.</li>
	 * </ul>
	 */
	public void whenProjectsLoaded()
	{
		// Updates subscriptions state.
		updateRecordStates(getConfig().get_loadSharedDataOnLaunch());

		// Counts the number of missing / failed subscriptions and unhandled
		// validation (which cannot be validate by current user).
		int numNotLoaded = 0;
		// Records that are pending validation, concern the current user and that this user is
		// allowed to control; they are offered in a separate notification.
		final List<SubscriptionObject> toValidate = new ArrayList<>();

		for (SubscriptionObject s : m_listSubs)
		{
			// Already loaded records need no notification at all.
			if (s.isLoaded(false))
				continue;

			final ValidationWorkflowManager wMan = m_validationWorflowManager;
			// A record with a validation state is never counted as not loaded, even when it is
			// pending for someone else; only plain subscriptions add to numNotLoaded.
			if (s.getValidationState() != null)
			{
				if (s.getValidationState() == ShareValidationState.PENDING)
				{
					if (wMan != null && wMan.amIConcerned(s))
					{
						if (wMan.canIControl())
						{
							toValidate.add(s);
						}
					}
				}
			} 
			else
			{
				numNotLoaded++;
			}
		}

		// Get shared info.
		final CollaborativeSystemManager collabSysMan = RvAppState.getCurrent().getCollaborativeSystemManager();

		// If we have shared object which were not treated...
		if (numNotLoaded > 0)
		{
			// ... Notification to alert the user of the pending shares to
			// import.
			final RvNotificationsManager manager = m_appState.getNotificationManager();
			// The notification action opens the subscriptions control; the counter text receives
			// numNotLoaded, e.g. 3 unloaded plain subscriptions give one notification with count
			// 3.
			IRvNotification actionNotif = manager.createNotif(RvTranslation.getString("SubscriptionsManager.notLoadedCounter", numNotLoaded),
					RvTranslation.getString("SubscriptionsManager.sharePending"), RvTranslation.getString("SubscriptionsManager.openShares"),
					ae -> m_appState.controlSubscriptions());

			manager.addNotification(actionNotif);
		}

		if (!toValidate.isEmpty())
		{
			final RvNotificationsManager manager = m_appState.getNotificationManager();
			// The action re-checks the state at click time, so a record validated meanwhile is
			// skipped instead of treated twice.
			ActionListener action = ae -> {
				for (SubscriptionObject s1 : toValidate)
				{
					if (s1.getValidationState() == ShareValidationState.PENDING)
						collabSysMan.treatChangedSubObj(s1, false);
				}
			};
			IRvNotification actionNotif = manager.createNotif(RvTranslation.getString("SubscriptionsManager.awaitingValidationCounter", toValidate.size()),
					RvTranslation.getString("SubscriptionsManager.sharePending"), RvTranslation.getString("SubscriptionsManager.loadShares"), action);
			manager.addNotification(actionNotif);
		}
	}

	/**
	 * First writes the SUBSCRIPTIONPATH metadata on every attached group lacking it, then
	 * optionally loads or unloads all visible records, then rescans the share folder to refresh
	 * pull states, and finally recounts states without changing selections.
	 */
	public void updateRecordStates(boolean loadAllSubscriptions)
	{
		for (SubscriptionObject sRec : m_listSubs)
		{
			// Records with no group node are not imported yet and get no metadata.
			final RvGroupStructureNode attachedGroupNode = sRec.getGroupNode(false);
			if (attachedGroupNode == null)
				continue;
			
			final String path = SubscriptionsUtils.getMetadataPathToString(attachedGroupNode);

			// A null metadata path means the group does not yet remember which shared file it came
			// from, so the record path is stored on it.
			if (path == null)
			{
				final RvDEItemGroup group = attachedGroupNode.getItemGroup();
				if (group != null)
				{
					group.getMetadataSet().addMetadata("SUBSCRIPTIONPATH", sRec.getPath().toString());
				}
			}
		}
		
		// Loading runs before the folder scan, so it acts on the pull states known before this
		// scan.
		if (loadAllSubscriptions)
			processAllNecessaryLoadsUnloads();

		searchForSharedFilesInfolder();
		getFrequencyOfRecordStates(false);
	}

	/**
	 * Runs the action matching each visible record's pull state and returns a future completing
	 * with true only if every started action completed with true; with no visible records it
	 * completes with true.
	 */
	public CompletableFuture<Boolean> processAllNecessaryLoadsUnloads()
	{
		final List<CompletableFuture<?>> ret = new LinkedList<>();
		final AtomicBoolean retVal = new AtomicBoolean(true);

		final int rowCount = Count();
		// Walks backwards because a DELETED record is removed from the list during processing;
		// removing row i then shifts only later rows, which have already been visited.
		for (int i = rowCount - 1; i >= 0; i--)
		{
			SubscriptionObject sRec = getRecord(i);

			// Records hidden by the current row filter are left untouched.
			if (subscriptions_TableSorter.convertRowIndexToView(i) > -1)
			{
				// The callback may run on another thread once the import ends, hence the
				// AtomicBoolean shared by all callbacks.
				ret.add(processActionOnSubscriptionObject(sRec, sRec.getStatePull()).thenAccept(result -> {
					if (!result)
					{
						retVal.set(false);
					}
				}));
			}
		}
		// Refreshes the table right away, while imports may still be running.
		refresh();

		final CompletableFuture<?>[] cfs = ret.toArray(new CompletableFuture[0]);
		final CompletableFuture<Void> fullWork = CompletableFuture.allOf(cfs);
		// allOf completes after the last action; its result is replaced by the combined flag, e.g.
		// three actions giving true, false, true yield false.
		return fullWork.thenApply(noValue -> retVal.get());
	}

	/**
	 * Drops DELETED records from the list (backwards, so indexes stay valid while removing) and
	 * writes the remaining list and the shared parameters to the configuration file of the main
	 * project.
	 */
	public void savePreferences()
	{
		final int rowCount = Count();
		for (int i = rowCount - 1; i >= 0; i--)
		{
			SubscriptionObject sRec = getRecord(i);

			if (sRec.getStatePull() == ShareState.DELETED)
			{
				removeRecord(i);
			}
		}

		final IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		final Path outFileName = getConfig().get_COMPUTED_USER_PATH(mainproject, false).resolve(SubscriptionsList_FileName);

		saveSharedFolderList(outFileName, s_subscriptionParams);
	}

	/**
	 * Options shared through the single static instance s_subscriptionParams and written in the
	 * header of the configuration file.
	 */
	public static class SubscriptionParams
	{
		public Path pathLoad;
		public boolean isSelectAll;
		public boolean isExcludeMine;
	}

	/**
	 * Static and shared by every manager; savePreferences always saves this instance.
	 */
	public final static SubscriptionParams s_subscriptionParams = new SubscriptionParams();


	/**
	 * Writes a HEADER block with user name, time in milliseconds, load path and the two flags,
	 * then a SUBSCRIPTIONS block with one line per record, each field separated by "::". A write
	 * error is logged and leaves a partial file.
	 */
	private void saveSharedFolderList(@NotNull final Path outFile, @NotNull final SubscriptionParams subscriptionParams)
	{
		boolean excludeUser = subscriptionParams.isExcludeMine;
		boolean selectAll = subscriptionParams.isSelectAll;
		Path loadPath = subscriptionParams.pathLoad;

		// FileWriter truncates any previous file, so the file always holds only the records
		// written in this call.
		try (PrintWriter out = new PrintWriter(new FileWriter(outFile.toFile())))
		{
			// Must match the separator used by loadSubscriptionConfList.
			String sep = "::";

			// write Header Infos //
			out.println("HEADER");

			out.println("USERNAME" + sep + getConfig().get_USER_NAME());

			final Calendar cal = Calendar.getInstance();
			out.println("DATE" + sep + cal.getTimeInMillis());

			out.println("LOADPATH" + sep + loadPath);
			out.println("SELECTALL" + sep + selectAll);
			out.println("EXCLUDEUSER" + sep + excludeUser);

			out.println("HEADER END");


			// writing of the Subscriptions elements one by one.
			out.println("SUBSCRIPTIONS");
			// Records are written in list order, which becomes the load order next time.
			final int rowCount = Count();
			for (int i = 0; i < rowCount; i++)
			{
				SubscriptionObject sRec = getRecord(i);
				if (sRec.getStatePull() == ShareState.DELETED)
					continue;

				// Only records of the Subscriptions type are saved; autoload and validation
				// records are rebuilt from their own sources.
				if (sRec.getTransientData().getType() == RvSystemDef.SystemGroup.Subscriptions)
					out.println(sRec.writeAsLine(sep));
			}
			out.println("SUBSCRIPTIONS END");

		}
		catch (IOException e)
		{
			Rvlog.logger.error("Error in save_ShareFolderList in subscription : " + Rvlog.toString(e));
		}
	}


	/**
	 * Hides a column by forcing preferred, minimum and maximum widths to zero; the column stays in
	 * the model and the column model.
	 */
	public void setColumInvisible(final int columnIndex)
	{
		if (subscriptions_TableModel == null)
			return;

		subscriptions_Table.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setMinWidth(0);
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	public void refresh()
	{
		if (subscriptions_TableModel == null)
			return;

		subscriptions_TableModel.refresh();
	}

	/**
	 * Adds a record or replaces the one with the same path. A replacement is marked OUTDATED so it
	 * is loaded again, and is appended at the end of the list, not put back at the old index.
	 */
	public void addObject(SubscriptionObject so)
	{
		Rvlog.logger.info("[SHARE] adding: {} with LastModifiedDate_InsidePublishedShare {}\n\t{}", so.getGroupname(),
				so.getDateModifiedGroup(false), so.getPath());
		int sizeBefore = m_listSubs.size();

		boolean removed = false;
		int indexOf = sizeBefore;
		// Paths are compared with Path.equals, so the same file given by a relative and an
		// absolute path gives two records.
		SubscriptionObject previousSO = getRecordFromAbsolutePath(so.getPath());

		if (previousSO != null)
		{
			so.setStatePull(ShareState.OUTDATED);
			indexOf = m_listSubs.indexOf(previousSO);
			m_listSubs.remove(previousSO);
			removed = true;
		}

		// A record refused by isAllowedToSubscription is not added; if it was replacing one, the
		// old row is still removed.
		if (so.isAllowedToSubscription())
		{
			m_listSubs.add(so);
			if (!removed)
				subscriptions_TableModel.fireTableRowsInserted(sizeBefore, sizeBefore);
			else
				subscriptions_TableModel.fireTableRowsUpdated(indexOf, indexOf);
		}
		else if (removed)
			subscriptions_TableModel.fireTableRowsDeleted(indexOf, indexOf);
	}

	/**
	 * Return the subscription record attached to this file. NULL if
	 * none.
	 */
	@Nullable
	public SubscriptionObject getRecordFromAbsolutePath(@Nullable Path path)
	{
		// Linear search over the list; returns the first record whose path is equal.
		if (path == null)
		{
			return null;
		}

		for (SubscriptionObject o : m_listSubs)
		{
			if (o.getPath().equals(path))
				return o;
		}

		return null;
	}

	/**
	 * Turns the name into an absolute path against the working directory before the lookup.
	 */
	@Deprecated
	public SubscriptionObject getRecordFromFileName(String fileName)
	{
		final Path path = Paths.get(fileName).toAbsolutePath();
		return getRecordFromAbsolutePath(path);
	}

	/**
	 * Index is a model index; a view index must be converted through the sorter first.
	 */
	public SubscriptionObject getRecord(int rowindex)
	{
		return m_listSubs.get(rowindex);
	}

	public int Count()
	{
		return m_listSubs.size();
	}

	/**
	 * Clears the list and reports the row range from 0 to the former size as deleted.
	 */
	public void EmptyTable()
	{
		int sizeBefore = m_listSubs.size();
		m_listSubs.clear();
		subscriptions_TableModel.fireTableRowsDeleted(0, sizeBefore);
	}

	/**
	 * Builds the row filter from a user filter on the origin column, a group filter on the name
	 * column, and filterControl, all combined with AND; an empty string skips its filter.
	 */
	public void filterRowsResults(String sNameUser, String sNameGroup, boolean matchmode, boolean bGroupContains)
	{
		List<RowFilter<SubscriptionModelData, Object>> filters = new ArrayList<>(3);

		RowFilter<SubscriptionModelData, Object> filterUser = null;
		RowFilter<SubscriptionModelData, Object> filterName = null;

		if (!sNameUser.isEmpty())
		{
			String regexStr;
			// Without matchmode the user text is used as a regex that can match anywhere in the
			// origin value, case-insensitively.
			if (!matchmode)
			{
				regexStr = sNameUser;
			}
			else
			{
				// not name
				regexStr = "^(" + sNameUser + ".+|(?!" + sNameUser + ").*)$";
			}

			// Compiling only validates the regex: a malformed user text throws
			// PatternSyntaxException here. The (?i) prefix makes the match case-insensitive.
			final String pattern = Pattern.compile("(?i)" + regexStr).pattern();
			filterUser = RowFilter.regexFilter(pattern, SubscriptionModelData.SubscriptionColumn.originColumn.getIndex());
		}

		// Unlike the user filter, the group filter gets no (?i) prefix and is case-sensitive.
		if (!sNameGroup.isEmpty())
		{
			String regexStr;
			// With bGroupContains the text matches names containing it; otherwise the lookahead
			// keeps only names not containing it, e.g. "map" rejects "mymap1" and keeps "plan".
			if (bGroupContains)
			{
				regexStr = sNameGroup;
			}
			else
			{
				// not name
				regexStr = "^(?!.*?" + sNameGroup + ").*";
			}
			// regexFilter uses find, so the plain pattern matches anywhere in the name.
			filterName = RowFilter.regexFilter(regexStr, SubscriptionModelData.SubscriptionColumn.nameColumn.getIndex());
		}

		if (filterUser != null)
			filters.add(filterUser);
		if (filterName != null)
			filters.add(filterName);

		// Always added, so the validation visibility rule holds whatever the name filters are.
		filters.add(filterControl);

		// Combine the filters using AND
		RowFilter<SubscriptionModelData, Object> filter = RowFilter.andFilter(filters);

		subscriptions_TableSorter.setRowFilter(filter);
	}

	/**
	 * Copies the sorter's visibility into each record, so that getFrequencyOfRecordStates can skip
	 * hidden records without the sorter.
	 */
	public void updateFilteredState()
	{
		// Marks the records hidden by the row filter
		for (int i = 0; i < m_listSubs.size(); i++)
		{
			SubscriptionObject o = m_listSubs.get(i);
			// -1 from the sorter means the model row is filtered out.
			o.setFiltered(subscriptions_TableSorter.convertRowIndexToView(i) == -1);
		}
	}

	/**
	 * Removes subscription object attached to index i of
	 * subscriptions list.
	 *
	 * @param i
	 *            Index of element to remove.
	 */
	public void removeRecord(int i)
	{
		// Indexes past the end are ignored; a negative index is not checked and makes the list
		// throw.
		if (i < m_listSubs.size())
		{
			m_listSubs.remove(i);
			subscriptions_TableModel.fireTableRowsDeleted(i, i);
		}
	}

	/**
	 * Looks the index up by equals, then removes it through the index form so the table gets a
	 * deletion event.
	 */
	public void removeRecord(SubscriptionObject o)
	{
		if (!m_listSubs.contains(o))
			return;
		int i = m_listSubs.indexOf(o);

		removeRecord(i);
	}

	/**
	 * Counts visible records per pull state, each state counted at its getIndex slot; with
	 * isAllShareSelected it also selects NEW and OUTDATED records and deselects the others.
	 */
	@NoDiscard
	public int[] getFrequencyOfRecordStates(boolean isAllShareSelected)
	{
		// One counter per ShareState constant, so getIndex must stay within 0 to values().length -
		// 1.
		int[] counting = new int[ShareState.values().length];
		for (SubscriptionObject o : m_listSubs)
		{
			if (o.isFiltered())
				continue;

			ShareState state = o.getStatePull();
			counting[state.getIndex()]++;
			// Without isAllShareSelected, selections are left as they are.
			if (!isAllShareSelected)
				continue;

			switch (state)
			{
			case UNDEFINED:
			case UP_TO_DATE:
			case DELETED:
			case ERROR:
				o.setSelected(false);
				break;
			case NEW:
			case OUTDATED:
				o.setSelected(true);
				break;
			default:
				break;
			}
		}

		return counting;
	}

	/**
	 * Parses the configuration file into records without registering them; a missing file gives an
	 * empty list, and a read or parse error is logged and returns whatever was gathered so far.
	 */
	@NotNull
	public static List<SubscriptionObject> loadSubscriptionConfList(@NotNull final File f, @Nullable final IRvProject project)
	{
		List<SubscriptionObject> dataList = new ArrayList<>();
		if (!f.exists())
			return dataList;

		SubscriptionObject newRec;
		String sep = "::";

		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f)))
		{
			String line = "";
			// Starts from an empty line, whose tag matches no case, so the first real line is read
			// at the bottom of the loop.
			while (line != null)
			{
				String[] tmpSplit = line.split(sep);
				String tag = tmpSplit[0];
				switch (tag)
				{
				// The loop condition tests the tag of the previous line, so it stops one line
				// after HEADER END; that line is kept in line and handled by the switch on the
				// next pass.
				case "HEADER":// HEADER is a balise so we directly read until we reach the matching one
					while ((line = bufferedReader.readLine()) != null && !tag.equals("HEADER END"))
					{
						tmpSplit = line.split(sep);
						tag = tmpSplit[0];
					}
					// the line following the header is handled by the next iteration
					continue;
				// Every line read after this tag is handed to createFrom with the given project;
				// lines for which it returns null are dropped.
				case "SUBSCRIPTIONS":
					while ((line = bufferedReader.readLine()) != null && !tag.equals("SUBSCRIPTIONS END"))
					{
						newRec = SubscriptionObject.createFrom(line, project);
						if(newRec!= null ) dataList.add(newRec);
					}
					continue;
				}

				// Lines with other tags are skipped.
				line = bufferedReader.readLine();
			}

		}
		catch (Exception ex)
		{
			Rvlog.logger.error("Error in loading configurated shares list : " + Rvlog.toString(ex));
		}
		return dataList;
	}

	/**
	 * Returns null, not an empty list, when nothing was recorded for this record.
	 */
	public List<WeakReference<IRvNotification>> getSubscriptionObjectNotifications(final SubscriptionObject subObj)
	{
		return m_subObjNotificationsMap.get(subObj);
	}

	public void insertSubscriptionObjectNotification(final SubscriptionObject subObj, IRvNotification newNotif)
	{
		// Creates the list on first use; the map is keyed by the record's equals and hashCode.
		List<WeakReference<IRvNotification>> list = m_subObjNotificationsMap.get(subObj);
		if (list == null)
		{
			list = new ArrayList<>();
			m_subObjNotificationsMap.put(subObj, list);
		}
		list.add(new WeakReference<>(newNotif));
	}

	/**
	 * Removes all notifications related to subObj.
	 *
	 * @param subObj
	 *            Subscription object to analyze.
	 */
	public void removeAllRelatedNotifications(final SubscriptionObject subObj)
	{
		// Notifications already collected are skipped; the references themselves stay in the map.
		if (getSubscriptionObjectNotifications(subObj) == null)
			return;

		for (WeakReference<IRvNotification> wr : getSubscriptionObjectNotifications(subObj))
		{
			// Deletes each notification still alive through the notification manager of the
			// current application state.
			IRvNotification theNotif = wr.get();
			if (theNotif != null)
			{
					RvAppState.getCurrent().getNotificationManager().deleteNotification(theNotif, true);
			}
		}
	}

	/**
	 * Prints a marker on standard output, then logs path, validation state, pull state and
	 * imported group id of each record at debug level.
	 */
	public void printTable()
	{
		System.out.println("~~");
		for (SubscriptionObject o : m_listSubs)
		{
			Rvlog.logger.debug(o.getPath() + " : " + o.getValidationState() + " : " + o.getStatePull() + " : " + o.getImportedGroupID() );
		}
	}


	/**
	 * Intermediate checking method used by Shares import system, check the
	 * original file and the attached {@link SubscriptionObject record}
	 * and updates its pull state.
	 *
	 * @param filePath
	 *            Path of the file to consider
	 * @param eType
	 *            expected type of file to consider
	 * @return the subscription object related to this file, or null if
	 *         the file no longer exists and no record is attached to it
	 */
	@Nullable
	SubscriptionObject considerAndCheckSubscriptionObject(@NotNull final Path filePath, @Nullable RvSystemDef.SystemGroup eType)
	{
		// Looked up before the existence test so that a vanished file can still mark its record.
		final SubscriptionObject subMemorized = getRecordFromAbsolutePath(filePath);

		// If we consider a path which is not longer existing.
		if (!filePath.toFile().exists())
		{
			// And we have a related object...
			if (subMemorized != null)
			{
				// Sets the related object as DELETED.
				subMemorized.setStateBoth(ShareState.DELETED);
			}

			return subMemorized;
		}

		// Do we have an expected type ? Else searches.
		if (eType == null)
			eType = getTypeFromPath(filePath);

		// Builds a temporary subscription from the file.
		final SubscriptionObject subTemp = SubscriptionObject.tryToCreateUnregistered(filePath, eType);

		// If not yet memorized, the pull state will be merely initialized.
		if (subMemorized == null)
		{
			// A file never seen before gets a new record in state NEW and is registered with the
			// main project; it is not added to the list here.
			subTemp.setStatePull(ShareState.NEW);
			subTemp.register(RvProjectManager.getCurrent().getMainProject());

			return subTemp;
		}

		// Only a loaded record has imported content to compare against; for it, dates decide
		// between UP_TO_DATE and OUTDATED.
		if (subMemorized.isLoaded(false))
		{
			compareDates(subTemp, subMemorized);
		}
		else
		{
			// A record not loaded takes the file's current data and is set to NEW afterwards,
			// since updateWith could otherwise leave another pull state.
			subMemorized.updateWith(subTemp);

			// It's important to do this AFTER updateWith.
			subMemorized.setStatePull(ShareState.NEW);
		}

		return subMemorized;
	}

	/**
	 * A file under the share load folder is a subscription, one under any project's autoload path
	 * is an autoload file, anything else is NULL; the share folder is tested first.
	 */
	@NotNull
	private RvSystemDef.SystemGroup getTypeFromPath(@Nullable final Path filePath)
	{
		if (filePath==null)
			return RvSystemDef.SystemGroup.NULL;
		if (isSubscription(filePath))
		{
			return RvSystemDef.SystemGroup.Subscriptions;
		}

		else if (isAutoload(filePath))
		{
			return RvSystemDef.SystemGroup.AutoloadFiles;
		}
		else
		{
			return RvSystemDef.SystemGroup.NULL;
		}
	}

	private boolean isSubscription(Path filePath)
	{
		// startsWith compares whole path elements, so a file in a sibling folder whose name only
		// begins like the share folder is not matched.
		Path folderShares = RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH();

		if (filePath.startsWith(folderShares))
		{
			Rvlog.logger.info("Detected a Subscription at {}", filePath);
			return true;
		}

		return false;
	}

	private boolean isAutoload(final Path filePath)
	{
		final RvProjectManager man = RvProjectManager.getCurrent();

		if (man ==null)
			return false;

		// Every loaded project is checked, not only the main project.
		for(IRvProject proj : man.getProjects())
		{
			final RvProjectAccessConfiguration accessConfig = proj.getAccessConfig();

			for(Path pathAutoload : accessConfig.getAutoloadConfPaths())
			{
				if(filePath.startsWith(pathAutoload))
				{
					Rvlog.logger.info("Detected an Autoload at {}", filePath);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sets the pull state of the stored record from the modification dates found in the file and
	 * in the record, and the validation states of both.
	 */
	public void compareDates(SubscriptionObject subCurrently, SubscriptionObject subMemorized)
	{
		Date dateGroupModInRepoCurrently = subCurrently.getDateModifiedGroup(false);
		Date dateGroupModInRepoMemorized = subMemorized.getDateModifiedGroup(false);

		boolean isValidationStatusSame = subMemorized.getValidationState() == subCurrently.getValidationState();

		// Both dates must be non-null, since compareTo throws on a null argument.
		int dateCompareresult = dateGroupModInRepoCurrently.compareTo(dateGroupModInRepoMemorized);

		// Equal dates with an equal, non-null validation state mean UP_TO_DATE. Otherwise a file
		// date not newer is UP_TO_DATE when the file has no validation state or the same one.
		// Anything else, e.g. equal dates but PENDING changed to another state, falls to OUTDATED.
		if (dateCompareresult == 0 && subCurrently.getValidationState()!=null && isValidationStatusSame)
		{
			subMemorized.setStatePull(ShareState.UP_TO_DATE);
		}
		else if (dateCompareresult <= 0 && (subCurrently.getValidationState() == null || isValidationStatusSame))
		{
			subMemorized.setStatePull(ShareState.UP_TO_DATE);
		}
		else
		{
			// The stored record takes the file's data first, so it carries the new date and state
			// along with OUTDATED.
			subMemorized.updateWith(subCurrently);
			subMemorized.setStatePull(ShareState.OUTDATED);

		}
	}

	/**
	 * Searchs for shared files within the HardDrive from share folder load
	 * path.
	 */
	void searchForSharedFilesInfolder()
	{
		// Only files with the compressed survey extension are looked for.
		IRvFileExt fileExtension = RvConfiguration.mySurveyObjectFilesExtension_compressed;

		Path searchPath =  RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH();
		// No configured or existing share folder means no scan and no state change.
		if (searchPath == null || !searchPath.toFile().exists())
			return;

		// FileFinder is used as the visitor of walkFileTree and collects matching names in
		// filenamelist.
		FileFinder finder = new FileFinder("*." + fileExtension.getExt());
		try
		{// search for all files with the compressed extension in ShareLoad folder path given FileFinder()
			Files.walkFileTree(searchPath, finder);
		}
		catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// do the treatment depending in finds files compare to list
		for (String filename : finder.filenamelist)
		{
			// The type is given directly, so no path test is done; new files get NEW records,
			// vanished ones are not visited here.
			considerAndCheckSubscriptionObject(Paths.get(filename), RvSystemDef.SystemGroup.Subscriptions);
		}


	}

	/**
	 * Matches by identity of the group returned by getGroup(true), not by equals.
	 */
	public SubscriptionObject getSharedObj(@Nullable RvDEItemGroup group)
	{
		if(group==null) return null;
		for (SubscriptionObject sub : m_listSubs)
		{
			if (sub.getGroup(true) == group)
				return sub;
		}
		return null;
	}

	/**
	 * Returns records that are not ignored and whose source project is the same instance as the
	 * given one (null selects records with no source project), optionally only transient or only
	 * loaded ones.
	 */
	@NotNull
	public List<SubscriptionObject> getActiveSubscriptionObjects(@Nullable final IRvProject forThisProject, boolean bLoadedOnly, boolean bTransientOnly)
	{
		final List<SubscriptionObject> filteredList = new ArrayList<>();
		for (SubscriptionObject s : m_listSubs)
		{
			if (s.isIgnored())
				continue;

			if (s.getSourceProject() !=forThisProject)
				continue;

			if (bTransientOnly && !s.isTransient())
				continue;

			// Checked last, since isLoaded(true) may be the costly test.
			if (bLoadedOnly && !s.isLoaded(true))
				continue;

			filteredList.add(s);
		}
		return filteredList;
	}

	/**
	 * Applies a user choice to one record: IGNORE deselects it and removes its imported content,
	 * UPDATE and SUBSCRIBE select it and start a load. Returns true when an action was applied;
	 * the load itself runs on without being waited for.
	 */
	public boolean processAction(final SubscriptionObject subObj, SubscribeAction actionType)
	{
		// An action refused by canProcess changes nothing and returns false.
		if (!canProcess(subObj, actionType))
			return false;

		boolean bSomethingWasDone = false;

		switch (actionType)
		{
			case IGNORE:
			{
				subObj.setIgnored(true);

				subObj.setSelected(false);

				SubscriptionsUtils.removeExistingGroupContent(subObj, subObj.getPath(), true);

				bSomethingWasDone = true;
				break;
			}
			case UPDATE:
			case SUBSCRIBE:
			{
				subObj.setSelected(true);

				subObj.setIgnored(false);

				// Local records keep their pull state; the action below always asks for a load
				// through NEW anyway.
				if (!subObj.isLocal())
					subObj.setStatePull(ShareState.NEW);

				// The returned future is not waited for, so the import can still be running when
				// this method returns.
				processActionOnSubscriptionObject(subObj, ShareState.NEW);

				bSomethingWasDone = true;
			}
			break;
			default:
			break;
		}

		return bSomethingWasDone;
	}

	/**
	 * Refuses records with no transient data, and refuses to ignore an autoload file unless that
	 * file is already DELETED; every other case is allowed.
	 */
	public static boolean canProcess(final SubscriptionObject subObj, SubscribeAction actionType)
	{
		final RvTransientData tr = subObj.getTransientData();
		if (tr == null)
			return false;

		// Checks whether we have an autoload file.
		if (tr.getType() == RvSystemDef.SystemGroup.AutoloadFiles)
		{
			// If we have an autoload file, and we are deleting our subscription on it while the file is in state other than deleted
			if (actionType == SubscribeAction.IGNORE && subObj.getStatePull() != ShareState.DELETED)
				return false;
		}

		return true;
	}

	/**
	 * @param subObj
	 * @param actionToPerform
	 * @return result of the treatment
	 */
	public CompletableFuture<Boolean> processActionOnSubscriptionObject(SubscriptionObject subObj, ShareState actionToPerform)
	{

		boolean bTryUnload;
		boolean bLoad;
		boolean bRemove;

		bTryUnload = false;
		bLoad = false;
		bRemove = false;

		// NEW and OUTDATED mean unload then load again; DELETED means unload then drop the record;
		// other states only log and do nothing.
		switch (actionToPerform)
		{
			case NEW:
			case OUTDATED:
				bTryUnload = true;
				bLoad = true;
				break;

			case DELETED:
				bTryUnload = true;
				bRemove = true;
				break;

			default:
				Rvlog.logger.debug("Unhandled share case: " + actionToPerform);
		}

		// An ignored record is never loaded, whatever state was asked, but its content is still
		// removed.
		if (subObj.isIgnored())
		{
			bTryUnload = true;
			bLoad = false;
		}

		// Old content is removed before any reload, so a reload does not add a second copy of the
		// group.
		if (bTryUnload)
			SubscriptionsUtils.removeExistingGroupContent(subObj, subObj.getPath(), true);

		// A removed record completes at once with true and is not loaded.
		if (bRemove)
		{
			this.removeRecord(subObj);
			return CompletableFuture.completedFuture(true);
		}

		// Reads the file's metadata first so the modification date below comes from the file.
		if (bLoad)
		{

			subObj.readCompressedSharedFileInfos();

			final Date dateModified = subObj.getDateModifiedGroup(false);

			// A missing date or a date equal to the epoch marks a file that is not a loadable
			// share; the result is false without import.
			if (null != dateModified && !RvUtil.equalityCheck(dateModified, new Date(0)))
			{
				final RvGroupStructureNode fatherGroupNode = SubscriptionsUtils.getDefaultFatherGroup(subObj);
				return SubscriptionsUtils.importShareFile(fatherGroupNode, subObj, m_appState);
			}
			else
			{
				// This group won't be treated, it means that the zip file has no modif date, that is, that
				// it shouldn't be processed.
				Rvlog.logger.warn("The {} file cannot be loaded as a subscription", subObj.getPath());
				return CompletableFuture.completedFuture(false);

			}
		}

		return CompletableFuture.completedFuture(false);

	}

	/**
	 * Marks the record of this group as OUTDATED on the push side, sets the group's shared status
	 * and fires a SHARE property change; a group with no record is left as is.
	 */
	public void setShareStatus(@Nullable RvDEItemGroup group, @NotNull final RvDEItemGroup.SharedStatus sStatus)
	{
		SubscriptionObject share = getSharedObj(group);

		if (share == null)
			return;

		// Push state is changed even when the shared status below is not updated.
		share.setStatePush(ShareState.OUTDATED);

		if (group.getSharedStatus() != "")
		{
			group.setSharedStatus(sStatus, true);
		}

		// The change event is fired even when the status was not changed.
		group.dispatchPropertyChange(RvDEItemGroup.GroupProperty.SHARE, null);
	}

	/**
	 * use a function on all subscription files of the subscriptions manager
	 *
	 * @param c consumer applied to each subscription object
	 */
	public void forEach(@NotNull Consumer<SubscriptionObject> c)
	{
		// The copy-on-write list hands the loop a snapshot, so the consumer may add or remove
		// records while it runs.
		for (SubscriptionObject sub : m_listSubs)
		{
			c.accept(sub);
		}
	}
}
