/*
 * Each constant pairs an optional Measurable with the Java classes a field value may have, and the
 * static helpers build UI field descriptors for properties from these constants. accepts and
 * acceptsClass check a value or class against a constant's accepted classes. Measurements are
 * judged only by their dimension. defaultDescriptor first asks the property for its own descriptor
 * and otherwise falls back to the switch in describe, which handles only some constants and yields
 * null for the rest. getType maps a dimension back to a constant by scanning in declaration order.
 */
package properties;

import app.project.RvMultiCampaign;

import java.awt.Color;
import java.awt.Cursor;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Vectors;

import util.HyperPath;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtil;
import util.units.DimensionUniverse;
import util.units.Measurable;
import util.units.RvMeasurement;

/**
 * A type defines the data that can be stored in a properties' field
 * and also defines which components are used to represent it.<br> 
 * The data associated with a field is stored by the model, 
 * referenced via the {@link IProperty}.
 */
public enum TypeField {

	// special specialized measurable fields:
	LENGTH(Measurable.LENGTH_GENERIC, RvMeasurement.class) {
		// Overrides the dimension-equality test in the base accepts: only an RvMeasurement
		// reporting this dimension through is() passes, and the listed RvMeasurement class is
		// never consulted here.
		@Override
		public boolean accepts(final Object o) {
			if ((o instanceof RvMeasurement) && (((RvMeasurement<?>) o).is(DimensionUniverse.LENGTH))) {
				return true;
			}
			return false;
		}
	},
	SURFACE(Measurable.SURFACE_GENERIC, RvMeasurement.class) {
		@Override
		public boolean accepts(final Object o) {
			if ((o instanceof RvMeasurement) && (((RvMeasurement<?>) o).is(DimensionUniverse.SURFACE))) {
				return true;
			}
			return false;
		}
	},
	VOLUME(Measurable.VOLUME_GENERIC, RvMeasurement.class) {
		@Override
		public boolean accepts(final Object o) {
			if ((o instanceof RvMeasurement) && (((RvMeasurement<?>) o).is(DimensionUniverse.VOLUME))) {
				return true;
			}
			return false;
		}
	},
	ANGLE(Measurable.ANGLE_GENERIC, RvMeasurement.class) {
		@Override
		public boolean accepts(final Object o) {
			if ((o instanceof RvMeasurement) && (((RvMeasurement<?>) o).is(DimensionUniverse.ANGLE))) {
				return true;
			}
			return false;
		}
	},
	TIME(Measurable.TIME_GENERIC, RvMeasurement.class) {
		@Override
		public boolean accepts(final Object o) {
			if ((o instanceof RvMeasurement) && (((RvMeasurement<?>) o).is(DimensionUniverse.TIME))) {
				return true;
			}
			return false;
		}
	},

	// unspecialized measurable fields:
	INTEGER(Measurable.INT_GENERIC, Long.class, Integer.class, Short.class, Byte.class),
	SCALE(Measurable.SCALAR_GENERIC, Float.class, Double.class),
	PERCENTAGE(Measurable.SCALAR_FRACTION, Float.class, Double.class),
	PIPE_DIAM(Measurable.PIPE_DIAM, Float.class, Double.class),
	LENGTH_SMALL(Measurable.LENGTH_SMALL, Float.class, Double.class),

	// enumerations:
	ENUMERATION(Object.class),
	
