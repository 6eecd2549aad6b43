package app.deitem;

import algo.IRvTransformable;

import app.project.RvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;

/** A named point of an element about which it is moved and turned.
 * Its position is either in the element's inner system or, when #isInDataSystem(), in the data system. */
public class RvPivot
{
	/** The kinds of pivots: the default one of an element, those of its structure, those the user adds, those on its vertices */
	public enum TypePivot { DEFAULT, STRUCTURE, USER_DEFINED, VERTEX }

	public static final RvTranslation PIVOT_NAME_ORIGIN = new RvTranslation("RvPivot.nameOrigin");

	/** separator of the fields of #toStringSerialize() */
	private static final String SEPARATOR = ";";

	private TypePivot m_type = TypePivot.USER_DEFINED;
	private String m_name = "";
	private long m_id;
	private final Point3d m_position = new Point3d();
	private boolean m_bInDataSystem;
	private String m_description = "";
	private boolean m_bEnabled = true;
	private boolean m_bPublic;

	public RvPivot () {}

	public RvPivot (TypePivot type, String name, long id, double x, double y, double z, boolean bInDataSystem, String description, boolean bEnabled)
	{
		m_type = type;
		m_name = name;
		m_id = id;
		m_position.set(x, y, z);
		m_bInDataSystem = bInDataSystem;
		m_description = description;
		m_bEnabled = bEnabled;
	}

	/** A copy of src. */
	public RvPivot (@NotNull RvPivot src)
	{
		this(src.m_type, src.m_name, src.m_id, src.m_position.x, src.m_position.y, src.m_position.z, src.m_bInDataSystem, src.m_description, src.m_bEnabled);
		m_bPublic = src.m_bPublic;
	}

	/** @return the structure pivot at the given point of the inner system */
	public static RvPivot createCenterPivot (@NotNull Point3d center)
	{
		return new RvPivot(TypePivot.STRUCTURE, "Center", 0L, center.x, center.y, center.z, false, "", true);
	}

	public TypePivot getType () { return m_type; }
	public void setType (TypePivot type) { m_type = type; }
	public String getName () { return m_name; }
	public void setName (String name) { m_name = name; }
	public long getId () { return m_id; }
	public void setId (long id) { m_id = id; }
	public boolean isInDataSystem () { return m_bInDataSystem; }
	public void setInDataSystem (boolean bInDataSystem) { m_bInDataSystem = bInDataSystem; }
	public String getDescription () { return m_description; }
	public boolean isEnabled () { return m_bEnabled; }
	public void setEnabled (boolean bEnabled) { m_bEnabled = bEnabled; }
	public boolean isPublic () { return m_bPublic; }
	public void setPublic (boolean bPublic) { m_bPublic = bPublic; }

	/** @return a copy of the position, in the system the pivot is given in */
	public Point3d getPosition () { return new Point3d(m_position); }
	public void setPosition (@NotNull Point3d position) { m_position.set(position); }
	public void setPosition (@NotNull Point3f position) { m_position.set(position); }

	/** @return a copy whose position is scaled along each axis (for pivots given on a unit shape) */
	public RvPivot scaledBy (float sx, float sy, float sz)
	{
		RvPivot p = new RvPivot(this);
		p.m_position.set(m_position.x * sx, m_position.y * sy, m_position.z * sz);
		return p;
	}

	/** @param matInnerToData the matrix from the element's inner system to the data system; null for none
	 * @return the position in the data system */
	public Point3f getPositionInDataSystem (@Nullable Mat4f matInnerToData)
	{
		Point3f p = new Point3f(m_position);
		if (!m_bInDataSystem && matInnerToData != null)
			matInnerToData.transform(p);
		return p;
	}

	/** @param item the element that the pivot belongs to; null if the pivot is in the data system
	 * @return the position in the data system */
	public Point3f getPositionInDataSystem (@Nullable IRvTransformable item)
	{
		return getPositionInDataSystem(item == null ? (Mat4f) null : item.getTransformationMatrix());
	}

	/** @return the position in the inner system of item */
	public Point3f getPositionInner (@Nullable IRvTransformable item)
	{
		Point3f p = new Point3f(m_position);
		if (m_bInDataSystem && item != null)
			RvMatrixTransformation.invert(item.getTransformationMatrix()).transform(p);
		return p;
	}

