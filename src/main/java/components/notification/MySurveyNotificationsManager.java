package components.notification;

import components.panelStatus.MainStatusPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import main.MySurveyAppState;

import notifications.INotificationFactory;
import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.CollaborativeSystemManager;
import subscriptions.PredefinedSubscriptionsNotifications;
import subscriptions.SubscribeNotifs;
import subscriptions.SubscriptionObject;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.logging.Rvlog;

import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;

/**
 * Default manager to handle notifications <br>
 * Singleton pattern based implementation
 */
public class MySurveyNotificationsManager extends RvNotificationsManager {

	// todo refactor to be able to use the folder.png often (factorise this)
	private final static String FOLDER_PNG = "folder.png";
	private final static String CREER_LE_DOSSIER = "Créer le dossier";
	private final static String IMPOSSIBLE_DE_CREER_LE_DOSSIER = "Impossible de créer le dossier : ";
	private final static String VOULEZ_VOUS_LE_CREER = " \nVoulez-vous le créer ?";

	// Background color of a new notification while it blinks
	private static final Color BLINKING_COLOR = new Color(159, 204, 255);

	// Delays (in nanoseconds) between two blinking steps
	private static final double TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON = 5E08;
	private static final double TIME_BETWEEN_NOTIFICATIONS_BLINKING = 2E08;

	/**
	 * Singleton unique instance
	 */
	private static volatile MySurveyNotificationsManager s_instance = null;

	// Time used to change the color of a new notification for it to blink.
	// todo count must be a variable not a constant
	private static final int COUNTDOWN_FOR_NOTIF_BLINK = 5;

	/**
	 * constant to keep track of the distance between notifications items
	 */
	private static final int SPACE_BETWEEN_NOTIFICATIONS = 2;

	private final static String PATH = "icons/notifications/";
	private final static ImageIcon NOTIFICATION_ALLUME = RvIconHelper.setImageIcon(PATH, "notif_allume_32.png", 32);
	private final static ImageIcon NOTIFICATION_ETEINT= RvIconHelper.setImageIcon(PATH, "notif_eteint_32.png", 32);

	/**
	 * Integer.MAX_VALUE leaves that dimension unbounded.
	 */
	public final static Dimension DIMENSION_OF_BTN_NORMAL = new Dimension(40, Integer.MAX_VALUE);
	public final static Dimension DIMENSION_OF_MESSAGE_NOTIFICATION = new Dimension(Integer.MAX_VALUE, 250);
	public final static int MARGIN_FOR_EXIT_BUTTON_FOR_MULILINE_TEXT = 35;

	// Parts of the screen used by the notification window
	private static final int SCREEN_RATIO_HEIGHT = 3;
	private static final int SCREEN_RATIO_WIDTH = 6;

	final static AtomicInteger s_nextId = new AtomicInteger(0);

	/**
	 * Keys are the ids and are sorted in reverse, so iteration lists the highest id first. Since
	 * generateId only counts up, the popup shows the newest notification at the top.
	 */
	final private Map<Integer, IRvNotification> m_allNotificationsList = new TreeMap<>(Collections.reverseOrder());
	private final AtomicBoolean m_isThereNewNotification = new AtomicBoolean(false);
	final private JButton m_notifBtn;
	private final Runnable m_isButtonBlinkingRunnable = this::makeButtonBlink;
	private final Runnable m_isNotifBlinkingRunnable = this::makeNotifBlink;

	private Dimension m_screenSize = new Dimension();
	private static Dimension s_notifWindowSize;
	private NotificationPopup m_notifList = null;
	private JPopupMenu m_hoveringNotification = null;

	private List<Integer> m_unseenNotificationList = new ArrayList<>();

	/**
	 * "-" is the filter that shows every notification.
	 */
	private String m_currentFilter = "-";
	private boolean m_isNotifLightedUp = false;
	private int m_countdownForBlink = 0;

