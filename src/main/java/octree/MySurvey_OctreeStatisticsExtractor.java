/*
 * Builds an octree from a serialized folder and walks every node depth-first. Each node's eigen
 * point count above THRESHOLD is recorded both in a global list and in the list for its depth. It
 * then writes a semicolon-separated report: summary statistics overall and per level, then two
 * 100-bin histograms over the global range. The first histogram sums points per bin and the second
 * counts nodes per bin. generate must run before print, because it creates the per-level lists
 * that print iterates.
 */
package octree;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntFunction;
import java.util.function.LongConsumer;
import java.util.function.ObjLongConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import util.RvUtilFile;
import util.gen.IntRange;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;

public class MySurvey_OctreeStatisticsExtractor
{

	/**
	 * Counts must be strictly above this to be recorded, so nodes with 0 points are absent from
	 * every statistic and histogram.
	 */
	private static final long THRESHOLD = 0L ;
	private Path m_source ;

	public static class Histogram
	{
		private long	m_min	;
		private long	m_max	;
		private int		m_size	;

		/**
		 * m_max is stored as max + 1 so that the largest value maps inside the last bin. For
		 * example, with min 1, max 100 and 100 bins, the value 100 gives t = 99/100 and index 99.
		 * Without the + 1 it would give index 100 and overflow the array.
		 */
		public Histogram(int bins, long max, long min)
		{
			this.m_size = bins ;
			this.m_min = min ;
			this.m_max = max + 1 ;
		}

		public void printHeaders(PrintWriter pw)
		{
			double span = this.m_max - this.m_min ;
			double delta = span / this.m_size ;
			// The index runs from -1 so that the header has one extra leading column, which is
			// then overwritten with "Level". Only the {1} argument, the bin's inclusive upper
			// bound, is printed. For example, with min 1, m_max 101 and 100 bins, delta is 1 and
			// bin 0 prints 1. MessageFormat applies locale grouping, so a bound of 1500 prints as
			// "1,500" or similar.
			IntFunction<String> mapper = i ->
			{
				int start = (int) Math.ceil(m_min + i * delta) ;
				int end = (int) Math.ceil(m_min + delta + i * delta) - 1 ;
				return MessageFormat.format("{1}", start, end) ;
			} ;

			List<String> list = IntStream.range(-1, this.m_size).mapToObj(mapper).collect(Collectors.toList()) ;
			list.set(0, "Level") ;
			pw.println(String.join(";", list)) ;
		}

		public void printPointNumbers(PrintWriter pw, List<Long> data, String title)
		{
			List<String> list = this.print(data, (a, v) -> a.addAndGet(v)) ;
			pw.println(MessageFormat.format("{0};{1}", title, String.join(";", list))) ;
		}

		public void printNodeNumbers(PrintWriter pw, List<Long> data, String title)
		{
			List<String> list = this.print(data, (a, v) -> a.incrementAndGet()) ;
			pw.println(MessageFormat.format("{0};{1}", title, String.join(";", list))) ;
		}

		/**
		 * The bins are AtomicLong because longStreamOf streams the list in parallel. The consumer
		 * passed in decides what each value contributes: printPointNumbers adds the value itself
		 * and printNodeNumbers adds 1. The same min..max bins are used for every level, so the
		 * per-level rows line up under one header.
		 */
		private List<String> print(List<Long> data, ObjLongConsumer<AtomicLong> b)
		{
			AtomicLong[] bins = IntStream.range(0, this.m_size).mapToObj(_i -> new AtomicLong(0)).toArray(i -> new AtomicLong[i]) ;
			double span = this.m_max - this.m_min ;
			LongConsumer add = value ->
			{
				double t = (value - this.m_min) / span ;
				int index = (int) (t * this.m_size) ;
				b.accept(bins[index], value) ;
			} ;
			longStreamOf(data).forEach(add);
			return Stream.of(bins).map(AtomicLong::toString).collect(Collectors.toList()) ;
		}

	}

	private static LongSummaryStatistics doStats(List<Long> data)
	{
		return longStreamOf(data).summaryStatistics() ;
	}
	private static LongStream longStreamOf(List<Long> data)
	{
		return data.parallelStream().mapToLong(Long::longValue) ;
	}
	private final List<List<Long>>	m_nodeLengths		= new ArrayList<>() ;
	/**
	 * These lists are synchronized because nodes are appended during the walk, while this class
	 * reads them with parallel streams.
	 */
	private final List<Long>		m_allNodeLengths	= createSyncList() ;

	MySurvey_OctreeStatisticsExtractor(Path octreeSource)
	{
		// Rejects anything that is not an existing directory with IllegalArgumentException.
		if (!octreeSource.toFile().isDirectory())
		{
			throw new IllegalArgumentException("can only work in folders, got " + octreeSource) ;
		}
		this.m_source = octreeSource ;
	}

