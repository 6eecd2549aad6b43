/*
 * Parses an RVM model line by line through a StreamTokenizer and builds a tree of RvBaseOBS nodes
 * under organisationBreakdownStructure, whose data managers hold a unique id, a color and a list
 * of RvPrimitive. createInputStream tests the file header; a binary file is converted to text on a
 * background thread and handed over through a pipe, while a text file is read directly.
 * parseObjectLine is called for each line: the MODL, CNTB, CNTE and PRIM keywords reset a
 * per-block line counter, and that counter decides what each following line means, with currObs,
 * currPrimitive and the axis fields carrying state from call to call. When a CNTE line closes a
 * node, its primitives are fused, folded into the parent or renamed, and then turned into RvDEItem
 * objects. In IMPORT mode those items go into per-node result managers, either through a shared
 * thread pool or on the parsing thread; in WRITE BINARY mode they are written to dos during the
 * ITEMS stage.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;

import io.RvLoader;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import notifications.IRvNotifProgress;

import object.obj3d.volumes.RvMeshItem;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.output.TeeOutputStream;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimBox;
import util.model.primitives.RvPrimCircularTorus;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimDish;
import util.model.primitives.RvPrimGenericCone;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimIndexedMeshRvmIoManager;
import util.model.primitives.RvPrimPortionSphere;
import util.model.primitives.RvPrimPyramid;
import util.model.primitives.RvPrimRectangularTorus;
import util.model.primitives.RvPrimSphere;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.text.RvUtilText;

/**
 * Parse state lives in instance fields that parseObjectLine updates from one call to the next, so
 * the lines of one file must reach one instance in file order.
 */
@Deprecated
/**
 * Load an rvm file and stores the result in local variables (obs, primitives, etc...)
 *
 */
public class RvLoaderRvmLegacy extends RvLoader {
	
	private final static boolean ALLOW_SETPARENTCOLOR_FROMCHILD = true;
	
	public static final boolean ALLOW_OVERRIDEITEMCOLOR = false;
	
	public static final String FORMAT_LONG = "%.7f";
	public static final String FORMAT_SHORT = "%.2f";

	/**
	 * Block kinds set when a line starts with MODL, CNTB, CNTE or PRIM; currBockType keeps the
	 * latest one, so a later line without a keyword is read as the next line of that block.
	 */
	private static final int BLOCKTYPE_MODL = 1;
	private static final int BLOCKTYPE_CNTB = 2;
	private static final int BLOCKTYPE_CNTE = 3;
	private static final int BLOCKTYPE_PRIM = 4;
	private static final int BLOCKTYPE_NONE = -1;
	
	/**
	 * Type codes read from a PRIM block's type line. They also index nbPrimPerType, whose slot 0
	 * holds the total, so its 12 slots cover codes 1 to 11.
	 */
	public static final int PRIMITIVETYPE_NONE				= -1;
	public static final int PRIMITIVETYPE_PYRAMID			= 1;
	public static final int PRIMITIVETYPE_BOX				= 2;
	public static final int PRIMITIVETYPE_RECTANGULAR_TORUS	= 3;
	public static final int PRIMITIVETYPE_CIRCULAR_TORUS	= 4;
	public static final int PRIMITIVETYPE_DISH				= 5;
	public static final int PRIMITIVETYPE_PORTION_SPHERE	= 6;
	public static final int PRIMITIVETYPE_GENERIC_CONE		= 7;
	public static final int PRIMITIVETYPE_CYLINDER			= 8;
	public static final int PRIMITIVETYPE_SPHERE			= 9;
	public static final int PRIMITIVETYPE_CYLINDER_FIL		= 10;
	public static final int PRIMITIVETYPE_MESH				= 11;
	
	/**
	 * Kept across calls because the parameter lines and the mesh lines of a PRIM block are read
	 * according to the type announced earlier in the block.
	 */
	private int currentPrimitiveType = PRIMITIVETYPE_NONE;

	/**
	 * Matched as case-insensitive substrings of a CNTB node id in processTagInfo_CNTB; a match
	 * marks the node FAKE, which at its CNTE lets its primitive fold into the parent.
	 */
	public final static String[] fakeItemPrefixes = {"TMPLATE", "ELBOW"};
	
	/**
	 * Key under which each node's data manager stores its list of RvPrimitive.
	 */
	private final static String PRIMITIVES = "PRIMITIVES";
	
	private static ExecutorService s_itemgenerator = Executors.newSingleThreadExecutor();
	/**
	 * Shared by every loader instance. In IMPORT mode with parallelize set, item creation for each
	 * closed node is submitted here and its Future is appended to m_futureResults.
	 */
	private static ExecutorService s_primitiveOptimzer = Executors.newCachedThreadPool();

	/**
	 * Passed to processTagInfo_CNTB: when true, a fake node takes its parent's id, and an id that
	 * starts with the parent id plus a slash loses that prefix.
	 */
	public boolean bRationalizeNames = true;
	/**
	 * Forwarded to RvPrimitive.createDEItem through createItemFromPrimitive for every item this
	 * loader creates.
	 */
	public boolean checkIfMeshIsExtrudedPolygon = true;
	
	/**
	 * When true, a node holding more than one primitive has them passed through
	 * RvPrimIndexedMesh.fusionMeshes at its CNTE, and polyhedron fusion is skipped; neither step
	 * runs in the GROUPS stage of WRITE BINARY.
	 */
	public boolean bFusionMeshes = false;
	
	/**
	 * If set to true, only one single group (at the root of the model) will be created.
	 * <br/>Should normally be set to false, for more specific grouping
	 */
	private boolean bOneSingleGroup = false;
	/**
	 * When true, every group of a mesh primitive is read into a single RvIndexedGroup and the face
	 * counts of the groups are summed; when false, each group in the file gets its own
	 * RvIndexedGroup.
	 */
	private boolean bOneSingleGroupPerMesh = true;
	
	/**
	 * When true, mesh points and normals are deduplicated through the key-to-index maps of the io
	 * manager; when false, each point and normal is appended to verticesLocal or normalsLocal with
	 * a fresh index.
	 */
	private boolean bOptimizeMeshes = true;
	
	/**
	 * Only read in the ITEMS stage of WRITE BINARY, where createItemFromPrimitive then appends
	 * mesh items to masterMeshes; the IMPORT paths always pass false.
	 */
	public boolean bIdentifyCloneMeshes = false;
	private List<RvMeshItem> masterMeshes = new ArrayList<>();
	
	// Cette valeur ne sera utilisée que si elle est > 0 (initialement désactivé)
	private int nbMaxPrimToImportAllowed = -1;
	/**
	 * Inclusive bounds on the running PRIM count m_nbPrim, which starts at 1. With bounds 10 and
	 * 20, the 9th and the 21st PRIM blocks are counted but produce no primitive.
	 */
	private int firstPrimToImport = -1;
	private int lastPrimToImport = Integer.MAX_VALUE;
	
	/**
	 * Keyword lines set it to 0 and every call ends by incrementing it, so the keyword line is
	 * index 0 and the line after it is index 1; it stays -1 until the first keyword.
	 */
	private int currLineIndexWithinBlock = -1;
	private int currBockType = BLOCKTYPE_NONE;
	
	/**
	 * Incremented for every PRIM block reached, filtered or unknown types included;
	 * m_nbPrimNonInstance counts the blocks for which no primitive object was created.
	 */
	private int m_nbPrim = 0;
	private int m_nbPrimNonInstance = 0;
	/**
	 * Primitive filled by the current PRIM block, or null when its type was filtered out or
	 * unknown, in which case every parameter line of the block is ignored.
	 */
	private RvPrimitive currPrimitive = null;
	private RvBaseOBS currObs = null;
	/**
	 * Filled row by row from three transform lines: each line gives the x, y or z component of the
	 * three axes followed by the matching translation component.
	 */
	private Vectors.Vector3d currAxisX = null;
	private Vectors.Vector3d currAxisY = null;
	private Vectors.Vector3d currAxisZ = null;
	private Points.Point3d currTranslation = null; 
	/**
	 * Color index of the last CNTB color line, resolved through colorSettings; reset to null
	 * whenever a CNTE line is processed.
	 */
	private Color currColor = null;

	// Project parent
	private RvProject project;
	
	// High level settings
	private RvColorSettings colorSettings = RvConfiguration.GetColorSettings();

	// Level 1 settings
	/**
	 * If set to null, import all primitives.<br/>
	 * If not, import only primitives whose index correspond to the values in this list.
	 */
	public List<Integer> primitiveTypesToImport = null;
	
	// Main output data
	protected RvBaseOBS organisationBreakdownStructure = new RvBaseOBS();

	// Output data for primitives statistics 
	public int[] nbPrimPerType = new int[12];

	public boolean bVerbose = false;
	/**
	 * Copied into each result manager as COUNTER and then incremented under the instance lock; in
	 * parallel mode the copy is taken inside the task, so numbers follow task execution order.
	 */
	public int groupCtr = 0;
	
