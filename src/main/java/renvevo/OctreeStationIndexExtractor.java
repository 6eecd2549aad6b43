/*
 * Loads a point cloud octree from a folder, counts the points of each station id across all its
 * nodes and logs a report. The constructor sets up logging, with a console handler for every level
 * and a file named after the folder for FINE and above, then reads the octree and its max station
 * id. isOk tells whether both succeeded. main then calls work, which runs convert on each node in
 * parallel, merges the per-node counts and fills m_wrongNodes, before summarizeNumPoints reports
 * node sizes. release must run last to close the log handlers.
 */
package renvevo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import util.RvDebug;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;

/**
 * Extracts the station ids from an octree and counts the points of each id.
 *
 */
public class OctreeStationIndexExtractor
{
	private static final String DEFAULT_OCTREE = 
			"\\\\fileserver.example\\BASE\\Technique\\Projets MySurvey\\CUSTOMER\\PLANT AREA MySurvey\\DATA\\SIOC";
	private RvPointCloudOctree m_octree;
	/**
	 * Highest valid station id; ids above it, and id 0, count as wrong points in convert.
	 */
	private short m_maxId;
	// filled from the parallel stream in work(), so it must be thread safe
	private Map<RvPointCloudOctreeNode,Long> m_wrongNodes = new ConcurrentHashMap<>();
	/**
	 * Set by work from the number of walked nodes, and only reported in main.
	 */
	private int m_numNodes;
	private Logger m_logger;
	private Path m_logPath;
	
	public OctreeStationIndexExtractor(Path topFolder)
	{
		Logger rootLogger = Logger.getLogger("");
		// The root handlers are removed so that records from m_logger, which also pass to its
		// parents, are not printed a second time by the default console handler.
		emptyLogger(rootLogger);
		m_logger = Logger.getLogger("OctreeStationIndexExtractor");
		emptyLogger(m_logger);
		
		boolean ok = true;
		if(!topFolder.toFile().isDirectory())
		{
			log(topFolder+" is not a directory.");
			ok=false;
		}

		// build the name of the log file
		String fileName = findName(topFolder);
		Path workingDir = getRunningPath();
		m_logPath = workingDir.resolve(fileName+"_log.txt").toAbsolutePath();
		final ConsoleHandler consoleHandler = new ConsoleHandler();
		consoleHandler.setLevel(Level.FINEST);
		// FINEST is used only by progress; outside the development environment its lines end with
		// a carriage return, so each progress line overwrites the previous one on the console.
		final String rOrN = RvDebug.isDevelopmentEnvironment()?"\n":"\r";
		Formatter formatter = new Formatter() {
			@Override
			public String format(LogRecord record)
			{
				String format=record.getMessage();
				if(record.getLevel()==Level.FINEST)
					format+=rOrN;
				else
					format+="\n";
				// The message is used as a String.format pattern, so callers pass %-style
				// placeholders with the record parameters.
				return String.format(format, record.getParameters());
			}
		};
		consoleHandler.setFormatter(formatter);
		m_logger.addHandler(consoleHandler);
		m_logger.setLevel(Level.FINEST);
		log("starting log to file %s.",m_logPath);
		
		try
		{
			FileHandler fHandler = new FileHandler(m_logPath.toString());
			// Set to FINE so that the FINEST progress lines reach only the console, not the file.
			fHandler.setLevel(Level.FINE);
			formatter = new Formatter() {
				@Override
				public String format(LogRecord record)
				{
					String format=record.getMessage()+"\n";
					return String.format(format, record.getParameters());
				}
			};
			fHandler.setFormatter(formatter);
			m_logger.addHandler(fHandler);
		} catch(SecurityException | IOException e)
		{
			exit("error in OctreeStationIndexExtractor. aborting.");
			exit(Rvlog.toString(e));
		}
		
		if(ok)
		{
			// read the octree
			RvOctreeSerializer<RvPointCloudOctree> serLoad = 
					new RvOctreeSerializer<>(RvPointCloudOctree.class, topFolder);
			RvPointCloudOctree octree = null;
			try
			{
				octree = serLoad.buildOctreeFromFolder();
			} catch( Exception e)
			{
				exit("error reading octree. aborting.");
				exit(Rvlog.toString(e));
			}
			short iMaxStationID = serLoad.m_params.m_iMaxStationID;
			// m_octree stays null when reading failed or the max id is not positive, which makes
			// isOk return false.
			if(octree!=null && iMaxStationID<=0)
			{
				exit("Octree at "+topFolder+" doesn't have a max station id.");
			}
			else
			{
				m_maxId = iMaxStationID;
				m_octree = octree;
			}
		}
	}

