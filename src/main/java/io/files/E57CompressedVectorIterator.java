/*
 * Wraps an E57Reader compressed vector as an Iterator of instance packs. Each next() asks the
 * vector to read into the instancePack given at construction, and hasNext() defers to the vector.
 */
package io.files;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.Iterator;

class E57CompressedVectorIterator implements Iterator<E57Reader.Prototype.InstancePack> {
	final E57Reader.E57CompressedVector vector;
	private final E57Reader.Prototype.InstancePack instancePack;
	
	E57CompressedVectorIterator(E57Reader.E57CompressedVector vector, E57Reader.Prototype.InstancePack instancePack) {
		this.vector = vector;
		this.instancePack = instancePack;
	}
	@Override
	public E57Reader.Prototype.InstancePack next() {
		try {
			return vector.read(instancePack);
		} catch (BufferUnderflowException | IOException e) {
			// A read error is printed with the count of records read so far and turned into null,
			// so callers must test for null rather than catch.
			System.err.println("error reading a pack : "+vector.recordsRead+" (returning null).");
			e.printStackTrace(System.err);
			return null;
		}
	}
	
	@Override
	public boolean hasNext() {
		return vector.hasNext();
	}
	
	/** Removal is not supported.
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