	/**
	 * Selects the CNTE action: WRITE BINARY writes items to dos according to exportBinaryStage,
	 * while IMPORT and any other value build result managers.
	 */
	public String jobToDo = "IMPORT";
	/**
	 * Either GROUPS or ITEMS during WRITE BINARY. In GROUPS, primitive parameter lines, mesh lines
	 * and fusion are skipped and CNTE produces nothing, so only the node tree is built; ITEMS
	 * reads everything and writes items.
	 */
	public String exportBinaryStage = "";
	/**
	 * Destination of item.writeBinary in the ITEMS stage; it has to be set before parsing starts
	 * in that mode.
	 */
	public DataOutputStream dos = null;
	
	/**
	 * Maps a node's UNIQUE ID, the CNTB line number, to its RvDEItemGroup; in the ITEMS stage it
	 * is looked up for every node that still holds primitives at its CNTE.
	 */
	public RvConfigurationManager groupObsMappingMgr = new RvConfigurationManager();
	
	/**
	 * Version id and internal format are passed unchanged into WriteBinaryParameters for each
	 * written item.
	 */
	public String exportBinaryVersionId = "";
	public String exportBinaryInternalFormat;
	
	private RvAppState appState;

	/**
	 * One RvConfigurationManager per closed node, holding COUNTER, OBS, PATH and, when the node
	 * had primitives, an ITEMS list; futures are filled when parallelize is true, the immediate
	 * list otherwise.
	 */
	private final List<Future<RvConfigurationManager>> m_futureResults = new ArrayList<>(1000);
	private final List<RvConfigurationManager> m_immediateResults = new ArrayList<>(1000);
	/**
	 * Chooses between submitting item creation to s_primitiveOptimzer and running it on the
	 * parsing thread in IMPORT mode.
	 */
	public boolean parallelize = true;
	/**
	 * When true in the ITEMS stage, each written item is also added to its group through
	 * addItem_DUM.
	 */
	public boolean exportObjects = false;
	
	/**
	 * Replaces the palette used to resolve CNTB color indexes; with null, every node color read
	 * afterwards is null.
	 */
	public void setColorSettings(RvColorSettings settings)
	{
		this.colorSettings = settings;
	}

	
	public RvBaseOBS organisationBreakdownStructure() {
		return this.organisationBreakdownStructure;
	}
	
	
	@Override
	public RvBaseOBS getRootNode() { return organisationBreakdownStructure(); }
	
	
	
	
    public int getNbPrim() {
        return m_nbPrim;
    }

    
    public int getNbPrimNonInst() {
        return m_nbPrimNonInstance;
    }

    
    /**
     * Returns the live lists held by this loader; a caller reading the futures has to wait on each
     * one before its ITEMS entry exists.
     */
    public List<RvConfigurationManager> getImmediateResults() {
        return m_immediateResults;
    }

    
    public List<Future<RvConfigurationManager>> getFutureResults() {
        return m_futureResults;
    }    
	
    
	/**
	 * Leaves bOneSingleGroup false and bOneSingleGroupPerMesh and bOptimizeMeshes true, and uses
	 * RvLoader's no-argument constructor.
	 */
	public RvLoaderRvmLegacy(RvAppState appState, RvProject project) {
		for(int i = 0; i < this.nbPrimPerType.length; i++) this.nbPrimPerType[i] = 0;
		this.appState = appState;
		this.project = project;
	}
	
	/**
	 * Sets the three grouping flags and hands notif to RvLoader; getNotif, and getMessages through
	 * it, read that notifier for verbose messages.
	 */
	public RvLoaderRvmLegacy(RvAppState appState, RvProject project, boolean bOneSingleGroup, boolean bOneSIngleGroupPerMesh, boolean bOptimizeMeshes,
			@NotNull IRvNotifProgress notif) {
		super(notif);
		for(int i = 0; i < this.nbPrimPerType.length; i++) this.nbPrimPerType[i] = 0;
		this.bOneSingleGroup = bOneSingleGroup;
		this.bOneSingleGroupPerMesh = bOneSIngleGroupPerMesh;
		this.bOptimizeMeshes = bOptimizeMeshes;
		this.appState = appState;
		this.project = project;
	}
	
	
	/**
	 * If file is binary, file will be converted to intermediate ascii format
	 */
	@Override
	public InputStream createInputStream(File file) throws IOException {
		
		// The first 16 bytes decide between the binary and the text path; the stream opened to
		// read them is closed at once and the file is opened again for the actual read.
		byte[] header = new byte[16];
		
		// Create debug file (if in debug mode)
		File debugFile;
		// A file whose name contains debug, in any case, also gets its converted text saved beside
		// it under the base name plus .debug.rvmA; only the binary path writes that copy.
		if(file.getName().toLowerCase().contains("debug")) {
			Path p = file.toPath().getParent().resolve(
					FilenameUtils.getBaseName(file.getName()) + ".debug.rvmA");
			debugFile = p.toFile();
		} else {
			debugFile = null;
		}
		
		// BOMInputStream skips a byte order mark, so the header test sees the first bytes of
		// content.
		try(InputStream s0 = new BOMInputStream(super.createInputStream(file))) {
			s0.read(header);
		}
		
		// Binary path: RvmConverter writes text into a PipedOutputStream on its own thread while
		// the parser reads the connected PipedInputStream; the 32 MiB buffer lets the converter
		// run ahead of the parser.
		if(RvmConverter.isBinaryHeader(header)) {
			// Création d'un InputStream et d'un OutputStream sur lequel on va se connecter (tuyau)
			int pipeSize = 32*1024*1024;
			PipedInputStream in = new PipedInputStream(pipeSize);
			
			RvmConverter converter = new RvmConverter();
			
			// The current watcher goes to the converter, which reports against file.length(), and
			// the loader's own watcher is then replaced by EMPTY_WATCHER for the rest of the read.
			BiConsumer<Long, Long> watcher = m_progressWatcher;
			
			// Wait for the pipe output stream to be connected (in the converter thread)
			// => Only actually return the input stream (WHICH IS OUTPUT STREAM OF CONVERTER) once we are sure that it is properly connected
			CountDownLatch latch = new CountDownLatch(1);
			// The conversion thread opens and owns all four streams; when convert returns,
			// try-with-resources closes them, which closes the pipe writer so the parser sees end
			// of stream. A null debug stream is skipped by try-with-resources.
			Runnable conversion = () -> {
				try(PipedOutputStream pipeOut = new PipedOutputStream(); 
						InputStream binary = new BufferedInputStream(new BOMInputStream(super.createInputStream(file)));
						OutputStream fileDebugOutputStream = debugFile != null ? 
								new BufferedOutputStream(new FileOutputStream(debugFile)) : null;
						// Create another output stream to write intermediate debug output
						OutputStream outputStream = fileDebugOutputStream != null ? new TeeOutputStream(
								pipeOut, fileDebugOutputStream) : pipeOut;
						) {
					
					// The pipe is connected before the latch is released because reading a
					// PipedInputStream that has no writer connected throws.
					pipeOut.connect(in);
					
					latch.countDown();

					// A failed conversion is only logged; the parser still reads whatever text was
					// written before the streams were closed.
					if(!converter.convert(binary, outputStream, watcher, file.length())) {
						Rvlog.logger.error("There was a problem during conversion of binary file " + file);
					}
				} catch (Exception e) {
					Rvlog.logger.error(Rvlog.toString(e));
				} finally {
					// Also releases the caller when opening the streams failed before the latch
					// was counted down.
					latch.countDown();
					if(debugFile != null) Rvlog.logger.debug("sauvé un fichier ascii de debug à l'emplacement " + debugFile);
				}
			};
			// The converter thread blocks whenever the pipe buffer is full and resumes as the
			// parser reads.
			new Thread(conversion).start();
			
			// Wait for the conversion to start
			setProgressWatcher(EMPTY_WATCHER);
			try {
				// Waits until the pipe is connected, or until the conversion thread has left its
				// try block, so the caller never starts reading before the writer exists.
				latch.await();
			} catch (InterruptedException e) {
				Rvlog.logger.error("Latch didn't work");
				Rvlog.logger.error(Rvlog.toString(e));
				// On interruption the caller gets null instead of a stream.
				return null;
			}
			return in;
		} else {
			// Text path: the file is reopened and returned as is, minus any byte order mark.
			return new BOMInputStream(super.createInputStream(file));
		}
	}

	
	
	
	
