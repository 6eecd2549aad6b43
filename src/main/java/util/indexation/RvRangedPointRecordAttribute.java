package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import util.gen.IntRange;

/**
 * An attribute of a point record (coordinates, colour, flag...) and the octree depths it covers.
 * Serialized as: type (short), style (short), byte size (byte), depth range (2 ints), flag ID (int), name.
 */
public class RvRangedPointRecordAttribute extends RvAttribute {

	// No initializers: the stream constructor reads them from RvAttribute's constructor.
	private AttributePoint m_type;
	private IntRange m_range;
	private int m_iFlagID;

	public RvRangedPointRecordAttribute(AttributePoint type, int byteSize, AttributeStyle style, IntRange range, String name) {
		this(type, byteSize, style, range, name, -1);
	}

	/** @param flagID which flag of the record a {@link AttributePoint#FLAG} attribute holds */
	public RvRangedPointRecordAttribute(AttributePoint type, int byteSize, AttributeStyle style, IntRange range, String name, int flagID) {
		super();
		m_type = type;
		m_iByteSize = byteSize;
		m_style = style;
		m_range = range != null ? range : new IntRange();
		m_sName = name;
		m_iFlagID = flagID;
	}

	public RvRangedPointRecordAttribute(DataInputStream in) throws IOException {
		super(in);
	}

	public AttributePoint getType() { return m_type; }

	public IntRange getRange() { return m_range; }

	public int getFlagID() { return m_iFlagID; }

	@Override
	protected void read(DataInputStream in) throws IOException {
		short type = in.readShort();
		m_type = type >= 0 && type < AttributePoint.values().length ? AttributePoint.values()[type] : AttributePoint.UNDEFINED;
		short style = in.readShort();
		m_style = style >= 0 && style < AttributeStyle.values().length ? AttributeStyle.values()[style] : AttributeStyle.UNDEFINED;
		m_iByteSize = in.readUnsignedByte();
		m_range = new IntRange(in.readInt(), in.readInt());
		m_iFlagID = in.readInt();
		m_sName = readString(in);
	}

	@Override
	public int write(DataOutputStream os) throws IOException {
		os.writeShort(m_type.ordinal());
		os.writeShort(m_style.ordinal());
		os.writeByte(m_iByteSize);
		os.writeInt(m_range.min());
		os.writeInt(m_range.max());
		os.writeInt(m_iFlagID);
		return 2 * ENUM_BYTES + 1 + 12 + writeString(os, getName(), false);
	}

	@Override
	public String toString() {
		return getName() + " " + m_type + " " + m_style + " " + m_iByteSize + "B " + m_range
				+ (m_type == AttributePoint.FLAG ? " flag " + m_iFlagID : "");
	}
}
