package cache;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.management.RuntimeErrorException;

import org.apache.logging.log4j.Logger;
import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/** A generic producer of data that a cache stores
 * 
 * This class is the central class for this package.
 * It handles a mapping of keys of type TKey to the data
 * of type TData provided by this source.
 * 
 * To actually implement a new {@link DataSource}, use the {@link #DataSource(CacheManager, Class, Class)} constructor,
 * and implement {@link #exists(Object)}, {@link #loadDataNow_Impl(Object)}, {@link #startLoading_Impl(Object)},
 * {@link #isAsyncFirst()} and {@link #toString(Object)}
 * 
 * The DataSource handles loading of data in a way that is transparent to the user.
 * If multiple places in the user code ask for data while a load is running,
 * only one of them will actually load (using the underlying implementation)
 * and the other ones will wait for the result of that load.
 * 
 * When the source has been used to either load data, or request the data through {@link #getDataOrStartLoading(Object)}
 * it will instantiate a {@link DataHandle}, which is a view into the actual data that this source has loaded.
 * Those handles can be queried for various things, the most likely being {@link DataHandle#getDataIfCached()},{@link DataHandle#getOrLoadData()} and {@link DataHandle#getDataOrStartLoading()}
 * 
 * Sources can estimate the byte-size of the data they return.
 * 
 * DataSource instances don't hold references to handles.
 * 
 * @param <TKey> type of key
 * @param <TData> type of data
 * 
 * @see DataHandle
 * @see CacheManager
 */
public abstract class DataSource<TKey,TData> {
	@NotNull
	private final CacheStore<TKey,TData> m_cacheStore;
	@NotNull
	private final CacheManager m_manager;
	
	/**
	 * Holds the one load this source is running, shared by every caller that arrives while it is
	 * set. cacheData clears it once a result is stored.
	 */
	private CompletableFuture<TData> m_currentLoad;
	
	/**
	 * The wrapped source loads through this one and applies the transform to each result. Its own
	 * cache holds the transformed values.
	 */
	public final <UData> DataSource<TKey, UData> wrapData(Class<UData> newDataClass, BiFunction<TKey,TData,UData> transform) {
		return new WrappedDataSource<>(getManager(), newDataClass,transform);
	}
	
	/**
	 * Keys of the new type are mapped to this source's keys before any lookup or load. The data
	 * class stays the same.
	 */
	public <UKey> DataSource<UKey,TData> wrapKey(Class<UKey> keyClass, Function<UKey,TKey> transform){
		return new WrappedKeySource<>(getManager(), keyClass,m_cacheStore.dataClass(),transform);
	}
	
	/** Source that forwards to this source after transforming the key*/
	private final class WrappedKeySource<UKey> extends DataSource<UKey,TData> {
		private final Function<UKey,TKey> m_transform;
		
		private WrappedKeySource(CacheManager cacheMan, Class<UKey> keyClass, Class<TData> dataClass, Function<UKey,TKey> transform) {
			super(cacheMan, keyClass, dataClass);
			m_transform=transform;
		}
		
		private TKey transformKey(UKey key) {
			return m_transform.apply(key);
		}

		@Override
		public boolean exists(UKey key) { return DataSource.this.exists(transformKey(key)); }

		/**
		 * Returns a handle of this outer source, keyed by the transformed key, so the handle is
		 * attached to the outer source's cache.
		 */
		@Override
		public DataHandle<TData> createHandle(UKey key) { return DataSource.this.createHandle(transformKey(key)); }

		@Override
		public boolean isDataCached(UKey key) { return DataSource.this.isDataCached(transformKey(key)); }

		@Override
		protected TData loadDataNow_Impl(UKey key) throws InterruptedException, ExecutionException, IOException {
			return DataSource.this.loadDataNow_Impl(transformKey(key));
		}

		@Override
		protected CompletableFuture<TData> startLoading_Impl(UKey key) {
			// Goes through the outer source's cache and shared load rather than its raw loader, so
			// already-cached data is reused.
			return DataSource.this.getDataOrStartLoading(transformKey(key));
		}

