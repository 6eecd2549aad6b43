package resource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.gen.StreamUtil;
import util.logging.Rvlog;

/**
 * Resource is an object that can be loaded and can hold data and be asked when need be.
 * 
 * It provides the loading itself to the ResourceManager who is responsible for holding the data and flushing it when need be.<br/>
 * <br/>
 * Resource owners or waiters should be being used instead of objects resource so maintain references to them. A resource can be
 * reloaded and the data that a resource is loaded with can be updated. A waiter will always get notified of these updates and can
 * react when a resource updates its data.
 * 
 */
public abstract class Resource<T>
{
	
	public static enum BackingDataType {FILE, STREAM, IN_JAR_STREAM, ZIP_STREAM, RAM};
	
	@SuppressWarnings("serial")
	static final class RetryException extends Exception
	{
		public RetryException(int numTry, TimeoutException e)
		{
			super(RvUtil.sprintf("%dth try : timeout", numTry), e);
		}
		
		public RetryException(int numTry, ExecutionException e)
		{
			// Keeps the cause of the ExecutionException, not the wrapper.
			super(RvUtil.sprintf("%dth try : exec exception", numTry), e.getCause());
		}
		
		public RetryException(int numTry, Exception e)
		{
			super(RvUtil.sprintf("%dth try : other exception", numTry), e.getCause());
		}
	}
	
	/** how many times to retry a sync load **/
	protected static int RETRIES = 3;
	/** Any references to this object - made sure never to be null **/
	@NotNull private final Set<IOwner<? super T>> m_owners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	/**
	 * Set by loadAsync. Both futures are cleared by setData.
	 */
	private CompletableFuture<T> m_asyncLoading;
	/**
	 * Set by loadNowTry for the caller's thread. Cleared after every attempt and by setData.
	 */
	private CompletableFuture<T> m_syncLoading;
	@NotNull final Class<T> m_encapsulatedType;
	/** Data in this resources. may be reloaded and flushed as needed. **/
	@Nullable private T m_data;
	/** used to recover this resource should it be currently freed in limbo **/
	@Nullable protected WeakReference<T> m_dataGhost;
	/** the last time this resource was needed/tried to load. **/
	protected long m_lastNeeded = 0;
	
	
	private static class ThreadSafeID
	{
		/**
		 * IDs start at 1 and are taken atomically, so concurrent constructions never share one.
		 */
		private static AtomicLong s_idLast = new AtomicLong(1);
		private static long next() { return  s_idLast.getAndIncrement(); }
	}
	/** The unique identifier for this resource.
	 * 
	 * ID are unique to this resource <b>accross</b> all managers */
	private final long m_id = ThreadSafeID.next();
	
	/**
	 * The manager of this resource.
	 */
	@NotNull protected final ResourceManager m_manager;
	
	public ResourceManager getManager() { return m_manager; }
	
	
	/** Resources are not instanciable without type.
	 * Use the class parameter constructor **/
	protected Resource()
	{
		// Always throws, so only the typed constructor can build a resource.
		throw new IllegalArgumentException("resources can't be created with no type. please use a provided subClass");
	}
	
	protected Resource(@NotNull Class<T> typeInternal, @NotNull ResourceManager manager)
	{
		this.m_manager = Objects.requireNonNull(manager);
		this.m_encapsulatedType = Objects.requireNonNull(typeInternal);
		// Start 10 ms in the future so a fresh resource is not treated as expired right away.
		this.m_lastNeeded = System.currentTimeMillis()+10; // bias to be needed in the future for later flush
	}
	
	public abstract Descriptor getDescriptor();
	
	public abstract BackingDataType getBackingType();
	
	public long getID() { return this.m_id; }
	
	/**
	 * a ghost reference isn't empty if the data has been freed but not
	 * cleaned up (or watched)
	 * @return true if there is still an accessible data here (freed or not)
	 */
	protected boolean isFreedButNot()
	{
		// True when the strong data is gone but the weak ghost still reaches it, so recoverData
		// can bring it back.
		return this.data() == null && this.m_dataGhost != null && this.m_dataGhost.get() != null;
	}
	
	protected T data() { return this.m_data; }
	/**
	 * Sets a new datum to this resource and informs all waiters
	 */
	protected void setData(T data)
	{
		// Both futures are cleared first, so isLoading is false once the data is set. A null datum
		// also notifies watchers.
		this.m_asyncLoading = null;
		this.m_syncLoading = null;
		this.m_data = data;
		this.m_dataGhost = data != null ? new WeakReference<>(data) : null;
		this.informWatchers(data);
	}
	
