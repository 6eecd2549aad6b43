package gpu.computing;

/**
 * The OpenCL scalar types that kernels and buffers use: the name as written in a *.cl file and the
 * byte size of one element. CL_STRUCT has no fixed size (the buffer's tuple gives it), CL_VOID none.
 */
public enum CLType {
	CL_VOID("void", 0),
	CL_CHAR("char", 1),
	CL_UCHAR("uchar", 1),
	CL_SHORT("short", 2),
	CL_INT("int", 4),
	CL_LONG("long", 8),
	CL_FLOAT("float", 4),
	CL_DOUBLE("double", 8),
	CL_STRUCT("struct", 0);

	private final String m_name;
	private final int m_bytes;

	CLType(String name, int bytes) {
		m_name = name;
		m_bytes = bytes;
	}

	/** The type's name in OpenCL C source. */
	public String getName() { return m_name; }

	/** Bytes of one element of this type. */
	public int getBytes() { return m_bytes; }
}
