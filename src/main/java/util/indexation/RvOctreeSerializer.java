/*
 * Reads and writes a point-cloud octree as block-structured files, and rebuilds one from a folder
 * on disk. To write, nodes are first gathered into a flat list through addNodeToFlatList. The
 * block writers then emit, for each output file's slice of that list, a per-node index entry
 * (child mask, data length, optional checksum) followed by the node point records in the same
 * order. Reading walks that index depth first and gives each node a byte offset equal to the
 * running sum of earlier node lengths, so reader and writer rely on the same node order. The
 * ranged record meta is split into one flat format per depth, and record layouts are looked up by
 * node depth in that array.
 */
package util.indexation;

import app.appstate.RvAppState;
import app.site.RvTransformations;

import io.CountingDataInputStream;
import io.files.CloudFileFormat;
import io.files.ExtensionFileFilter;
import io.octree.RvPointCloudIndexingOctree;
import io.workorder.RvOctreeConcatWorkOrder;
import io.workorder.SourceType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

import javax.swing.JFileChooser;

import octree.Point2l;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import org.apache.poi.ss.formula.eval.NotImplementedException;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvFileChooser;
import util.RvUtilFile;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvOctreeSerializer<T extends RvPointCloudOctree> extends RvPointCloudSerializer<T>
{

	/** Flat list of the nodes to write to disk. */
	public List<RvPointCloudOctreeNode> m_vNodeList = new ArrayList<>();
	@Deprecated
	public PrintWriter m_indexWriter;
	
	/**
	 * When non-null, writeFile takes the flat path through writeFileFlat, and this extension is
	 * written at the head of the SMALLNODE_INDEX block.
	 */
	public IRvFileExt.RvFileExt m_flatNodeExt;
	/**
	 * Called by writeSmallNodeData after the block size prefix is written; it must write the
	 * small-node bytes and return how many it wrote, which is compared with m_iAllNodesHeavySize.
	 */
	public LongSupplier m_cbSmallData;
	
	/**
	 * Pre-built index bytes, copied as they are into the SMALLNODE_INDEX block after the extension
	 * and the m_numSmallNodes count.
	 */
	public ByteArrayOutputStream m_outSmallIndexList;
	
	
	public Integer m_numSmallNodes = 0;
	public Map<String, Point2l> m_smallNodesMap;

	/**
	 * The max octree depth level. The leaf nodes are in the m_iLimitDepth^th level
	 * of the octree.
	 */
	public int m_iLimitDepth;
	public static final IRvFileExt.RvFileExt EXT_MSO = new IRvFileExt.RvFileExt("mso");
	public static final IRvFileExt.RvFileExt EXT_MSR = new IRvFileExt.RvFileExt("msr");

	/** The meta for the ranged spatial indexing point records. */
	private RvPointRecordMeta m_rangedRecordMeta;
	/** Meta converted to the same flat format of each depth (leaves notwithstanding). */
	private IRvSpatialIndexingFormat[] m_flatRecordFormats;
	public RvMetadataSet m_metadataSet;

	/** 
	 * The number of points that were discarded. 
	 * If this member is -1 then the information is not yet calculated or available.
	 */
	public long m_iDiscardedPoints = -1L;
	/**
	 * Non-null after construction, because the main constructor passes params through
	 * requireNonNull. The octree-specific header blocks are read into and written from this
	 * object.
	 */
	@NotNull
	public SpatialIndexingParams m_params;
	
	
	/**
	 * Use this to set the octree AFTER creation.
	 * @param oct 
	 */
	protected void setOctree(T oct)
	{
		setTarget(oct);
	}
	
	@Override
	public void setTarget(@NotNull T _oct)
	{
		// An octree does not need to set the cloud!
		throw new NotImplementedException("Is this needed?");

	}
	
	/**
	 * Delegates to getOctree, so the base serializer's target is always the octree fixed at
	 * construction.
	 */
	public @NotNull T getTarget()
	{
		return getOctree();
	}
	
    /** The octree serialized. */
    @NotNull
    protected final T m_octree;
	/**
	 * Get the octree
	 * 
	 * @return the octree
	 */
	@NotNull
	public final T getOctree()
	{
		return m_octree;
	}

	
	
    /**
     * The cloud needs to be loaded while the octree has no root.
     * @return 
     */
    @Override
    public boolean needsToLoad()
    {
    	// loadNodeIndices refuses to load once a root exists, so node indices are loaded only into
    	// an empty octree.
    	return !getOctree().hasRoot();
    }
    
    

	public RvPointRecordMeta getRangedMeta() { return m_rangedRecordMeta; }
	/**
	 * With a non-null group class, m_flatRecordFormats is rebuilt for depths up to iDepth. With a
	 * null class only the ranged meta changes, and getFormat and getMeta keep returning the
	 * earlier flat formats.
	 */
	public <C extends IRvSpatialIndexingFormat> void setRangedMeta(RvPointRecordMeta meta, int iDepth, Class<C> clsGroup)
	{
		m_rangedRecordMeta = meta;
		if(clsGroup != null)
		{
			// Decompose to flat format
			m_flatRecordFormats = RvPointCloudOctree.flattenRecordMeta(m_rangedRecordMeta, iDepth, clsGroup);
		}
	}
	public void setFormatsFlat(IRvSpatialIndexingFormat[] vFormatsFlat) { m_flatRecordFormats = vFormatsFlat; }
	public IRvSpatialIndexingFormat[] getFormatsFlat() { return m_flatRecordFormats; }
	/**
	 * The index is a node depth; the flat array must have been built for at least that depth, or
	 * the lookup throws.
	 */
	public IRvSpatialIndexingFormat getFormat(int iDepth) { return m_flatRecordFormats[iDepth]; }
	public RvPointRecordMeta getMeta(int iDepth) { return m_flatRecordFormats[iDepth].getMeta(); }

	
	/**
	 * Compute the maximum depth level of the octree. Needed to write index.
	 * @param iDepth The node's depth.
	 */
	public void calcDepthMax(int iDepth)
	{
		// Called for each node read in readNodeIndexV1, so m_iLimitDepth ends as the deepest level
		// seen. It never lowers the value, which is why buildOctreeFromFolder resets it to zero
		// before reading.
		this.m_iLimitDepth = Math.max(this.m_iLimitDepth, iDepth);
	}
	
	
	public RvOctreeSerializer(Class<T> cls, Path out)
	{
		// A fresh default params object is passed so the main constructor's null check succeeds;
		// the top directory is set to out afterwards.
		this(cls, null, new SpatialIndexingParams());
		setPathTopDir(out, true);
	}
	/**
	 * Create index to use on the octree, providing our own octree 
	 * @param theClass The class of the octreee
	 * @param octreeSrc The octree object (null to create using the class and parameters)
	 * @param params The indexing parameters
	 */
	@SuppressWarnings("unchecked")
	public RvOctreeSerializer(@NotNull Class<T> theClass, @Nullable T octreeSrc,
							@Nullable SpatialIndexingParams params)
	{
		// The base constructor runs before m_params is assigned. The group format comes from the
		// params' root record format when there is one, otherwise OCTREE_V1.
		super(theClass, true, (params != null && params.m_rootRecordFormat != null) ? 
									params.m_rootRecordFormat.getGroupFormat() : RvSpatialIndexingPointGroupFormat.OCTREE_V1);
		// A null params throws NullPointerException here; the ternary above only guards the super
		// call.
		m_params = Objects.requireNonNull(params);

        File indexFile = m_params.indexationDir.resolve(m_groupFormat.getMainHeaderFileName()).toFile();
		setMainFile(indexFile, true);
		// No source serializer is passed, so copyBasic does nothing and m_params stays the object
		// given to this constructor.
		init(m_params.m_rangedMeta, m_groupFormat, params.indexationDir, null, m_params.m_dateCreated, m_params.m_sourceType);

		if(octreeSrc == null)
		{
			// Built by reflection; it is null if the class has no usable no-argument constructor.
			m_octree = getNewInstance();
		}
		else 
		{
			m_octree = octreeSrc;
			// With an existing octree, bounds and depth are taken from it and the node and point
			// counters restart at zero.
			m_BB = getOctree().getOctreeBoundingBox(false);
			this.m_iLimitDepth = getOctree().getDepthMax();
			this.m_iNumNodesGlobal = 0L;
			this.m_iNumPointsGlobal = 0L;
			
			// Set any missing parameters
			params.m_dateCreated = new Date();
			params.m_iMaxFileSize = 2147483648L;
			params.m_sourceType = octreeSrc.getSourceType();
			params.gridSize = octreeSrc.getGridSize();
		}

	}	
    public RvOctreeSerializer( Class<T> theClass, RvPointRecordMeta meta,
    							RvSpatialIndexingPointGroupFormat groupFormat, Path parentDir,
    							RvOctreeSerializer<T> visSource)
	{
		// visSource must be non-null, because its source type is read on the next line. init then
		// runs a second time, now copying the basic settings and params from visSource.
		this(theClass, parentDir);
		init(meta, groupFormat, parentDir, visSource, new Date(), visSource.m_sourceType);
		
	}
    
    public final void init(RvPointRecordMeta meta, RvSpatialIndexingPointGroupFormat groupFormat,
						Path parentDir, RvOctreeSerializer<T> serSource,
						Date dateCreated, SourceType.SourceTypeImport sourceType)
    {
		// setMeta uses the current m_iLimitDepth and passes no group class, so no flat formats are
		// built here.
		setMeta(meta);
		setGroupFormat(groupFormat);

        File indexFile = parentDir.resolve(groupFormat.getMainHeaderFileName()).toFile();
		setMainFile(indexFile, true);
		// Runs after setMainFile. m_params becomes the source's object, so the date set next is
		// also stored into that shared params.
		copyBasic(serSource);
		setDateCreated(dateCreated);
		m_sourceType = sourceType;
    }
	
    
    /**
   	 * Create octree and rebuild it from folder on disk, using the main header
   	 * file found in it. Checks for all formats through the enum.
   	 * 
   	 * @return the octree
   	 * @throws IllegalArgumentException if the folder doesn't exist or doesn't contain
   	 * a recognizeable header/index file.
     */
	@NotNull
	public T buildOctreeFromFolder()
			throws IllegalArgumentException
	{
		Path topPath = getPathTopDir();
		if(!RvUtilFile.isExistingDirectory(topPath))
		{
			throw new IllegalArgumentException("Octree folder doesn't exist: " + topPath);
		}
		
		// Doesn't know what type of octree it contains.
		for(RvSpatialIndexingPointGroupFormat groupFormat : RvSpatialIndexingPointGroupFormat.values())
		{
			String mainHeaderFileName = groupFormat.getMainHeaderFileName();
			if(!RvUtil.isNullOrEmpty(mainHeaderFileName))
			{
				File index = topPath.resolve(mainHeaderFileName).toFile();
				if(index.exists())
				{
					Rvlog.logger.info("[CLOUD] " + "----- found file " + index.getName());
					// Reset because calcDepthMax only raises the depth while nodes are read.
					this.m_iLimitDepth = 0;
					setMainFile(index, true);
					setGroupFormat(groupFormat);
					return buildOctreeFromNodeIndex();
				}
			}
			
		}

		throw new IllegalArgumentException("Can't build octree from folder: " + topPath
			+ ", doesn't contain a recognizeable header/index file format.");
	}
	
	
   	@Nullable
	public T buildOctreeFromNodeIndex()
    {
       	// These defaults apply when the text header omits the method line or fails part way.
       	RvPointCloudPayload.ConcatenationMethodType concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT;
       	String methodName = "___";
       		
       	RvBoundingBox bb = null;
       	int gridSize = 200;

       	RvMetadataSet tempMetadataSet = new RvMetadataSet();
       	if(!getMainFile().exists())
       	{
       		Rvlog.logger.error("error : no index file in the octree at path : " + getMainFile().getAbsolutePath());
       		return null;
       	}
       	// m_fileCur is the file the readers work on, so it must point at the main file before any
       	// read.
       	m_fileCur = getMainFile();
        	
		if(m_octree.hasRoot())
		{
			Rvlog.logger.error("The octree root was already created?");
		}

		// OCTREE_V1 keeps its node index in binary blocks read through openFile; the other formats
		// use the text header parsed below.
		if(getGroupFormat() == RvSpatialIndexingPointGroupFormat.OCTREE_V1)
		{
			try
			{
				// Opening file 0 should open ALL nodes
				m_iMaxFilesNeeded = 0;
				if(!openFile((short) 0))
				{
					Rvlog.logger.error("Error reading octree: " + getMainFile().getAbsolutePath());
				}
			}
			catch (IOException e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
			// The octree is returned even when opening failed; errors are only logged.
			return getOctree();			
		}
		
       	// Flattened for depth 0 only, so a single flat format exists until a later setRangedMeta.
       	RvPointRecordMeta tempMeta = RvSpatialIndexingPointFormats.createLegacyRangedMeta();
        	// not really used, but we should have its meta ready in case we use it later.
		setRangedMeta(tempMeta, 0, getGroupFormat().getFormatClass());
        	
		// read the bounding box, the concat method, the grid size and the metadata.
        	try(FileReader fileReader = new FileReader(m_fileCur))
        	{
        		BufferedReader reader = new BufferedReader(fileReader);
        		// The text header starts with two 'x y z' lines: the box minimum, then the
        		// maximum.
        		bb = readBoundingBox(reader);
        		// The mark lets the reader step back to the line after the box. The reset works
        		// only if fewer than 1000 characters are read after the mark.
        		reader.mark(1000);
        		methodName = reader.readLine();
        		if (methodName == null)
        		{		
        			// At end of input the method stays FLAT. The grid size read that follows then
        			// gets null, and Integer.parseInt throws NumberFormatException, which is
        			// handled below.
        			concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT;
        			reader.reset();
        		}
        		else
        		{
        			// A line that is not a concat method name is taken as the grid size line, so the
        			// reader goes back to it. A non-numeric grid size (NumberFormatException) is
        			// caught below.
        			try
        			{
        				concatType = RvPointCloudPayload.ConcatenationMethodType.valueOf(methodName);
        			}
        			catch(IllegalArgumentException ex)
        			{
        				concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT;
        				reader.reset();
        			}
        		}
        		// For example, lines '0 0 0', '10 10 10', 'FLAT', '200' give the box, FLAT and
        		// grid size 200. Without the 'FLAT' line, the reset makes '200' the grid size line
        		// with the same result.
        		gridSize = Integer.parseInt(reader.readLine());
        		tempMetadataSet.read(reader);
        	}
        	catch(IllegalArgumentException | IOException e)
        	{
        		// Once the bounding box has been read, later failures are tolerated: values read
        		// so far, or the defaults, are kept and loading goes on.
        		if(bb == null)
        		{
        			Rvlog.logger.error("error reading bounding box for the octree at path : " + getMainFile().getAbsolutePath() + " :");
    				Rvlog.logger.error(Rvlog.toString(e));
        			return null;
        		}
        		if(concatType == null)
        		{
        			Rvlog.logger.error(methodName + " not an actual concat method! :");
        			concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT;
        		}
        	}
        	
        	m_BB = bb;
        	this.m_params.gridSize = gridSize;
        	m_metadataSet = tempMetadataSet;
        	setConcatType(concatType);
			// The concatenation type loads the node data and receives this serializer to do it.
			return concatType.loadOctree(this);
    }


	@Override
	protected BlockType[] getBlocksToRead()
	{
		return BlockType.R_CONCAT_OCTREE_BLOCKS;
	}

	/**
	 * Reads the minimum corner line, then the maximum; an error in either line propagates to the
	 * caller.
	 */
	private static RvBoundingBox readBoundingBox(BufferedReader reader) throws IOException
	{
		Points.Point3f bbmin = readPoint(reader);
		Points.Point3f bbmax = readPoint(reader);

		RvBoundingBox bb = new RvBoundingBox();
		bb.add(bbmin);
		bb.add(bbmax);

		return bb;
	}

	private static Points.Point3f readPoint(BufferedReader reader) throws IOException
	{
		String line = reader.readLine();
		if (line == null)
		{
			throw new EOFException("No line to read point from");
		}
		// Splits on a single space, so '1 2  3' with a double space yields four groups and is
		// rejected. A non-numeric group makes Float.parseFloat throw NumberFormatException.
		String[] lineSplit = line.split(" ");
		if(lineSplit.length != 3)
		{
			throw new IOException("reading points needs 3 groups, got " + lineSplit.length + " ( "  + line + ")." );
		}
		return new Points.Point3f(Float.parseFloat(lineSplit[0]), Float.parseFloat(lineSplit[1]), Float.parseFloat(lineSplit[2]));
	}
	
	/**
	 * Set the ranged meta from the maximum depth
	 * @param meta The RvPointRecordMeta for the octree.
	 */
	public void setMeta(RvPointRecordMeta meta)
	{
		// A null meta clears the ranged meta but leaves the flat formats as they were.
		if ( meta != null)
		{
			// A flat meta is only logged, and the stored meta stays unchanged.
			if( meta.isFlat() )
			{
				Rvlog.logger.error("RvOctreeSerializer is expecting a ranged (not flat) RvPointRecordMeta!");
			}
			else
			{
				setRangedMeta(meta, this.m_iLimitDepth, null);
			}
		}
		else m_rangedRecordMeta = null;
	}

	/**
	 * Builds a new ranged meta from fastRangedMeta's attributes in their order, replacing COORDS
	 * and SOURCE_ID with size-optimised versions. m_BB, m_iLimitDepth and m_params must be set
	 * first, because the coordinate ranges are derived from them.
	 */
	public void setCompactRangedFormat(RvPointRecordMeta fastRangedMeta)
	{
		RvPointRecordMeta compactRangedMeta = new RvPointRecordMeta(-1/*NEED TO FIX FOR SOURCE ID RANGE*/, null);

		// Customize COORDS and SOURCE_ID attributes
		for(RvRangedPointRecordAttribute att : fastRangedMeta.getAttributes())
		{
			switch(att.getType())
			{
				case COORDS : 
					setOptimizedRangeCoords(compactRangedMeta);
					break;
				case SOURCE_ID : 
					setOptimizedRangeStationID(compactRangedMeta,this.m_params.m_iMaxStationID);
					break;
				case NORMAL : 
				default : 
					compactRangedMeta.addAttribute(att);
					break;
			}
		}

		// Flattened with the default format class for each depth up to m_iLimitDepth.
		setRangedMeta(compactRangedMeta, this.m_iLimitDepth, RvSpatialIndexingPointFormats.defaultClass);
	}


	private void setOptimizedRangeCoords(RvPointRecordMeta rangedMeta)
	{
		String sCoords = "XYZ";
		IntRange range = new IntRange(0,0);
		float fWorstPrecision = Float.MAX_VALUE;
		// Box width along X, halved at each deeper level below.
		float width = (float)m_BB.lengthX();
		int curBinBits = 21;
		long curBins = (1 << curBinBits);
		int numBytes = 0;

		for(int i=0; i<=m_iLimitDepth; i++)
		{
			// Number of bins needed at this level so that no bin is wider than fPosPrecision; for
			// example, width 100 with precision 0.001 gives 100000.
			long binsMin = (long)Math.ceil(width / m_params.fPosPrecision);  
			// While 2^bits exceeds the needed bins, the bit count is cut to what fits in one byte
			// fewer for three axes. From 21 bits, ceil(63/8) is 8 bytes, giving (7*8)/3 = 18 bits;
			// the next cuts give 16, 13, 10, 8, 5, 2, then 0. The loop stops at the first bit
			// count whose bin count no longer exceeds the need.
			while(true)
			{
				long curBinsNew = (1 << curBinBits);
				if(curBinsNew > binsMin)
				{
					curBins = curBinsNew;
					numBytes = (int)Math.ceil(curBinBits * 3.0f / 8.0f);
					curBinBits = ((numBytes-1) * 8) / 3;

					Rvlog.logger.info(String.format("  Lowering to %d bits [%d,%d]", curBinBits, range.min(), range.max()));

					// Level 0 never emits here, because range.max() is 0. At deeper levels the
					// first cut emits a COORDS attribute covering the levels gathered so far, and
					// the range then restarts at this level.
					if(range.max() != i)
					{
						rangedMeta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COORDS, numBytes, 
								AttributeStyle.XYZ_CENTERED_MOTOR_FLEX, new IntRange(range), sCoords) );
						range.set(i,i);
					}
				}
				else
				{
					break;
				}
			}

			range.max(i);
			// Zero bits means the cuts ran out; the method then returns without adding the final
			// attribute.
			if(curBinBits == 0) { Rvlog.logger.error("Unable to determine bit depth"); return; }
			Rvlog.logger.info(String.format(" settled on %d bits for level %d", curBinBits, i));
			// Keeps the smallest bin width seen across levels.
			fWorstPrecision = Math.min(width/curBins, fWorstPrecision);

			width /= 2.0f;
		}

		// The last range, ending at m_iLimitDepth, gets its attribute here.
		numBytes = (int)Math.ceil(curBinBits*3.0f/8.0f);
		rangedMeta.addAttribute(
			new RvRangedPointRecordAttribute(AttributePoint.COORDS, numBytes, 
				AttributeStyle.XYZ_CENTERED_MOTOR_FLEX, new IntRange(range), sCoords) );


		Rvlog.logger.info(String.format("  The worst precision is %.2e [mm]", fWorstPrecision*1000));
	}

    
	/**
	 * Create an octree attachment holding the clash distances of the source octree nodes.
	 * @param octSrc The source octree.
	 * @param pathOut The root folder of the output octree, if null then select from GUI.
	 * @return The cloned octree.
	 */
	public static RvPointCloudOctree createOctreeAttachment(RvPointCloudOctree octSrc, Path pathOut)
	{
		if(octSrc == null) return null;

		SpatialIndexingParams paramsDest = new SpatialIndexingParams();
		// Without a path, the user picks a folder through a Swing dialog.
		if(pathOut == null)
		{
			ExtensionFileFilter filter = CloudFileFormat.MSO.addExportFiltersToList(null, null);
			pathOut = RvFileChooser.browse("Save Octree Clone",
					paramsDest.indexationDir,
					"Clone",
					RvAppState.getCurrent().getApplicationFrame(),
					JFileChooser.DIRECTORIES_ONLY,
					Collections.singletonList(filter), true);
		}
		// Returns null when no folder is chosen or the folder cannot be created.
		if(pathOut != null && RvUtilFile.ensureFolderExists(pathOut))
		{
			paramsDest.indexationDir = pathOut;
			
			// For now, let's just add the clash distances to every node.
			paramsDest.m_rangedMeta = new RvPointRecordMeta(-1, null);
			addLayerClash(paramsDest.m_rangedMeta);
			// One flat format per depth of the source octree, each holding only the clash
			// attribute.
			IRvSpatialIndexingFormat[] vMetaFlat = 
					RvPointCloudOctree.flattenRecordMeta(paramsDest.m_rangedMeta, octSrc.getDepthMax(), RvSpatialIndexingPointFormats.defaultClass);
			
			// cloneOctree calls this once per source node. The copy gets its depth's flat format.
			// Nodes with clashes get their distances packed as float bytes, with the point count
			// set to the number of distances; other nodes get empty data.
			UnaryOperator<RvOctreeNode> cbCloner = nSource -> {
				RvPointCloudOctreeNode nodeSource = (RvPointCloudOctreeNode) nSource;
				RvPointCloudOctreeNode nodeDest = new RvPointCloudOctreeNode(nodeSource);
				nodeDest.setFormat(vMetaFlat[nodeDest.getDepth()]);
				if(nodeSource.hasClashes())
				{
					// Copy distances
					float[] vFlagDist = nodeSource.getFlagArray();
					nodeDest.setDataBytes(RvUtil.floatArrayToByteArray(vFlagDist));
					nodeDest.setNbEigenPoints(vFlagDist.length);
				}
				else nodeDest.setDataBytes(RvPointCloudOctreeNode.BYTES_EMPTY);
				return nodeDest;
			};

			RvPointCloudIndexingOctree octDest = RvPointCloudOctree.cloneOctree(octSrc, cbCloner);
			// The clone's node granularity at level 0 must equal the source's; a difference is
			// only logged.
			double nodeTest = octDest.getNodeGranularity(0);
			if(nodeTest != octSrc.getNodeGranularity(0))
			{
				Rvlog.logger.error("Mismatch!"); 
			}

			RvOctreeSerializer<RvPointCloudIndexingOctree> serDest = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, octDest, paramsDest);
			// The prepared per-depth formats replace any flat formats the constructor built.
			serDest.setFormatsFlat(vMetaFlat);
			
			try 
			{
				RvOctreeConcatWorkOrder woConcat = new RvOctreeConcatWorkOrder(serDest, octSrc);
				woConcat.runConcat();
			}
			catch (IOException e) 
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
			// octDest is returned even when the write failed; the failure is only logged.
			return octDest;
		}
		return null;
	}
	

	/** Add the Clash layer */
	public static void addLayerClash(RvPointRecordMeta rangedMeta)
	{
		// Four bytes per point, floating style, over the full depth range.
		rangedMeta.addAttribute
				(new RvRangedPointRecordAttribute(AttributePoint.FLAG_DIST, 4, 
						AttributeStyle.FLOATING, IntRange.FULL, "Clash"));
	}
	
	/**
	 * @return a new empty object
	 */
	public final T getNewInstance()
	{
		
        try
        {
            return m_class.getDeclaredConstructor().newInstance();
        }
        catch(Exception e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return null;
        
	}
	
    // ------ Copy & Settings
	
	protected void copyBasic(final RvOctreeSerializer<T> input)
	{
		// A null input is ignored. m_params is taken by reference, so both serializers then share
		// one params object.
		if(input == null) return;
		super.copyBasic(input);
		this.m_params = input.m_params;
		this.m_iLimitDepth = input.m_iLimitDepth;
		this.m_iDiscardedPoints = input.m_iDiscardedPoints;
	}


	public boolean readNodeIndexV1(T oc, RvPointCloudOctreeNode node)
			throws IOException
	{
		// When the current block is used up the next file is opened; if there is no next file,
		// reading stops with false.
		if (m_iBlockPos >= m_iCurBlockSize)
		{
			if (!openNextFile())
			{
				return false;
			}
		}
		if (node != null && node.getOctreeStructure() instanceof RvPointCloudOctree)
		{
			RvPointCloudOctree octree = (RvPointCloudOctree) node.getOctreeStructure();
			// One byte whose bits 0 to 7 mark which children exist.
			byte childByte = (byte) m_input.read();
			node.computeNodeID();
			// The node's data offset is the running sum of the lengths of nodes read before it, so
			// heavy data must be stored in the same depth-first order as the index.
			if (!node.setDataIndex(this.m_iNodeBytePosition))
			{
				throw new IOException("readNodeIndexV1 failed.");
			}
			int lengthBytes = m_input.readInt();
			if(lengthBytes < 0)
			{
				throw new IOException("readNodeIndexV1 read negative length.");
			}
			// Five bytes for the child byte and the length, plus four when a checksum follows.
			this.m_iBlockPos += 5;
			this.m_iFilePosition += 5;
			if(this.m_bNodeChecksum)
			{
				node.setCheckSum(m_input.readInt());
				
				this.m_iBlockPos += 4;
				this.m_iFilePosition += 4;
			}
			node.setIsSmallNode(false);
			
			calcDepthMax(node.getDepth());
			RvPointRecordMeta meta = octree.getMeta(node.getDepth());
			
			// Each node gets its own OCTREE_V1 format bound to it and to the meta of its depth.
			RvSpatialIndexingPointFormats.OCTREE_V1 format = new RvSpatialIndexingPointFormats.OCTREE_V1(node, meta);
			node.setFormat(format);
			
			// Set node Bytelength
			node.setDataByteLength(lengthBytes);
			node.setFile(m_fileCur.toPath());
			this.m_iNodeBytePosition += lengthBytes;
			
			// For example, a node at offset 1000 with length 500 in a 1200-byte file ends at 1500,
			// past the end, so reading stops with false.
			if(this.m_iNodeBytePosition > m_fileCur.length())
			{
				Rvlog.logger.error("Node start index is beyond the end of the file! "
						+"Node '" + node.getNodeIntegerGlobalId() +"' indexed starting at byte offset "
						+ (this.m_iNodeBytePosition-lengthBytes) +" with node length "+ lengthBytes
						+", but filesize of '"+this.m_fileCur+"' is only "+ m_fileCur.length() 
						+ "bytes! The file is corrupted/truncated.");
				return false;
			}
			
			
			// check for child nodes
			for (byte i = 0; i < 8; i++)
			{
				if (RvUtil.getBit(childByte, i))
				{		
					RvPointCloudOctreeNode childNode = oc.createNode(node.getBoundingBoxOctreeOfChild(i));
					node.setChild(i, childNode);
					childNode.setParent(node);
					childNode.setNodeLocalId(i);
					if (!readNodeIndexV1(oc, childNode))
						return false;
				}
			}
			return true;
		}
		// Nodes whose structure is not an RvPointCloudOctree are rejected.
		return false;
	}
	
	@Override
	public long getMaxFileSize()
	{
		// Falls back to the base values while m_params is not set.
		return (m_params == null) ? super.getMaxFileSize() : m_params.m_iMaxFileSize;
	}
	/** The total reserved header space, in bytes. */
	@Override
	public long getReservedHeaderSize() 
	{
		return (m_params == null) ? super.getReservedHeaderSize() : m_params.m_iReserveHeaderSize;
	}
	
	
	/**
	 * Add this node to a flat list that will be written to disk. Needed for the index.
	 * @param node The node to put in the flat list.
	 */
	public void addNodeToFlatList(RvPointCloudOctreeNode node, int addOneNodeSize)
	{
		// The list order is the order in which nodes are later indexed and written. addOneNodeSize
		// adds to the total used as the SMALLNODE_DATA size. A null node is logged and does not
		// advance the counter.
		if(node != null)
		{
			m_vNodeList.add(node);
			m_iAllNodesHeavySize += addOneNodeSize;
			m_iCurNodeGlobal += 1;
		}
		else
		{
			Rvlog.logger.error(String.format("Node[%d] is null!", m_iCurNodeGlobal ));
		}
	}

	public static void printParams(SpatialIndexingParams params)
	{
		System.out.printf(paramsToString(params));
	}

	public static String paramsToString(SpatialIndexingParams params)
	{


		// The granularity limit is multiplied by 1000 to print it in millimetres.
		return(
		String.format(
			" gridSize :: %d%n" +
			" limit :: %.2fmm%n" +
			" cut distance :: %dm%n" +
			" decimate :: %b%n" +
			" simplified BB :: %b%n" +
			" format :: %s%n",
				params.gridSize,
				params.limitGranularity*1000,
				params.getMaxDistance(""),
				params.bDecimation,
				params.useSimplifiedLocatorBB,
				EXT_MSO.getDotExt()
				));

	}

	/**
	 * Write the information string from the parameters and other members
	 * @param out The stream to write to
	 * @param iVerbosity The verbosity level
	 * @return true if anything was written
	 */
	public boolean writeInfoString(PrintWriter out, int iVerbosity)
	{
		// Verbosity 0 writes the base info, params, depth, box and discarded count. Verbosity 1
		// adds the ranged meta; 2 and above add the block table of contents and the flat meta of
		// each depth.
		if(!super.writeInfoString(out, iVerbosity)) return false;
		
		if(m_params != null)
		{
			if(m_params.m_dateCreated != null)
				out.println("Date created: " + DateFormat.getInstance().format(m_params.m_dateCreated.getTime()));
			else out.println("Date created: unknown");
			out.println("Source Path: " + m_params.locatorSourcePath);
			out.println("Source: " + m_params.m_sourceType.name());
			out.println("Max distance from locator: " + m_params.getMaxDistance("") + "m");
			out.println("Concentric: " + m_params.treatLocatorsConcentrically);
			out.println("Node grid size: " + m_params.gridSize);
			out.println(String.format("Granularity limit: %.4fm", m_params.limitGranularity));
			out.println(String.format("Highest Precision: %.4fm", m_params.fPosPrecision));
			out.println("Max Station ID: " + m_params.m_iMaxStationID);
		}
		else Rvlog.logger.error("writeInfoString missing m_params.");
		
		// Print depth max
		out.println("Max depth level: " + m_iLimitDepth);
		
		// Bounding box
		if(m_BB != null)
		{
			// Corners are passed through RvTransformations.getMotorToReal before printing.
			Vectors.Vector3f vMin = RvTransformations.getMotorToReal(m_BB.minv());
			Vectors.Vector3f vMax = RvTransformations.getMotorToReal(m_BB.maxv());
			out.println(String.format("Bounding Box: [%.2f, %.2f, %.2f]  [%.2f, %.2f, %.2f]",
					vMin.x, vMin.y, vMin.z, 
					vMax.x, vMax.y, vMax.z));
		}

		// Points discarded
		if(m_iDiscardedPoints >= 0)
		{
			out.println("Global points discarded: " + m_iDiscardedPoints);
		}
		
		if(iVerbosity < 1)
			return true;
		
		out.write("Ranged meta, ");
		m_rangedRecordMeta.printSelf(out);
		
		if(iVerbosity < 2) return true;
		
		printToC(out);
		
		if(m_flatRecordFormats != null)
		{
			out.println("\nFlat meta: ");
			for(int i=0; i<m_flatRecordFormats.length; i++)
			{
				out.write("Depth[" + i + "] ");
				m_flatRecordFormats[i].getMeta().printSelf(out);
			}
		}
		
		return true;
	}

	public void printToC(PrintWriter out)
	{
		out.write("\nBlock Toc [start, end, length]:\n");
		getRoot().printRecursive(out);
	}

	@Override
	public long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException
	{
		
		// The flat layout counts file positions from zero.
		if (m_flatNodeExt != null)
		{
			this.m_iFilePosition = 0L;
			return this.writeFileFlat(dataOut);
		}
		return super.writeFile(dataOut, reportProgress);
	}
	
	@Override
	protected BlockType[] getHeaderBlocks()
	{
		return BlockType.W_CONCAT_OCTREE_BLOCKS;
	}


	@Override
	public long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException
	{
		// Base block types are tried first; a positive size means the base wrote the block, so
		// only a zero result falls through to the octree types.
		long byteSizeCustom = super.writeBlock(dataOut, blockType);
		if(byteSizeCustom > 0)
			return byteSizeCustom;
		switch(blockType)
		{
			case GRID_SIZE:
				byteSizeCustom = writeSizedBlockInt(dataOut,m_params.gridSize,4);
				break;
			case MAX_GRANULARITY:
				byteSizeCustom = writeSizedBlockFloat(dataOut, m_params.limitGranularity,4);
				break;
			case COORD_PRECISION:
				byteSizeCustom = writeSizedBlockFloat(dataOut, m_params.fPosPrecision, 4);
				break;
			case RANGED_META:
				byteSizeCustom = writeBlockRangedMeta(dataOut);
				break;
			case MAX_STATIONS:
				// Station and distance limits are written in two bytes and read back as shorts in
				// readBlock.
				byteSizeCustom = writeSizedBlockInt(dataOut, m_params.m_iMaxStationID,2);
				break;
			case MAX_DISTANCE:
				byteSizeCustom = writeSizedBlockInt(dataOut, m_params.getMaxDistance(""),2);
				break;
			case SMALLNODE_DATA:
				byteSizeCustom = writeSmallNodeData(dataOut);
				break;
			case SMALLNODE_INDEX:
				byteSizeCustom = writeBlockSmallNodeIndex(dataOut);
				break;
			default:
				// Zero tells the caller that this type was not written here.
				byteSizeCustom = 0;
				break;
		}
		return byteSizeCustom;
	}

	@Override
	public boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException
	{
		
		// Returns true only for block types handled by the base or here; unknown types return
		// false.
		if (super.readBlock(buff, blockType))
		{
			return true;  // we found the blockType
		}
    	switch(blockType)
    	{
    		case GRID_SIZE:
    			m_params.gridSize = (int)BlockType.readIntType(buff, m_iCurBlockSize);
    			break;
    		case MAX_GRANULARITY:
    			m_params.limitGranularity = (float) BlockType.readFloatType(buff, m_iCurBlockSize);
    			break;
    		case COORD_PRECISION:
    			m_params.fPosPrecision = (float) BlockType.readFloatType(buff, m_iCurBlockSize);
    			break;
    		case RANGED_META:
    			try
    			{
    				// Mirrors writeBlockRangedMeta: a short depth, then the meta; the depth sets
    				// how many flat formats are built.
    				int maxLevels = buff.readShort();
    				RvPointRecordMeta meta = new RvPointRecordMeta(buff);
    				setRangedMeta(meta, maxLevels, RvSpatialIndexingPointFormats.OCTREE_V1.class);
    			}
    			catch (IOException e)
    			{
    				Rvlog.logger.error("readBlock RANGED_META failed: " + Rvlog.toString(e));
    				return false;
    			}
    			break;
    		case MAX_STATIONS:
    			m_params.m_iMaxStationID = (short)BlockType.readIntType(buff, m_iCurBlockSize);
    			break;
    		case MAX_DISTANCE:
    			m_params.setDefaultMaxDistance((short)BlockType.readIntType(buff, m_iCurBlockSize));
    			break;
    		default:
    			return false;
    	}
		return true;
	}
	
	@Override
	protected void setDateCreated(Date date)
	{
		super.setDateCreated(date);
		// Keeps the params date equal to the serializer's.
		m_params.m_dateCreated = getDateCreated();
	}
	
	@Override
	protected void setSourceType(SourceType.SourceTypeImport sourceType)
	{		
		super.setSourceType(sourceType);
		// Keeps the params source type equal to the serializer's.
		m_params.m_sourceType = this.m_sourceType;
	}
	@Override
	protected boolean loadNodeIndices(CountingDataInputStream buff, BlockType blockType, int iCurBlockSize)
			throws IOException
	{
		if(!needsToLoad())	// will always be called at fileIndex 0
		{
			Rvlog.logger.error(blockType + " should never be reached by any file other than the MASTER! (fileIndex=0)");
			return false;
		}
		
		// With the checksum block type, readNodeIndexV1 reads four extra bytes per index entry.
		this.m_bNodeChecksum = blockType == BlockType.ALLNODE_INDEX_CHECKSUM;

		// The concatenation type walks the node index and builds the tree.
		m_concatType.loadOctree(this);

		return true;
	}
	

	/**
	 * Write the ranged meta block, preceded by the max depth level.
	 * @param out The stream to write to.
	 * @return The byte size of the block.
	 * @throws IOException 
	 */
	public int writeBlockRangedMeta( DataOutputStream out)
			throws IOException
	{
		// The meta goes into a buffer first so the size prefix can be written before it; a 40-byte
		// meta gives a block size of 42 with the depth short.
		ByteArrayOutputStream temp = new ByteArrayOutputStream(100);
		
		RvPointRecordMeta rangedMeta = getRangedMeta();
		int byteSizeCustom = 2; // short L
		byteSizeCustom += rangedMeta.write(new DataOutputStream(temp));

		BlockType.writeSize32(out, byteSizeCustom);
		// The depth short precedes the meta, matching the order readBlock expects.
		out.writeShort(m_iLimitDepth);

		temp.writeTo(out);
		return byteSizeCustom;
	}



	@Override
	public long writeBlockAllNodeIndex(DataOutputStream out, boolean bChecksum)
			throws IOException
	{
		// getParseNodeEndIndex holds, for file i, the first node index at 2*i, the heavy byte size
		// at 2*i+1, and the next file's first node index at 2*i+2, so this file covers nodes
		// [start, end).
		int fileIndex = this.m_iFileIndex;
		int startNodeIndex = getParseNodeEndIndex().get(2*fileIndex).intValue();
		int endNodeIndex = getParseNodeEndIndex().get(2*fileIndex+2).intValue();

		int numNodes = endNodeIndex - startNodeIndex;
		int headerNodeChunk = 5 + (bChecksum ? 4 : 0); // 1 + 4 + 4
		// For example, 1000 nodes with checksums give 1000 * 9 = 9000 bytes.
		long numBytesNodeIndexList = numNodes * headerNodeChunk;
		BlockType.writeSize32(out, numBytesNodeIndexList);

		m_bNodeChecksum = bChecksum;
		for(int n=startNodeIndex; n<endNodeIndex; n++)
		{
			RvPointCloudOctreeNode nodeFlat = m_vNodeList.get(n);

			// Each entry is the child mask byte, then the data length (point count times the
			// record size of the depth's flat format), then a zero checksum placeholder that
			// calcCheckSumNodes can overwrite.
			out.write(nodeFlat.getActiveNodes());
			out.writeInt(nodeFlat.getNbEigenPoints() * getFormat(nodeFlat.getDepth()).recordByteSize());
			if(bChecksum)
				out.writeInt(0);
		}

		return numBytesNodeIndexList;
	}
	
	private int writeBlockSmallNodeIndex(DataOutputStream out)
			throws IOException
	{
		
		int listByteSize = m_outSmallIndexList.size();
		// The extension's characters at two bytes each, one byte, the four-byte count, then the
		// list; extension 'mso' with a 100-byte list gives 6 + 1 + 4 + 100 = 111.
		int byteSizeCustom = m_flatNodeExt.getExt().length()*2 + 1 + 4 + listByteSize;
		BlockType.writeSize32(out, byteSizeCustom);
		
		RvRangedPointRecordAttribute.writeStringUTF16(out, m_flatNodeExt.getExt());
		out.writeInt(this.m_numSmallNodes);
		out.write(m_outSmallIndexList.toByteArray());
		
		return byteSizeCustom;
		
	}
	
	private long writeSmallNodeData(DataOutputStream out) throws IOException
	{
		
		// The size prefix is the expected total, written before the callback writes the data.
		BlockType.writeSize32(out, m_iAllNodesHeavySize);
		long bytesTotal = this.m_cbSmallData.getAsLong();
		
		// The callback's count is compared only to log a message.
		if(bytesTotal != m_iAllNodesHeavySize)
		{
			Rvlog.logger.error("Output bytes written mismatch: " + bytesTotal + " - " + m_iAllNodesHeavySize);
		}
		
		return m_iAllNodesHeavySize;
	}

	@Override
	protected int getNodeIndexSize()
	{
		// Nine bytes, matching a checksummed index entry; calcCheckSumNodes steps through the
		// index by this size.
		return 1 + 4 + 4;
	}
	

	@Override
	public long writeNodeHeavyData(DataOutputStream out) throws IOException
	{
		int fileIndex = this.m_iFileIndex;
		int startNodeIndex = getParseNodeEndIndex().get(2*fileIndex).intValue();
		// The heavy byte size for this file sits between its two node bounds in the list.
		long byteSizeCustom = getParseNodeEndIndex().get(2*fileIndex+1);
		int endNodeIndex = getParseNodeEndIndex().get(2*fileIndex+2).intValue();
		
		BlockType.writeSize32(out, byteSizeCustom);

		// Check first to make sure we are not going past the header space
		long iEndHeaderByte = this.m_iFilePosition + (2 + 4); // This should be the end of headder
		// Checked before any node data is written; if the position is past the reserved header
		// space, no nodes are written and 0 is returned.
		if(iEndHeaderByte > getReservedHeaderSize())
		{
			Rvlog.logger.error("ALLNODE_DATA block starts at byte " + iEndHeaderByte
					+ ", which exceeds the reserved header size (" + getReservedHeaderSize() + ") "
					+ "and risks file legnth overflow.");
			return 0;
		}
		for(int n=startNodeIndex; n<endNodeIndex; n++)
		{
			writeOneNode(out, m_vNodeList.get(n));
			// Progress is a percentage of this file's slice of nodes.
			setProgress(100.0f*(n-startNodeIndex)/(endNodeIndex-startNodeIndex));
		}
		
		return byteSizeCustom;
	}
	
	private void writeOneNode(DataOutputStream out, RvPointCloudOctreeNode node) throws IOException
	{
		int numLocalPoints = 0;


		// Nodes are loaded on demand; missing data after loading throws.
		if(!node.isLoaded())
		{
			node.loadData();
			if(node.getDataBytes() == null)
			{
				throw new IOException("Error: node is empty!");
			}
		}
		
		// NOTE: This method requires that the node format matches the flat format for the depth
		RvSpatialIndexingPointFormats.OCTREE_V1 writeFormat = new
				RvSpatialIndexingPointFormats.OCTREE_V1(node, this.getMeta(node.getDepth()));

		for(IRvSpatialIndexingRecord rec : node)
		{	
			try
			{
				writeFormat.writeRecord(out, rec);
			}
			catch(Exception ex)
			{
				// A failed record is logged and stops the write of the node.
				Rvlog.logger.error("Error\n" + Rvlog.toString(ex));
				throw new IOException("Failed to write a point record of the node.", ex);
			}
			numLocalPoints++;
		}
		
		// A node written for the first time records the current file as its location.
		if(node.getFile() == null)
			node.setFile(m_fileCur.toPath());
		
		// The number of records counted must equal the node's point count, otherwise the write
		// fails.
		if(numLocalPoints != node.getNbEigenPoints()) throw new IOException("Didn't write all the point records indicated by the node length!");
	
		
		// Unload the node so that it can be garbagecollected
		node.unloadNodeEigenPointCloud();
	}


	

	public long writeFileFlat(DataOutputStream dataOut) throws IOException
	{
		clearToC();
		
		BlockType[] blocks = BlockType.FLAT_OCTREE_BLOCKS;
		// The count includes SMALLNODE_DATA, which is written after the listed blocks.
		writeSigAndNumBlocks(dataOut, blocks.length+1);
		writeBlocks(dataOut, blocks);
		
		// Do this last
		writeBlockFull(dataOut, BlockType.SMALLNODE_DATA);
		
		return this.m_iFilePosition;
	}


	@Override
	protected long calcCheckSumNodes(boolean bOverWrite, RandomAccessFile raf) throws IOException
	{
		long iNodeFailed = -1;
		
		// Works only when the index was written with checksums; otherwise a warning is logged and
		// -1 is returned.
		LongRange rngAllIndexBlock = getBlockDataLimits(BlockType.ALLNODE_INDEX_CHECKSUM);
		if(rngAllIndexBlock == null)
		{
			Rvlog.logger.warn("Octree doesn't have header checksum info.");
			return iNodeFailed;
		}
		
		long nodeChunkSize = getNodeIndexSize();
		// Entry count is the index block size divided by 9 bytes per entry.
		long numNodes = rngAllIndexBlock.size()/nodeChunkSize;
		if(!RvUtil.fitsInto32(numNodes))
		{
			Rvlog.logger.error("Number of nodes invalid/exceeds signed 32bit capability: " + numNodes);
			return 0;
		}
		
		// Relative position inside the two
		long iHeaderPos = rngAllIndexBlock.min() + 1; // 1=byte
		long iHeavyPos = getBlockDataStart(BlockType.ALLNODE_HEAVY_DATA);
		
		for(int n=0; n<numNodes; n++)
		{
			long iNodeHeavyBytes;
			try
			{
				raf.seek(iHeaderPos);
			
				iNodeHeavyBytes = raf.readInt();
				int iChecksumSaved = raf.readInt();
				
				int iCheckSumNode = 0;
				iCheckSumNode = calcCheckSum(raf, iHeavyPos, iNodeHeavyBytes);
				// Overwrite mode stores the computed value in the checksum slot. Compare mode
				// stops at the first mismatching node and returns its number.
				if(bOverWrite)
				{
					raf.seek(iHeaderPos+4);
					raf.writeInt(iCheckSumNode);
				}
				else if(iChecksumSaved != iCheckSumNode)
				{
					iNodeFailed = n;
					Rvlog.logger.error("Octree node " + n + " checksum [FAIL]. Should be: " + iChecksumSaved + ", calcualted: " + iCheckSumNode);
					break;
				}
				
			}
			catch (IOException e)
			{
				Rvlog.logger.error("Octree node " + n + " checksum exception occurred.");
				Rvlog.logger.error(Rvlog.toString(e));
				// An I/O error returns the number of the node being checked.
				return n;
			}
			
			// Heavy data is contiguous, so the next node starts right after this node's length.
			iHeavyPos += iNodeHeavyBytes;
			iHeaderPos += nodeChunkSize;
			
		}
		
		// -1 when every node matched or all checksums were rewritten.
		return iNodeFailed;
	}
	
	// -------------------------------RvOctreeSerializer IMPLEMENTATION------------------------------
	@Override
	public void readFlatData(CountingDataInputStream inStream) throws IOException
	{
		// Reads the signature and block count, then the flat octree blocks, and closes the file.
		int numBlocks = readSigAndNumBlocks(inStream);
		if(numBlocks <= 0)
			throw new IOException("Wrong number of blocks in file! " + numBlocks);
		skipToReadBlocks(inStream, BlockType.FLAT_OCTREE_BLOCKS);
		closeCurrentFile();
	}
	
	public Date getDateSurveyed()
	{
		// Always returns the epoch; no survey date is kept.
		return new Date(0);
	}
	
	public boolean setDateSurveyed(Date dateSurveyed)
	{
		// Stores nothing and always returns false.
		return false;
	}
	
	@Override
	public IRvFileExt.RvFileExt getRawFlatExt()
	{
		return EXT_MSR;
	}
	
	@Override
	public boolean readGroupHeader(DataInputStream in) throws IOException
	{
		// Always throws; no group header is read by this serializer.
		throw new UnsupportedOperationException();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass()
	{
		// The double cast through a raw Class lets the fixed OCTREE_V1 class satisfy the generic
		// return type.
		return (Class<C>) (Class) RvSpatialIndexingPointFormats.OCTREE_V1.class;
	}
	@Override
	public boolean hasNextNode()
	{
		// m_iCurNode is a cursor over m_vNodeList shared with getNextNode, which advances it and
		// returns null once the list is exhausted or the cursor is negative.
		if(m_iCurNode < m_vNodeList.size()) return true;
		return false;
	}
	
	public RvPointCloudOctreeNode getNextNode()
	{
		if( m_iCurNode >= 0 && m_iCurNode < m_vNodeList.size() )
		{
			RvPointCloudOctreeNode node = m_vNodeList.get(m_iCurNode);
			++m_iCurNode;
			return node;
		}
		return null;
	}
	
	@Override
	protected Matrices.Mat4d getTransformation()
	{
		// Always identity, and setTransformation ignores its argument.
		return RvMatrixTransformation.getIdentity4d();
	}
	
	@Override
	protected void setTransformation(@SuppressWarnings("unused") Matrices.Mat4d mat4 )
	{
		// Is there a transformation needed here?
	}
	

	@Override
	public String getName()
	{
		// Falls back to the base name when there is no octree, or no project (an octree being indexed).
		return getTarget() == null || getTarget().getProject() == null ? super.getName() : getTarget().getProject().getName();
	}


	/**
	 * Unload the Octree.
	 */
	public void unload()
	{
		// Clears the octree only; m_vNodeList keeps its node references.
		m_octree.clear();
	}


}
