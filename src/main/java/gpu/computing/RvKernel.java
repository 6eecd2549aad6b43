package gpu.computing;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.os.Platform;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.llb.CL;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import util.logging.Rvlog;

/**
 * Wrapper class for a CLKernel. Also stores information about each kernel argument, makes it convenient to set the arguments using RvBuffers, 
 * prevents setting invalid buffers or CL type, and reads information about the kernel from the *.cl file to handle these argument specifications.
 * Arguments can be put into a queue to avoid setting them manually in certain cases. 
 */

public class RvKernel 
{
        public enum CLScope { GLOBAL, LOCAL, PRIVATE, CONSTANT }; 

	/**
	 * Indexed by CLScope.ordinal(), so the order must match the enum.
	 */
	protected static final String[] CLScopeNames = { "global", "local", "private", "constant" }; 
	
	private String m_name;
        private List<ArgInfo> m_args;
        private CLKernel m_kernel; 
        private boolean [] m_argSet;
        private final CLCommandQueue m_queue;
        private int m_iPrefWorkGroupSizeMultiple = 32;
        /**
         * Both limits hold 32 until detLimits() queries the device.
         */
        private int m_iMaxWorkGroupSize = 32; 
        
    // -------------------------------------------------------------------------------------------------------------------------------
	public final String getName() { return m_name; }
        public final CLKernel getCLKernel() { return m_kernel; }
        public final List<ArgInfo> getArgsInfo() { return m_args; }
        public int size() { return (m_args==null? 0 : m_args.size()); } 
        public int position() { return m_kernel.position(); }
        public int getMaxWorkGroupSize() {return m_iMaxWorkGroupSize; }
        public int getPreferredWorkGroupSizeMultiple() { return m_iPrefWorkGroupSizeMultiple; }
        
    // -------------------------------------------------------------------------------------------------------------------------------
	RvKernel(CLCommandQueue queue)
	{
        // Initializes through release(): empty argument list, null name, flags and kernel.
        this.release(); 
        m_queue = queue; 
	}

        /**
         * Requires parseArgs to have found the kernel, since m_argSet is null before that.
         */
        public boolean ready()
        {
            for (int i=0; i<m_argSet.length; i++)
            {
                if(!m_argSet[i]) return false;
            }
            return true; 
        }
        
        private void setPrefWorkGroupSize(int iPrefWorkGroupSize) 
        {
            if(iPrefWorkGroupSize<=0) m_iPrefWorkGroupSizeMultiple=32;
            m_iPrefWorkGroupSizeMultiple = iPrefWorkGroupSize;
        }
        
	/**
	 * The command queue is kept; only the kernel and the argument state are dropped.
	 */
	public void release()
	{
        // reset the argument state and release the kernel
        m_name = null;
        m_argSet = null;
        m_args = new ArrayList<ArgInfo>();
        if(m_kernel!=null) { m_kernel.release(); m_kernel=null; }
	}

	@Override
	public String toString()
	{
        StringBuilder sOut = new StringBuilder(100);
        sOut.append( new StringBuilder(String.valueOf(m_name)).append("(").toString() ); 
        for (int i=0; i<m_args.size(); i++) 
        {
            sOut.append( m_args.get(i).toString() );
            if(i==m_args.size()-1) {
                sOut.append(")");
            } else {
                sOut.append(", "); 
            }
        }
        return sOut.toString(); 
	}
        
