package gpu.computing;

import util.logging.Rvlog;

/**
 * Holds OpenCL kernel argument type information including scope, constness, type, and dimensionality.
 */
public class ArgInfo {

    /// MEMBERS ************************************************************************************************************
    String     m_name;
    RvKernel.CLScope    m_scope;
    boolean    m_isConst;
    CLType     m_type;
    short      m_tuple;
    boolean    m_isVect;
    public String    getName()      { return m_name;     }
    public void      setName(String name)             { this.m_name = name;     }
    public RvKernel.CLScope   getScope()     { return m_scope;    }
    public void      setScope(RvKernel.CLScope scope)          { this.m_scope = scope;   }
    public boolean   isConst()      { return m_isConst;  }
    public void      setIsConst(boolean isConst)      { this.m_isConst = isConst; }
    public CLType    getType()      { return m_type;     }
    public void      setType(CLType type)             { this.m_type = type;    }
    public short     getTuple()     { return m_tuple;    }
    public void      setTuple(short tuple)            { this.m_tuple = tuple;  }
    public boolean   isVect()       { return m_isVect;   }
    public void      setIsVect(boolean isVect)        { this.m_isVect = isVect; }

    /// CTOR ***************************************************************************************************************
    ArgInfo(String name, RvKernel.CLScope scope, boolean isConst, CLType type, short tuple, boolean isVect) {
        init(name, scope, isConst, type, tuple, isVect);
    }

    ArgInfo() {
        // Defaults are private, non-const, void, width 1 and not a pointer, with a null name.
        init(null, RvKernel.CLScope.PRIVATE, false, CLType.CL_VOID, (short) 1, false);
    }

    /**
     * Initializes the argument information with specified parameters
     * @param name Argument name
     * @param scope Memory scope of the argument
     * @param isConst Whether argument is const-qualified
     * @param type OpenCL data type
     * @param tuple Vector width of the type
     * @param isVect Whether argument is a pointer/vector
     */
    public void init(String name, RvKernel.CLScope scope, boolean isConst, CLType type, short tuple, boolean isVect) {
        m_scope = scope;
        m_isConst = isConst;
        m_type = type;
        m_isVect = isVect;
        m_tuple = tuple;
        m_name = name;
    }

    /**
     * Constructs a readable OpenCL declaration string
     * @return String in format "scope const? typeN* name"
     */
    @Override
    public String toString() {
        String sOut = "";
        // CLScopeNames is indexed by enum ordinal, so its entries must stay in the same order as
        // CLScope. A null scope throws here.
        sOut += RvKernel.CLScopeNames[m_scope.ordinal()] + " ";
        if (m_isConst) {
            sOut += "const ";
        }
        sOut += m_type.getName();
        // A width of 1 adds no suffix. A type named float with width 4 prints as float4.
        if (m_tuple > 1) {
            sOut += String.format("%d", m_tuple);
        }
        if (m_isVect) {
            sOut += "*";
        }
        sOut += (" ");
        // A null name is printed as the text "null".
        sOut += m_name;
        return sOut;
    }

    /**
     * Calculates total byte size of the argument
     * @return Total memory requirement in bytes
     */
    public int getByteSize() {
        // The pointer flag is ignored, so this is the element size, not a pointer size. For
        // example, width 4 with 4-byte elements gives 16.
        int sz = m_tuple * m_type.getBytes();
        if (sz == 0) {
            // A zero size is only logged, and 0 is still returned to the caller.
            Rvlog.logger.error("argInfo::getByteSize() returned 0!");
        }
        return sz;
    }

}
