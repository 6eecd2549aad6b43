/*
 * Packs deviation maps into square texture containers of CONTAINER_SIZE pixels, each named map_N
 * and used as a material name. A map wider or taller than a container gets a container of its own;
 * the others, plus the shared no-info map, go through SkylinePacker pass after pass, each pass
 * filling one new container, until no rectangle is left. Three maps are kept in step: container
 * name to its maps, map to its container name, and container name to a textured appearance
 * descriptor pointing at a PNG in the texture folder. createTexturesInFolder later renders each
 * container from the maps' start positions and saves it to that PNG.
 */
package deviation;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rv3D.NotNull;

import tuples.Points;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.graphics.RvAppearanceDescriptor;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Packs the deviation maps into texture containers, each identified by the name of the material
 * under which its maps are displayed.
 */
public class RvDeviationMapContainer
{
	public static final int CONTAINER_SIZE = 8192;
	public static final String MAP_PREFIX = "map_";
	public static final String MAP_SUFFIX_NO_INFO = "noInfo";
	
	/**
	 * Container name to the maps packed in it.
	 */
	private Map<String, List<RvDeviationMap>> mapContainers = new HashMap<>();
	/**
	 * Reverse lookup from a map to its container name; must agree with mapContainers.
	 */
	private Map<RvDeviationMap, String> relatedContainers = new HashMap<>();
	/**
	 * Container name to its appearance descriptor; a container with no descriptor is never written
	 * by createTexturesInFolder.
	 */
	private Map<String, RvAppearanceDescriptor> mapAppearanceInfos = new HashMap<>();
	
	/**
	 * Packed on every pack call, so some container always holds it.
	 */
	private RvDeviationMap deviationMapNoInfo = RvDeviationMap.createDeviationMapNoInfo();
	
	public RvDeviationMap getDeviationMapNoInfo()
	{
		return deviationMapNoInfo;
	}
	
	public RvAppearanceDescriptor getAppearanceDescriptor(@NotNull RvDeviationMap deviationMap)
	{
		// Returns null for a map that was never packed.
		String materialName = relatedContainers.get(deviationMap);
		return materialName != null ? mapAppearanceInfos.get(materialName) : null;
	}
	
	public Points.Point2i getContainerDimension(@NotNull RvDeviationMap deviationMap)
	{
		return getContainerDimension(relatedContainers.get(deviationMap));
	}
	
	/**
	 * The container size is the bounding box of the origin and each map's far corner; maps 100x50
	 * at (0,0) and 30x40 at (100,10) give 130x50.
	 */
	public Points.Point2i getContainerDimension(@NotNull String materialName)
	{
		List<RvDeviationMap> relatedMaps = mapContainers.get(materialName);
		if (relatedMaps == null)
		{
			return null;
		}
		
		RvBoundingBox2D mapContainerBB = new RvBoundingBox2D();
		mapContainerBB.add(0.0, 0.0);
		for (RvDeviationMap map : relatedMaps)
		{
			Points.Point2i startPos = map.getStartPositionInContainer();
			
			mapContainerBB.add(map.getWidth() + (startPos != null ? startPos.x : 0), 
							   map.getHeight() + (startPos != null ? startPos.y : 0));
		}
				
		if (RvBoundingBox2D.isValid(mapContainerBB) == false)
		{
			return null;
		}
			
		return new Points.Point2i((int) mapContainerBB.lengthX(), (int) mapContainerBB.lengthY());
	}
	
	/**
	 * Keeps counting across pack calls, so a new container never reuses the name of one still in
	 * place.
	 */
	private int mapIndex = 0;
	private Path textureFolder;
	
	public RvDeviationMapContainer(@NotNull Collection<RvDeviationMap> deviationMaps, @NotNull Path textureFolder)
	{
		pack(deviationMaps, textureFolder);
	}
	
	public void pack(@NotNull Collection<RvDeviationMap> deviationMaps, @NotNull Path textFolder)
	{
		textureFolder = textFolder;
		List<SkylinePacker.Rectangle> remainingRectangles = new ArrayList<>();
		
		for(RvDeviationMap deviationMap : deviationMaps)
		{
			// Detaching first keeps a map that is packed again from being listed in two
			// containers.
			detachFromOldContainer(deviationMap);
			int w = deviationMap.getWidth();			
			int h = deviationMap.getHeight();
			
			// An oversized map sits at the origin of its own container, whose dimension then comes
			// from the map itself and exceeds CONTAINER_SIZE.
			if ((w > CONTAINER_SIZE) || (h > CONTAINER_SIZE))
			{
				String mapName = MAP_PREFIX + mapIndex;
				mapIndex++;
				deviationMap.setStartPositionInContainer(0, 0);
				mapContainers.put(mapName, RvUtil.listOf(deviationMap));
				relatedContainers.put(deviationMap, mapName);
				
				Path texturePath = textureFolder.resolve(mapName + ImageFileExt.PNG);
				RvAppearanceDescriptor app = RvAppearanceDescriptor.createTexturedAppearanceDescriptor(mapName, true, texturePath.toString());
				mapAppearanceInfos.put(mapName, app);
			}
			else
			{
				remainingRectangles.add(new SkylinePacker.Rectangle(0,0, w, h, deviationMap));
			}			
		}
		// The no-info map is detached and packed again like every other map.
		detachFromOldContainer(deviationMapNoInfo);
		remainingRectangles.add(new SkylinePacker.Rectangle(0,0, deviationMapNoInfo.getWidth(), deviationMapNoInfo.getHeight(), deviationMapNoInfo));
		
		boolean bDone = false;
		while (bDone == false)
		{
			// Each pass fills one container; rectangles that did not fit are retried in the next
			// pass.
			SkylinePacker.SkylineResult result = SkylinePacker.packRectangles(remainingRectangles, CONTAINER_SIZE, CONTAINER_SIZE);
			
			// A pass that placed nothing creates no container and uses no name.
			if (RvUtil.isNullOrEmpty(result.packedRectangles) == false)
			{
				String mapName = MAP_PREFIX + mapIndex;
				mapIndex++;
				
				List<RvDeviationMap> maps = asListOfDeviationMaps(result.packedRectangles);
				mapContainers.put(mapName, maps);
				if (RvUtil.isNullOrEmpty(maps) == false)
				{
					for (RvDeviationMap map : maps)
					{
						relatedContainers.put(map, mapName);
					}
				}
				
				Path texturePath = textureFolder.resolve(mapName + ImageFileExt.PNG);
				RvAppearanceDescriptor app = RvAppearanceDescriptor.createTexturedAppearanceDescriptor(mapName, true, texturePath.toString());
				mapAppearanceInfos.put(mapName, app);
			}
			
			remainingRectangles = result.remainingRectangles;
			if (RvUtil.isNullOrEmpty(remainingRectangles))
			{
				bDone = true;
			}			
		}
	}

