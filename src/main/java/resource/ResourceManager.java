package resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * Holds the resources by their descriptors, so that one descriptor always gives the same
 * resource, and frees the data of the resources that no owner needed for the expiration time.
 */
public class ResourceManager
{
	/** The threads that load the resources asynchronously */
	private static final class LoaderThread extends Thread
	{
		private static final AtomicInteger s_count = new AtomicInteger();
		LoaderThread(Runnable r)		{ super(r, "resource-loader-" + s_count.incrementAndGet()); setDaemon(true); }
	}

	public static final ExecutorService ResourceObtainingExecutor =
			Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), LoaderThread::new);

	private static final ScheduledExecutorService s_cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "resource-cleaner");
		t.setDaemon(true);
		return t;
	});

	/** The manager of the application's images, textures, texts and streams */
	public static final ResourceManagerSystem DEFAULT = new ResourceManagerSystem("DEFAULT", 30, TimeUnit.SECONDS);
	/** The manager of the OpenCL buffers of the octree nodes: device memory is freed soon after use */
	public static final ResourceManager OPENCL = new ResourceManager("OPENCL", 10, TimeUnit.SECONDS);

	/** true on a thread of {@link #ResourceObtainingExecutor} */
	public static boolean isResourceObtainingExecutor()					{ return Thread.currentThread() instanceof LoaderThread; }

	@NotNull private final String m_name;
	private final long m_expirationMillis;
	/** The resources, by data class, descriptor class and resource class */
	@NotNull private final Map<List<Class<?>>, Map<?, ?>> m_maps = new HashMap<>();
	@Nullable private ScheduledFuture<?> m_cleanup;

	/**
	 * @param expiration how long the data of a resource that no owner needs is kept; 0 keeps it
	 * until memory runs short
	 */
	public ResourceManager(@NotNull String name, long expiration, @NotNull TimeUnit unit)
	{
		m_name = name;
		m_expirationMillis = unit.toMillis(expiration);
		if (m_expirationMillis > 0)
			m_cleanup = s_cleaner.scheduleWithFixedDelay(this::cleanup, m_expirationMillis, m_expirationMillis, TimeUnit.MILLISECONDS);
	}

	/** The map of the resources of those classes, created on first use */
	@SuppressWarnings("unchecked")
	protected <D extends Descriptor, K extends D, R extends Resource<?>> Map<K, R> getMapFor(Class<?> clsData, Class<? extends D> clsDesc, Class<R> clsRes)
	{
		synchronized (m_maps)
		{
			return (Map<K, R>) m_maps.computeIfAbsent(List.of(clsData, clsDesc, clsRes), k -> new HashMap<K, R>());
		}
	}

	/** The resource of the descriptor, created by the factory if there is none */
	protected <D extends Descriptor, R extends Resource<?>> R getOrCreate(@NotNull D desc, Class<?> clsData, Class<R> clsRes, Supplier<R> factory)
	{
		Map<D, R> map = getMapFor(clsData, desc.getClass(), clsRes);
		synchronized (map)
		{
			// not computeIfAbsent: a factory may register other resources in this map (a class's static images)
			R res = map.get(desc);
			if (res == null)
			{
				res = factory.get();
				R prev = map.putIfAbsent(desc, res);
				if (prev != null) res = prev;
			}
			return res;
		}
	}

	/** The OpenCL buffers of an octree node */
	@NotNull public RvOctreeNodeCLResource getOctreeNode(@NotNull RvPointCloudOctreeNode node)
	{
		return getOrCreate(node.getDescriptor(), RvOctreeNodeCLBuffers.class, RvOctreeNodeCLResource.class, () -> new RvOctreeNodeCLResource(node, this));
	}

	/** The resource of the descriptor, null if there is none */
	@Nullable protected <D extends Descriptor, R extends Resource<?>> R getNoCreation(@NotNull D desc, Class<?> clsData, Class<R> clsRes)
	{
		Map<D, R> map = getMapFor(clsData, desc.getClass(), clsRes);
		synchronized (map)
		{
			return map.get(desc);
		}
	}

	/** Every map of this manager */
	private List<Map<?, ?>> maps()
	{
		synchronized (m_maps) { return new ArrayList<>(m_maps.values()); }
	}

	/** Every resource of this manager */
	protected List<Resource<?>> resources()
	{
		List<Resource<?>> list = new ArrayList<>();
		for (Map<?, ?> map : maps())
		{
			synchronized (map) { for (Object r : map.values()) list.add((Resource<?>) r); }
		}
		return list;
	}

	/**
	 * Removes the resource of the descriptor, so that it is created again when next asked.
	 * @return true if there was one
	 */
	public boolean forget(@NotNull Descriptor desc)
	{
		boolean found = false;
		for (Map<?, ?> map : maps())
		{
			synchronized (map) { found |= map.remove(desc) != null; }
		}
		return found;
	}

	/** Frees the data that no owner needs. @return true if any was freed */
	public boolean squeezeMemory()
	{
		boolean freed = false;
		for (Resource<?> res : resources())
		{
			if (res.isReady() && !res.isDataNeeded())
			{
				res.releaseDataAndCleanup();
				freed = true;
			}
		}
		return freed;
	}

	/** Frees the data not needed since the expiration time, and forgets the resources left empty */
	protected void cleanup()
	{
		try
		{
			long now = System.currentTimeMillis();
			for (Map<?, ?> map : maps())
			{
				List<Resource<?>> list;
				synchronized (map) { list = new ArrayList<>((java.util.Collection<Resource<?>>) map.values()); }
				for (Resource<?> res : list)
				{
					res.cleanupIfOlder(now - m_expirationMillis, now);
					if (res.canForget()) synchronized (map) { map.values().remove(res); }
				}
			}
		}
		catch (RuntimeException e)
		{
			Rvlog.logger.error("error cleaning resources of " + this + " : " + Rvlog.toString(e));
		}
	}

	/** Stops the periodic cleanup and frees the data of every resource (end of a batch job) */
	public void deactivate()
	{
		if (m_cleanup != null) m_cleanup.cancel(false);
		m_cleanup = null;
		for (Resource<?> res : resources()) res.releaseDataAndCleanup();
	}

	/** Logs the number of resources of each kind and the memory their data takes */
	public void logSizes()
	{
		Map<String, long[]> sizes = new java.util.TreeMap<>();
		for (Resource<?> res : resources())
		{
			long[] s = sizes.computeIfAbsent(res.getClass().getSimpleName(), k -> new long[3]);
			s[0]++;
			if (res.isReady()) { s[1]++; s[2] += Math.max(0, res.sizeInRAM()); }
		}
		sizes.forEach((cls, s) -> Rvlog.logger.info(String.format("%s %s : %d resources, %d loaded, %d bytes", m_name, cls, s[0], s[1], s[2])));
	}

	@Override public String toString()									{ return m_name; }
}
