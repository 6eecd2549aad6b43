package util.indexation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import tuples.Matrices;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 *  Attribute header for records.
 */
@SuppressWarnings("ucd") 
public abstract class RvAttribute {
	
	static final int ENUM_BYTES = 2;
	
	public abstract int write(final DataOutputStream os) throws IOException;

	public AttributeStyle getStyle() { 
		return m_style;
	}
	
	protected AttributeStyle m_style = AttributeStyle.UNDEFINED;

	protected int m_iByteSize = 0;

	public int getByteSize() {
		return m_iByteSize;
	}

	protected String m_sName = "Untitled";
	
	public String getName(){
		return m_sName != null ? m_sName : "Untitled";
	}

	protected RvAttribute(){
	}

	/**
	 * read values using the specified input stream.
	 * @param in the input stream
	 * @throws IOException
	 */
	public RvAttribute(final DataInputStream in) throws IOException {
		// read runs from the superclass constructor. This class's field initializers have already
		// run, but a subclass's have not, and they will overwrite anything read stored in subclass
		// fields.
		read(in);
	}

	/**
	 * read values using the specified input stream.
	 *
	 * @param in the input stream
	 * @throws IOException
	 */
	protected abstract void read(final DataInputStream in) throws IOException;

	/**
	 * read values using the specified input stream as UTF 16.
	 *
	 * @param in the java.io.DataInputStream
	 * @throws IOException
	 */
	@Deprecated
	public static String readStringUTF16(final DataInputStream in) throws IOException {
		// read() returns the length byte unsigned, 0 to 255, matching writeStringUTF16: 200 is
		// written as the byte -56 and read back as 200. At end of stream it returns -1 and the
		// array allocation throws.
		final int stringLen = in.read();
		final char[] label = new char[stringLen];
		for (int c = 0; c < stringLen; c++) {
			// java chars are UTF16, hence the stringLen * 2 bytes written
			label[c] = in.readChar();
		}
		return new String(label);
	}
	
	/**
	 * read a modified UTF-8 string using the specified input stream.
	 * @param in the input stream
	 * @return the string read
	 * @throws IOException
	 */
	public static String readString(final DataInputStream in) throws IOException {
		return in.readUTF();
	}
	
	@Deprecated
	public static int writeStringUTF16(final DataOutputStream out, String str) throws IOException {
		int iLen =  str.length();
		// The length must fit in one unsigned byte, so longer strings are cut to 255 chars.
		if (iLen > 255) {
			iLen = 255;
			str = str.substring(0, iLen);
			Rvlog.logger.error("writeString had to truncate to 255 length! "+str);
		}

		final byte stringLen = (byte) iLen;
		out.write(stringLen);
		out.writeChars(str);
		// One length byte plus two bytes per char: "abc" takes 7 bytes.
		return 1+(iLen*2);
	}
	
