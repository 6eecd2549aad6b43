package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import util.logging.Rvlog;

/**
 * Holds the attribute layout of a point record. With a depth level of 0 or more, the record is
 * flat: it covers only that level, and its byte size is summed. Otherwise each attribute keeps its
 * own depth range.
 */
public class RvPointRecordMeta
{
    List<RvRangedPointRecordAttribute> m_attributes;
    private int m_iDepthLevel = -1; // Is this meta-data actually flattened to always be contained?
    /**
     * This stays 0 for a ranged record, because only flat adds are summed.
     */
    private int m_iByteSize = 0; // Only keep track of this in a flattened record.

    public int getRecordByteSize() { return m_iByteSize; }
    public boolean isFlat() { if (m_iDepthLevel >= 0) return true; else return false; }

    public List<RvRangedPointRecordAttribute> getAttributes() { return m_attributes; }

    /**@param depthLevel is used, if >= 0, to flatten all data which overlaps that depth (note that the name will become ambiguous).*/
    public RvPointRecordMeta(int depthLevel)
    {
        m_attributes = new ArrayList<>();
        m_iDepthLevel = depthLevel; // No checking, let caller do it later?
    }

    /**@param depthLevel is used to flatten all data which overlaps a single depth level (and name will be lost)*/
    public RvPointRecordMeta(int depthLevel, RvPointRecordMeta rangedMeta)
    {
        this(depthLevel);
        // A null source gives an empty record. Only source attributes whose range contains
        // depthLevel and that pass canAdd are kept. Rejected ones are dropped after being logged.
        if (rangedMeta != null)
            addAttributes(rangedMeta.getAttributes());
    }

    /**Reads a non-flat (ranged) record from the stream.*/
    public RvPointRecordMeta(DataInputStream buff) throws IOException
    {
        // m_iDepthLevel is still -1 from its initializer here, so read() accepts the record as
        // ranged.
        read(buff);
    }

    /**Adds the attribute if it does not conflict; a flat record also tracks the byte size.*/
    public boolean addAttribute(RvRangedPointRecordAttribute newAtt)
    {
        // A conflicting attribute is not added, and the record is left unchanged.
        boolean bCanAdd = canAdd(newAtt);
        if (bCanAdd) {
            m_attributes.add(newAtt);
            if (isFlat())
                m_iByteSize += newAtt.getByteSize();
        }
        return bCanAdd;
    }

    /**Finds potentially conflicting types which overlap and are the same type.*/
    public List<RvRangedPointRecordAttribute> getOverlappingAttributes(RvRangedPointRecordAttribute newAtt)
    {
        return m_attributes.stream().filter((a) -> a.getType() == newAtt.getType())
            .filter((a) -> a.getRange().overlaps(newAtt.getRange())).collect(Collectors.toList());
    }

    /**Finds any type which is the same, overlapping or not.*/
    public List<RvRangedPointRecordAttribute> getConflictingTypes(RvRangedPointRecordAttribute newAtt)
    {
        return m_attributes.stream().filter((a) -> a.getType()==newAtt.getType()).collect(Collectors.toList());
    }

    public boolean canAdd(RvRangedPointRecordAttribute newAtt)
    {
        return isFlat() ? canAddToDepthLevel(newAtt) : canAddToRecord(newAtt);
    }

    /**Does a flattened version-check.*/
    public boolean canAddToDepthLevel(RvRangedPointRecordAttribute newAtt)
    {
        // In a flat record, a type may appear only once. The exception is FLAG, which may repeat
        // as long as each flag ID is distinct. A negative flag ID is logged but still accepted if
        // unique.
        if ( ! newAtt.getRange().contains(m_iDepthLevel))
            return false; // Right, we are only checking for the meta-data owned!
        List<RvRangedPointRecordAttribute> array = getConflictingTypes(newAtt);
        if (array.isEmpty())
            return true; // OK, no conflicts, safe to add, great!
        if (newAtt.getType() == AttributePoint.FLAG) {
            if (newAtt.getFlagID() < 0)
                Rvlog.logger.error(newAtt+", has invalid FlagID");
            for (RvRangedPointRecordAttribute existingFlag : array)
                if (existingFlag.getFlagID() == newAtt.getFlagID()) { // OK, we have a problem?
                    Rvlog.logger.error(newAtt.getType()+", FLAGID already exists in the flat record at depth-level: "+m_iDepthLevel);
                    return false;
                }
            return true; // All flag ID's were unique...
        }
        Rvlog.logger.error(newAtt+", conflicting TYPE already exists in the flat record at depth-level: "+m_iDepthLevel);
        return false;
    }

    /**Does a ranged (non-flat) overlap-check.*/
    public boolean canAddToRecord(RvRangedPointRecordAttribute newAtt)
    {
        // In a ranged record, the same type may repeat only on depth ranges that do not overlap.
        List<RvRangedPointRecordAttribute> array = getOverlappingAttributes(newAtt);
        if (array.isEmpty())
            return true; // OK, no conflicts, safe to add, great!
        Rvlog.logger.error(newAtt+" overlaps with existing attribute depth-level range(s):");
        for (RvRangedPointRecordAttribute existingAtt : array)
            Rvlog.logger.error(existingAtt);
        return false; // Total overlap, not allowed...
    }

    public void addAttributes(List<RvRangedPointRecordAttribute> attributes)
    {
        for (RvRangedPointRecordAttribute newAtt : attributes)
            if (newAtt.getRange().contains(m_iDepthLevel))
                addAttribute(newAtt); // Only add the range if it is owned by this depth-level...
    }

    public RvRangedPointRecordAttribute findFirstAttribute(AttributePoint type)
    {
        // Returns the earliest added match, or null if there is none.
        for (RvRangedPointRecordAttribute att : m_attributes)
            if (att.getType() == type)
                return att;
        return null;
    }

    public int findNumFlags()
    {
        int numFlags = 0;
        for (RvRangedPointRecordAttribute att : m_attributes)
            if (att.getType() == AttributePoint.FLAG)
                ++numFlags;
        return numFlags;
    }

    //---------------------------------------------------------------------------------------------
    // Serialization, input/output:
    //---------------------------------------------------------------------------------------------

    /**Writes a non-flat record.
     * @return the number of bytes written.*/
    public int write(DataOutputStream out) throws IOException
    {
        // Layout: a 4-byte count, then each attribute. For example, 3 attributes of 10 bytes each
        // return 34.
        if (isFlat())
            throw new IOException("Writing a flat metaRange!");
        out.writeInt(m_attributes.size());
        int bytesWritten = 4;
        for (RvRangedPointRecordAttribute att : m_attributes)
            bytesWritten += att.write(out);
        return bytesWritten;
    }

    public void read(DataInputStream in) throws IOException
    {
        if (isFlat())
            throw new IOException("Read a flat metaRange!");
        // The list is replaced, not appended to. A negative count gives an empty list.
        int numAtt = in.readInt();
        m_attributes = new ArrayList<RvRangedPointRecordAttribute>();
        for (int a = 0; a < numAtt; ++a) {
            RvRangedPointRecordAttribute att = new RvRangedPointRecordAttribute(in);
            m_attributes.add(att);
        }
    }

    public void printSelf(PrintWriter out)
    {
        out.println(m_attributes.size()+" attribute(s):");
        for (RvRangedPointRecordAttribute att : m_attributes)
            out.println("  "+att.toString());
    }
}