	private MySurveyNotificationsManager() {

		m_notifBtn = new JButton();
		m_notifBtn.setMaximumSize(DIMENSION_OF_BTN_NORMAL);
		updateNotificationButton();
		// The alert is cleared before the toggle, so the button stops blinking as soon as the list
		// is opened or closed.
		m_notifBtn.addActionListener(e -> {

			if (isThereANewNotification()) {
				updateNotificationButton();
			}
			setNotificationAlert(false);
			togglePopup();
		});

		// The screen size is read again each time a NotificationPopup is built, so the window
		// follows screen changes.
		m_screenSize.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		s_notifWindowSize = extractedWindowSize();
	}

	public void checkForWarnings(MySurveyAppState appState) {

		final RvConfiguration config = RvConfiguration.getcurrent();
		final CollaborativeSystemManager collaborativeSystemManager =
				MySurveyAppState.getCurrent().getCollaborativeSystemManager();
		// todo refactor with a method with folder and creation message parametrable

		// check notification for share folder
		final Path shareFolder = config.get_SHAREFOLDER_PATH();
		// create the file for the notification
		final File fShareFolder = shareFolder.toFile();
		if (!fShareFolder.exists()) {

			IRvNotification shareFolderNotif = createNotification(
					"Le dossier de partage ci-dessous n'existe pas :\n" + shareFolder + VOULEZ_VOUS_LE_CREER,
					(ActionListener) e -> {

						if (!fShareFolder.mkdirs()) {

							Rvlog.logger.error(IMPOSSIBLE_DE_CREER_LE_DOSSIER + shareFolder);

							final String msg = RvTranslation.getString(IMPOSSIBLE_DE_CREER_LE_DOSSIER)
									+ "\n" + shareFolder;

							JOptionPane.showMessageDialog(appState.getApplicationFrame(),
									msg,
									IMPOSSIBLE_DE_CREER_LE_DOSSIER,
									JOptionPane.WARNING_MESSAGE);
						}
						// in any case, the notification should be deleted
						deleteNotification((IRvNotification) e.getSource());
					}
			);
			// add a specific icon and text to the notification
			if (shareFolderNotif instanceof MessageWithAction message) {
				message.getActionButton().setIcon(RvIconHelper.setImageIcon(PATH, FOLDER_PNG, 16));
				message.getActionButton().setText(CREER_LE_DOSSIER);
				addNotification(message);
			}
		}

		// check the notification for the dossier d'abonnement
		final File subscriptionFolder = config.get_SHAREFOLDERLOAD_PATH().toFile();
		// File.equals compares path names, not resolved folders. This check stops the same path
		// from producing a second notification.
		if (!fShareFolder.equals(subscriptionFolder) && !subscriptionFolder.exists()) {
			createMissignSubscriptionFolderNotif(appState, subscriptionFolder);
		}

		// The validation folder is checked only when a validation workflow manager exists.
		if (collaborativeSystemManager.getValidationWorflowManager() != null) {

			final File validationFolder = collaborativeSystemManager.getValidationWorflowManager()
					.getFolder().toFile();

			if (!validationFolder.exists()) {
				createMissingValidationFolderNotif(appState, collaborativeSystemManager);
			}
		}

	}