        /**
         * Parse input arguments declared in the kernel file and create matching arguments. 
         * e.g. void gravity(__global const float* inX, __global const float* inY, __global float* accXY) 
         * Spaces and commas must be respected
         * 
         * @param sInput - text part of the kernel referring to kernel arguments
         * @param sName - kernel name
         * @param kernelsToFind - list of kernels build from the cl program
         * @return - false - if no kernel was found, true otherwise
         */
        public boolean parseArgs(String sInput, String sName, Map<String,CLKernel> kernelsToFind)  
        {
            // Splitting on commas means a single argument declaration cannot itself contain a
            // comma.
            String[] args = sInput.split(","); 
            m_name = sName; // kernel name 

            for(int a=0; a<args.length; a++)
            {
                String[] words = args[a].replaceAll("(^\\s+|\\s+$)", "").split("\\s+"); // cut out the empty spaces 
                ArgInfo aInfo = new ArgInfo(); 
                
                // An asterisk glued to the name, as in "*inX", marks the argument as a pointer.
                aInfo.m_name = words[words.length-1]; // the last word is the variable name
                if(aInfo.m_name.contains("*")) {
                    aInfo.m_name = aInfo.m_name.replace("*", "");
                    aInfo.m_isVect = true; 
                }
                
                for(int w=0; w<words.length-1; w++)
                {
                    // All digits in a word become the vector width, e.g. "float4" gives tuple 4
                    // and leaves "float" to match a type.
                    String sTuple = words[w].replaceAll("[^0-9]+", ""); 
                    if(!sTuple.isEmpty()) {
                        aInfo.m_tuple = (short) Integer.parseInt(sTuple); 
                        words[w] = words[w].replaceAll("[0-9]+", ""); 
                    }
                    
                    // search existing supported OpenCL types
                    int iFound=0; 
                    for(CLType type : CLType.values()) {
                        if(words[w].equals(type.getName())) {
                            aInfo.m_type = type;
                            iFound++; 
                            // Skips the struct name so it is not reported as an unknown token.
                            if(type==CLType.CL_STRUCT) w++; // the next word is the struct name so ignore
                            break; 
                        }                                
                    }
                    if(iFound>0) continue;
                    
                    // match various words to scope etc
                    switch(words[w]) {
                        case "__constant": 
                        case "constant": aInfo.m_scope = CLScope.CONSTANT; break;
                        case "__global":
                        case "global": aInfo.m_scope = CLScope.GLOBAL; break;
                        case "__local": 
                        case "local": aInfo.m_scope = CLScope.LOCAL; break;
                        case "__private":
                        case "private": aInfo.m_scope = CLScope.PRIVATE; break;
                        case "const": aInfo.m_isConst = true; break;
                        case "*": aInfo.m_isVect = true; break;
                        default: {
                            // case when the asterisk is at the end of the type or specified at an unexpected position
                            if(words[w].contains("*")) {
                                aInfo.m_isVect = true; 
                                words[w] = words[w].replaceAll("\\*", ""); 
                                // Re-examines the same word with the asterisk removed, so "float*"
                                // is still matched as a type on the next pass.
                                w--; 
                            }
                            else {
                                // Unknown tokens are only logged; the argument is still added with
                                // whatever was parsed so far.
                                if(aInfo.m_type==CLType.CL_VOID)
                                {
                                    String strTemp = String.format("%nRv parseArgs Warning: kernel '%s' argument[%d] unknown token: %s", sName, a, words[w]);
                                    if(aInfo.m_tuple>1) strTemp += (String.format("%d", aInfo.m_tuple)); 
                                    Rvlog.logger.error(strTemp); 
                                }
                                else 
                                    Rvlog.logger.error(String.format("%nError: kernel '%s' argument[%d] unknown token: '%s'", sName, a, words[w])); 
                            }
                            break; 
                        }
                    }
                }
                
                
                m_args.add(aInfo);
            }

            boolean bFound = false; 
            Iterator<Map.Entry<String, CLKernel>> it = kernelsToFind.entrySet().iterator();
            while (it.hasNext()) 
            {
                Map.Entry<String, CLKernel> pair = it.next();
                // The matched entry is removed from the caller's map, so each built kernel is
                // claimed once; the flag array is sized by the built kernel's argument count, not
                // by the parsed one.
                if(pair.getKey().equals(m_name)) {
                    m_kernel = pair.getValue(); 
                    m_argSet = new boolean[m_kernel.numArgs]; 
                    it.remove();
                    bFound = true; 
                    break; 
                }
            }
            // On false the parsed arguments remain, but m_kernel and m_argSet stay null.
            return bFound; 
        }

        class InvalidKernelArgException extends Exception 
        {
            public InvalidKernelArgException(String message) {
                super(message);
            }
        }        
        
        class KernelQueueException extends Exception 
        {
            public KernelQueueException(String message) {
                super(message);
            }
        }       
        
        
        /**
         * The putArg overloads pass index -1, which binds the value at the kernel's current
         * position.
         */
        public RvKernel putArg(short value) throws InvalidKernelArgException {
            return setArg(-1, value);
        }
        
        public RvKernel putArg(int value) throws InvalidKernelArgException {
            return setArg(-1, value);
        }
        
        public RvKernel putArg(long value) throws InvalidKernelArgException {
            return setArg(-1, value);
        }
        
