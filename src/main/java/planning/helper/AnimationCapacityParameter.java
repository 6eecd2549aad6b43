/*
 * Holds one driving capacity as plain fields and stores it as a fixed sequence of a string, two
 * booleans and three floats.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One driving capacity of an animated object: whether it may be driven and, when constrained,
 * its range and step.
 */
public class AnimationCapacityParameter
{
	public String name = "";
	public boolean bEnable = false;
	public boolean bConstraint = false;
	public float min = 0;
	public float max = 0;
	public float step = 0;

	public void setDrivingCapacityParameter(String name, boolean bEnable, boolean bConstraint, float min, float max, float step)
	{
		this.name = name;
		this.bEnable = bEnable;
		this.bConstraint = bConstraint;
		this.min = min;
		this.max = max;
		this.step = step;
	}

	void writeBinary(DataOutputStream data_out) throws IOException
	{
		// The write order must match the read order below; writeUTF throws for a name whose
		// modified UTF-8 form passes 65535 bytes.
		data_out.writeUTF(name);
		data_out.writeBoolean(bEnable);
		data_out.writeBoolean(bConstraint);
		data_out.writeFloat(min);
		data_out.writeFloat(max);
		data_out.writeFloat(step);
	}

	void readBinary(DataInputStream dis) throws IOException
	{
		// Java evaluates arguments left to right, so the reads take the fields in the order they
		// were written.
		setDrivingCapacityParameter(dis.readUTF(), dis.readBoolean(), dis.readBoolean(), dis.readFloat(), dis.readFloat(), dis.readFloat());
	}
}
