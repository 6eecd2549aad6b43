package algo.segmentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.jogamp.vecmath.Tuple2f;

import rv3D.Nullable;

import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point2i;

import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;

/**
 * A grid of square cells over a plane, from a corner (minX, minY), cell (ix, iy) covering
 * [minX + ix * size, minX + (ix + 1) * size) on X and likewise on Y. Its cells are filled from
 * source points (a cell is filled when it holds enough of them) or from the pixels of an image (a
 * pixel is filled when its grey level is near the reference one and steady around it); the filled
 * cells are then grouped into forms, connected by sides or corners.
 */
public class RvGrid2D
{
	/** Number of mosaic cells along a side of a slab */
	public static final int MOSAIQ = RvSlab2D_Boolean.MOSAIQ;

	private final double m_minX;
	private final double m_minY;
	private final double m_cellSize;
	private final int m_nbCellsX;
	private final int m_nbCellsY;
	/** Row after row, null where no data fell */
	private RvCell2D[] m_cells;
	private Map<Integer, List<RvCell2D>> m_distinctForms = new LinkedHashMap<>();

	/** Point grids: the minimum number of points of a filled cell */
	private int m_nbPointsInEachCellThreshold = 1;
	/** Image grids: the image and the filling criteria, null for point grids */
	private BufferedImage m_image = null;
	private int m_referenceGrey;
	private int m_greyInterval;
	private int m_stdDevMax;
	private int m_stdDevHalfWindow;

	/**
	 * A grid of cells from the corner, to be filled from points.
	 *
	 * @param bOwnSourceData whether the grid copies the points it is given
	 */
	public RvGrid2D(Tuple2f min, int nbCellsX, int nbCellsY, double cellSize, boolean bOwnSourceData)
	{
		m_minX = min.x;
		m_minY = min.y;
		m_nbCellsX = Math.max(1, nbCellsX);
		m_nbCellsY = Math.max(1, nbCellsY);
		m_cellSize = cellSize;
		m_cells = new RvCell2D[m_nbCellsX * m_nbCellsY];
		m_bOwnSourceData = bOwnSourceData;
	}

	/**
	 * A grid of the pixels of the image (cell (ix, iy) is column ix, row iy; its point is the pixel
	 * index iy * width + ix), filled by calculateTopologyMask.
	 *
	 * @param referenceGrey     the grey level of the searched surface
	 * @param greyInterval      the largest difference of a pixel's grey to it
	 * @param stdDevMax         the largest standard deviation of the grey around a pixel
	 * @param stdDevHalfWindow  the half size of the window of that deviation
	 * @param bOwnSourceData    whether the grid copies the image
	 */
	public RvGrid2D(BufferedImage image, int referenceGrey, int greyInterval, int stdDevMax, int stdDevHalfWindow, boolean bOwnSourceData)
	{
		this(new Points.Point2f(0, 0), image.getWidth(), image.getHeight(), 1.0, bOwnSourceData);
		if (bOwnSourceData)
		{
			m_image = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			m_image.getGraphics().drawImage(image, 0, 0, null);
		}
		else
			m_image = image;
		m_referenceGrey = referenceGrey;
		m_greyInterval = greyInterval;
		m_stdDevMax = stdDevMax;
		m_stdDevHalfWindow = stdDevHalfWindow;
	}

	private final boolean m_bOwnSourceData;
	/** The source points, by their index in the cells */
	private List<Point2d> m_sourcePoints = null;

	public int nbCellsX() { return m_nbCellsX; }

	public int nbCellsY() { return m_nbCellsY; }

	/** The forms by index, each the list of its cells */
	public Map<Integer, List<RvCell2D>> distinctForms() { return m_distinctForms; }

	private RvCell2D cellAt(int ix, int iy)
	{
		if (ix < 0 || iy < 0 || ix >= m_nbCellsX || iy >= m_nbCellsY)
			return null;
		return m_cells[iy * m_nbCellsX + ix];
	}

	private RvCell2D cellAt_createIfNeeded(int ix, int iy)
	{
		int k = iy * m_nbCellsX + ix;
		if (m_cells[k] == null)
			m_cells[k] = new RvCell2D(ix, iy);
		return m_cells[k];
	}

	private boolean isFilled(int ix, int iy)
	{
		RvCell2D cell = cellAt(ix, iy);
		return cell != null && cell.m_bFilled;
	}

