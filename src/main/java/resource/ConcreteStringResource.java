/*
 * Holds text supplied directly through its descriptor instead of loaded from a source. The text is
 * set once in the constructor. Loading throws, and flushing does not clear the text. Equality
 * compares text objects by reference.
 */
package resource;

import java.io.IOException;
import java.util.Objects;

import rv3D.NotNull;

import util.logging.Rvlog;

class ConcreteStringResource extends StringResource {
	@NotNull final StringDescriptor m_des;
	public ConcreteStringResource(StringDescriptor desc, ResourceManagerSystem mR) {
		super(mR); m_des = Objects.requireNonNull(desc, "ConcreteStringResource requires a descriptor.");
		// The descriptor's concrete data must be a String, or the cast throws ClassCastException.
		super.setData((String) m_des.m_dataConcrete);
	}
	@Override void releaseDataAndCleanup() {}
	/**
	 * The text is kept after a flush; a reload request only logs a warning.
	 */
	@Override public synchronized void flush(boolean bReload) {
		if (bReload) Rvlog.logger.warn("Cannot reload a concrete resource after flushing it!");
	}
	@Override protected String obtainDataSync() throws IOException { throw new UnsupportedOperationException("Concrete resource should not load its data."); }	
	@Override public BackingDataType getBackingType() { return BackingDataType.RAM; }
	
	@Override protected <R> boolean equalsResource(Resource<R> other) {
		if( other instanceof ConcreteStringResource ) {
			final ConcreteStringResource r = (ConcreteStringResource) other;
			// Uses reference comparison, so equal texts held in different String objects are not
			// equal.
			return 	this.data() == r.data();
		} else return false;
	}
	/**
	 * Counts bytes in the platform default charset, so "é" counts as 2 under UTF-8 but as 1 under
	 * ISO-8859-1.
	 */
	@Override public long sizeInRAM(boolean selfOnly) { return data() != null ? data().getBytes().length : 0; }
	@Override public String toString() {
		return "ConcreteStringResource "	+ super.toString() + 
				(data() != null ? " with text: " + this.data() : " with NO text.");
	}
	/**
	 * Counts UTF-16 char units, not bytes.
	 */
	@Override public int getLength() { return this.data().length(); }
	@Override public boolean exists(boolean bForce) { return false; }

	@Override public StringDescriptor getDescriptor(){ return m_des; }
}
