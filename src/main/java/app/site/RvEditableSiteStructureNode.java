/*
 * Models an editable site-structure node that keeps an optional link to the node it was copied
 * from. setDirty recomputes dirtiness by comparing against that source, and the node is always
 * dirty when there is none. save creates or updates the source, and discardChanges reloads from
 * it. Transform, centre, metadata-removal and DE-removal overrides throw
 * UnsupportedOperationException, while most other setters only delegate to the base class.
 * setValueDirect handles node properties such as altitudes, the map image, calibration points and
 * restore/apply actions, then reports the change through compileAndInformWorld.
 */
package app.site;

import app.de.RvDENode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

import pov.RvLocator;

import properties.IProperty;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.georef.RvMapGeoRef;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

public class RvEditableSiteStructureNode extends RvSiteStructureNode {

	/**
	 * Null for nodes created from scratch; set by the copy constructors or by the first save.
	 */
	@Nullable
	protected RvSiteStructureNode m_nodeSource;

	RvEditableSiteStructureNode() {
		super();
	}

	RvEditableSiteStructureNode(RvSiteStructure structure, String sName, RvMapGeoRef geoRef) {
		super(structure, sName, geoRef);
		// A new node has no saved counterpart yet, so setDirty reports it as dirty until saved.
		this.m_nodeSource = null;
	}

	RvEditableSiteStructureNode(RvSiteStructureNode nodeSource) {
		super();
		// State is copied first, then the given node is remembered as the reference for dirtiness,
		// save and discard.
		overwriteFrom(nodeSource);
		this.m_nodeSource = nodeSource;
	}

	RvEditableSiteStructureNode(RvEditableSiteStructureNode source) {
		this();
		// Copying another editable node shares its m_nodeSource reference, so both copies save
		// into and discard from the same source node.
		overwriteFrom(source);
	}

	public void overwriteFrom(RvEditableSiteStructureNode source) {
		super.overwriteFrom(source);
		this.m_nodeSource = source.m_nodeSource;
	}

	@Override
	public boolean setDirty() {
		// Dirty when there is no source, or when the state is no longer equivalentTo the source.
		m_bDirty = m_nodeSource == null ? true : !this.equivalentTo(m_nodeSource);
		return m_bDirty;
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		// Not available on the editable node: this override and the matrix, centre,
		// relative-transform and removeFromDE overrides below all throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeFromDE() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDefaultAltitudeInDataSystem(double val, boolean bFireEvents) {
		super.setDefaultAltitudeInDataSystem(val, bFireEvents);
	}

	@Override
	public void setCurrentAltitudeInDataSystem(double val, boolean bFireEvents) {
		super.setCurrentAltitudeInDataSystem(val, bFireEvents);
	}

	@Override
	public boolean setDateModified(Date aDate) {
		return super.setDateModified(aDate);
	}

	@Override
	public void addStructureVectorName(String name) {
		super.addStructureVectorName(name);
	}

	@Override
	public void setStructureVectorNames(ArrayList<String> names) {
		super.setStructureVectorNames(names);
	}

	@Override
	public void setUserName(String name, boolean bFireEvent) {
		super.setUserName(name, bFireEvent);
	}

	@Override
	public void restorePointsGeoRef() {
		super.restorePointsGeoRef();
	}

	@Override
	public boolean removeChild_DUM(RvDENode node) {
		return super.removeChild_DUM(node);
	}

	@Override
	public void removeChildren_DUM() {
		super.removeChildren_DUM();
	}

	@Override
	public void setFilename(String val) {
		super.setFilename(val);
	}

	@Override
	public boolean setFolderName(String val) {
		return super.setFolderName(val);
	}