	/**
	 * Handles one line whose first token is in tokenizer.sval, and returns the number of
	 * characters of token text consumed. Numbers are read from sval with Double.parseDouble and
	 * Integer.parseInt, so the tokenizer has to deliver every token, numbers included, as text.
	 * The keyword switch first resets the block counter, the block type then decides how the line
	 * is read, and finally the rest of the line is consumed and the counter advanced.
	 */
	@Override
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException {
		
		int sizeRead = tokenizer.sval.length();
		
		final int million = 1000*1000;
		if(tokenizer.lineno() % million == 0) Rvlog.logger.debug("Reached line (million) " + tokenizer.lineno()/million);
		
		
		// Only these four keywords start a block; any other first token leaves the block type and
		// the counter as they are, so the line is treated as the next line of the current block.
		switch(tokenizer.sval) {
		case "MODL":
			currBockType = BLOCKTYPE_MODL;
			currLineIndexWithinBlock = 0;
			break;
		case "CNTB":
			currBockType = BLOCKTYPE_CNTB;
			currLineIndexWithinBlock = 0;
			break;
		case "CNTE":
			currBockType = BLOCKTYPE_CNTE;
			currLineIndexWithinBlock = 0;
			break;
		case "PRIM":
			currBockType = BLOCKTYPE_PRIM;
			currLineIndexWithinBlock = 0;
			break;
		default:
			break;
		}

	// --------------------
		// MODL INFORMATION
		if(currBockType == BLOCKTYPE_MODL) {
			// Index 3 of a MODL block carries the model name. Its word tokens are joined with
			// single spaces, so a name split into A, B and C by the tokenizer comes back as A B C.
			if(currLineIndexWithinBlock == 3) {
				String id = null;
				if(tokenizer.ttype == StreamTokenizer.TT_WORD) {
					id = tokenizer.sval;
				}
				if(id != null) Rvlog.logger.debug(id);
				
				boolean bDoneWithLine = false;
					
				while (!bDoneWithLine) {
					int nextToken = tokenizer.nextToken();
					if(nextToken == StreamTokenizer.TT_EOL || nextToken == StreamTokenizer.TT_EOF) {
						bDoneWithLine = true;
						// Leaves the end-of-line token for the drain loop at the end of the
						// method.
						tokenizer.pushBack();
					} else {
						sizeRead += tokenizer.sval.length();
						// Merge id and tokens
						if(tokenizer.ttype == StreamTokenizer.TT_WORD) {
							if(id == null) id = tokenizer.sval;
							else id = id + " " + tokenizer.sval;
						}
					}
				}

				// Each MODL name line adds a fresh node under the root with UNIQUE ID -1, which
				// processTagInfo_MODL replaces with the line number; the root takes
				// shortFilenameNoExtension as its id, and later CNTB nodes hang below this node.
				RvBaseOBS obsChapeau = new RvBaseOBS();
				
				RvConfigurationManager mgrChapeau = new RvConfigurationManager();
				obsChapeau.setDataManager(mgrChapeau);
				obsChapeau.dataManager().setConfigurationItem("UNIQUE ID", -1);
				organisationBreakdownStructure.addChild(obsChapeau);
				organisationBreakdownStructure.setId(shortFilenameNoExtension);
				currObs = obsChapeau;
				currObs = processTagInfo_MODL(currObs, id, tokenizer.lineno());
			}
		
		// ----------------------
		// CNTB INFORMATION
		} else if(currBockType == BLOCKTYPE_CNTB) {
			if(currLineIndexWithinBlock == 1) {
				// This is the MATRIX value. Useless for the purpose of this implementation
			} else if(currLineIndexWithinBlock == 2) {
				// Index 2 of a CNTB block is the node name, joined from its word tokens as for
				// MODL; the joined text is kept in fullname and later stored through setRawName.
				String id = null;
				if(tokenizer.ttype == StreamTokenizer.TT_WORD) {
					id = tokenizer.sval;
				}
				boolean bDoneWithLine = false;
					
				while (!bDoneWithLine) {
					int nextToken = tokenizer.nextToken();
					if(nextToken == StreamTokenizer.TT_EOL || nextToken == StreamTokenizer.TT_EOF) {
						bDoneWithLine = true;
						tokenizer.pushBack();
					} else {
						sizeRead += tokenizer.sval.length();
						// Merge id and tokens
						if(tokenizer.ttype == StreamTokenizer.TT_WORD) {
							if(id == null) id = tokenizer.sval;
							else id = id + " " + tokenizer.sval;
						}
					}
				}

				
				String fullname = id;

				// When RvLoaderRVM.s_bEnableNameSplitOf is set and the id contains the text " of
				// ", the id goes through RvUtilText.trimAfterFirst with that text; fullname keeps
				// the unchanged name.
				if(RvLoaderRVM.s_bEnableNameSplitOf) {
					if (id != null && id.contains(" of ")) {
						id = RvUtilText.trimAfterFirst(id, " of ");
					}
				}
				
				// All leading slashes are removed and then only the last slash-separated part is
				// kept: //PIPE/A becomes PIPE/A and then A, and A/ becomes A because split drops
				// trailing empty parts.
				boolean bDone = false;
				while(!bDone) {
					if(id != null && id.startsWith("/")) id = id.substring(1);
					else bDone = true;
				}

				// It will NOT remove everything up to and including last /, it will take rightmost element of split by /
				if(id != null && id.contains("/")) {
					String[] tmpSplit = id.split("/");
					id = tmpSplit[tmpSplit.length-1].trim();
				}
				
				
				// The returned node becomes current: a new child of currObs normally, or currObs
				// itself renamed when bOneSingleGroup is set.
				currObs = processTagInfo_CNTB(currObs, id, fullname, tokenizer.lineno(), bOneSingleGroup, bRationalizeNames);
				
			}
			// Matrix locale du groupe - Mais pour autant que je puisse intepreter les tests CNTB_MATRIX ne semble pas être utilisé...
			else if(currLineIndexWithinBlock == 3) {
				// Index 3 carries three coordinates, read through the tokenizer so that their
				// characters count toward sizeRead.
				currObs.dataManager();
				
				double x = Double.parseDouble(tokenizer.sval);
				sizeRead += tokenizer.sval.length();
				double y = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				double z = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				
				double xCorr = x;
				double yCorr = y;
				double zCorr = z;
			}
			// Color
			else if(currLineIndexWithinBlock == 4) {
				// Index 4 is a color index resolved in colorSettings; the result, possibly null,
				// is stored as the node's COLOR, and each primitive later read under this node
				// copies it into its metadata.
				int colorKey = Integer.parseInt(tokenizer.sval);
				currColor = (colorSettings != null) ? colorSettings.getColor(colorKey) : null;
				currObs.dataManager().setConfigurationItem("COLOR", currColor);
			}
			
		// --------------------------------
		// CNTE INSTRUCTIONS => CLEAN-UP !
		} else if(currBockType == BLOCKTYPE_CNTE) {
			// Very important => Wipe out any color information which has been previously read
			currColor = null;
			
			// Only take action at the index of the first line
			if(currLineIndexWithinBlock == 0) {
			
				// Only go to this bloc if we are NOT merging everything into only one single group
				if(!bOneSingleGroup) {
				
					// Runs on the first CNTE line only, and only when the tree is being built.
					// Terminal means no children remain, so child nodes already folded away at
					// their own CNTE do not count.
					boolean bIsFake = currObs.dataManager().getBoolean("FAKE", false);
					
					boolean bIsTerminal = (currObs.children() == null || currObs.children().size() == 0);
					
					// If immediate primitives have been defined within this OBS, extract them
					List<RvPrimitive> primitives = RvUtil.uncheckedCastList(
							currObs.dataManager().getAsList(PRIMITIVES, RvPrimitive.class), RvPrimitive.class);
					
					// Check primitive type merging ONLY if NOT on writing binary stage (for items storage, to minimize the number of items)
					if(!"WRITE BINARY".equals(this.jobToDo) || !"GROUPS".equals(this.exportBinaryStage)) {
						// Fusion of half-spheres and, unless bFusionMeshes is set, of polyhedra
						// may return a different list, which is stored back under PRIMITIVES so
						// that the later steps and the result tasks use the fused list.
						primitives = RvPrimitive.fusionDemiSpheres(primitives, currObs.getPath(), bVerbose ? getMessages() : null);
						
						// Polyèdres (as option)
						if(!bFusionMeshes) {
							primitives = RvPrimitive.fusionPohedron(primitives, currObs.getPath(), bVerbose ? getMessages() : null);
						}
					}
					
					currObs.dataManager().setConfigurationItem(PRIMITIVES, primitives);
					
					boolean bDeleteNode = false;
				
					// With this constant false, an empty terminal node is never removed for being
					// empty.
					final boolean SETTING_DELETE_EMPTY_NODES = false;
					
					RvBaseOBS currParent = currObs.parent();
					
					// Only perform node optimization for TERMINAL nodes
					// NE PAS OPTIMISER LES NOEUDS NON TERMINAUX PEUT CREER DES CHEMINS NON UNIQUES
					if(bIsTerminal && currParent != null) {
						
						if(SETTING_DELETE_EMPTY_NODES && (primitives == null || primitives.size() == 0)) {
							bDeleteNode = true;
						}
						
						// The node's own color is read before any folding, because the node's data
						// manager is emptied if the node is removed.
						Color currObsColor = (Color) currObs.dataManager().getConfigurationItem("COLOR");
						Color currParentColor = null;
						if(currObs.parent() != null) {
							RvConfigurationManager parentDataMgr = currObs.parent().dataManager();
							if(parentDataMgr != null) {
								currParentColor = (Color) parentDataMgr.getConfigurationItem("COLOR");
							}
						}
						
						// A terminal node whose parent is not the root is folded when it holds
						// exactly one primitive or is marked FAKE: its first primitive is renamed
						// to the node id and moved to the parent, the parent takes the node's
						// color, and the node is removed. For example a node PUMP-1 holding one
						// cylinder becomes a cylinder named PUMP-1 in its parent's list.
						if(primitives != null && (
								(primitives.size() == 1)
								|| bIsFake) && currParent != organisationBreakdownStructure)
						{
							// Only ONE element => Add as primitive to parent node
							bDeleteNode = true;
							
							// If the parent OBS does not exist, then create one (data manager + primitives list)
							RvConfigurationManager mgrParent = 
									currParent.dataManager();
							// A parent without data manager or without primitive list gets one
							// created, so the moved primitive always has a list to join.
							if(mgrParent == null) {
								mgrParent = new RvConfigurationManager();
								currObs.parent().setDataManager(mgrParent);
							}
							
							List<RvPrimitive> primitivesParent = null;
							if(mgrParent != null) {
								primitivesParent = mgrParent.getAsList(
										PRIMITIVES, RvPrimitive.class);
							}
							
							if(primitivesParent == null) {
								primitivesParent = new ArrayList<RvPrimitive>();
								mgrParent.setConfigurationItem(PRIMITIVES, primitivesParent);
							}

							// Actually perform primitive transfer to upper level node
							primitives.get(0).setName(currObs.id());
							primitivesParent.add(primitives.get(0));
							currObs.dataManager().setConfigurationItem(PRIMITIVES, null);
							// Cleared so that the renaming step below does not touch this node.
							primitives = null;
							
							// Transfer color to parent
							mgrParent.setConfigurationItem("COLOR", currObsColor);
						}
					
						// -------------- Optimize subsequent primitive naming ---------------
						if(primitives != null && primitives.size() > 1) {
							
							// A node holding several primitives is always kept.
							bDeleteNode = false;
							
							if(bFusionMeshes && (!"WRITE BINARY".equals(this.jobToDo) || !"GROUPS".equals(this.exportBinaryStage))) {
								primitives = RvPrimIndexedMesh.fusionMeshes(primitives);
								currObs.dataManager().setConfigurationItem(PRIMITIVES, primitives);
							}
							
							try {
								// Renumbers the primitives whose names start with the node id. A
								// name whose remainder parses as an integer keeps that number;
								// every other matching name receives the smallest unused numbers
								// from 1 upward, in list order. Example for node P with names P 2,
								// P and P x: 2 is used, so P and P x receive 1 and 3 and become P
								// 1 and P x 3. The prefix test has no word boundary, so P10 counts
								// as P with number 10.
								String defaultPrefix = currObs.id();
								int prefixLength = defaultPrefix.length();
								
								ArrayList<RvPrimitive> primitivesWithObsPrefix = new ArrayList<>();
								ArrayList<RvPrimitive> primitivesWithCompliantSuffix = new ArrayList<>();
								ArrayList<RvPrimitive> primitivesWithoutSuffix = new ArrayList<>();
								ArrayList<Integer> alreadyUsedSuffixes = new ArrayList<>();
								
								for(RvPrimitive primitive : primitives) {
									if(primitive.getName().startsWith(defaultPrefix)) {
										primitivesWithObsPrefix.add(primitive);
										String suffix = primitive.getName().substring(prefixLength).trim();
										int ctr = Integer.MIN_VALUE;
										try {
											ctr = Integer.parseInt(suffix);
										} catch (Exception ex) {
											ctr = Integer.MIN_VALUE;
										}
										if(ctr == Integer.MIN_VALUE) {
											primitivesWithoutSuffix.add(primitive);
										} else {
											alreadyUsedSuffixes.add(ctr);
										}
									}
								}
								
								Collections.sort(alreadyUsedSuffixes);
								
								if(primitivesWithoutSuffix.size() > 0) {
									
									int[] availableSuffixes = new int[primitivesWithoutSuffix.size()];
									
									if(alreadyUsedSuffixes.size() == 0) {
										for(int k = 0; k < availableSuffixes.length; k++) {
											availableSuffixes[k] = k+1;
										}
									} else {
										// Loop over (by increasing loop value), starting from K = 1 (!), until the proposed suffix is not in use
										boolean bDone = false;
										// Walks candidates upward from 1, skipping used numbers,
										// until one number has been picked for each unsuffixed
										// primitive; moving past each pick keeps the picks
										// distinct.
										int ctr = 0;
										int currSuffix = 1;
										while(!bDone) {
											boolean bFoundSuffixOk = false;
											while(!bFoundSuffixOk) {
												if(alreadyUsedSuffixes.contains(currSuffix)) {
													currSuffix++;
												} else {
													bFoundSuffixOk = true;
												}
											}
											availableSuffixes[ctr] = currSuffix;
											if(ctr == availableSuffixes.length-1) bDone = true;
											ctr++;
											currSuffix++;
										}
									}
									
									// A lone unsuffixed primitive keeps its plain name, since
									// numbers are only appended when there are at least two.
									for(int k = 0; k < primitivesWithoutSuffix.size(); k++) {
										RvPrimitive primitive = primitivesWithoutSuffix.get(k);
										if(primitivesWithoutSuffix.size() > 1) {
											primitive.setName(primitive.getName() + " " + availableSuffixes[k]);
										}
									}
								} 
								
								
								
							} catch (Exception ex) {
								// Any failure while renaming is only logged; names already changed
								// stay changed and the node is kept.
								Rvlog.logger.error("Couldn't optimize primitive names for level " + currObs.getPath());
							}						
						}
						
					}
				
					// Removal comes after the transfer above, so the moved primitive already sits
					// in the parent's list.
					if(bDeleteNode) {
						currParent.removeChild(currObs);
						// IMPORTANT => Wipe out all links established to the removed OBS
						currObs.dataManager().removeAllConfigurationItems();
					}
				
				// -----------------------------------------------------------------------------
				// ----------------------- GROUPS WILL BE CREATED HERE -------------------------
				// -----------------------------------------------------------------------------
				
					if(!bDeleteNode) {
						
						// Any job name other than WRITE BINARY reaches the IMPORT branch, which
						// shares the default label.
						switch(jobToDo) {
						case "WRITE BINARY":
							switch(this.exportBinaryStage) {
							// In the GROUPS stage nothing is produced at CNTE; the node and its
							// UNIQUE ID stay in the tree.
							case "GROUPS":
								break;
							case "ITEMS":
								// Creating the items for current group
								if(primitives == null) break;
								
								// Each primitive becomes one item written to dos, carrying its
								// uid, the PRIM type line number, as id and the group found
								// through the node's UNIQUE ID; isValid is not checked in this
								// branch.
								for(RvPrimitive prim : primitives) {
									RvDEItemGroup group = (RvDEItemGroup) groupObsMappingMgr.getConfigurationItem(
											currObs.dataManager().getConfigurationItem("UNIQUE ID"));
									
									RvDEItem item = createItemFromPrimitive(
											prim, this.appState, this.project, group.path(), null,
											checkIfMeshIsExtrudedPolygon, bIdentifyCloneMeshes, 
											masterMeshes,
											bVerbose ? getMessages() : null);
									
									if(item != null) {
										item.setIdForced_DUM(prim.uid);
										item.setItemGroupId_DUM(group.id());
									
								        // The stream, version id and format come from the loader
								        // fields set for this export; attached data is not copied
								        // and no output directory or group id map is given.
								        WriteBinaryParameters params = new WriteBinaryParameters()
								                .setDataOut(dos)
								                .setVersionId(exportBinaryVersionId)
								                .setFormat(exportBinaryInternalFormat)
								                .setCopyAttachedData(false)
								                .setOutputDirectory(null)
								                .setMapGroupIds(null);
								        
										item.writeBinary(params);
										
										if(exportObjects) {
											group.addItem_DUM(item);
										}
									}
								}
							
								// Wipe out the primitive data (if memory saving is needed)
								primitives.clear();
								primitives = null;
								currObs.dataManager().setConfigurationItem(PRIMITIVES, null);
								break;
							default:
								break;
							}
							
							break;
							
						default:
						case "IMPORT":
							
							// Local copies are effectively final so the lambda can capture them;
							// currObs moves to the parent right after this switch, so the task
							// must not read the field.
							List<RvPrimitive> primitivesATraiter = primitives;
							RvBaseOBS relatedOBS = currObs;
							if(parallelize) {
							
								// Runs on the shared cached pool, and each task builds its own
								// result manager. Only valid primitives become items, and clone
								// detection is off: false is passed with no master list.
								Future<RvConfigurationManager> fut = s_primitiveOptimzer.submit(() -> {
									RvConfigurationManager resultMgr = new RvConfigurationManager();
									resultMgr.setConfigurationItem("COUNTER", groupCtr);
									synchronized(this) { groupCtr++; }
									resultMgr.setConfigurationItem("OBS", relatedOBS);
									resultMgr.setConfigurationItem("PATH", relatedOBS.getPath());
									if(primitivesATraiter != null) {
										ArrayList<RvDEItem> items = new ArrayList<>();
										resultMgr.setConfigurationItem("ITEMS", items);
										for(RvPrimitive prim : primitivesATraiter) {
											if(prim.isValid())
											{
												RvDEItem item = createItemFromPrimitive(
														prim, appState, project, relatedOBS.getPath(), null,
														checkIfMeshIsExtrudedPolygon, false, 
														null,
														bVerbose ? getMessages() : null);
												if(item != null) {
													item.setIdForced_DUM(prim.uid);
													items.add(item);
												}
											}
										}
										// The primitive list is emptied once its items exist.
										primitivesATraiter.clear();
									}
									return resultMgr;
								});
								m_futureResults.add(fut);
								
							} else {

								/// -----------------------------------------------------------------------------------
								/// ------------------- Blocage du thread au moment de la création des objets ...
								/// -----------------------------------------------------------------------------------
								
								RvConfigurationManager resultMgr = new RvConfigurationManager();
								// Same work as the pooled task, done on the parsing thread, so
								// parsing waits until every item of this node is created.
								resultMgr.setConfigurationItem("COUNTER", groupCtr);
								synchronized(this) { groupCtr++; }
								resultMgr.setConfigurationItem("OBS", relatedOBS);
								resultMgr.setConfigurationItem("PATH", relatedOBS.getPath());
								if(primitivesATraiter != null) {
									ArrayList<RvDEItem> items = new ArrayList<>();
									resultMgr.setConfigurationItem("ITEMS", items);
									for(RvPrimitive prim : primitivesATraiter) {
										if(prim.isValid())
										{
											RvDEItem item = createItemFromPrimitive(
													prim, this.appState, this.project, relatedOBS.getPath(), null,
													checkIfMeshIsExtrudedPolygon, false, 
													null,
													bVerbose ? getMessages() : null);
											if(item != null) {
												item.setIdForced_DUM(prim.uid);
												items.add(item);
											}
											
										}
									}
									primitivesATraiter.clear();
								}
								m_immediateResults.add(resultMgr);
								
							}
							

							break;
						}

					}
					
					// Closing a block moves back to the parent, so nested CNTB and CNTE pairs walk
					// down and up the tree; at the top node, currObs stays where it is.
					if(currParent != null) {
						currObs = currParent;
					}
				
				}
			}
		// ----------------------
		// PRIM INFORMATION
		} else if(currBockType == BLOCKTYPE_PRIM) {
			// Index 2 of a PRIM block holds the type code. The previous primitive is removed from
			// the current node's list at this point if it was marked invalid.
			if(currLineIndexWithinBlock == 2) {
				++m_nbPrim;

				// Read new primitive type
				currentPrimitiveType = Integer.parseInt(tokenizer.sval);
				
				RvConfigurationManager mgr = currObs.dataManager();
				List<RvPrimitive> primitives = mgr.getAsList(PRIMITIVES, RvPrimitive.class);
				
				// Before reading a new primitive NEXT TO AN ALREADY EXISTING PRIMITIVE
				if(primitives != null && currPrimitive != null) {
					if(!currPrimitive.isValid()) {
						primitives.remove(currPrimitive);
					}
				}
				
				// Prevent processing of the primitive in case it is not in the list of authorized primitive types (or other primitive filtering)
				if((primitiveTypesToImport != null && !primitiveTypesToImport.contains(currentPrimitiveType))
						|| m_nbPrim < firstPrimToImport
						|| m_nbPrim > lastPrimToImport)
				{
					// A filtered primitive leaves currPrimitive null, so the rest of the block is
					// ignored; it still counts in m_nbPrim and in m_nbPrimNonInstance.
					currPrimitive = null;

				} else if(currentPrimitiveType == PRIMITIVETYPE_PYRAMID){
					currPrimitive = new RvPrimPyramid(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_BOX){
					currPrimitive = new RvPrimBox(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_RECTANGULAR_TORUS){
					currPrimitive = new RvPrimRectangularTorus(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_CIRCULAR_TORUS){
					currPrimitive = new RvPrimCircularTorus(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_DISH){
					currPrimitive = new RvPrimDish(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_PORTION_SPHERE){
					currPrimitive = new RvPrimPortionSphere(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_GENERIC_CONE){
					currPrimitive = new RvPrimGenericCone(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_CYLINDER){
					currPrimitive = new RvPrimCylinder(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_SPHERE){
					currPrimitive = new RvPrimSphere(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_CYLINDER_FIL){
					// Type 10 uses the same class as type 8, and its parameter line fills the same
					// fields, without the zero-size check.
					currPrimitive = new RvPrimCylinder(bVerbose ? getMessages() : null);

				} else if(currentPrimitiveType == PRIMITIVETYPE_MESH){
					// The RVM io manager holds the per-line reading state of the mesh lines that
					// follow.
					currPrimitive = new RvPrimIndexedMesh(bVerbose ? getMessages() : null);
					((RvPrimIndexedMesh) currPrimitive).ioManager = new RvPrimIndexedMeshRvmIoManager();
				} else {
					currPrimitive = null;
				}
				
				if(currPrimitive != null) {

					// Counted per type and in slot 0; only codes 1 to 11 create a primitive, so
					// the index stays within the array.
					++nbPrimPerType[currentPrimitiveType];
					++nbPrimPerType[0];
					
					// Very important => This UID can be used AT LOAD TIME to clearly/uniquely identify the primitive object
					currPrimitive.uid = tokenizer.lineno();
					
					// When nbMaxPrimToImportAllowed is positive and the number of created
					// primitives reaches it, the rest of this line is consumed and bAbortLoad is
					// set; the primitive that reached the limit is still kept. With a limit of
					// 500, the 500th created primitive sets the flag.
					if(nbMaxPrimToImportAllowed > 0 && nbPrimPerType[0] >= nbMaxPrimToImportAllowed) {
						// Read everything till the end of the line
						while(tokenizer.nextToken() != StreamTokenizer.TT_EOL) {
							sizeRead += tokenizer.sval.length();
						}
						this.bAbortLoad = true;
					}

					currPrimitive.metadataset.addMetadata("PRIMITIVE TYPE", currentPrimitiveType);
					
					// The node's current color becomes primitive metadata, which
					// createItemFromPrimitive later uses as the item's override color.
					Color currObsColor = (currObs.dataManager() != null) ? 
							(Color) currObs.dataManager().getConfigurationItem("COLOR") : null;
					
					if(currObsColor != null) {
						currPrimitive.metadataset.addMetadata("COLOR", currObsColor);
					}
					
					if(primitives == null) {
						primitives = new ArrayList<RvPrimitive>();
						mgr.setConfigurationItem(PRIMITIVES, primitives);
					}
					
					// The first primitive of a node takes the node id; when a second arrives the
					// first becomes id 1 and the new one id 2, then id 3 and so on. For node V
					// this gives V, then V 1 and V 2.
					if(primitives.size() == 0) {
						// Just set the name of the primitive to the name of the OBS to which it is linked, without appending any suffix to the name. Should anyhow be optimized later
						currPrimitive.setName(currObs.id());
					} else {
						if(primitives.size() == 1) {
							primitives.get(0).setName(primitives.get(0).getName() + " 1");
						}

						currPrimitive.setName(currObs.id() + " " +  String.valueOf(primitives.size() + 1));
					}

					primitives.add(currPrimitive);

					// Reset the mesh I/O state (vertex and normal deduplication managers)
					if((!"WRITE BINARY".equals(this.jobToDo) || "ITEMS".equals(this.exportBinaryStage))
							&& currPrimitive instanceof RvPrimIndexedMesh) {
						// Done only in modes that read mesh lines. With deduplication on, fresh
						// vertex and normal maps are created per mesh so indexes restart for each
						// primitive; both last-index counters start at -1 so the first
						// pre-increment yields 0.
						if(bOptimizeMeshes) {
							((RvPrimIndexedMesh) currPrimitive).ioManager.io_vertexManager = new RvConfigurationManager();
							((RvPrimIndexedMesh) currPrimitive).ioManager.io_normalManager = new RvConfigurationManager();
						} else {
							((RvPrimIndexedMesh) currPrimitive).ioManager.io_vertexManager = null;
							((RvPrimIndexedMesh) currPrimitive).ioManager.io_normalManager = null;
						}
						((RvPrimIndexedMesh) currPrimitive).ioManager.io_currUniquePointLastIndex = -1;
						((RvPrimIndexedMesh) currPrimitive).ioManager.io_currUniqueNormalLastIndex = -1;
					}

				} else {
					m_nbPrimNonInstance++;
					String nameType = "non connue";
					if(bVerbose) getNotif().addMessage("OBJETS NON RECONNUS", 
						"Primitive (type " + currentPrimitiveType + ") " + nameType + " : " + currObs.getPath());
				}
			} else if(currLineIndexWithinBlock == 3) {
				currAxisX  = new Vectors.Vector3d();
				currAxisY  = new Vectors.Vector3d();
				currAxisZ  = new Vectors.Vector3d();
				currTranslation = new Points.Point3d();

				double val1 = Double.parseDouble(tokenizer.sval);
				sizeRead += tokenizer.sval.length();
				double val2 = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				double val3 = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				double val4 = parseNumberDouble(tokenizer);

				currAxisX.x = val1;
				currAxisY.x = val2;
				currAxisZ.x = val3;
				currTranslation.x = val4;

			} else if(currLineIndexWithinBlock == 4) {
				double val1 = Double.parseDouble(tokenizer.sval);
				sizeRead += tokenizer.sval.length();
				double val2 = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				double val3 = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				double val4 = parseNumberDouble(tokenizer);

				currAxisX.y = val1;
				currAxisY.y = val2;
				currAxisZ.y = val3;
				currTranslation.y = val4;

			} else if(currLineIndexWithinBlock == 5) {
				double val1 = Double.parseDouble(tokenizer.sval);
				sizeRead += tokenizer.sval.length();
				double val2 = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				double val3 = parseNumberDouble(tokenizer);
				sizeRead += tokenizer.sval.length();
				double val4 = parseNumberDouble(tokenizer);

				currAxisX.z = val1;
				currAxisY.z = val2;
				currAxisZ.z = val3;
				currTranslation.z = val4;

				// Each axis keeps its length: it is normalized and then multiplied by the length
				// measured before.
				double length = currAxisX.length();
				currAxisX.normalize();
				currAxisX.set(length*currAxisX.x, length*currAxisX.y, length*currAxisX.z);
				
				length = currAxisY.length();
				currAxisY.normalize();
				currAxisY.set(length*currAxisY.x, length*currAxisY.y, length*currAxisY.z);

				length = currAxisZ.length();
				currAxisZ.normalize();
				currAxisZ.set(length*currAxisZ.x, length*currAxisZ.y, length*currAxisZ.z);

				
				if(currPrimitive != null) {
					// The primitive's matrix is the user-to-project matrix times the local
					// transform built from the translation and the axes, or the local transform
					// alone when m_mtxUserToProjMotor is null; mul is applied to a new Mat4d built
					// from that matrix.
					Matrices.Mat4d mtx = RvMatrixTransformation.getTransformationMatrix(currTranslation,
							currAxisX, currAxisY, currAxisZ);
					
					Matrices.Mat4d mtxToApply = new Matrices.Mat4d(m_mtxUserToProjMotor != null ? m_mtxUserToProjMotor :
						RvMatrixTransformation.getIdentity4dByRef());
					
					mtxToApply.mul(mtx);
					
					currPrimitive.setTransformationMatrix(mtxToApply);
				}
			
			} else if(currLineIndexWithinBlock == 6 || currLineIndexWithinBlock == 7) {
				// Useless...
			} else if(currLineIndexWithinBlock == 8) {
				if(currPrimitive != null) {
					// Parameter lines are read in every mode except the GROUPS stage of WRITE
					// BINARY; a value that fails to parse marks the primitive invalid instead of
					// stopping the load.
					if(!"WRITE BINARY".equals(this.jobToDo) || "ITEMS".equals(this.exportBinaryStage)) {

						if(currentPrimitiveType == PRIMITIVETYPE_PYRAMID){
							// X bottom,Y bottom,X top,Y top
							try {
							double val1 = Double.parseDouble(tokenizer.sval);
							double val2 = parseNumberDouble(tokenizer);
							double val3 = parseNumberDouble(tokenizer);
							double val4 = parseNumberDouble(tokenizer);
							((RvPrimPyramid) currPrimitive).xBottom = val1;
							((RvPrimPyramid) currPrimitive).yBottom = val2;
							((RvPrimPyramid) currPrimitive).xTop = val3;
							((RvPrimPyramid) currPrimitive).yTop = val4;
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive pyramide non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_BOX) {
							try {
								double val1 = Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimBox) currPrimitive).lengthX = val1;
								((RvPrimBox) currPrimitive).lengthY = val2;
								((RvPrimBox) currPrimitive).lengthZ = val3;	
								
								// A box with zero length along X or Y is marked invalid; a zero
								// length along Z is accepted.
								if(((RvPrimBox) currPrimitive).lengthX == 0 ||
										((RvPrimBox) currPrimitive).lengthY == 0) {
									currPrimitive.setValid(false);
								}
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive box non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_RECTANGULAR_TORUS) {
							try {
								double val1 = Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val4 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimRectangularTorus) currPrimitive).insideRadius = val1;
								((RvPrimRectangularTorus) currPrimitive).outsideRadius = val2;		
								((RvPrimRectangularTorus) currPrimitive).height = val3;	
								((RvPrimRectangularTorus) currPrimitive).angle = val4;	
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive tore rectangulaire non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_CIRCULAR_TORUS) {
							// rayon et hauteur
							try {
								// Inside and outside radii are the first value minus and plus the
								// second; for example 2 and 0.5 give 1.5 and 2.5, and the third
								// value is the angle.
								double val1 = Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimCircularTorus) currPrimitive).insideRadius = val1-val2;
								((RvPrimCircularTorus) currPrimitive).outsideRadius = val1+val2;		
								((RvPrimCircularTorus) currPrimitive).angle = val3;	
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive tore circulaire non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_DISH) {
							try {
								// Dish, portion sphere, generic cone, cylinder and sphere lines
								// give radii, doubled here into diameters, so 0.25 becomes 0.5;
								// the cone doubles both its bottom and top values.
								double val1 = 2*Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimDish) currPrimitive).diameter = val1;
								((RvPrimDish) currPrimitive).height = val2;	
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive dish non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_PORTION_SPHERE) {
							try {
								double val1 = 2*Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimPortionSphere) currPrimitive).diameter = val1;
								((RvPrimPortionSphere) currPrimitive).height = val2;	
								
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive portion sphère non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_GENERIC_CONE) {
							// Diam inférieur, diam sup, height, x offset, y offset
							try {
								double val1 = 2*Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = 2*parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val4 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val5 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								
								((RvPrimGenericCone) currPrimitive).bottomDiameter = val1;
								((RvPrimGenericCone) currPrimitive).topDiameter = val2;
								((RvPrimGenericCone) currPrimitive).height = val3;
								((RvPrimGenericCone) currPrimitive).xOffset = val4;
								((RvPrimGenericCone) currPrimitive).yOffset = val5;
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive cône non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_CYLINDER) {
							// Diamètre et hauteur
							try {
								double val1 = 2*Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimCylinder) currPrimitive).diameter = val1;
								((RvPrimCylinder) currPrimitive).height = val2;
								
								// A cylinder with zero diameter or height is marked invalid and
								// the message is always logged at debug level, even without
								// bVerbose.
								if(val1 == 0 || val2 == 0) {
									currPrimitive.setValid(false);
									String msg = "Ligne " + tokenizer.lineno() + " => "
											+ "Primitive cylindre de rayon ou de hauteur 0 : " + currObs.getPath();
									if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", msg);
									Rvlog.logger.debug(msg);
								}
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive cylindre non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_SPHERE) {
							try {
								double val1 = 2*Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								((RvPrimSphere) currPrimitive).diameter = val1;
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive sphère non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_CYLINDER_FIL) {
							try {
								double val1 = 2*Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimCylinder) currPrimitive).diameter = val1;
								((RvPrimCylinder) currPrimitive).height = val2;
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Primitive cylindre filaire non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_MESH) {
							RvPrimIndexedMesh myMesh = (RvPrimIndexedMesh) currPrimitive;
							
							// Index 8 of a mesh gives the number of groups and arms the line
							// reader; from here on every line of the block is routed through
							// io_expectedInputLineType.
							myMesh.ioManager.io_nbGroups = Integer.parseInt(tokenizer.sval);
							// IMPORTANT - RESET
							myMesh.ioManager.io_currGroupIndex = 0;
							myMesh.ioManager.io_expectedInputLineType = "CURRENT_GROUP_NB_FACES";
						}
					}
				}
			} else if(currLineIndexWithinBlock == 9 && currentPrimitiveType != PRIMITIVETYPE_MESH) {
				// Index 9 is a parameter line only for pyramids and generic cones; for a mesh it
				// falls through to the line reader below, like every later line.
				if(currPrimitive != null) {
					if(!"WRITE BINARY".equals(this.jobToDo) || "ITEMS".equals(this.exportBinaryStage)) {
						if(currentPrimitiveType == PRIMITIVETYPE_PYRAMID) {
							// Xoffset,Yoffset,height => Only for Pyramid
							try {
								double val1 = Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								((RvPrimPyramid) currPrimitive).xOffset = val1;
								((RvPrimPyramid) currPrimitive).yOffset = val2;
								((RvPrimPyramid) currPrimitive).height = val3;		
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive pyramide non conforme : " + currObs.getPath());
							}
						} else if(currentPrimitiveType == PRIMITIVETYPE_GENERIC_CONE) {
							// Bottom shear x, bottom shear y, top shear x, top shear y
							try {
								double val1 = Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val4 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								
								((RvPrimGenericCone) currPrimitive).xBottomShear = val1;
								((RvPrimGenericCone) currPrimitive).yBottomShear = val2;
								((RvPrimGenericCone) currPrimitive).xTopShear = val3;
								((RvPrimGenericCone) currPrimitive).yTopShear = val4;
								
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive cône non conforme : " + currObs.getPath());
							}
						}
					}
				}
			}
			else {
				// SPECIAL MESH PRIMITIVE => Complex structure => LINE PER LINE PROCESSING (FACE BY FACE, then the groups)
				if(currPrimitive != null && (!"WRITE BINARY".equals(this.jobToDo) || "ITEMS".equals(this.exportBinaryStage))) {
					if(currentPrimitiveType == PRIMITIVETYPE_MESH) {
						// MESH PARSING HERE
						RvPrimIndexedMesh myMesh = (RvPrimIndexedMesh) currPrimitive;
						
						// Expected order per group: a face count, then for each face a point count
						// followed by alternating point and normal lines. For one group of two
						// triangles: 1, then 2, then 3 with three point and normal pairs, then 3
						// with three more pairs, after which the state is empty and later lines
						// match no case.
						switch(myMesh.ioManager.io_expectedInputLineType) {
						case "CURRENT_GROUP_NB_FACES" :
							// Unless one group per group is requested, create one global group for all the components of a mesh
							if(bOneSingleGroupPerMesh) {
								// In single-group mode the first group creates the only
								// RvIndexedGroup, and later groups only add their face count to
								// the running total.
								if(myMesh.indexedGroups.size() == 0) {
									// CREATE THE GROUP HERE
									myMesh.indexedGroups.add(new RvIndexedGroup(""));
									// IMPORTANT => Noveau groupe => nouvel index de départ pour les faces du groupe
									myMesh.ioManager.io_currFaceIndex = 0;
									myMesh.ioManager.io_currGroupNbFacesTotal = Integer.parseInt(tokenizer.sval);
								} else {
									// The face index was left on the previous group's last face,
									// so it is moved to the index of the face about to be added.
									myMesh.ioManager.io_currFaceIndex++;
									myMesh.ioManager.io_currGroupNbFacesTotal += Integer.parseInt(tokenizer.sval);
								}
							} else {
								// CREATE THE GROUP HERE
								myMesh.indexedGroups.add(new RvIndexedGroup(""));
								// IMPORTANT => Noveau groupe => nouvel index de départ pour les faces du groupe
								myMesh.ioManager.io_currFaceIndex = 0;
								myMesh.ioManager.io_currGroupNbFacesTotal = Integer.parseInt(tokenizer.sval);
							}

							myMesh.ioManager.io_expectedInputLineType = "CURRENT_FACE_NB_POINTS";
							break;
						case "CURRENT_FACE_NB_POINTS" :
							// add a blank face to the currently parsed group
							RvIndexedFace face = new RvIndexedFace();
							// Always add the face to the last group in the list
							myMesh.indexedGroups.get(myMesh.nbGroups()-1).addFace(face);
							
							// The point counter restarts for each face; the face is complete once
							// that many normal lines have been read.
							myMesh.ioManager.io_currFaceNbPointsTotal = Integer.parseInt(tokenizer.sval);
							// IMPORTANT - RESET
							myMesh.ioManager.io_currPointIndex = 0;
							
							myMesh.ioManager.io_expectedInputLineType = "CURRENT_POINT";
							break;
						case "CURRENT_POINT" :
							try {
								double val1 = Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
	
								int ind;
								if(bOptimizeMeshes) {
									// Points are keyed by the decimal text of their parsed values,
									// so 1.0 and 1.00 share a key while values differing in any
									// digit do not; a repeated point reuses its first index, and
									// the coordinates are recorded only in the key map here.
									String pointHashKey = val1 + "#" + val2 + "#" + val3;
									ind = myMesh.ioManager.io_vertexManager.getInt(pointHashKey, -1);
									if(ind == -1) {
										// Point unknown => register it in the io vertices manager with a new unique index
										++myMesh.ioManager.io_currUniquePointLastIndex;
										ind = myMesh.ioManager.io_currUniquePointLastIndex;
										myMesh.ioManager.io_vertexManager.setConfigurationItem(pointHashKey, ind);
									}
								} else {
									++myMesh.ioManager.io_currUniquePointLastIndex;
									ind = myMesh.ioManager.io_currUniquePointLastIndex;
									myMesh.verticesLocal.add(new Points.Point3d(val1, val2, val3));
								}
								
								myMesh.indexedGroups.get(myMesh.nbGroups()-1).faces.get(myMesh.ioManager.io_currFaceIndex).addVertexIndex(ind);
								// A point line is always followed by its normal line, and the
								// point counter only advances after the normal, so a face of n
								// points takes 2n lines.
								myMesh.ioManager.io_expectedInputLineType = "CURRENT_NORMAL";
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive mesh non conforme : " + currObs.getPath());
							}
							break;
						case "CURRENT_NORMAL" :
							
							try {
								// Read normal and add it to the corresponding hashmap
								double val1 = Double.parseDouble(tokenizer.sval);
								sizeRead += tokenizer.sval.length();
								double val2 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
								double val3 = parseNumberDouble(tokenizer);
								sizeRead += tokenizer.sval.length();
	
								int ind;
								if(bOptimizeMeshes) {
									
									String normalHashKey = val1 + "#" + val2 + "#" + val3;
									ind = myMesh.ioManager.io_normalManager.getInt(normalHashKey, -1);
									if(ind == -1) {
										myMesh.ioManager.io_currUniqueNormalLastIndex++;
										ind = myMesh.ioManager.io_currUniqueNormalLastIndex;
										myMesh.ioManager.io_normalManager.setConfigurationItem(normalHashKey, ind);
									}
								} else {
									myMesh.ioManager.io_currUniqueNormalLastIndex++;
									ind = myMesh.ioManager.io_currUniqueNormalLastIndex;
									Vectors.Vector3f normal = new Vectors.Vector3f((float) val1, (float) val2, (float) val3);
									// Normals without deduplication are stored as unit float
									// vectors.
									normal.normalize();
									myMesh.normalsLocal.add(normal);
								}
								
								myMesh.indexedGroups.get(myMesh.nbGroups()-1).faces.get(myMesh.ioManager.io_currFaceIndex).addNormalIndex(ind);
							
								++myMesh.ioManager.io_currPointIndex;
							} catch (NumberFormatException ex) {
								currPrimitive.setValid(false);
								if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne " + tokenizer.lineno() + " => "
										+ "Primitive mesh non conforme : " + currObs.getPath());
							}
								
							// After each normal: more points for this face means another point
							// line; otherwise, if the group still expects faces, a point count
							// follows; otherwise the next group count follows, or, after the last
							// group, the state is emptied.
							if(myMesh.ioManager.io_currPointIndex  < myMesh.ioManager.io_currFaceNbPointsTotal) {
								// More points to read for the current face
								myMesh.ioManager.io_expectedInputLineType = "CURRENT_POINT";
							} else {
								if(myMesh.indexedGroups.get(myMesh.nbGroups()-1).faces.size() < myMesh.ioManager.io_currGroupNbFacesTotal) {
									// GO TO NEXT FACE (for the current group)
									myMesh.ioManager.io_currFaceIndex++;
									myMesh.ioManager.io_expectedInputLineType = "CURRENT_FACE_NB_POINTS";
								} else {
									// continue to read the groups
									if(myMesh.ioManager.io_currGroupIndex < myMesh.ioManager.io_nbGroups-1) {
										myMesh.ioManager.io_currGroupIndex++;
										// reset the current NB faces for destination group
										myMesh.ioManager.io_expectedInputLineType = "CURRENT_GROUP_NB_FACES";
									} else {
										myMesh.ioManager.io_expectedInputLineType = "";
									}
								}
							}

							break;
						default:
							break;
						}
						
					}
				}
			}
		}
		
		// Indicates that just processed a line
		currLineIndexWithinBlock++;

		// Read everything till the end of the line
		while(tokenizer.nextToken() != StreamTokenizer.TT_EOL && tokenizer.sval != null) {
			// Counts the text of each leftover token; the loop stops at end of line or at any
			// token without text, end of file included, and it consumes the end of line pushed
			// back by the MODL and CNTB name readers.
			sizeRead += tokenizer.sval.length();
		}

		return sizeRead;
	}
	
	
	/**
	 * Message sink of the notifier given to RvLoader; callers pass it on only when bVerbose is set
	 * and pass null otherwise.
	 */
	@Nullable
	private RvMessageManager getMessages() {
		return getNotif().getMessages();
	}
	
	// Helper static methods
	public static RvBaseOBS processTagInfo_MODL(RvBaseOBS currObs, String id, int lineno)
	{
		RvBaseOBS obsToConsider = currObs;
		String idToConsider = id;
		
		boolean bDone = false;
		while(!bDone) {
			if(idToConsider != null && idToConsider.startsWith("/")) idToConsider = idToConsider.substring(1);
			else bDone = true;
		}

		if(obsToConsider.dataManager() == null) obsToConsider.setDataManager(new RvConfigurationManager());
		obsToConsider.setId(idToConsider);
		obsToConsider.dataManager().setConfigurationItem("UNIQUE ID", lineno);
		
		return obsToConsider;
	}
	
	/**
	 * Creates a child of currObs with UNIQUE ID set to the CNTB line number, or reuses currObs
	 * when bOneSingleGroup is set; then marks fake nodes, shortens ids and stores fullname as the
	 * raw name. currObs must not be null when a child is created.
	 */
	public static RvBaseOBS processTagInfo_CNTB(RvBaseOBS currObs, String id, String fullname, int lineno,
			boolean bOneSingleGroup, boolean bRationalizeNames) {
		RvBaseOBS obsToConsider = currObs;
		if(!bOneSingleGroup) {
			// Création d'une nouvelle observation enfant
			RvBaseOBS newChild = new RvBaseOBS();
			RvConfigurationManager mgr = new RvConfigurationManager();
			newChild.setDataManager(mgr);
			// ... et ajout de son ID unique
			newChild.dataManager().setConfigurationItem("UNIQUE ID", lineno);
			
			if(currObs == null) {
				Rvlog.logger.error("line " + lineno + " : currObs is null and shouldn't be!");
			}
			
			
			currObs.addChild(newChild);
			
			// Reassigning the new node (for attached item creations)
			obsToConsider = newChild;
		}
	
		obsToConsider.setId(id);
		
		// Fake marking and renaming apply only to nodes with a parent; the prefix test is a
		// case-insensitive substring match, so MY-ELBOW-3 is fake.
		if(obsToConsider.parent() != null) {
			for(String fakePrefix : fakeItemPrefixes) {
				if(obsToConsider.id().toLowerCase().contains(fakePrefix.toLowerCase())) {
					obsToConsider.dataManager().setConfigurationItem("FAKE", true);
					break;
				}
			}
	
			boolean bIsFake	= obsToConsider.dataManager().getBoolean("FAKE", false);
			
			if(bRationalizeNames) {
				if(bIsFake) {
					// A fake node takes its parent's id, so a primitive folded out of it at CNTE
					// carries the parent's name.
					obsToConsider.setId(obsToConsider.parent().id());
				} else {
					if(obsToConsider.parent() != null) {
						String parentIdWithSlash = obsToConsider.parent().id() + "/";
						// Only if the current child nodes is actually created as an extension of the parent NODE
						if(obsToConsider.id().startsWith(parentIdWithSlash)) {
							// Example: under parent A/B, a child A/B/C becomes C, while a child
							// C/D keeps its id.
							String shortId = obsToConsider.id().substring(parentIdWithSlash.length());
							obsToConsider.setId(shortId);
						}
					}
				}
			}
		}
		
		obsToConsider.setRawName(fullname);
		return obsToConsider;
	}
	
	/**
	 * Prints the tree to standard output with two spaces of indent per level, listing each node's
	 * primitives by type and name below it; start with depth 0 at the root.
	 */
	public static void parseOBS(RvBaseOBS obs, int depth) {
		String depthStr = "";
		for(int i = 0; i < depth; i++) depthStr += "  ";
		System.out.println(depthStr + obs.id());
		
		RvConfigurationManager mgr = obs.dataManager();
		if(mgr != null) {
			List<RvPrimitive> primitives = obs.getPrimitives();
			if(primitives != null) for(RvPrimitive primitive : primitives) {
				System.out.println(depthStr + "  primitive: " + primitive.type  + " (name: " + primitive.getName() + ")");
			}
		}
		
		if(obs.children() != null) for(RvBaseOBS child : obs.children()) {
			parseOBS(child, depth+1);
		}
	}


	/**
	 * Creates a design item from a primitive (returns null if the item could not be created or was dismissed).
	 */
	public static RvDEItem createItemFromPrimitive(
			RvPrimitive primitive, 
			RvAppState appState, 
			RvProject project,
			String path, int[] nbItemsCreated,
			boolean checkIfMeshIsExtrudedPolygon,
			boolean bIdentifyCloneMeshes,
			List<RvMeshItem> alreadyExistingMasterMeshes,
			RvMessageManager messMgr) {

		long timeStart = System.currentTimeMillis();
		
		RvDEItem anItem = null;
		
		try {
			// No group is created for the item here. Any exception from createDEItem or the checks
			// below is logged with the primitive's uid, the line of its PRIM type code, and anItem
			// keeps whatever was assigned before the failure.
			anItem = primitive.createDEItem(
					true, appState, project,
					false, // Do not create a group NOW
					checkIfMeshIsExtrudedPolygon);
			
			if(anItem == null) return null;
			
			Color primitiveColor = primitive.metadataset != null ?
					(Color) primitive.metadataset.getMetadata("COLOR") : null;
			// The color copied from the node at PRIM time overrides the item's own color.
			if(primitiveColor != null) anItem.setOverrideColor(primitiveColor, false, false);
	
			if(anItem instanceof RvMeshItem) {
				
				// Dismiss objects that are both very heavy and small
				final double sizeThreshold = 0.2;
				final int nbPtsBigObject = 10000;
				

				RvMeshItem mesh = (((RvMeshItem) anItem));
				// A mesh item with more than 10000 points is dropped when the longest side of its
				// bounding box is under 0.2, for example 20000 points in a box of at most 0.15 per
				// side; a missing or invalid box also drops it.
				if(mesh.nbPoints3DHR() > nbPtsBigObject) {
					RvBoundingBox BB = mesh.getBoundingBox();
					if(BB == null || !BB.isValid()) return null;
					
					final double maxSize = Math.max(BB.lengthX(), Math.max(BB.lengthY(), BB.lengthZ()));
					if(maxSize < sizeThreshold) {
						String str = path + "/" + primitive.getName();
						Rvlog.logger.error("Dismissed small object (" + maxSize + 
								" m) with huge number of points ( " + mesh.nbPoints3DHR() + " ) : " + str);
						// On to next primitive
						return null;
					}
				}
				
				if(bIdentifyCloneMeshes) {
					
					if(anItem instanceof RvMeshItem && alreadyExistingMasterMeshes != null) {
						
						boolean bFoundMaster = false;
						
						// Each mesh item reaching this point is appended to the caller's master
						// list.
						if(!bFoundMaster) alreadyExistingMasterMeshes.add((RvMeshItem) anItem);
					}
				}
			}
		} catch (Exception ex) {
			
			String localPath = path + "/" + primitive.getName();
			
			Rvlog.logger.error("Error trying to create DEItem from primitive " + primitive.getName() +
					" (type = " + primitive.type + ") : " + 
					"path = " + path + "/" + primitive.getName() + " "+
					"(started at line " + primitive.uid + ")");
		}
		
		final double timeAllowedForOneItemInSeconds = 10.0; 
		if(Rvlog.getTimeSpan_seconds(timeStart) > timeAllowedForOneItemInSeconds) {
			
		}
		
		if(anItem != null) {
			// A created item takes the primitive's name, the current time as both creation and
			// modification date, and is set not to be drawn on the POV view.
			anItem.name(primitive.getName(), false);
	
			Date now = new Date();
			anItem.setDateCreation(now);
			anItem.setDateLastModified_DUM(now);
			
			anItem.setDrawnOnPovView(false, false);
			
			// Mise à jour du nombre d'items créés
			if(nbItemsCreated != null) {
				// Indexed like nbPrimPerType: slot 0 counts all items and slot t counts type t,
				// read back from the PRIMITIVE TYPE metadata, so the array needs at least 12 slots
				// for type 11.
				++nbItemsCreated[0];
				int type = (int) primitive.metadataset.getMetadata("PRIMITIVE TYPE");
				++nbItemsCreated[type];
			}
		}

		return anItem;
	}

	/**
	 * Check if rvm file has an internal coordinates system (if not, one will be created later on using default
	 * coordinates transformation settings)
	 * <br/>Always returns false: internal coordinates are always generated.
	 * @param fileRVM
	 * @return false
	 */
	public static boolean hasInternalCS(File fileRVM) {
		return false;
	}
}
