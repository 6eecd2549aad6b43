package com.mysurvey.rv3d.main.launch;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * What a running instance offers to the instances launched after it, through RMI on this machine:
 * they hand it their launch parameters.
 */
public interface MySurveyViewerRemote extends Remote
{
	/** Passes launch parameters to the instance that owns the remote; false if none took them. */
	boolean call(Map<String, String> params) throws RemoteException;

	/** Makes this remote forward its calls to the given one. */
	boolean link(MySurveyViewerRemote mySurveyViewerRemote) throws RemoteException;
}
