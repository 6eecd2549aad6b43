/*
 * Serves each LocImageType key from whichever MSLSource lists it in its ranges. The constructor
 * builds a key-to-source index, and obtain and getInputStream both look keys up in it.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pov.LocImageType;

import rv3D.Nullable;

import util.indexation.ImageResourcePayload;

public final class MultiMslSource implements ISource<LocImageType>
{
	protected final Map<LocImageType, MSLSource> m_mSources = new HashMap<>();
	
	private MultiMslSource(MSLSource ... vSources)
	{
		// When two sources list the same type, the later argument overwrites the earlier one in
		// the map.
		for (MSLSource s : vSources)
		{
			for (LocImageType type : s.m_mRanges.keySet())
				m_mSources.put(type, s);
		}
	}
	
	@Override
	public StreamResource obtain(ResourceManager manager, LocImageType key, Object... params)
	{
		MSLSource s = getSourceFor(key);
		
		// An unknown or null key yields a NULL_SOURCE stream whose text names the key.
		if (s == null)
			return NULL_SOURCE.obtain(manager, "Could not find MultiMSL: " + key);
		else 
			return s.obtain(manager, key, params);
	}

	@Nullable
	protected MSLSource getSourceFor(@Nullable LocImageType type)
	{
		return m_mSources.get(type);
	}
	
	@Nullable
	protected ImageResourcePayload getPayload(@Nullable LocImageType type)
	{
		MSLSource src = getSourceFor(type);
		return src == null ? null : src.getPayload(type);
	}
	
	@Nullable
	public InputStream getInputStream(@Nullable LocImageType type) throws IOException
	{
		ImageResourcePayload payload = getPayload(type);
		// A missing source or payload gives null, not an exception.
		return payload == null ? null : payload.getInputStreamRAF();
	}
	
}
