/*
 * Caches images by key in a configuration store, with an Integer use count kept as each item's
 * arguments. useBufferedImage loads or stores an image with count 1 on first use and raises the
 * count on later uses. unuseBufferedImage lowers it and removes the entry once it reaches zero.
 * setBufferedImage replaces an entry and resets its count to 1, and the static settingSynchro
 * decides whether public methods lock on the instance before calling their _immediate
 * counterparts.
 */
package util.orga;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;

import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvBufferedImageManager
{
	public static final int	SETTING_SYNCHRONIZED = 1;
	public static final int	SETTING_NOT_SYNCHRONIZED = 2;
	/**
	 * Read on each public call and shared by all instances; any value other than
	 * SETTING_SYNCHRONIZED skips locking.
	 */
	public static int 		settingSynchro = SETTING_SYNCHRONIZED;
	
	private RvConfigurationManager	m_bufferedImageManager = new RvConfigurationManager();
	
	public RvBufferedImageManager()
	{	
	}
	
	public BufferedImage getBufferedImage(String key)
	{
		if(m_bufferedImageManager.containsConfigurationItem(key))
			return(BufferedImage)m_bufferedImageManager.getConfigurationItem(key);
		else return null;
	}
	
	// a buffered image is loaded
	public BufferedImage setBufferedImage(String key, String filename)
	{
		if(settingSynchro == SETTING_SYNCHRONIZED)
		{
			synchronized(this)
			{
				return setBufferedImage_immediate(key,filename);
			}
		} else return setBufferedImage_immediate(key,filename);
	}
	
	private BufferedImage setBufferedImage_immediate(String key, String filename)
	{
		BufferedImage buf = null;
		// A load failure is logged and leaves buf null, which is returned without storing
		// anything.
		try { buf = RvUtilImage.load(filename); }
		catch(Exception e) {	Rvlog.logger.error("File "+filename+" not found or couldn't be loaded");  }
		if(buf != null) setBufferedImage_immediate(key,buf);
		return buf;
	}
	
	// a buffered image is given
	public BufferedImage setBufferedImage(String key, BufferedImage buf)
	{
		if(settingSynchro == SETTING_SYNCHRONIZED)
		{
			synchronized(this)
			{
				return setBufferedImage_immediate(key,buf);
			}
		} else return setBufferedImage_immediate(key,buf);
	}
	
	private BufferedImage setBufferedImage_immediate(String key, BufferedImage buf)
	{
		if(buf == null) return null;
		int nbUsed = 1;
		// The count restarts at 1 here even when the key already had a higher count.
		m_bufferedImageManager.setConfigurationItem(key, buf, Integer.valueOf(nbUsed));
		return buf;
	}
	
	public BufferedImage setBufferedImage(String key, URL filename)
	{
		if(filename == null) return null; 
		if(settingSynchro == SETTING_SYNCHRONIZED)
		{
			synchronized(this)
			{
				return setBufferedImage_immediate(key,filename);
			}
		} else	return setBufferedImage_immediate(key,filename);
	}
	
	private BufferedImage setBufferedImage_immediate(String key, URL filename)
	{
		if(filename == null) return null;
		BufferedImage buf = null;
		try { buf = RvUtilImage.load(filename); }
		catch(Exception e) 
		{  
			String fn = null;
			try { fn = filename.toURI().toString(); }
			catch(Exception e2) { Rvlog.logger.error("setBufferedImage : URL "+filename.toString()+" seems to be wrong"); }
			if(fn != null) Rvlog.logger.error("setBufferedImage : File "+fn+" not found or couldn't be loaded");  	
		}
		// Goes through the public setter, which may lock on this again; Java monitors are
		// reentrant, so this does not block. A null image stores nothing.
		if(buf != null) setBufferedImage(key,buf);
		else setBufferedImage(key,buf);
		return buf;
	}
	
	// unuse the buffered image: close it if no longer used
	public void unuseBufferedImage(String key)
	{
		if(settingSynchro == SETTING_SYNCHRONIZED) 
		{
			synchronized(this)
			{
				unuseBufferedImage_immediate(key);
			}
		} else unuseBufferedImage_immediate(key);
	}
	
	private void unuseBufferedImage_immediate(String key)
	{
		if(!m_bufferedImageManager.containsConfigurationItem(key)) return;
		else
		{
			// A key used twice has count 2: one call leaves 1, a second drops it to 0 and removes
			// the entry. Unknown keys are ignored.
			int nbUsed = ((Integer)m_bufferedImageManager.getConfigurationItemArguments(key)).intValue();
			nbUsed--;
			if(nbUsed <= 0) m_bufferedImageManager.removeConfigurationItem(key);
			else m_bufferedImageManager.setConfigurationItemArguments(key, Integer.valueOf(nbUsed));
		}
	}
	

	// use the buffered image: load it if needed and increase the nb times used
	public BufferedImage useBufferedImage(String key, String filename)
	{
		if(settingSynchro == SETTING_SYNCHRONIZED)
		{
			synchronized(this)
			{
				return useBufferedImage_immediate(key,filename);
			}
		} else return useBufferedImage_immediate(key,filename);
	}
	
	private BufferedImage useBufferedImage_immediate(String key, String filename)
	{
		int nbUsed = 0;
		if(m_bufferedImageManager.containsConfigurationItem(key))
		{
			Integer val = (Integer)m_bufferedImageManager.getConfigurationItemArguments(key);
			nbUsed= val.intValue();			
			nbUsed++;
			m_bufferedImageManager.setConfigurationItemArguments(key, Integer.valueOf(nbUsed));
		} else 
		{
			nbUsed = 1;
			// If loading fails nothing is stored, so the lookup below returns null and no count is
			// kept.
			setBufferedImage_immediate(key,filename);
		}
		return getBufferedImage(key);
	}
	
	// use the buffered image: load it if needed and increase the nb times used
	public BufferedImage useBufferedImage(String key, BufferedImage buf)
	{
		if(settingSynchro == SETTING_SYNCHRONIZED)
		{
			synchronized(this)
			{
				return useBufferedImage_immediate(key,buf);
			}
		} else return useBufferedImage_immediate(key,buf);
	}
	
	private BufferedImage useBufferedImage_immediate(String key, BufferedImage buf)
	{
		int nbUsed = 0;
		if(m_bufferedImageManager.containsConfigurationItem(key))
		{
			Integer val = (Integer)m_bufferedImageManager.getConfigurationItemArguments(key);
			nbUsed= val.intValue();			
			nbUsed++;
			m_bufferedImageManager.setConfigurationItemArguments(key, Integer.valueOf(nbUsed));
		} else 
		{
			nbUsed = 1;
			setBufferedImage_immediate(key,buf);
		}
		// Returns the caller's buf even when an existing image under the key is kept, since an
		// existing entry only has its count raised.
		return buf;
	}
	
	
	
	public String toString(Dimension dimThreshold)
	{
		String description = "BUFFERED IMAGE MANAGER CONTENT :";
		for(int i=0; i<m_bufferedImageManager.nbConfigurationItems(); i++)
		{
			String key = (String)m_bufferedImageManager.configurationItemKey(i);
			BufferedImage buff = (BufferedImage)m_bufferedImageManager.getConfigurationItem(key);
			
			boolean bDisplay = true;
			
			if(buff != null && dimThreshold != null)
			{
				// An image is skipped only when both sides are below the threshold: with 100x100,
				// a 50x200 image is still listed. A null threshold lists every entry.
				if(buff.getWidth() < dimThreshold.getWidth() && buff.getHeight() < dimThreshold.getHeight()) bDisplay = false;
			}
			
			if(bDisplay)
			{
				int nbUsed = ((Integer)m_bufferedImageManager.getConfigurationItemArguments(key)).intValue();
				String itemStr = key+" : nb times used = "+nbUsed+" (buffer : ";
				if(buff == null) itemStr += "null)";
				else itemStr += " ["+buff.getWidth()+", "+buff.getHeight()+"])";
				description += "\n"+itemStr;
			}
		}
		return description;
	}
	
	public String toString()		{ return toString(null); }
}
