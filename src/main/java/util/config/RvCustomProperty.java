package util.config;

import app.de.RvDEBase;
import app.de.RvDENode;

import io.rvm.RvLoaderAtt;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ISettable;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * A custom attribute identified by a key. Values are kept as String metadata on RvDEBase
 * providers, and other provider types are refused.
 */
public class RvCustomProperty implements ISettable<IRvPropertyProvider, Object>
{
	public static final String ALL_OBJECTS_CUSTOM_PROPS = "ALL"; //$NON-NLS-1$

	public static final String TYPE_KEY = "TYPE"; //$NON-NLS-1$

	/** the key for this Raven Custom Property */
	@NotNull
	protected final String m_sKey;

	/** A valid TypeField */
	@NotNull
	protected TypeField m_eType = TypeField.STRING;

	/**
	 * A caption that will appear in front of the key in the attributes panel.
	 */
	@Nullable
	private RvNonTranslation m_caption;

	/**
	 * A tooltip to associate with the property in the attributes panel.
	 */
	@Nullable
	private RvNonTranslation m_tooltip;

	/**
	 * A flag to indicate if this property should be in the bubble
	 */
	@NotNull
	protected RvRuleManager.PropertyVisibility m_eBubble = RvRuleManager.PropertyVisibility.HIDE;

	/** A flag to indicate if this property should be in the Table */
	@NotNull
	protected RvRuleManager.PropertyVisibility m_eTable = RvRuleManager.PropertyVisibility.HIDE;

	/** A flag to indicate if the property should be editable */
	@NotNull
	protected IProperty.EditableState m_bEditable = IProperty.EditableState.READ_ONLY;

	public String getKey()
	{
		return m_sKey;
	}

	@Override
	public String name()
	{
		return m_sKey;
	}

	/*
	 * (non-Javadoc)
	 * @see properties.IProperty#getTypeField()
	 */
	@Override
	public TypeField getTypeField()
	{
		return m_eType;
	}

	public RvNonTranslation getCaption()
	{
		return m_caption;
	}

	/*
	 * (non-Javadoc)
	 * @see properties.IProperty#getTranslation()
	 */
	@Override
	public RvTranslation getTranslation()
	{
		return getCaption();
	}

	public RvNonTranslation getTooltip()
	{
		return m_tooltip;
	}

	public RvRuleManager.PropertyVisibility getBubble()
	{
		return m_eBubble;
	}

	public RvRuleManager.PropertyVisibility isInTable()
	{
		return m_eTable;
	}

	/*
	 * (non-Javadoc)
	 * @see properties.IProperty#getEditable(IRvPropertyProvider)
	 */
	@Override
	public IProperty.EditableState getEditable(IRvPropertyProvider prov)
	{
		// A locked RvDEBase is always read-only, whatever the configured editability. Null or
		// other providers get the configured value.
		if (prov instanceof RvDEBase && ((RvDEBase) prov).isLocked())
			return IProperty.EditableState.READ_ONLY;
		else
			return m_bEditable;
	}

	/**
	 * Look for a Custom Property by key.
	 * @param sKey The property key.
	 * @return The Custom Property (if found).
	 * @category Getter
	 */
	@Nullable
	public static RvCustomProperty find(String sKey)
	{
		// Searches the current rule manager's attributes and returns the first match, or null if
		// none matches.
		return streamAttributes()
		.filter(prop -> prop.equalsKey(sKey))
		.findFirst()
		.orElse(null);
	}

	/**
	 * Stream of custom properties (attributes)
	 */
	public static Stream<RvCustomProperty> streamAttributes() {
		return RvRuleManager.getCurrent().streamAttributes();
	}

	/**
	 * constructor.
	 * @param sKey The property key.
	 */
	public RvCustomProperty(@NotNull String sKey)
	{
		m_sKey = Objects.requireNonNull(sKey);
	}

