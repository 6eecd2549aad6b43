package resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * A resource whose data is a text, read (as UTF-8) from the stream that its descriptor names.
 */
public class StringResource extends Resource<String>
{
	@Nullable private final StringDescriptor m_desc;

	/** For a subclass that keeps its own descriptor and data */
	protected StringResource(@NotNull ResourceManager manager)
	{
		super(String.class, manager);
		m_desc = null;
	}

	protected StringResource(@NotNull StringDescriptor desc, @NotNull ResourceManager manager)
	{
		super(String.class, manager);
		m_desc = desc;
	}

	@Override public StringDescriptor getDescriptor()			{ return m_desc; }

	@NotNull private StreamResource getStream()
	{
		return ((ResourceManagerSystem) m_manager).getStream(getDescriptor().getStreamDescriptor());
	}

	@Override
	protected String obtainDataSync() throws IOException
	{
		try (InputStream in = getStream().loadNow().get())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The number of characters of the text, 0 while it isn't loaded */
	public int getLength()
	{
		String text = getIfReady();
		return text == null ? 0 : text.length();
	}

	@Override public boolean exists(boolean bForce)			{ return getStream().exists(bForce); }
	@Override public BackingDataType getBackingType()			{ return getStream().getBackingType(); }
	@Override public long sizeInRAM(boolean selfOnly)			{ String s = getIfReady(); return s == null ? 0 : 2L * s.length(); }

	@Override
	protected <R> boolean equalsResource(Resource<R> other)
	{
		return other instanceof StringResource s && getClass() == s.getClass() && getDescriptor().equals(s.getDescriptor());
	}

	@Override public String toString()							{ return "StringResource " + super.toString() + " of " + getDescriptor(); }
}
