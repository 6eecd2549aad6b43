package planning.my4DElement.inconsistency;

import java.io.DataOutputStream;

import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

/**
 * An inconsistency found in the planning: the element it concerns (its kind and name), the kind
 * of fault and its message.
 */
public class RvMy4DInconsistencyElement implements IRvTreeTableComponent
{
	private final String m_name;
	private final String m_sourceType;
	private final String m_sourceName;
	private final String m_type;
	private final String m_message;

	public RvMy4DInconsistencyElement(String name, String sourceType, String sourceName, String type, String message)
	{
		m_name = name;
		m_sourceType = sourceType;
		m_sourceName = sourceName;
		m_type = type;
		m_message = message;
	}

	@Reflect
	public String getName() { return m_name; }
	@Reflect
	public String getSourceType() { return m_sourceType; }
	@Reflect
	public String getSourceName() { return m_sourceName; }
	@Reflect
	public String getType() { return m_type; }
	@Reflect
	public String getMessage() { return m_message; }

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return obj != null ? obj.toString() : "";
	}

	/** Writes the line of the inconsistency, in the columns of RvMy4DHelper.inconsistencyExport. */
	public void csvFileWriter(DataOutputStream data_out)
	{
		try
		{
			data_out.writeBytes(String.join(";", m_name, m_sourceType, m_sourceName, m_type, m_message) + ";\n");
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}
}