		@Override
		protected boolean isAsyncFirst() { return DataSource.this.isAsyncFirst(); }

		@Override
		protected boolean hasHandles(UKey key) { return DataSource.this.hasHandles(transformKey(key)); }

		@Override
		protected String toString(UKey key) {
			return "[wrapped]"+DataSource.this.toString(transformKey(key));
		}
	}
	
	/** Source that transforms the data loaded by this source*/
	private final class WrappedDataSource<UData> extends DataSource<TKey,UData> {
		private final BiFunction<TKey,TData,UData> m_transform;
		
		private WrappedDataSource(CacheManager cacheMan, Class<UData> dataClass, BiFunction<TKey,TData,UData> transform) {
			// The key class is the same as this source's, so keys pass through unchanged.
			super(cacheMan, DataSource.this.m_cacheStore.keyClass(), dataClass);
			m_transform=transform;
		}

		@Override
		public boolean exists(TKey key) { return DataSource.this.exists(key); }

		@Override
		protected UData loadDataNow_Impl(TKey key) throws InterruptedException, ExecutionException, IOException {
			// The synchronous path calls the outer loader directly and skips the outer source's
			// cache.
			return m_transform.apply(key, DataSource.this.loadDataNow_Impl(key));
		}

		@Override
		protected CompletableFuture<UData> startLoading_Impl(TKey key) {
			// The transform runs on the manager's loading executor, not on the thread that
			// completes the outer load.
			return DataSource.this.getDataOrStartLoading(key)
					.thenApplyAsync(data->m_transform.apply(key, data), DataSource.this.m_manager.getLoadingExecutor());
		}

		@Override
		protected boolean isAsyncFirst() { return DataSource.this.isAsyncFirst(); }

		@Override
		protected String toString(TKey key) {
			return "[wrapped]"+DataSource.this.toString(key);
		}
	}
	
	public static class MissingDataException extends Exception {
		public MissingDataException(@NotNull String s, @Nullable DataSource<?,?> source, @Nullable Object key) {
			super(String.format("%s, Source='%s', Key='%s'", s, Objects.toString(source), Objects.toString(key)));
		}
		
		public MissingDataException(@Nullable DataSource<?,?> source, @Nullable Object key) {
			this("Missing data", source, key);
		}
		
		public MissingDataException(@NotNull String s, @Nullable StreamSource<?> source, @Nullable Object key) {
			super(String.format("%s, Source='%s', Key='%s'", s, Objects.toString(source), Objects.toString(key)));
		}				
	}
	
	protected CacheManager getManager() {
		return m_manager;
	}
	
	
	@FunctionalInterface
	private interface ThrowingDataTransformer<TKey,TData,UData> {
		public UData apply(TKey key, TData data) throws IOException, InterruptedException, ExecutionException;
	}
	
	public class Handle implements DataHandle<TData> {
		@NotNull
		final TKey m_key;
		
		private Handle(@NotNull TKey key) {
			m_key=Objects.requireNonNull(key);
			
		}		
		
		/**
		 * Compares by identity with the enclosing source, so a wrapped source's handles never
		 * match the source they wrap.
		 */
		public boolean isMine(DataSource<?,?> source) { 
			if(DataSource.this == source){ return true;} else {return false;}
		}

		@Override
		public TData getOrLoadData() throws MissingDataException, InterruptedException, ExecutionException, IOException {
			reattach();
			return DataSource.this.getOrLoadDataNow(m_key,this);
		}
		
		@Override
		public CompletableFuture<TData> getDataOrStartLoading() {
			reattach();
			return DataSource.this.getDataOrStartLoading(m_key);				
		}
		
		@Override
		public TData tryToGetOrLoadData(boolean verbose){
			reattach();
			return DataSource.this.tryToGetOrLoadData(m_key, verbose);
		}

		/**
		 * Runs before every load so that a detached handle is attached again. The result is
		 * ignored by the callers.
		 */
		private boolean reattach() {
			if(getCache(m_key).attachHandle(this) != RvUtil.Result.FAIL) {
				return true;				
			} else {
				return false;
			}			
		}

