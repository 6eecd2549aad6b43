package resource;

import java.nio.file.Path;

import rv3D.NotNull;

/**
 * Identifies a text read from a stream (or held in memory for a concrete descriptor).
 */
public class StringDescriptor extends StreamDescriptor<Path>
{
	protected StringDescriptor(@NotNull ISource<Path> source, @NotNull Path path)
	{
		super(source, path);
	}

	@NotNull public static StringDescriptor create(@NotNull ISource<Path> source, @NotNull Path path)
	{
		return new StringDescriptor(source, path);
	}

	/** The stream that the text is read from */
	@NotNull public StreamDescriptor<Path> getStreamDescriptor()	{ return new StreamDescriptor<>(m_source, m_key); }

	@Override public Class<?> getType()							{ return String.class; }
}
