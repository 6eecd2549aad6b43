/*
 * Shows a modeless information dialog with a bold header, the details text in a read-only wrapping
 * area, and a row of buttons to copy the details, open the most recent error log or its folder, or
 * close. Showing the dialog pushes it onto the current app state as a key-event consumer, and
 * disposing it removes it again. While it is registered, it claims key events only while its
 * window is active. Escape disposes the dialog, but the close button only hides it.
 */
package IO;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import license.LicenceTypeSelectionDialog;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.HyperPath;
import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

public class DialogResultOfProcess extends JDialog implements IEventConsumer
{
    private static final String DEF_TITLE = "Informations";

    private static final long serialVersionUID = 1L;

    private JScrollPane    scrollPane;
    private JTextArea      textArea;

    /**
     * Disposing goes through the overridden dispose, so Escape also unregisters the dialog from
     * the app state.
     */
    private ActionListener escapeKeyActionListener = e -> dispose();

    /**
     * Create the dialog.
     * @param details
     */
    public DialogResultOfProcess(Window parent, String title, String headerText, String details)
    {
        // A modeless dialog that is excluded from application modality stays usable while other
        // application-modal dialogs are open.
        super(parent, Dialog.ModalityType.MODELESS); // un-modal dialog
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);

        // A null or empty title falls back to DEF_TITLE.
        if (RvUtil.isNullOrEmpty(title)) {
            title = DEF_TITLE;
        }
        this.setTitle(title);

        {
            // WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever child component has focus,
            // including the text area.
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            this.rootPane.registerKeyboardAction( escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        this.setIconImage(Toolkit.getDefaultToolkit().getImage(LicenceTypeSelectionDialog.class.getResource("/PROGRAMDATA/RESOURCES/icons/logo16x16.png")));
        // There are three rows: the fixed-height header, the growing text area and the button row.
        getContentPane().setLayout(new MigLayout("wrap 1", "[384px, grow, fill]", "[56.00px][28px,grow][]"));

        {
            JPanel panel = new JPanel();
            getContentPane().add(panel, "cell 0 0,grow");
            panel.setLayout(new MigLayout("", "[63px,grow]", "[34.00,grow]"));

            {

                JLabel enteteLabel = new JLabel("New label");
                enteteLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
                // The html prefix makes the JLabel render headerText as HTML, so it can wrap and
                // carry markup.
                enteteLabel.setText("<html><body>" + headerText); // DO NOT TRANSLATE THIS
                panel.add(enteteLabel, "cell 0 0,growx,aligny top");
            }
        }

        scrollPane = new JScrollPane();
        getContentPane().add(scrollPane, "cell 0 1,grow");

        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setEditable(false);
        textArea.setText(details);
        scrollPane.setViewportView(textArea);

        // The same details string is captured by the copy button, so the clipboard gets exactly
        // the text passed in.
        createPanelButtons(details);

        // This must run after setText, which can leave the caret and the view at the end of long
        // text.
        scrollToTop();

        // No pack is called, so the minimum size enlarges the window to at least 800x600. The
        // preferred size only matters to a caller that packs.
        this.setMinimumSize(new Dimension(800, 600));
        this.setPreferredSize(new Dimension(100, 800));

        // This comes after sizing, because the centring on the parent is computed from the current
        // size.
        this.setLocationRelativeTo(parent);

    }

    private void createPanelButtons(String details) {
        JPanel pnlButtons = new JPanel();
        getContentPane().add(pnlButtons, "cell 0 2, growx");
        // Six columns are declared, but cells 1 and 4 stay empty and act as gaps between the copy,
        // log and close buttons.
        pnlButtons.setLayout(new MigLayout("fillx", "[left][][][][][right]", "[]"));

        final JButton copyButton = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.copyToClipboard")); //$NON-NLS-1$
        pnlButtons.add(copyButton, "cell 0 0");
        copyButton.setToolTipText("Copier dans le presse-papier");
        // A clipboard failure is only logged, and the dialog stays open.
        copyButton.addActionListener(e -> {
            try
            {
                    StringSelection stringSelection = new StringSelection(details);
                    Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                    // A null owner means no callback is made when another program replaces the
                    // clipboard contents.
                    clpbrd.setContents(stringSelection, null);
            }

            catch (Exception ex)
            {
                Rvlog.logger.error("Did not achieve to copy the text to the clipboard.");
            }
        });

         {
             final JButton btnLog = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.openLogErr"));
             pnlButtons.add(btnLog, "cell 2 0,growx");

             final JButton btnLogFolder = new JButton(RvTranslation.getString("DialogResultOfProcess.ttc.openLogFolder"));
             pnlButtons.add(btnLogFolder, "cell 3 0,growx");

             // The newest error log is looked up once, at construction. If none exists, both log
             // buttons are disabled; otherwise the buttons keep opening this same file even if
             // newer logs appear later.
             final File[] vLogs = Rvlog.getLatestLogs(Rvlog.LOGERREXTENSION, 1);
             if( vLogs.length == 0 ){
                 btnLog.setEnabled(false);
                 btnLogFolder.setEnabled(false);
             }
             else {
                 btnLog.addActionListener(event -> {
                     final File f = vLogs[0];
                     HyperPath.open(f);
                 });
                 btnLogFolder.addActionListener(event -> {
                     final File f = vLogs[0].getParentFile();
                     HyperPath.open(f);
                 });
             }


         }

         {
             final JButton btnOK = new JButton(RvTranslation.getString("RFFrame_ImportResult.ttc.closeWindow"));
             pnlButtons.add(btnOK, "cell 5 0,growx");
             // The dialog is hidden rather than disposed, so it stays registered with the app
             // state and can be shown again.
             btnOK.addActionListener(event -> setVisible(false));
         }
    }

    /**
     * Moving the caret to offset 0 makes the scroll pane bring the first line into view.
     */
    public void scrollToTop()
    {
        textArea.setCaretPosition(0);
    }

    /**
     * When there is no current app state, the dialog skips unregistering and is simply disposed.
     */
    @Override
    public void dispose()
    {
        MySurveyAppState as = MySurveyAppState.getCurrent();
        if( as != null )
            as.removeConsumer(this);

        super.dispose();
    }

    /**
     * The dialog is pushed as a consumer on every call, whatever b is, before the visibility
     * change is delegated.
     */
    @Override
    public void setVisible(boolean b)
    {
        MySurveyAppState as = MySurveyAppState.getCurrent();
        if( as != null )
            as.pushConsumer(this);

        super.setVisible(b);
    }

    /**
     * The dialog claims key events only while its window is active, so events pass on to other
     * consumers otherwise.
     */
    @Override
    public boolean consumeKeyEvent(KeyEvent e){
        return this.isActive();
    }
}
