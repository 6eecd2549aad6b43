package resource;

import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Identifies a stream by its source and its key in that source (a path, an image type...). A
 * concrete descriptor describes data held in memory rather than read from a source.
 *
 * @param <K> type of key
 */
public class StreamDescriptor<K> extends Descriptor
{
	@NotNull protected final ISource<K> m_source;
	@NotNull protected final K m_key;
	/** Free text telling what the stream is, for the logs */
	@Nullable protected final String m_description;
	/** The data held in memory, for a concrete descriptor */
	@Nullable protected final Object m_dataConcrete;

	public StreamDescriptor(@NotNull ISource<K> source, @NotNull K key)					{ this(source, key, null); }

	public StreamDescriptor(@NotNull ISource<K> source, @NotNull K key, @Nullable String description)
	{
		this(source, key, description, null);
	}

	protected StreamDescriptor(@NotNull ISource<K> source, @NotNull K key, @Nullable String description, @Nullable Object dataConcrete)
	{
		m_source = Objects.requireNonNull(source, "a stream needs a source");
		m_key = Objects.requireNonNull(key, "a stream needs a key");
		m_description = description;
		m_dataConcrete = dataConcrete;
	}

	/** A descriptor of data held in memory: it is equal only to itself */
	@SuppressWarnings("unchecked")
	static StreamDescriptor<String> concrete(@NotNull Object data)
	{
		return new StreamDescriptor<>(ISource.NULL_SOURCE, "concrete@" + System.identityHashCode(data), null, data);
	}

	@NotNull public K getKey()							{ return m_key; }
	@Override @NotNull public ISource<K> getSource()	{ return m_source; }
	@Override public Class<?> getType()				{ return IStreamSupplier.class; }
	public boolean isConcrete()						{ return m_dataConcrete != null; }

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		StreamDescriptor<?> other = (StreamDescriptor<?>) obj;
		if (isConcrete() || other.isConcrete()) return m_dataConcrete == other.m_dataConcrete;
		return m_source.equals(other.m_source) && m_key.equals(other.m_key);
	}

	@Override
	public int hashCode()								{ return Objects.hash(getClass(), m_source, m_key); }

	@Override
	public String toString()
	{
		return m_source + " : " + m_key + (m_description == null ? "" : " (" + m_description + ")");
	}
}
