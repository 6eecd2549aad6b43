/*
 * Runs application startup as a background task. doInBackground checks the usage agreement, has
 * the core load the site path and application state, prepares performance settings and display
 * distance limits, and builds the GUI. It then passes a configuration manager holding the
 * arguments and this task to the core's launch, turns any "POINT AT" target into a point and
 * project, places the point of view, and marks the application ready. The splash screen serves as
 * both the progress listener and the frame that shows taskbar progress. Loading errors end the
 * process, and a refused launch shuts down and returns -1.
 */
package main.launch;

import app.deitem.RvDEItem;
import app.project.MySurveyProject;

import io.project.IRvProject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import main.MySurvey_Core;
import main.launch.licenceagreement.Dialog_UsageAgreement;

import preferences.PerformanceRepresentation;
import preferences.Translation;

import rv3D.Nullable;

import settings.RvGraphicalSettings;

import system.MySurveyConfiguration;

import tasks.RvTask;

import tuples.Points;

import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;

import view.pov.RvPanelPointOfView;

public class MySurveyTaskLoadApplication extends RvTask
{


        private MySurvey_Core core;

        private MySurveyConfiguration m_MySurvey_Config;
        /**
         * Required project, checked in the constructor before any other field is set, because
         * every later startup step loads or launches it.
         */
        private final MySurveyProject m_project;
        private String ApplicationTitle = "" ;
        private Map<String,String> m_args ;

        private MySurveySplashScreen m_frame ;


    public MySurveyTaskLoadApplication(
        final MySurveyConfiguration mySurveyConfigParam ,
        final MySurvey_Core core ,
        final MySurveySplashScreen frameSplash ,
        final String appTitleParam ,
        final Map<String,String> args ,
        final MySurveyProject project
        )
    {
        super(null) ;

        if (project==null)
        {
            throw new IllegalArgumentException("Tried to Start MySurvey without a project... That's illegal");
        }
        this.m_MySurvey_Config = mySurveyConfigParam ;
        this.core = core ;
        m_project = project;

        // The superclass received null, so the splash screen is stored here directly as the
        // progress listener that the progress and label calls report to.
        this.m_progressListener = frameSplash ;
        this.m_frame = frameSplash ;

        this.ApplicationTitle = appTitleParam ;
        this.m_args = args ;
    }


