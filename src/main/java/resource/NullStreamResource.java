/*
 * A stream resource that holds nothing. It yields an empty stream with no extension, reports that
 * it does not exist, counts zero bytes, and is backed by RAM.
 */
package resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import rv3D.NotNull;

import util.images.IRvFileExt;

/**
 * null i.e. pretty much do nothing
 * 
 *
 */
@Deprecated
public class NullStreamResource extends StreamResource
{

	/**
	 * One shared empty array; each getRaw call wraps it in a new stream, so reads never affect one
	 * another.
	 */
	private static final byte[] s_bytes = new byte[0];
	
	/**
	 * All instances share this descriptor, so they share a hashCode, while equality stays
	 * identity-only.
	 */
	protected static final StreamDescriptor<String> NULL_DESC = new StreamDescriptor<String>(ISource.NULL_SOURCE, "THE_NULL_STREAM");
	
	/** arbitrary data that was asked when creating this resource. */
	@NotNull private Object[] m_askedData;

	protected NullStreamResource(ResourceManager manager, Object ... askedData)
	{
		super(manager);
		// The array is kept only so toString can show it.
		m_askedData = askedData;
	}
	
	@Override
	protected IStreamSupplier obtainDataSync()
	{
		return loadNullData();
	}
	
	protected static IStreamSupplier loadNullData()
	{
		return new IStreamSupplier()
		{
			@Override
			public InputStream getRaw() throws IOException { return new ByteArrayInputStream(s_bytes); }
			@Override
			public IRvFileExt getExtension() { return IRvFileExt.NONE; }
		};
	}
	
	@Override
	public boolean exists(boolean bForce) { return false; }
	
	@Override
	protected <G> boolean equalsResource(Resource<G> other)
	{
		if (other == this) return true;
		else return false;
	}
	
	@Override
	public long sizeInRAM(boolean selfOnly) { return 0; }
	
	@Override
	public long sizeAtSource() { return 0; }
	
	@Override
	public String toString() { return "Null stream resource from asked data : " + Arrays.toString(this.m_askedData); }

	@Override
	public BackingDataType getBackingType() { return BackingDataType.RAM; }

	@Override
	public IRvFileExt getExtension() { return IRvFileExt.NONE; }

	@Override
	public String getPathString() { return ""; };

	@Override
	public StreamDescriptor getDescriptor() 
	{
		return NULL_DESC;
	}
}
