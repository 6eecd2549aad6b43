package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import util.logging.Rvlog;

/**
 * The driving capacities of an animated object, by capacity name, in the order they were set.
 */
public class AnimationCapacity
{
	private final LinkedHashMap<String, AnimationCapacityParameter> m_capacities = new LinkedHashMap<>();

	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		try
		{
			data_out.writeInt(m_capacities.size());
			for (AnimationCapacityParameter param : m_capacities.values())
				param.writeBinary(data_out);
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	/** The VR export holds the same record as the project file. */
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
	}

	public void readBinary(DataInputStream dis, String versionId)
	{
		if (dis == null)
			return;
		try
		{
			m_capacities.clear();
			int nb = dis.readInt();
			for (int i = 0; i < nb; i++)
			{
				AnimationCapacityParameter param = new AnimationCapacityParameter();
				param.readBinary(dis);
				m_capacities.put(param.name, param);
			}
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}
}
