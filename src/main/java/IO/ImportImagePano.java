package IO;

import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import converter.ImportFileObject;
import converter.ImportOptions;

import io.LocSourceType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import object.misc.RvSnapshotItem;

import pov.LocatorHelper;
import pov.RvLocator;

import rv3D.Nullable;

import system.MySurveyConfiguration;

import tasks.RvTask;

import tuples.Matrices;

import util.RvTranslation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Imports an image as a station: the image is converted into a locator in the folder of the
 * image, placed by the given matrix when there is one, and added to a level of the site.
 */
public class ImportImagePano extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Size of the image rendered from a snapshot. */
	private static final int SNAPSHOT_WIDTH = 2048;

	@Nullable private final Matrices.Mat4d m_matToCommon;
	private final LocSourceType m_type;
	@Nullable private final RvSiteStructureNode m_nodeParent;

	private final JTextField m_tfName = new JTextField(30);
	private final JTextField m_tfFile = new JTextField(30);
	private final JButton m_btnImport = new JButton(RvTranslation.getString("ImportImagePano.ttc.import"));

	/** A station at the view of a snapshot, from the image the snapshot renders. */
	public ImportImagePano(Frame parent, @Nullable Matrices.Mat4d matFrustumToCommon, RvSnapshotItem snapshotItem) {
		this(parent, matFrustumToCommon, LocSourceType.POI, null, snapshotItem.name());
		File image = renderSnapshot(snapshotItem);
		if (image != null)
			m_tfFile.setText(image.getPath());
	}

	/** A station of the given type, placed by the matrix, with the preferred name. */
	public ImportImagePano(Frame parent, @Nullable Matrices.Mat4d matFrustumToCommon, LocSourceType type, String sNamePreferred) {
		this(parent, matFrustumToCommon, type, null, sNamePreferred);
	}

	/** A station added to the given level, or to the root of the active site without one. */
	public ImportImagePano(Frame parent, @Nullable Matrices.Mat4d matFrustumToCommon, LocSourceType type,
			@Nullable RvSiteStructureNode nodeParent, @Nullable String sNamePreferred) {
		super(parent, RvTranslation.getString("MySurvey_Core.ttc.importPano"), false);
		m_matToCommon = matFrustumToCommon;
		m_type = type;
		m_nodeParent = nodeParent;
		m_tfName.setText(sNamePreferred == null ? "" : sNamePreferred);

		JPanel fields = new JPanel(new MigLayout("wrap 3", "[][grow,fill][]", "[]"));
		fields.add(new JLabel(RvTranslation.getString("ImportImagePano.ttc.name")));
		fields.add(m_tfName, "span 2");
		fields.add(new JLabel(RvTranslation.getString("ImportImagePano.ttc.image")));
		fields.add(m_tfFile);
		JButton btnBrowse = new JButton("...");
		btnBrowse.addActionListener(e -> browse());
		fields.add(btnBrowse);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_btnImport.addActionListener(e -> startImport());
		JButton btnCancel = new JButton(RvTranslation.getString("Base.CANCEL"));
		btnCancel.addActionListener(e -> dispose());
		buttons.add(m_btnImport);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/** @return a PNG file of the view of the snapshot, in the temporary folder; null on failure. */
	private static File renderSnapshot(RvSnapshotItem snapshotItem) {
		try {
			BufferedImage image = snapshotItem.createScreenShot(SNAPSHOT_WIDTH, SNAPSHOT_WIDTH / 2);
			File file = Files.createTempFile("snapshot", ImageFileExt.PNG.getDotExt()).toFile();
			return image != null && RvUtilImage.saveImage(image, file, ImageFileExt.PNG) ? file : null;
		} catch (IOException | RuntimeException e) {
			Rvlog.logger.error("Cannot render the snapshot: " + e.getMessage());
			return null;
		}
	}

	private void browse() {
		JFileChooser chooser = new JFileChooser(m_tfFile.getText());
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			m_tfFile.setText(chooser.getSelectedFile().getPath());
			if (m_tfName.getText().isBlank())
				m_tfName.setText(chooser.getSelectedFile().getName().replaceFirst("\\.[^.]*$", ""));
		}
	}

	private void startImport() {
		final File file = new File(m_tfFile.getText());
		final String name = m_tfName.getText().trim();
		if (!file.isFile() || name.isEmpty())
			return;
		m_btnImport.setEnabled(false);
		final IRvNotifProgress notif = NotificationsUtil.createAndAddNotification(
				RvTranslation.getString("MySurvey_Core.ttc.importPano") + " : " + name);
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() {
				importImage(file, name, notif);
				return null;
			}

			@Override
			protected void done() {
				notif.finish();
				dispose();
			}
		}.execute();
	}

	/**
	 * Converts the image into a locator beside it (the conversion of panoramic images), places it
	 * and adds it to the level.
	 */
	private void importImage(File file, String name, IRvNotifProgress notif) {
		Path folder = file.toPath().toAbsolutePath().getParent();
		ImportFileObject fileObject = new ImportFileObject(null, file, LocSourceType.PANO, name, 0, 0, m_type.toString());
		String producer = MySurveyConfiguration.getcurrent() != null ? MySurveyConfiguration.getcurrent().get_USER_NAME() : "";
		fileObject.doConversion(folder, producer, new ImportOptions(), false, new RvTask());

		List<RvLocator> vLocs = LocatorHelper.findLocators(folder.toFile(), LocatorHelper.LocFilter.BOTH).stream()
				.filter(loc -> name.equals(loc.name())).collect(Collectors.toList());
		if (vLocs.isEmpty()) {
			notif.addError("No station was made from " + file);
			return;
		}
		if (m_matToCommon != null)
			for (RvLocator loc : vLocs)
				loc.setTransformationMatrices(m_matToCommon);

		RvSiteStructureNode node = m_nodeParent;
		if (node == null) {
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			node = siteStructure != null ? siteStructure.operationalRoot() : null;
		}
		if (node == null || !node.addLocatorsExternal(vLocs, notif))
			notif.addError("The station could not be added to the site.");
	}
}
