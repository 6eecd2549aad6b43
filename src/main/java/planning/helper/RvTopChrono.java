/*
 * Stores a name and two dates as a string and two millisecond longs, in the same order for reading
 * and writing.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import util.logging.Rvlog;

/**
 * Free top chrono: a named time anchor that is not a planning task (anchor type 1 of a scenario).
 */
public class RvTopChrono implements IRvTopChrono
{
	private String m_name = "";
	private Calendar m_startDate = Calendar.getInstance();
	private Calendar m_endDate = Calendar.getInstance();

	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }

	@Override
	public Calendar getStartDate() { return m_startDate; }

	@Override
	public Calendar getEndDate() { return m_endDate; }

	/**
	 * A failing write is only logged, so the stream may hold a partial record.
	 */
	public void writeBinary(DataOutputStream data_out)
	{
		try
		{
			data_out.writeUTF(m_name);
			data_out.writeLong(m_startDate.getTimeInMillis());
			data_out.writeLong(m_endDate.getTimeInMillis());
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	public void readBinary(DataInputStream dis)
	{
		try
		{
			m_name = dis.readUTF();
			// Sets the existing calendars in place, so calendars returned earlier by the getters
			// show the values read; a failure partway leaves the earlier fields changed.
			m_startDate.setTimeInMillis(dis.readLong());
			m_endDate.setTimeInMillis(dis.readLong());
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}
}
