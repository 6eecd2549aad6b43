/*
 * Represents an E57 file in the import table, typed E57RGBBW, holding a reader set up at
 * construction and the name of the point prototype to read. Its main work is building a locator
 * name from optional parts: the file name, the prototype's scan name and GUID, and a padded ID.
 * The parts are joined with underscores and then optionally cut at a pattern.
 */
package converter;

import io.LocSourceType;
import io.files.E57Reader;
import io.util.RvUtilFormat;

import java.io.File;

public class ImportFileObjectE57 extends ImportFileObject
{
	private String m_protoName;
	private File m_file = null;
	private E57Reader m_reader = null;
	
	/**
	 * The reader is initialised in the constructor with the header-as-XML flag.
	 */
	public ImportFileObjectE57(FileTableManager importFileTable, File file, String prototypeName, String stationName, int stationID, boolean SaveHeaderasXMLFile)
	{
		super(importFileTable, file, LocSourceType.E57RGBBW, stationName, stationID, -1, "");
		
		m_protoName = prototypeName;
		m_file = file;
		
		m_reader = E57Reader.initReader(m_file, SaveHeaderasXMLFile);
	}
	public E57Reader.PointsPrototype getPointProto()
	{
		return m_reader.getPointsProto(m_protoName);
	}
	
	/**
	 * The scan name and GUID are used only when the extension equals the E57 constant. Unused
	 * parts stay "_" and are cleared, then one leading underscore is stripped. For file "site",
	 * scan "S1" and id 7 with MSID, the result is "site_S1_ID007". A negative direction keeps the
	 * text after the first match, so "site_S1" with pattern "S1" gives "". A positive direction
	 * keeps the text before the match minus one character, giving "site". Zero skips the cut.
	 */
	public String getcomputedLocatorName(int id, boolean includeFileName, boolean includeScanName, boolean includeGuid, boolean includeMSID, int excludeDirection, String exludePattern)
	{
		String fileNamePart = "";
		String scanNamePart = "_";
		String guidPart = "_";
		String idPart = "_";
		
		if (RvUtilFormat.EXT_E57.equals(this.getExtension()))
		{
			E57Reader.PointsPrototype pointProto = this.getPointProto();
			
			if (includeScanName)
				scanNamePart = scanNamePart + pointProto.getScanName();
			
			if (includeGuid)
				guidPart = guidPart + pointProto.getScanGuid();
		}
		
		if (includeFileName)
			fileNamePart = this.getFileName();
		
		if (includeMSID)
			idPart = idPart + getCalculatedID(id);
		
		if (fileNamePart.equals("_"))
			fileNamePart = "";
		
		if (scanNamePart.equals("_"))
			scanNamePart = "";
		
		if (guidPart.equals("_"))
			guidPart = "";
		
		if (idPart.equals("_"))
			idPart = "";
		
		String locname = fileNamePart + scanNamePart + guidPart + idPart;
		
		if (locname.startsWith("_"))
			locname = locname.substring(1);
		
		if (excludeDirection != 0)
		{
			int idx = locname.indexOf(exludePattern);
			if (idx > -1)
			{
				if (excludeDirection < 0)
					locname = locname.substring(idx + exludePattern.length());
				else
					locname = locname.substring(0, Math.max(0, idx - 1));
				
			}
		}
		
		return locname;
	}
	
	/**
	 * Left-pads to at least three digits and prefixes "ID", so 7 gives "ID007" and 1234 gives
	 * "ID1234". The array of null chars becomes zeros through replace.
	 */
	public String getCalculatedID(int id)
	{
        String istr = String.valueOf(id);
        // left-pad with zeros to at least 3 digits
        String tstr = new String(new char[Math.max(0, 3 - istr.length())]);
        String padded = tstr.replace('\0', '0') + istr;
        padded = "ID" + padded;
        		
		return padded;
	}
}
