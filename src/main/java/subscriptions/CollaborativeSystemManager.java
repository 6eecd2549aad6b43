/*
 * Reads the share policy once at construction, and builds a ValidationWorkflowManager only when
 * the policy is not DEFAULT and a validation folder is set. startWatching starts a daemon thread
 * that waits for file events in one folder and passes each matching file to the Swing event
 * thread. There, onFileChanged checks the file again through the SubscriptionsManager, refreshes
 * it, and calls treatChangedSubObj to notify. treatChangedSubObj either takes the change, as the
 * notification's button asks, or maps the share's state to a notification.
 */
package subscriptions;

import app.appstate.RvAppState;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import util.RvSystemDef;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * The sharing between users: the share policy and validation read from the settings
 * ("SHAREPOLICY": DEFAULT, VALIDATION or MANDATORYVALIDATION; "VALIDATIONFOLDER_PATH";
 * "VALIDATORS", ';' separated user names), and the watching of the subscription folder, whose
 * changed shares are notified.
 */
public class CollaborativeSystemManager
{
	private final RvConfiguration m_cfg;
	private final SubscriptionMode m_sharePolicy;
	private final ValidationWorkflowManager m_validationWorkflowManager;
	/**
	 * The running watcher thread; startWatching, being synchronized, is the only place it is
	 * replaced.
	 */
	private Thread m_watcher = null;

