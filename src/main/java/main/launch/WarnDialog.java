package main.launch;

import app.project.RvProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import util.RvTranslation;
import util.gen.RvUtil;

/**
 * Shows, when a project is opened, the warning that its owner left in the file WARN_FILE_NAME of
 * its data folder (text or HTML).
 */
@SuppressWarnings("serial")
public class WarnDialog extends JDialog
{
	public static final String WARN_FILE_NAME = "warn.conf";

	public WarnDialog(Frame owner, String title, String warning)
	{
		super(owner, title, true);
		JEditorPane text = new JEditorPane(warning.trim().startsWith("<") ? "text/html" : "text/plain", warning);
		text.setEditable(false);
		JButton buttonOk = new JButton(RvTranslation.getString("Base.OK"));
		buttonOk.addActionListener(e -> dispose());
		JPanel panelButtons = new JPanel();
		panelButtons.add(buttonOk);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(panelButtons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(500, 300));
		pack();
		setLocationRelativeTo(owner);
	}

	/** Shows the warning of each project that has one, one dialog after the other. */
	public static void initializeIfNeeded(Frame owner, List<RvProject> projects)
	{
		for (RvProject project : projects)
		{
			String warning = project.readWarnConf(WARN_FILE_NAME);
			if (!RvUtil.isNullOrEmpty(warning))
			{
				new WarnDialog(owner, project.getDisplayName(), warning).setVisible(true);
			}
		}
	}
}
