/*
 * Wraps a JOCL CLBuffer with its Java-side tuple count and its OpenCL-side type and tuple, so host
 * data can be filled and displayed to match the device layout. The constructor checks that both
 * sides describe the same number of bytes per element. The typed write overloads copy a primitive
 * array in from index 0 and then rewind the buffer. The print methods walk the backing NIO buffer
 * from the start and restore its position afterward. Closing releases the OpenCL buffer, so
 * instances fit try-with-resources.
 */
package gpu.computing;

import com.jogamp.opencl.CLBuffer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import util.logging.Rvlog;

public class RvBuffer<T extends Buffer> implements AutoCloseable{

	/**
	 * Caps how many values print output lists before appending " ... "; it is public and
	 * non-final, so changing it affects every instance.
	 */
	public static int MAX_PRINT_ELEMENTS = 200;

	private final Class<T> m_type;
	private final CLBuffer<T> m_buffer;				//java side buffer
	private final int m_iTupleOCL, m_iTupleJava;	//java side buffer = OCL side dimension * tuple
	private final CLType m_typeOCL;					//OCL side info for printing and converting between two side
	public int getTupleOCL(){ return m_iTupleOCL; }
	public int getTupleJava(){ return m_iTupleJava; }
	/**
	 * For CL_STRUCT the Java tuple stands in for the byte count, so the constructor check compares
	 * elementSize*tupleJava against tupleJava*tupleOCL.
	 */
	public int getTypeBytes(){ return (m_typeOCL == CLType.CL_STRUCT)?(m_iTupleJava):(m_typeOCL.getBytes()); }//bytes per OCL side dimension not considering tuple. only CL_STRUCT uses tuple

	/**
	 * Bytes per logical element on the Java side, e.g. a 4-byte element with tupleJava 4 gives 16.
	 */
	public int getElementSize(){ return m_buffer.getElementSize()*m_iTupleJava; }
	public CLBuffer<T> getCLBuffer(){ return m_buffer; }
	public T getBuffer(){ return m_buffer.getBuffer(); }
	public CLType getType(){ return m_typeOCL; }
	public int capacity(){ return getBuffer().capacity(); }
	public long getSize(){ return getCLBuffer().getCLSize(); }
	public void release(){
		m_buffer.release(); 
	}
	public boolean isReleased(){ return m_buffer.isReleased(); }
	@Override
	public String toString(){ return print(CLType.CL_CHAR); }
	
	protected RvBuffer(CLBuffer<T> buffer, int tupleJava, CLType typeOCL, int tupleOCL, Class<T> type){
		m_type = type;
		m_typeOCL = typeOCL;
		m_buffer = buffer;
		m_iTupleOCL = tupleOCL; 
		m_iTupleJava = tupleJava;
		// Both sides must describe the same bytes per element: a 4-byte Java element with
		// tupleJava 4 is 16 bytes, so getTypeBytes()*tupleOCL must also be 16. A mismatch is only
		// logged, and the object is still built.
		if(buffer.getElementSize()*tupleJava != getTypeBytes()*tupleOCL){
			Rvlog.logger.error(String.format("RvBuffer tuple mismatch. Java-side=%dx%d bytes but OCL has %s%d?", buffer.getElementSize(), tupleJava, typeOCL.getName(), tupleOCL*typeOCL.getBytes())); 
		}
	}

	/**
	 * Dispatches on the class stored at construction, not on the runtime buffer; short and long
	 * buffers reach the error branch and get the message back as their text.
	 */
	public String print(CLType typeOCL){
		if(m_type == ByteBuffer.class){
			return print((ByteBuffer)getBuffer(), typeOCL);
		}else if(m_type == IntBuffer.class || m_type == FloatBuffer.class || m_type == DoubleBuffer.class){
			return print();
		}else{
			String str = "Don't know how to display a buffer of type: " + m_type;
			Rvlog.logger.error(str);
			return str;
		}
	}

	private String print(){
		T buff = getBuffer();
		StringBuilder str = new StringBuilder();

		int pos = buff.position();
		// Rewinding makes the dump start at index 0 wherever a caller left the position; the saved
		// position is restored after the loop.
		buff.rewind();
		str.append("RvBuffer of "+m_type+" ("+buff.capacity()+"): [\n");
		while(buff.position() < buff.capacity()){
			if(buff.position() > 0) str.append("\n");
			if(m_type == IntBuffer.class) str.append(((IntBuffer)buff).get());
			else if(m_type == FloatBuffer.class) str.append(((FloatBuffer)buff).get());
			else if(m_type == DoubleBuffer.class) str.append(((DoubleBuffer)buff).get());
			// Checked after appending, so at most MAX_PRINT_ELEMENTS values appear, one per line.
			if(buff.position() >= MAX_PRINT_ELEMENTS){ str.append(" ... "); break; }
		}
		buff.position(pos);
		str.append("]");
		return str.toString();
	}
	