    @Override
    public Integer doInBackground()
    {
        setProgress(0) ;
        setLabelText("Démarrage de l'application") ;

        Rvlog.logger.debug("--> MySurveyTaskLoadApplication : control Terms and conditions of use...") ;
        // Runs before any state is loaded. An unreadable stored acceptance date ends the process
        // inside this call.
        controlUserAgreement() ;

        Rvlog.logger.debug("--> MySurveyTaskLoadApplication : loadSitePathAndCreateAppState...") ;
        try
        {
            // This init fails only through reflection exceptions, which are treated as fatal: they
            // are logged and the JVM exits with status 1.
            this.core.loadSitePathAndInitAppState(m_project, this) ;
        } catch (NoSuchMethodException | SecurityException |  InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
            Rvlog.logger.error(Rvlog.toString(e1));
            System.exit(1);
        }
        try {
            RvFunctionManager.recheck_features();
            MySurveyConfiguration conf = this.core.get_MySurvey_Configuration();
            Path appDataPath = conf.get_OS_USER_APPLICATION_DATAPATH();

            // On a reset request, the saved performance.conf in the user data directory is
            // deleted, and init is then called without the data path. A failed delete is only
            // logged, and startup continues.
            if(!conf.isResetUserConfiguration())
            {
                PerformanceRepresentation.init(appDataPath);
            }
            else
            {
                Path perfSettingPath = appDataPath.resolve("performance.conf");
                File perfFile = perfSettingPath.toFile();
                if(perfFile.exists() && !perfFile.delete())
                {
                    Rvlog.logger.error("couldn't delete performance settings");
                }
                PerformanceRepresentation.init();
            }

            // Each threshold is the configured value capped by the graphical maximum, and the key
            // defaults to that maximum when absent. For example, a configured 500 against a
            // maximum of 300 stores 300.
            double maxDistance = RvGraphicalSettings.getMaxDistanceObjects();
            double distance = this.core.appState().configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", maxDistance);
            this.core.appState().setItemDisplayDistanceThreshold(Math.min(distance,maxDistance), false);

            maxDistance = RvGraphicalSettings.getMaxDistanceStations();
            distance = this.core.appState().configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", maxDistance);
            this.core.appState().setStationDisplayDistanceThreshold(Math.min(distance,maxDistance), false);


            Rvlog.logger.info(new StringBuilder().append("Perf mode : ").append(RvGraphicalSettings.IS_HIGHPERF ? "YES" : "NO").toString());
            Rvlog.logger.info(new StringBuilder().append("calculated max station distance : ").append(String.valueOf(RvGraphicalSettings.getMaxDistanceStations())).toString());
            // The logged "retained" values are read again from configuration, so they can differ
            // from the capped values stored in the application state.
            distance = this.core.appState().configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", maxDistance);
            Rvlog.logger.info(new StringBuilder().append("retained station distance : ").append(distance).toString());
            Rvlog.logger.info(new StringBuilder().append("calculated max item distance : ").append(String.valueOf(RvGraphicalSettings.getMaxDistanceObjects())).toString());
            distance = this.core.appState().configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", maxDistance);
            Rvlog.logger.info(new StringBuilder().append("retained item distance : ").append(distance).toString());
            Rvlog.logger.info("");
            Rvlog.logger.info("********************************");

            Rvlog.logger.debug("--> MySurveyTaskLoadApplication : createDefaultApplicationGUI...") ;
            this.core.createDefaultApplicationGUI(this, 40, this.ApplicationTitle) ;

            Rvlog.logger.debug("--> MySurveyTaskLoadApplication : setUserName...") ;
            this.core.appState().setUserName(this.m_MySurvey_Config.get_USER_NAME()) ;

            // Built fresh for this launch and given to AcceptParams and then
            // setUserContextAndLaunch. It carries this task and the user root directory, and it is
            // read back afterwards for LOCATOR and POINT AT entries.
            RvConfigurationManager mgr = new RvConfigurationManager() ;
            mgr.setConfigurationItem("USER ID", 1);
            mgr.setConfigurationItem("DEDICATED TASK PROGRESSION", 20);


            mgr.setConfigurationItem("TASK",this) ;
            mgr.setConfigurationItem("action","before_adapt_gui") ;
            mgr.setConfigurationItem("rootDir", this.m_MySurvey_Config.get_COMPUTED_USER_PATH(m_project, false)) ;



            Rvlog.logger.debug("--> MySurveyTaskLoadApplication : setUserContextAndLaunch...") ;

            // The command-line arguments are merged into the manager before launch so that the
            // launch sees them.
            core.AcceptParams(this.m_args, mgr);

            // If the launch is refused, a translated error dialog is shown, shutdown is attempted
            // and -1 is returned without reaching 100 percent progress.
            if( !this.core.setUserContextAndLaunch(mgr, m_project) )
            {
                String msg = Translation.getString("MySurveySplashScreen.ttc.fatalError") ;
                Rvlog.logger.error(msg) ;
                JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);

                this.core.appState().tryToShutDown() ;

                return -1;
            }

            this.core.getFrame().setFocusable(true);
            this.core.getFrame().setFocusTraversalKeysEnabled(true);


            userDataManager().setConfigurationItem("CORE",core);



                // POINT AT may hold an item or a point. An item becomes its bounding-box center
                // plus its project, a point keeps a null project, and any other value is left
                // unchanged.
                Object lookAt = mgr.getConfigurationItem("POINT AT");
                if( lookAt instanceof RvDEItem)
                {
                    mgr.setConfigurationItem("POINT AT", ((RvDEItem)lookAt).getBoundingBox().center() );
                    mgr.setConfigurationItem("POINT AT REF PROJECT", ((RvDEItem)lookAt).getRelatedProject());
                }
                else if( lookAt instanceof Points.Point3d pos)
                {
                    mgr.setConfigurationItem("POINT AT", pos);
                    mgr.setConfigurationItem("POINT AT REF PROJECT", null);
                }


            // A LOCATOR entry takes precedence, and POINT AT is used only when no LOCATOR is
            // present.
            if ( mgr.containsConfigurationItem("LOCATOR") )
            {
                this.core.appState().setPovPanel(mgr) ;
            }
            else if ( mgr.containsConfigurationItem("POINT AT") )
            {
                // Keeps the current eye position of the most recently active view and changes only
                // the target. If no view is active, POINT AT is ignored.
                RvPanelPointOfView povView = RvPanelPointOfView.getLatestActive();
                if ( povView!=null )
                {
                    Points.Point3d eye = new Points.Point3d() ;
                    povView.canvas().getLookAtParameters(null, eye, null,null);
                    Points.Point3d pointAt = mgr.get("POINT AT", Points.Point3d.class);
                    IRvProject srcProject = (IRvProject) mgr.getConfigurationItem("POINT AT REF PROJECT");

                    povView.canvas().setLookAt( eye, null, pointAt,srcProject, true,false) ;
                }
            }




            // Parameters are finalized before startup, and the application is flagged ready only
            // after both steps, just before progress reaches 100.
            this.core.finalizeParams() ;
            this.core.finalizeStartup();



            this.core.appState().appReady(this);

            setProgress(100) ;

            m_progressListener.end();

        }
        catch (Exception e)
        {
            // Any exception after state loading ends the process. The return statement exists only
            // because the compiler cannot know that System.exit does not return.
            Rvlog.logger.error("irrecoverable error at lauch") ;
            Rvlog.logger.error(Rvlog.toString(e)) ;
            System.exit(1) ;
            return -1 ;
        }