	public void createTexturesInFolder(double deviationTolerance, double deviationLimit)
	{
		for (Map.Entry<String, RvAppearanceDescriptor> entry : mapAppearanceInfos.entrySet())
		{
			String materialName = entry.getKey();
			RvAppearanceDescriptor currentAppearance = entry.getValue();
			Path texturePath = currentAppearance.getTextureRootPath();
			
			// A descriptor whose container has no map list is skipped.
			List<RvDeviationMap> deviationMaps = mapContainers.get(materialName);
			if (deviationMaps == null)
			{
				continue;
			}
			int test = 0;
			Points.Point2i containerDim = getContainerDimension(materialName);
			if (containerDim == null)
			{
				continue;
			}
			BufferedImage bimg = getContainerImage(deviationMaps, containerDim.x, containerDim.y, deviationTolerance, deviationLimit);
			if (bimg == null)
			{
				continue;
			}
			RvUtilImage.saveImage(bimg, texturePath.toFile(), ImageFileExt.PNG);
		}		
	}
			
	private BufferedImage getContainerImage(@NotNull List<RvDeviationMap> deviationMaps, int width, int height, double deviationTolerance, double deviationLimit)
	{
		// A new RGB image starts all black, so the areas that no map covers stay black.
		BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		for (RvDeviationMap map : deviationMaps)
		{
			// The start position comes from pack, either the packer's placement or the origin for
			// an oversized map.
			Points.Point2i startPos = map.getStartPositionInContainer();
			BufferedImage bimThisMap = map.getDeviationImage(deviationTolerance, deviationLimit);
			if (bimThisMap == null)
			{
				continue;
			}
			
			for (int ix = 0; ix < bimThisMap.getWidth(); ix++)
			{
				// Pixels that fall outside the container are not copied; one error is logged per
				// column past the right edge, and one per pixel past the bottom edge.
				if (startPos.x + ix < width)
				{
					for (int iy = 0; iy < bimThisMap.getHeight(); iy++)
					{
						if (startPos.y + iy < height)
						{
							// Copies pixel by pixel at the map's offset in the container.
							bimg.setRGB(startPos.x + ix, startPos.y + iy, bimThisMap.getRGB(ix, iy));
						}
						else
						{
							Rvlog.logger.error("out of bounds in container : startPos.y + iy = " + (startPos.y + iy )
									        + " and should be strictly less than " + height
									        );
						}
					}
				}
				else
				{
					Rvlog.logger.error("out of bounds in container : startPos.x + ix = " + (startPos.x + ix )
					        		 + " and should be strictly less than " + width
					        		 );
				}
			}
			
		}
		
		return bimg;		
	}

	private void detachFromOldContainer(RvDeviationMap map)
	{
		String oldName = relatedContainers.remove(map);
		List<RvDeviationMap> oldMaps = oldName != null ? mapContainers.get(oldName) : null;
		if (oldMaps == null)
		{
			return;
		}
		// A new list is built rather than editing the stored one.
		List<RvDeviationMap> kept = new ArrayList<>(oldMaps);
		kept.remove(map);
		// A container left empty is dropped along with its descriptor, so no texture is written
		// for it.
		if (kept.isEmpty())
		{
			mapContainers.remove(oldName);
			mapAppearanceInfos.remove(oldName);
		}
		else
		{
			mapContainers.put(oldName, kept);
		}
	}

	private static List<RvDeviationMap> asListOfDeviationMaps(List<SkylinePacker.Rectangle> rectangles)
	{
		List<RvDeviationMap> maps = new ArrayList<>();
		for (SkylinePacker.Rectangle rect : rectangles)
		{
			// userData holds the RvDeviationMap that pack attached to the rectangle; the packer's
			// placement is written back as the map's start position.
			RvDeviationMap relatedMap = (RvDeviationMap)rect.userData;
			relatedMap.setStartPositionInContainer(rect.x, rect.y);
			maps.add(relatedMap);
		}
		return maps;
	}
}
