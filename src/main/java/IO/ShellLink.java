package IO;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import util.logging.Rvlog;

/**
 * Reads and writes Windows shortcut files (.lnk, shell link binary format): the target, its
 * working folder, the command line arguments and the icon. The parts of the format are described
 * in {@link ShellLinkInfo}.
 */
public class ShellLink {

	/** Size of the header of every link. */
	private static final int HEADER_SIZE = 0x4C;
	/** The class id of shell links, as its bytes are stored. */
	private static final byte[] LINK_CLSID = { 0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xC0, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x46 };
	/** LinkInfo flag: the link holds a volume id and a local base path. */
	private static final int VOLUME_ID_AND_LOCAL_BASE_PATH = 0x1;
	/** The strings of a link are stored in the ANSI code page of the system that wrote them. */
	private static final Charset ANSI = Charset.forName("windows-1252");

	private String m_target = null;
	private String m_name = null;
	private String m_relativePath = null;
	private String m_workingDir = null;
	private String m_arguments = null;
	private String m_iconLocation = null;
	private int m_iconIndex = 0;
	private int m_fileAttributes = 0;
	private ShellLinkInfo.ShowCommand m_showCommand = ShellLinkInfo.ShowCommand.SW_SHOWNORMAL;
	private final List<ShellLinkInfo.ExtraDataBlock.ExtraData> m_extraData = new ArrayList<>();

	private ShellLink() {
	}

	/** @return a link to the given file, by its canonical path. */
	public static ShellLink createLink(File target) throws IOException {
		ShellLink link = new ShellLink();
		link.m_target = target.getCanonicalPath();
		link.m_fileAttributes = mask(target.isDirectory() ? ShellLinkInfo.FileAttributesFlag.FILE_ATTRIBUTE_DIRECTORY
				: ShellLinkInfo.FileAttributesFlag.FILE_ATTRIBUTE_ARCHIVE);
		return link;
	}

	/** @return the link read from the file, null when there is none or it cannot be read. */
	public static ShellLink readLinkIfPossible(Path file) {
		if (file == null || !Files.isRegularFile(file))
			return null;
		try {
			return read(ByteBuffer.wrap(Files.readAllBytes(file)));
		} catch (IOException | RuntimeException e) {
			Rvlog.logger.warn("Cannot read the shortcut " + file + ": " + e.getMessage());
			return null;
		}
	}

	private static int mask(Enum<?> flag) {
		return 1 << flag.ordinal();
	}

	private static boolean isSet(int flags, ShellLinkInfo.LinkHeaderFlag flag) {
		return (flags & mask(flag)) != 0;
	}

	static ShellLink read(ByteBuffer data) throws IOException {
		data.order(ByteOrder.LITTLE_ENDIAN);
		if (data.getInt() != HEADER_SIZE)
			throw new IOException("not a shell link");
		byte[] clsid = new byte[LINK_CLSID.length];
		data.get(clsid);
		if (!java.util.Arrays.equals(clsid, LINK_CLSID))
			throw new IOException("not a shell link");
		ShellLink link = new ShellLink();
		final int flags = data.getInt();
		link.m_fileAttributes = data.getInt();
		data.position(data.position() + 3 * Long.BYTES + Integer.BYTES); // times and file size
		link.m_iconIndex = data.getInt();
		link.m_showCommand = ShellLinkInfo.ShowCommand.valueOf(data.getInt());
		data.position(HEADER_SIZE);

		if (isSet(flags, ShellLinkInfo.LinkHeaderFlag.HAS_LINK_TARGET_ID_LIST)) {
			int idListSize = Short.toUnsignedInt(data.getShort());
			data.position(data.position() + idListSize);
		}
		if (isSet(flags, ShellLinkInfo.LinkHeaderFlag.HAS_LINK_INFO))
			link.m_target = readLinkInfo(data);

		boolean bUnicode = isSet(flags, ShellLinkInfo.LinkHeaderFlag.IS_UNICODE);
		if (isSet(flags, ShellLinkInfo.LinkHeaderFlag.HAS_NAME))
			link.m_name = readStringData(data, bUnicode);
		if (isSet(flags, ShellLinkInfo.LinkHeaderFlag.HAS_RELATIVE_PATH))
			link.m_relativePath = readStringData(data, bUnicode);
		if (isSet(flags, ShellLinkInfo.LinkHeaderFlag.HAS_WORKING_DIR))
			link.m_workingDir = readStringData(data, bUnicode);
		if (isSet(flags, ShellLinkInfo.LinkHeaderFlag.HAS_ARGUMENTS))
			link.m_arguments = readStringData(data, bUnicode);
		if (isSet(flags, ShellLinkInfo.LinkHeaderFlag.HAS_ICON_LOCATION))
			link.m_iconLocation = readStringData(data, bUnicode);

		while (data.remaining() >= Integer.BYTES) {
			ShellLinkInfo.ExtraDataBlock.ExtraData extra = ShellLinkInfo.ExtraDataBlock.read(data);
			if (extra.getType() == ShellLinkInfo.ExtraDataBlock.TERMINAL_BLOCK
					|| extra.getType() == ShellLinkInfo.ExtraDataBlock.TERMINAL_INVALID)
				break;
			link.m_extraData.add(extra);
		}
		if (link.m_target == null && link.m_relativePath != null)
			link.m_target = link.m_relativePath;
		return link;
	}

