/*
 * Background task that renames one E57 import file to its station name plus the .e57 extension and
 * appends a line describing the outcome to the RenameE57.Log file in the output folder. The output
 * folder is the export folder if one is given, otherwise the folder holding the file, and the
 * renamed file is placed in that same folder. The file is renamed only when its type string starts
 * with the E57 type name and the object is an ImportFileObjectE57. A completion step registered in
 * the constructor prints a message to standard error.
 */
package tasks;

import converter.ImportFileObject;
import converter.ImportFileObjectE57;

import io.LocSourceType;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import util.components.RvProgressBar;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Task renaming an E57 file after its station name in the background.
 * <p>
 * 
 *
 */
public class MySurvey_UnitTask_Rename extends RvTask
{
    /**
     * Name of the log file, resolved against the output folder by writeLog.
     */
    private final String logFileBaseName = "RenameE57.Log";
    private ImportFileObject currentfileObject;
    private Path defaultOutputPath =null;

    public MySurvey_UnitTask_Rename(ImportFileObject lcurrentfileObject, RvProgressBar progressBar, Path exportFolder)
    {
        super(progressBar);
        currentfileObject = lcurrentfileObject;
        m_progressBar = progressBar;
        m_progressBar.progressBar().setForeground(Color.ORANGE);
        m_progressBar.progressBar().setStringPainted(true);

        defaultOutputPath=exportFolder;

        RvConfigurationManager params = new RvConfigurationManager();

        setStepToProceedWhenDone(() -> TraitementTermine(params));

    }

    @Override
    public Integer doInBackground()
    {

        Path outputPath;
        if (defaultOutputPath == null)
        {
            // folder containing the file
            outputPath = currentfileObject.getFile().getAbsoluteFile().toPath().getParent();
        }
        else
        {
            outputPath = defaultOutputPath;
        }

        try
        {
            // Initialize progress property.
            int progress = 0;
            setProgress(progress);

            // Marks the file object as in progress before any check is made.
            currentfileObject.setProgress(1);
            if (currentfileObject.getType().toString().startsWith(LocSourceType.E57.toString()))
            {
                if (currentfileObject instanceof ImportFileObjectE57)
                {
                    ImportFileObjectE57 currFileObj = (ImportFileObjectE57) currentfileObject;

                    // A null station name gives "null.e57", which is refused below.
                    String newFileName = currFileObj.getStationName() + ".e57";
                    Path baseFolder = outputPath.toAbsolutePath().normalize();
                    Path newPath = baseFolder.resolve(newFileName).normalize();
                    // The checks run left to right and renameTo is called only if all earlier ones
                    // pass: a station name such as ../x resolves outside baseFolder and fails
                    // startsWith, so nothing is moved and the failure branch writes its log line.
                    boolean success = currFileObj.getStationName() != null
                        && newPath.startsWith(baseFolder) && !newPath.equals(baseFolder)
                        && currFileObj.getFile().renameTo(newPath.toFile());
                    if (success)
                    {
                        writeLog(currFileObj.getFileName() + " -> " + newFileName,outputPath);
                    }
                    else
                    {
                        writeLog("can't move " + currFileObj.getFile().getAbsolutePath() + " to: "
                            + currFileObj.getStationName(),outputPath);
                    }
                }
                else
                {
                    writeLog("file is not a e57 file: " + currentfileObject.getFileName(),outputPath);
                }
            }
            else
            {
                writeLog("file is not a e57 file: " + currentfileObject.getFileName(),outputPath);
            }

            // Skipped when an exception is thrown, in which case the task's progress stays at 0.
            setProgress(100);

        }
        catch (Exception e)
        {
            writeLog("Error on renaming file: " + currentfileObject.getFileName(), outputPath);
        }
        return null;
    }




    public void writeLog(String message,Path outputfolder)
    {

        Path logFileName = outputfolder.resolve(logFileBaseName);
        PrintWriter outLogFile = null;
        // The FileWriter opens in append mode, so each call adds one line after the existing
        // content; try-with-resources closes it, and an IOException is logged rather than thrown.
        try (FileWriter outFile = new FileWriter(logFileName.toFile(), true);)
        {
            outLogFile = new PrintWriter(outFile);
            outLogFile.println(message);
            outLogFile.flush();
        }
        catch (IOException e)
        {
            String msg = new StringBuilder("Error in writing log file: ").append(Rvlog.toString(e)).toString();
            Rvlog.logger.error(msg);
        }
    }

    /** Writes to the log file the total time elapsed, and close the print stream
     */
    private void finalizeAndCloseImportLog(ImportFileObject fo, String scanName, long startTime, PrintWriter outLogFile)
    {
        // Add completion time to log file
        String timeAsString = RvUtilDate.getTimeSpan_seconds(startTime);
        Rvlog.logger.info( "Finished in " + timeAsString + ": " + scanName);
        // A null writer is allowed, and then the elapsed time goes only to the logger.
        if (outLogFile != null)
        {
            outLogFile.println(timeAsString + "\t");
            outLogFile.close();
        }
    }

    public void TraitementTermine(RvConfigurationManager params)
    {

        System.err.println("Process done on file " + currentfileObject.getFileName());
    }

}
