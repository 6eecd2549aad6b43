package main;

/**
 * Application state of the editor mode, asked for by the "-editor" argument.
 */
public class EditorAppState extends MySurveyAppState
{
	public static final String EDITOR_ARG = "-editor";

	public EditorAppState()
	{
		super();
		m_bEditorMode = true;
	}

	/** true when the arguments ask for the editor mode */
	public static boolean isEditor(String[] args)
	{
		if (args == null)
		{
			return false;
		}
		for (String arg : args)
		{
			if (EDITOR_ARG.equalsIgnoreCase(arg))
			{
				return true;
			}
		}
		return false;
	}
}
