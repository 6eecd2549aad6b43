package cysabex;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.nio.file.Paths;

import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.ScrollableSizeHint;

import main.MySurvey_Core;

import preferences.Translation;

import properties.MySurveyPropertyComponent;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Container for the property pane of the selected element.
 */
@SuppressWarnings("serial")
public class DF_PropertyView extends DF_Background {

	@Nullable
	private MySurveyPropertyComponent m_propertyComponent = null;

	/**
	 * Stretches the pane to the width of the view, or holds it at its minimum width, scrolled
	 * sideways, where the view is narrower; scrolled down when it is longer. The minimum stands
	 * for the preferred width, as a wrapped text area (the comments) asks for the width it has.
	 */
	private final JXPanel m_viewport = new JXPanel(new BorderLayout()) {
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(getMinimumSize().width, super.getPreferredSize().height);
		}
	};

	public DF_PropertyView(@NotNull MySurvey_Core core, @NotNull String placeHolder) {
		super(core, new Path(placeHolder));
		setLayout(new BorderLayout());
		m_viewport.setScrollableWidthHint(ScrollableSizeHint.MINIMUM_STRETCH);
		m_viewport.setScrollableHeightHint(ScrollableSizeHint.PREFERRED_STRETCH);
		add(new JScrollPane(m_viewport), BorderLayout.CENTER);
		updateTitleIcon();
		setTitleText(Translation.getString("DF_PropertyView.ttc.1"));
		setActionOffers(getDefActionOffers());
	}

	@Override
	@Nullable
	public MySurveyPropertyComponent component() {
		return m_propertyComponent;
	}

	/** Shows the given property pane in place of the previous one. */
	public void setView(@Nullable MySurveyPropertyComponent propertyComponent) {
		if (m_propertyComponent != null)
			m_viewport.remove(m_propertyComponent);
		m_propertyComponent = propertyComponent;
		if (propertyComponent != null)
			m_viewport.add(propertyComponent, BorderLayout.CENTER);
		getContentPane().revalidate();
	}

	@Override
	protected final DefaultDockActionSource getDefActionOffers() {
		return new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
	}

	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get("icons/titlebars/s18/", "properties");
	}
}
