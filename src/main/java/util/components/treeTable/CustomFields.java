package util.components.treeTable;

import java.awt.Color;
import java.awt.Font;

/**
 * What a {@link RvTreeTableCustomRenderer} applies to one row: filled by setCustomFields, null
 * or default values leave the row as drawn by default.
 */
public class CustomFields
{
	public Font fontToApply = null;
	public Color foregroundColor = null;
	/** loading progress of the row, in percent */
	public int progressVal = 0;
	/** the row shows its progress while it loads */
	public boolean isLoading = false;
}
