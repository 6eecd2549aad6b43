/*
 * Holds one file's path with the summary statistics of its per-column and per-row point counts.
 */
package IO;

import java.nio.file.Path;
import java.util.IntSummaryStatistics;

class FileStatistics{
	final Path path;
	final IntSummaryStatistics colStats;
	final IntSummaryStatistics rowStats;

	public FileStatistics(Path path, IntSummaryStatistics colStats, IntSummaryStatistics rowStats)
	{
		this.path = path;
		this.colStats = colStats;
		this.rowStats = rowStats;
	}
}
