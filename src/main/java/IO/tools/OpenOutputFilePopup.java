package IO.tools;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import util.logging.Rvlog;

/**
 * This is the popup that asks if you want to open the output file
 */
public class OpenOutputFilePopup extends JDialog {

	/**
	 * Constructor
	 * @param outputFile the output file to open
	 * @param caller the frame the popup is placed relative to
	 */
	public OpenOutputFilePopup(File outputFile,JFrame caller) {
		// argument is the caller
		super(caller);
		this.setLocationRelativeTo(caller);

		// Set the popup property
		this.setTitle("Ouvrir");
		// w et H : donne les dimensions de la fenêtre
		this.setBounds(100, 100, 236, 95);
		this.getContentPane().setLayout(new MigLayout("", "[]", "[][]"));
		// fill it with content
		JLabel lb_OpenOutputFile = new JLabel("Voulez vous ouvrir le fichier de sortie ?");
		this.getContentPane().add(lb_OpenOutputFile, "cell 0 0");

		JButton btn_Yes = new JButton("Oui");
		this.getContentPane().add(btn_Yes, "flowx,cell 0 1,alignx center");
		// Both buttons hide the caller and end the program with status 2. "Oui" first opens the
		// file with the desktop's default application.
		btn_Yes.addActionListener((ActionEvent event)->{
			openFile(outputFile); 
			caller.setVisible(false);
			this.setVisible(false);
			System.exit(2);
		});

		JButton btn_No = new JButton("Non");
		this.getContentPane().add(btn_No, "cell 0 1,alignx center");
		btn_No.addActionListener((ActionEvent event)-> {
			caller.setVisible(false);
			this.setVisible(false);
			System.exit(2);
		});
	}

	/**
	 * Try to open the file
	 * @param outputFile
	 */
	private void openFile(File outputFile) {

		try {
			// An IOException here is only logged, so "Oui" still exits.
			Desktop.getDesktop().open(outputFile);
			Rvlog.logger.info("Opening output file");
		} catch (IOException e) {
			Rvlog.logger.info("Unexpected error on opening the output file");
			e.printStackTrace();
		}
	}

}
