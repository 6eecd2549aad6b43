package util.indexation;

import resource.RvDepthBuffer;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;

/**
 * A point record whose fields can be set, so a reader can reuse one instance for every point.
 */
public interface IRvMutableSpatialIndexingRecord extends IRvSpatialIndexingRecord {

	void setCoord(double x, double y, double z);

	default void setCoord(float x, float y, float z) { setCoord((double) x, (double) y, (double) z); }

	default void setCoord(Tuple3 pt) { setCoord(pt.xd(), pt.yd(), pt.zd()); }

	default void setCoord(Points.Point3d pt) { setCoord(pt.x, pt.y, pt.z); }

	default void setCoord(Points.Point3f pt) { setCoord(pt.x, pt.y, pt.z); }

	void setColor(int color);

	/** same as setColor: the colour is packed RGB */
	default void setColorRGB(int rgb) { setColor(rgb); }

	void setIntensity(float intensity);

	void setNormalPacked(int normalPacked);

	void setId(int id);

	/** sets the flag bits given by value at the bit offset shift */
	void setFlag(int value, int shift);

	/** clears every flag */
	default void setFlags() { setFlag(0, 0); }

	default void set(float x, float y, float z, int color) {
		setCoord(x, y, z);
		setColor(color);
	}

	default void set(float x, float y, float z, int color, Integer id) {
		set(x, y, z, color);
		if (id != null) setId(id);
	}

	/**
	 * a cell of a depth buffer: its colour carries the intensity in its alpha byte; the record keeps
	 * no quality field, a no-point cell is told by its id of -1
	 */
	default void set(float x, float y, float z, int color, int id, RvDepthBuffer.DepthBufferPointQuality quality) {
		set(x, y, z, color, id);
		setIntensity((color >>> 24) / 255f);
	}

	default void set(IRvSpatialIndexingRecord rec) {
		setCoord(rec.getXD(), rec.getYD(), rec.getZD());
		setColor(rec.getColor());
		setIntensity(rec.getIntensity());
		setNormalPacked(rec.getNormalPacked());
		setId(rec.getId());
		setFlags();
		setFlag(rec.getFlags(), 0);
	}

	default void applyTransform(Matrices.Mat4d mat) {
		Points.Point3d p = getCoordsD();
		mat.transform(p);
		setCoord(p.x, p.y, p.z);
	}

	default void applyTransform(Matrices.Mat4f mat) {
		Points.Point3f p = getCoords();
		mat.transform(p);
		setCoord(p.x, p.y, p.z);
	}

	static IRvMutableSpatialIndexingRecord cloneAsMutable(IRvSpatialIndexingRecord rec) {
		Default copy = new Default();
		copy.set(rec);
		return copy;
	}

	/** coordinates and colour */
	class ColoredCoord3D extends IRvSpatialIndexingRecord.ColoredCoord3D implements IRvMutableSpatialIndexingRecord {
		public ColoredCoord3D() {}
		public ColoredCoord3D(IRvSpatialIndexingRecord rec) { super(rec); }

		@Override public void setCoord(double x, double y, double z) { m_x = x; m_y = y; m_z = z; }
		@Override public void setColor(int color) { m_color = color; }
		@Override public void setIntensity(float intensity) {}
		@Override public void setNormalPacked(int normalPacked) {}
		@Override public void setId(int id) {}
		@Override public void setFlag(int value, int shift) {}
	}

	/** every field */
	class Default extends IRvSpatialIndexingRecord.Default implements IRvMutableSpatialIndexingRecord {
		public Default() {}
		public Default(IRvSpatialIndexingRecord rec) { super(rec); }

		@Override public void setCoord(double x, double y, double z) { m_x = x; m_y = y; m_z = z; }
		@Override public void setColor(int color) { m_color = color; }
		@Override public void setIntensity(float intensity) { m_intensity = intensity; }
		@Override public void setNormalPacked(int normalPacked) { m_normalPacked = normalPacked; }
		@Override public void setId(int id) { m_id = id; }
		@Override public void setFlag(int value, int shift) { m_flags = (value == 0 && shift == 0) ? 0 : m_flags | (value << shift); }
		public void setUserData(Object userData) { m_userData = userData; }
	}

	/** a mutable copy of a record that keeps the source's user data */
	class Enrich extends Default {
		/** an empty record, to be set */
		public Enrich() {}
		public Enrich(IRvSpatialIndexingRecord rec) { super(rec); }
	}
}
