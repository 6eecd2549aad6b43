package io.rvm;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Locale;

import notifications.IRvNotifProgress;

import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

/**
 * Reads a plant design attribute file (ATT): a tree of "NEW name" ... "END" blocks whose lines
 * "KEY := value" are the attributes of their node. The nodes hang under a root named after the file.
 */
public class RvLoaderAtt extends io.RvLoader {

	/** the keywords that start a line */
	public enum Keyword {
		NULL, NEW, END, INPUT, ONERROR, POS, ORI;
	}

	/** the types of the nodes, and the words that follow INPUT */
	public enum TypeNode {
		NULL, BEGIN, FINISH, END,
		WORLD, SITE, ZONE, EQUI, SUBE, PIPE, BRAN, STRU, FRMW, SBFR, HVAC, CABLE, GROUP;

		/** true when the type name is this one, whatever its case */
		public boolean matches(@Nullable String sType) {
			return sType != null && name().equalsIgnoreCase(sType.trim());
		}
	}

	/** the assignment between an attribute and its value */
	private static final String ASSIGN = ":=";

	protected RvTransformableOBS m_nodeRoot = null;
	/** the node the next lines belong to */
	protected RvTransformableOBS m_nodeCurrent = null;
	/** true once the body of the file started (after INPUT BEGIN) */
	protected boolean m_bBody = false;
	/** above 0, every attribute read is logged */
	protected int m_bVerbose = 0;

	public RvLoaderAtt(@Nullable IRvNotifProgress notif) {
		super(notif);
	}

	@Override
	public RvBaseOBS getRootNode() { return m_nodeRoot; }

	@Override
	public void getPreparedForReading() {
		m_nodeRoot = new RvTransformableOBS();
		m_nodeRoot.setId(shortFilenameNoExtension);
		m_nodeCurrent = m_nodeRoot;
		m_bBody = false;
	}

	public static Keyword getKeyword(String sKey) {
		return valueOf(Keyword.class, sKey, Keyword.NULL);
	}

	public static TypeNode getKeyType(String sKey) {
		return valueOf(TypeNode.class, sKey, TypeNode.NULL);
	}