	/**
	 * Writes the string in modified UTF-8, optionally preceded by its byte length.
	 * @param out the output stream
	 * @param str the string to write
	 * @param bSizeToo whether the byte length is written first as an int
	 * @return number of bytes of the encoded string
	 * @throws IOException
	 */
	public static int writeString(final DataOutputStream out, final String str, final boolean bSizeToo) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length()*2);
		final DataOutputStream dos  = new DataOutputStream(bos);
		// writeUTF emits its own 2-byte length, so readString reads this back directly when
		// bSizeToo is false. It throws UTFDataFormatException above 65535 encoded bytes.
		dos.writeUTF(str);
		// This includes writeUTF's 2-byte prefix but not the optional int: "abc" returns 5, while
		// 9 bytes are written when bSizeToo is true.
		final int iLength = bos.size();
		if( bSizeToo ) {
			out.writeInt(iLength);
		}
		bos.writeTo(out);
		return iLength;
	}
	
	/**
	 * Write int to output stream using byteSize bytes, nothing is written for a size of 0.
	 * @see #readIntType(DataInputStream)
	 */
	public static int writeIntType(final DataOutputStream os, final long value, final int byteSize) throws IOException
	{
		// The casts keep only the low bytes, written big-endian: 300 with byteSize 1 is written as
		// 44.
		switch(byteSize)
		{
		case 0:
			break;
		case 1:
			os.write((byte) value);
			break;
		case 2: {
			os.writeShort((short) value);
			break;
		}
		case 4:
			os.writeInt((int) value);
			break;
		case 8:
			os.writeLong(value);
			break;
		default:
			throw new IOException("Unsupported bitdepth for writing integer type"+byteSize);
		}
		return byteSize ;
	}
	
	/**
	 * Reads a signed integer of byteSize bytes.
	 * @param buffIn the input stream
	 * @param byteSize byte length of the integer
	 * @return the value read
	 * @throws IOException
	 */
	public static long readIntType(final DataInputStream buffIn, final int byteSize) throws IOException {
		switch	(byteSize)
		{
		case 1:
			// Signed reads sign-extend, so the byte 0xFF reads as -1 here and as 255 in
			// readUIntType.
			return buffIn.readByte() ;
		case 2:
			return buffIn.readShort() ;
		case 4:
			return buffIn.readInt() ;
		case 8:
			return buffIn.readLong();
		default:
			throw new IOException("Unsupported bitdepth for reading SIGNED integer type "+byteSize);
		}
	}
	
	public static long readUIntType(final DataInputStream buffIn, final int byteSize) throws IOException {
		// There is no 8-byte case because an unsigned 64-bit value does not fit in a long.
		switch (byteSize) {
		case 1:
			return buffIn.readByte() & 0xFF; 
		case 2:
			return buffIn.readShort() & 0xFFFF;
		case 4:
			return buffIn.readInt() & 0xFFFFFFFFL;
		default:
			throw new IOException("Unsupported bitdepth for reading UNSIGNED integer type "+byteSize);
		}
	}
	
	public long readIntType(final DataInputStream buffIn) throws IOException {
		return readIntType(buffIn, getByteSize());
	}
	
	public long readUIntType(final DataInputStream buffIn) throws IOException {
		return readUIntType(buffIn, getByteSize());
	}
	
	public int writeIntType(final DataOutputStream os, final long value) throws IOException {
		return writeIntType(os, value, getByteSize());
	}
	
	/**
	 * @param buffIn
	 * @param byteSize byte length for float type
	 * @return the value read
	 * @throws IOException
	 */
	public static double readFloatType(final DataInputStream buffIn, final int byteSize) throws IOException{
		switch (byteSize) {
			case 4:
				return (double) buffIn.readFloat();
			case 8:
				return buffIn.readDouble();
			default:
				throw new IOException("Unsupported bitdepth for reading float type "+byteSize);
		}
	}
	
	public static int writeFloatType(DataOutputStream os, final double value, final int byteSize) throws IOException {
		switch(byteSize)
		{
		case 4:
			// Narrowing to float loses precision, and readFloatType widens it back to double
			// without recovering it.
			os.writeFloat((float)value);
			break;
		case 8:
			os.writeDouble(value);
			break;
		default:
			throw new IOException("Unsupported bitdepth for writing float type"+byteSize);
		}
		return byteSize;
	}
	
	public int writeFloatType(DataOutputStream os, final double value) throws IOException {
		return writeFloatType(os, value, getByteSize());
	}

	/**
	 * Writes the matrix row by row, the identity when mtx is null.
	 * @param os
	 * @param mtx
	 * @return number of written bytes
	 * @throws IOException
	 */
	public static int writeMatrix(final DataOutputStream os, Matrices.Mat4d mtx) throws IOException {
		if( mtx == null ) {
			mtx = RvMatrixTransformation.getIdentity4dByRef();
		}
        for(int i = 0; i < 4; i++) {
        	for (int j = 0; j < 4; j++) {
	        	os.writeDouble(mtx.getElement(i, j));
			}
		}
		// This is 16 doubles of 8 bytes each, written row by row in the order readMatrix reads
		// them.
		return 128;
	}
	
	public static Matrices.Mat4d readMatrix(final DataInputStream dataIn) throws IOException {
		final Matrices.Mat4d mtx = new Matrices.Mat4d();
        for(int i = 0; i < 4; i++) {
        	for (int j = 0; j < 4; j++) {
	        	mtx.setElement(i, j, dataIn.readDouble());
	        }
        }
		return mtx;
	}

}