	@Override
	public boolean setParent(RvSiteStructureNode node) {
		return super.setParent(node);
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		// Properties that are not node properties are handled entirely by the base class.
		SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
		if(propNode == null) {
			return super.setValueDirect(prop, newValue, bInformWorld);
		}

		// The value before the change is captured so compileAndInformWorld can report old and new
		// values.
		Object oldValue = getValue(prop);

		switch(propNode) {
			case DEFAULT_ALTITUDE :
				if(newValue instanceof RvMeasurement<?> measurement) {
					if(measurement.is(DimensionUniverse.LENGTH)) {
						// A length is converted to metres and then by GUItoProvider into the data
						// system, e.g. 250 cm becomes 2.5 m before conversion. Non-length or
						// non-measurement values return false without any notification.
						double altiInMotorData = GUItoProvider(measurement.convertTo(UnitOfLength.METRE).doubleValue());
						setDefaultAltitudeInDataSystem(altiInMotorData, bInformWorld);
					} else {
						return false;
					}
				} else {
					return false;
				}
				break;
			case DEFAULT_ALTITUDE_COMMON :
				// This altitude cannot be set here; the call is rejected.
				return false;
			case CURRENT_ALTITUDE :
				if(newValue instanceof RvMeasurement<?> measurement) {
					if(measurement.is(DimensionUniverse.LENGTH)) {
						double altiInMotorData = GUItoProvider(measurement.convertTo(UnitOfLength.METRE).doubleValue());
						setCurrentAltitudeInDataSystem(altiInMotorData, bInformWorld);
					} else {
						return false;
					}
				} else {
					return false;
				}
				break;
			case IMAGE_PATH:
				// Accepts a HyperPath, a String parsed into a HyperPath, or a Path; any other type
				// leaves path null, which is still passed to setPathMapImage.
				Path path = null;
				if(newValue instanceof HyperPath hp) {
					path = hp.getPath();
				} else if(newValue instanceof String) {
					HyperPath hp = new HyperPath((String) newValue, Path.class);
					path = hp.getPath();
				} else if(newValue instanceof Path) {
					path = (Path) newValue;
				}
				m_mainGeoRef.setPathMapImage(path, this);
				// A new map image affects all four calibration coordinates, so each is announced
				// with a null old value.
				dispatchPropertyChange(SiteStructureNodeProperty.PIXEL_COORD_ONE, null);
				dispatchPropertyChange(SiteStructureNodeProperty.PIXEL_COORD_TWO, null);
				dispatchPropertyChange(SiteStructureNodeProperty.MOTOR_COORD_ONE, null);
				dispatchPropertyChange(SiteStructureNodeProperty.MOTOR_COORD_TWO, null);
				setDirty(true);
				break;
			case MOTOR_COORD_ONE :
				// Calibration points accept only Point3d and narrow it to float. Other types are
				// ignored but still reach compileAndInformWorld and return true.
				if(newValue instanceof Points.Point3d p) {
					m_mainGeoRef.setCurrentMotorCoord(new Points.Point3f(p));
				}
				break;
			case PIXEL_COORD_ONE :
				// Pixel coordinates keep only the x and y of the given point.
				if(newValue instanceof Points.Point3d p) {
					m_mainGeoRef.setCurrentPixCoord(new Points.Point2f(p.xf(), p.yf()));
				}
				break;
			case MOTOR_COORD_TWO :
				if(newValue instanceof Points.Point3d p) {
					m_mainGeoRef.setCurrentMotorCoord2(new Points.Point3f(p));
				}
				break;
			case PIXEL_COORD_TWO :
				if(newValue instanceof Points.Point3d p) {
					m_mainGeoRef.setCurrentPixCoord2(new Points.Point2f(p.xf(), p.yf()));
				}
				break;
			case RESTORE :
				restorePointsGeoRef();
				break;
			case APPLY :
				// Applies the edited calibration points, refreshes the preview and marks the node
				// dirty.
				applyCalibrationPointsModification(false);
				refreshPreview();
				setDirty(true);
				break;
			default :
				// Unhandled node properties are logged and rejected without notification.
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		};

		// Reached only by the branches that break out of the switch.
		this.compileAndInformWorld(prop, oldValue, bInformWorld);
		return true;
	}

	@Override
	protected RvSiteStructurePov addLocatorChild(RvLocator loc) {
		return super.addLocatorChild(loc);
	}

	// -------------------------------------------------------------------------
	// Customized interface
	// -------------------------------------------------------------------------

	@Override
	public boolean save() {
		// The first save creates a new base node copied from this one and links to it; later saves
		// update that node in place.
		if(m_nodeSource == null){
			m_nodeSource = new RvSiteStructureNode(this);
		} else {
			m_nodeSource.overwriteFrom(this);
		}
		setDirty(false);
		return true;
	}

	public boolean discardChanges() {
		if(m_nodeSource == null){
			// With no source there is nothing to revert to, so only an error is logged, yet the
			// method still returns true.
			Rvlog.logger.error("Cannot discard changes for: " + name());
		} else {
			this.overwriteFrom(m_nodeSource);
			setDirty(false);
		}
		return true;
	}

}