		@Override
		@Nullable
		public TData getDataIfCached() { 
			return DataSource.this.getDataIfCached(m_key);
		}

		@Override
		public void detach() {
			CacheStore.CachedData<TKey, TData> cache = getCache(m_key);
			if(cache != null) {
				cache.detachHandle(this);
			}
		}

		@Override
		public boolean isDataCached() { return DataSource.this.isDataCached(m_key);}

		@Override
		public boolean exists() { return DataSource.this.exists(m_key); }				
		
		@Override
		public TData cacheData(TData replacement) {
			return DataSource.this.cacheData(m_key, replacement, this);
		}
		
		@Override
		public String toString() {
			return DataSource.this.toString(m_key);
		}
		
		@Override
		public boolean isAttached() {
			return getCache(m_key).hasHandle(this);
		}
	}
	
	
	public static class AsyncException extends RuntimeException {
		private static final long serialVersionUID = 5323222760649590505L;

		
		@NotNull public final Throwable callSite;
		
		@NotNull public final Exception exception;
		
		@NotNull private final String m_desc;
		
		AsyncException(@NotNull String desc,@NotNull Throwable site,@NotNull Exception e) {
			exception=Objects.requireNonNull(e);
			callSite=Objects.requireNonNull(site);
			m_desc = Objects.requireNonNull(desc);
		}
		
		/**
		 * The exception field only holds an Exception, so an Error is carried inside a
		 * RuntimeErrorException.
		 */
		AsyncException(@NotNull String key,@NotNull Throwable site,@NotNull Error e) {
			this(key,site,new RuntimeErrorException(e,e.getMessage()));
		}
		
		public static RuntimeException wrap(@NotNull String desc, Throwable t, @NotNull Throwable callSite) {
			if(t instanceof Error){
				return new AsyncException(desc,callSite,(Error)t);
			}
			if(t instanceof Exception) {
				return new AsyncException(desc,callSite,(Exception)t);
			}
			else {
				// Any Throwable that is neither an Error nor an Exception is kept as the cause of
				// an UnsupportedOperationException.
				return new AsyncException(desc,callSite,new UnsupportedOperationException("unknown type of problem",t));
			}
		}
		
		/**
		 * The call site is passed in so the log can show where the async load was requested, not
		 * just the loader thread.
		 */
		public static <TKey,TData> Supplier<TData> wrap(@NotNull SyncSource<TKey,TData> source, TKey key, Throwable callSite){
			return () -> {
				try {
					return source.loadDataNow_Impl(key);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and yields null instead of failing the future.
					Thread.currentThread().interrupt();
					return null;
				} catch (ExecutionException | IOException e) {
					throw AsyncException.wrap(source.toString()+"had an error loading "+key.toString(),e, callSite);
				}
			};
		}

		public void log(@NotNull Logger logger) {
			// A cancellation is expected, so it is logged at info level without the call-site
			// trace.
			if(isCancellation()) {
				logger.info("loading resource asynchronously was cancelled : {}",m_desc);
			} else { 
				logger.error("Error loading resource asynchronously");
				logger.error(">> {}",m_desc);
				logger.error(">> Error was : {}",exception);
				logger.error("{}",Rvlog.exceptionToString(callSite, ">> Asynchronous call site was :"));
			}
		}

		private boolean isCancellation() {
			// Checks one level of cause, because futures usually wrap a cancellation in another
			// exception.
			if(exception instanceof CancellationException || exception.getCause() instanceof CancellationException) {
				return true;
			}
			return false;
		}
		
		
	}
	
	/** Creates a source for the given data class/key class pair
	 * 
	 * This constructor only creates a new or gets an existing actual cache for the key/value pair
	 * it doesn't really hold on to the source.
	 * 
	 * @param cacheMan cache manager providing the store
	 * @param keyClass key class to use
	 * @param dataClass data class of interest
	 */
	public DataSource(@NotNull CacheManager cacheMan, @NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass){
		m_manager=Objects.requireNonNull(cacheMan);
		// Sources with the same key class and data class get the store the manager already holds
		// for that pair.
		m_cacheStore=m_manager.getOrCreateStore(keyClass,dataClass);
	}
	
