package util.indexation;

import io.files.CloudFileFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.jogamp.java3d.loaders.IncorrectFormatException;

import util.logging.Rvlog;

/**
 * Spatial indexing provider reading records from plain-text files, one record per line.
 */
final class RvAsciiIndexingProvider implements IRvSpatialIndexingProvider {

	private final int m_nbRecordsInFile;
	private final int m_linesToSkip;
	private final File m_fileToRead;
	
	RvAsciiIndexingProvider(final CloudFileFormat format, final File fileToRead) throws IOException {
		// countLines signals failure with -1. Turning that into an IOException means no provider
		// is built with a meaningless size.
		final int nbRecordsInFile = RvPointCloudBaseSupportFields.countLines(fileToRead, format);
		if( nbRecordsInFile == -1 ) {
			throw new IOException("could not determine lines in file : "+fileToRead);
		}
		final int linesToSkip = RvPointCloudBaseSupportFields.linesToSkip(format);
		this.m_nbRecordsInFile = nbRecordsInFile;
		this.m_linesToSkip = linesToSkip;
		this.m_fileToRead = fileToRead;
	}
	
	/** this can return a wrong value if at least one line in ascii file can't be read */
	@Override
	public long size() {
		// This counts every data line, whatever granularity is later passed to stream or iterator.
		return m_nbRecordsInFile - m_linesToSkip;
	}

	@Override
	public String name() {
		return "records in "+this.m_fileToRead;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public boolean canLoad() {
		return true;
	}
	
	@Override
	public CompletableFuture<Boolean> loadData() {
		return CompletableFuture.completedFuture(true);
	}
	
	@Override
	public Stream<IRvSpatialIndexingRecord> stream(final int granularity, final boolean bParallelWhenPossible) {
		AtomicInteger lineNum = new AtomicInteger(0);
		// Only opening the file happens inside this try. Errors from lineToRecord surface later,
		// while the caller consumes the stream.
		try {
			final BufferedReader reader = new BufferedReader(new FileReader(m_fileToRead));
			return reader.lines()
					.skip(m_linesToSkip)
                    .filter(l -> {
                    	return lineNum.incrementAndGet() % granularity == 0;
                    })
					.map(s -> {
						// The stream is sequential and lazy, so lineNum still holds the number of
						// the line being mapped. The flag is true only for the first data line,
						// and so only when granularity is 1.
						return RvPointCloudBaseSupportFields.lineToRecord(s, lineNum.get() == 1);
					});
		} catch( ArrayIndexOutOfBoundsException | FileNotFoundException e) {
			Rvlog.logger.error("error reading PTS line in file : "+m_fileToRead);
			Rvlog.logger.error("at line "+lineNum.get());
			Rvlog.logger.error(Rvlog.toString(e));
		} catch( Exception e ) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return Stream.of();
	}
	

	@Override
	public Iterator<IRvSpatialIndexingRecord> iterator(final int granularity) {
		
		// the header lines are skipped by reading them
		BufferedReader reader = null;
		AtomicInteger lineNumber = new AtomicInteger(); 
		try {
			reader = new BufferedReader(new FileReader(m_fileToRead));
			final BufferedReader fReader = reader;
			// After this loop lineNumber holds m_linesToSkip+1 and is not advanced again. The flag
			// passed to readLine below is therefore true only when there is no header.
			while( lineNumber.getAndIncrement() < m_linesToSkip ) {
				fReader.readLine();
			}
			// One mutable record is refilled by every read. next() returns a copy so that earlier
			// results are not overwritten.
			IRvMutableSpatialIndexingRecord record = new IRvMutableSpatialIndexingRecord.Default();
			return new Iterator<IRvSpatialIndexingRecord>() {
				
				boolean m_hasNext = false;
				
				@Override
				public IRvSpatialIndexingRecord next() {
					if( m_hasNext ) {
						return new IRvSpatialIndexingRecord.Default(record);
					}
					throw new NoSuchElementException("file "+m_fileToRead+" has been exhausted");
				}
				
				@Override
				public boolean hasNext() {
					// Every call consumes a record, and next() does not advance. Callers must call
					// hasNext exactly once before each next().
					try {
						m_hasNext = RvPointCloudBaseSupportFields.readLine(fReader, record, lineNumber.get() == 1);
						// skip granularity-1 lines, stopping when the end of file is reached
						boolean reachedEnd = !m_hasNext;
						for( int i = 1; i < granularity && !reachedEnd; i++ ) { 
							reachedEnd = fReader.readLine() == null;
						}
						// When the granularity skip reaches the end, the record read just before
						// it is still returned, because m_hasNext stays true.
						if( !m_hasNext || reachedEnd ) {
							fReader.close();
						}
					} catch( IncorrectFormatException | IOException | ArrayIndexOutOfBoundsException e ) {
						throw new IndexingException(e.getMessage(), m_fileToRead, lineNumber.get());
					}
					return m_hasNext;
				}
			};
			
		} catch (FileNotFoundException e) {
			Rvlog.logger.error("no such file : "+m_fileToRead);
		} catch( IOException e ) {
			// reader is non-null here because a missing file is caught above. This IOException
			// comes from reading the header lines.
			try {
				reader.close();
			} catch (IOException e1) {}
			Rvlog.logger.error("could not skip "+this.m_linesToSkip+" lines  : "+m_fileToRead);
		}
		return new ArrayList<IRvSpatialIndexingRecord>().iterator();
	}
	
	/**
	 * This is unchecked so it can leave hasNext, which cannot declare IOException.
	 */
	class IndexingException extends RuntimeException {

		/** file and line number around which the error has occurred */
		private File m_fileToRead;
		private int m_lineNumber;

		/**
		 * Construct a {@code IndexingException} with the specified detail
		 * message.
		 *
		 * @param sMessage
		 *            the detail message
		 */
		public IndexingException(String sMessage, final File fileToRead, final int lineNumber) {
			super(sMessage);
			this.m_fileToRead = fileToRead;
			this.m_lineNumber = lineNumber;
		}

		/**
		 * Construct a {@code IndexingException} with the specified cause.
		 *
		 * @param cause
		 *            the exception cause
		 */
		public IndexingException(Exception cause, final File fileToRead, final int lineNumber) {
			super(cause);
			this.m_fileToRead = fileToRead;
			this.m_lineNumber = lineNumber;
		}
	}

}
