/*
 * Non-modal dialog listing the 3D models of the model folder taken from the configuration. refresh
 * reloads the application's model structure from that folder and refills the list. Import and
 * delete change the files in the folder and then call refresh, so the list follows the disk.
 * setShown refreshes before showing. Dragging the list exports the selected node as a copy.
 */
package preferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

import app.model.RvModelStructureNode;

import main.MySurveyAppState;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.components.treeTable.RvTreeTableUserObject;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

/**
 * The 3D models of the user's model folder: lists them (one dragged onto a 3D view is imported
 * there), imports a file into the folder and
 * deletes the selected ones.
 */
public class ModelManagerDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final MySurveyConfiguration m_config;
	private final MySurveyAppState m_appState;
	/**
	 * Filled only by refresh, so the list is empty until setShown(true) or refresh is called.
	 */
	private final DefaultListModel<RvModelStructureNode> m_listModel = new DefaultListModel<>();
	private final JList<RvModelStructureNode> m_list = new JList<>(m_listModel);

	public ModelManagerDialog(JFrame frame, MySurveyAppState appState, MySurveyConfiguration config,
			Rv_Resourceloader resourceLoader) {
		super(frame, RvTranslation.getString("MySurvey_Core.ttc.69"), false);
		m_config = config;
		m_appState = appState;
		// a model dragged onto a 3D view is imported there
		m_list.setDragEnabled(true);
		m_list.setTransferHandler(new TransferHandler() {
			@Override
			public int getSourceActions(JComponent c) {
				// COPY only, so a drop never removes the node from this list.
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				// Only the first selected value is dragged, even when several are selected;
				// returning null for an empty selection starts no drag.
				RvModelStructureNode node = m_list.getSelectedValue();
				return node == null ? null : new RvTreeTableUserObject(node);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnImport = new JButton(RvTranslation.getString("ModelManagerDialog.ttc.import"));
		btnImport.addActionListener(e -> importModel());
		JButton btnDelete = new JButton(RvTranslation.getString("ModelManagerDialog.ttc.delete"));
		btnDelete.addActionListener(e -> deleteSelected());
		JButton btnClose = new JButton(RvTranslation.getString("Base.CLOSE"));
		btnClose.addActionListener(e -> dispose());
		buttons.add(btnImport);
		buttons.add(btnDelete);
		buttons.add(btnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(m_list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// A fixed size is used instead of pack, because the list is still empty when the dialog is
		// built.
		setSize(400, 300);
	}

	/**
	 * Read from the configuration on each call, so a changed folder path is used from the next
	 * import, delete or refresh on.
	 */
	private Path getFolder() {
		return m_config.get_MODELFOLDER_PATH();
	}

	/** Reads the models of the model folder again. */
	public void refresh() {
		// Cleared first, so repeated refreshes don't stack duplicate entries.
		m_listModel.clear();
		m_appState.loadModelStructure(getFolder());
		m_appState.modelStructure().forEach(m_listModel::addElement);
	}

	private void importModel() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		try {
			// Creates the folder and any missing parents; an existing folder is not an error.
			Files.createDirectories(getFolder());
			// The copy keeps the file name, so choosing /tmp/a.obj yields a.obj in the model
			// folder, replacing any file of that name.
			Files.copy(file.toPath(), getFolder().resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Rvlog.logger.error("Cannot import the model " + file + ": " + e.getMessage());
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
		// Runs even after a failed copy, so the list still matches the folder.
		refresh();
	}

	private void deleteSelected() {
		for (RvModelStructureNode node : m_list.getSelectedValuesList()) {
			// The file to delete is found by the node's text resolved against the folder; a
			// missing file is no error.
			String name = node.toString();
			try {
				Files.deleteIfExists(getFolder().resolve(name));
			} catch (IOException e) {
				// A failure is only logged, and the loop goes on with the remaining nodes.
				Rvlog.logger.error("Cannot delete the model " + name + ": " + e.getMessage());
			}
		}
		refresh();
	}

	/** Shows the dialog with the current content of the folder, or hides it. */
	public void setShown(boolean bShown) {
		// Only showing reloads; hiding keeps the current list.
		if (bShown)
			refresh();
		setVisible(bShown);
	}
}
