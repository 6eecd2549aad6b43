package tags.checks;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Records, for one RF file, the first line where each equipment appears at each station, and
 * creates the checks that find an equipment given again at the same station on a later line.
 */
public class RFDuplicationStatus
{
	private final String m_fileName;
	/** key "station|equipment" to the first line holding it */
	private final Map<String, Integer> m_firstLines = new HashMap<>();

	public RFDuplicationStatus(String fileName)
	{
		m_fileName = fileName;
	}

	/**
	 * Records the line and returns its duplication check. The equipment is the one the line names,
	 * the extra equipment when it names none. Asking again for the same line gives the same result.
	 */
	public IRFIntegrityCheck createCheck(int lineNumber, String stationName, String equipment, String extraEquipment)
	{
		String rfName = equipment != null ? equipment : extraEquipment;
		Integer firstLine = lineNumber;
		if (rfName != null)
		{
			String key = stationName + "|" + rfName;
			firstLine = m_firstLines.putIfAbsent(key, lineNumber);
			if (firstLine == null)
				firstLine = lineNumber;
		}
		return new RFEquipmentDuplicationCheck(m_fileName, lineNumber, firstLine);
	}

	/** Fails when the equipment of the line was already given at the station on an earlier line */
	public static class RFEquipmentDuplicationCheck implements IRFIntegrityCheck
	{
		private final String m_filename;
		private final int m_lineNumber;
		private final int m_firstLineNumber;

		public RFEquipmentDuplicationCheck(String fileName, int lineNumber, int firstLineNumber)
		{
			m_filename = fileName;
			m_lineNumber = lineNumber;
			m_firstLineNumber = firstLineNumber;
		}

		@Override
		public RFTestType getType()
		{
			return RFTestType.EQUIPMENTCHECK_DUPLICATED;
		}

		@Override
		public boolean passTest()
		{
			return m_firstLineNumber == m_lineNumber;
		}

		@Override
		public Map<String, EventListener> getActions()
		{
			return new HashMap<String, EventListener>();
		}

		@Override
		public int getLineNumber()
		{
			return m_lineNumber;
		}

		@Override
		public String getFileName()
		{
			return m_filename;
		}
	}
}
