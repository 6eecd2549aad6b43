package main;

import java.util.function.Supplier;

import javax.swing.JFrame;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Application state without windows, asked for by the "-headless" argument: messages go to the
 * log and questions are answered no.
 */
public class HeadlessAppState extends MySurveyAppState
{
	public static final String HEADLESS_ARG = "-headless";

	/** the factory of the headless state when the arguments ask for it, else null */
	public static Supplier<HeadlessAppState> getFactoryIfArgsAskForIt(String[] args)
	{
		if (args != null)
		{
			for (String arg : args)
			{
				if (HEADLESS_ARG.equalsIgnoreCase(arg))
				{
					return HeadlessAppState::new;
				}
			}
		}
		return null;
	}

	@Override
	public void initGUIEnvironment()
	{
		System.setProperty("java.awt.headless", "true");
	}

	@Override
	public boolean allowsGUI() { return false; }

	@Override
	public JFrame getApplicationFrame() { return null; }

	@Override
	public void showMessageBeforeClose(RvTranslation message, RvTranslation title, MessageTypes type, javax.swing.Icon icon)
	{
		Rvlog.logger.error(title + ": " + message);
	}
}