	boolean isTransient() { return false; }
	
	/**
	 * Actually loads data from disk into a fully usable form, ready
	 * to be used by external components
	 * 
	 * @return The loaded data that should be used by components.
	 * @throws IOException If the resource cannot be loaded.
	 */
	protected abstract T obtainDataSync() throws IOException, OutOfMemoryError;
	
	public boolean isInstance(Object o) { return this.m_encapsulatedType.isInstance(o); }
	/**
	 * Exact class match only; a subclass of the encapsulated type gives false, unlike isInstance.
	 */
	public boolean isOfType(Class<?> cls) { if (m_encapsulatedType == cls) return true; else return false; }
	
	/**
	 * 
	 * @return An estimation of the size of the data associated with this resource.
	 * 		This has a runtime of n, where n is the complexity of the resource.
	 * 		It might be used to compute approximate memory usage.
	 * 		-1 Will be returned if unknown.
	 */
	public final long sizeInRAM() { return this.sizeInRAM(true); }
	
	/**
	 * 
	 * @param selfOnly if false, then the size of owned sub-resources is also counted 
	 * @return An estimation of the size of the data associated with this resource.
	 * 		This has a runtime of n, where n is the complexity of the resource.
	 * 		It might be used to compute approximate memory usage.
	 * 		-1 Will be returned if unknown.
	 */
	public abstract long sizeInRAM(boolean selfOnly);
	
	public long sizeAtSource() { return -1; }
	
	@Override
	public final int hashCode() {
		// hashCode uses descriptor and class, so equalsResource must report equal only for
		// resources matching on both.
		return Objects.hash(getDescriptor(), this.getClass()); }
	
	@SuppressWarnings("unchecked")
	@Override
	public final boolean equals(Object obj)
	{
		if (obj instanceof Resource<?>) return this.equalsResource((Resource<?>)obj);
		else return false;
	}
	
	protected abstract <R> boolean equalsResource(Resource<R> other);
	
	@Override
	public String toString()
	{
		return String.format("ID=(%s)%d", this.m_manager, this.getID());
	}
	
	/**
	 * Whether the resource exists at its source
	 * 
	 * @return false if the resource does not exist at its source
	 */
	public final boolean exists() { return this.exists(false); }
	/** @see #exists() */
	public abstract boolean exists(boolean bForce);
	
	/**
	 * A resource is ready if it has no need to load, and all is needed at the moment
	 * is to unwrap it and use it.<br/>
	 * <br />
	 * If a resource is not ready, it might mean to wait, or maybe it means that it can't be loaded and will never be ready.
	 * 
	 * @return false if the resource is not nearly entirely ready to be used.
	 */
	public boolean isReady() { if (this.data() != null) return true; else return false; }
	
	/**
	 * Whether the resource can be accessed in a non-blocking way - it is either ready, loading
	 * or loadable.
	 * 
	 * @return false if the resource cannot be used in a non-blocking way.
	 */
	public final boolean isAvailable(boolean bForce)
	{
		// Ready and loading are checked first; exists may touch the source, especially when
		// forced.
		if (this.isReady()||this.isLoading()||this.exists(bForce)) return true;
		else return false;
	}
	/** @see #isAvailable(boolean) */
	public final boolean isAvailable()
	{
		return this.isAvailable(false);
	}
	/** @see #isAvailable(boolean) */
	public static boolean isAvailable(@Nullable Resource<?> res) { return isAvailable(res, false); }
	/** @see #isAvailable(boolean) */
	public static boolean isAvailable(@Nullable Resource<?> res, boolean bForceExist)
	{
		if (res != null && res.isAvailable(bForceExist)) return true;
		else return false;
	}
	
	/**
	 * A resource that has been needed and is not ready yet should be loading soon
	 * @return true if this resource needs to load
	 */
	public final boolean needsToLoad()
	{
		if (!this.isReady() && !this.isLoading()) return true;
		else return false;
	}
	
	public final boolean canLoad()
	{
		if (this.exists() && !this.isLoading()) return true;
		else return false;
	}
	
	public static <G> boolean canLoad(Resource<G> res)
	{
		if (!RvUtil.isNullOrEmpty(res) && !res.isLoading()) return true;
		else return false;
	}
	
	/**
	 * 
	 * @return the data this resource encapsulates, if it is ready, or null if it isn't loaded yet or can't be.
	 */
	@Nullable public T getIfReady()
	{
		return this.data();
	}
	
	
	public int numOwners() { return this.m_owners.size(); }

