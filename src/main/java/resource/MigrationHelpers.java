/*
 * Lets code still built on the resource system consume images that live in a cache data source.
 * fakeAResource wraps a source and key in a HandleImageResource, which gets a data handle from the
 * source once and, on each synchronous load, pulls the image through that handle and converts it
 * with the accepted mode. Each wrapper gets its own placeholder descriptor but shares one manager
 * that cannot serve map lookups.
 */
package resource;

import cache.DataHandle;
import cache.DataSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * 
 * When migrating, use {@link #fakeAResource} to create an ImageResource
 * backed by a data handle from a data source.
 *
 */
public class MigrationHelpers
{

	private MigrationHelpers() { }
	
	public static <TKey> ImageResource fakeAResource(@NotNull DataSource<TKey, BufferedImage> src, @NotNull TKey key, @Nullable ImageResource.AcceptedMode mode)
	{
		Rvlog.logger.debug("Annoying message to remind everyone to STO using resource in Locators");
		return new HandleImageResource(src, key, mode);
	}
	
	
	
	private static class HandleImageResource extends TopLevelImageResource
	{

		@NotNull DataHandle<BufferedImage> m_handle;
		@NotNull private ImageResource.AcceptedMode m_mode;
		
		private <TKey> HandleImageResource(DataSource<TKey, BufferedImage> src, TKey key, ImageResource.AcceptedMode mode)
		{
			super(createFakeDescriptor(), mode, s_fakeManager);
			// A null mode becomes ANY here, while the superclass constructor still receives the
			// raw, possibly null, mode.
			m_mode = RvUtil.defaultIfNull(mode, ImageResource.AcceptedMode.ANY);
			m_handle = src.createHandle(key);
		}
		
		@Override
		protected BufferedImage obtainDataSync() throws IOException
		{
			try
			{
				// Missing data and interruption both return null, which Resource.loadNowTry turns
				// into an IOException for the caller.
				return m_mode.convert(this.m_handle.getOrLoadData());
			}
			catch (DataSource.MissingDataException e) { return null; }
			catch (InterruptedException e) 
			{ 
				// Restores the interrupt flag that catching InterruptedException cleared, so
				// callers further up can still see it.
				Thread.currentThread().interrupt(); 
				return null;
			}
			catch (ExecutionException e) { throw new IOException("couldn't get data for " + this.m_handle.toString(), e); }
		}
		
	}
	
	
	/**
	 * getMapFor throws IllegalAccessError, so any map lookup routed through this shared manager
	 * fails immediately.
	 */
	private static ResourceManagerSystem s_fakeManager = new ResourceManagerSystem("FAKE migration manager", 0, TimeUnit.MICROSECONDS)
	{
		
		@Override
		protected <D extends Descriptor, K extends D, R extends Resource<?>> 
				Map<K, R> getMapFor(Class<?> clsData, Class<? extends D> clsDesc, Class<R> clsRes)
		{
			throw new IllegalAccessError("this is the fake manager, it can't be used");
		}
	};
	
	
	/**
	 * Builds a new descriptor on each call, on NULL_SOURCE with fixed strings, so it never points
	 * at real data.
	 */
	private static ImageDescriptor createFakeDescriptor()
	{
		StreamDescriptor<String> stream = new StreamDescriptor<String>(ISource.NULL_SOURCE, "nothing", "a fake descriptor, created to appease the old gods or Resources");
		return ImageDescriptor.create(stream);
	}
	
	
}
