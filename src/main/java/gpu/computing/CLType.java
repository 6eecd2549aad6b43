package gpu.computing;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * The OpenCL scalar types that kernels and buffers use: the name as written in a *.cl file and the
 * byte size of one element, and the Java buffer class of its elements. CL_STRUCT has no fixed size (the buffer's tuple gives it), CL_VOID none.
 */
public enum CLType {
	CL_VOID("void", 0, null),
	CL_CHAR("char", 1, ByteBuffer.class),
	CL_UCHAR("uchar", 1, ByteBuffer.class),
	CL_SHORT("short", 2, ShortBuffer.class),
	CL_INT("int", 4, IntBuffer.class),
	CL_LONG("long", 8, LongBuffer.class),
	CL_FLOAT("float", 4, FloatBuffer.class),
	CL_DOUBLE("double", 8, DoubleBuffer.class),
	CL_STRUCT("struct", 0, ByteBuffer.class);

	private final String m_name;
	private final int m_bytes;
	private final Class<? extends Buffer> m_bufferClass;

	CLType(String name, int bytes, Class<? extends Buffer> bufferClass) {
		m_name = name;
		m_bytes = bytes;
		m_bufferClass = bufferClass;
	}

	/** The type's name in OpenCL C source. */
	public String getName() { return m_name; }

	/** Bytes of one element of this type. */
	public int getBytes() { return m_bytes; }

	/** The Java buffer class that holds elements of this type, null for void. */
	public Class<? extends Buffer> getBufferClass() { return m_bufferClass; }
}
