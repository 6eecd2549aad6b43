package util.components;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

import util.RvNonTranslation;

/**
 * An object that shows a popup (a bubble) when hovered: it fills a {@link RvPopupContent}, or
 * gives an HTML description. A plain provider only needs to give its description; by default it
 * lists its properties.
 */
public interface IRvPopupProvider extends IRvPropertyProvider {

	/** @return the HTML body describing the object: one line a property by default */
	default String getPopupDescription() {
		return getAllPropertiesStream().map(p -> p + " : " + getValueAsString(p)).collect(Collectors.joining("<br>"));
	}

	/**
	 * Adds the object's lines to the popup: its description by default.
	 * 
	 * @return true if something was added
	 */
	default boolean addPopupContent(RvPopupContent popupContent) {
		String sDescription = getPopupDescription();
		if (sDescription == null || sDescription.isEmpty())
			return false;
		popupContent.addContent(this, new RvNonTranslation("<html>" + sDescription + "</html>"));
		return true;
	}

	@Override
	default String contextDependentType() {
		return getClass().getSimpleName();
	}

	@Override
	default Stream<IProperty> getAllPropertiesStream() {
		return Stream.empty();
	}
}