	POSITION(Measurable.SCALAR_GENERIC, Double.class, Float.class),
	POSITION3(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DISPLACEMENT3(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DIRECTION3(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	ANGLE3(Measurable.ANGLE_GENERIC, Tuple3d.class, Tuple3f.class),
	
	POSITION3_INVARIANT(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DISPLACEMENT3_INVARIANT(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DIRECTION3_INVARIANT(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	ANGLE3_INVARIANT(Measurable.ANGLE_GENERIC, Tuple3d.class, Tuple3f.class),
	
	DISPLACEMENT3_LITERAL(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	TUPLE3_LITERAL(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	
	DISPLACEMENT2_LITERAL(Measurable.LENGTH_GENERIC, Tuple2d.class, Tuple2f.class, Tuple3d.class, Tuple3f.class),
	TUPLE2_LITERAL(Measurable.SCALAR_GENERIC, Tuple2d.class, Tuple2f.class, Tuple2i.class, Tuple3d.class, Tuple3f.class),
	TUPLE2_INT(Measurable.INT_GENERIC, Tuple2d.class, Tuple2f.class, Tuple2i.class, Tuple3d.class, Tuple3f.class),


	QUATERNION(Measurable.SCALAR_GENERIC, Quat4d.class, Quat4f.class, Vectors.Vector4d.class, Vectors.Vector4f.class),

	// array fields:
	VERTEX_LIST(List.class, PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	PROVIDER_LIST(List.class, PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	CAMPAIGN_LIST(List.class, PM_Helper.PropertyList.class, PM_Helper.ListAction.class, RvMultiCampaign.class),
	GENERIC_LIST(PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	SCALAR_LIST(List.class),

	MATRIX3(Matrices.Mat3d.class, Matrices.Mat3f.class),
	MATRIX4(Matrices.Mat4d.class, Matrices.Mat4f.class),


	COLOR(Color.class),	

	STRING(String.class, Object.class),
	STRING_MULTILINE(String.class),
	STRING_LOG(String.class),
	HYPERPATH(String.class, URL.class, Path.class, URI.class, HyperPath.class),
	PATH(String.class, Path.class, HyperPath.class),
	FOLDER_PATH(String.class, Path.class, HyperPath.class),

	BOOLEAN(Boolean.class),
	BUTTON(Boolean.class, ButtonFeatures.class),

	EMPTY, // no accepted types
	NONE, // no accepted types
	UNKNOWN; // no accepted types
	
		
	/**
	 * Classes a value may be an instance of; empty for the constants declared without arguments,
	 * so for them only the measurement branch of acceptsClass can succeed.
	 */
	private final Class<?>[] m_acceptedClasses;
	/**
	 * Null for every constant built through the classes-only constructor, which makes getDimension
	 * return null for them.
	 */
	@Nullable private final Measurable m_eMeasurable;

	
	/** Returns the dimension of the measurable, or {@code null} if this type has none. */
	@Nullable
	public final DimensionUniverse getDimension() { return m_eMeasurable == null ? null : m_eMeasurable.getDimension(); }
	@Nullable
	public final Measurable getMeasurable() { return m_eMeasurable; }

	
	TypeField(Measurable e, Class<?>... accepts) {
		m_eMeasurable = e;
		m_acceptedClasses = accepts;
	}
	
	/**
	 * Delegates with a null measurable, so types such as COLOR or STRING carry no dimension.
	 */
	TypeField(Class<?>... accepts) {
		this(null, accepts);
	}
	
	public boolean acceptsClass(Class<?> o) {
		if (o == null) return false;
		// Any measurement class is accepted whenever this type has a dimension, no matter which
		// one; the accepted-class list is skipped entirely for measurements.
		if (RvMeasurement.class.isAssignableFrom(o)) {
			if (getDimension() != null) return true;
			return false;
		}
		for (Class<?> c : m_acceptedClasses) {
			// The listed class must be a supertype of o, so listing Object.class (STRING,
			// ENUMERATION) makes those types accept every non-measurement class.
			if (c.isAssignableFrom(o)) { return true; }
		}
		return false;
	}

	/** Returns whether the given object is of a type accepted by this
	 * representation specifier.
	 * 
	 * Measurables are tested by their dimension alone.
	 * 
	 * @param o the object to be tested
	 * @return {@code true}, iff the given object is of a type accepted as a value.
	 */
	public boolean accepts(Object o) {
		if (o == null) return false;
		if (o instanceof RvMeasurement<?>) {
			RvMeasurement<?> m = (RvMeasurement<?>) o;
			// Dimensions are compared by identity, so if both the measurement's and this type's
			// dimension are null, the measurement is accepted.
			if (m.getDimension() == getDimension()) { return true; }
			return false;
		}
		// Non-measurement values are checked by their runtime class only, so a List value is
		// accepted by every list type that names List.class.
		return acceptsClass(o.getClass());
	}
	
	public static IFieldDescriptor defaultDescriptor(IProperty p, IRvPropertyProvider o) {
		// A descriptor supplied by the property always wins; the type-based default is used only
		// when describe returns null, and that default may itself be null.
		final IFieldDescriptor self = p.describe(o);
		if (self != null) return self;
		TypeField t = p.getTypeField();
		return t.describe(p, o); 
	}
	
	IFieldDescriptor describe(IProperty p, IRvPropertyProvider o) {
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		RvTranslation tr = getTranslation(o, p);
		
		// Only INTEGER, COLOR, STRING, STRING_LOG, PATH, FOLDER_PATH, BOOLEAN and BUTTON produce a
		// descriptor; all other constants, including HYPERPATH and the measurement types, return
		// null.
		switch (this) { 
			case INTEGER: {
				return new PM_MeasurementDescriptor(tr, p, o, null);
			}
			case COLOR: {
				// Colour fields get freshly generated zero-inset layout constraints instead of the
				// shared label constraints.
				return new PM_FieldDescriptor(tr, p, o, new RvConstraints.Mig().gen("insets 0") );
			}
			case STRING: {
				return new PM_FieldDescriptor(tr, p, o, migLabel);
			}
			case STRING_LOG: {
				return new PM_FieldDescriptor(tr, p, o, RvUtilComponent.getMigTall());
			}
			case PATH:
			case FOLDER_PATH: {
				// Both path types share one hyperpath descriptor with no toggle property and no
				// action.
				return createHyperPathDescriptor(tr, p, null, o, null);
			}
			case BOOLEAN: {
				return new PM_FieldDescriptor(tr, p, o, migLabel );
			}
			case BUTTON: { 
				// The property's current value becomes the button's action only if it is an
				// Action; any other value, or null, leaves the button without one.
				final Action a = RvUtil.safeCastOrNull(o.getValue(p), Action.class);
				final ButtonFeatures fBtn = new ButtonFeatures(tr, RvTranslation.EMPTY, (String) null, (String) null, 32, IProperty.EditableState.ENABLED, true, JButton.class, (Cursor) null, (String) null, a);
				return new PM_ButtonFieldDescriptor(tr, p, o, fBtn, null);
			}
			default: {
				return null;
			}
		}
	}
	
	RvTranslation getTranslation(IRvPropertyProvider o, IProperty p) {
		// The key is the provider's context type and the property name joined by a dot, for
		// example "Pipe" and "DIAMETER" give "Pipe.DIAMETER".
		return new RvTranslation(o.contextDependentType()+"."+p.name());
	}
	
	/**
	 * The text field and the link button both get empty translations; only the outer label carries
	 * text, and the toggle property and action are passed through unchanged.
	 */
	public static PM_TextFieldDescriptor createHyperPathDescriptor(RvTranslation label, IProperty propHyper, IProperty propTogggle, IRvPropertyProvider o, Action actHyper) {
		final RvTranslation tr = RvTranslation.EMPTY;
		final RvConstraints.Mig migName = RvUtilComponent.getMigLabel();
		final TextFeatures ftLinkText = new TextFeatures(tr, tr, IProperty.EditableState.ENABLED, JTextField.class);
		final ButtonFeatures ftLinkEye = new ButtonFeatures(tr, tr, "link", 16, IProperty.EditableState.ENABLED, false, JButton.class, null, null, actHyper);
		return new PM_TextFieldDescriptor(label, propHyper, propTogggle, o, migName, ftLinkText, ftLinkEye);
	}

	
	public static IFieldDescriptor[] defaultDescriptors(IProperty[] p, IRvPropertyProvider o) {
		// Null or empty input yields an empty array rather than null; otherwise the result has one
		// entry per property in the same order, and entries may be null.
		if (RvUtil.isNullOrEmpty(p)) return new IFieldDescriptor[0];
		final IFieldDescriptor[] ret = new IFieldDescriptor[p.length];
		for (int i = 0; i < p.length; i++) {
			ret[i] = defaultDescriptor(p[i], o);
		}
		return ret;
	}

	
	/**
	 * Returns the first constant in declaration order whose dimension is identical to t. A null t
	 * therefore matches the first dimensionless constant, ENUMERATION at the latest. UNKNOWN is
	 * returned only when nothing matches.
	 */
	public static TypeField getType(DimensionUniverse t) {
		for (final TypeField ft : TypeField.values() ) {
			if (ft.getDimension() == t) return ft;
		}
		return UNKNOWN;
	}
	
}