        public RvKernel putArg(float value) throws InvalidKernelArgException {
            return setArg(-1, value);
        }

        public RvKernel putArg(double value) throws InvalidKernelArgException {
            return setArg(-1, value);
        }
        
	public RvKernel putArg(RvBuffer<?> values) throws InvalidKernelArgException 
        {
            return setArg(-1, values);
        }
        
        public RvKernel setArg(int index, short value) throws InvalidKernelArgException 
        {
            // checkArg runs first, so a mismatch throws before the kernel is touched.
            checkArg(index, CLScope.PRIVATE, false, CLType.CL_SHORT, 1, false); 
            if(index<0) m_kernel.putArg(value); 
            else m_kernel.setArg(index, value);  
            return this; 
        }        
        
        public RvKernel setArg(int index, int value) throws InvalidKernelArgException 
        {
            checkArg(index, CLScope.PRIVATE, false, CLType.CL_INT, 1, false); 
            if(index<0) m_kernel.putArg(value); 
            else m_kernel.setArg(index, value);  
            return this; 
        }
        
        public RvKernel setArg(int index, long value) throws InvalidKernelArgException
        {
            checkArg(index, CLScope.PRIVATE, false, CLType.CL_LONG, 1, false); 
            if(index<0) m_kernel.putArg(value); 
            else m_kernel.setArg(index, value);
            return this; 
        }                
        
        public RvKernel setArg(int index, float value) throws InvalidKernelArgException
        {
            checkArg(index, CLScope.PRIVATE, false, CLType.CL_FLOAT, 1, false); 
            if(index<0) m_kernel.putArg(value); 
            else m_kernel.setArg(index, value); 
            return this; 
        }
        
        public RvKernel setArg(int index, double value) throws InvalidKernelArgException
        {
            checkArg(index, CLScope.PRIVATE, false, CLType.CL_DOUBLE, 1, false); 
            if(index<0) m_kernel.putArg(value); 
            else m_kernel.setArg(index, value);  
            return this; 
        }
        
	public <T extends Buffer> RvKernel setArg(int index, RvBuffer<T> buffer) throws InvalidKernelArgException 
	{
            if(buffer==null) throw new InvalidKernelArgException(String.format("null buffer at index %d", position())); 
            T buff = buffer.getBuffer(); 
            if(buff==null) throw new InvalidKernelArgException("CLBuffer has no buffer."); 

            // find out whether the buffer is parent of the type, otherwise the cast will mess up the types 
            String strMess;  
            Class<?> theClass=buff.getClass();
            CLType type = buffer.getType(); 
            if(type==null) throw new InvalidKernelArgException("RvBuffer has no type!"); 
            // Walks the superclass chain to see whether the NIO buffer's class is, or derives
            // from, the buffer class expected for the CLType.
            while (theClass!=type.getBufferClass() && theClass!=null)
            {
                theClass =theClass.getSuperclass(); 
            }
            // When the classes differ, the raw bytes must divide evenly into argument elements: 10
            // elements of 4 bytes give 40 bytes, which fails against a 12-byte argument.
            if(theClass==null)
            {
                int realIndex = index<0 ? this.position() : index; 
                ArgInfo arg = m_args.get(realIndex); 
                if((buffer.getElementSize()*buffer.getBuffer().capacity())%arg.getByteSize()!=0) {
                    String tuplBytes = ""; 
                    if(arg.m_type!=CLType.CL_STRUCT) tuplBytes = String.format(" (%d byte tuple)", arg.getByteSize());
                    strMess = String.format("setArg[%d] casting CLBuffer each element (%d bytes) to CL '%s'%s.", realIndex, buffer.getElementSize(), arg.toString(), tuplBytes); 
                    throw new InvalidKernelArgException(strMess); 
                }
    	    }
                
            // A released buffer is only logged, so its flag stays unset and ready() keeps
            // returning false.
            if(buffer.isReleased()) {
                Rvlog.logger.error(new StringBuilder("putArg/setArg called on a released resource at index ").append(this.position()).append(" !").toString());                 
    		return this; 
            }
        
            // A read-only CL buffer counts as const, which is what lets it pass a __constant
            // argument.
            checkArg(index, CLScope.GLOBAL, buffer.getCLBuffer().isReadOnly(), type, buffer.getTupleOCL(), true); 
            if(index<0) m_kernel.putArg( buffer.getCLBuffer()); 
            else m_kernel.setArg(index, buffer.getCLBuffer()); 

	    return this; 
	}

