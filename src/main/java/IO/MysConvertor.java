/*
 * A Swing window with two toolbar buttons that convert between folders and mys files in bulk: one
 * runs folderTOmys and the other mysToFolder on each entry that MysManager.findInterestingFolder
 * returns for the chosen path. Both buttons share browseForLocatorFile and differ only by the
 * "fold" or "mys" tag, and progress text goes to MysManager.monText, the static text component
 * shown in the central scroll pane.
 */
package IO;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import preferences.Translation;

import tasks.RvTask;

import util.RvFileChooser;
import util.logging.Rvlog;

public class MysConvertor extends JFrame
{
	private JButton m_folderConvertButton;
	private JButton m_mysConvertButton;
	private MysManager mysMgr;
	private JScrollPane scrollPane;

	public MysConvertor() 
	{
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		mysMgr = new MysManager();
		m_folderConvertButton = createFolderLoadButton();
		m_mysConvertButton = createMysLoadButton(); 
		
		JToolBar toolbar = new JToolBar(javax.swing.SwingConstants.HORIZONTAL);

		toolbar.add(m_folderConvertButton);
		toolbar.add(m_mysConvertButton);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolbar, "North");
		
		// monText is static on MysManager, so text appended by the background task appears in this
		// pane.
		scrollPane = new JScrollPane(MysManager.monText);
		getContentPane().add(scrollPane, "Center");
		pack();
	}

	private JButton createButton( String title, String tooltip, ActionListener action )
	{
		JButton button = new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);
		
		return button;
	}
	
	private JButton createMysLoadButton() {

		return createButton("mys => images", "charger un dossier", e -> { browseForLocatorFile(e,  Translation.getString( "SystemFolderPanel.ttc.4"), "C:/", "mys" );});
	}
	
	private JButton createFolderLoadButton() {
		
		return createButton("Dossier => mys", "charger un dossier", e -> { browseForLocatorFile(e, Translation.getString( "SystemFolderPanel.ttc.4"), "C:/", "fold" );});
		
	}

	/**
	 * typeFile selects the conversion: "fold" converts folders to mys, "mys" converts back, and
	 * any other value only runs the folder search. Nothing happens if the chooser is not approved.
	 */
	private void browseForLocatorFile(ActionEvent e, String title, String baseDir, String typeFile)
	{
		RvFileChooser fdialog = new RvFileChooser();

		fdialog.setCurrentDirectory( new File(baseDir) );

		fdialog.setDialogTitle(title);
		fdialog.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fdialog.setAcceptAllFileFilterUsed(false); // virer les filtres chiants
		
		// afficher la boite de dialogue
		int returnValue = fdialog.showDialog(this, "Lancer");
		if (returnValue == JFileChooser.APPROVE_OPTION)
		{

			// The search and the conversion run inside an RvTask started by execute rather than in
			// the click handler, and the chooser's selection is read there.
			RvTask t = new RvTask() {

				@Override
				public Integer doInBackground() {
					
						File selectedFile = fdialog.getSelectedFile();
						ArrayList <File> imagesFiles = mysMgr.findInterestingFolder(selectedFile);
						if (typeFile.equals("fold")) {
							for (File file : imagesFiles) {
								mysMgr.folderTOmys(file);
							}
							MysManager.monText.append("END CONVERSION");
						}
						if (typeFile.equals("mys")) {
							for (File file : imagesFiles) {
								mysMgr.mysToFolder(file);
							}
							MysManager.monText.append("END CONVERSION");
						}
					
					return 0;
				}
			};
			t.execute();

		}
	} 
	
	
	public static void main(String[] args) {

		Rvlog.initialize("./log/");
		MysConvertor mainFrame = new MysConvertor();
		mainFrame.setTitle("Convertisseur mys");
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mainFrame.setSize(new Dimension(500, 300));
		mainFrame.setVisible(true);

	}
} // class
