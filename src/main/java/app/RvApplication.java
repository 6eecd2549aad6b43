package app;

import app.appstate.RvAppState;

/**
 * Base of an application start: creates the application state, runs the start and hands the
 * result to postRun.
 */
public abstract class RvApplication
{
	/**
	 * Result of a start. The process exit status is the ordinal, so the order is kept.
	 */
	public enum ExitCode
	{
		SUCCESS,
		FAILED,
		USER_ABORT,
		LICENCE_REJECTED,
		NOTALLOAWED_BYADMIN,
		NO_PROJECT,
		PROJECT_SECURITY,
		DUPLICATE_PROJECT,
		NO_APPSTATE
	}

	/**
	 * Runs the given application with the command line arguments.
	 */
	public static void runApp(RvApplication app, String[] args)
	{
		RvAppState appState = app.createAppState(args);
		ExitCode code = (appState == null) ? ExitCode.NO_APPSTATE : app.run(appState, args);
		app.postRun(code);
	}

	/** creates the application state the start runs through */
	protected abstract RvAppState createAppState(String[] args);

	/** the start itself */
	protected abstract ExitCode run(RvAppState appState, String[] args);

	/** called with the result of run */
	protected void postRun(ExitCode code)
	{
		if (code != ExitCode.SUCCESS)
		{
			System.exit(code.ordinal());
		}
	}
}
