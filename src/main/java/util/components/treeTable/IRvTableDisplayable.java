/*
 * Resolves display values by method name: the string is split on "#" into a name and arguments,
 * then RvMethodHandler is tried.
 */
package util.components.treeTable;

import app.appstate.ISelectable;

import java.util.Arrays;

import util.RvDebug;
import util.orga.RvMethodHandler;

public interface IRvTableDisplayable extends ISelectable
{
	Object invoke(String methodName, String... parameters);


	default Object invoke(String... parameters)
	{
		return invoke(parameters[0], Arrays.copyOfRange(parameters, 1, parameters.length));
	}

	default Object invoke(String parameters)
	{
		return invoke(parameters, false);
	}

	default Object invoke(String parameters, boolean bAllowsNullResult)
	{
		// For example "get#a#b" calls invoke("get", "a", "b").
		Object ret = invoke(parameters.split("#")); // tries to invoke using # to call method with parameters
		if(ret != null) return ret;

		ret = RvMethodHandler.invokeMethod(parameters, this); // falls back to RvMethodHandler
		if(ret == null)
		{
			// A null result becomes an error marker in development or an empty string otherwise,
			// unless nulls are allowed.
			if(RvDebug.isDevelopmentEnvironment() && ! bAllowsNullResult)
			ret = "[[error] no " + parameters + "]";
			else if(! bAllowsNullResult) ret = "";
		}

		return ret;
	}
}