	public CollaborativeSystemManager(RvConfiguration cfg)
	{
		m_cfg = cfg;
		Object policy = cfg != null ? cfg.getSystemConfigurationItem("SHAREPOLICY") : null;
		SubscriptionMode mode = SubscriptionMode.DEFAULT;
		if (policy != null)
		{
			try
			{
				// Trimmed and upper-cased, so " validation " gives VALIDATION; an unknown value is
				// logged and the policy stays DEFAULT.
				mode = SubscriptionMode.valueOf(policy.toString().trim().toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				Rvlog.logger.error("unknown share policy " + policy);
			}
		}
		m_sharePolicy = mode;
		Object folder = cfg != null ? cfg.getSystemConfigurationItem("VALIDATIONFOLDER_PATH") : null;
		Object validators = cfg != null ? cfg.getSystemConfigurationItem("VALIDATORS") : null;
		// cfg can't be null here, because folder is only non-null when cfg is. "a;b" gives the
		// validators a and b.
		m_validationWorkflowManager = (mode != SubscriptionMode.DEFAULT && folder != null)
				? new ValidationWorkflowManager(Paths.get(folder.toString()),
						validators != null ? Arrays.asList(validators.toString().split(";")) : List.of(), cfg.get_USER_NAME())
				: null;
	}

	public SubscriptionMode getSharePolicy()
	{
		return m_sharePolicy;
	}

	/** @return the validation of the shares, null when the policy has none */
	public ValidationWorkflowManager getValidationWorflowManager()
	{
		return m_validationWorkflowManager;
	}

	/**
	 * Watches the folder: each share file created, modified or deleted in it is checked again and
	 * notified. One folder is watched at a time.
	 */
	public synchronized RvUtil.Result startWatching(File folder)
	{
		if (folder == null || !folder.isDirectory())
			return RvUtil.Result.FAIL;
		// Interrupting the old watcher ends its wait in take(), and its try block then closes its
		// own WatchService.
		if (m_watcher != null)
			m_watcher.interrupt();
		WatchService service;
		try
		{
			service = FileSystems.getDefault().newWatchService();
			folder.toPath().register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot watch the subscription folder " + folder + " : " + e.getMessage());
			return RvUtil.Result.FAIL;
		}
		// The extension with a leading dot; event file names are lower-cased before they are
		// compared with it.
		String ext = "." + RvConfiguration.mySurveyObjectFilesExtension_compressed.getExt();
		m_watcher = new Thread(() -> watch(service, folder.toPath(), ext), "subscription folder watcher");
		// Daemon, so the watcher does not keep the program running.
		m_watcher.setDaemon(true);
		m_watcher.start();
		return RvUtil.Result.SUCCESS;
	}

	private void watch(WatchService service, Path folder, String ext)
	{
		// The service is closed however the loop ends.
		try (service)
		{
			while (!Thread.currentThread().isInterrupted())
			{
				// Blocks until the folder has events waiting.
				WatchKey key = service.take();
				for (WatchEvent<?> event : key.pollEvents())
				{
					// Events without a Path context, such as overflow events, are skipped, as are
					// files of other types.
					if (!(event.context() instanceof Path name) || !name.toString().toLowerCase().endsWith(ext))
						continue;
					Path file = folder.resolve(name);
					// The manager and notifications are used only on the Swing event thread.
					SwingUtilities.invokeLater(() -> onFileChanged(file));
				}
				// The key must be reset to get further events; false means the folder can no
				// longer be watched, so the thread ends.
				if (!key.reset())
					break;
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that take() cleared.
			Thread.currentThread().interrupt();
		}
		catch (IOException e)
		{
			Rvlog.logger.error("subscription folder watcher: " + e.getMessage());
		}
	}

	private void onFileChanged(Path file)
	{
		RvAppState appState = RvAppState.getCurrent();
		SubscriptionsManager man = appState != null ? appState.getSubscriptionMan() : null;
		if (man == null)
			return;
		// The list is refreshed even when the file yields no share, but only a share is notified.
		SubscriptionObject subObj = man.considerAndCheckSubscriptionObject(file, RvSystemDef.SystemGroup.Subscriptions);
		man.refresh();
		if (subObj != null)
			treatChangedSubObj(subObj, true);
	}

	/**
	 * A share changed.
	 * @param bNotifyOnly true to notify the user only, false to also take the change: load a new,
	 *        outdated or pending share, drop a deleted one
	 */
	public void treatChangedSubObj(SubscriptionObject subObj, boolean bNotifyOnly)
	{
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return;
		SubscriptionsManager man = appState.getSubscriptionMan();
		if (!bNotifyOnly && man != null)
		{
			// A share awaiting validation is loaded as NEW whatever its pull state; otherwise the
			// action follows the pull state.
			ShareState action = subObj.getValidationState() == ShareValidationState.PENDING ? ShareState.NEW : subObj.getStatePull();
			// The refresh waits until the returned stage completes, then runs on the Swing event
			// thread.
			man.processActionOnSubscriptionObject(subObj, action).thenRun(() -> SwingUtilities.invokeLater(man::refresh));
			return;
		}
		SubscribeNotifs type = notificationType(subObj);
		RvNotificationsManager notifMan = appState.getNotificationManager();
		// Ignored shares, and states that call for no notification, are not notified.
		if (type == null || notifMan == null || subObj.isIgnored())
			return;
		IRvNotification notif = notifMan.createNotif(type, subObj);
		if (notif == null)
			return;
		notifMan.addNotification(notif);
		if (man != null)
			man.insertSubscriptionObjectNotification(subObj, notif);
	}

	// the notification that the state of the share calls for, null if none
	private SubscribeNotifs notificationType(SubscriptionObject subObj)
	{
		// Validation is checked before the pull state. A pending share gets a notification only
		// for a user who can control it, and never falls through to NEW_SHARE. VALIDATED and
		// REFUSED count only for this user's own shares. Another user's VALIDATED share falls
		// through, so with pull state OUTDATED it gives UPDATED_SHARE.
		ShareValidationState validation = subObj.getValidationState();
		if (validation == ShareValidationState.PENDING)
			return m_validationWorkflowManager != null && m_validationWorkflowManager.canIControl() ? SubscribeNotifs.VALIDATION_PENDING : null;
		if (validation == ShareValidationState.VALIDATED && subObj.isLocal())
			return SubscribeNotifs.SHARE_VALIDATED;
		if (validation == ShareValidationState.REFUSED && subObj.isLocal())
			return SubscribeNotifs.SHARE_REFUSED;
		return switch (subObj.getStatePull())
		{
			case NEW -> SubscribeNotifs.NEW_SHARE;
			case OUTDATED -> SubscribeNotifs.UPDATED_SHARE;
			case DELETED -> SubscribeNotifs.DELETED_SHARE;
			default -> null;
		};
	}
}
