package components.pathPanel;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

/**
 * A titled path field with a browse button. Its listeners hear of every change of the path.
 */
public class SystemFolderPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel m_lblTitle = new JLabel();
	private final JTextField m_tfPath = new JTextField();
	private final JButton m_btnBrowse = new JButton("...");
	private final EventListenerList m_listeners = new EventListenerList();
	private final Component m_parent;
	private final FileFilter m_filter;
	private final String m_sChooserTitle;
	private final boolean m_bFiles;
	private final boolean m_bMultiple;
	private final boolean m_bDirectories;

	/**
	 * @param parent the component the file chooser opens over
	 * @param listener told of every change of the path, or null
	 * @param filter the files offered by the chooser, or null for all
	 * @param sTitle the text above the field
	 * @param sPath the initial path
	 * @param sChooserTitle the chooser's title
	 * @param bFiles files can be chosen
	 * @param bMultiple several files can be chosen (the field then shows the first)
	 * @param bDirectories folders can be chosen
	 */
	public SystemFolderPanel(Component parent, FolderPanelListener listener, FileFilter filter, String sTitle, String sPath,
			String sChooserTitle, boolean bFiles, boolean bMultiple, boolean bDirectories) {
		m_parent = parent;
		m_filter = filter;
		m_sChooserTitle = sChooserTitle;
		m_bFiles = bFiles;
		m_bMultiple = bMultiple;
		m_bDirectories = bDirectories;
		if (listener != null)
			addListener(listener);

		setLayout(new MigLayout("ins 0", "[grow,fill][]", "[][]"));
		m_lblTitle.setText(sTitle);
		m_tfPath.setText(sPath);
		add(m_lblTitle, "cell 0 0 2 1");
		add(m_tfPath, "cell 0 1");
		add(m_btnBrowse, "cell 1 1");
		m_btnBrowse.addActionListener(e -> browse());
		m_tfPath.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				fireFieldsModified();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fireFieldsModified();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				fireFieldsModified();
			}
		});
	}

	private void browse() {
		JFileChooser chooser = new JFileChooser(m_tfPath.getText());
		chooser.setDialogTitle(m_sChooserTitle);
		if (m_bDirectories && !m_bFiles)
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		else if (m_bDirectories)
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		else
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(m_bMultiple);
		if (m_filter != null)
			chooser.setFileFilter(m_filter);
		if (chooser.showOpenDialog(m_parent) == JFileChooser.APPROVE_OPTION) {
			File file = m_bMultiple && chooser.getSelectedFiles().length > 0 ? chooser.getSelectedFiles()[0]
					: chooser.getSelectedFile();
			if (file != null)
				m_tfPath.setText(file.getAbsolutePath());
		}
	}

	public void addListener(FolderPanelListener listener) {
		m_listeners.add(FolderPanelListener.class, listener);
	}

	public void removeListener(FolderPanelListener listener) {
		m_listeners.remove(FolderPanelListener.class, listener);
	}

	private void fireFieldsModified() {
		FolderPanelEvent event = new FolderPanelEvent(this);
		for (FolderPanelListener listener : m_listeners.getListeners(FolderPanelListener.class))
			listener.fieldsModified(event);
	}

	public void set_title(String sTitle) {
		m_lblTitle.setText(sTitle);
	}

	public void set_selectedPathAsString(String sPath) {
		m_tfPath.setText(sPath);
	}

	/** @return the path in the field, null when it is empty */
	public Path get_selectedPath() {
		String sPath = m_tfPath.getText().trim();
		return sPath.isEmpty() ? null : Paths.get(sPath);
	}

	@Override
	public void setEnabled(boolean bEnabled) {
		super.setEnabled(bEnabled);
		m_tfPath.setEnabled(bEnabled);
		m_btnBrowse.setEnabled(bEnabled);
	}
}