	public static void main(String[] args)
	{
	
		String[] sources = new String[] {
		    "D:\\ProjetsMySurvey\\Demo_MySurvey_ImagesRetouchees\\DATA\\SIOC_32",
		    "D:\\ProjetsMySurvey\\Demo_MySurvey_ImagesRetouchees\\DATA\\SIOC_64",
		    "D:\\ProjetsMySurvey\\Demo_MySurvey_ImagesRetouchees\\DATA\\SIOC_128",
		    "D:\\ProjetsMySurvey\\Demo_MySurvey_ImagesRetouchees\\DATA\\SIOC_256",
		    "D:\\ProjetsMySurvey\\Demo_MySurvey_ImagesRetouchees\\DATA\\SIOC_512",
		    "D:\\ProjetsMySurvey\\Demo_MySurvey_ImagesRetouchees\\DATA\\SIOC_1024"
		};
		// Each source writes "<folder>_stats.txt" next to the folder, for example
		// SIOC_32_stats.txt in the same DATA directory. A failure is logged and the loop moves on
		// to the next source.
		Stream.of(sources)
			.map(s -> Paths.get(s))
			.forEach(folder -> 
			{
				try
				{
					Path outputFile = folder.getParent()
							.resolve(folder.getFileName() + "_stats.txt") ;
					MySurvey_OctreeStatisticsExtractor stats = new MySurvey_OctreeStatisticsExtractor(folder) ;
					stats.generate() ;
					stats.print(outputFile) ;
				}
				catch (Exception e)
				{
					Rvlog.logger.error("error in stats creator ") ;
					Rvlog.logger.error(Rvlog.toString(e)) ;
				}
			}) ;

	}

	@SneakyThrows
	private void print(Path output)
	{
		File file = output.toFile() ;
		RvUtilFile.ensurePathToFileExists(file);
		try (PrintWriter pw = new PrintWriter(new FileWriter(file)))
		{
			List<Long> allNodeLengths = this.m_allNodeLengths ;
			LongSummaryStatistics stats = doStats(this.m_allNodeLengths) ;
			// The histogram bounds come from all nodes together, so every level row and the Total
			// row share the same 100 bins.
			Histogram h = new Histogram(100, stats.getMax(), stats.getMin()) ;

			pw.println("Stats totales") ;
			pw.println(stats) ;
			for (int i = 0; i < this.m_nodeLengths.size(); i++)
			{
				List<Long> nodeLengths = this.m_nodeLengths.get(i) ;
				pw.println(MessageFormat.format("Stats niveau {0} : {1}", i, doStats(nodeLengths))) ;
			}
			pw.println() ;
			pw.println("Nombre de points dans les catégories") ;
			h.printHeaders(pw);
			for (int i = 0; i < this.m_nodeLengths.size(); i++)
			{
				List<Long> nodeLengths = this.m_nodeLengths.get(i) ;
				h.printPointNumbers(pw, nodeLengths, "level " + i) ;
			}
			pw.println() ;
			h.printPointNumbers(pw, this.m_allNodeLengths, "Total") ;
			pw.println() ;
			pw.println("Nombre de noeuds dans les catégories") ;
			h.printHeaders(pw);
			for (int i = 0; i < this.m_nodeLengths.size(); i++)
			{
				List<Long> nodeLengths = this.m_nodeLengths.get(i) ;
				h.printNodeNumbers(pw, nodeLengths, "level " + i) ;
			}
			pw.println() ;
			h.printNodeNumbers(pw, this.m_allNodeLengths, "Total") ;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("error in printing statistics for octree") ;
			Rvlog.logger.error(Rvlog.toString(e)) ;
		}
	}

	private void generate()
	{
		RvOctreeSerializer<RvPointCloudOctree> serLoad = new RvOctreeSerializer<>(RvPointCloudOctree.class, this.m_source) ;
		RvPointCloudOctree octree = serLoad.buildOctreeFromFolder() ;
		// Creates one list per depth from 0 to getDepthMax inclusive. treatNode then uses
		// node.getDepth() directly as the index.
		this.m_nodeLengths.addAll(IntStream.range(0, octree.getDepthMax() + 1)
				.mapToObj(this::createSyncList)
				.collect(Collectors.toList())) ;
		octree.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.DEPTH_FIRST, this::treatNode, new IntRange(), false) ;
	}

	/**
	 * Ignores its int so it can serve as the IntFunction in mapToObj above.
	 */
	private List<Long> createSyncList(int i)
	{
		return Collections.synchronizedList(new ArrayList<Long>()) ;
	}
	private List<Long> createSyncList()
	{
		return Collections.synchronizedList(new ArrayList<Long>()) ;
	}

	/**
	 * Records only nodes whose eigen point count exceeds THRESHOLD and always returns true.
	 */
	private boolean treatNode(RvOctreeNode n)
	{
		RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n ;
		long points = node.getNbEigenPoints() ;
		if (points > THRESHOLD)
		{
			this.m_allNodeLengths.add(points) ;
			this.m_nodeLengths.get(node.getDepth()).add(points) ;

		}
		return true ;
	}
}