	/** @return true if both pivots are of the same type and id, with the same name and position */
	public boolean isSameAs (@Nullable RvPivot other)
	{
		return other != null && other.m_type == m_type && other.m_id == m_id && Objects.equals(other.m_name, m_name)
				&& other.m_position.equals(m_position) && other.m_bInDataSystem == m_bInDataSystem;
	}

	/** One line: type;name;id;x;y;z;inDataSystem;description;enabled;public
	 * A separator or backslash in name or description is preceded by a backslash.
	 * @see #fromString(String) */
	public String toStringSerialize ()
	{
		return String.join(SEPARATOR, m_type.name(), escapeField(m_name), Long.toString(m_id), Double.toString(m_position.x), Double.toString(m_position.y),
				Double.toString(m_position.z), Boolean.toString(m_bInDataSystem), escapeField(m_description), Boolean.toString(m_bEnabled), Boolean.toString(m_bPublic));
	}

	/** @return s with each backslash and separator preceded by a backslash */
	private static String escapeField (String s)
	{
		return s == null ? null : s.replace("\\", "\\\\").replace(SEPARATOR, "\\" + SEPARATOR);
	}

	/** @return the fields of s split at separators that are not preceded by a backslash */
	private static String[] splitFields (String s)
	{
		List<String> fields = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		char sep = SEPARATOR.charAt(0);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == '\\' || s.charAt(i + 1) == sep))
				sb.append(s.charAt(++i));
			else if (c == sep)
			{
				fields.add(sb.toString());
				sb.setLength(0);
			}
			else
				sb.append(c);
		}
		fields.add(sb.toString());
		return fields.toArray(new String[0]);
	}

	/** @return the pivot read from a line of #toStringSerialize(), or null if it can't be read */
	public static @Nullable RvPivot fromString (@Nullable String s)
	{
		if (RvUtil.isNullOrEmpty(s)) return null;
		String[] fields = splitFields(s);
		try
		{
			RvPivot p = new RvPivot(TypePivot.valueOf(fields[0].trim()), fields[1], Long.parseLong(fields[2].trim()), Double.parseDouble(fields[3]),
					Double.parseDouble(fields[4]), Double.parseDouble(fields[5]), Boolean.parseBoolean(fields[6].trim()), fields[7], Boolean.parseBoolean(fields[8].trim()));
			p.setPublic(fields.length > 9 && Boolean.parseBoolean(fields[9].trim()));
			return p;
		}
		catch (RuntimeException e)
		{
			Rvlog.logger.error("Could not read pivot from: " + s);
			return null;
		}
	}

	/** Draws the pivot of item on the canvas. */
	public void drawOverlay (@NotNull Graphics2D draw, @NotNull RvCanvas3D canvas, @Nullable RvDEItem item, @Nullable RvProject project, boolean bIsSelected)
	{
		drawOverlay(draw, canvas, getPositionInDataSystem(item), project, bIsSelected, m_type);
	}

	/** Draws a pivot at a point of the data system: a circle with a cross, filled when selected, colored by type. */
	public static void drawOverlay (@NotNull Graphics2D draw, @NotNull RvCanvas3D canvas, @NotNull Point3f pivotInData, @Nullable RvProject project,
			boolean bIsSelected, TypePivot type)
	{
		Point2d pix = canvas.getImagePlateCoordinates(pivotInData, project);
		if (pix == null) return;
		final int r = 5;
		final int x = (int) Math.round(pix.x), y = (int) Math.round(pix.y);
		Color colorOld = draw.getColor();
		draw.setStroke(new BasicStroke(1.5f));
		draw.setColor(switch (type) { case DEFAULT -> Color.ORANGE; case STRUCTURE -> Color.CYAN; case USER_DEFINED -> Color.GREEN; case VERTEX -> Color.MAGENTA; });
		if (bIsSelected) draw.fillOval(x - r, y - r, 2 * r, 2 * r);
		else draw.drawOval(x - r, y - r, 2 * r, 2 * r);
		draw.setColor(Color.BLACK);
		draw.drawLine(x - r - 2, y, x + r + 2, y);
		draw.drawLine(x, y - r - 2, x, y + r + 2);
		draw.setColor(colorOld);
	}

	@Override
	public String toString () { return m_name; }
}