        /**
         * Set the argument at the given index (or the next one, if the index is negative) to a null local buffer. 
         * @param index - argument index, or negative for the next argument
         * @param sz - number of elements of the null argument
         * @return
         * @throws InvalidKernelArgException
         */
        public RvKernel setNullArg(int index, int sz) throws InvalidKernelArgException 
        {
            // Null type and tuple 0 skip the type and width checks.
            this.checkArg(index, CLScope.LOCAL, false, null, 0, false);
            // The local size in bytes is elements times the argument's byte size, e.g. 64 float4
            // elements of 16 bytes reserve 1024 bytes.
            if(index<0) m_kernel.putNullArg(sz*m_args.get(m_kernel.position()).getByteSize());
            else m_kernel.setNullArg(index, sz*m_args.get(index).getByteSize());
            return this;
        }
        
        /**
         * Set next argument to null in a linear way (without the need to specify the index). 
         * @param sz - number of elements of the null argument
         * @return
         * @throws InvalidKernelArgException
         */
        public RvKernel putNullArg(int sz) throws InvalidKernelArgException 
        {
            setNullArg(-1, sz);
            return this;
        }
        
        /**
         * For checking whether the specifics of the argument conform to the parameters specified in the source file
         * @param index - (optional) used only with setArg() instead of the putArg() function 
         * @param scope - __global __local __private
         * @param isConst - true if is 'const' was specified before the scope
         * @param type - OpenCL type 
         * @param tuple - vector length 
         * @param isVect - true if is '*' was specified after the scope, e.g. __global *const float *vect
         * @throws InvalidKernelArgException
         */
    	public void checkArg(int index, CLScope scope, boolean isConst, CLType type, int tuple, boolean isVect) throws InvalidKernelArgException 
        {
    		if(index<0) index = m_kernel.position(); 
    		    
                // check if index is out of bounds of kernel arguments 
    		if(index>=m_args.size()) throw new InvalidKernelArgException(String.format("Argument index %d out of bounds for kernel %s: size=%d", index, m_name, m_args.size()));
    		
    		// The checks below form one else-if chain, so only the first property that differs
    		// from the declaration is examined.
    		ArgInfo arg = m_args.get(index); 
                
                // check if the argument is already set 
    		if(m_argSet[index]) throw new InvalidKernelArgException(String.format("Argument of kernel %s[%d] has already been set! Call rewind()?", m_name, index));

          	// match scope 
                if(arg.m_scope!=scope) { 
                    // A scope mismatch is tolerated only when a read-only buffer (GLOBAL with
                    // isConst) goes to a __constant argument, and then the remaining checks of
                    // this chain are skipped.
                    if((scope != CLScope.GLOBAL || !isConst) || arg.m_scope != CLScope.CONSTANT) 
                        throw new InvalidKernelArgException(String.format("Scope mismatch in kernel %s[%d]: %s, %s.", m_name, index, CLScopeNames[scope.ordinal()], CLScopeNames[arg.m_scope.ordinal()])); 
                }
                // match constant specifier 
                else if(arg.m_isConst!=isConst && isConst) {
                    // Only a const value into a non-const argument fails; a writable buffer may
                    // still be bound to a const argument.
                    if(isConst) throw new InvalidKernelArgException(String.format("Const=%b mismatch in kernel %s[%d].", isConst, m_name, index)); 
                }
                // OpenCL type mismatch 
                else if(arg.m_type!=type) {
                    // A null type, as setNullArg passes, skips the type check.
                    if(type!=null) throw new InvalidKernelArgException(String.format("Type mismatch in OpenCL kernel %s[%d]: Java specified CLType.CL%s, but *.cl file has '%s'.", m_name, index, type.getName(), arg.toString()));
                }
                // vector length mismatch 
                else if(tuple!=0 && arg.m_tuple!=tuple && arg.m_type!=CLType.CL_STRUCT) {  
                    // Tuple 0 and struct arguments skip the vector-length check; otherwise a
                    // float4 argument rejects a buffer with tuple 2.
                    throw new InvalidKernelArgException(String.format("Tuple mismatch in kernel %s[%d]: %s, '%s'.", m_name, index, tuple, arg.toString()));
                }
                // pointer mismatch
                else if(arg.m_isVect!=isVect){
                    throw new InvalidKernelArgException(String.format("Vector/scalar mismatch in kernel %s[%d].", m_name, index));
                }
                
                // The flag is set only after every check passed; ready() needs all flags set and
                // rewind() clears them.
                m_argSet[index]=true;
        }
    	