        return 0 ;
    }





    /**
     * Acts only when the licence-agreement feature is allowed. The dialog is shown when no
     * acceptance date is stored or when the stored date is earlier than the version date read from
     * the localized agreement file. Example: a date accepted before that file's date shows the
     * dialog, while the same or a later date does not.
     */
    private void controlUserAgreement()
    {

        try
        {


            if ( Feature.LICENCE_AGREEMENT.isAllowed() )
            {
                String dateOfLastLicAgreementStr = this.m_MySurvey_Config.get_LICENSEAGREEMENT();
                Date dateOfLastLicAgreement = null;
                if ( !RvUtil.isNullOrEmpty(dateOfLastLicAgreementStr) )
                {
                    dateOfLastLicAgreement = RvConfiguration.getLicenseDateFormat().parse(dateOfLastLicAgreementStr);
                }


                Path pathToLicAgreementFile = Dialog_UsageAgreement.getAppropriateLicLanguage(this.m_MySurvey_Config);

                Date licAgreementFileVersionDate = RvConfiguration.parseLicAgreementDate(pathToLicAgreementFile);

                boolean hasNeverBeenAccepted = (dateOfLastLicAgreement == null || RvUtil.isNullOrEmpty(dateOfLastLicAgreementStr));
                if ( hasNeverBeenAccepted || (dateOfLastLicAgreement.before(licAgreementFileVersionDate)) )
                {
                    Dialog_UsageAgreement.createAndShow(pathToLicAgreementFile, this.m_MySurvey_Config);
                }
            }
        }
        catch ( ParseException e)
        {
            Rvlog.logger.error("Last date of license acceptance is corrupted");
            Rvlog.logger.error(Rvlog.toString(e));
            System.exit(1);
        }

    }


    /**
     * When the superclass rejects the value, this returns false and leaves the taskbar untouched.
     * Otherwise the percentage is also shown on the splash frame.
     */
    @Override
    public boolean setPercent(@Nullable final Float fPercent) {

        if(!super.setPercent(fPercent))
            return false ;


        RvUtilComponent.setProgressTaskBar(this.m_frame,fPercent);

        return true;
    }

}
