package pov;

import static properties.TypeField.*;

import app.de.RvDEBase;

import octree.RvPointCloud;

import properties.IProperty;
import properties.TypeField;
import util.gen.RvUtil;

public class RvLocator extends RvPointCloud {

	public enum LocatorProperty implements IProperty {
		@Scriptable(aliases = "LOC_ID", providerClass = RvLocator.class)
		LOC_ID(INTEGER), 
		@Scriptable(aliases = "VERSIONDATE", providerClass = RvLocator.class)
		VERSIONDATE(STRING), 
		/**
		 * Both aliases resolve to the same property, so scripts using "INFILETYPE" reach
		 * LOC_SOURCE.
		 */
		@Scriptable(aliases = { "LOC_SOURCE", "INFILETYPE" }, providerClass = RvLocator.class)
		LOC_SOURCE(STRING), 
		@Scriptable(aliases = "LOC_TYPE", providerClass = RvLocator.class)
		LOC_TYPE(STRING), 
		@Scriptable(aliases = "LOC_STATUS", providerClass = RvLocator.class)
		LOC_STATUS(STRING), 
		@Scriptable(aliases = "LOC_TYPE_DESC", providerClass = RvLocator.class)
		LOC_TYPE_DESC(STRING), 
		@Scriptable(aliases = "UHD_SOURCE", providerClass = RvLocator.class)
		UHD_SOURCE(PATH),
		@Scriptable(aliases = "IMAGE_DIRECTORY", providerClass = RvLocator.class)
		IMAGE_DIRECTORY(STRING),
		@Scriptable(aliases = "CUBEMAP_DIRECTORY", providerClass = RvLocator.class)
		@Deprecated
		CUBEMAP_DIRECTORY(STRING),
		@Scriptable(aliases = "POINT_CLOUD_DIRECTORY", providerClass = RvLocator.class)
		POINT_CLOUD_DIRECTORY(STRING),
		@Scriptable(aliases = "IMAGE_PREFIX", providerClass = RvLocator.class)
		IMAGE_PREFIX(STRING),
		@Scriptable(aliases = "SUFFIX_GREY", providerClass = RvLocator.class)
		SUFFIX_GREY(STRING),
		@Scriptable(aliases = "SUFFIX_COLOR", providerClass = RvLocator.class)
		SUFFIX_COLOR(STRING),
		@Scriptable(aliases = "SUFFIX_MASK", providerClass = RvLocator.class)
		SUFFIX_MASK(STRING),
		@Scriptable(aliases = "SUFFIX_DEZOOM", providerClass = RvLocator.class)
		SUFFIX_DEZOOM(STRING),
		@Scriptable(aliases = "POINT_CLOUD_PREFIX", providerClass = RvLocator.class)
		POINT_CLOUD_PREFIX(STRING),
		@Scriptable(aliases = "SCANNER_POSITION", providerClass = RvLocator.class)
		SCANNER_POSITION(POSITION3), 
		@Scriptable(aliases = "SCANNER_AXIS_X", providerClass = RvLocator.class)
		SCANNER_AXIS_X(DIRECTION3), 
		@Scriptable(aliases = "SCANNER_AXIS_Y", providerClass = RvLocator.class)
		SCANNER_AXIS_Y(DIRECTION3), 
		@Scriptable(aliases = "SCANNER_AXIS_Z", providerClass = RvLocator.class)
		SCANNER_AXIS_Z(DIRECTION3), 
		@Scriptable(aliases = "ORIGINAL_WIDTH", providerClass = RvLocator.class)
		ORIGINAL_WIDTH(INTEGER), 
		@Scriptable(aliases = "ORIGINAL_HEIGHT", providerClass = RvLocator.class)
		ORIGINAL_HEIGHT(INTEGER), 
		@Scriptable(aliases = "WIDTH", providerClass = RvLocator.class)
		WIDTH(INTEGER), 
		@Scriptable(aliases = "HEIGHT", providerClass = RvLocator.class)
		HEIGHT(INTEGER),
		@Scriptable(aliases = "IMAGE_LONGITUDE_SUBDIVISION", providerClass = RvLocator.class)
		IMAGE_LONGITUDE_SUBDIVISION(INTEGER),
		@Scriptable(aliases = "IMAGE_MARGIN", providerClass = RvLocator.class)
		IMAGE_MARGIN(INTEGER),
		@Scriptable(aliases = "LIMIT_LATTITUDE", providerClass = RvLocator.class)
		LIMIT_LATTITUDE(SCALE),
		@Scriptable(aliases = "IMAGE_BLOCK_LOAD_MODE", providerClass = RvLocator.class)
		IMAGE_BLOCK_LOAD_MODE(STRING),
		@Scriptable(aliases = "IMAGE_ROTATION", providerClass = RvLocator.class)
		IMAGE_ROTATION(ANGLE),

