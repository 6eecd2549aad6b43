package com.mysurvey.rv3d.main.launch;

import java.rmi.Remote;

public interface MySurveyViewerRemote extends Remote
{
}
