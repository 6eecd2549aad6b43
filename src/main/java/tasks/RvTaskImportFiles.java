package tasks;

import io.files.RvImportOperation;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import notifications.NotificationsUtil;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.orga.RvMessageManager;

public class RvTaskImportFiles extends RvTask 
{

	/** List of import operations to process */
	private final List<RvImportOperation> m_importers;
	private RvImportOperation m_currentImport;
	public List<RvImportOperation> getImportOperations() {
		return m_importers;
	}
	
	private int m_iCurrentProcessedFile = 0;
	private RvTaskImportUniqueFile m_taskUnit;
	@NotNull
	private final BiConsumer<Float, String> m_updater;
	@NotNull
	private final Runnable m_whenDone;

	public RvTaskImportFiles(
			final List<RvImportOperation> fileObjectList, 
			final Window winParent, 
			@Nullable final BiConsumer<Float, String> updater,
			@Nullable final Runnable whenDone) 
	{
		// A null updater or whenDone becomes a no-op, so neither field is ever null.
		m_updater = updater == null
				? (f,s)->{} // nothing to do - default implementation
				: updater;
		if (fileObjectList != null) {
			m_importers = fileObjectList;
		} else {
			m_importers = new ArrayList<>();
		}
		m_whenDone = whenDone == null
				? RvUtil.DO_NOTHING
				: whenDone;
	}

	@Override
	public Integer doInBackground() {
		m_iCurrentProcessedFile = -1;
		// Only the first non-null file starts here; the rest are chained from finishedFile, so this returns
		// before the imports end. An empty list finishes at once.
		startNextNonNullFile();
		return null;
	}

	/** 
	 * 
	 * @return false if the next file attempt was failed (null, for example)
	 */
	private boolean startNextFile() {
		m_currentImport = m_importers.get(m_iCurrentProcessedFile);
		if (m_currentImport == null) return false;
		m_currentImport.setTask(this);
		m_taskUnit = new RvTaskImportUniqueFile(m_currentImport);
		String sText =("Importing: " + m_currentImport.getFile().getName());
		setText(sText);
		m_taskUnit.setStepToProceedWhenDone(this::finishedFile);
		m_taskUnit.execute();
		return true;
	}
	
	@Override
	public boolean setPercent(Float fPercent) {
		m_updater.accept(fPercent, null);
		return super.setPercent(fPercent);
	}
	
	public void finishedFile() {
		if (m_taskUnit.getHighestLevelGroup() == null)
		{
			addError("Failed to import " + m_currentImport.getFile().getName() + " to a group.");
		}
		// mark the current import as complete.
		m_currentImport.setProgress(100);
		startNextNonNullFile();
	}

	private void startNextNonNullFile() {
		// Null entries are logged and skipped until one starts; when none is left, the list is
		// done and whenDone runs. With entries [a, null, c], finishing a logs index 1 and starts
		// c.
		while (m_iCurrentProcessedFile < m_importers.size()-1) 
		{
			m_iCurrentProcessedFile++;
			if (startNextFile())
			{
				return;
			}
			addError(String.format("Import file index %d is null!", m_iCurrentProcessedFile));
		}
		RvTranslation finished = new RvTranslation("Dialog_Import.ttc.finishedImportFiles", m_importers.size());
		addInfo(finished);
		// the end and what went wrong shown again on the notification itself, every message behind its details
		StringBuilder text = new StringBuilder(finished.toString());
		RvMessageManager messages = getMessages();
		if (messages != null)
			for (NotificationsUtil.MessType type : new NotificationsUtil.MessType[] { NotificationsUtil.MessType.ERROR, NotificationsUtil.MessType.WARN })
				messages.getMessages(type.getKey()).forEach(message -> text.append(System.lineSeparator()).append(message));
		setText(text.toString());
		hover();
		m_whenDone.run();
	}

	/**
	 * Called when a unique file triggers an update to its progress.
	 * @param f
	 * @param s
	 */
	@Override
	public void accept(Float f, String s) {
		// re-broadcast the callback to whoever is listening.
		super.accept(f, s);
		m_updater.accept(f,s);
	}

}
