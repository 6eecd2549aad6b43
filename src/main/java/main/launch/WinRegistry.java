package main.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes string values of the Windows registry through the "reg" command of Windows.
 */
public final class WinRegistry
{
	private WinRegistry()
	{
	}

	/**
	 * @return the value named valueName under the key, null when there is none
	 */
	public static String getValue(String key, String valueName) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder("reg", "query", key, "/v", valueName).redirectErrorStream(true).start();
		String output;
		try (InputStream in = process.getInputStream())
		{
			output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (process.waitFor() != 0)
		{
			return null;
		}
		// a value line reads: "    <name>    REG_SZ    <value>"
		for (String line : output.split("\\R"))
		{
			String trimmed = line.trim();
			int iType = trimmed.indexOf("REG_SZ");
			if (iType > 0 && trimmed.substring(0, iType).trim().equalsIgnoreCase(valueName))
			{
				return trimmed.substring(iType + "REG_SZ".length()).trim();
			}
		}
		return null;
	}

	/** Writes (or replaces) the string value named valueName under the key. */
	public static void overwriteValue(String key, String valueName, String value) throws IOException, InterruptedException
	{
		Process process = new ProcessBuilder("reg", "add", key, "/v", valueName, "/t", "REG_SZ", "/d", value, "/f").redirectErrorStream(true).start();
		process.getInputStream().transferTo(OutputStream.nullOutputStream());
		if (process.waitFor() != 0)
		{
			throw new IOException("reg add failed for " + key + "\\" + valueName);
		}
	}
}
