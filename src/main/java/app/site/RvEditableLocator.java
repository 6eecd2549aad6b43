/*
 * Wraps an existing locator in an editable copy: the constructor copies the source's state with
 * overwriteFrom, edits then happen on the copy, save() writes the copy back onto the source and
 * discardChanges() reloads the copy from it. getValue resolves the two nested property enums into
 * derived values (file path parts, type, level, position, north angle, partner id, hex colour,
 * metadata entries). It falls back to the base class lookup and finally to an empty string.
 * getAllPropertiesStream exposes the fixed, ordered property list held in propsToCsv instead of
 * the base class property set.
 */
package app.site;

import app.de.RvDEBase;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import pov.RvLocator;
import pov.panoramic.RvUtilPano;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;

import util.images.IRvFileExt;

public class RvEditableLocator extends RvLocator {

	/**
	 * The locator this copy was made from. It is the target of save, the origin for
	 * discardChanges, and its identity takes part in equals.
	 */
	@NotNull
	final RvLocator m_source;

	/**
	 * Ordered property list returned by getAllPropertiesStream; it is built once in the
	 * constructor and not modified afterwards in this class.
	 */
	private List<IProperty> propsToCsv;


	public RvEditableLocator(@NotNull RvLocator source) {
		super();
		m_source = Objects.requireNonNull(source);
		// The source state is copied first so the editable copy starts out equal to the source.
		overwriteFrom(source);

		// custom order of the list
		propsToCsv = new ArrayList<>();
	    // Final order is id, name, status, the 11 EditableLocatorProperty values in declaration
	    // order, comment, then the 11 LocatorMetaProperty values: 3 + 11 + 1 + 11 = 26 entries.
	    propsToCsv.add(RvLocator.LocatorProperty.LOC_ID);
	    propsToCsv.add(RvDEBase.BaseProperty.NAME);
	    propsToCsv.add(RvLocator.LocatorProperty.LOC_STATUS);

	    propsToCsv.addAll(Arrays.asList(EditableLocatorProperty.values()));

		propsToCsv.add(RvDEBase.BaseProperty.COMMENT);

		propsToCsv.addAll(Arrays.asList(LocatorMetaProperty.values()));
	}


