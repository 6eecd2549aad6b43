/*
 * Adapters for building data sources on top of stream sources. FileSource opens files by Path, and
 * KeyMappedStreamSource translates keys before delegating to another stream source.
 * DataSourceSyncFromStream and DataSourceASyncFromStream turn a StreamSource into a SyncSource or
 * AsyncSource: they load the key's stream, pass it to a ThrowingStreamReader and close it
 * afterwards. Data flows from the key, through an optional key conversion and the stream source's
 * future InputStream, to the reader's result. DataKey is a marker annotation kept at runtime.
 */
package cache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import rv3D.NotNull;

public class SourceUtil {

    /**
     * Private so the class only serves as a holder for the nested types.
     */
    private SourceUtil()
    {}

    

    /**
     * Synchronous file reader: load opens the stream before returning, so its future is already
     * complete.
     */
    public static class FileSource implements StreamSource<Path>
    {
        @Override
        public boolean isAsync() {
            return false;
        }

        @Override
        public Class<Path> getKeyClass() {
            return Path.class;
        }

        @Override
        public boolean exists(@NotNull Path key) {
            return key.toFile().exists();
        }

        @Override
        public String toString(@NotNull Path key) {
            return "loader for " + key.toString();
        }

        @Override
        public CompletableFuture<InputStream> load(@NotNull Path key) throws DataSource.MissingDataException {
            // A missing file is reported by throwing the checked MissingDataException, while an
            // IOException when opening an existing file becomes a failed future. Callers can
            // therefore tell a missing file from an unreadable one.
            if (!exists(key)) {
                throw new DataSource.MissingDataException("Missing file", this, key);
            }

            try {
                InputStream result = Files.newInputStream(key);
                // The caller owns the opened stream and is responsible for closing it.
                return CompletableFuture.completedFuture(result);
            } catch (IOException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    /**
     * Lets a source keyed by TKeyOrigin be used with TKeyNew keys. Every call converts the key and
     * forwards it unchanged to originSource.
     */
    record KeyMappedStreamSource<TKeyNew, TKeyOrigin>(@NotNull Function<TKeyNew, TKeyOrigin> converter, @NotNull Class<TKeyNew> newKeyClass, @NotNull StreamSource<TKeyOrigin> originSource) implements StreamSource<TKeyNew>
    {
        /**
         * A null part fails when the record is built, not on first use.
         */
        KeyMappedStreamSource{
            Objects.requireNonNull(converter);
            Objects.requireNonNull(newKeyClass);
            Objects.requireNonNull(originSource);
        }

        private TKeyOrigin convertKey(TKeyNew keyNew)
        {
            // A null key fails with NullPointerException before the converter runs; the converted
            // key is passed on without checks.
            return converter.apply(Objects.requireNonNull(keyNew));
        }


        @Override
        public boolean isAsync() {
            // The key mapping adds no work of its own, so async behaviour follows the origin
            // source.
            return originSource.isAsync();
        }

        @Override
        public boolean exists(@NotNull TKeyNew keyNew) {
            return originSource.exists(convertKey(keyNew));
        }

        @Override
        public CompletableFuture<InputStream> load(@NotNull TKeyNew keyNew) throws DataSource.MissingDataException {
            return originSource.load(convertKey(keyNew));
        }

        @Override
        public Class<TKeyNew> getKeyClass() {
            return newKeyClass;
        }


        @Override
        public String toString(@NotNull TKeyNew keyNew) {
            // Describes the converted key, so a FileSource origin yields "loader for" followed by
            // the mapped path.
            return originSource.toString(convertKey(keyNew));
        }

    }

    /** Converts an input stream to data; may throw an IOException. */
    @FunctionalInterface
    interface ThrowingStreamReader<TData>
    {
        /**
         * Passes the stream through unchanged, for callers that want the raw InputStream as their
         * data.
         */
        ThrowingStreamReader<InputStream> identity = stream -> stream;

        TData apply(InputStream stream) throws IOException;
    }

    /** Data source that reads its data synchronously from a synchronous stream source. */
    static final class DataSourceSyncFromStream<TKey, TData> extends SyncSource<TKey, TData>
    {
        @NotNull
        private final StreamSource<TKey> m_streamSource;
        @NotNull
        private final ThrowingStreamReader<TData> m_reader;

        DataSourceSyncFromStream(CacheManager cacheMan, Class<TKey> keyClass, Class<TData> dataClass,
                StreamSource<TKey> streamSource, ThrowingStreamReader<TData> reader) {
            super(cacheMan, keyClass, dataClass);
            m_streamSource = streamSource;
            m_reader = reader;
        }

        @Override
        public boolean exists(TKey key) {
            return m_streamSource.exists(key);
        }

        @Override
        protected String toString(TKey key) {
            return m_streamSource.toString(key);
        }

        @Override
        protected TData loadDataNow_Impl(TKey key) throws InterruptedException, ExecutionException, IOException {
            try {
                CompletableFuture<InputStream> loadResult = m_streamSource.load(key);
                if (!loadResult.isDone()) {
                    throw new ExecutionException(toString(key) + " : Source wasn't synchronous !",
                            new IllegalStateException());
                }
                // exceptionNow gives the original cause, which becomes the cause of the
                // ExecutionException.
                if (loadResult.isCompletedExceptionally()) {
                    throw new ExecutionException(toString(key) + " : Source failed to load!",
                            loadResult.exceptionNow());
                }
                // try-with-resources closes the stream once the reader returns, so the reader must
                // finish reading inside apply.
                try (InputStream result = loadResult.resultNow()) {
                    if (result == null) {
                        throw new ExecutionException(
                                toString(key) + " : Unexpected state - no inputstream and no exception!",
                                new IllegalStateException());
                    }
                    return m_reader.apply(result);
                }
            } catch (DataSource.MissingDataException e) {
                // Data sources are expected to check existence before loading, so a missing key
                // here is treated as a programming error and rethrown unchecked.
                throw new RuntimeException("non-existing data handles should never try to load, are we calling load_Impl instead of getData ?",
                        e);
            }
        }
    }

    /** Data source that reads its data asynchronously from a stream source. */
    static final class DataSourceASyncFromStream<TKey, TData> extends AsyncSource<TKey, TData>
    {
        @NotNull
        private final StreamSource<TKey> m_streamSource;
        @NotNull
        private final ThrowingStreamReader<TData> m_reader;

        DataSourceASyncFromStream(CacheManager cacheMan, Class<TKey> keyClass, Class<TData> dataClass,
                StreamSource<TKey> streamSource, ThrowingStreamReader<TData> reader) {
            super(cacheMan, keyClass, dataClass);
            m_streamSource = Objects.requireNonNull(streamSource);
            m_reader = reader;
        }

        @Override
        public boolean exists(TKey key) {
            return m_streamSource.exists(key);
        }

        @Override
        protected String toString(TKey key) {
            return m_streamSource.toString(key);
        }

        @Override
        protected CompletableFuture<TData> startLoading_Impl(TKey key) {
            // This separate future carries the reader's result, because the load future carries
            // only the stream.
            CompletableFuture<TData> cf = new CompletableFuture<>();
            try {
                // Runs the reader when the stream arrives and closes the stream afterwards. If the
                // load future has already completed, this runs at once on the calling thread.
                m_streamSource.load(key).thenAccept(inputstream -> {
                    try (InputStream stream = inputstream) {
                        cf.complete(m_reader.apply(stream));
                    } catch (IOException e) {
                        // An IOException from the reader fails the result directly with that
                        // exception. A failed load instead reaches the exceptionally handler as
                        // the failure of the thenAccept stage.
                        cf.completeExceptionally(e);
                    }
                }).exceptionally(ex -> {
                    // a failed load or reader must not leave the result pending forever
                    cf.completeExceptionally(ex);
                    return null;
                });
                return cf;
            } catch (DataSource.MissingDataException e) {
                // A missing key thrown synchronously by load becomes a failed future, so callers
                // see all failures through the returned future.
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    /**
     * Runtime retention keeps the marker readable through reflection; it has no elements.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DataKey {}

}