	private void emptyLogger(final Logger rootLogger)
	{
		for(Handler h: rootLogger.getHandlers())
		{
			rootLogger.removeHandler(h);
		}
	}

	private Path getRunningPath()
	{
		try
		{
			// Parent of the location the class was loaded from, so the log file is written next to
			// the jar or classes folder.
			return Paths.get(OctreeStationIndexExtractor.class
					.getProtectionDomain()
					.getCodeSource()
					.getLocation()
					.toURI()).getParent();
		} catch (URISyntaxException e)
		{
			return Paths.get(System.getProperty("user.name"));
		}
	}

	/**
	 * Climbs from topFolder past any trailing "DATA", "SIOC" or "OCTREE" names and returns the
	 * first other one; for "C:\proj\DATA\SIOC" the result is "proj".
	 */
	private static String findName(Path topFolder)
	{
		String candidate="";
		while(true)
		{
			candidate = topFolder.getFileName().toString();
			topFolder=topFolder.getParent();
			if("DATA".equals(candidate)||"SIOC".equals(candidate)||candidate.equals("OCTREE"))
				continue;
			return candidate;
		}
	}

	
	/**
	 * Logs at WARNING and returns; it does not stop the program, so callers go on after it.
	 */
	void exit(String msg, Object...params)
	{
		m_logger.log(Level.WARNING,msg,params);
	}
	
	void error(String msg, Object...params)
	{
		m_logger.log(Level.SEVERE,msg,params);
	}
	
	void progress(String msg, Object...params)
	{
		m_logger.log(Level.FINEST,msg,params);
	}
	
	
	void log(String msg, Object...params)
	{
		m_logger.log(Level.INFO,msg,params);
	}
	
	
	public static void main(String...args)
	{
		String pathToOctree = "";
		if(args.length==1)
			pathToOctree = args[0];
		else
			pathToOctree = DEFAULT_OCTREE;

		Path topFolder = Paths.get(pathToOctree);
		// start extraction
		OctreeStationIndexExtractor extractor = new OctreeStationIndexExtractor(topFolder);
		try
		{
			if(extractor.isOk())
			{
				long start = System.currentTimeMillis();
				Map<Integer, Long> work = extractor.work((i, total) -> {
					// Logs every 100th node and the last one; for i=200 and total=800 it prints
					// "25.00% (200/800) done.". Since nodes finish in parallel, the counts may not
					// arrive in order.
					if(i>=total||i%100==0)
					{
						double todo = total;
						extractor.progress("%.2f%% (%d/%d) done.",100*i/todo,i,total);
					}
				});
				extractor.log("categorized all %d points in %s",extractor.getNumPoints(),Rvlog.durationSinceMilli(start));
				extractor.log("found a total of %d source ids",work.size());
				// maybe full points were missed
				int size = work.size();
				short maxId;
				// One id per station from 1 to the max id is expected, so a count that differs
				// from the max means ids were missing or out of range.
				if(size!=(maxId=extractor.m_maxId))
					extractor.log(" >> error : we expected "+maxId);
				if(work.containsKey(0))
					extractor.log(" >> error : id zero is reserved but has "+work.get(0)+" points.");
				
				// Entries are sorted by id so that the report lists them in ascending order.
				work.entrySet().stream()
				.sorted(Comparator.comparing(Map.Entry::getKey))
				.map(OctreeStationIndexExtractor::printEntry)
				.forEach(s->extractor.log(s));
				Map<RvPointCloudOctreeNode, Long> wrongNodes = extractor.m_wrongNodes;
				if(!wrongNodes.isEmpty())
				{
					extractor.log(" >> wrong points are located in "+
							wrongNodes.size()+
							" nodes out of "+
							extractor.m_numNodes);
					// print the node Ids
					String nodes = wrongNodes.entrySet().stream()
					.map(entry->entry.getKey().getNodeStringGlobalId()+":"+entry.getValue())
					.collect(Collectors.joining("\n  ", "nodeid:number of points\n  ", "\nend of wrong nodeIds."));
					extractor.log(nodes);
				}
				long[] summary = extractor.summarizeNumPoints();
				extractor.log("the median number of points in a node is %d",summary[0]);
				extractor.log("the average number of points in a node is %d",summary[1]);
				extractor.log("if we removed the smaller half, the mean would be %d",summary[2]);
				
				extractor.log("operation finished");
			}
			else
			{
				extractor.exit("operation aborted");
			}
		}
		catch(Exception e)
		{
			extractor.exit("error in main, exiting");
			extractor.exit(Rvlog.toString(e));
		}
		extractor.log("everything was logged to %s",extractor.m_logPath.toString());
		extractor.release();
		RvUtilCommandLine.waitForInput(System.in, "press enter to exit...");
	}

