/*
 * Background task that runs analysis on each record of the import file table whose progress still
 * equals the UNDEFINED error-type index, leaving all other records untouched. The table is
 * refreshed after each analysis that reports success and once more at the end, and the task's
 * progress jumps straight from 0 to 100 once the loop finishes.
 */
package tasks;

import converter.FileTableManager;
import converter.ImportFileObject;
import converter.ImportOptions;

import util.components.RvProgressBar;

/**
 * Analyzes the import files of the table that have not been processed yet
 *
 */
public class MySurvey_MainTask_Analyze extends RvTask
{
    private FileTableManager m_importFileTable;
    private ImportOptions m_options;

    public MySurvey_MainTask_Analyze(ImportOptions options, FileTableManager importFileTable,
        RvProgressBar mainprogressBar)
    {
        super(mainprogressBar);
        m_options = options;
        m_importFileTable = importFileTable;
    }

    @Override
    public Integer doInBackground()
    {
        int progress = 0;
        // Initialize progress property.
        setProgress(0);
        
        for (int i = 0; i < m_importFileTable.Count(); i++)
        {
            ImportFileObject fileObject = m_importFileTable.getRecord(i);

            // Only records in the undefined state are analyzed, so records already handled are
            // skipped.
            if (fileObject.getProgress() == ImportFileObject.ErrorType.UNDEFINED.getIndex())
            {
                if(fileObject.doAnalyzeImportFile(m_options))
                {
                m_importFileTable.refresh();
                }
            }
        }
        progress = 100 ;
        // Make sure the progress bar is at 100%.
        setProgress(Math.min(progress, 100));

        m_importFileTable.refresh();
        return null;
    }


}