	/**
	 * Puts each point in its cell (points out of the grid are left out).
	 *
	 * @param nbPointsInEachCellThreshold the minimum number of points of a filled cell
	 * @param sourceRecords               what the points stand for, if anything (not read by the grid)
	 * @param bCalculatePointJustificationCoordinates not used by this grid
	 * @param bIdentifyForms              whether the mask and the forms are computed at once
	 */
	public void setSourceData(List<Point2d> points, int nbPointsInEachCellThreshold, List<?> sourceRecords,
			boolean bCalculatePointJustificationCoordinates, boolean bIdentifyForms)
	{
		m_sourcePoints = m_bOwnSourceData ? new ArrayList<>(points) : points;
		m_nbPointsInEachCellThreshold = nbPointsInEachCellThreshold;
		m_cells = new RvCell2D[m_nbCellsX * m_nbCellsY];
		for (int i = 0; i < m_sourcePoints.size(); i++)
		{
			Point2i ind = getConcernedCellIndex(m_sourcePoints.get(i).x, m_sourcePoints.get(i).y);
			if (ind.x < 0 || ind.y < 0 || ind.x >= m_nbCellsX || ind.y >= m_nbCellsY)
				continue;
			cellAt_createIfNeeded(ind.x, ind.y).addPoint(i);
		}
		if (bIdentifyForms)
		{
			calculateTopologyMask();
			identifyDistinctForms();
		}
	}

	/** The indices of the cell holding the point (out of the grid for a point outside) */
	public Point2i getConcernedCellIndex(double x, double y)
	{
		return new Point2i((int) Math.floor((x - m_minX) / m_cellSize), (int) Math.floor((y - m_minY) / m_cellSize));
	}

	/** The cell holding the point, null outside the grid or where no data fell */
	@Nullable
	public RvCell2D getConcernedCell(float x, float y)
	{
		Point2i ind = getConcernedCellIndex(x, y);
		return cellAt(ind.x, ind.y);
	}

