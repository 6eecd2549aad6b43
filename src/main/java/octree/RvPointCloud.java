package octree;

import app.project.RvProject;

import java.util.Observer;

import properties.IProperty;
import properties.ObservableProperties;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.RvSpatialIndexingHelper;
import util.orga.RvMetadataSet;

/**
 * A point cloud of a project (a station, an octree): a spatial index with its metadata, whose
 * properties tell their observers of their changes.
 */
public abstract class RvPointCloud extends RvSpatialIndexingHelper {

	/** the metadata read from or written to the files of the cloud */
	@NotNull
	protected RvMetadataSet m_metadata = new RvMetadataSet();

	private final ObservableProperties m_observableProperties = new ObservableProperties();

	@Override
	@Nullable
	public RvProject getRelatedProject() { return getProject(); }

	@NotNull
	public RvMetadataSet getMetadataSet() { return m_metadata; }

	@NotNull
	public RvMetadataSet getMetadata() { return m_metadata; }

	@Override
	public void observeProperty(IProperty prop, Observer observer) {
		m_observableProperties.observeProperty(prop, observer);
	}

	@Override
	public void stopObservingParameter(IProperty prop, Observer observer) {
		m_observableProperties.stopObservingParameter(prop, observer);
	}

	@Override
	public void dispatchPropertyChange(IProperty prop, Object oldValue) {
		m_observableProperties.dispatchPropertyChange(prop, oldValue);
	}
}
