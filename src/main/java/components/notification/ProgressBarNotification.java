/*
 * Shows the progress of a running process as a notification panel for RvNotificationsManager. The
 * panel holds a title row with an exit button, a word-wrapping text area and an RvProgressBar, and
 * render returns it. The text, title and percent setters each refresh the manager's GUI through
 * notifyUpdate. Messages passed to addMessage go into an RvMessageManager created on first use,
 * and a "Details..." button is added that opens a dialog listing them. clear drops the store and
 * hides the button. finish hides the progress bar and shows the button only if messages exist. The
 * start time is taken at construction, can be reset, and is the base for the elapsed time.
 */
package components.notification;

import IO.DialogResultOfProcess;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.INotificationFactory;
import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.orga.RvMessageManager;

public class ProgressBarNotification implements IRvNotifProgress {
  
  /**
   * Titles longer than this are cut in setTitle.
   */
  public static final int MAX_CHAR_TITLE = 65;

  private List<String> m_tags = new ArrayList<String>();
  protected long m_iStartTime;
  @NotNull
  private RvNotificationsManager m_manager;
  @Nullable
  private RvMessageManager m_messages;
  private JPanel m_notif = new JPanel();
  @NotNull
  private final RvProgressBar m_progressBar;
  private JTextArea m_textArea;
  private static final StandardNotificationType m_type = StandardNotificationType.PROGRESSBAR;
  private int m_id = -1;
  private JButton m_btnExit;
  @Nullable
  private JButton m_btnMessages;
  private JLabel m_title = new JLabel("______________________________________");

  public RvNotificationsManager getManager() {
    return m_manager;
  }

  @Override
  @Nullable
  public RvMessageManager getMessages() {
    return m_messages;
  }

  public ProgressBarNotification(RvNotificationsManager manager) {
    m_manager = manager;
    m_tags.add("Infos");

    Box buttonPanelExit = Box.createHorizontalBox();
    buttonPanelExit.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
    buttonPanelExit.add(m_title);
    m_notif.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    m_textArea = new JTextArea();
    m_textArea.setLineWrap(true);
    m_textArea.setMinimumSize(new Dimension(300, 0));
    m_textArea.setWrapStyleWord(true);
    m_textArea.setText("Texte par défault");
    m_textArea.setOpaque(false);
    m_progressBar = new RvProgressBar();
    // Column 0 is at least 300 px wide and grows, and column 1 is 24 px for the buttons. The rows
    // are a 14 px title row, a growing text row and a 21 px progress row.
    m_notif.setLayout(new MigLayout("", "[300px:n,grow,fill][24.00]", "[14px][grow][21px]"));

    m_notif.add(buttonPanelExit, "cell 0 0,growx,aligny top");
    m_btnExit = new JButton();
    m_notif.add(m_btnExit, "cell 1 0");
    // The manager supplies the close behaviour for this notification.
    m_btnExit.addActionListener(manager.getExitAction(this));

    m_notif.add(m_textArea, "cell 0 1,growx");

    m_notif.add(m_progressBar, "cell 0 2,growx,aligny top");

    // setStartTime is final, so calling it from the constructor cannot run a subclass override.
    setStartTime();

  }

  @Override
  public void setId(int id) {
    m_id = id;
  }

  @Override
  public int getId() {
    return m_id < 0 ? -1 : m_id;
  }

  @Override
  public String getTitle() {
    return m_title.getText();
  }

  @Override
  public INotificationFactory getType() {
    return m_type;
  }

  @Override
  public void setText(@Nullable String myText) {
    // A null text is shown as an empty text area, not the placeholder.
    if (myText == null) {
      myText = "";
    }
    m_textArea.setText(myText);
    notifyUpdate();
  }

  @Override
  public void setTitle(String myTitle) {
    // Titles over 65 characters are cut to the first 64. For example, a 70-character title keeps
    // 64. A null title throws NullPointerException.
    if (myTitle.length() > MAX_CHAR_TITLE) {
      myTitle = myTitle.substring(0, MAX_CHAR_TITLE - 1);
    }
    m_title.setText(myTitle);
    notifyUpdate();
  }