	private void createMissingValidationFolderNotif(MySurveyAppState appState, CollaborativeSystemManager collaborativeSystemManager) {

		final File validationFolder = collaborativeSystemManager.getValidationWorflowManager()
				.getFolder().toFile();

		IRvNotification validationNotif = createNotification(
				"Le dossier de validation ci-dessous n'existe pas :\n" +
						validationFolder.getPath() + VOULEZ_VOUS_LE_CREER,
				(ActionListener) e -> {

					if (!validationFolder.mkdirs()) {

						Rvlog.logger.error(IMPOSSIBLE_DE_CREER_LE_DOSSIER + validationFolder.toPath());

						final String msg = RvTranslation.getString(IMPOSSIBLE_DE_CREER_LE_DOSSIER)
								+ "\n" + validationFolder.toPath();

						JOptionPane.showMessageDialog(appState.getApplicationFrame(),
								msg,
								"Impossible de créer le dossier",
								JOptionPane.WARNING_MESSAGE);
					}
					deleteNotification((IRvNotification) e.getSource());
				}
		);
		if (validationNotif instanceof MessageWithAction message) {
			message.getActionButton().setIcon(RvIconHelper.setImageIcon(PATH, FOLDER_PNG, 16));
			message.getActionButton().setText(CREER_LE_DOSSIER);
			addNotification(message);
		}
	}
	private void createMissignSubscriptionFolderNotif(MySurveyAppState appState, File subscriptionFolder) {
		IRvNotification subscriptionNotif = createNotification(
				"Le dossier d'abonnement ci-dessous n'existe pas :\n" +
						subscriptionFolder.getPath() + VOULEZ_VOUS_LE_CREER,
				(ActionListener) e -> {

					if (!subscriptionFolder.mkdirs()) {

						Rvlog.logger.error(IMPOSSIBLE_DE_CREER_LE_DOSSIER + subscriptionFolder.toPath());

						final String msg = RvTranslation.getString(IMPOSSIBLE_DE_CREER_LE_DOSSIER)
								+ "\n" + subscriptionFolder.toPath();

						JOptionPane.showMessageDialog(appState.getApplicationFrame(),
								msg,
								"Impossible de créer le dossier",
								JOptionPane.WARNING_MESSAGE);
					}
					deleteNotification((IRvNotification) e.getSource());
				}
		);
		if (subscriptionNotif instanceof MessageWithAction message) {
			message.getActionButton().setIcon(RvIconHelper.setImageIcon(PATH, FOLDER_PNG, 16));
			message.getActionButton().setText(CREER_LE_DOSSIER);
			addNotification(message);
		}
	}

	/**
	 * Extracted method to get the notification window size
	 *
	 * @return the size of the notification window
	 */
	private Dimension extractedWindowSize() {

		// For a 1920x1080 screen and a 40 px preferred button width, this gives max(480, 320) =
		// 480 wide and 1080 / 3 = 360 high. The casts apply before the multiplication and the
		// divisions.
		return new Dimension(
				Math.max((int) m_notifBtn.getPreferredSize().getWidth() * 12, (int) m_screenSize.getWidth() / SCREEN_RATIO_WIDTH),
				(int) m_screenSize.getHeight() / SCREEN_RATIO_HEIGHT);
	}

	/**
	 * Creates the popup for this {@link MySurveyNotificationsManager} 
	 * @return the {@link NotificationPopup} 
	 */
	private synchronized NotificationPopup popupFactory() {

		return new NotificationPopup();
	}

	public static MySurveyNotificationsManager get() {

		// Double-checked locking. The volatile field makes sure a second thread never sees a
		// half-built instance.
		if (s_instance == null) {
			synchronized (MySurveyNotificationsManager.class) {
				if (s_instance == null) {
					s_instance = new MySurveyNotificationsManager();
				}
			}
		}
		return s_instance;
	}

	public JButton getNotifButton() {

		return m_notifBtn;
	}

	@Override
	public IRvNotification addNotification(INotificationFactory type, Object... rest) {

		// TODO : place notification creation in a SwingWorker to avoid programming on the Event Dispatch Thread (EDT)
		IRvNotification notif = type.create(this, rest);
		return addNotification(notif);
	}

	@Override
	public IRvNotification addNotification(IRvNotification notif) {

		if (notif != null) {

			// A negative id means the notification was never registered. An id that is already set
			// is kept, so re-adding a notification overwrites its own entry instead of creating a
			// duplicate.
			if (notif.getId() < 0) {

				// id is not already generated
				int id = generateId();
				notif.setId(id);
			}
			// Adds the notification to the list
			if (m_allNotificationsList.containsKey(notif.getId())) {
				// The key stays the same, so a replaced notification keeps its place in the
				// newest-first order. replaceNotification and updateNotification rely on this.
				m_allNotificationsList.replace(notif.getId(), notif);
			} else {
				m_allNotificationsList.put(notif.getId(), notif);
			}

			// Adds the new notification to the list of new and unseen notifications
			if (!m_unseenNotificationList.contains(notif.getId())) {
				m_unseenNotificationList.add(notif.getId());
			}

			// make it blink so we know there is some new notifications
			setNotificationAlert(true);
			updateNotificationButton();
		}
		// This also runs when notif is null, so a null result only refreshes an open popup and is
		// returned as is.
		updateGUI();
		return notif;
	}