    	/**
    	 * Clears every set flag and moves the kernel's position back to 0, so putArg can fill the
    	 * arguments again.
    	 */
    	public void rewind()
        {
            for (int i=0; i<m_argSet.length; i++) {
                m_argSet[i] = false; 
            }
            m_kernel.rewind(); 
    	}
    	
    	public RvKernel runKernel(int iStart, int iEnd, int iGroupSize, boolean bBlocking) throws Exception
        {
            if(!this.ready()) throw new InvalidKernelArgException(
            							String.format("Not all %d arguments have been set for kernel %s.", 
            							m_kernel.numArgs, m_name));
            // A group size of 0 skips the divisibility check; otherwise the range must split
            // evenly, e.g. 0..1000 with groups of 64 leaves 40 and throws.
            if(iGroupSize!=0 && (iEnd-iStart)%iGroupSize!=0) throw new InvalidKernelArgException(
            						String.format("Workitems not evenly divisible by workgroup size! (%d-%d) / %d", iEnd, iStart, iGroupSize));
			
            try {
                // Queue errors are logged and rethrown as KernelQueueException carrying the
                // kernel's description.
                m_queue.put1DRangeKernel(m_kernel, iStart, iEnd-iStart, iGroupSize);
            } catch (Exception e) {
                Rvlog.toString(e); 
                throw new KernelQueueException(new StringBuilder("Queue failed of kernel ").append( m_kernel.toString() ).toString()); 
            }
            
            // finish() waits for every command on the queue, not only this kernel.
            if(bBlocking) this.finish(); 
            return this; 
    	}

    	public RvKernel runKernel(int iStart, int iEnd, int iGroupSize) throws Exception
        {
            return runKernel(iStart, iEnd, iGroupSize, true); 
        }
    
    	public void finish()
    	{
            m_queue.finish(); 
    	}
    	
        /**
         * Get kernel work group info that depends on a device. 
         * @param device - 
         * @param flag - OpenCL kernel work group info flag
         * @param paramValueByteLen - byte length of the requested value (not used)
         * @return 
         */
    	public ByteBuffer getWorkGroupInfo(CLDevice device, int flag, long paramValueByteLen)
        {
            CL cl = device.getContext().getCL(); 
            // Room for three size_t values: 24 bytes on a 64-bit platform, 12 on 32-bit.
            int iLen = 3 * (Platform.is32Bit() ? 4 : 8) ; 
            ByteBuffer buffer = Buffers.newDirectByteBuffer( iLen );

            // writes fallback values sized to the platform's size_t
            Consumer<Integer> debugPutter; 
            // Writes each value as wide as the platform's size_t.
            debugPutter = Platform.is32Bit() ? buffer::putInt : buffer::putLong; 

            // query the work group info into the buffer; rewinds buffer 
            int ret = cl.clGetKernelWorkGroupInfo(m_kernel.ID, device.ID, flag, iLen, buffer, null);
            // Resets the position to 0 so reads start at the first value.
            buffer.rewind(); 

            // checks for failure to execute the call above
            if(ret != CL.CL_SUCCESS) {
                // On failure the buffer holds 16, 0, 0 instead of a device answer.
                debugPutter.accept(16); 
                debugPutter.accept(0); 
                debugPutter.accept(0); 
                buffer.rewind();
            }
            
            return buffer; 
            
    	}

        public void detLimits(CLDevice device)
        {
            // 4531 = CL_KERNEL_PREFERRED_WORK_GROUP_SIZE_MULTIPLE
            ByteBuffer paramValue = getWorkGroupInfo(device, 4531, 8);
            // On a 64-bit platform a failed query therefore yields 16 for both limits.
            int val = paramValue != null ? (int)paramValue.getLong(0) : 0;
            this.setPrefWorkGroupSize(val);

            // 4528 = CL_KERNEL_WORK_GROUP_SIZE
            paramValue = getWorkGroupInfo(device, 4528, 8);
            val = paramValue != null ? (int)paramValue.getLong(0) : 0;
            m_iMaxWorkGroupSize = val; 
        }
}
