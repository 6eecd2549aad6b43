package util;

import java.nio.charset.Charset;

import app.deitem.RvDEItemGroup;
import rv3D.Nullable;
import util.gen.VersionNumber;
import util.orga.RvConfigurationManager;

/**
 * The definitions of the system: the system groups of a project, the versions of the file formats that this build
 * writes and the names of the configuration files.
 */
public final class RvSystemDef {

	/** The encoding of the text files read by the program: the system's default one */
	public static final String defaultFileEncoding = Charset.defaultCharset().name();

	private static final String VERSION_FILE_MSB = "v1.4";
	private static final String VERSION_FILE_MSZ = "v1.4";
	private static final String VERSION_DATABASE = "v1.0";
	private static final String VERSION_FILE_TRANSIENTDATACONF = "v1.0";

	/** false while a dialog (such as a file chooser) takes the keys, so that the application does not handle them */
	private static volatile boolean s_bProcessKeyForApplication = true;

	/**
	 * The groups that the program creates and manages itself in a project. A group is a system group when its
	 * system group id is not 0.
	 */
	public enum SystemGroup {
		NULL(0, "None"),
		RecycleBin(1, "Recycle bin"),
		ImportedFiles(2, "Imported files"),
		AutoloadFiles(3, "Autoload files"),
		Subscriptions(4, "Subscriptions"),
		ValidationProcess(5, "Validation process"),
		TagElements(6, "Tag elements"),
		DacElements(7, "Dac elements");

		private final int m_id;
		private final String m_groupName;

		SystemGroup(int id, String groupName) {
			m_id = id;
			m_groupName = groupName;
		}

		public int id() {
			return m_id;
		}

		public String groupName() {
			return m_groupName;
		}

		/** @return true when group is this system group */
		public boolean is(@Nullable RvDEItemGroup group) {
			return group != null && this != NULL && group.getSystemGroupId() == m_id;
		}

		/** @return true when group is this system group or, if bRecursive, lies under it at any depth */
		public boolean contains(@Nullable RvDEItemGroup group, boolean bRecursive) {
			for (RvDEItemGroup g = group; g != null; g = bRecursive ? g.getParent() : null) {
				if (is(g)) {
					return true;
				}
			}
			return false;
		}

		/** @return the system group of group, NULL when it is none */
		public static SystemGroup get(@Nullable RvDEItemGroup group) {
			if (group != null) {
				for (SystemGroup s : values()) {
					if (s.is(group)) {
						return s;
					}
				}
			}
			return NULL;
		}
	}

	private RvSystemDef() {
	}

	/**
	 * @return the capabilities of a system group: the group itself can't be moved, modified, deleted, shared or
	 *         appropriated, its content can be edited.
	 */
	public static RvConfigurationManager getSystemGroupCapabilities(SystemGroup group) {
		RvConfigurationManager capabilities = new RvConfigurationManager();
		capabilities.setConfigurationItem(RvDEItemGroup.OPERATION_MOVE_ME, false);
		capabilities.setConfigurationItem(RvDEItemGroup.OPERATION_MODIFY_ME, false);
		capabilities.setConfigurationItem(RvDEItemGroup.OPERATION_DELETE_ME, false);
		capabilities.setConfigurationItem(RvDEItemGroup.OPERATION_SHARE_ME, false);
		capabilities.setConfigurationItem(RvDEItemGroup.OPERATION_APPROPRIATE_ME, false);
		for (int op : new int[] { RvDEItemGroup.OPERATION_INSERT_CHILD, RvDEItemGroup.OPERATION_MODIFY_CHILD, RvDEItemGroup.OPERATION_MOVE_CHILD,
				RvDEItemGroup.OPERATION_DELETE_CHILD, RvDEItemGroup.OPERATION_INSERT_ITEM, RvDEItemGroup.OPERATION_MODIFY_ITEM,
				RvDEItemGroup.OPERATION_MOVE_ITEM, RvDEItemGroup.OPERATION_DELETE_ITEM }) {
			capabilities.setConfigurationItem(op, group != SystemGroup.NULL);
		}
		return capabilities;
	}

	public static boolean getProcessKeyForApplication() {
		return s_bProcessKeyForApplication;
	}

	public static void setProcessKeyForApplication(boolean bProcess) {
		s_bProcessKeyForApplication = bProcess;
	}

	/** @return the version of a format version id such as "v1.2" (case ignored), null when it is none */
	@Nullable
	public static VersionNumber getVersionNumber(@Nullable String formatVersion) {
		return VersionNumber.parse(formatVersion);
	}

	/** @return the newest binary format that this build reads */
	public static VersionNumber getHighestAcceptedVersionNumber() {
		return VersionNumber.parse(VERSION_FILE_MSB);
	}

	public static String get_Version_File_MSB() {
		return VERSION_FILE_MSB;
	}

	public static String get_Version_File_MSZ() {
		return VERSION_FILE_MSZ;
	}

	public static String get_Version_Database() {
		return VERSION_DATABASE;
	}

	public static String get_Version_File_TransientDataConfFile() {
		return VERSION_FILE_TRANSIENTDATACONF;
	}

	/** @return the file, in the user's folder of the project, listing the paths of the user's imports */
	public static String get_TransientData_ConfFileName() {
		return "Imports.conf";
	}

	/** @return the file, in the user's folder of the project, holding the coordinate systems that the user defined */
	public static String get_UserDefinedCoordinateSystem_ConfFileName() {
		return "Reperes_User.xml";
	}
}
