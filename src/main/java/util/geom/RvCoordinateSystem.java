/*
 * Holds a project coordinate system: a type, a name, user data, string-keyed metadata and an
 * inner-to-parent 4x4 matrix. set, setSystemName and setMatInnerToParentCS notify the Observable
 * observers after changing state; setUserData and setMetadata do not. The NAME and MATRIX
 * properties expose the name and the matrix through this class's getter and setter references.
 * copyFrom backs both the copy constructor and set, and copies the matrix values rather than
 * sharing the matrix.
 */
package util.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.stream.Stream;

import io.project.IRvProject;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;

/**
 * A coordinate system of a project, observable: its observers are told of every change (set, new matrix, new name).
 */
public class RvCoordinateSystem extends Observable implements IRvCoordinateSystem, IRvPropertyProvider {

	/**
	 * The name can be edited only when the type is USER_DEFINED; for any other type it is shown
	 * read-only.
	 */
	public static final IProperty NAME = IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING, "name",
			RvCoordinateSystem::getSystemName, RvCoordinateSystem::setSystemName,
			cs -> cs.getType() == CoordinateSystemType.USER_DEFINED ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY);
	public static final IProperty MATRIX = IRvPropertyProvider.createSimpleReadWrite(TypeField.MATRIX4, "matrix",
			RvCoordinateSystem::getTransformInnerToParent, RvCoordinateSystem::setMatInnerToParentCS,
			cs -> IProperty.EditableState.READ_ONLY);

	protected IRvProject m_project;
	protected CoordinateSystemType m_type;
	protected String m_name;
	protected Object m_userData;
	/**
	 * This field is final and is only changed in place with set or setIdentity. The getter hands
	 * out a copy, so a caller cannot change it without going through the notifying setter.
	 */
	protected final Mat4d m_matInnerToParent = RvMatrixTransformation.createIdentityMatrix();
	protected final Map<String, Object> m_metadata = new HashMap<>();

	public RvCoordinateSystem(@Nullable IRvProject project, @NotNull CoordinateSystemType type) {
		m_project = project;
		m_type = type;
	}

	/** A copy of other, without its observers */
	public RvCoordinateSystem(@NotNull IRvCoordinateSystem other) {
		m_type = other.getType();
		// The new object starts with no observers. Metadata and user data are copied only when the
		// source is an RvCoordinateSystem.
		copyFrom(other);
	}

	/** The system whose inner to parent transform is the frame cart */
	public RvCoordinateSystem(@NotNull RvCartesianSystem cart, @Nullable IRvProject project, @NotNull CoordinateSystemType type,
			String name, @Nullable Object userData) {
		this(project, type);
		m_name = name;
		m_userData = userData;
		m_matInnerToParent.set(cart.getTransformInnerToParent());
	}

	private void copyFrom(IRvCoordinateSystem other) {
		m_project = other.getProject();
		m_type = other.getType();
		m_name = other.getSystemName();
		m_matInnerToParent.set(other.getTransformInnerToParent());
		// The map is cleared first, so keys that the source lacks do not survive a set.
		m_metadata.clear();
		// For other implementations the metadata can only be read key by key, so none is copied
		// and the current user data is kept.
		if (other instanceof RvCoordinateSystem cs) {
			m_metadata.putAll(cs.m_metadata);
			m_userData = cs.m_userData;
		}
	}

	/** Takes all the values of other and tells the observers */
	public void set(@NotNull IRvCoordinateSystem other) {
		copyFrom(other);
		changed();
	}

	private void changed() {
		// Observable's notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers();
	}

	@Override
	public CoordinateSystemType getType() {
		return m_type;
	}

	@Override
	public String getSystemName() {
		return m_name;
	}

	@Override
	public void setSystemName(String name) {
		m_name = name;
		changed();
	}

	@Override
	public IRvProject getProject() {
		return m_project;
	}

	@Nullable
	public Object getUserData() {
		return m_userData;
	}

	public void setUserData(@Nullable Object userData) {
		m_userData = userData;
	}

	@Override
	public Object getMetadata(String key) {
		return m_metadata.get(key);
	}

	public void setMetadata(String key, Object value) {
		m_metadata.put(key, value);
	}

	@Override
	public Mat4d getTransformInnerToParent() {
		return new Mat4d(m_matInnerToParent);
	}

	@Override
	public void setMatInnerToParentCS(@Nullable Mat4d mat) {
		// A null matrix resets the transform to identity.
		if (mat == null) {
			m_matInnerToParent.setIdentity();
		} else {
			m_matInnerToParent.set(mat);
		}
		changed();
	}

	@Override
	public String contextDependentType() {
		return "CoordinateSystem";
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(NAME, MATRIX);
	}

	/** Two systems are the same when they have the same type, name and project */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IRvCoordinateSystem cs)) {
			return false;
		}
		// The project is compared by reference, and the matrix is ignored.
		return m_type == cs.getType() && Objects.equals(m_name, cs.getSystemName()) && m_project == cs.getProject();
	}

	@Override
	public int hashCode() {
		// Only type and name are hashed, which equal objects always share.
		return Objects.hash(m_type, m_name);
	}

	@Override
	public String toString() {
		// An unnamed system prints its type instead.
		return m_name != null ? m_name : String.valueOf(m_type);
	}
}