	protected TData getOrLoadDataNow(@NotNull TKey key, @Nullable DataHandle<TData> handle) throws MissingDataException, InterruptedException, ExecutionException, IOException{
		// A null in the cache counts as not cached, so it triggers an exists check and a fresh
		// load.
		TData dataCached = getDataIfCached(key);
		
		if(dataCached != null){
			return dataCached;
		} else {
			if(!exists(key)) {
				throw new MissingDataException(this, key);
			} else {				
				return loadDataNow(key,handle);
			}
		}
	}
	
	protected final TData loadDataNow(TKey key,DataHandle<TData> handle) throws InterruptedException, ExecutionException, MissingDataException, IOException {
		CompletableFuture<TData> cf;
		// The check and the claim happen under one lock, so only one caller reaches
		// loadDataNow_Impl. Later callers block on the shared future.
		synchronized (this) {
			// A running load may be for another key, so wait for it to end and then load this key.
			CompletableFuture<TData> running;
			while((running=m_currentLoad) != null) {
				running.exceptionally(t->null).get();
			}
			cf=new CompletableFuture<>();
			m_currentLoad=cf;
		}
		
		// Runs outside the lock.
		TData data;
		try {
			data = loadDataNow_Impl(key);
		} catch (Throwable t) {
			if(m_currentLoad == cf) {
				m_currentLoad=null;
			}
			cf.completeExceptionally(t);
			throw t;
		}
		
		// A load made without a handle still caches its data with a default handle attached.
		if(handle == null) {
			handle = createDefaultHandlePolicy(key);
		}
				
		// The data is cached before the future completes, so waiters that wake up find it in the
		// cache.
		cacheData(key, data, handle);
		cf.complete(data);
		return data;
	}
	
	@NotNull
	public final CompletableFuture<TData> getDataOrStartLoading(@NotNull TKey key) { return getDataOrStartLoading(key,null);}
	
	public TData getOrLoadDataNow(@NotNull TKey key) throws MissingDataException, InterruptedException, ExecutionException, IOException {
		return getOrLoadDataNow(key,null);
	}

	protected final CompletableFuture<TData> getDataOrStartLoading(TKey key,Handle handle){

		TData dataCached = getDataIfCached(key);
		
		if(dataCached != null){
			return CompletableFuture.completedFuture(dataCached);
		} else {
			if(!exists(key)) {				
				// A missing key is reported through a failed future instead of being thrown to the
				// caller.
				return CompletableFuture.failedFuture(new MissingDataException(this,key));
			} else {
				return startLoading(key,handle);
			}			
		}
	}
	
	/** Start loading an element
	 * 
	 * They can return a modified future (with wrapper code. see {@link WrappedDataSource} for an example)
	 * 
	 * @param key
	 * @param handle
	 * @return
	 */
	synchronized CompletableFuture<TData> startLoading(TKey key, @Nullable Handle handle){
		//Start loading if nothing is already being loaded
		if(m_currentLoad == null) {
			CompletableFuture<TData> load=startLoading_Impl(key)
			.thenApply((newData)->{
				// Storing the result also clears m_currentLoad, which lets the next request start
				// a new load.
				cacheData(key, newData, handle);
				return newData;
			});
			m_currentLoad=load;
			// Also clears the slot when the load fails or was already done before the assignment.
			load.whenComplete((newData,t)->{ if(m_currentLoad == load) { m_currentLoad=null; } });
			return load;
		} else if(handle != null) {
			/*if an element is currently being loaded but a new handle has been given,
			 *attach that handle once done*/
			return m_currentLoad.thenApply(newData->{ 
				// A caller that joins a running load still gets its handle attached once the data
				// arrives.
				getCache(key).attachHandle(handle);
				return newData;
			});
		} else {
			return m_currentLoad;
		}
	}
	
	protected abstract CompletableFuture<TData> startLoading_Impl(TKey key);

	protected Handle createDefaultHandlePolicy(@NotNull TKey key) {
		return new Handle(key);
	}
	
	/** true if data has been stored in memory for the given key*/
	public boolean isDataCached(@NotNull TKey key) {return m_cacheStore.hasData(this,key);}
	