		@Scriptable(aliases = "BWINTENSITY_MIN", providerClass = RvLocator.class)
		BWINTENSITY_MIN(INTEGER), 
		@Scriptable(aliases = "BWINTENSITY_MED", providerClass = RvLocator.class)
		BWINTENSITY_MED(INTEGER), 
		@Scriptable(aliases = "BWINTENSITY_MAX", providerClass = RvLocator.class)
		BWINTENSITY_MAX(INTEGER), 
		@Scriptable(aliases = "HYPERLINK", providerClass = RvLocator.class)
		HYPERLINK(STRING), 
		@Scriptable(aliases = "CREATORID", providerClass = RvLocator.class)
		CREATORID(STRING), 
		@Scriptable(aliases = "PRODUCERNAME", providerClass = RvLocator.class)
		PRODUCERNAME(STRING), 
		@Scriptable(aliases = "DATECREATION", providerClass = RvLocator.class)
		DATECREATION(STRING),
		@Scriptable(aliases = "PIXEL_TYPE", providerClass = RvLocator.class)
		PIXEL_TYPE(STRING), 
		@Scriptable(aliases = "CALIBRATED", providerClass = RvLocator.class)
		CALIBRATED(STRING),
		@Scriptable(aliases = "DEPTHBUFFERFORMAT", providerClass = RvLocator.class)
		DEPTHBUFFERFORMAT(STRING),
		@Scriptable(aliases = "INFILENAME", providerClass = RvLocator.class)
		INFILENAME(STRING),

		@Scriptable(aliases = "PICK_ANGLE", providerClass = RvDEBase.class)
		PICK_ANGLE(BUTTON);

		private TypeField m_typeField;

		LocatorProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	};

	/**
	 * Uses a space, unlike the IMAGE_ROTATION property alias, so the two strings are not
	 * interchangeable.
	 */
	public static final String IMAGE_ROTATION = "IMAGE ROTATION";
	
	public enum VersionDate {
		MSL("17.02.2025"),
		DEFAULT("13.07.2015");
		String dateStr;
		public String getDateStr() {
			return dateStr;
		}
		/**
		 * Maps a date string to a known version. Anything unrecognised, including null or empty,
		 * falls back to DEFAULT, so callers never get null.
		 */
		static VersionDate fromString(String sStr) {
			// Without this guard, an empty string would prefix-match the first constant instead of
			// giving DEFAULT.
			if (RvUtil.isNullOrEmpty(sStr))
				return DEFAULT;
			// Makes "-" and "/" separators match the dotted form, e.g. "17/02/2025" becomes
			// "17.02.2025" and resolves to MSL. The day.month.year order is not changed, so
			// "2025-02-17" still gives DEFAULT.
			sStr = sStr.replace("-", ".");
			sStr = sStr.replace("/", ".");
			// Prefix match in declaration order, so a partial date such as "17.02" returns the
			// first constant it starts.
			for (VersionDate value : VersionDate.values()) {
				if (value.getDateStr().startsWith(sStr))
					return value;
			}
			return DEFAULT;
		}
		VersionDate(String str) {
			dateStr = str;
		}
	}


	public enum LocDataLocation {
		NONE,
		FOLDER,
		MSL
	};


	/**
	 * Immutable int-to-string pair; both fields are final.
	 */
	private static class IntString {
		final int key;
		final String value;
		public IntString(final int key, final String value) {
			this.key = key;
			this.value = value;
		}
	}


	public enum ImageMode {
		COLOR, 
		GRAY, 
		DEPTH
	};

	/**
	 * Suffixes are used verbatim. The colour and grey ones start with an underscore, while the
	 * depth and normal ones start with a space.
	 */
	public enum ImageFormat {
		COLOR("_C"),
		GRAY("_G"),
		@Deprecated
		MASK("_MSK"),
		DEPTH(" DEPTH"),
		NORMAL(" NORMAL"),
		DUALNORMAL(" DUAL_NORMAL")
		;
		
		private final String m_sSuffix;
		ImageFormat(final String strSuffix) {
			m_sSuffix = strSuffix;
		}
		
		public String getSuffix() {
			return m_sSuffix;
		}
	}


	/**
	 * Throws any Throwable, checked or not, without declaring it, through the unchecked cast to T.
	 * It never returns; the return type only lets callers write "throw rethrow$(t)".
	 */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}
}