  @Override
  public boolean setPercent(@Nullable Float fPercent) {
    // A null percent returns false and changes nothing, not even a GUI refresh.
    if (fPercent == null) {
      return false;
    }
    boolean bShow;
    // A negative value hides the bar but is still passed to setProgress. Values of 100 or more are
    // clamped to 100 and hide the bar. For example, 42.5 shows the bar, and 150 stores 100 with
    // the bar hidden.
    if (fPercent < 0) {
      bShow = false; // no progress bar indetermined
    } else if (fPercent >= 100) {
      fPercent = 100.0f;
      bShow = false;
    } else {
      bShow = true;
    }
    m_progressBar.setVisible(bShow);
    m_progressBar.setProgress(fPercent);
    notifyUpdate();
    return true;
  }

  @Override
  public float getPercent() {
    return m_progressBar.getProgress();
  }

  @Override
  public void finish() {
    // The interface's default finish runs before this class hides the bar.
    IRvNotifProgress.super.finish();
    m_progressBar.setVisible(false);
    // The Details button becomes visible only if it was created and at least one message is
    // stored.
    if (m_btnMessages != null && getMessages() != null) {
      m_btnMessages.setVisible(!getMessages().isEmpty());
    }
  }

  @Override
  public JPanel render(NotificationsUtil.RenderContext context) {
    switch (context) {
      case HOVER:
        getExitButton().setText("X");
        getExitButton().setIcon(null);
        break;

      // With no break, this case falls into default, leaving only the icon on the exit button.
      case LIST:
        getExitButton().setText("");
        getExitButton()
            .setIcon(RvIconHelper.setImageIcon("icons/components/subscriptionPanel/", "pouby_16.png", 16));
      default:
        break;

    }
    m_notif.setBorder(new CompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
        BorderFactory.createEmptyBorder(1, 5, 0, 5)));

    m_notif.getPreferredSize();
    // The maximum height is pinned to the preferred height and the width to the context width
    // minus 2, so the panel does not stretch in the list.
    m_notif
        .setMaximumSize(new Dimension(context.getWidth() - 2, (int) m_notif.getPreferredSize().getHeight()));
    m_notif.setAlignmentX(Component.LEFT_ALIGNMENT);
    return m_notif;
  }

  @Override
  public void notifyUpdate() {
    m_manager.updateGUI();
  }

  @Override
  public AbstractButton getExitButton() {
    return m_btnExit;
  }

  @Override
  public List<String> getTags() {
    return m_tags;
  }

  @Override
  public void addTag(String tag) {
    m_tags.add(tag);
  }

  @Override
  public void addTags(String[] tags) {
    Collections.addAll(m_tags, tags);
  }

  @Override
  public void removeTag(String tag) {
    m_tags.remove(tag);
  }

  @Override
  public void removeTags(String[] tags) {
    for (String s : tags) {
      m_tags.remove(s);
    }
  }

  @Override
  public RvProgressBar getProgressBar() {
    return m_progressBar;
  }

  @Override
  public void hover() {
    m_manager.makeNotificationHover(this);
  }

  @Override
  public void addMessage(String sKey, String sText) {
    // The first message creates the store and the button. Later calls reach addButtonMessages,
    // which returns false once the button exists. After clear the hidden button is kept, so new
    // messages do not show it again until finish.
    if (m_messages == null) {
      m_messages = new RvMessageManager();
      addButtonMessages();
    }
    m_messages.logMessage(sKey, sText);
    addButtonMessages();
  }

  protected boolean addButtonMessages() {
    if (m_btnMessages != null) {
      return false;
    }
    m_btnMessages = new JButton("Details...");
    // The Details button takes column 1 of the progress row, beside the bar.
    m_notif.add(m_btnMessages, "cell 1 2");
    m_btnMessages.addActionListener(e -> {
      // The dialog reads the messages when clicked and is parented to the application frame.
      DialogResultOfProcess dlg = new DialogResultOfProcess(
          MySurveyAppState.getCurrent().getApplicationFrame(), "Detailed Results",
          m_title.getText(), m_messages.getAllMessagesAsString());
      dlg.setVisible(true);
    });
    return true;
  }

  /**
   * reset the notification messages
   */
  @Override
  public void clear() {
    m_messages = null;
    if (m_btnMessages != null) {
      m_btnMessages.setVisible(false);
    }
  }

  /**
   * set the start time of the process
   */
  @Override
  public final void setStartTime() {
    this.m_iStartTime = System.currentTimeMillis();
  }

  /**
   * @return the process start time
   */
  @Override
  public long getStartTime() {
    return m_iStartTime;
  }

  /**
   * @return the elapsed time of the process
   */
  @Override
  public long getTimeElapsed() {
    // Gives the milliseconds since the last setStartTime, the one made at construction unless it
    // was called again.
    return System.currentTimeMillis() - m_iStartTime;
  }
}
