/*
 * Runs one import operation as a background task that shares the operation's progress bar and
 * notification, and keeps the group its load returns so a caller can read it after the task ends.
 */
package tasks;

import app.deitem.RvDEItemGroup;

import io.files.RvImportOperation;

import java.awt.Color;

import rv3D.NotNull;

import util.logging.Rvlog;

public class RvTaskImportUniqueFile extends RvTask
{
	private RvImportOperation m_importer;
	private RvDEItemGroup m_highestLevelGroup = null;

	public RvDEItemGroup getHighestLevelGroup() { return m_highestLevelGroup; }

	public RvTaskImportUniqueFile(@NotNull RvImportOperation importer)
	{
		super(importer.getProgressBar());
		m_importer = importer;
		setNotif(m_importer.getNotif());
		if (getProgressBar() != null)
		{
			getProgressBar().setForeground(Color.ORANGE);
			getProgressBar().progressBar().setStringPainted(true);
		}
	}

	@Override
	public Integer doInBackground()
	{
		try {
			setPercent(0);
			// If load throws, the percent stays at 0 and the group stays null, which the caller
			// reads as a failed import.
			m_highestLevelGroup = m_importer.load();
			setPercent(100);
		} catch (Exception e) {
			Rvlog.logger.error("Echec de chargement du fichier :" + m_importer.getFile());
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}


}
