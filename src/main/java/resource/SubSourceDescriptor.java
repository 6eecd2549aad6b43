package resource;

import java.util.Objects;

import rv3D.NotNull;

import util.gen.LongRange;
import util.images.IRvFileExt;

/**
 * Identifies a part of a stream: the bytes of the given range of the key's data.
 *
 * @param <K> type of key
 */
public class SubSourceDescriptor<K> extends StreamDescriptor<K>
{
	@NotNull private final LongRange m_range;
	@NotNull private final IRvFileExt m_extension;

	public SubSourceDescriptor(@NotNull ISource<K> source, @NotNull K key, @NotNull LongRange range, @NotNull IRvFileExt extension)
	{
		super(source, key, "bytes " + range);
		m_range = Objects.requireNonNull(range);
		m_extension = Objects.requireNonNull(extension);
	}

	@NotNull public LongRange getRange()				{ return m_range; }
	@NotNull public IRvFileExt getExtension()			{ return m_extension; }

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && m_range.equals(((SubSourceDescriptor<?>) obj).m_range);
	}

	@Override
	public int hashCode()								{ return Objects.hash(super.hashCode(), m_range); }
}
