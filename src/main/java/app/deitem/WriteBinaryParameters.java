package app.deitem;

import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import properties.IRvPropertyProvider;

import rv3D.Nullable;

import util.RvSystemDef;
import util.components.parsing.RvRuleManager;
import util.gen.VersionNumber;

/** What an item or a group needs to write itself into a binary stream: the stream, the format
 * version and variant, where its attached files go and the ids its groups take in the file. */
public class WriteBinaryParameters
{
	private DataOutputStream m_dataOut;
	private String m_versionId;
	private String m_format = "";
	private boolean m_bCopyAttachedData;
	private @Nullable Path m_outputDirectory;
	private @Nullable Map<RvDEItemGroup, Long> m_mapGroupIds;
	private @Nullable RvRuleManager m_parser;
	private @Nullable IRvPropertyProvider m_provider;

	public WriteBinaryParameters () {}

	public DataOutputStream getDataOut () { return m_dataOut; }
	public WriteBinaryParameters setDataOut (DataOutputStream dataOut) { m_dataOut = dataOut; return this; }

	/** @return the format version as given, such as "v1.2" */
	public String getVersionId () { return m_versionId; }
	public WriteBinaryParameters setVersionId (String versionId) { m_versionId = versionId; return this; }

	/** @return the format version trimmed and in lower case ("V1.2 " gives "v1.2"), "" if none */
	public String getVersionIdSanitized () { return m_versionId == null ? "" : m_versionId.trim().toLowerCase(Locale.ROOT); }

	/** @return the format version as a number, null if it is none */
	public @Nullable VersionNumber getVersionNumber () { return RvSystemDef.getVersionNumber(getVersionIdSanitized()); }

	/** @return the variant of the format, such as "light"; never null */
	public String getFormat () { return m_format; }
	public WriteBinaryParameters setFormat (@Nullable String format) { m_format = format == null ? "" : format; return this; }

	public boolean isCopyAttachedData () { return m_bCopyAttachedData; }
	public WriteBinaryParameters setCopyAttachedData (boolean bCopy) { m_bCopyAttachedData = bCopy; return this; }

	/** @return where the attached files are copied, or null */
	public @Nullable Path getOutputDirectory () { return m_outputDirectory; }
	public WriteBinaryParameters setOutputDirectory (@Nullable Path outputDirectory) { m_outputDirectory = outputDirectory; return this; }

	/** @return the ids the groups take in the file, or null to keep their own ids */
	public @Nullable Map<RvDEItemGroup, Long> getMapGroupIds () { return m_mapGroupIds; }
	public WriteBinaryParameters setMapGroupIds (@Nullable Map<RvDEItemGroup, Long> mapGroupIds) { m_mapGroupIds = mapGroupIds; return this; }

	/** @return the id that group takes in the file, or null if it keeps its own */
	public @Nullable Long getGroupIdInMap (@Nullable RvDEItemGroup group) { return (m_mapGroupIds == null || group == null) ? null : m_mapGroupIds.get(group); }

	/** @return the rules that the written values go through, or null */
	public @Nullable RvRuleManager getParser () { return m_parser; }
	public WriteBinaryParameters setParser (@Nullable RvRuleManager parser) { m_parser = parser; return this; }

	/** @return the item or group being written */
	public @Nullable IRvPropertyProvider getProvider () { return m_provider; }
	public WriteBinaryParameters setProvider (@Nullable IRvPropertyProvider provider) { m_provider = provider; return this; }
}