	protected boolean hasHandles(@NotNull TKey key) {
		CacheStore.CachedData<TKey, TData> cache = getCache(key);
		if(cache == null) { return false; }
		return cache.hasHandles(); }
	
	/** null if not loaded yet*/
	@Nullable
	public TData getDataIfCached(@NotNull TKey key) {
		return m_cacheStore.getDataIfAvailable(this,key);
	}

	/**@throws IllegalArgumentException if the handle given was obtained through another source*/
	void checkAndThrow(@Nullable DataHandle<TData> handle) {
		// Only this class's own handles are checked. A null handle or another DataHandle type
		// passes.
		if((handle instanceof DataSource.Handle) ? !((Handle)handle).isMine(this) : false){
			throw new IllegalArgumentException("Handle wasn't obtained through this source");
		}		
	}

	/** create a new handle to this source
	 * 
	 * @see #cacheData(Object, Object, DataHandle)
	 * @param key
	 * @return
	 */
	@NotNull
	public DataHandle<TData> createHandle(@NotNull TKey key) {
		Handle handle=new Handle(key);
		// The cache entry is created if needed, so a handle always has an entry to attach to, even
		// before any data exists.
		getOrCreateCache(key).attachHandle(handle);
		return handle;
	}
	
	/** Creates a handle and initializes its data store
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public DataHandle<TData> createHandleAndCache(@NotNull TKey key,@Nullable TData data){
		DataHandle<TData> handle = createHandle(key);
		// The handle is attached before the data is stored, so the entry is never filled without
		// it.
		cacheData(key, data, handle);
		return handle;
	}

	@NotNull
	protected CacheStore.CachedData<TKey, TData> getOrCreateCache(@NotNull TKey key) {
		return m_cacheStore.getOrCreateCache(this, key);
	}
	
	@Nullable
	protected CacheStore.CachedData<TKey, TData> getCache(@NotNull TKey key) {
		return m_cacheStore.getCache(this,key);
	}
	
	/** replace this data handle's content with the given one
	 * 
	 * It stores the given data (possibly null) as the contents of the data stored with the key.
	 * 
	 * @param key
	 * @param data
	 * @param handle handle obtained through this source, or null
	 * @return the data of this source stored now.
	 */
	protected TData cacheData(@NotNull TKey key, @Nullable TData data, @Nullable DataHandle<TData> handle) {								
		// Any store, including one through createHandleAndCache, ends the tracked load.
		m_currentLoad=null;
		// A foreign handle is rejected before anything is written to the store.
		checkAndThrow(handle);
		return m_cacheStore.cacheData(this, key, data, handle);		
	}
	
	/**@return true if data exists for the given key<br>
	 * false if the data doesn't exist in the source<br>
	 * If this method returns true, {@link #getOrLoadDataNow(Object)} is supposed to return non-null.
	 */
	public abstract boolean exists(@Nullable TKey key);
	
	@NotNull
	protected abstract TData loadDataNow_Impl(TKey key) throws InterruptedException, IOException, ExecutionException;
	
	/** @return True when only asynchronous accepted, false when getDataOrstartLoading would be functionally equivalent to getOrLoadHere*/
	protected abstract boolean isAsyncFirst();
	
	@SourceUtil.DataKey
	static record InternalKey(Object master) {
		/**
		 * Each no-argument key wraps a fresh Object. Record equality compares that object, so
		 * every such key is distinct.
		 */
		InternalKey(){this(new Object());}	
	}
		
	public static <TKey,TData> DataSource<TKey, TData> createEmpty(Class<TKey> keyClass, Class<TData> dataClass) {
		return new SyncSource<TKey,TData>(CacheManager.DEFAULT,keyClass,dataClass) {
			@Override
			public boolean exists(@Nullable TKey key) { return false; }
			@Override
			@NotNull
			protected TData loadDataNow_Impl(TKey key) throws InterruptedException, IOException, ExecutionException {
				throw new IllegalAccessError("empty sources can't provide data");
			}
			@Override
			@NotNull
			protected String toString(@NotNull TKey key) {
				return RvUtil.sprintf("non-existing %s for key %s",dataClass.getSimpleName(),key.toString());
			}
		};
	}

