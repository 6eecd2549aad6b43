package quantum;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import util.gen.RvBoundingBox;
import util.logging.Rvlog;

/**
 * One line of a tag recognition result file: the tag number, the locator that sees it best and
 * the tag's bounding box in project coordinates.
 * <p>
 * The file is a CSV (comma or semicolon separated) whose lines read
 * {@code tagNumber, bestVisibleLocator, xMin, yMin, zMin, xMax, yMax, zMax}; a first line that
 * does not hold numbers is a header.
 */
public class RvTagRecord
{
	private final String m_tagNumber;
	private final String m_bestVisibleLocator;
	private final RvBoundingBox m_tagBoundingBox;

	public RvTagRecord(String tagNumber, String bestVisibleLocator, RvBoundingBox tagBoundingBox)
	{
		m_tagNumber = tagNumber;
		m_bestVisibleLocator = bestVisibleLocator;
		m_tagBoundingBox = tagBoundingBox;
	}

	public String getTagNumber()
	{
		return m_tagNumber;
	}

	public String getBestVisibleLocator()
	{
		return m_bestVisibleLocator;
	}

	public RvBoundingBox getTagBoundingBox()
	{
		return m_tagBoundingBox;
	}

	/**
	 * Reads every record of the file. A line that cannot be read gives a null record, so the caller
	 * can count them; an unreadable file gives an empty list.
	 */
	public static List<RvTagRecord> parseResultCSV(Path file)
	{
		List<RvTagRecord> records = new ArrayList<>();
		try (BufferedReader br = Files.newBufferedReader(file, StandardCharsets.UTF_8))
		{
			String line;
			boolean first = true;
			while ((line = br.readLine()) != null)
			{
				if (line.isBlank())
					continue;
				RvTagRecord record = parseLine(line);
				// A header line is skipped, not counted
				if (record == null && first)
				{
					first = false;
					continue;
				}
				first = false;
				records.add(record);
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Cannot read tag results " + file + " : " + e.getMessage());
		}
		return records;
	}

	/** The record of one line, null if it does not hold a tag number, a locator and six coordinates */
	private static RvTagRecord parseLine(String line)
	{
		String[] fields = line.split("[,;]");
		if (fields.length < 8 || fields[0].isBlank())
			return null;
		try
		{
			double[] c = new double[6];
			for (int i = 0; i < 6; i++)
				c[i] = Double.parseDouble(fields[2 + i].trim());
			return new RvTagRecord(fields[0].trim(), fields[1].trim(), new RvBoundingBox(c[0], c[1], c[2], c[3], c[4], c[5]));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