	@Override
	public void deleteNotification(IRvNotification notification, boolean isValidatedThusNeedToDisappear) {

		// On supprime pas une notification SUCCESS s'il n'y a pas de validation encore
		if (m_hoveringNotification != null && !isValidatedThusNeedToDisappear) {

			m_hoveringNotification.hide();
			m_hoveringNotification = null;
			return;
		}
		// Avant de supprimer une notification, s'il y a un popup d'une notification de SUCCESS il faut le supprimer
		if (isValidatedThusNeedToDisappear && m_hoveringNotification != null) {
			m_hoveringNotification.setVisible(false);
		}

		m_allNotificationsList.remove(notification.getId());
		if (m_unseenNotificationList.contains(notification.getId())) {
			m_unseenNotificationList.remove(m_unseenNotificationList.indexOf(notification.getId()));
		}

		// Once no notification is left, the button alert is switched off, whatever the unseen list
		// holds.
		if (m_allNotificationsList.isEmpty() && !m_unseenNotificationList.isEmpty()) {
			setNotificationAlert(false);
		} else if (m_allNotificationsList.isEmpty()) {
			m_unseenNotificationList.clear();
			setNotificationAlert(false);
		}
		updateGUI();
	}

	@Override
	public void deleteNotification(IRvNotification notification) {

		// If a hover popup is showing, this call only closes it and returns without removing
		// anything. getExitAction goes through here, so its first use in that state just dismisses
		// the hover.
		if (m_hoveringNotification != null) {

			m_hoveringNotification.setVisible(false);
			m_hoveringNotification = null;
			return;
		}

		m_allNotificationsList.remove(notification.getId());
		if (m_unseenNotificationList.contains(notification.getId())) {
			m_unseenNotificationList.remove(m_unseenNotificationList.indexOf(notification.getId()));
		}

		if (m_allNotificationsList.isEmpty() && !m_unseenNotificationList.isEmpty()) {
			setNotificationAlert(false);
		} else if (m_allNotificationsList.isEmpty()) {
			m_unseenNotificationList.clear();
			setNotificationAlert(false);
		}
		updateGUI();
	}

	@Override
	public void updateGUI() {

		if (m_notifList != null) {
			m_notifList.updatePopup(m_currentFilter);
		}
	}

	public void getNotificationById(int id) {

		m_allNotificationsList.get(id);
	}