	/**
	 * Whether the resource is currently being loaded.
	 * (not equal to !needsToLoad())
	 * @return
	 */
	public final boolean isLoading()
	{
		if (this.getCurrentLoading() != null) return true;
		else return false;
	}
	
	/**
	 * 
	 * @see #loadNow()
	 * @return 
	 */
	@Nullable public T tryToLoadNow()
	{
		try 
		{
			// Any failure flushes, which may start an async reload if an owner still needs data.
			// Cancellation is silent.
			return loadNow();
		}
		catch (CancellationException e) { /* let's not put anything here... */ }
		catch (CompletionException e) { Rvlog.logger.error(Rvlog.toString(e)); }
		catch (Exception e)
		{
			Rvlog.logger.error("Unexpected Error trying to load now : ");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		this.flush();
		return null;
	}
	
	
	/**
	 * Whether the data for this resource is ready.
	 * If not it loads it now, unless it is currently already loading
	 * @return
	 */
	@NotNull public final T loadNow() throws IOException, OutOfMemoryError
	{
		return loadNow(RETRIES);
	}
	
	/**
	 * 
	 * @see #loadNow()
	 * @param iRetries The number of retries this tries to accomplish. -1 is indefinitu RETRIES
	 * @return
	 */
	@NotNull public final T loadNow(int iRetries) throws IOException, OutOfMemoryError
	{
		// A live ghost is reused before exists is asked, so recovered data never touches the
		// source.
		if (this.recoverData())
			return this.data();
		
		if (!this.exists())
			throw new IOException("Cannot load non-existant resource: " + this);
		
		// iRetries 3 gives up to 4 attempts (0 to 3); 0 gives one attempt; -1 loops until success
		// or an uncaught throw.
		for (int iTry=0; iTry <= iRetries || iRetries == -1; iTry++)
		{
			try
			{
				return loadNowTry(iTry);
			}
			catch (OutOfMemoryError e)
			{
				// An out-of-memory error is retried only when retries are positive and the manager
				// could free memory; otherwise it propagates.
				if (iRetries > 0 && m_manager.squeezeMemory())
				{
					Rvlog.logger.warn("got an out of memory error loading " + this.toString() + ". retrying.");
				}
				else
					throw e;
			}
			catch (RetryException e) { }
			finally
			{
				// Runs after every attempt, so a failed attempt never leaves isLoading true.
				m_syncLoading = null;
			}
		}
		
		throw new IOException("retries exceeded for " + this);
	}
	
	@NotNull protected T loadNowTry(int iTry) throws IOException, OutOfMemoryError, RetryException
	{
		CompletableFuture<T> future = null;
		boolean wasLoading = false;
		
		// Check and create under the lock, so only one thread runs obtainDataSync. The others join
		// its future.
		synchronized (this)
		{
			if ((future = this.getCurrentLoading()) != null)
			{
				wasLoading = true;
			}
			else
			{
				m_syncLoading = new CompletableFuture<>();
				future = m_syncLoading;
			}
		}
		
		if (wasLoading)
			return future.join();
				
		// Runs outside the lock, so other threads can join the future meanwhile.
		T dataSync;
		try
		{
			dataSync = obtainDataSync();
		}
		catch (Throwable t)
		{
			future.completeExceptionally(t);
			throw t;
		}
		
		if (dataSync == null)
		{
			// A null result clears the data and fails waiters with IOException.
			this.setData(null);
			IOException nullData = new IOException("loading returned null data for " + this);
			future.completeExceptionally(nullData);
			throw nullData;
		}
		else
		{
			this.setData(dataSync);
			future.complete(this.data());
			if (iTry > 0)
				Rvlog.logger.warn(RvUtil.sprintf("resource loaded after %d tries: %s", iTry, this.toString()));
		}
		
		
		return this.m_data;
	}
	
	/**
	 * if the data is being loaded, this will block until then
	 * @return null if there was no loading to wait for, otherwise
	 * the retrieved data (which might be null)
	 */
	protected T waitForCurrentLoad()
	{
		CompletableFuture<T> loading = this.getCurrentLoading();
		if (loading != null)
			return loading.join();
		else 
			return null;
	}
	
	/**
	 * Off the loading executor, an existing async load is preferred over a sync one.
	 */
	protected synchronized CompletableFuture<T> getCurrentLoading()
	{
		/* if we're on a loading thread, we always want to return the internal sync loading
		 * otherwise we might end up waiting for our own future.
		 * 
		 */
		if (ResourceManager.isResourceObtainingExecutor() || m_asyncLoading == null)
			return m_syncLoading;
		else
			return m_asyncLoading;
	}
	
	/**
	 * 
	 * @return false if a data recovery attempt failed
	 */
	private boolean recoverData()
	{
		// Present data counts as recovered. A live ghost is reinstated through setData, which
		// notifies watchers.
		T data = this.data();
		if (data != null) return true;
		
		if (this.m_dataGhost != null)
		{
			T dataGhost = this.m_dataGhost.get();
			if (dataGhost != null)
			{
				Rvlog.logger.debug("Ghost reference was being kept alive by an unowned external ref: " + this.toString());
				this.setData(dataGhost);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Starts asynchronously loading the data if it isn't loading/loaded.
	 * If it is the process is ignored.
	 * 
	 * @return A completableFuture on which waiters can be added. The future can be canceled.
	 */
	@NotNull public final CompletableFuture<T> loadAsync()
	{
		synchronized (this)
		{
			CompletableFuture<T> l = this.getCurrentLoading();
			if (l != null) return l; 
			else
			{
				// The Throwable records the caller's stack so an async failure can be logged with
				// where it was requested.
				m_asyncLoading = this.startAsyncLoading(new Throwable(), ResourceManager.ResourceObtainingExecutor);
				// exceptionally only logs; the returned future still completes exceptionally for
				// its waiters.
				m_asyncLoading.exceptionally(this::logAsyncException);
				return m_asyncLoading;
			}
		}
	}
	
	
	protected CompletableFuture<T> startAsyncLoading(Throwable callSite, Executor executor)
	{
		// The loader thread runs loadNow, where getCurrentLoading gives the sync future, so it
		// never joins this future.
		return CompletableFuture.supplyAsync(
				() -> this.wrapCall(callSite, this::loadNow), 
				executor);
	}
	
	private T logAsyncException(Throwable t)
	{
		// supplyAsync wraps thrown exceptions in CompletionException. Only AsyncException causes
		// are logged.
		if (t instanceof CompletionException) t = t.getCause();
		if (t instanceof AsyncException)
		{
			AsyncException asyncException = (AsyncException) t;
			asyncException.log(Rvlog.logger);
		}
		
		return null;
	}
	
	private T wrapCall(Throwable callSite, RvUtil.IOThrowingSupplier<T> to_call)
	{
		// Errors and IOExceptions become unchecked AsyncException with the call site. Runtime
		// exceptions pass unchanged.
		try { return to_call.call(); }
		catch (Error error) { throw new AsyncException(this, callSite, error); }
		catch (IOException e) { throw new AsyncException(this, callSite, e); }
	}
	
	/**
	 * When dataChanges, informs all watchers of it.
	 * 
	 * @param actualData The data that has changed for this data source.
	 */
	protected void informWatchers(T actualData)
	{
		// A copy is iterated so a callback can add or remove owners. A failing watcher does not
		// stop the rest.
		for (IWatcher<T> watcher : getWatchersCopy())
			try
			{
				watcher.onDataChange(actualData, this);
			}
			catch (Throwable t)
			{
				Rvlog.logger.error("Error trying to callback waiter " + watcher.toString());
				Rvlog.logger.error(Rvlog.toString(t));
			}
	}
	
	private List<IWatcher<T>> getWatchersCopy()
	{
		return watcherStream().collect(Collectors.toList());
	}

	@SuppressWarnings("unchecked")
	private Stream<IWatcher<T>> watcherStream()
	{
		// Only owners that also implement IWatcher are notified.
		return StreamUtil.filterConvert(m_owners.stream(), (Class<IWatcher<T>>) (Class<?>) IWatcher.class);
	}

	/**
	 * 
	 * @return true if the owners want us to keep loaded.
	 */
	public boolean isDataNeeded()
	{
		AtomicBoolean stillNeeded = new AtomicBoolean(false);
		
		// Every owner is asked, with no early stop. Owners that no longer need data are dropped
		// only if freeWhenExpired says so.
		m_owners.removeIf(owner -> {
			if (owner.stillNeedsData(this))
			{
				stillNeeded.compareAndSet(false, true);
				return false;
			}
			
			return owner.freeWhenExpired();
		});
		
		return stillNeeded.get();
	}
	
	/**
	 * @return True if any owners are present
	 */
	boolean hasOwners()
	{
		return !this.m_owners.isEmpty();
	}
	
	
	boolean hasOwner(IOwner<? super T> owner) { return this.m_owners.contains(owner); }
	
	/**
	 * Tries to remove the owner from the list of external references
	 * 
	 * @param owner The owner to remove
	 */
	public void freeFrom(@Nullable IOwner<? super T> owner)
	{
		if (owner != null) 
		{
			this.m_owners.remove(owner);
		}
	}
	
	/**
	 * Adds a new owner to this resource (waiters also require owners).
	 * 
	 * @param owner The owner to add to the list
	 */
	@NotNull public Resource<T> addOwner(@NotNull IOwner<? super T> owner)
	{
		// The need time is refreshed even when the owner is null.
		m_lastNeeded = System.currentTimeMillis();
		
		if (owner == null)
		{
			Rvlog.logger.error("Null owner!");
			return this;
		}
		
		synchronized (this.m_owners)
		{
			this.m_owners.add(owner);
		}
		
		return this;
	}
	
	public Resource<T> addOwner(@NotNull MonoOwner<? super T> owner)
	{
		this.addOwner((IOwner<? super T>)owner);
		// Swap runs after registration, so the owner is already counted when it switches to this
		// resource.
		owner.swap(this);
		return this;
	}
	
	/**
	 * Also add a new watcher to this resource (a resource awaiting update).
	 * Also calls the watcher with the current data if present.
	 * @param watcher The watcher to add to the list of watchers.
	 */
	public Resource<T> addOwner(@NotNull IWatcher<? super T> watcher)
	{
		this.addOwner((IOwner<? super T>)watcher);
		T value = this.getIfReady();
		// Called at once only if data is ready; otherwise the watcher waits for the next setData.
		if (value != null) watcher.onDataChange(value, this);
		return this;
	}
	
	/**
	 * Forces data to be freed and reloaded if needed.
	 */
	public final synchronized void flush()
	{
		this.flush(true);
	}
	
	/**
	 * Abandons all current loading and loading in general.
	 * Won't allow getting the data (after the freeing from memory) unless reloading for
	 * another reason in the future.
	 * 
	 * @param bReloadIfNeeded Whether the resource should reload if needed, now
	 */
	public synchronized void flush(boolean bReloadIfNeeded)
	{
		// Clears the futures without cancelling a running async load. Reloads only when an owner
		// still needs the data.
		this.setData(null);
		
		if (bReloadIfNeeded && this.isDataNeeded())
			loadAsync();
	}
	
	public synchronized void flush(T data)
	{
		// An unfinished async future is cancelled, so its waiters see cancellation before the
		// given data is set.
		if (this.m_asyncLoading != null && !this.m_asyncLoading.isDone())
			this.m_asyncLoading.cancel(true);
		this.setData(data);
	}
	
	
	/**
	 * Explicitly flushes this resource from the manager to force external existance references
	 * to recover it.
	 */
	void releaseDataAndCleanup()
	{
		this.setData(null);
		this.cleanup();
	}
	
	
	/**
	 * called when a flush is actually called because no more external existance references.
	 * This is not called when an owner calls flush on it if the resource is still bound.
	 * Default implementation does nothing.
	 */
	protected void cleanup()
	{
		
	}
	
	@Deprecated
	public void applyOperation(@Nullable CacheOperation cacheMode, @Nullable IOwner<? super T> owner)
	{
		// A null or unlisted mode does nothing.
		if (cacheMode == CacheOperation.FLUSH)
			this.flush(false);
		else if (cacheMode == CacheOperation.RELOAD)
			this.flush(true);
		else if (cacheMode == CacheOperation.FREE)
			this.freeFrom(owner);
		else if (cacheMode == CacheOperation.OWN)
			this.addOwner(owner);
		else if (cacheMode == CacheOperation.PRELOAD)
			this.addOwner(owner).loadAsync();
	}

	
	void cleanupIfOlder(long iExpirationTime, long now)
	{
		// While needed, the timestamp moves to now. Otherwise data is released only if the last
		// need predates iExpirationTime.
		if (this.isDataNeeded())
		{
			this.m_lastNeeded = now;
		}
		else if (m_lastNeeded < iExpirationTime)
		{
			this.releaseDataAndCleanup();
		}
	}
	
	boolean canForget()
	{
		// Forgettable only with no data, no live ghost and no owners, so nothing could still
		// recover it.
		if (!this.isReady() && !this.isFreedButNot() && !this.hasOwners())
			return true;
		else
			return false;
	}
	
	interface IThrowingStreamSupplier
	{
		InputStream get() throws IOException;
	}
	
}