	private static <E extends Enum<E>> E valueOf(Class<E> cls, String sKey, E eDefault) {
		if (sKey == null)
			return eDefault;
		try {
			return Enum.valueOf(cls, sKey.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return eDefault;
		}
	}

	/** one line of the file: a NEW or END block boundary, or an attribute of the current node */
	@Override
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException {
		String sKey = tokenizer.sval;
		switch (getKeyword(sKey)) {
		case NEW:
			parseLineNew(m_nodeCurrent, tokenizer);
			return sKey.length();
		case END:
			parseLineEnd(m_nodeCurrent, tokenizer);
			return sKey.length() + readUntilEOL(tokenizer, " ").length();
		default:
			String sVal = readUntilEOL(tokenizer, " ").trim();
			if (sVal.startsWith(ASSIGN))
				sVal = sVal.substring(ASSIGN.length()).trim();
			String sAttribute = sKey.startsWith(":") ? sKey.substring(1) : sKey;
			if (m_bVerbose > 0)
				Rvlog.logger.info("Attribute " + sAttribute + " = " + sVal + " line " + tokenizer.lineno());
			if (m_nodeCurrent != null)
				m_nodeCurrent.addTextAttribute(sAttribute, sVal);
			return sKey.length() + sVal.length();
		}
	}

	/** parses the lines from the current one until the end of the file, under nodeParent */
	protected int parseNode(RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException {
		m_nodeCurrent = nodeParent;
		int read = 0;
		while (tokenizer.ttype != StreamTokenizer.TT_EOF) {
			if (tokenizer.ttype == StreamTokenizer.TT_WORD)
				read += parseObjectLine(tokenizer, null);
			nextLine(tokenizer);
		}
		return read;
	}

	/** "NEW [type] name": a new node under nodeParent, which the next lines belong to */
	protected boolean parseLineNew(RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException {
		String sRest = readUntilEOL(tokenizer, " ").trim();
		if (sRest.isEmpty()) {
			Rvlog.logger.error("NEW without name on line " + tokenizer.lineno());
			return false;
		}
		String[] words = sRest.split("\\s+", 2);
		TypeNode eType = getKeyType(words[0]);
		String sName = (eType != TypeNode.NULL && words.length > 1) ? words[1] : sRest;
		m_nodeCurrent = insertNewNode(nodeParent, sName);
		if (eType != TypeNode.NULL)
			m_nodeCurrent.addTextAttribute("TYPE", eType.name());
		return true;
	}

	/** "INPUT ...": nothing to read in an attribute file */
	protected void parseLineInput(RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException {
		readUntilEOL(tokenizer, " ");
	}

	/** "END": the lines after it belong to the parent of the node */
	protected void parseLineEnd(RvTransformableOBS node, StreamTokenizer tokenizer) throws IOException {
		if (node != null && node.parent() instanceof RvTransformableOBS parent)
			m_nodeCurrent = parent;
		else
			m_nodeCurrent = m_nodeRoot;
	}

	/** "POS E x N y U z": the position, kept as the attribute POS "x y z" in metres */
	protected void parseLinePos(RvTransformableOBS node, String sVal) {
		if (node == null || sVal == null)
			return;
		double[] xyz = new double[3];
		String[] words = sVal.trim().split("\\s+");
		for (int i = 0; i + 1 < words.length; i += 2) {
			String dir = words[i].toUpperCase(Locale.ROOT);
			double value = parseLength(words[i + 1]);
			switch (dir) {
			case "E": xyz[0] += value; break;
			case "W": xyz[0] -= value; break;
			case "N": xyz[1] += value; break;
			case "S": xyz[1] -= value; break;
			case "U": xyz[2] += value; break;
			case "D": xyz[2] -= value; break;
			default: Rvlog.logger.warn("Unknown direction " + dir + " in POS " + sVal); break;
			}
		}
		node.addTextAttribute("POS", String.format(Locale.ROOT, "%s %s %s", xyz[0], xyz[1], xyz[2]));
	}

	/** "ORI ...": the orientation, kept as the attribute ORI */
	protected void parseLineOri(RvTransformableOBS node, String sVal) {
		if (node != null && sVal != null)
			node.addTextAttribute("ORI", sVal.trim());
	}

	/** a length in metres: millimetres unless the unit says metres */
	private static double parseLength(String s) {
		String lower = s.toLowerCase(Locale.ROOT);
		try {
			if (lower.endsWith("mm"))
				return Double.parseDouble(lower.substring(0, lower.length() - 2)) / 1000.0;
			if (lower.endsWith("m"))
				return Double.parseDouble(lower.substring(0, lower.length() - 1));
			return Double.parseDouble(lower) / 1000.0;
		} catch (NumberFormatException e) {
			Rvlog.logger.warn("Unreadable length " + s);
			return 0;
		}
	}

	/** a new node of that name, child of nodeParent (of the root when null) */
	protected RvTransformableOBS insertNewNode(RvTransformableOBS nodeParent, String sName) {
		RvTransformableOBS node = new RvTransformableOBS();
		node.setId(sName);
		(nodeParent != null ? nodeParent : m_nodeRoot).addChild(node);
		return node;
	}

	/** moves to the first word of the next line that holds one */
	protected void nextLine(StreamTokenizer tokenizer) throws IOException {
		while (tokenizer.ttype != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF)
			tokenizer.nextToken();
		while (tokenizer.ttype == StreamTokenizer.TT_EOL)
			tokenizer.nextToken();
	}

	/**
	 * The tokens after the current one up to the end of the line, each after the separator. The
	 * tokenizer stays on the end of the line.
	 */
	public static String readUntilEOL(StreamTokenizer tokenizer, String sSeparator) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (tokenizer.nextToken() != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
			sb.append(sSeparator);
			if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
				sb.append(tokenizer.nval);
			else if (tokenizer.sval != null)
				sb.append(tokenizer.sval);
			else
				sb.append((char) tokenizer.ttype);
		}
		return sb.toString();
	}
}
