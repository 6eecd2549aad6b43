/*
 * Lets a StreamTokenizer sit in try-with-resources: close() closes the reader given at
 * construction, since StreamTokenizer has no close of its own.
 */
package util.components.parsing;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/** A StreamTokenizer that closes its reader, for try-with-resources. */
public class TokenizerCloseable extends StreamTokenizer implements Closeable {
	private final Reader m_reader;

	public TokenizerCloseable(Reader reader) {
		super(reader);
		m_reader = reader;
	}

	@Override
	public void close() throws IOException {
		m_reader.close();
	}
}
