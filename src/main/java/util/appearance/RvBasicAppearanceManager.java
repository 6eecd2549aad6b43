package util.appearance;

import java.util.Map;
import java.util.WeakHashMap;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import app.appstate.RvAppState;

import rv3D.NotNull;

import resource.TextureResource;

/**
 * The appearances of the icons (POI, photos...): per canvas, one appearance per key, textured by
 * the application's texture of that key.
 */
public class RvBasicAppearanceManager
{
	/** The appearances of each canvas, by key */
	private static final Map<Canvas3D, Map<String, Appearance>> s_appearances = new WeakHashMap<>();

	private RvBasicAppearanceManager() { }

	/** The appearance of the key for the canvas, created on first use */
	@NotNull public static synchronized Appearance getAppearance(@NotNull String key, Canvas3D canvas)
	{
		return s_appearances.computeIfAbsent(canvas, c -> new java.util.HashMap<>())
				.computeIfAbsent(key, k -> create(k, canvas));
	}

	private static Appearance create(String key, Canvas3D canvas)
	{
		RvManagedAppearance managed = RvManagedAppearance.getFor(key);
		Appearance app = managed.spawn(canvas);
		TransparencyAttributes transparency = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.f);
		app.setTransparencyAttributes(transparency);
		TextureAttributes textureAttributes = new TextureAttributes();
		textureAttributes.setTextureMode(TextureAttributes.REPLACE);
		app.setTextureAttributes(textureAttributes);
		RvAppState appState = RvAppState.getCurrent();
		TextureResource texture = appState == null ? null : appState.getTextureResource(key);
		if (texture != null)
		{
			// the texture is set once it is loaded
			texture.loadAsync().thenRun(() -> managed.setTextureAtIndex(app, 0, texture));
		}
		return app;
	}
}
