package util.appearance;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.ShaderAttributeSet;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureUnitState;

import rv3D.NotNull;
import rv3D.Nullable;

import resource.TextureResource;

/**
 * A kind of appearance, by name, that spawns one appearance per canvas and then sets the
 * textures and shader values of the appearances it spawned, each for its own canvas.
 */
public class RvManagedAppearance
{
	/** The kinds of appearance, by name */
	private static final Map<String, RvManagedAppearance> s_byName = new ConcurrentHashMap<>();
	/** The kind that spawned each appearance */
	private static final Map<Appearance, RvManagedAppearance> s_bySpawn = new WeakHashMap<>();

	@NotNull private final String m_name;
	/** The canvas each spawned appearance is drawn in */
	@NotNull private final Map<Appearance, Canvas3D> m_canvases = new WeakHashMap<>();

	private RvManagedAppearance(@NotNull String name)					{ m_name = name; }

	/** Registers the kinds of appearance the items use */
	public static void init()
	{
		getFor("");
		getFor("AnnotationItem");
	}

	/** The kind of that name, created on first use */
	@NotNull public static RvManagedAppearance getFor(@NotNull String name)
	{
		return s_byName.computeIfAbsent(name, RvManagedAppearance::new);
	}

	/** The kind that spawned the appearance; for another appearance a kind of its own, named after it */
	@NotNull public static RvManagedAppearance getFor(@NotNull Appearance appearance)
	{
		synchronized (s_bySpawn)
		{
			RvManagedAppearance managed = s_bySpawn.get(appearance);
			if (managed == null)
			{
				managed = new RvManagedAppearance("unmanaged " + appearance);
				s_bySpawn.put(appearance, managed);
			}
			return managed;
		}
	}

	/** false: the appearances are drawn by the fixed pipeline, without shaders */
	public boolean isShaded()											{ return false; }

	/** A new appearance for the canvas, whose texture and attributes can change while it is shown */
	@NotNull public Appearance spawn(@Nullable Canvas3D canvas)
	{
		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_READ);
		app.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
		app.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		app.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
		synchronized (s_bySpawn) { s_bySpawn.put(app, this); }
		synchronized (m_canvases) { m_canvases.put(app, canvas); }
		return app;
	}

	/**
	 * Puts the texture (for the appearance's canvas) at the texture unit; without a texture ready
	 * yet, the unit is emptied.
	 */
	public void setTextureAtIndex(@NotNull Appearance appearance, int index, @Nullable TextureResource res)
	{
		Canvas3D canvas;
		synchronized (m_canvases) { canvas = m_canvases.get(appearance); }
		Texture texture = res == null ? null : res.getForContext(canvas);
		if (index == 0 && appearance.getTextureUnitCount() == 0)
		{
			appearance.setTexture(texture);
			return;
		}
		TextureUnitState unit = appearance.getTextureUnitState(index);
		if (unit == null)
		{
			unit = new TextureUnitState();
			unit.setCapability(TextureUnitState.ALLOW_STATE_WRITE);
			appearance.setTextureUnitState(index, unit);
		}
		unit.setTexture(texture);
	}

	/** Sets the value of a shader attribute of the appearance (which must allow it to change) */
	public void setUniformValue(@NotNull ShaderAppearance appearance, @NotNull String name, Object value)
	{
		setUniformValue(appearance, name, value, true);
	}

	/**
	 * Sets the value of a shader attribute of the appearance; with bCreate false an attribute that
	 * the appearance doesn't have is left out.
	 */
	public void setUniformValue(@NotNull ShaderAppearance appearance, @NotNull String name, Object value, boolean bCreate)
	{
		ShaderAttributeSet set = appearance.getShaderAttributeSet();
		if (set == null)
		{
			if (!bCreate) return;
			set = new ShaderAttributeSet();
			set.setCapability(ShaderAttributeSet.ALLOW_ATTRIBUTES_READ);
			set.setCapability(ShaderAttributeSet.ALLOW_ATTRIBUTES_WRITE);
			appearance.setShaderAttributeSet(set);
		}
		ShaderAttributeValue attr = (ShaderAttributeValue) set.get(name);
		if (attr == null)
		{
			if (!bCreate) return;
			attr = new ShaderAttributeValue(name, value);
			attr.setCapability(ShaderAttributeValue.ALLOW_VALUE_WRITE);
			set.put(attr);
		}
		else attr.setValue(value);
	}

	@Override public String toString()									{ return "RvManagedAppearance " + m_name; }
}
