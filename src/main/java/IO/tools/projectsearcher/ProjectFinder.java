/*
 * Runs a small Swing window in which the user picks a folder to scan and a CSV file to write. Run
 * calls ProjectSearcher.findProjects, ProjectReader.workFiles, MSProjectFinderBuilder.setupCSVFile
 * and ProjectWriter.writeProjectsInfos in that order, then opens a popup on the output file.
 * Project data passes between these steps through their static methods rather than through this
 * frame. An optional first command-line argument pre-fills the input folder and sets the output
 * next to it.
 */
package IO.tools.projectsearcher;

import IO.tools.OpenOutputFilePopup;
import IO.tools.projectsearcher.reader.ProjectReader;
import IO.tools.projectsearcher.searcher.ProjectSearcher;
import IO.tools.projectsearcher.writer.ProjectWriter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.RvFileChooser;
import util.logging.Rvlog;

public class ProjectFinder extends JFrame {

	private JTextField		tf_inputFolder;

	private JTextField		tf_outputFile;

	/**
	 * Kept as a field because the browse handlers and the constructor enable it. Nothing in this
	 * class disables it again once it is enabled.
	 */
	private JButton			btn_run;

	private RvFileChooser	m_folderchooser;
	private RvFileChooser	m_filechooser;

	/**
	 * The first argument, if any, becomes the input folder. With no arguments an empty string is
	 * passed, which the constructor treats as "no folder given".
	 */
	public static void main(String[] args) {
		try {
			String inputPath = new String();
			if (args.length > 0) {
				inputPath = args[0];
			}
			ProjectFinder frame = new ProjectFinder(inputPath);
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * inputPath must not be null, since equals is called on it near the end. An empty string
	 * leaves the input field blank and Run disabled.
	 */
	public ProjectFinder(String inputPath) {

		setResizable(false);
		setTitle("MySurvey Project Finder");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 450, 190);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);

		// Déclarations des composants fenêtre
		tf_inputFolder = new JTextField();
		tf_inputFolder.setColumns(10);
		JButton btn_inputFolder = new JButton("Parcourir...");
		JLabel lb_inputFolder = new JLabel("Sélectionnez le dossier à analyser");
		JLabel lb_outputFile = new JLabel("Sélectionnez un fichier de sortie");
		tf_outputFile = new JTextField();
		tf_outputFile.setColumns(10);
		// The default output resolves against the current working directory. For example, a
		// working directory of "/home/u" gives "/home/u/ProjectFinder_Result.csv".
		tf_outputFile.setText(new File("ProjectFinder_Result.csv").getAbsolutePath());
		JButton btn_outputFile = new JButton("Parcourir...");
		btn_run = new JButton("Run");
		// Run starts disabled because the input folder is empty. The output field already has a
		// default value.
		btn_run.setEnabled(false);
		JButton btn_cancel = new JButton("Cancel");

		// Composants d'exploration
		m_folderchooser = new RvFileChooser();
		// DIRECTORIES_ONLY makes the chooser return folders, which ProjectSearcher.findProjects
		// receives as a path string.
		m_folderchooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		m_folderchooser.setDialogTitle("Selection du dossier à analyser");
		m_filechooser = new RvFileChooser();
		m_filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		m_filechooser.setDialogTitle("Selection du ficiher de sortie");
		// The filter only limits what the dialog lists. A typed name without ".csv" is completed
		// later in browseForOutputPath.
		m_filechooser.setFileFilter(new FileNameExtensionFilter("CSV file (.csv)", "csv"));
		m_filechooser.setSelectedFile(new File("ProjectFinder_Analysis.csv"));

		// GroupLayout
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		// Horizontally, both text fields share a column with a preferred width of 325 that can
		// grow, with the two browse buttons 18 pixels to their right. Run and Cancel split a row,
		// each preferring 206, and the two labels start after a container gap.
		gl_contentPane
				.setHorizontalGroup(gl_contentPane
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_contentPane
										.createSequentialGroup()
										.addGroup(
												gl_contentPane
														.createParallelGroup(Alignment.LEADING)
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addGap(2)
																		.addGroup(
																				gl_contentPane
																						.createParallelGroup(Alignment.LEADING)
																						.addGroup(
																								Alignment.TRAILING,
																								gl_contentPane
																										.createSequentialGroup()
																										.addGroup(
																												gl_contentPane
																														.createParallelGroup(
																																Alignment.TRAILING)
																														.addComponent(
																																tf_inputFolder,
																																GroupLayout.DEFAULT_SIZE,
																																325,
																																Short.MAX_VALUE)
																														.addComponent(
																																tf_outputFile,
																																GroupLayout.DEFAULT_SIZE,
																																325,
																																Short.MAX_VALUE))
																										.addGap(18)
																										.addGroup(
																												gl_contentPane
																														.createParallelGroup(
																																Alignment.LEADING)
																														.addComponent(
																																btn_outputFile)
																														.addComponent(
																																btn_inputFolder)))
																						.addGroup(
																								gl_contentPane
																										.createSequentialGroup()
																										.addComponent(
																												btn_run,
																												GroupLayout.DEFAULT_SIZE,
																												206,
																												Short.MAX_VALUE)
																										.addPreferredGap(
																												ComponentPlacement.UNRELATED)
																										.addComponent(
																												btn_cancel,
																												GroupLayout.DEFAULT_SIZE,
																												206,
																												Short.MAX_VALUE))))
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				lb_inputFolder))
														.addGroup(
																gl_contentPane
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				lb_outputFile)))
										.addContainerGap()));
		// Vertically, the rows stack as input label, input field with its button, output label,
		// output field with its button, then Run and Cancel. Each field sits on the same baseline
		// as its button.
		gl_contentPane
				.setVerticalGroup(gl_contentPane
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								gl_contentPane
										.createSequentialGroup()
										.addComponent(lb_inputFolder)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(
												gl_contentPane
														.createParallelGroup(Alignment.BASELINE)
														.addComponent(tf_inputFolder, GroupLayout.PREFERRED_SIZE, 22,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(btn_inputFolder))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(lb_outputFile)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(
												gl_contentPane
														.createParallelGroup(Alignment.BASELINE)
														.addComponent(tf_outputFile, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addComponent(btn_outputFile))
										.addGap(7)
										.addGroup(
												gl_contentPane.createParallelGroup(Alignment.BASELINE)
														.addComponent(btn_cancel).addComponent(btn_run))
										.addContainerGap(32, Short.MAX_VALUE)));
		contentPane.setLayout(gl_contentPane);

		// Action bouton répertoire d'entrée
		btn_inputFolder.addActionListener((ActionEvent event) -> browseForInputPath());

		// Action bouton fichier de sortie
		btn_outputFile.addActionListener((ActionEvent event) -> browseForOutputPath());

		// Action bouton lancer le traitement
		btn_run.addActionListener((ActionEvent event) -> {

			// findProjects must run before workFiles, because workFiles takes its map from
			// ProjectSearcher.getProjectsToWork. All of this runs on the Swing event thread, so
			// the window does not respond until writing ends.
			ProjectSearcher.findProjects(this.tf_inputFolder.getText()); // Rechercher les fichiers projet
			ProjectReader.workFiles(); // Remplir les hashmap

			// The text field is read again here, so edits typed directly into it after browsing
			// are honoured.
			File outputFile = MSProjectFinderBuilder.setupCSVFile(this.tf_outputFile.getText()); // Configurer le fichier CSV de sortie
			ProjectWriter.writeProjectsInfos(outputFile); // Ecrire les informations des projets dans le CSV

			// The popup receives a new File built from the same field text, which is the same path
			// that setupCSVFile used.
			OpenOutputFilePopup frameEnd = new OpenOutputFilePopup(new File(this.tf_outputFile.getText()), this);
			frameEnd.setVisible(true);
		});

		// Action bouton annuler
		btn_cancel.addActionListener((ActionEvent event) -> {
			setVisible(false);
			// Cancel ends the whole JVM with status 2 rather than just closing the window.
			System.exit(2);
		});

		// Sélectionner le répertoire d'entrée, si passé en paramètre
		if (!inputPath.equals("")) {
			tf_inputFolder.setText(inputPath);
			Rvlog.logger.info("Input folder is " + tf_inputFolder.getText());
			// The CSV goes in the parent of the input folder, e.g. "/data/scans" gives
			// "/data/ProjectFinder_Analysis.csv".
			tf_outputFile.setText(new File(new File(tf_inputFolder.getText()).getAbsoluteFile().getParentFile(), "ProjectFinder_Analysis.csv").getPath());
			Rvlog.logger.info("Output file is " + tf_outputFile.getText());
			// Both fields now hold paths, so Run can be used without opening either chooser.
			btn_run.setEnabled(true);
		}

	}

	/**
	 * Only APPROVE_OPTION with a selected file changes anything; cancel or error leaves the field
	 * as it was. requestFocus returns focus to this frame after the modal dialog closes.
	 */
	private void browseForInputPath() {
		int choice = m_folderchooser.showOpenDialog(this);
		requestFocus();
		switch (choice) {
			case JFileChooser.APPROVE_OPTION:
				if (m_folderchooser.getSelectedFile() != null) {
					tf_inputFolder.setText(m_folderchooser.getSelectedFile().getAbsolutePath());
					// Run is enabled only when both fields are non-empty. The output field
					// normally already has its default, so picking a folder is usually enough.
					if (!tf_inputFolder.getText().equals("") && !tf_outputFile.getText().equals("")) {
						btn_run.setEnabled(true);
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Stores the chosen file's absolute path, adding ".csv" when needed, and then applies the same
	 * Run check as browseForInputPath.
	 */
	private void browseForOutputPath() {
		int choice = m_filechooser.showOpenDialog(this);
		requestFocus();
		switch (choice) {
			case JFileChooser.APPROVE_OPTION:
				if (m_filechooser.getSelectedFile() != null) {
					tf_outputFile.setText(m_filechooser.getSelectedFile().getAbsolutePath());
					// endsWith is case-sensitive, so "out" becomes "out.csv" and "out.CSV" becomes
					// "out.CSV.csv".
					if (!tf_outputFile.getText().endsWith(".csv")) {
						tf_outputFile.setText(tf_outputFile.getText() + ".csv");
					}
					if (!tf_inputFolder.getText().equals("") && !tf_outputFile.getText().equals("")) {
						btn_run.setEnabled(true);
					}
				}
				break;

			default:
				break;
		}

	}
}
