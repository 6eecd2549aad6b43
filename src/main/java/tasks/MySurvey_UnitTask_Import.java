/*
 * Background task that converts a single import file through its doConversion method, passing
 * itself along so the conversion can report through this task. The constructor colours the
 * progress bar orange, turns on its text, and registers a completion step that sets the file
 * object's state to 1 and prints a message to standard error. The output location is the export
 * folder when one is given, otherwise the input file's own path.
 */
package tasks;

import converter.ImportFileObject;
import converter.ImportOptions;

import java.awt.Color;
import java.nio.file.Path;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Task converting one import file in the background.
 * <p>
 * 
 *
 */
public class MySurvey_UnitTask_Import extends RvTask
{
    private ImportOptions m_options;
    private ImportFileObject m_currentfileObject;
    private Path m_defaultOutputPath=null;
    private String m_scanProducer="";
    private boolean m_rowtransform = false;
    private boolean m_isInitialized = false;

    public boolean isinitialized()
    {

        return m_isInitialized;
    }

    private static final int NB_SLICES = 36;

    public MySurvey_UnitTask_Import(ImportOptions options, ImportFileObject currentfileObject,
        RvProgressBar progressBar, boolean rowtransform, Path exportFolder, String scanProducer)
    {
        super(progressBar);
        m_isInitialized=true;
        m_options = options;
        m_currentfileObject = currentfileObject;
        m_progressBar = progressBar;
        m_progressBar.progressBar().setForeground(Color.ORANGE);
        m_progressBar.progressBar().setStringPainted(true);

        m_rowtransform = rowtransform;
        m_defaultOutputPath = exportFolder;
        m_scanProducer = scanProducer;

        RvConfigurationManager params = new RvConfigurationManager();

        setStepToProceedWhenDone(() -> traitementTermine(params));

    }

    @Override
    public Integer doInBackground()
    {
        try
        {
            Path outputPath;
            // Without an export folder, the input file's path itself, not its parent folder, is
            // passed as the output location.
            if(m_defaultOutputPath==null)
            {
                outputPath = m_currentfileObject.getFile().toPath();
            }
            else
            {
                outputPath = m_defaultOutputPath;
            }

            m_currentfileObject.doConversion(outputPath, m_scanProducer, m_options, m_rowtransform, this);
        }
        catch (Exception e)
        {
            // Any exception from the conversion is caught and handed to Rvlog.toString, so the
            // task still returns null normally.
            Rvlog.toString(e);
        }

        return null;
    }

    private void traitementTermine(RvConfigurationManager params)
    {
        m_currentfileObject.setState(1);
        System.err.println("Process done on file " + m_currentfileObject.getFileName());
    }


}
