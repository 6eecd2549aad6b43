package resource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import util.images.IRvFileExt;

/**
 * Opens, each time it is asked, a new stream on the data of a stream resource.
 */
public interface IStreamSupplier
{
	/** A new unbuffered stream, which the caller closes */
	InputStream getRaw() throws IOException;

	/** The kind of data of the stream */
	IRvFileExt getExtension();

	/** A new buffered stream, which the caller closes */
	default InputStream get() throws IOException			{ return new BufferedInputStream(getRaw()); }
}
