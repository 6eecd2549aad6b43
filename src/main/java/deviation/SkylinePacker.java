package deviation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Packs rectangles into a bin with the skyline bottom-left heuristic: the rectangles, tallest
 * first, each go where the skyline (the top edge of what is placed) lets them sit lowest, then
 * leftmost. Those that don't fit are handed back for another bin.
 */
public class SkylinePacker
{
	/** A rectangle to pack, with its position once packed and the object it stands for */
	public static class Rectangle
	{
		public int x;
		public int y;
		public final int width;
		public final int height;
		public final Object userData;

		public Rectangle(int x, int y, int width, int height, Object userData)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.userData = userData;
		}
	}

	/** The rectangles placed in the bin, at their position, and those left over */
	public static class SkylineResult
	{
		public final List<Rectangle> packedRectangles = new ArrayList<>();
		public final List<Rectangle> remainingRectangles = new ArrayList<>();
	}

	/** A horizontal segment of the skyline */
	private static class Segment
	{
		int x;
		int y;
		int width;

		Segment(int x, int y, int width)
		{
			this.x = x;
			this.y = y;
			this.width = width;
		}
	}

	/** Packs what it can of the rectangles in a bin of binWidth x binHeight */
	public static SkylineResult packRectangles(List<Rectangle> rectangles, int binWidth, int binHeight)
	{
		SkylineResult result = new SkylineResult();
		List<Segment> skyline = new ArrayList<>();
		skyline.add(new Segment(0, 0, binWidth));

		List<Rectangle> sorted = new ArrayList<>(rectangles);
		sorted.sort(Comparator.comparingInt((Rectangle r) -> r.height).thenComparingInt(r -> r.width).reversed());

		for (Rectangle rect : sorted)
		{
			int bestIndex = -1, bestX = 0, bestY = Integer.MAX_VALUE;
			for (int i = 0; i < skyline.size(); i++)
			{
				int y = fitAt(skyline, i, rect.width, binWidth);
				if (y >= 0 && y + rect.height <= binHeight && y < bestY)
				{
					bestIndex = i;
					bestY = y;
					bestX = skyline.get(i).x;
				}
			}
			if (bestIndex < 0)
			{
				result.remainingRectangles.add(rect);
				continue;
			}
			rect.x = bestX;
			rect.y = bestY;
			place(skyline, bestIndex, rect);
			result.packedRectangles.add(rect);
		}
		return result;
	}

	/** The height at which a rectangle of this width sits from the segment's start, -1 if it overflows the bin */
	private static int fitAt(List<Segment> skyline, int index, int width, int binWidth)
	{
		int x = skyline.get(index).x;
		if (x + width > binWidth)
			return -1;
		int y = 0;
		int widthLeft = width;
		for (int i = index; widthLeft > 0 && i < skyline.size(); i++)
		{
			Segment s = skyline.get(i);
			y = Math.max(y, s.y);
			widthLeft -= s.width;
		}
		return y;
	}

	/** Raises the skyline under the placed rectangle, merging segments of equal height */
	private static void place(List<Segment> skyline, int index, Rectangle rect)
	{
		Segment top = new Segment(rect.x, rect.y + rect.height, rect.width);
		skyline.add(index, top);
		int end = rect.x + rect.width;
		// Cut or drop the segments now under the rectangle
		int i = index + 1;
		while (i < skyline.size())
		{
			Segment s = skyline.get(i);
			if (s.x >= end)
				break;
			int overlap = end - s.x;
			if (overlap >= s.width)
			{
				skyline.remove(i);
				continue;
			}
			s.x += overlap;
			s.width -= overlap;
			break;
		}
		for (int j = 0; j + 1 < skyline.size(); )
		{
			Segment a = skyline.get(j), b = skyline.get(j + 1);
			if (a.y == b.y)
			{
				a.width += b.width;
				skyline.remove(j + 1);
			}
			else
				j++;
		}
	}
}
