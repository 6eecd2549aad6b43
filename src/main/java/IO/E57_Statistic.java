/*
 * Reads each E57 file named on the command line, counts how many points carry each column index
 * and each row index of its default points prototype, and summarizes those per-index counts. The
 * files are processed on a parallel stream, and the results are printed in argument order because
 * collecting an ordered stream keeps encounter order.
 */
package IO;

import io.files.E57Reader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class E57_Statistic
{
	public static void main(String... args)
	{
		String[] in = args;

		Function<String, FileStatistics> func = s-> {

			Path input = Paths.get(s);
			E57Reader reader = E57Reader.initReader(input,false);
			E57Reader.PointsPrototype prototype = reader.getDefaultPointsProto();
			// The arrays are sized from the prototype's grid dimensions. A point whose column or
			// row index lies outside them throws ArrayIndexOutOfBoundsException.
			int[] cols = new int[prototype.getNbCol()];
			int[] rows = new int[prototype.getNbRow()];
			for (E57Reader.Prototype.InstancePack pack : prototype)
			{
				for (int i = 0; i < pack.fullness; i++)
				{
					int col = pack.getValueAt(i, prototype.indexColumn).intValue();
					int row = pack.getValueAt(i, prototype.indexRow).intValue();
					prototype.isGridded();
					cols[col]++;
					rows[row]++;
				}
			}
			// The statistics cover the per-index counts, not the points themselves. For example,
			// cols {3,0,5} gives min 0, max 5, sum 8 and average 2.67.
			IntSummaryStatistics colStats = IntStream.of(cols).summaryStatistics();
			IntSummaryStatistics rowStats = IntStream.of(rows).summaryStatistics();
			return new FileStatistics(input,colStats,rowStats);
		};

		List<FileStatistics> list =  Stream.of(in).parallel().map(func).collect(Collectors.toList());
		for(FileStatistics res : list) {
			System.out.println("for file :" + res.path);
			System.out.println("columns : " + res.colStats);
			System.out.println("rows    : " + res.rowStats);
			System.out.println();
		}
		System.out.println("done");

	}
}
