package pov;

import java.util.Observable;

import rv3D.NotNull;
import rv3D.Nullable;

import view.gen.RvCanvas3D;

/**
 * The point of view of a canvas that shows a station: the locator of the station, the locator
 * actually displayed (another version of it, e.g. its UHD one) and the acquisition key of the
 * point cloud shown with it. Observers are told of the changes of the key.
 */
public class RvPov extends Observable {

	@NotNull
	private final RvCanvas3D m_canvas;
	@Nullable
	private RvLocator m_locator;
	@Nullable
	private RvLocator m_usedLocator = null;
	@NotNull
	private String m_acquisitionKey = "";

	public RvPov(@NotNull RvCanvas3D canvas, @Nullable RvLocator locator) {
		m_canvas = canvas;
		m_locator = locator;
	}

	public RvCanvas3D canvas() { return m_canvas; }

	/** the locator of the station */
	public @Nullable RvLocator locator() { return m_locator; }

	public void setLocator(@Nullable RvLocator locator) {
		m_locator = locator;
		m_usedLocator = null;
	}

	/** the locator displayed: the version set with setUsedLocator, else the station's */
	public @Nullable RvLocator usedLocator() { return m_usedLocator != null ? m_usedLocator : m_locator; }

	public void setUsedLocator(@Nullable RvLocator usedLocator) { m_usedLocator = usedLocator; }

	public String name() { return m_locator != null ? m_locator.name() : ""; }

	public String acquisitionKey() { return m_acquisitionKey; }

	/** sets the key (null for none), telling the observers when bFireEvent */
	public void setAcquisitionKey(@Nullable String key, boolean bFireEvent) {
		String old = m_acquisitionKey;
		m_acquisitionKey = key != null ? key : "";
		if (bFireEvent && !old.equals(m_acquisitionKey)) {
			setChanged();
			notifyObservers(m_acquisitionKey);
		}
	}
}