	/**
	 * overridden equals operator (assumes different properties have different keys, compared case-insensitively)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof RvCustomProperty)
		{
			RvCustomProperty other = (RvCustomProperty) obj;
			// Keys compare case-insensitively, so "Size" and "SIZE" are the same property.
			return getKey().equalsIgnoreCase(other.getKey());
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		// Upper-casing keeps hashCode consistent with equals: "Size" and "SIZE" both hash as
		// "SIZE".
		return getKey().toUpperCase().hashCode();
	}

	/**
	 * getValue - returns the metadata value for this key if it is a String, an empty String otherwise. Providers that
	 * are not DEBase objects yield null.
	 */
	@Override
	public Object getValue(IRvPropertyProvider prov )
	{
		// Absent or non-String metadata on an RvDEBase yields "", while any other provider yields
		// null after a warning.
		Object ret = null;
		if (prov instanceof RvDEBase)
		{
			RvDEBase item = (RvDEBase) prov;
			ret = item.getMetadata(getKey());
			if (ret instanceof String)
			{
				return (String) ret;
			}
			else
				return "";
		}
		else
		{
			Rvlog.logger.warn("Unhandled {}.getValue({}) ", prov.getClass().getSimpleName(), getKey()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ret;
	}

	/**
	 * This will set the value of the property irrespective of what is already in the meta data. Only String values
	 * are stored. The current node can be changing or added to in this method.
	 */
	@Override
	public boolean setValue(final IRvPropertyProvider prov, Object value, boolean bFire )
	{
		if( prov instanceof RvDEBase)
		{
			RvDEBase item = (RvDEBase) prov;
			// Non-String values are ignored, leaving the metadata unchanged, yet true is still
			// returned.
			if (value instanceof String)
			{
				item.addMetadata(getKey(), value, bFire);
			}
			return true; // true means the property was accepted and the algorithm is complete
		}
		else
		{
			Rvlog.logger.error("Unsure how to set the value " + getKey() + " for non DEBase class " + prov.getClass().getSimpleName()); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}

	/**
	 * Set the tooltip for this custom property.
	 * @param sTooltip The tooltip.
	 */
	public void setTooltip(String sTooltip) {
		m_tooltip = new RvNonTranslation(sTooltip);
	}

	/**
	 * Set the caption for this custom property.
	 * @param sCaption The caption.
	 */
	public void setCaption(String sCaption) {
		m_caption = new RvNonTranslation(sCaption);
	}

	/**
	 * This sets the editability of the property.
	 * @param sEditable The name of an EditableState (read-only refers to whether or not it can be altered when
	 * displayed in the attribute panel).
	 * @return true if the value was valid. false, otherwise
	 * @category Setter
	 */
	public boolean setEditable(String sEditable) {
		try {
			// Needs the exact, case-sensitive constant name. On failure the previous value is
			// kept.
			m_bEditable = IProperty.EditableState.valueOf(sEditable);
			return true;
		}
		catch (IllegalArgumentException e) {
			Rvlog.logger.error(sEditable + " is an unknown editability flag."); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * This sets the property type for this custom property.
	 * @param sTypeField The type of property to use
	 * @return true if the value can be converted to a valid TypeField. false, otherwise
	 */
	public boolean setType( String sTypeField )
	{
		// An unknown name yields null here, and the type is then left unchanged.
		TypeField eType = RvUtil.valueOf(TypeField.class, sTypeField);
		if (eType == null)
		{
			Rvlog.logger.error(sTypeField + " is an unknown TypeField."); //$NON-NLS-1$
			return false;
		}
		m_eType = eType;
		return true;
	}

	/**
	 * This sets the visibility of the property relative to the bubble mode
	 */
	public boolean setBubble(String sEnumName) {
		try {
			m_eBubble = RvRuleManager.PropertyVisibility.valueOf(sEnumName);
			return true;
		}
		catch (IllegalArgumentException e) {
			Rvlog.logger.error(sEnumName + " is an unknown visibility flag."); //$NON-NLS-1$
			return false;
		}
	}

	/**
 * Sets the visibility flag of the custom property relative to the bubble module.
 * @param eVisible The visibility flag.
	 * @return true if set, false otherwise.
 * @category Setter
 */
	public boolean setBubble(@Nullable RvRuleManager.PropertyVisibility eVisible) {
		// A null flag is rejected and the previous visibility is kept.
		if (eVisible == null) {
			return false;
		}
		m_eBubble = eVisible;
		return true;
	}

	/**
	 * This sets the visibility of the property relative to the table mode
	 */
	public boolean setInTable(String sEnumName) {
		try {
			m_eTable = RvRuleManager.PropertyVisibility.valueOf(sEnumName);
			return true;
		}
		catch (IllegalArgumentException e) {
			Rvlog.logger.error(sEnumName + " is an unknown visibility flag."); //$NON-NLS-1$
			return false;
		}
	}

	public static String getTypeFromMetaData(RvDEBase de)
	{
		return getValueFromMetaData(de, TYPE_KEY);
	}


	/** Returns the metadata value for the key if it is a String, null otherwise. */
	public static String getValueFromMetaData(RvDEBase de, String sKey)
	{
		// Unlike getValue, absent or non-String metadata gives null here rather than "".
		String ret = null;
		Object obj = de.getMetadata(sKey);
		if( obj instanceof String)
		{
			ret = (String) obj;
		}
		return ret;
	}

	/** A helper method for parsing the values of custom properties (attributes). */
	public String parseAsString(IRvPropertyProvider prov) {
		StringBuilder s = new StringBuilder();
		String value = prov.getValueAsString(this);
		// An empty value produces an empty string. Otherwise the output is caption, "|=", value,
		// e.g. "Size|=42". A null caption appears as "null".
		if (!value.isEmpty()) {
			s.append(getTranslation()).append("|=").append(value); //$NON-NLS-1$
		}
		return s.toString();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();

		s.append("Key=" + getKey()); //$NON-NLS-1$
		s.append("\nType=" + getTypeField()); //$NON-NLS-1$
		s.append("\nCaption=" + getCaption()); //$NON-NLS-1$
		s.append("\nTooltip=" + getTooltip()); //$NON-NLS-1$
		s.append("\nBubble Visibility=" + getBubble().name()); //$NON-NLS-1$
		s.append("\nTable Visibility=" + isInTable().name()); //$NON-NLS-1$
		// A null provider skips the lock check, so this shows the configured editability.
		s.append("\nEditability=" + getEditable(null).name()); //$NON-NLS-1$

		return s.toString();
	}

	public static boolean isType(RvDENode node, RvLoaderAtt.TypeNode eType)
	{
		return eType.matches(getTypeFromMetaData(node));
	}

	/** An empty or null list of types matches every node. */
	public static boolean isType(RvDENode tag, List<RvLoaderAtt.TypeNode> vTypes)
	{
		// A null or empty list matches every node. Otherwise one matching type is enough.
		if (RvUtil.isNullOrEmpty(vTypes)) {
			return true;
		}

		for (RvLoaderAtt.TypeNode eType : vTypes) {
			if (eType.matches(getTypeFromMetaData(tag))) {
				return true;
			}
		}

		return false;
	}
}