	/**
	 * Used to set up the listener closing the popup on mouse press
	 * @param mainStatusPanel the status panel on the program main window
	 */
	public void initialize(MainStatusPanel mainStatusPanel) {

		if (mainStatusPanel != null) {

			mainStatusPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (m_notifList != null) {
						finishPopup();
					}
				}
			});
		}
	}

	// Closes the notifications popup every time the mouse is pressed on one of the panels
	public void initPanels(Iterable<RvPanel> panels) {

		RvPanelListener listener = ev -> {
			if (ev.getType() == RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED) {
				finishPopup();
			}
		};
		for (RvPanel panel : panels) {
			panel.addListener(listener);
		}
	}

	private synchronized void finishPopup() {

		if (m_notifList != null && m_notifList.m_notificationsListPopup != null) {
			m_notifList.m_notificationsListPopup.setVisible(false);
		}
		// A null popup means closed. The next toggle or open builds a fresh popup.
		this.m_notifList = null;
	}

	/**
	 * Opens the notification popup window
	 */
	public synchronized void open() {

		// when m_notif is still null, which is to say that the popup is not created and not available on focus
		if (m_notifList == null) {
			// Building the popup already shows its menu through updatePopup.
			m_notifList = popupFactory();
		}
		m_notifList.m_notificationPopupWindow.setVisible(true);
	}

	// Opens the popup if it is closed, closes it otherwise
	private synchronized void togglePopup() {
		if (m_notifList != null) {
			// The popup is open, we close it.
			finishPopup();
		} else {
			// The popup is still closed, we open it
			if (m_hoveringNotification != null) {
				m_hoveringNotification.setVisible(false);
				m_hoveringNotification = null;
			}

			m_notifList = popupFactory();
		}
	}

	/**
	 * Constructs a new unique identifier for new notification(s).
	 * @return the {@link Integer} id of the new notification
	 */
	private static int generateId() {

		return s_nextId.getAndIncrement();
	}

	/**
	 * Class to handle the notification popup
	 */
	public class NotificationPopup {

		// The popup on click menu
		private JPopupMenu m_notificationsListPopup;
		private final Set<String> m_filterSet = new TreeSet<>();
		private JPanel m_displayArea;
		private JComboBox<String> m_comboFilter;
		private NotificationPopupWindow m_notificationPopupWindow = new NotificationPopupWindow();



		NotificationPopup() {
			
			// Get the screen size
			m_screenSize.setSize(Toolkit.getDefaultToolkit().getScreenSize());
			s_notifWindowSize = extractedWindowSize();

			m_comboFilter = m_notificationPopupWindow.getFiltersCombo();
			m_displayArea = m_notificationPopupWindow.getDisplayArea();

			// handles the click on the button to clear all notifications
			m_notificationPopupWindow.getClearAllButton().addActionListener(e ->
			{
				// The map and the display are cleared before updateGUI redraws, which leaves only
				// the "-" and "New" filters.
				m_allNotificationsList.clear();
				m_filterSet.clear();
				m_comboFilter.setModel(new DefaultComboBoxModel<>());
				m_displayArea.removeAll();
				updateGUI();
			});

			m_filterSet.add("-");
			m_filterSet.add("New");

			// initial filter combo population
			// TODO refactor here
			String[] tmpArray = new String[m_filterSet.size()];
			m_filterSet.toArray(tmpArray);

			m_comboFilter.removeAllItems();
			for (String s : tmpArray) {
				m_comboFilter.addItem(s);
			}
			m_comboFilter.setEditable(true);
			m_comboFilter.setEditor(new BasicComboBoxEditor());

			// the current filter when initialized is the default, which is "-"
			m_comboFilter.addActionListener(e -> {

				// With the editable combo, this can be text the user typed and not only a listed
				// tag.
				m_currentFilter = m_comboFilter.getSelectedItem().toString();
				updateGUI();
			});
			updatePopup(m_currentFilter);
		}

		/**
		 * Method updating the GUI of the notification list
		 * @param filterToApply
		 */
		// Updates the whole panel
		void updatePopup(String filterToApply) {

			m_displayArea.removeAll();
			// The filter set is rebuilt from the tags of every notification, including those
			// hidden by the filter. "-" and "New" are added back afterwards.
			m_filterSet.clear();

			// Same placement as the hover popup: above the button and right-aligned. With a 40 px
			// button and a 480x360 window, the offsets are (-440, -360).
			int x = m_notifBtn.getWidth() -
					(int) s_notifWindowSize.getWidth();
			int y = (int) -s_notifWindowSize.getHeight();
			// Display the popup aligned with the right side
			if (m_notificationsListPopup == null) {
				m_notificationsListPopup = new JPopupMenu();
			}
			m_notificationsListPopup.add(m_notificationPopupWindow.render(s_notifWindowSize));
			m_notificationsListPopup.setPopupSize(s_notifWindowSize);
			m_notificationsListPopup.show(m_notifBtn, x, y);

			// The viewport width is read after show, when the popup has been laid out. It caps
			// each item's width.
			int popupWidth = m_notificationPopupWindow.getDisplayScrollPane().getViewport().getWidth();

			final Component verticalGlue = Box.createVerticalGlue();

			for (Map.Entry<Integer, IRvNotification> entry : m_allNotificationsList.entrySet()) {

				// First of all update the filtersSet
				IRvNotification notification = entry.getValue();
				extractTags(notification);

				// With the "-" filter every notification is shown
				if (!"-".equals(filterToApply) && !isShowedByCurrentFilterTag(notification)) {
					continue;
				}

				// Then the item is added to the display area
				final Component render;

				// A strut is added only between items, never before the first one.
				if (m_displayArea.getComponentCount() > 0) {
					m_displayArea.add(Box.createVerticalStrut(SPACE_BETWEEN_NOTIFICATIONS));
				}
				render = entry.getValue().render(NotificationsUtil.RenderContext.LIST);
				render.setMaximumSize(new Dimension(popupWidth, (int) render.getPreferredSize().getHeight()));
				m_displayArea.add(render);
				m_notificationPopupWindow.validate();

				// Notifications are aligned to the top
				m_displayArea.add(verticalGlue);
				render.repaint();
			}
			// The following set of actions are needed to update the combo box elements
			m_filterSet.add("-");
			m_filterSet.add("New");
			final String[] tmpArray = new String[m_filterSet.size()];
			m_filterSet.toArray(tmpArray);

			// A new model is set because the tag set may have changed. The current filter is
			// restored below, and because the combo is editable, a typed filter that matches no
			// tag is still kept.
			m_comboFilter.setModel(new DefaultComboBoxModel<>(tmpArray));
			m_comboFilter.setEditable(true);

			m_notificationPopupWindow.revalidate();
			m_notificationPopupWindow.repaint();

			m_comboFilter.setSelectedItem(m_currentFilter);

			m_notificationPopupWindow.revalidate();
			m_notificationPopupWindow.repaint();
		}

		// Updates the set of local filters
		private void extractTags(IRvNotification notification) {

			// TODO : maybe more useful to add keywords/tags at the constructor?
			final List<String> notificationTags = notification.getTags();
			// TODO check if no duplicates are in the set

			for (String s : notificationTags) {
				m_filterSet.add(s);
			}
		}

		private boolean isShowedByCurrentFilterTag(IRvNotification notification) {

			for (String s : notification.getTags()) {

				if (s.equals(m_currentFilter)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 *  Used to show the hovering/popup message
	 */
	@Override
	public void makeNotificationHover(IRvNotification newNotification) {

		// No hover is shown while the notification list popup is open.
		if (m_notifList != null) {
			// Instead of pop-up here, we can just update the row color to display it changed
			return;
		}

		IRvNotification notif = newNotification;
		if (m_hoveringNotification != null) {

			JPopupMenu tmpNotif = m_hoveringNotification;

			// We remove any references to the popup and close it.
			// Since the close operation takes some time to perform,
			// we run it async and dispose of it later in the EDT.
			m_hoveringNotification = null;

			// The old popup is hidden later on the EDT, while the new one is built now.
			SwingUtilities.invokeLater(() -> tmpNotif.setVisible(false));
		}

		final MySurveyAppState as = MySurveyAppState.getCurrent();

		if (as == null) {
			// no current instance
			return;
		}

		JFrame applicationFrame = as.getApplicationFrame();
		if (applicationFrame == null || !applicationFrame.isVisible()) {
			// The main frame where we want to popup is not ready (yet)
			return;
		}

		// The HOVER context width is set before rendering, so the notification lays out at the
		// notification window width.
		NotificationsUtil.RenderContext.HOVER.setWidth((int) getNotifWindowSize().getWidth());

		final Component renderedNotif = notif.render(NotificationsUtil.RenderContext.HOVER);


		int width = (int) s_notifWindowSize.getWidth();

		@SuppressWarnings("unused")
		Dimension notifPrefSize = renderedNotif.getPreferredSize();
		@SuppressWarnings("unused")
		Dimension notifBtnPrefSize = m_notifBtn.getPreferredSize();

		Box hoverBox = Box.createVerticalBox();
		hoverBox.add(renderedNotif);

		hoverBox.setMinimumSize(new Dimension(width, 15));
		hoverBox.setMaximumSize(new Dimension(width, 200));

		Dimension dim = hoverBox.getPreferredSize();
		hoverBox.setPreferredSize(new Dimension(width, dim.height));

		// Both offsets are negative, so the popup sits above the button with its right edge on the
		// button's right edge. With a 40 px button and a 480 px window, x is -440.
		int x = m_notifBtn.getWidth() - width; // Display the popup aligned with the right side
		int y = -dim.height;

		// PopupMenu. The reason for overriding this is so that
		// we can get the call of `setVisible`.
		m_hoveringNotification = new JPopupMenu() {
			@Override
			public void setVisible(boolean b) {
				// Exceptions from showing or hiding are logged and not passed on, so the field
				// below is still updated.
				try {
					super.setVisible(b);
				} catch (Exception e) {
					Rvlog.logger.error("error in setVisible");
					Rvlog.logger.error(Rvlog.toString(e));
				}

				if (!b) {
					// The field is cleared only if it still refers to this popup, so hiding a
					// replaced popup leaves the current one alone.
					if (m_hoveringNotification == this) {

						// Popup disposed internally
						m_hoveringNotification = null;
					}
				}
			}
		};
		m_hoveringNotification.add(hoverBox);

		m_hoveringNotification.show(m_notifBtn, x, y);

	}

	/**
	 * Function to check if there is new notifications to make the notification button "blink".
	 */
	private void updateNotificationButton() {

		if (!isThereANewNotification()) {
			m_notifBtn.setIcon(NOTIFICATION_ETEINT);
		} else {
			m_notifBtn.setIcon(NOTIFICATION_ALLUME);
			// A blink chain is started only when none is pending, so repeated calls never run two
			// chains at once.
			if (RvPanelActionHelper.getDelayed(m_isButtonBlinkingRunnable) == null) {
				RvPanelActionHelper.callLater(m_isButtonBlinkingRunnable,
						(long) (TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON), 0);
			}
		}
		m_notifBtn.repaint();
		m_notifBtn.revalidate();
	}

	/**
	 * Method handling the state of the notification button
	 */
	private void makeButtonBlink() {

		// The icon alternates while the alert is set. Once the alert is cleared, the icon ends on
		// the off state and no further step is scheduled.
		if (isThereANewNotification() && m_notifBtn.getIcon() == NOTIFICATION_ETEINT) {
			m_notifBtn.setIcon(NOTIFICATION_ALLUME);
		} else {
			m_notifBtn.setIcon(NOTIFICATION_ETEINT);
		}
		if (isThereANewNotification()) {
			RvPanelActionHelper.callLater(m_isButtonBlinkingRunnable, (long) (TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON), 0);
		}
	}

	/**
	 * Supposed to trigger a blinking sequence for new notification. WIP
	 */
	private void makeNotifBlink() {

		// The loop works on a copy, so changes to the unseen list during a blink step do not
		// affect the iteration.
		final List<Integer> unseenListCpy = new CopyOnWriteArrayList<>(m_unseenNotificationList);
		for (int i : unseenListCpy) {

			// An unseen id that has since been deleted ends this step without toggling or
			// rescheduling.
			if (m_allNotificationsList.get(i) == null) {
				return;
			}

			Component renderedNotif = m_allNotificationsList.get(i).render(NotificationsUtil.RenderContext.LIST);

			if (!unseenListCpy.isEmpty()) {
				blink(renderedNotif);
			}
		}
		m_isNotifLightedUp = !m_isNotifLightedUp;

		// The counter starts at 0 and grows after each reschedule, so the sequence ends on the
		// seventh call, after six reschedules.
		if (m_unseenNotificationList.isEmpty() || m_countdownForBlink > COUNTDOWN_FOR_NOTIF_BLINK) {

			// The blinking stops here and all notifications are reset to normal state.

			for (int i : unseenListCpy) {
				Component renderedNotif = m_allNotificationsList.get(i).render(NotificationsUtil.RenderContext.LIST);

				// We return to a NotificationRenderer that is a JPanel
				if (renderedNotif instanceof JPanel) {

					JPanel desc = (JPanel) renderedNotif;

					// Reinitialize the background of the rendered notification
					desc.setBackground(null);

				}
			}
			// Clear the unseenNotification ArrayList
			m_unseenNotificationList.clear();
			m_countdownForBlink = 0;
			return;
		}
		RvPanelActionHelper.callLater(m_isNotifBlinkingRunnable, (long) TIME_BETWEEN_NOTIFICATIONS_BLINKING, 0);
		m_countdownForBlink++;
	}

	private void blink(Component renderedNotif) {

		// When the flag is false the highlight is applied, otherwise it is removed. The flag is
		// flipped after every pass.
		if (!m_isNotifLightedUp) {
			// We return to a NotificationRenderer that is a JPanel
			if (renderedNotif instanceof JPanel) {

				JPanel desc = (JPanel) renderedNotif;

				// Set the "blinking" color
				// TODO getTopBackground() gradient blues ...
				desc.setBackground(BLINKING_COLOR);

				// Validate and repaint, for some reason it works better with those lines
				desc.revalidate();
				desc.repaint();
			}
		} else {
			// We return to a NotificationRenderer that is a JPanel
			if (renderedNotif instanceof JPanel) {

				JPanel desc = (JPanel) renderedNotif;

				// Set the original color
				desc.setBackground(null);

				// Validate and repaint, for some reason it works way better with those lines
				desc.revalidate();
				desc.repaint();
			}
		}
	}

	/**
	 * Tells whether there is a new notification.
	 * @return true if there is a new Notification
	 */
	private boolean isThereANewNotification() {

		return m_isThereNewNotification.get();
	}

	/**
	 * Used to set a flag of new Notification
	 * @param bool boolean
	 */
	private void setNotificationAlert(boolean bool) {

		m_isThereNewNotification.set(bool);
		updateNotificationButton();
	}

	/*
	 * Override of the method from the "NotificationsManager" interface
	 */
	@Override
	@Nullable
	public IRvNotification createNotification(Object... rest) {
		// We want to check all possibilities with the parameters given
		if (rest.length != 0) {

			// The first StandardNotificationType in declaration order whose accept matches wins,
			// so the order of the enum matters. No arguments or no match gives null.
			for (StandardNotificationType type : StandardNotificationType.values()) {

				if (type.accept(rest)) {

					return type.create(this, rest);
				}
			}
		}
		Rvlog.logger.error("Bad parameters set in the notification create function");
		return null;
	}

	/**
	 * Method used to create a notification from a {@link SubscriptionObject}
	 */
	@Override
	public IRvNotification createNotif(SubscribeNotifs eType, SubscriptionObject subObj) {

		// TODO faire une factory par notifications
		return PredefinedSubscriptionsNotifications.createNotification(MySurveyAppState.getCurrent(), eType, subObj);
	}

	@Override
	@NotNull
	public IRvNotification createNotif(String sText, String sTitle, String sButton, ActionListener action) {

		MessageWithAction notifAction = new MessageWithAction(this);

		notifAction.setTitle(sTitle);
		notifAction.setText(sText);
		notifAction.setButtonText(sButton);
		notifAction.setAction(action);

		return notifAction;
	}

	/*
	 * Override of the method from the AbstractSystem/NotificationsManager interface
	 */
	@Override
	public IRvNotification createAndAddNotification(Object... rest) {

		final IRvNotification notification = createNotification(rest);
		return addNotification(notification);
	}

	/*
	 * Override of the method from the AbstractSystem/NotificationsManager interface
	 */
	@Override
	public IRvNotification updateNotification(IRvNotification notification, Object... rest) {

		// TODO : Make this actually work....
		final IRvNotification myUpdatedNotif = createNotification(rest);
		// rest must match a StandardNotificationType, because the id is copied onto the result
		// without a null check.
		myUpdatedNotif.setId(notification.getId());
		return addNotification(myUpdatedNotif);
	}

	@Override
	public IRvNotification replaceNotification(IRvNotification oldNotification, IRvNotification newNotification) {

		// Use the oldNotification ID
		newNotification.setId(oldNotification.getId());
		return addNotification(newNotification);
	}

	@Override
	public Dimension getNotifWindowSize() {

		return s_notifWindowSize;
	}

	public static void showNotif(@NotNull RvTranslation trText, boolean bPopupNow) {

		MySurveyNotificationsManager mySurveyNotificationsManager = MySurveyNotificationsManager.get();
		// The translated text is passed as the only argument, so createNotification picks the type
		// from that single string.
		IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification(trText.toString());
		if (bPopupNow) {
			mySurveyNotificationsManager.makeNotificationHover(maNotif);
		}
	}

	@Override
	public ActionListener getExitAction(IRvNotification thisNotif) {

		return ev -> deleteNotification(thisNotif);
	}
}