	@Override
	public boolean equals(Object obj) {
		// Two editable locators are equal only if the base state matches and both wrap the very
		// same source object (reference comparison), so copies of different locators with
		// identical state are not equal.
		if(!super.equals(obj)) return false;
		if(obj instanceof RvEditableLocator other) {
			if(this.m_source == other.m_source) return true;
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Including m_source keeps the hash consistent with equals, since equal objects share the
		// same source reference.
		return Objects.hash(super.hashCode(), m_source);
	}

	// -------------------------------------------------------------------------
	// Customized interface
	// -------------------------------------------------------------------------

	public boolean save() {
		m_source.overwriteFrom(this);
		return true;
	}

	public boolean discardChanges() {
		this.overwriteFrom(m_source);
		return true;
	}

	@Override
	public Object getValue(IProperty prop) {
		// Lookup order is derived properties, then metadata properties, then the base class; each
		// later step runs only while the result is still null.
		EditableLocatorProperty propLocator = prop.as(EditableLocatorProperty.class);
		Object result = null;
		if(propLocator != null) {
			result = findInInnerProps(propLocator);
		}
		if(result == null) {
			LocatorMetaProperty propMeta = prop.as(LocatorMetaProperty.class);
			if(propMeta != null) {
				result = findInInnerMeta(propMeta);
			}
		}
		if(result == null) {
			result = super.getValue(prop);
		}

		// cast to "" if return null
		if(result == null) {
			// Any unresolved value becomes an empty string, so callers never receive null and
			// cannot tell a missing value from an empty one.
			result = "";
		}
		return result;
	}

	private Object findInInnerProps(EditableLocatorProperty propCsv) {
		switch(propCsv) {
			case FILENAME,PATH,EXTENSION -> {
				// Unconverted locators use the source UHD path, all others the locator file path.
				// For example, for /a/b/scan1.jpg, PATH is /a/b and FILENAME is scan1 with the
				// extension removed by IRvFileExt.
				Path fullPath = getStatus() == RvSiteStructurePov.PublicationStatus.UNCONVERTED ? getSourceUHD() : getPathLocFile();
				if(fullPath != null) {
					// PATH returns a Path object, matching its TypeField.PATH, while FILENAME and
					// EXTENSION return strings.
					return propCsv == EditableLocatorProperty.PATH ? fullPath.getParent() :
						propCsv == EditableLocatorProperty.FILENAME ? IRvFileExt.removeExt(fullPath.getFileName()).toString() :
						propCsv == EditableLocatorProperty.EXTENSION ? IRvFileExt.RvFileExt.getExtension(fullPath).toString() : null;
				} else {
					return null;
				}
			}
			case TYPE					-> {return isUHD() ? "UHD" : "SCAN";}
			// The level is the name of the parent node.
			case LEVEL					-> {return getParent().name();}
			case X,Y,Z 					->  {
				// X, Y and Z are the translation column (m03, m13, m23) of the depth-to-data
				// matrix after conversion by RvTransformations.
				Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
				return propCsv == EditableLocatorProperty.X ? mtx.m03 :
					propCsv == EditableLocatorProperty.Y ? mtx.m13 :
					propCsv == EditableLocatorProperty.Z ? mtx.m23 : null;
			}
			// Only UHD locators have a north angle, converted from the image rotation in radians
			// by RvUtilPano; every other locator reports 0.0.
			case NORTH_ANGLE			-> {return isUHD() ? RvUtilPano.radiansToPercent(imageDeltaRotation()).doubleValue() : 0.0;}
			case LINKED_LOCATOR			-> {
				RvLocator partner = getPartner();
				// Without a partner this yields null, so getValue goes on to the base class lookup
				// and then to an empty string.
				return partner == null ? null : partner.id();
			}
			case COLOR 					-> {
				Color rgba = getFillcolor();
				// Alpha is dropped and components are two-digit lowercase hex, e.g. Color(255,
				// 128, 0) gives "#ff8000".
				return String.format("#%02x%02x%02x", rgba.getRed(), rgba.getGreen(), rgba.getBlue());
			}
			default 			-> 	{return null;}
		}
	}

	private Object findInInnerMeta(LocatorMetaProperty propCsv) {
		switch(propCsv) {
			// Each metadata property reads one metadata key. AQUISITION_DATE reads "SurveyDate"
			// and SCANNER_MODEL reads "ScannerModel", while the others read the same key as their
			// Scriptable alias.
			case LocatorMetaProperty.AQUISITION_DATE -> { return getMetadata("SurveyDate"); }
			case LocatorMetaProperty.EDF_PALIER -> { return getMetadata("EDF.PALIER"); }
			case LocatorMetaProperty.EDF_CNPE -> { return getMetadata("EDF.CNPE"); }
			case LocatorMetaProperty.EDF_TRANCHE -> { return getMetadata("EDF.TRANCHE"); }
			case LocatorMetaProperty.EDF_BATIMENT -> { return getMetadata("EDF.BATIMENT"); }
			case LocatorMetaProperty.EDF_PLANCHER -> { return getMetadata("EDF.PLANCHER"); }
			case LocatorMetaProperty.EDF_LOCAL -> { return getMetadata("EDF.LOCAL"); }
			case LocatorMetaProperty.EDF_INDEX -> { return getMetadata("EDF.INDEX"); }
			case LocatorMetaProperty.EDF_NIVEAU -> { return getMetadata("EDF.NIVEAU"); }
			case LocatorMetaProperty.EDF_DED -> { return getMetadata("EDF.DED"); }
			case LocatorMetaProperty.SCANNER_MODEL -> { return getMetadata("ScannerModel"); }
			default 					-> 	{return null;}
		}
	}

	@Override
    public Stream<IProperty> getAllPropertiesStream() {
        // The stream follows the custom order built in the constructor.
        return propsToCsv.stream();
    }

	// -------------------------------------------------------------------------
    // Customized properties
    // -------------------------------------------------------------------------

	public static enum EditableLocatorProperty implements IProperty {
		/**
		 * Derived properties computed in findInInnerProps; each carries the TypeField that
		 * describes the kind of value it returns.
		 */
		@Scriptable(aliases="FILENAME",				providerClass=RvEditableLocator.class)		FILENAME(TypeField.STRING),
		@Scriptable(aliases="TYPE",					providerClass=RvEditableLocator.class) 	TYPE(TypeField.STRING),
		@Scriptable(aliases="PATH",					providerClass=RvEditableLocator.class) 	PATH(TypeField.PATH),
		@Scriptable(aliases="EXTENSION",			providerClass=RvEditableLocator.class) 	EXTENSION(TypeField.STRING),
		@Scriptable(aliases="LEVEL",					providerClass=RvEditableLocator.class) 	LEVEL(TypeField.STRING),
		@Scriptable(aliases="X",					providerClass=RvEditableLocator.class) 		X(TypeField.POSITION),
		@Scriptable(aliases="Y",					providerClass=RvEditableLocator.class) 		Y(TypeField.POSITION),
		@Scriptable(aliases="Z",					providerClass=RvEditableLocator.class) 		Z(TypeField.POSITION),
		@Scriptable(aliases="NORTH_ANGLE",			providerClass=RvEditableLocator.class) 	NORTH_ANGLE(TypeField.PERCENTAGE),
		@Scriptable(aliases="LINKED_LOCATOR",		providerClass=RvEditableLocator.class) 	LINKED_LOCATOR(TypeField.INTEGER),
		@Scriptable(aliases="COLOR",				providerClass=RvEditableLocator.class) 	COLOR(TypeField.STRING);

		private static final String VERSION = "1.0.0 (21/03/2025)";
		private TypeField m_typeField;

		private EditableLocatorProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

		public static String getVersionToString() {
			return "Version : " + VERSION;
		}
	}

	public static enum LocatorMetaProperty implements IProperty {
	    /**
	     * Metadata-backed properties resolved by findInInnerMeta. Unlike EditableLocatorProperty,
	     * their Scriptable providerClass is RvLocator.
	     */
	    @Scriptable(aliases="AQUISITION_DATE",		providerClass=RvLocator.class) 	AQUISITION_DATE(TypeField.TIME),
	    @Scriptable(aliases="EDF.PALIER",			providerClass=RvLocator.class) 	EDF_PALIER(TypeField.STRING),
		@Scriptable(aliases="EDF.CNPE",				providerClass=RvLocator.class) 	EDF_CNPE(TypeField.STRING),
		@Scriptable(aliases="EDF.TRANCHE",			providerClass=RvLocator.class) 	EDF_TRANCHE(TypeField.STRING),
		@Scriptable(aliases="EDF.BATIMENT",			providerClass=RvLocator.class) 	EDF_BATIMENT(TypeField.STRING),
		@Scriptable(aliases="EDF.PLANCHER",			providerClass=RvLocator.class) 	EDF_PLANCHER(TypeField.STRING),
		@Scriptable(aliases="EDF.LOCAL",				providerClass=RvLocator.class) 	EDF_LOCAL(TypeField.STRING),
		@Scriptable(aliases="EDF.INDEX",				providerClass=RvLocator.class) 	EDF_INDEX(TypeField.INTEGER),
		@Scriptable(aliases="EDF.NIVEAU",			providerClass=RvLocator.class) 	EDF_NIVEAU(TypeField.STRING),
		@Scriptable(aliases="EDF.DED",				providerClass=RvLocator.class) 	EDF_DED(TypeField.STRING),
		@Scriptable(aliases="SCANNER_MODEL",			providerClass=RvLocator.class) 	SCANNER_MODEL(TypeField.STRING);

	    private TypeField m_typeField;

		private LocatorMetaProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

}