	/** @return the local base path of the LinkInfo structure, followed by its common suffix. */
	private static String readLinkInfo(ByteBuffer data) {
		final int start = data.position();
		final int size = data.getInt();
		final int headerSize = data.getInt();
		final int flags = data.getInt();
		data.getInt(); // volume id offset
		final int localBasePathOffset = data.getInt();
		data.getInt(); // common network relative link offset
		final int commonPathSuffixOffset = data.getInt();
		final int localBasePathOffsetUnicode = headerSize >= 0x24 ? data.getInt() : 0;
		final int commonPathSuffixOffsetUnicode = headerSize >= 0x24 ? data.getInt() : 0;
		String path = null;
		if ((flags & VOLUME_ID_AND_LOCAL_BASE_PATH) != 0) {
			final boolean bUnicode = localBasePathOffsetUnicode != 0;
			data.position(start + (bUnicode ? localBasePathOffsetUnicode : localBasePathOffset));
			path = readNullTermString(data, bUnicode);
			data.position(start + (bUnicode ? commonPathSuffixOffsetUnicode : commonPathSuffixOffset));
			path += readNullTermString(data, bUnicode);
		}
		data.position(start + size);
		return path;
	}

	private static String readStringData(ByteBuffer data, boolean bUnicode) {
		int count = Short.toUnsignedInt(data.getShort());
		byte[] bytes = new byte[bUnicode ? 2 * count : count];
		data.get(bytes);
		return new String(bytes, bUnicode ? StandardCharsets.UTF_16LE : ANSI);
	}

	/**
	 * Reads a string ended by a null character (two null bytes in UTF-16) and moves the buffer past
	 * the null.
	 */
	public static String readNullTermString(ByteBuffer data, boolean bUnicode) {
		StringBuilder sb = new StringBuilder();
		if (bUnicode) {
			ByteOrder order = data.order();
			data.order(ByteOrder.LITTLE_ENDIAN);
			char c;
			while (data.remaining() >= 2 && (c = data.getChar()) != 0)
				sb.append(c);
			data.order(order);
			return sb.toString();
		}
		int start = data.position();
		int end = start;
		while (end < data.limit() && data.get(end) != 0)
			end++;
		byte[] bytes = new byte[end - start];
		data.get(bytes);
		if (data.hasRemaining())
			data.get(); // the null
		return new String(bytes, ANSI);
	}

	/** Writes the link to the file. */
	public boolean saveToBin(Path file) {
		try {
			Files.write(file, toBytes());
			return true;
		} catch (IOException | RuntimeException e) {
			Rvlog.logger.error("Cannot write the shortcut " + file + ": " + e.getMessage());
			return false;
		}
	}