	/**
	 * Closing the handlers flushes and releases the log file before the program waits for input.
	 */
	private void release()
	{
		for(Handler h :m_logger.getHandlers())
		{
			m_logger.removeHandler(h);
			h.close();
		}
	}

	private boolean isOk()
	{
		if(m_octree!=null)return true;
		return false;
	}

	private long getNumPoints()
	{
		return m_octree.getRoot().getNbEigenAndDescendantPoints();
	}
	
	private static String printEntry(Map.Entry<Integer, Long> entry)
	{
		return MessageFormat.format(" for ID {0} : {1} points;",entry.getKey(), entry.getValue());
	}
	
	/**
	 * Compute the median number of points in a node and also the average.
	 * @return the median, the average, and the average of the larger half.
	 */
	private long[] summarizeNumPoints()
	{
		// The array size must match the number of nodes that walkDescendants visits, since the
		// lambda writes one slot per node.
		int totalNodes = (int) m_octree.calcNumNodes();
		long[] list = new long[totalNodes];
		AtomicInteger i =new AtomicInteger();
		AtomicLong sum = new AtomicLong(0);
		m_octree.getRoot().walkDescendants(n->{
			long points = ((RvPointCloudOctreeNode)n).getNbEigenPoints();
			list[i.getAndIncrement()]=points;
			sum.addAndGet(points);
			return true;
		});
		Arrays.sort(list);
		// With sorted counts [1,2,10,20]: median is list[2]=10, the average is 33/4 truncated to
		// 8, and the upper half [10,20] averages 15. For an even count the upper middle value is
		// taken.
		return new long[] {
			list[totalNodes/2],
			(long)LongStream.of(list).average().orElse(0),
			(long)LongStream.of(Arrays.copyOfRange(list, totalNodes/2, totalNodes)).average().orElse(0),
		};
	}
	
	/**
	 * Each node becomes its own id-to-count map through convert, and the maps are summed by id.
	 * The same merging lambda serves as accumulator and combiner, so {3:10} merged with {3:5,4:2}
	 * gives {3:15,4:2}.
	 */
	private Map<Integer, Long> work(ProgressWatcher progress)
	{
		int total = (int) m_octree.getRoot().countDescendants();
		List<RvPointCloudOctreeNode> list = new ArrayList<>(total);
		m_octree.getRoot().walkDescendants(n->{list.add((RvPointCloudOctreeNode) n);return true;});
		m_numNodes = list.size();
		AtomicInteger count = new AtomicInteger(0);
		BiConsumer<Map<Integer, Long>,Map<Integer, Long>> combiner=(t,s)->s.forEach((k,v)->t.merge(k, v, (l,r)->l+r));
		Map<Integer, Long> ret = list.parallelStream()
		.map(this::convert)
		.map(m->{
			// The counter is shared by all threads, so done rises by one per finished node
			// whatever the thread.
			int done = count.incrementAndGet();
			progress.accept(done, total);
			return m;
		})
		.collect(HashMap::new,combiner,combiner);
		
		return ret;
	}

	private Map<Integer, Long> convert(RvPointCloudOctreeNode n)
	{
		Map<Integer, Long> ret;
		try
		{
			n.loadNodeEigenPointCloud();
			ret = n.stream(1, false)
			.collect(Collectors.groupingBy(IRvSpatialIndexingRecord::getId, Collectors.counting()));
			// Sums the points whose id is 0 or above m_maxId; a node with any such points is
			// stored with that sum.
			long wrong = ret.entrySet().stream()
			.filter(entry->entry.getKey()>m_maxId||entry.getKey()==0)
			.mapToLong(Map.Entry::getValue)
			.sum();
			if(wrong>0)
			{
				m_wrongNodes.put(n, wrong);
			}
		}
		catch(Exception e)
		{
			log("error reading node "+n.getNodeStringGlobalId());
			error(Rvlog.toString(e));
			// A node that fails to load adds no counts, so the per-id totals can fall short of
			// getNumPoints.
			ret = new HashMap<>();
		}
		finally
		{
			// Unloading every node after it is counted keeps memory from holding all point clouds
			// at once.
			n.unloadNodeEigenPointCloud(true);
		}
		return ret;
	}
}
