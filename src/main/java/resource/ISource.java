/*
 * Creates a stream resource for a key within a given manager; the built-in null source answers
 * every request with a NullStreamResource.
 */
package resource;

import java.nio.file.Path;

import rv3D.NotNull;
import rv3D.Nullable;

@Deprecated
public interface ISource<K> {
	final static ISource<String> NULL_SOURCE = CreateNullSource();
	static <T> ISource<T> CreateNullSource() { return (r, key, options) -> new NullStreamResource(r, key, options); }

	StreamResource obtain(@NotNull ResourceManager manager, K key, Object... options);
	
	@Nullable default Path getPath() { return null; }
}