	/**@return synchronous and non-existing*/
	protected static DataSource<InternalKey,Object> Null(){ return new ImmediateSource<InternalKey,Object>(CacheManager.DEFAULT,InternalKey.class,Object.class) {
		// exists is false and cacheData throws, so this source can never hold data.
		protected Object loadDataNow_Impl(InternalKey key) throws IOException { return null; }
		public boolean exists(InternalKey key) { return false; }
		@Override
		protected String toString(InternalKey key) {return RvUtil.sprintf("Null datahandle for key %s",key);}
		@Override
		protected Object cacheData(InternalKey key, Object data, DataHandle<Object> handle) {throw new UnsupportedOperationException("a null source doesn't accept data. use DataHandle.Empty or DataSource.RAM instead");}
	};
	}

	/** @return synchronous source whose data exists only once cached*/
	protected static <TData> DataSource<InternalKey,TData> RAM(Class<TData> dataClass){ Class<InternalKey> ikClass=InternalKey.class; return RAM(ikClass,dataClass);}

	private static <TKey,TData> DataSource<TKey, TData> RAM(Class<TKey> ikClass, Class<TData> dataClass) {
		return new ImmediateSource<TKey,TData>(CacheManager.DEFAULT,ikClass,dataClass) {
			protected TData loadDataNow_Impl(TKey key) { return null; }
			// A key exists only after data has been cached for it. The loader returns null and is
			// never used to fill it.
			public boolean exists(TKey key) { return isDataCached(key); }
			@Override
			protected String toString(TKey key) {return RvUtil.sprintf("Null datahandle for key %s",key);}
		};
	}

	@NotNull
	protected abstract String toString(@NotNull TKey key); 
	
	protected final long computeSizeBytes(@NotNull TData data) {
		return dataSize(m_cacheStore.dataClass(),data);
	}
	
	/**
	 * 
	 * @param dataClass
	 * @param wouldBeData
	 * @return
	 * @throws IllegalArgumentException for unknown data types
	 */
	static <UData> long dataSize(@NotNull Class<UData> dataClass, @Nullable UData wouldBeData) {
		// Null data has size 0 for every class.
		if(wouldBeData==null){return 0;}
		// The size is the byte count in the platform default charset. For example, "abc" is 3 in
		// an ASCII-compatible charset.
		if(dataClass == String.class && wouldBeData instanceof String s ) {return ((String)wouldBeData).getBytes().length;}
		else if(dataClass == BufferedImage.class && wouldBeData instanceof BufferedImage i) {return RvUtilImage.computeSizeBytes((BufferedImage)wouldBeData);}
		else if(dataClass == Texture.class && wouldBeData instanceof Texture j3d) {return 1*8;}
		else if(dataClass == byte[].class && wouldBeData instanceof byte[] b) {return ((byte[])wouldBeData).length;}
		else if(dataClass == Double.class && wouldBeData instanceof Double d) {return 1*8;}
		else if(dataClass == Object.class) {return 8;}
		throw new IllegalArgumentException("DataSources of type {0} can't compute their size by default for this value (value given {0})");		
	}

	
	/**When trying to load data from this source, if it fails report it and don't propagate the error
	 * 
	 * Useful to load an optionnal piece of data only if possible(without polluting the logging with exceptions) 
	 * @param key
	 * @param verbose log the error if one is thrown out
	 * @return
	 */
	@Nullable
	public final TData tryToGetOrLoadData(@NotNull TKey key, boolean verbose) {
		try {
			return getOrLoadDataNow(key);
		} catch (MissingDataException|IOException|ExecutionException e) {
			if(verbose) {
				Rvlog.logger.error(Rvlog.exceptionToString(e,"couldn't load "+this.toString()));
			}			
		} catch (InterruptedException e) {
			// Interruption restores the flag and yields null. Unchecked exceptions are not caught
			// and still propagate.
			Thread.currentThread().interrupt();
		}
		return null;		
	}
}
