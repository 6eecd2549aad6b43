package util.indexation;

import app.site.RvTransformations;

import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import util.picking.RvNormalTool;

/**
 * One point of a point cloud: coordinates, and whatever the format holds beside them (colour,
 * intensity, normal, station id, flags). Records without a field give its empty value.
 */
public interface IRvSpatialIndexingRecord {

	float getX();

	float getY();

	float getZ();

	default double getXD() { return getX(); }

	default double getYD() { return getY(); }

	default double getZD() { return getZ(); }

	default Points.Point3f getCoords() { return new Points.Point3f(getX(), getY(), getZ()); }

	default Points.Point3d getCoordsD() { return new Points.Point3d(getXD(), getYD(), getZD()); }

	/** packed RGB colour, 0 when the record has none */
	default int getColor() { return 0; }

	/** intensity in [0,1] */
	default float getIntensity() { return 0f; }

	/** intensity in [0,255] */
	default int getIntensityByte() { return Math.round(getIntensity() * 255f); }

	/** packed normal, 0 when the record has none */
	default int getNormalPacked() { return 0; }

	default Vectors.Vector3f getNormal() { return getNormalPacked() == 0 ? null : RvNormalTool.defaultNormalPacked2normal(getNormalPacked()); }

	/** the station (source) id */
	default int getId() { return 0; }

	default int getFlags() { return 0; }

	/** true when one of the mask's flag bits is set */
	default boolean isAnyFieldTrue(int mask) { return (getFlags() & mask) != 0; }

	/** what the record was enriched with (its node, its locator), null if none */
	default Object getUserData() { return null; }

	/** a copy of the record, its coordinates moved from the real system to the motor one */
	default IRvSpatialIndexingRecord getRealToMotor() {
		IRvMutableSpatialIndexingRecord.Default rec = new IRvMutableSpatialIndexingRecord.Default(this);
		rec.setCoord(RvTransformations.realToMotor(getXD(), getYD(), getZD()));
		return rec;
	}

	/** coordinates only, in double precision */
	class SimpleCoord3D implements IRvSpatialIndexingRecord {
		protected double m_x, m_y, m_z;

		public SimpleCoord3D() {}
		public SimpleCoord3D(double x, double y, double z) { m_x = x; m_y = y; m_z = z; }
		public SimpleCoord3D(Tuple3 pt) { this(pt.xd(), pt.yd(), pt.zd()); }
		public SimpleCoord3D(IRvSpatialIndexingRecord rec) { this(rec.getXD(), rec.getYD(), rec.getZD()); }

		@Override public float getX() { return (float) m_x; }
		@Override public float getY() { return (float) m_y; }
		@Override public float getZ() { return (float) m_z; }
		@Override public double getXD() { return m_x; }
		@Override public double getYD() { return m_y; }
		@Override public double getZD() { return m_z; }
		@Override public String toString() { return m_x + " " + m_y + " " + m_z; }
	}

	/** coordinates in a plane, z being 0 */
	class SimpleCoord2D extends SimpleCoord3D {
		public SimpleCoord2D(double x, double y) { super(x, y, 0); }
	}

	/** coordinates copied from another record or tuple */
	class Coord3D extends SimpleCoord3D {
		public Coord3D() {}
		public Coord3D(IRvSpatialIndexingRecord rec) { super(rec); }
		public Coord3D(Tuple3 pt) { super(pt); }
		public Coord3D(double x, double y, double z) { super(x, y, z); }
	}

	/** coordinates and colour */
	class ColoredCoord3D extends Coord3D {
		protected int m_color;

		public ColoredCoord3D() {}
		public ColoredCoord3D(IRvSpatialIndexingRecord rec) { super(rec); m_color = rec.getColor(); }

		@Override public int getColor() { return m_color; }
	}

	/** a full copy of every field */
	class Default extends ColoredCoord3D {
		protected float m_intensity;
		protected int m_normalPacked, m_id, m_flags;
		protected Object m_userData;

		public Default() {}
		public Default(IRvSpatialIndexingRecord rec) {
			super(rec);
			m_intensity = rec.getIntensity();
			m_normalPacked = rec.getNormalPacked();
			m_id = rec.getId();
			m_flags = rec.getFlags();
			m_userData = rec.getUserData();
		}

		@Override public float getIntensity() { return m_intensity; }
		@Override public int getNormalPacked() { return m_normalPacked; }
		@Override public int getId() { return m_id; }
		@Override public int getFlags() { return m_flags; }
		@Override public Object getUserData() { return m_userData; }
	}

	/** a record that keeps its source and adds user data (its node, its locator) */
	class Enrich implements IRvSpatialIndexingRecord {
		protected final IRvSpatialIndexingRecord m_rec;
		protected final Object m_userData;

		public Enrich(IRvSpatialIndexingRecord rec, Object userData) { m_rec = rec; m_userData = userData; }
		/** keeps the user data of the record */
		public Enrich(IRvSpatialIndexingRecord rec) { this(rec, rec.getUserData()); }

		@Override public float getX() { return m_rec.getX(); }
		@Override public float getY() { return m_rec.getY(); }
		@Override public float getZ() { return m_rec.getZ(); }
		@Override public double getXD() { return m_rec.getXD(); }
		@Override public double getYD() { return m_rec.getYD(); }
		@Override public double getZD() { return m_rec.getZD(); }
		@Override public int getColor() { return m_rec.getColor(); }
		@Override public float getIntensity() { return m_rec.getIntensity(); }
		@Override public int getNormalPacked() { return m_rec.getNormalPacked(); }
		@Override public int getId() { return m_rec.getId(); }
		@Override public int getFlags() { return m_rec.getFlags(); }
		@Override public Object getUserData() { return m_userData; }
	}
}