	byte[] toBytes() {
		int flags = mask(ShellLinkInfo.LinkHeaderFlag.IS_UNICODE);
		List<String> strings = new ArrayList<>();
		ShellLinkInfo.LinkHeaderFlag[] stringFlags = { ShellLinkInfo.LinkHeaderFlag.HAS_NAME,
				ShellLinkInfo.LinkHeaderFlag.HAS_RELATIVE_PATH, ShellLinkInfo.LinkHeaderFlag.HAS_WORKING_DIR,
				ShellLinkInfo.LinkHeaderFlag.HAS_ARGUMENTS, ShellLinkInfo.LinkHeaderFlag.HAS_ICON_LOCATION };
		String[] values = { m_name, m_relativePath, m_workingDir, m_arguments, m_iconLocation };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				flags |= mask(stringFlags[i]);
				strings.add(values[i]);
			}
		}
		byte[] linkInfo = m_target == null ? new byte[0] : createLinkInfo(m_target);
		if (linkInfo.length > 0)
			flags |= mask(ShellLinkInfo.LinkHeaderFlag.HAS_LINK_INFO);

		int size = HEADER_SIZE + linkInfo.length + Integer.BYTES;
		for (String s : strings)
			size += Short.BYTES + 2 * s.length();
		for (ShellLinkInfo.ExtraDataBlock.ExtraData extra : m_extraData)
			size += extra.getData().length + 2 * Integer.BYTES;

		ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(HEADER_SIZE);
		out.put(LINK_CLSID);
		out.putInt(flags);
		out.putInt(m_fileAttributes);
		out.putLong(0).putLong(0).putLong(0); // creation, access and write times
		out.putInt(0); // file size
		out.putInt(m_iconIndex);
		out.putInt(m_showCommand.getValue());
		out.putShort((short) 0); // hot key
		out.putShort((short) 0).putInt(0).putInt(0); // reserved
		out.put(linkInfo);
		for (String s : strings) {
			out.putShort((short) s.length());
			out.put(s.getBytes(StandardCharsets.UTF_16LE));
		}
		for (ShellLinkInfo.ExtraDataBlock.ExtraData extra : m_extraData)
			extra.write(out);
		out.putInt(0); // terminal block
		return out.array();
	}

	/** @return a LinkInfo structure locating the target by a volume id and a local base path. */
	private static byte[] createLinkInfo(String target) {
		final int headerSize = 0x24;
		final byte[] volumeLabel = { 0 };
		final int volumeIdSize = 0x10 + volumeLabel.length;
		final byte[] basePath = (target + '\0').getBytes(ANSI);
		final byte[] suffix = { 0 };
		final byte[] basePathUnicode = (target + '\0').getBytes(StandardCharsets.UTF_16LE);
		final byte[] suffixUnicode = { 0, 0 };
		final int unicodeOffset = headerSize + volumeIdSize + basePath.length + suffix.length;
		final int size = unicodeOffset + basePathUnicode.length + suffixUnicode.length;

		ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(size);
		out.putInt(headerSize);
		out.putInt(VOLUME_ID_AND_LOCAL_BASE_PATH);
		out.putInt(headerSize); // volume id offset
		out.putInt(headerSize + volumeIdSize); // local base path offset
		out.putInt(0); // no common network relative link
		out.putInt(headerSize + volumeIdSize + basePath.length); // common path suffix offset
		out.putInt(unicodeOffset); // local base path offset, Unicode
		out.putInt(unicodeOffset + basePathUnicode.length); // common path suffix offset, Unicode
		out.putInt(volumeIdSize);
		out.putInt(ShellLinkInfo.DriveType.DRIVE_FIXED.ordinal());
		out.putInt(0); // drive serial number
		out.putInt(0x10); // volume label offset
		out.put(volumeLabel);
		out.put(basePath);
		out.put(suffix);
		out.put(basePathUnicode);
		out.put(suffixUnicode);
		return out.array();
	}

	public String getApplicationToLinkTo() {
		return m_target;
	}

	public String getWorkingDir() {
		return m_workingDir;
	}

	public void setWorkingDir(Path workingDir) {
		m_workingDir = workingDir == null ? null : workingDir.toString();
	}

	/** Sets the command line arguments; an argument holding a space is quoted. */
	public void setArguments(String... arguments) {
		List<String> quoted = new ArrayList<>();
		for (String arg : arguments)
			quoted.add(arg.contains(" ") ? "\"" + arg + "\"" : arg);
		m_arguments = String.join(" ", quoted);
	}

	public String getArguments() {
		return m_arguments;
	}

	/** The icon is the first icon of the given file. */
	public void setIconPath(Path iconPath) {
		m_iconLocation = iconPath == null ? null : iconPath.toString();
		m_iconIndex = 0;
	}
}
