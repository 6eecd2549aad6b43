package subscriptions;

import app.deitem.RvDEItemGroup;

import java.io.File;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;

import util.images.IRvFileExt;

/**
 * Result of the export of a group to a file: its state, the file written, the bytes and format
 * kept for a transient group, and the notification that collects the messages of the export.
 */
public class ExportResult
{
	private RvDEItemGroup.SharedStatus m_state = RvDEItemGroup.SharedStatus.NONE;
	private File m_file = null;
	private byte[] m_bytes = null;
	private IRvFileExt m_fileExt = null;
	private String m_internalFormat = null;
	private String m_versionID = null;
	private IRvNotifProgress m_notif = new ConsoleNotification(true);

	/** @return the state set, or ERROR while none is set and the notification holds an error */
	public RvDEItemGroup.SharedStatus getState()
	{
		if (m_state == RvDEItemGroup.SharedStatus.NONE && m_notif != null && m_notif.hasErrors())
			return RvDEItemGroup.SharedStatus.ERROR;
		return m_state;
	}
	public void setState(RvDEItemGroup.SharedStatus state)	{ m_state = state; }

	public File getFile()	{ return m_file; }
	public void setFile(File file)	{ m_file = file; }

	public byte[] getBytes()	{ return m_bytes; }
	public void setBytes(byte[] bytes)	{ m_bytes = bytes; }

	public IRvFileExt getFileExt()	{ return m_fileExt; }
	public void setFileExt(IRvFileExt fileExt)	{ m_fileExt = fileExt; }

	public String getInternalFormat()	{ return m_internalFormat; }
	public void setInternalFormat(String internalFormat)	{ m_internalFormat = internalFormat; }

	public String getVersionID()	{ return m_versionID; }
	public void setVersionID(String versionID)	{ m_versionID = versionID; }

	public IRvNotifProgress getNotif()	{ return m_notif; }
	public void setNotif(IRvNotifProgress notif)	{ m_notif = notif; }

	@Override
	public String toString()
	{
		return " : " + m_state + (m_file != null ? " (" + m_file + ")" : "");
	}
}