	/**
	 * Fills the cells: for points, those that hold the threshold of points; for an image, the
	 * pixels of a grey near the reference one and of a steady grey around them.
	 */
	public void calculateTopologyMask()
	{
		if (m_image == null)
		{
			for (RvCell2D cell : m_cells)
				if (cell != null)
					cell.m_bFilled = cell.nbPoints() >= m_nbPointsInEachCellThreshold;
			return;
		}
		int w = m_nbCellsX, h = m_nbCellsY;
		// Summed tables of the grey and its square, for the deviation over each window
		double[] sum = new double[(w + 1) * (h + 1)], sum2 = new double[(w + 1) * (h + 1)];
		int[] grey = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int rgb = m_image.getRGB(x, y);
				int g = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
				grey[y * w + x] = g;
				sum[(y + 1) * (w + 1) + x + 1] = g + sum[y * (w + 1) + x + 1] + sum[(y + 1) * (w + 1) + x] - sum[y * (w + 1) + x];
				sum2[(y + 1) * (w + 1) + x + 1] = (double) g * g + sum2[y * (w + 1) + x + 1] + sum2[(y + 1) * (w + 1) + x] - sum2[y * (w + 1) + x];
			}
		}
		int r = Math.max(0, m_stdDevHalfWindow);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int x0 = Math.max(0, x - r), y0 = Math.max(0, y - r), x1 = Math.min(w, x + r + 1), y1 = Math.min(h, y + r + 1);
				double n = (double) (x1 - x0) * (y1 - y0);
				double s = sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1] - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
				double s2 = sum2[y1 * (w + 1) + x1] - sum2[y0 * (w + 1) + x1] - sum2[y1 * (w + 1) + x0] + sum2[y0 * (w + 1) + x0];
				double stdDev = Math.sqrt(Math.max(0, s2 / n - (s / n) * (s / n)));
				boolean bFilled = Math.abs(grey[y * w + x] - m_referenceGrey) <= m_greyInterval && stdDev <= m_stdDevMax;
				RvCell2D cell = cellAt(x, y);
				if (bFilled && cell == null)
				{
					cell = cellAt_createIfNeeded(x, y);
					cell.addPoint(y * w + x);
				}
				if (cell != null)
					cell.m_bFilled = bFilled;
			}
		}
	}

	/** Labels the filled cells by form (connected by sides or corners), from 0 */
	public void identifyDistinctForms()
	{
		identifyDistinctForms(false);
	}

	/**
	 * Labels the forms. When bKeepIds, the largest piece of a former form keeps its index and the
	 * other pieces take new ones, so that indices already handed out stay valid.
	 */
	private void identifyDistinctForms(boolean bKeepIds)
	{
		Map<RvCell2D, Integer> formerIds = new HashMap<>();
		int nextId = 0;
		for (RvCell2D cell : m_cells)
		{
			if (cell == null)
				continue;
			if (bKeepIds && cell.m_formIndex != -1)
			{
				formerIds.put(cell, cell.m_formIndex);
				nextId = Math.max(nextId, cell.m_formIndex + 1);
			}
			cell.m_formIndex = -1;
		}
		List<List<RvCell2D>> components = new ArrayList<>();
		for (RvCell2D seed : m_cells)
		{
			if (seed == null || !seed.m_bFilled || seed.m_formIndex != -1)
				continue;
			List<RvCell2D> form = new ArrayList<>();
			ArrayDeque<RvCell2D> queue = new ArrayDeque<>();
			seed.m_formIndex = components.size();
			queue.add(seed);
			while (!queue.isEmpty())
			{
				RvCell2D cell = queue.poll();
				form.add(cell);
				for (int dx = -1; dx <= 1; dx++)
				{
					for (int dy = -1; dy <= 1; dy++)
					{
						RvCell2D next = cellAt(cell.ix() + dx, cell.iy() + dy);
						if (next != null && next.m_bFilled && next.m_formIndex == -1)
						{
							next.m_formIndex = seed.m_formIndex;
							queue.add(next);
						}
					}
				}
			}
			components.add(form);
		}
		if (bKeepIds)
			components.sort((a, b) -> Integer.compare(b.size(), a.size()));
		m_distinctForms = new LinkedHashMap<>();
		int freshId = bKeepIds ? nextId : 0;
		for (List<RvCell2D> form : components)
		{
			Integer formerId = bKeepIds ? formerIds.get(form.get(0)) : null;
			int id = (formerId != null && !m_distinctForms.containsKey(formerId)) ? formerId : freshId++;
			for (RvCell2D cell : form)
				cell.m_formIndex = id;
			m_distinctForms.put(id, form);
		}
	}

	/**
	 * Fills each empty cell lying between two filled ones (left and right, or below and above),
	 * then labels the forms again.
	 */
	public void fillUnitGapsAndReIdentifyDistinctForms()
	{
		List<int[]> gaps = new ArrayList<>();
		for (int iy = 0; iy < m_nbCellsY; iy++)
		{
			for (int ix = 0; ix < m_nbCellsX; ix++)
			{
				if (isFilled(ix, iy))
					continue;
				if ((isFilled(ix - 1, iy) && isFilled(ix + 1, iy)) || (isFilled(ix, iy - 1) && isFilled(ix, iy + 1)))
					gaps.add(new int[] { ix, iy });
			}
		}
		for (int[] g : gaps)
			cellAt_createIfNeeded(g[0], g[1]).m_bFilled = true;
		identifyDistinctForms();
	}

	/**
	 * Empties, again and again, the filled cells of which less than the ratio of the eight
	 * neighbours are filled: the thin branches that join the form to the borders go away. The
	 * forms are labelled again, their largest pieces keeping their indices.
	 */
	public void cropFromBorders(double fillRatioThreshold)
	{
		boolean bChanged = true;
		while (bChanged)
		{
			bChanged = false;
			List<RvCell2D> toEmpty = new ArrayList<>();
			for (RvCell2D cell : m_cells)
			{
				if (cell == null || !cell.m_bFilled)
					continue;
				int nbFilled = 0;
				for (int dx = -1; dx <= 1; dx++)
					for (int dy = -1; dy <= 1; dy++)
						if ((dx != 0 || dy != 0) && isFilled(cell.ix() + dx, cell.iy() + dy))
							nbFilled++;
				if (nbFilled / 8.0 < fillRatioThreshold)
					toEmpty.add(cell);
			}
			for (RvCell2D cell : toEmpty)
				cell.m_bFilled = false;
			bChanged = !toEmpty.isEmpty();
		}
		identifyDistinctForms(true);
	}

	/** Keeps only the forms of these indices: the cells of the others are emptied */
	public void restrictTo(List<Integer> formIds)
	{
		Map<Integer, List<RvCell2D>> kept = new LinkedHashMap<>();
		for (Map.Entry<Integer, List<RvCell2D>> entry : m_distinctForms.entrySet())
		{
			if (formIds.contains(entry.getKey()))
				kept.put(entry.getKey(), entry.getValue());
			else
			{
				for (RvCell2D cell : entry.getValue())
				{
					cell.m_bFilled = false;
					cell.m_formIndex = -1;
				}
			}
		}
		m_distinctForms = kept;
	}

	/** The cells of the pivot's form, from the pivot outwards (breadth first) */
	public List<RvCell2D> getCentricOrganizedFormCells(RvCell2D pivot)
	{
		List<RvCell2D> result = new ArrayList<>();
		if (pivot == null || pivot.m_formIndex == -1)
			return result;
		Map<RvCell2D, Boolean> visited = new HashMap<>();
		ArrayDeque<RvCell2D> queue = new ArrayDeque<>();
		queue.add(pivot);
		visited.put(pivot, true);
		while (!queue.isEmpty())
		{
			RvCell2D cell = queue.poll();
			result.add(cell);
			for (int dx = -1; dx <= 1; dx++)
			{
				for (int dy = -1; dy <= 1; dy++)
				{
					RvCell2D next = cellAt(cell.ix() + dx, cell.iy() + dy);
					if (next != null && next.m_formIndex == pivot.m_formIndex && visited.put(next, true) == null)
						queue.add(next);
				}
			}
		}
		return result;
	}

	/** The forms of the filled cells of the window of cells around the centre */
	public List<Integer> getRetainedFormIds(int centerIx, int centerIy, int halfRangeX, int halfRangeY)
	{
		List<Integer> formIds = new ArrayList<>();
		for (int ix = centerIx - halfRangeX; ix <= centerIx + halfRangeX; ix++)
		{
			for (int iy = centerIy - halfRangeY; iy <= centerIy + halfRangeY; iy++)
			{
				RvCell2D cell = cellAt(ix, iy);
				if (cell != null && cell.m_formIndex != -1 && !formIds.contains(cell.m_formIndex))
					formIds.add(cell.m_formIndex);
			}
		}
		return formIds;
	}

	/** The forms with a cell whose centre lies within the distance of the point */
	public List<Integer> getRetainedFormIds(Point2d P, float distance)
	{
		List<Integer> formIds = new ArrayList<>();
		for (Map.Entry<Integer, List<RvCell2D>> entry : m_distinctForms.entrySet())
		{
			for (RvCell2D cell : entry.getValue())
			{
				double cx = m_minX + (cell.ix() + 0.5) * m_cellSize, cy = m_minY + (cell.iy() + 0.5) * m_cellSize;
				if (Math.hypot(cx - P.x, cy - P.y) <= distance)
				{
					formIds.add(entry.getKey());
					break;
				}
			}
		}
		return formIds;
	}

	/** Frees the cells and the forms */
	public void deallocate()
	{
		m_cells = new RvCell2D[0];
		m_distinctForms = new LinkedHashMap<>();
		m_sourcePoints = null;
		m_image = null;
	}

	/**
	 * The grid of the mosaic cells of the slabs (MOSAIQ a side of a slab) over the box of the form
	 * (in slab indices), its filled cells those of the slabs, labelled in forms. The image of its
	 * forms is saved in the result folder if any. Null for no box.
	 */
	@Nullable
	public static RvGrid2D createAndProcessGrid_mosaiq(RvCartesianSystem cartesian, List<RvSlab2D_Boolean> formSlabs, RvBoundingBox2D formBB,
			double slabSize, @Nullable Path algoResultPath)
	{
		if (!RvBoundingBox2D.isValid(formBB) || formSlabs == null)
			return null;
		int slabMinX = (int) Math.floor(formBB.min().x), slabMinY = (int) Math.floor(formBB.min().y);
		int nbX = ((int) Math.ceil(formBB.max().x) - slabMinX) * MOSAIQ;
		int nbY = ((int) Math.ceil(formBB.max().y) - slabMinY) * MOSAIQ;
		RvGrid2D grid = new RvGrid2D(new Points.Point2f((float) (slabMinX * slabSize), (float) (slabMinY * slabSize)), nbX, nbY, slabSize / MOSAIQ, false);
		for (RvSlab2D_Boolean slab : formSlabs)
		{
			for (int a = 0; a < MOSAIQ; a++)
			{
				for (int b = 0; b < MOSAIQ; b++)
				{
					if (!slab.isSet(a, b))
						continue;
					int ix = (slab.ix - slabMinX) * MOSAIQ + a, iy = (slab.iy - slabMinY) * MOSAIQ + b;
					if (ix >= 0 && iy >= 0 && ix < nbX && iy < nbY)
						grid.cellAt_createIfNeeded(ix, iy).m_bFilled = true;
				}
			}
		}
		grid.identifyDistinctForms();
		if (algoResultPath != null)
			grid.saveTopologyImage(algoResultPath.resolve("grid_mosaiq.png").toString(), 50, true);
		return grid;
	}

	/**
	 * The outline of the form: its outer contour first, then (if asked) its holes of at least the
	 * number of cells, as corners of cells in the plane of the cartesian system (the grid's X and Y
	 * being its local axes). When bRectangular, the outer contour is the box of the cells. An
	 * image of the form is saved at the result path if any.
	 */
	public List<RvArrayPoint3f> getFormPolygonalDescriptionWithHoles(List<RvCell2D> formCells, @Nullable RvCartesianSystem cartesian,
			int nbCellsMinPerHole, boolean bWithHoles, boolean bRectangular, @Nullable String resultPath)
	{
		List<RvArrayPoint3f> result = new ArrayList<>();
		if (formCells == null || formCells.isEmpty())
			return result;
		boolean[] inForm = new boolean[m_nbCellsX * m_nbCellsY];
		int minIx = Integer.MAX_VALUE, minIy = Integer.MAX_VALUE, maxIx = Integer.MIN_VALUE, maxIy = Integer.MIN_VALUE;
		for (RvCell2D cell : formCells)
		{
			inForm[cell.iy() * m_nbCellsX + cell.ix()] = true;
			minIx = Math.min(minIx, cell.ix());
			minIy = Math.min(minIy, cell.iy());
			maxIx = Math.max(maxIx, cell.ix());
			maxIy = Math.max(maxIy, cell.iy());
		}
		List<List<int[]>> loops = RvGrid2DContours.traceLoops(inForm, m_nbCellsX, m_nbCellsY);
		List<int[]> outer = null;
		double outerArea = 0;
		List<List<int[]>> holes = new ArrayList<>();
		for (List<int[]> loop : loops)
		{
			double area = RvGrid2DContours.signedArea(loop);
			if (area > outerArea)
			{
				if (outer != null)
					holes.add(outer);
				outer = loop;
				outerArea = area;
			}
			else if (area < 0 && -area >= nbCellsMinPerHole)
				holes.add(loop);
		}
		holes.removeIf(loop -> RvGrid2DContours.signedArea(loop) > 0);
		if (bRectangular || outer == null)
			outer = List.of(new int[] { minIx, minIy }, new int[] { maxIx + 1, minIy }, new int[] { maxIx + 1, maxIy + 1 }, new int[] { minIx, maxIy + 1 });
		result.add(toPolygon(outer, cartesian));
		if (bWithHoles)
			for (List<int[]> hole : holes)
				result.add(toPolygon(hole, cartesian));
		if (resultPath != null)
		{
			Map<Integer, List<RvCell2D>> forms = new HashMap<>();
			forms.put(formCells.get(0).m_formIndex, formCells);
			List<Point2d> outline = new ArrayList<>();
			for (int[] c : outer)
				outline.add(new Point2d(m_minX + c[0] * m_cellSize, m_minY + c[1] * m_cellSize));
			saveTopologyFormsImage(resultPath + ".png", forms, m_nbCellsX, m_nbCellsY, 50, true, outline);
		}
		return result;
	}

	private RvArrayPoint3f toPolygon(List<int[]> corners, @Nullable RvCartesianSystem cartesian)
	{
		RvArrayPoint3f polygon = new RvArrayPoint3f();
		for (int[] c : corners)
		{
			double x = m_minX + c[0] * m_cellSize, y = m_minY + c[1] * m_cellSize;
			polygon.add(cartesian != null ? new Points.Point3f(cartesian.localToGlobal(x, y, 0)) : new Points.Point3f((float) x, (float) y, 0f));
		}
		return polygon;
	}

	// ------------------------------------------------------------------ images

	/** Image rows go downwards: a point grid's row iy is drawn at H - 1 - iy, an image grid's as is */
	private int imageRow(int iy, int H)
	{
		return m_image != null ? iy : H - 1 - iy;
	}

	/** A colour of its own for each form */
	private static Color formColor(int formIndex)
	{
		return Color.getHSBColor((formIndex * 0.618034f) % 1f, 0.8f, 1f);
	}

	/**
	 * The image of the grid (W x H pixels, one a cell): black where empty, the grey of the alpha
	 * level where filled out of the forms, and each form's cells in its colour.
	 */
	public BufferedImage getTopologyFormsImage(Map<Integer, List<RvCell2D>> forms, int W, int H, int alphaLevel)
	{
		BufferedImage img = new BufferedImage(Math.max(1, W), Math.max(1, H), BufferedImage.TYPE_INT_RGB);
		int grey = new Color(alphaLevel, alphaLevel, alphaLevel).getRGB();
		for (RvCell2D cell : m_cells)
		{
			if (cell != null && cell.m_bFilled && cell.ix() < W && cell.iy() < H)
				img.setRGB(cell.ix(), imageRow(cell.iy(), H), grey);
		}
		if (forms != null)
		{
			for (Map.Entry<Integer, List<RvCell2D>> entry : forms.entrySet())
			{
				if (entry.getValue() == null)
					continue;
				int rgb = formColor(entry.getKey()).getRGB();
				for (RvCell2D cell : entry.getValue())
					if (cell.ix() < W && cell.iy() < H)
						img.setRGB(cell.ix(), imageRow(cell.iy(), H), rgb);
			}
		}
		return img;
	}

	/**
	 * Saves the image of the forms, white where filled when not bColoredByForms, with the polygon
	 * (in the grid's coordinates) drawn over it if any.
	 */
	public void saveTopologyFormsImage(String path, Map<Integer, List<RvCell2D>> forms, int W, int H, int alphaLevel, boolean bColoredByForms,
			@Nullable List<Point2d> polygon)
	{
		BufferedImage img = bColoredByForms ? getTopologyFormsImage(forms, W, H, alphaLevel) : getTopologyFormsImage(null, W, H, 255);
		if (polygon != null && polygon.size() > 1)
		{
			Graphics2D g = img.createGraphics();
			g.setColor(Color.RED);
			for (int i = 0; i < polygon.size(); i++)
			{
				Point2d a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
				int ax = (int) Math.floor((a.x - m_minX) / m_cellSize), ay = (int) Math.floor((a.y - m_minY) / m_cellSize);
				int bx = (int) Math.floor((b.x - m_minX) / m_cellSize), by = (int) Math.floor((b.y - m_minY) / m_cellSize);
				g.drawLine(ax, imageRow(ay, H), bx, imageRow(by, H));
			}
			g.dispose();
		}
		write(img, path);
	}

	/** Saves the image of these forms of the grid, with the polygon (in the grid's coordinates) if any */
	public void saveTopologyFormImage(String path, List<Integer> formIds, boolean bColoredByForms, @Nullable List<Point2d> polygon)
	{
		Map<Integer, List<RvCell2D>> forms = new HashMap<>();
		for (Integer id : formIds)
			forms.put(id, m_distinctForms.get(id));
		saveTopologyFormsImage(path, forms, m_nbCellsX, m_nbCellsY, 50, bColoredByForms, polygon);
	}

	/** Saves the image of the grid and all its forms */
	public void saveTopologyImage(String path, int alphaLevel, boolean bColoredByForms)
	{
		saveTopologyFormsImage(path, m_distinctForms, m_nbCellsX, m_nbCellsY, alphaLevel, bColoredByForms, null);
	}

	public void saveTopologyImage(String path, int alphaLevel)
	{
		saveTopologyImage(path, alphaLevel, true);
	}

	private static void write(BufferedImage img, String path)
	{
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		try
		{
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			ImageIO.write(img, ext, file);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Cannot save the grid image " + path + " : " + e.getMessage());
		}
	}
}
