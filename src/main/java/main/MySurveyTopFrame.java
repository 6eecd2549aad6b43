package main;

import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import util.resource.Rv_Resourceloader;

/**
 * Main window of the program. Closing it asks the core to shut down, which decides whether the
 * application may quit.
 */
public class MySurveyTopFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	private final MySurvey_Core m_core;

	public MySurveyTopFrame(MySurvey_Core core, String title)
	{
		super(title);
		m_core = core;
		URL icon = Rv_Resourceloader.getmySurveyIconPath();
		if (icon != null)
		{
			setIconImage(Toolkit.getDefaultToolkit().getImage(icon));
		}
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				m_core.askToShutdown();
			}
		});
	}
}