	//Interpret the bytes of a ByteBuffer as the given OCL type for display
	private static String print(ByteBuffer buff, CLType typeOCL){
		StringBuilder str = new StringBuilder();

		int pos = buff.position();
		buff.rewind();
		str.append("RvBuffer<ByteBuffer> as " +typeOCL+ " ("+buff.capacity()+"): [");
		if(typeOCL != CLType.CL_CHAR && typeOCL != CLType.CL_INT && typeOCL != CLType.CL_FLOAT && typeOCL != CLType.CL_DOUBLE){
			String strErr = "Don't know how to interpret a buffer as: " +typeOCL;
			Rvlog.logger.error(strErr);
			return strErr;
		}
		// Only whole values are read: with capacity 10 and a 4-byte type, the values at 0 and 4
		// print and the last 2 bytes are skipped.
		while(buff.position() <= buff.capacity() - typeOCL.getBytes()){
			if(buff.position() > 0) str.append(", ");
			 switch(typeOCL){
			 case CL_CHAR : str.append(buff.get());
				break;
			 case CL_INT : str.append(buff.getInt());
				break;
			 case CL_FLOAT : str.append(buff.getFloat());
				break;
			 case CL_DOUBLE : str.append(buff.getDouble());
			 default:
			 }//end switch

			// Position divided by the type size counts the values printed so far, so the cap is in
			// values, not bytes.
			if(buff.position()/typeOCL.getBytes() >= MAX_PRINT_ELEMENTS){ str.append(" ... "); break; }
		} //end while
		buff.position(pos);
		str.append("]");
		return str.toString();
	}

	@Override
	public void close() throws IOException {
		// Releases only the device-side buffer through JOCL, which also backs release().
		if(m_buffer != null) m_buffer.release();
	}

	public RvBuffer<T> write(byte[] srcBuffer)throws Exception{
		// Checks the runtime buffer type, not m_type. The put starts at 0 and throws
		// BufferOverflowException if the array is longer than the capacity. Bytes past the array's
		// length keep their old contents, and the position ends at 0, ready for transfer.
		if(srcBuffer != null && getBuffer() instanceof ByteBuffer){
			ByteBuffer temp = (ByteBuffer)getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
		}else{ throw new Exception("RvBuffer.write(ByteBuffer) input type mismatch."); }
		return this;
	}
//write(CharBuffer(UTF-16) into ByteBuffer(ASCII) )
	public RvBuffer<T> write(char[] srcBuffer) throws Exception{
		if(srcBuffer != null && getBuffer() instanceof ByteBuffer){
			ByteBuffer temp = (ByteBuffer)getBuffer();
			temp.position(0);
			// Each char is cast to byte, which keeps only its low 8 bits, and copying stops at
			// capacity instead of overflowing.
			for(int i = 0; (i < srcBuffer.length && i < temp.capacity()); ++i){ temp.put((byte)srcBuffer[i]); }
			temp.position(0);
		}else{ throw new Exception("RvBuffer.write(CharBuffer) input type mismatch."); }
		return this;
	}
//write(short[])
	public RvBuffer<T> write(short[] srcBuffer)throws Exception{
		if(srcBuffer != null && getBuffer() instanceof ShortBuffer){
			ShortBuffer temp = (ShortBuffer)getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
		}else{ throw new Exception("RvBuffer.write(ShortBuffer) input type mismatch."); }
		return this;
	}
//write(int[])
	public RvBuffer<T> write(int[] srcBuffer)throws Exception{
		// Same pattern as the byte overload: a null array or another buffer type throws, and a
		// longer array overflows.
		if(srcBuffer != null && getBuffer() instanceof IntBuffer){
			IntBuffer temp = (IntBuffer)getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
		}else{ throw new Exception("RvBuffer.write(IntBuffer) input type mismatch."); }
		return this;
	}
//write(long[])
	public RvBuffer<T> write(long[] srcBuffer)throws Exception{
		if(srcBuffer != null && getBuffer() instanceof LongBuffer){
			LongBuffer temp = (LongBuffer)getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
		}else{ throw new Exception("RvBuffer.write(LongBuffer) input type mismatch."); }
		return this;
	}
//write(float[])
	public RvBuffer<T> write(float[] srcBuffer)throws Exception{
		if(srcBuffer != null && getBuffer() instanceof FloatBuffer){
			FloatBuffer temp = (FloatBuffer)getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
		}else{ throw new Exception("RvBuffer.write(FloatBuffer) input type mismatch."); }
		return this;
	}
//write(double[]) 
	public RvBuffer<T> write(double[] srcBuffer)throws Exception{
		if(srcBuffer != null && getBuffer() instanceof DoubleBuffer){
			DoubleBuffer temp = (DoubleBuffer)getBuffer();
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
		}else{ throw new Exception("RvBuffer.write(DoubleBuffer) input type mismatch."); }
		return this;
	}
}
//end class
