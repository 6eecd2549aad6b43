package tags.checks;

import java.util.EventListener;
import java.util.Map;

/** An integrity check of one line (or the header) of an RF file */
public interface IRFIntegrityCheck
{
	public RFTestType getType();

	/** @return true when the checked data is sound */
	public boolean passTest();

	/** @return the actions offered to the user on a failed check, by name */
	public Map<String, EventListener> getActions();

	public int getLineNumber();

	public String getFileName();
}
