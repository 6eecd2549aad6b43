/*
 * Turns a text RVM model into a tree of RvBaseOBS nodes that hold geometric primitives, and later
 * turns those primitives into RvDEItems. createInputStream hands the parser the file as it is, or,
 * when the header is binary, a pipe fed by an RvmConverter thread that writes ASCII into it. Each
 * line the parser reaches goes to parseObjectLine. A leading MODL, CNTB, CNTE or PRIM keyword
 * opens a block and resets a line counter. That counter then picks which parser reads the line,
 * and the parsers share currObs, currPrimitive and the matrix fields. After parsing, postProcess
 * walks the tree, cleans each node and converts its primitives to items on an executor.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.output.TeeOutputStream;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;
import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.config.RvConfiguration;
import util.gen.IntRange;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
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
 * Parse state is kept in instance fields that only the constructors initialise, and
 * parseObjectLine updates them line by line, so results depend on lines arriving in file order.
 */
public class RvLoaderRVM extends RvLoader{

	// Pour optimiser les noeuds ==> si prim unique et prim nameless alors prim.name = parentNodeName
	public final static String ATT_NAME = "NAME";
	/**
	 * makeNameUnset writes this value as the name of a node whose NAME attribute starts with '='.
	 */
	public final static String ATT_UNSET = "unset";
	
	private static final boolean SETTING_RENAME_ONLY_LEAF = false;
	/**
	 * When true, doCleanup removes a node left with no children and no primitives.
	 */
	private static final boolean SETTING_DELETE_EMPTY_NODES = true;
	private static final boolean SETTING_RENAME_MULTI_PRIMS = true;
	/**
	 * Enables makeNameUnset's rewrite of '='-prefixed names.
	 */
	private static final boolean SETTING_EQUALS_PREFIX_IS_UNSET = true;
	
	/**
	 * Mutable and static, so changing it affects every loader instance; read by pullUpOnlyChild.
	 */
	public static boolean SETTING_PULL_UP_ONLY_CHILD= true;
	
	public final static boolean ALLOW_OVERRIDEITEMCOLOR = false;
	
	// formats
	public final static String FORMAT_LONG = "%.7f";
	public final static String FORMAT_SHORT = "%.2f";
	
	// block types
	private final static int BLOCKTYPE_MODL = 1;
	/**
	 * Block types are set only by parseFirstValue when a line starts with the matching keyword,
	 * and they stay in force for the following lines until the next keyword.
	 */
	private final static int BLOCKTYPE_CNTB = 2;
	private final static int BLOCKTYPE_CNTE = 3;
	private final static int BLOCKTYPE_PRIM = 4;
	/**
	 * Initial state: lines read before the first keyword match no case in parseObjectLine and are
	 * only skipped to end of line.
	 */
	private final static int BLOCKTYPE_NONE = -1;
	
	// primitive types
	public final static int PRIMITIVETYPE_NONE = -1;
	public final static int PRIMITIVETYPE_PYRAMID = 1;
	public final static int PRIMITIVETYPE_BOX = 2;
	public final static int PRIMITIVETYPE_RECTANGULAR_TORUS = 3;
	public final static int PRIMITIVETYPE_CIRCULAR_TORUS = 4;
	public final static int PRIMITIVETYPE_DISH = 5;
	public final static int PRIMITIVETYPE_PORTION_SPHERE = 6;
	public final static int PRIMITIVETYPE_GENERIC_CONE = 7;
	public final static int PRIMITIVETYPE_CYLINDER = 8;
	public final static int PRIMITIVETYPE_SPHERE = 9;
	/**
	 * Shares RvPrimCylinder with PRIMITIVETYPE_CYLINDER but is read by parseCylinderFil, which
	 * does not clamp its sizes.
	 */
	public final static int PRIMITIVETYPE_CYLINDER_FIL = 10;
	public final static int PRIMITIVETYPE_MESH = 11;
	
	/**
	 * These naming switches are static and shared by all instances; postNameNode,
	 * processTagInfoCNTB and uniqueNamePrims read them at parse and post-process time.
	 */
	protected static boolean s_bEnableNameSplitPath = false; // default: false
	protected static boolean s_bEnableNameRelativize = false; // default: false
	public static boolean s_bEnableNameSplitOf = true;
	protected static boolean s_bEnableStripLeadingSlash = false; // default: false
	protected static boolean s_bEnableTypeNaming = true;
	
	
	private int currentPrimitiveType = PRIMITIVETYPE_NONE;
	/** check if meshs are planar and extruded to compute a segmented primitive */
	public boolean checkIfMeshIsExtrudedPolygon = true;

	// parsing pour optimisations
	public boolean bFusionMeshes=false;
	/**
	 * When true, CNTB names rename the current node instead of creating children, and cleanupNode
	 * skips fusion and cleanup altogether.
	 */
	private boolean bOneSingleGroup=false;
	/**
	 * Chooses in currentGroupNumFaces whether every face group of a mesh is merged into one
	 * RvIndexedGroup.
	 */
	private boolean bOneSingleGroupPerMesh=true;
	/**
	 * When true, mesh points and normals are deduplicated by their text key and indexed by first
	 * appearance; when false every point and normal gets a fresh index.
	 */
	private boolean bOptimizeMeshes=true;
	/**
	 * Only positive values act as a limit (checked in addChildPrim); -1 means no limit.
	 */
	private int nbMaxPrimToImportAllowed = -1;
	/**
	 * createPrimitive builds a primitive only when the 1-based PRIM ordinal m_nbPrim lies in this
	 * range.
	 */
	private IntRange m_rngPrims = new IntRange();
	
	// parsing
	private int currLineIndexWithinBlock = -1;
	/**
	 * Together with currLineIndexWithinBlock, which the keyword line sets to 0 and parseObjectLine
	 * increments after every line, this selects the parser for a line; in a PRIM block the type
	 * line therefore has index 2.
	 */
	private int currBlockType = BLOCKTYPE_NONE;
	
	/**
	 * m_nbPrim counts every PRIM type line read; m_nbPrimNonInstance counts those for which no
	 * primitive was built (type filtered out, ordinal outside m_rngPrims, or unknown type).
	 */
	private int m_nbPrim = 0,  
				m_nbPrimNonInstance = 0; 
	/**
	 * Primitive being filled by the current PRIM block; null when that block was skipped, which
	 * every per-type parser must tolerate.
	 */
	private RvPrimitive currPrimitive=null;
	private RvBaseOBS currObs=null;
	/**
	 * Each matrix text line is a row, so these hold the columns: parseMatrix1 fills the x
	 * components, parseMatrix2 the y, parseMatrix3 the z.
	 */
	private Vectors.Vector3d currAxisX=null, currAxisY=null, currAxisZ=null;
	private Points.Point3d currTranslation=null;
	
	/**
	 * Colour of the group being read, taken from the CNTB colour line and cleared at CNTE.
	 */
	private Color currColor = null;
	
	private RvProject project; // Pour les items en direct
	/**
	 * May be null; parseCNTB then stores a null colour instead of looking one up.
	 */
	private RvColorSettings colorSettings = RvConfiguration.GetColorSettings();
	public void					setColorSettings(RvColorSettings colorConf)						{ colorSettings = colorConf; }
	
	/**
	 * shouldImportType imports every type when this is null; otherwise only the listed
	 * PRIMITIVETYPE_* values get a primitive.
	 */
	public List<Integer>    primitiveTypesToImport = null; // set to null or empty to import everything. Primitive types (index from PRIMITIVETYPE_*) of which only we create DEItems. If (primitive type not in list) then create nothing 
	
	/**
	 * Starts as an empty node; parseMODL replaces it with the MODL header node unless
	 * KEEP_ROOT_HEADER_NODE keeps the header as its child.
	 */
	protected RvBaseOBS m_nodeRoot;
	/**
	 * Static switch read in parseMODL, deciding whether the MODL header becomes the root or a
	 * child of the pre-built root.
	 */
	public 	static boolean KEEP_ROOT_HEADER_NODE=false;
	@Override
	public RvBaseOBS getRootNode() 							{ return m_nodeRoot; }
	public int getNbPrim() 									{ return m_nbPrim; }
	public int getNbPrimNonInst() 							{ return m_nbPrimNonInstance; }
	/**
	 * Slot 0 totals created primitives; slots 1 to 11 count them per PRIMITIVETYPE_* value. Only
	 * built primitives are counted, unlike m_nbPrim.
	 */
	public int[] nbPrimPerType = new int[12];
	public boolean bVerbose = false;
	/**
	 * Atomic because convertPrimsToItems runs on executor threads; incremented once per node
	 * visited, including nodes with no primitives.
	 */
	public AtomicInteger m_iGroupsProcessed = new AtomicInteger(0);
	
	public DataOutputStream dos = null;
	public RvConfigurationManager groupObsMappingMgr = new RvConfigurationManager();
	public String exportBinaryVersionId = "";
	public String exportBinaryInternalFormat;
	
	private RvAppState appState;
	public boolean parallelize = true;
	/**
	 * Keeps the default options: nodes per group, one group per mesh and mesh deduplication.
	 */
	public RvLoaderRVM(RvAppState appState, RvProject project){
		super();	
		for(int i = 0; i < nbPrimPerType.length; i++)
			nbPrimPerType[i] = 0;
		this.appState = appState;
		this.project = project;
		m_nodeRoot = new RvBaseOBS();
	}
	
	/**
	 * Sets the grouping and mesh options and passes the progress/notification sink to RvLoader.
	 */
	public RvLoaderRVM(RvAppState appState, RvProject project, boolean bOneSingleGroup, boolean bOneSIngleGroupPerMesh, boolean bOptimizeMeshes, @NotNull IRvNotifProgress notif){
		super(notif);	
		for(int i = 0; i < nbPrimPerType.length; i++)
			nbPrimPerType[i] = 0;
		this.bOneSingleGroup=bOneSingleGroup;
		this.bOneSingleGroupPerMesh=bOneSIngleGroupPerMesh;
		this.bOptimizeMeshes=bOptimizeMeshes;
		this.appState = appState;
		this.project = project;
		m_nodeRoot = new RvBaseOBS();
	}


	@Override
	public InputStream createInputStream(File file) throws IOException {
		try {
			byte[] header = new byte[16];
			File debugFile;
			// A file whose name contains "debug" (any case) also gets its converted ASCII written
			// beside it, e.g. model_debug.rvm produces model_debug.debug.rvmA.
			if(file.getName().toLowerCase().contains("debug")) {
				Path p = file.toPath().getParent().resolve(FilenameUtils.getBaseName(file.getName()) + ".debug.rvmA");
				debugFile = p.toFile();
			}else debugFile = null;
			// The probe stream is opened and closed on its own, so parsing always starts from a
			// freshly opened stream at offset 0.
			try(InputStream test = new BOMInputStream(super.createInputStream(file))) {
				test.read(header);
			}

			if(RvmConverter.isBinaryHeader(header)) {
				// Buffer of 33554432 bytes (32 MiB) between the converter thread and the parser;
				// when it is full the converter blocks until the parser reads.
				int pipeSize = 33554432;
				PipedInputStream pi = new PipedInputStream(pipeSize);
				
				RvmConverter c = new RvmConverter();
				// The current watcher is captured for the converter, which reports progress
				// against file.length(); the loader's own watcher is then replaced by
				// EMPTY_WATCHER.
				BiConsumer<Long, Long> watcher = m_progressWatcher;
				// Released once the pipe is connected, or in the finally block if the conversion
				// fails first, so the caller's await cannot wait forever.
				CountDownLatch theLatch = new CountDownLatch(1);
				// the binary file is converted to ascii in a separate thread, feeding the pipe read by the parser
				Runnable conversion = () -> {
					try (PipedOutputStream po = new PipedOutputStream()) {
						try (InputStream binary = new BufferedInputStream(new BOMInputStream(super.createInputStream(file)))) {

							// The debug file is optional; with it, a TeeOutputStream writes the
							// ASCII both to the pipe and to the file.
							try(OutputStream fileDebugOutputStream = debugFile != null ? new BufferedOutputStream(new FileOutputStream(debugFile)) : null;
								OutputStream outputStream = fileDebugOutputStream != null ? new TeeOutputStream(po, fileDebugOutputStream) : po){
								// Connecting must happen before pi is handed out, because reading
								// an unconnected PipedInputStream throws; that is why the latch is
								// counted down only after this call.
								po.connect(pi);
								theLatch.countDown();
								// Closing po at the end of the try-with-resources is what lets the
								// reader of pi see end of stream.
								if(!c.convert(binary, outputStream, watcher, file.length()))
									Rvlog.logger.error("There was a problem during conversion of binary file " + file);
							}
						}
					}
					catch (Exception e) {
						Rvlog.logger.error(Rvlog.toString(e));
					}
					finally {
						theLatch.countDown();
						if(debugFile != null)Rvlog.logger.debug("sauvé un fichier ascii de debug à l'emplacement " + debugFile);
					}
				};

				// The conversion runs on its own plain Thread while the parser consumes the pipe
				// on the calling thread.
				new Thread(conversion).start();
				setProgressWatcher(EMPTY_WATCHER);

				// Waits until the converter thread has connected the pipe before returning it.
				try {
					// make sure the connexion between pi and po is realized.
					theLatch.await();
					return pi;
				} catch (InterruptedException e) {
					Rvlog.logger.error("Latch didn't work");
					Rvlog.logger.error(Rvlog.toString(e));
				}
				// Only reached when the wait was interrupted; the caller then receives null
				// instead of a stream.
				return null;
			}
			else
				return new BOMInputStream(super.createInputStream(file));
		}
		catch (Throwable e) { throw e; }
	}
	
	@Override
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException {
		// - parse line
		// - remplir les données
		
		// le 1er token est un désignateur
		String firstValue = tokenizer.sval;
		int sizeRead = firstValue.length();
		
		int million = 1000000;
		if(tokenizer.lineno()%million==0) {
			Rvlog.logger.debug("Reached line (million) "+ tokenizer.lineno()/million);
		}
		// à partir du 1er caractère, on sait où on en est dans le parsing (un indicateur est lu au fur et à mesure)
		// if "firstValue" is a word of presence, we directly set the corresponding blockType.
		// otherwise, we read it as indicator fo next relevant parsing info...
		parseFirstValue(firstValue);
		
		// then we parse according to the current block type
		switch(currBlockType) {
		// parseFirstValue has already run, so a keyword line arrives here with index 0 in its new
		// block.
		case BLOCKTYPE_MODL:
			sizeRead = parseMODL(tokenizer, sizeRead);
			break;
		case BLOCKTYPE_CNTB:
			sizeRead = parseCNTB(tokenizer, sizeRead);
			break;
		case BLOCKTYPE_CNTE:
			parseCNTE();
			break;
		case BLOCKTYPE_PRIM:
			sizeRead = parsePRIM(tokenizer, sizeRead, firstValue);
			break;			
		}
		
		// Incrementing after dispatch is what makes the keyword line index 0 and the next line
		// index 1.
		currLineIndexWithinBlock++;

		// Any tokens a parser left unread on this line are skipped here, so parsers may stop
		// early.
		return RvUtilParsing.readToEOL(tokenizer, sizeRead);
	}
	
	/**
	 * Line layout of a PRIM block as read here: 0 keyword, 1 ignored, 2 type, 3 to 5 matrix rows,
	 * 6 and 7 ignored, 8 type-specific values, then 9 and later either mesh data or the extra
	 * pyramid/cone line.
	 */
	private int parsePRIM(StreamTokenizer tokenizer, int sizeRead, String firstValue) throws IOException {
		switch (currLineIndexWithinBlock) {
		case 2:
			sizeRead = parsePrimType(tokenizer, sizeRead);	
			break;
		case 3:
			sizeRead = parseMatrix1(tokenizer,sizeRead);
			break;
		case 4:
			sizeRead = parseMatrix2(tokenizer,sizeRead);
			break;
		case 5:
			sizeRead = parseMatrix3(tokenizer,sizeRead);
			break;			
		case 6:
			break;
		case 7:
			break;
		case 8:
			sizeRead = parseSpecific(tokenizer,sizeRead);
			break;
		// Indexes 0 and 1 also end up here, while currentPrimitiveType still names the previous
		// primitive; a finished mesh or any line index other than 9 makes them no-ops.
		default:
			if(currentPrimitiveType == PRIMITIVETYPE_MESH) {
				sizeRead = caseMesh(tokenizer, sizeRead, firstValue);
			} else {
				sizeRead = caseGeneral(tokenizer, sizeRead);
			}
									
			break;
		}
		return sizeRead;
	}

	/**
	 * Index 2 carries the group name, 3 the pivot and 4 a colour key; other lines of the block are
	 * ignored.
	 */
	private int parseCNTB(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		if(currLineIndexWithinBlock == 0) {
			// unknown, always 0 ?
		}
		else if(currLineIndexWithinBlock == 2){
			// If the name turns out empty, no node is created and currObs stays the enclosing
			// node, so the colour on the next line is stored on that node.
			sizeRead = nameOfNode(tokenizer, sizeRead);
		}
		else if (currLineIndexWithinBlock == 3){
			sizeRead = pivotOfNode(tokenizer, sizeRead);
		}
		else if (currLineIndexWithinBlock == 4){
			// couleur du noeud
			int colorKey = Integer.parseInt(tokenizer.sval);
			// The colour key must be an integer, otherwise parseInt throws and the exception
			// leaves parseObjectLine.
			currColor = colorSettings != null ? colorSettings.getColor(colorKey) : null;
			currObs.dataManager().setConfigurationItem("COLOR", currColor);
		}
		return sizeRead;
	}	

	/**
	 * Acts only on the CNTE keyword line itself; a node without parent stays current.
	 */
	private void parseCNTE() {
		if (currLineIndexWithinBlock != 0)
			return;
		// Cleared so that later primitives do not pick up the closed group's colour.
		currColor = null;
		
		// fin d'un groupe => le parent redevient courant
		if(currObs.parent() != null)
			currObs = currObs.parent();
	}

	/**
	 * Fusion runs before cleanup so that pullUpOnlyChild's single-primitive test sees the list
	 * after half-spheres and polyhedra have been merged.
	 */
	private void cleanupNode(RvBaseOBS obs) {
		if(bOneSingleGroup)
			return;
		
		doFusion(obs);
		doCleanup(obs);
	}
	
	private void doFusion(RvBaseOBS obs) {
		// Polyhedron fusion is skipped when bFusionMeshes is set, because multiplePrims then fuses
		// meshes instead.
		List<RvPrimitive> primitives = RvPrimitive.fusionDemiSpheres(obs.getPrimitives(), obs.getPath(), getMessageMgr());
		if(!bFusionMeshes)
			primitives = RvPrimitive.fusionPohedron(primitives, obs.getPath(), getMessageMgr());

		obs.setPrimitives(primitives);
	}
	
	@Nullable
	private RvMessageManager getMessageMgr() {
		return getNotif().getMessages();
	}

	/**
	 * bIsTerminal is fixed to true here, so only the parent test decides and the top node is never
	 * touched. Example with SETTING_PULL_UP_ONLY_CHILD on: a childless node with one unnamed
	 * primitive under a non-root parent has it moved up and is removed; a node with three
	 * primitives is renamed by multiplePrims and kept.
	 */
	private void doCleanup(RvBaseOBS obs) {
		boolean bIsTerminal = true;
		RvBaseOBS currParent = obs.parent();
		
		if(!bIsTerminal || currParent == null) 
			return; // on ne s'intéresse pas à l'optimisation du noeud chapeau global.
		
		if(bIsTerminal && currParent != null) {
			makeNameUnset(obs);
		
			List<RvPrimitive> primitives = obs.getPrimitives();
			
			boolean bDeleteNode = false;
			if(SETTING_DELETE_EMPTY_NODES && RvUtil.isNullOrEmpty(obs.children()) && RvUtil.isNullOrEmpty(primitives)) {
				// Le noeud est vide ===> on l'efface
				bDeleteNode = true;
			} 
			
			// Steps run in this order because each may overturn the earlier decision:
			// pullUpOnlyChild can mark the node for deletion, and multiplePrims turns the flag
			// back to false whenever the node still holds primitives.
			bDeleteNode = pullUpOnlyChild(obs, currParent, bDeleteNode);
			bDeleteNode = multiplePrims(obs, bDeleteNode);
			
			if(bDeleteNode)currParent.removeChild(obs);
		}		
	}



	/**
	 * Example: a node named "=1234/56" gets the name "unset". The isEmpty test keeps charAt(0)
	 * from throwing on an empty name.
	 */
	private void makeNameUnset(RvBaseOBS obs) {

		String sName = obs.getTextAttribute(ATT_NAME);
		if(SETTING_EQUALS_PREFIX_IS_UNSET && !sName.isEmpty() && sName.charAt(0) == '=') {
			// si le nom commence par =xxx
			// alors on facilite la lecture en remplaçant par unset directement.
			obs.addTextAttribute(ATT_NAME, ATT_UNSET);
		}
	}
		
	/**
	 * Returns the incoming flag unchanged unless a primitive is moved, in which case it returns
	 * true. Nodes directly under m_nodeRoot are excluded, so top-level groups keep their own
	 * primitive.
	 */
	private boolean pullUpOnlyChild(RvBaseOBS obs, RvBaseOBS currParent, boolean bDeleteNode) {
		
		if(SETTING_PULL_UP_ONLY_CHILD 
				&& currParent != m_nodeRoot ) // on ne remonte rien dans le node root
		{
			List<RvPrimitive> primitives = obs.getPrimitives();
			boolean bIsFake = obs.dataManager().getBoolean("FAKE", false);
			
			// A node flagged FAKE qualifies whatever the size of its list, but only the first
			// primitive is moved and the node's list is then set to null.
			if(RvUtil.isNullOrEmpty(obs.children()) && primitives != null && (primitives.size() == 1 || bIsFake)) {
				// Le node n'a pas d'enfant et une seule prim ==> on remonte la prim au parent
				RvPrimitive primSingle = primitives.get(0);
				
				// RULE on PullUp only if (no name) OR IF (name == currObs name)...
				boolean bContinue = primSingle.getName().isEmpty() || primSingle.getName().equals(obs.id());
				if(!bContinue)return bDeleteNode;
				
				RvConfigurationManager mgrParent = currParent.dataManager();
				if(mgrParent == null) {
					mgrParent = new RvConfigurationManager();
					currParent.setDataManager(mgrParent);
				}
				
				List<RvPrimitive> primitivesParent = null;
				primitivesParent = currParent.getPrimitives();
				if(primitivesParent == null) {
					primitivesParent = new ArrayList<>();
					currParent.setPrimitives(primitivesParent); 
				} 
				primSingle.setOBS(currParent);
				primitivesParent.add(primSingle);
				obs.setPrimitives(null); // remove primitive from original OBS
				
				// The moved primitive keeps the vanished node's id as its name and takes over its
				// text attributes as metadata.
				primSingle.setName(obs.id());
				primSingle.metadataset.addMetadata(obs.getTextAttributes());
				
				Color currObsColor = (Color)obs.dataManager().getConfigurationItem("COLOR");
				// The child's colour replaces whatever COLOR the parent's data manager held.
				mgrParent.setConfigurationItem("COLOR", currObsColor);
				
				bDeleteNode = true;
			} 
			
		}
		
		return bDeleteNode;
	}
	
	/**
	 * Leaves the flag untouched when the node has no primitives; otherwise returns false so a node
	 * still holding primitives is never removed.
	 */
	private boolean multiplePrims(RvBaseOBS obs, boolean bDeleteNode) {
		List<RvPrimitive> primitives = obs.getPrimitives();
		if(RvUtil.isNullOrEmpty(primitives))
			return bDeleteNode;
		
		if(bFusionMeshes) {
			primitives = RvPrimIndexedMesh.fusionMeshes(primitives);
			obs.setPrimitives(primitives);
		}
		
		// Renaming is needed only when several primitives share the node, since each started with
		// the node's id as its name.
		if(primitives.size() > 1) {
 			uniqueNamePrims(obs);
		}
		
		return false;
	}
		
	private int parseMODL(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		if(currLineIndexWithinBlock == 3) {
			String id = null;
			if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
				// The rest of the line is joined with spaces into the id, and pushBack replays the
				// last token read so readToEOL in parseObjectLine still finds the line end.
				id = tokenizer.sval +RvLoaderAtt.readUntilEOL(tokenizer, " ");
				tokenizer.pushBack();
			}
			if(id != null) {
				Rvlog.logger.debug("Root MODL name: " + id);
			}
			
			// metadata au niveau de l'OBS : "UNIQUE ID"
			RvBaseOBS obsHeader = new RvBaseOBS();
			RvConfigurationManager mgrChapeau = new RvConfigurationManager();
			obsHeader.setDataManager(mgrChapeau);
			// The -1 placeholder is overwritten by processTagInfo_MODL with the line number.
			obsHeader.dataManager().setConfigurationItem("UNIQUE ID", -1);
			
			processTagInfo_MODL(obsHeader, id, tokenizer.lineno());
			if(KEEP_ROOT_HEADER_NODE) {
				m_nodeRoot.addChild(obsHeader);
			} else {
				m_nodeRoot = obsHeader;
			}
			// Whichever node is root gets the file name as id; when the header becomes root, the
			// MODL name set just above is replaced and only reaches the log.
			m_nodeRoot.setId(shortFilenameNoExtension); // GROS HACK
			currObs = obsHeader;
		}
		return sizeRead;
	}
	
	/**
	 * On parse la ligne donnant le type de primitive et créé un primitive si besoin.
	 * @param tokenizer
	 * @param sizeRead
	 * @return
	 * @throws IOException
	 */
	private int parsePrimType(StreamTokenizer tokenizer, int sizeRead) throws IOException {		
		m_nbPrim++;
		currentPrimitiveType = Integer.parseInt(tokenizer.sval);
		RvConfigurationManager mgr = currObs.dataManager();
		List<RvPrimitive> primitives = currObs.getPrimitives();
		if(primitives != null && currPrimitive != null && !currPrimitive.isValid())primitives.remove(currPrimitive);
		
		currPrimitive = createPrimitive();
		sizeRead = addChildPrim(tokenizer, sizeRead, mgr, primitives);
		
		return sizeRead;
	}
	
	/***
	 * On parse la ligne 1 de la matrice pour obtenir l'axe X de la primitive et sa translation
	 * @param tokenizer
	 * @param sizeRead
	 * @return
	 * @throws IOException
	 */
	private int parseMatrix1(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		currAxisX = new Vectors.Vector3d();
		currAxisY = new Vectors.Vector3d();
		currAxisZ = new Vectors.Vector3d();
		currTranslation = new Points.Point3d();
		currAxisX.x = Double.parseDouble(tokenizer.sval);
		sizeRead += tokenizer.sval.length();
		currAxisY.x = parseNumberDouble(tokenizer);
		sizeRead += tokenizer.sval.length();
		currAxisZ.x = parseNumberDouble(tokenizer);
		sizeRead += tokenizer.sval.length();
		currTranslation.x = parseNumberDouble(tokenizer);    
		return sizeRead;
	}
	
	/***
	 * On parse la ligne 2 de la matrice pour obtenir l'axe Y de la primitive et sa translation
	 * @param tokenizer
	 * @param sizeRead
	 * @return
	 * @throws IOException
	 */
	private int parseMatrix2(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		currAxisX.y = Double.parseDouble(tokenizer.sval);
		sizeRead += tokenizer.sval.length();
		currAxisY.y = parseNumberDouble(tokenizer);
		sizeRead += tokenizer.sval.length();
		currAxisZ.y = parseNumberDouble(tokenizer);
		sizeRead += tokenizer.sval.length();
		currTranslation.y = parseNumberDouble(tokenizer);      
		return sizeRead;
	}
	
	/***
	 * On parse la ligne 3 de la matrice pour obtenir l'axe Z de la primitive et sa translation
	 * @param tokenizer
	 * @param sizeRead
	 * @return
	 * @throws IOException
	 */
	private int parseMatrix3(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		currAxisX.z = Double.parseDouble(tokenizer.sval);
		sizeRead += tokenizer.sval.length();
		currAxisY.z = parseNumberDouble(tokenizer);
		sizeRead += tokenizer.sval.length();
		currAxisZ.z = parseNumberDouble(tokenizer);
		sizeRead += tokenizer.sval.length();
		currTranslation.z = parseNumberDouble(tokenizer);
		
		// 2 corrections de matrice :
		// 1) re-normalisation des axes
		// 2) application du motor de conversion entre le user system et le projector system sur la primitive
		double length;
		length = currAxisX.length();
		currAxisX.normalize();
		currAxisX.set(length*currAxisX.x, 
						length*currAxisX.y,
						length*currAxisX.z);
		
		length = currAxisY.length();
		currAxisY.normalize();
		currAxisY.set(length*currAxisY.x, 
						length*currAxisY.y,
						length*currAxisY.z);
		
		length = currAxisZ.length();
		currAxisZ.normalize();
		currAxisZ.set(length*currAxisZ.x, 
						length*currAxisZ.y,
						length*currAxisZ.z);
		
		// apply transformation to primitive
		if(currPrimitive != null) {
			Matrices.Mat4d mtx = RvMatrixTransformation.getTransformationMatrix(currTranslation, currAxisX, currAxisY, currAxisZ);
			// The user-to-projector motor from RvLoader is passed first and the primitive's own
			// matrix second.
			Matrices.Mat4d mtxToApply = RvMatrixTransformation.prod(new Matrices.Mat4d[]{m_mtxUserToProjMotor, mtx});
			currPrimitive.setTransformationMatrix(mtxToApply);
		}		
		return sizeRead;
	}
	
	/**
	 * On parse la ligne de contenu de primitive propre au type courant
	 * @param tokenizer
	 * @param sizeRead
	 * @return
	 * @throws IOException
	 */
	private int parseSpecific(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		if(currPrimitive == null)return sizeRead;
		switch(currentPrimitiveType) {
		case RvLoaderRVM.PRIMITIVETYPE_PYRAMID:
			return parsePyramid(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_BOX:
			return parseBox(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_RECTANGULAR_TORUS:
			return parseRectTorus(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_CIRCULAR_TORUS:
			return parseCircTorus(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_DISH:
			return parseDish(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_PORTION_SPHERE:
			return parseSpherePortion(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_GENERIC_CONE:
			return parseCone(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_CYLINDER:
			return parseCylinder(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_SPHERE:
			return parseSphere(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_CYLINDER_FIL:
			return parseCylinderFil(tokenizer, sizeRead);
		case RvLoaderRVM.PRIMITIVETYPE_MESH:
			parseMesh(tokenizer);
			return sizeRead;
		default:
			Rvlog.logger.debug("Unknown type to parse: " + currentPrimitiveType);
			return sizeRead;
		}
	}
	
	/**
	 * Parse les données de la primitive mesh en construisant petit à petit le mesh
	 * @param tokenizer
	 * @param sizeRead
	 * @param firstValue 
	 * @return
	 * @throws IOException
	 */
	private int caseMesh(StreamTokenizer tokenizer, int sizeRead, String firstValue) throws IOException {
		if (currPrimitive != null && currentPrimitiveType == RvLoaderRVM.PRIMITIVETYPE_MESH) {
			RvPrimIndexedMesh myMesh = (RvPrimIndexedMesh)currPrimitive;
			
			switch (myMesh.ioManager.io_expectedInputLineType) {
			case "CURRENT_GROUP_NB_FACES":
				currentGroupNumFaces(tokenizer, myMesh);
				break;
			case "CURRENT_FACE_NB_POINTS":
				currentFaceNumPoints(tokenizer, myMesh);
				break;
			case "CURRENT_POINT":
				sizeRead = currentPoint(tokenizer, sizeRead, myMesh);
				break;
			case "CURRENT_NORMAL":
				sizeRead = currentNormal(tokenizer, sizeRead, myMesh);
				break;
			case "":
				if(firstValue.equals("PRIM")) {
					// on est en train de lire une nouvelle primitive
				}
				break;
			}
		}
		return sizeRead;
	}
	
	/**
	 * Adds an empty face to the last group and expects its points next; io_currPointIndex restarts
	 * at 0 for the new face.
	 */
	private void currentFaceNumPoints(StreamTokenizer tokenizer, RvPrimIndexedMesh myMesh) {
		RvIndexedFace face = new RvIndexedFace();
		myMesh.indexedGroups.get(myMesh.nbGroups()-1).addFace(face);
		myMesh.ioManager.io_currFaceNbPointsTotal=Integer.parseInt(tokenizer.sval);
		myMesh.ioManager.io_currPointIndex=0;
		myMesh.ioManager.io_expectedInputLineType="CURRENT_POINT";
	}
	
	/**
	 * Example in single-group mode: a first group of 2 faces uses face indexes 0 and 1; when the
	 * next group header says 3, io_currFaceIndex moves from 1 to 2 and the total becomes 5, so the
	 * next face lands at index 2.
	 */
	private void currentGroupNumFaces(StreamTokenizer tokenizer, RvPrimIndexedMesh myMesh) {
		// si une option nous dit d'avoir un seul groupe par mesh
		if(!bOneSingleGroupPerMesh) {
			//==> on ajoute un groupe, et on compte les faces de ce groupe
			myMesh.indexedGroups.add(new RvIndexedGroup(""));
			myMesh.ioManager.io_currFaceIndex=0;
			myMesh.ioManager.io_currGroupNbFacesTotal=Integer.parseInt(tokenizer.sval);	
		} else {
			//==> on ajoute les faces au le même unique groupe
			if(myMesh.indexedGroups.size()==0) {
				//==> si premier groupe, on le créé et on compte les faces
				myMesh.indexedGroups.add(new RvIndexedGroup(""));
				myMesh.ioManager.io_currFaceIndex=0;
				myMesh.ioManager.io_currGroupNbFacesTotal=Integer.parseInt(tokenizer.sval);
			} else {
				// group existe deja => on ajoute les faces ==> on augmente le compteur
				myMesh.ioManager.io_currFaceIndex++;
				myMesh.ioManager.io_currGroupNbFacesTotal+=Integer.parseInt(tokenizer.sval);
			}
		}
		myMesh.ioManager.io_expectedInputLineType="CURRENT_FACE_NB_POINTS";
	}
	
	/**
	 * With bOptimizeMeshes the key is built from Double.toString of each value, e.g.
	 * "1.0#2.0#3.0"; the first unknown key gets index 0 because the counter starts at -1. The
	 * coordinates are kept only in that key map, not in verticesLocal, and -0.0 and 0.0 give
	 * different keys.
	 */
	private int currentPoint(StreamTokenizer tokenizer, int sizeRead, RvPrimIndexedMesh myMesh) throws IOException {
		try {
			double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length(); 
			int ind;
			if(bOptimizeMeshes) {
				ind = myMesh.ioManager.io_vertexManager.getInt(val1+"#"+val2+"#"+val3,-1);
				if(ind==-1) {
					myMesh.ioManager.io_currUniquePointLastIndex++;
					ind=myMesh.ioManager.io_currUniquePointLastIndex;
					myMesh.ioManager.io_vertexManager.setConfigurationItem(val1+"#"+val2+"#"+val3, ind);
				} 
			} else {
				myMesh.ioManager.io_currUniquePointLastIndex++;
				ind=myMesh.ioManager.io_currUniquePointLastIndex;
				myMesh.verticesLocal.add(new Points.Point3d(val1, val2, val3));
			}
			// The index is attached to the face at io_currFaceIndex in the last group, matching
			// the face created by currentFaceNumPoints.
			myMesh.indexedGroups.get(myMesh.nbGroups()-1).faces.get(myMesh.ioManager.io_currFaceIndex).addVertexIndex(ind);
			myMesh.ioManager.io_expectedInputLineType="CURRENT_NORMAL";
		} catch(NumberFormatException n){
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive mesh non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * Normals are stored as floats and normalised only in the non-optimised branch; the
	 * deduplicating branch keys on the raw values.
	 */
	private int currentNormal(StreamTokenizer tokenizer, int sizeRead, RvPrimIndexedMesh myMesh) throws IOException {
		try {
			double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length(); 
			int ind;
			if(bOptimizeMeshes) {
				ind = myMesh.ioManager.io_normalManager.getInt(val1+"#"+val2+"#"+val3,-1);
				if(ind==-1) {
					myMesh.ioManager.io_currUniqueNormalLastIndex++;
					ind=myMesh.ioManager.io_currUniqueNormalLastIndex;
					myMesh.ioManager.io_normalManager.setConfigurationItem(val1+"#"+val2+"#"+val3, ind);					
				} 
			} else {
				myMesh.ioManager.io_currUniqueNormalLastIndex++;
				ind=myMesh.ioManager.io_currUniqueNormalLastIndex;
				Vectors.Vector3f n = new Vectors.Vector3f((float)val1,(float)val2,(float)val3);
				n.normalize();
				myMesh.normalsLocal.add(n);
			}

			myMesh.indexedGroups.get(myMesh.nbGroups()-1).faces.get(myMesh.ioManager.io_currFaceIndex).addNormalIndex(ind);
			
			// The point counter advances only after a point's normal, so a face of n points
			// consumes 2n lines.
			myMesh.ioManager.io_currPointIndex++;
		} catch(NumberFormatException n){
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive mesh non conforme : "+currObs.getPath());
		}
		
		// Example for one group with one three-point face: after the third normal the point index
		// is 3 of 3, the face count is 1 of 1 and the group index is 0 with io_nbGroups 1, so the
		// last branch ends the mesh.
		if(myMesh.ioManager.io_currPointIndex<myMesh.ioManager.io_currFaceNbPointsTotal) {
			// On a encore des points a lire
			myMesh.ioManager.io_expectedInputLineType="CURRENT_POINT";
			
		} else if(myMesh.indexedGroups.get(myMesh.nbGroups()-1).faces.size() < myMesh.ioManager.io_currGroupNbFacesTotal){
			// On a encore des faces a lire dans notre group
			myMesh.ioManager.io_currFaceIndex++;
			myMesh.ioManager.io_expectedInputLineType="CURRENT_FACE_NB_POINTS";
			
		} else if (myMesh.ioManager.io_currGroupIndex < myMesh.ioManager.io_nbGroups-1) {
			// On a encore des groupes a lire
			myMesh.ioManager.io_currGroupIndex++;
			myMesh.ioManager.io_expectedInputLineType="CURRENT_GROUP_NB_FACES";
			
		} else {
			// On a donc tout lu ==> fin du mesh
			myMesh.ioManager.io_expectedInputLineType="";
		}
		return sizeRead;
	}
	
	/**
	 * Cas général (pyramide et cone)
	 * @param tokenizer
	 * @param sizeRead
	 * @return
	 * @throws IOException
	 */
	private int caseGeneral(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		if(currLineIndexWithinBlock != 9)return sizeRead;
		if(currPrimitive != null) {
			if(currentPrimitiveType == PRIMITIVETYPE_PYRAMID) {
				try {
					double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
					double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
					double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
					((RvPrimPyramid)currPrimitive).xOffset	= val1;
					((RvPrimPyramid)currPrimitive).yOffset	= val2;
					((RvPrimPyramid)currPrimitive).height   = val3;
				} catch(NumberFormatException n) {
					currPrimitive.setValid(false);
					if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive pyramide non conforme : "+currObs.getPath());
				}
			} else if(currentPrimitiveType == PRIMITIVETYPE_GENERIC_CONE) {
				try {
					double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
					double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
					double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
					double val4 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
					((RvPrimGenericCone)currPrimitive).xBottomShear	= val1;
					((RvPrimGenericCone)currPrimitive).yBottomShear	= val2;
					((RvPrimGenericCone)currPrimitive).xTopShear    = val3;
					((RvPrimGenericCone)currPrimitive).yTopShear    = val4;
				} catch(NumberFormatException n) {
					currPrimitive.setValid(false);
					if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive cône non conforme : "+currObs.getPath());
				}
			} 
		}
		return sizeRead;
	}
	
	/**
	 * Parse la première ligne du mesh
	 * @param tokenizer
	 */
	private void parseMesh(StreamTokenizer tokenizer) {
		RvPrimIndexedMesh myMesh = (RvPrimIndexedMesh)currPrimitive;
		myMesh.ioManager.io_nbGroups=Integer.parseInt(tokenizer.sval);
		myMesh.ioManager.io_currGroupIndex=0;
		myMesh.ioManager.io_expectedInputLineType="CURRENT_GROUP_NB_FACES";
	}

	/**
	 * The first value is doubled into a diameter, e.g. "0.5 3" gives diameter 1.0 and height 3.0;
	 * unlike parseCylinder no minimum is applied.
	 */
	private int parseCylinderFil(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try {
			double val1 = 2*Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			((RvPrimCylinder)currPrimitive).diameter  = val1;
			((RvPrimCylinder)currPrimitive).height    = val2;
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Primitive cylindre filaire non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * The value is doubled, so "0.25" gives diameter 0.5.
	 */
	private int parseSphere(StreamTokenizer tokenizer, int sizeRead) {
		try {
			double val1 = 2*Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			((RvPrimSphere)currPrimitive).diameter = val1;
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive sphère non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * Sizes below RvAlgoSettings.geometryEpsilon, negatives included, are raised to it; a radius
	 * of 0 gives a diameter equal to that epsilon.
	 */
	private int parseCylinder(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try {
			double val1 = 2*Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			((RvPrimCylinder)currPrimitive).diameter  = Math.max(val1, RvAlgoSettings.geometryEpsilon);
			((RvPrimCylinder)currPrimitive).height    = Math.max(val2, RvAlgoSettings.geometryEpsilon);

			if(((RvPrimCylinder)currPrimitive).diameter == 0 || ((RvPrimCylinder)currPrimitive).height == 0) {
				currPrimitive.setValid(false);
				String msg = "Ligne "+ tokenizer.lineno() + " => Primitive cylindre de rayon ou de hauteur 0 : "+currObs.getPath();
				if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", msg);
				Rvlog.logger.debug(msg);
			}
			
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive cylindre non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * The first two values are doubled: "1 0.5 4 0 0" gives bottom diameter 2, top diameter 1,
	 * height 4 and zero offsets.
	 */
	private int parseCone(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try {
			double val1 = 2*Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = 2*parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val4 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val5 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			((RvPrimGenericCone)currPrimitive).bottomDiameter	= val1;
			((RvPrimGenericCone)currPrimitive).topDiameter	= val2;
			((RvPrimGenericCone)currPrimitive).height    		= val3;
			((RvPrimGenericCone)currPrimitive).xOffset    	= val4;
			((RvPrimGenericCone)currPrimitive).yOffset    	= val5;
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive cône non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * The first value is doubled into a diameter; the second is stored as height unchanged.
	 */
	private int parseSpherePortion(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try{
			double val1 = 2*Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			((RvPrimPortionSphere)currPrimitive).diameter = val1;
			((RvPrimPortionSphere)currPrimitive).height   = val2;
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive portion sphère non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * Same pattern as the portion sphere: the first value is doubled into a diameter, the second
	 * kept as height.
	 */
	private int parseDish(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try{
		double val1 = 2*Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
		double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
		((RvPrimDish)currPrimitive).diameter = val1;
		((RvPrimDish)currPrimitive).height   = val2;
		} catch(NumberFormatException n) {
				currPrimitive.setValid(false);
				if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive dish non conforme : "+currObs.getPath());
			}
	return sizeRead;
	}
	
	/**
	 * The first value minus and plus the second give the inside and outside radii: "5 1 1.5708"
	 * gives 4 and 6 with angle 1.5708.
	 */
	private int parseCircTorus(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try {
			RvPrimCircularTorus prim = (RvPrimCircularTorus)currPrimitive;
			double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			prim.insideRadius	= val1 - val2;
			prim.outsideRadius 	= val1 + val2;
			prim.angle   		= val3;
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive tore circulaire non conforme : "+currObs.getPath());
		}
	return sizeRead;
	}
	
	/**
	 * The four values are stored as read, with no doubling.
	 */
	private int parseRectTorus(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try{
			double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val4 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			((RvPrimRectangularTorus)currPrimitive).insideRadius	= val1;
			((RvPrimRectangularTorus)currPrimitive).outsideRadius 	= val2;
			((RvPrimRectangularTorus)currPrimitive).height   		= val3;
			((RvPrimRectangularTorus)currPrimitive).angle   		= val4;
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive tore rectangulaire non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	private int parseBox(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try{
		double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
		double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
		double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
		RvPrimBox primBox = (RvPrimBox)currPrimitive;
		primBox.lengthX	= val1;
		primBox.lengthY = val2;
		primBox.lengthZ = val3;
		// This sets validity both ways, so a box not reported as one-dimensional is marked valid
		// again.
		currPrimitive.setValid(!primBox.isOneDim()); // ATTENTION : les boxes 1D sont invalidées
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive box non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	private int parsePyramid(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		try{
			double val1 = Double.parseDouble(tokenizer.sval); sizeRead += tokenizer.sval.length();
			double val2 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val3 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			double val4 = parseNumberDouble(tokenizer); sizeRead += tokenizer.sval.length();
			((RvPrimPyramid)currPrimitive).xBottom	= val1;
			((RvPrimPyramid)currPrimitive).yBottom 	= val2;
			((RvPrimPyramid)currPrimitive).xTop   	= val3;
			((RvPrimPyramid)currPrimitive).yTop   	= val4;
		} catch(NumberFormatException n) {
			currPrimitive.setValid(false);
			if(bVerbose) getNotif().addMessage("PRIMITIVE NON CONFORME", "Ligne "+ tokenizer.lineno() + " => Primitive pyramide non conforme : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * Only built primitives are counted and attached; skipped ones only raise m_nbPrimNonInstance.
	 */
	private int addChildPrim(StreamTokenizer tokenizer, int sizeRead, RvConfigurationManager mgr,	List<RvPrimitive> primitives) throws IOException{
		if(currPrimitive != null) {
			nbPrimPerType[currentPrimitiveType]++;
			nbPrimPerType[0]++;
			// The type line's number becomes the primitive's uid, later the sort key in
			// convertPrimsToItems and the forced item id.
			currPrimitive.uid = tokenizer.lineno();

			// limite du nombre de primitives importées atteinte => on arrête le chargement
			if(nbMaxPrimToImportAllowed > 0) {
				// Example with a limit of 100: the 100th built primitive consumes the rest of its
				// line and sets bAbortLoad, which RvLoader reads.
				if(nbPrimPerType[0] >= nbMaxPrimToImportAllowed) {
					while (tokenizer.nextToken() != StreamTokenizer.TT_EOL) {sizeRead += tokenizer.sval.length();}
					bAbortLoad=true;
				}
			}
			
			
			currPrimitive.metadataset.addMetadata("PRIMITIVE TYPE", currentPrimitiveType);
			// The node colour is copied onto the primitive now, because pullUpOnlyChild may later
			// move the primitive to another node.
			Color currObsColor = currObs.dataManager()!=null ? (Color)(currObs.dataManager().getConfigurationItem("COLOR")) : null;
			if (currObsColor != null)
				currPrimitive.metadataset.addMetadata("COLOR", currObsColor);
			if (primitives == null) {
				primitives = new ArrayList<>();
				currObs.setPrimitives(primitives);
			}
			// Every primitive starts with its node's id as name; pullUpOnlyChild and
			// uniqueNamePrims rely on this.
			currPrimitive.setName(currObs.id());
			primitives.add(currPrimitive);
			
			// Specific mesh stuff
			if(currPrimitive instanceof RvPrimIndexedMesh) {
				// Mesh index maps are created per primitive so deduplication never spans two
				// meshes, and both counters start at -1 so the first index is 0.
				if(bOptimizeMeshes) {
					((RvPrimIndexedMesh)currPrimitive).ioManager.io_vertexManager= new RvConfigurationManager();
					((RvPrimIndexedMesh)currPrimitive).ioManager.io_normalManager= new RvConfigurationManager();
				} else {
					((RvPrimIndexedMesh)currPrimitive).ioManager.io_vertexManager=null;
					((RvPrimIndexedMesh)currPrimitive).ioManager.io_normalManager=null;
				}
				((RvPrimIndexedMesh)currPrimitive).ioManager.io_currUniquePointLastIndex=-1;
				((RvPrimIndexedMesh)currPrimitive).ioManager.io_currUniqueNormalLastIndex=-1;
			}
		} else {
			m_nbPrimNonInstance++;
			String nameType="non connue";
			// The same "non connue" text is used whether the type was unknown, filtered out or
			// outside the range.
			if(bVerbose)getNotif().addMessage("OBJETS NON RECONNUS", "Primitive (type "+currentPrimitiveType+") "+nameType+" : "+currObs.getPath());
		}
		return sizeRead;
	}
	
	/**
	 * Création primitif en fonction du type courant
	 * + Création IndexManager et mapping pour mesh V/N 
	 * @return
	 */
	private RvPrimitive createPrimitive() {
		// Both filters must pass; after that an unknown type logs an error and, like a filtered
		// one, yields null.
		if(shouldImportType(currentPrimitiveType) && (m_rngPrims.contains(m_nbPrim))) {
			RvMessageManager msg = getMessageMgr();
			switch(currentPrimitiveType) {
			case RvLoaderRVM.PRIMITIVETYPE_PYRAMID:
				return new RvPrimPyramid(msg);
			case RvLoaderRVM.PRIMITIVETYPE_BOX:
				return new RvPrimBox(msg);
			case RvLoaderRVM.PRIMITIVETYPE_RECTANGULAR_TORUS:
				return new RvPrimRectangularTorus(msg);
			case RvLoaderRVM.PRIMITIVETYPE_CIRCULAR_TORUS:
				return new RvPrimCircularTorus(msg);
			case RvLoaderRVM.PRIMITIVETYPE_DISH:
				return new RvPrimDish(msg);
			case RvLoaderRVM.PRIMITIVETYPE_PORTION_SPHERE:
				return new RvPrimPortionSphere(msg);
			case RvLoaderRVM.PRIMITIVETYPE_GENERIC_CONE:
				return new RvPrimGenericCone(msg);
			case RvLoaderRVM.PRIMITIVETYPE_CYLINDER:
				return new RvPrimCylinder(msg);
			case RvLoaderRVM.PRIMITIVETYPE_SPHERE:
				return new RvPrimSphere(msg);
			case RvLoaderRVM.PRIMITIVETYPE_CYLINDER_FIL:
				return new RvPrimCylinder(msg);
			case RvLoaderRVM.PRIMITIVETYPE_MESH:
				RvPrimIndexedMesh prim = new RvPrimIndexedMesh(msg);
				// Each mesh gets its own I/O state, which addChildPrim then fills with maps and
				// counters.
				prim.ioManager = new RvPrimIndexedMeshRvmIoManager();
				return prim;
			}
			Rvlog.logger.error("Parsing unknown primitive type: "+currentPrimitiveType);
			return null;
		}
		return null;
	}
	
	/**
	 * Return true if the primitive type should be imported
	 * @param currentPrimitiveType
	 * @return
	 */
	private boolean shouldImportType(int currentPrimitiveType) {
		// A null list imports everything; otherwise only listed types pass.
		if(primitiveTypesToImport != null && !primitiveTypesToImport.contains(currentPrimitiveType))
			return false;
		
		return true;
	}
	
	/**
	 * Post process that create items for each primitive
	 * @param nodeObs
	 * @param executor 
	 */
	public CompletableFuture<Boolean> postProcess(RvBaseOBS nodeObs, ExecutorService executor){
		// Sized for one future per child plus this node's own.
		List<CompletableFuture<Boolean>> aFutures = new ArrayList<>(nodeObs.children()==null?1:nodeObs.children().size()+1);
		if (nodeObs.children() != null) {
			// Iterates over a copy because cleanup tasks may remove children from this node's list
			// while the loop runs.
			for (RvBaseOBS node : new ArrayList<>(nodeObs.children())) {
				aFutures.add(postProcess(node, executor));
			}
		}
		
		CompletableFuture<Boolean> thisResult = CompletableFuture.supplyAsync(()->{
				cleanupNode(nodeObs); // 1 primitive => remonté au parent 
				convertPrimsToItems(nodeObs);
			
			return true;
		}, executor);
		aFutures.add(thisResult);		
		
		return RvUtil.reduce(aFutures);
	}

	/**
	 * Converts the valid primitives of one node into items, replaces the node's primitives with
	 * those items and empties the primitive list.
	 */
	private void convertPrimsToItems(RvBaseOBS nodeParent) {
		List<RvPrimitive> vPrimitives = nodeParent.getPrimitives();
		m_iGroupsProcessed.incrementAndGet();
		if (vPrimitives==null) {
			return;
		}
		
		// Primitives moved up from children are appended after the parent's own, so sorting by uid
		// (the type line number) restores file order.
		ArrayList<RvDEItem> items = new ArrayList<RvDEItem>();
		// sorting primitives by unique id means we are sorted by original line order in parsed RVM
        Collections.sort(vPrimitives, new Comparator<RvPrimitive>() {
            @Override
            public int compare(RvPrimitive x, RvPrimitive y) {
                return (x.uid > y.uid) ? 1 : (x.uid == y.uid ? 0 : -1);
            }
        });
        
		for(RvPrimitive prim : vPrimitives){
			if(prim.isValid()){
				RvDEItem item = createItemFromPrimitive(prim, appState, project, nodeParent.getPath(), null, checkIfMeshIsExtrudedPolygon, getNotif());
				// A null item, from createDEItem or from an exception inside
				// createItemFromPrimitive, is logged and skipped.
				if(item==null) {
					Rvlog.logger.error("Could not create item from primitive!");
					continue;
				}
				
				item.setIdForced_DUM(prim.uid);
				items.add(item); // we ensure the items are sorted by primitive order in the RVM file
			} else {
				Rvlog.logger.error("Invalid primitive: " + prim.getClass().getSimpleName());
			}
		}
		// The primitives are detached and the list cleared once items exist, so each node holds
		// either primitives or items after this step.
		nodeParent.setItems(items);
		nodeParent.setPrimitives(null);
		vPrimitives.clear();
	}
	
	/**
	 * Rename primitives that are unique to the obs where they are within.
	 * @param obs
	 */
	private static void uniqueNamePrims(RvBaseOBS obs) {
		
		try {
			List<RvPrimitive> primitives = obs.getPrimitives();
		
			String defaultPrefix = obs.id();
			int prefixLength = defaultPrefix.length();
			ArrayList<RvPrimitive> primitivesWithObsPrefix = new ArrayList<>(); // all primitives within the obs that begin with the obs name
			ArrayList<RvPrimitive> primitivesWithoutSuffix = new ArrayList<>(); // primitives from the former list that aren't (yet) suffixed by an integer
			ArrayList<Integer> alreadyUsedSuffixes = new ArrayList<>(); // list of already used suffixes
			for(RvPrimitive primitive : primitives){
				if(primitive.getName().startsWith(defaultPrefix)){

					primitivesWithObsPrefix.add(primitive);
					// extract all after the prefix from the name: an int suffix, or nothing usable
					String suffix = primitive.getName().substring(prefixLength).trim(); // assume there's a space between prefix and suffix...
					int ctr = Integer.MIN_VALUE;
					try{
						ctr = Integer.parseInt(suffix);
					}
					catch(Exception e){
						ctr = Integer.MIN_VALUE;
					}
					
					if(ctr != Integer.MIN_VALUE){
						alreadyUsedSuffixes.add(ctr);
					}
					else
						primitivesWithoutSuffix.add(primitive);
				}
			}
			
			// Gaps are searched from 1 upward, skipping used values, until one number exists per
			// unsuffixed primitive.
			Collections.sort(alreadyUsedSuffixes);
			if(primitivesWithoutSuffix.size() > 0){
				int[] availableSuffixes = new int[primitivesWithoutSuffix.size()];  // init the array of available suffixes according to the number of primitives unsuffixed
				
				if(alreadyUsedSuffixes.size() == 0){
					// If there is no already used suffix then the available suffixes go from [1, n]
					for(int k = 0; k < availableSuffixes.length; k++){
						availableSuffixes[k] = k + 1;
					}
				}
				else{
					// otherwise find available (aka gaps between used suffixes) suffixes
					boolean bDone = false;
					int ctr = 0;
					
					int currSuffix = 1;
					while(!bDone){
						boolean bFoundSuffixOk = false;
						
						while(!bFoundSuffixOk){
							 if(alreadyUsedSuffixes.contains(currSuffix)){
								 currSuffix++;
							 }
							 else 
								 bFoundSuffixOk = true;
						}
						
						availableSuffixes[ctr] = currSuffix;
						
						if(ctr == availableSuffixes.length - 1)
							bDone = true;
						
						ctr++;
						currSuffix++;
					}
				}
				
				for(int k = 0; k < primitivesWithoutSuffix.size(); k++){
					RvPrimitive primitive =  primitivesWithoutSuffix.get(k);
					// A single unsuffixed primitive keeps its name. The conditional binds as flag
					// ? type : (name + suffix), so with s_bEnableTypeNaming set each renamed
					// primitive takes its type string with no number.
					if(primitivesWithoutSuffix.size() > 1){
						// attempt to remove name duplicates.
						primitive.setName(s_bEnableTypeNaming ? primitive.type : primitive.getName() + " " + availableSuffixes[k]);
					}
				}
			}
		}
		catch(Exception e){
			// Any exception, for example from a null primitive list, is logged and leaves the
			// names as they were.
			Rvlog.logger.error("Couldn't optimize primitive names for level "+ obs.getPath());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}


	
		
	/**
	 * The pivot values are neither stored nor stepped over here; readToEOL in parseObjectLine
	 * skips the rest of the line.
	 */
	private int pivotOfNode(StreamTokenizer tokenizer, int sizeRead) {
		currObs.dataManager();
		
		// pivot X, Y, Z : non conservés
		sizeRead += tokenizer.sval.length();
		sizeRead += tokenizer.sval.length();
		sizeRead += tokenizer.sval.length();
		return sizeRead;
	}

	/**
	 * The raw joined name is kept as the node's raw name, while the id goes through postNameNode
	 * first.
	 */
	private int nameOfNode(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		StringBuilder sName = new StringBuilder();
		sizeRead = readWholeName(tokenizer, sName, sizeRead);
		
		String sFullname = sName.toString();
		
		String sID = sName.toString();
		if(sID.isEmpty())
			return sizeRead;
		
		sID = postNameNode(sID);
		
		// currObs moves to the new child, so the following PRIM blocks attach to it until its
		// CNTE.
		currObs = processTagInfoCNTB(currObs, sID, sFullname, tokenizer.lineno(), bOneSingleGroup);
		return sizeRead;
	}

	/**
	 * The steps run in this fixed order, each only when its static flag is set; by default only
	 * the " of " trim applies.
	 */
	public static String postNameNode(String sFullname) {

		if(s_bEnableNameSplitOf) {
			// ;; car quand cest un instance, frequent que ca soit écrit xxx of Projector/xxx
			sFullname = RvUtilText.trimAfterFirst(sFullname, " of ");
		}
		
		if(s_bEnableStripLeadingSlash) {
			// ;; on va enlever les /xxx en début de Noeud
			sFullname = RvUtilText.stripStart(sFullname, RvConfiguration.DELIM_PATH_CHAR);
		}
 		if(s_bEnableNameSplitPath) {
 			sFullname = RvUtilText.trimBeforeLast(sFullname, RvConfiguration.DELIM_PATH_CHAR);
 		}
		return sFullname;
	}

	/**
	 * Word tokens are joined with single spaces, so "A  B" becomes "A B"; other tokens count
	 * towards sizeRead but are not appended. The end token is pushed back for readToEOL.
	 */
	private int readWholeName(StreamTokenizer tokenizer, StringBuilder sName, int sizeRead) throws IOException {
		// on vérifie le 1er token
		if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
			sName.append(tokenizer.sval);
		}
		
		// puis tous les autres
		boolean bDoneWithLine = false;
		while(!bDoneWithLine) {
			int nextToken = tokenizer.nextToken();
			if(nextToken != StreamTokenizer.TT_EOL && nextToken != StreamTokenizer.TT_EOF) {
				// on continue de lire le nom (avec des espaces intercalés)
				sizeRead += tokenizer.sval.length();
				
				if (tokenizer.ttype == StreamTokenizer.TT_WORD) {
					if(sName.length() != 0)
						sName.append(" ");
					sName.append(tokenizer.sval);
				}
			} else {
				// on avait atteint la fin de la ligne => on a fini de lire le nom
				bDoneWithLine = true;
				tokenizer.pushBack();
			}
		}
		return sizeRead;
	}



	/**
	 * Any other first token leaves block and index unchanged, so the line counts as the next line
	 * of the current block.
	 */
	private void parseFirstValue(String firstValue) {
		// un mot-clé en début de ligne ouvre un nouveau bloc
		switch (firstValue) {
		case "MODL":
			currBlockType = BLOCKTYPE_MODL;
			currLineIndexWithinBlock = 0;
			break;
		case "CNTB":
			currBlockType = BLOCKTYPE_CNTB;
			currLineIndexWithinBlock = 0;
			break;
		case "CNTE":
			currBlockType = BLOCKTYPE_CNTE;
			currLineIndexWithinBlock = 0;
			break;
		case "PRIM":
			currBlockType = BLOCKTYPE_PRIM;
			currLineIndexWithinBlock = 0;
			break;
		}
	}
	
	
	/**
	 * Strips every leading slash, e.g. "//SITE" becomes "SITE"; a null id stays null. Creates a
	 * data manager if missing before storing the line number as UNIQUE ID.
	 */
	public static void processTagInfo_MODL(RvBaseOBS currObs, String id, int lineno) {
		
		String idToConsider = id;
		while(idToConsider != null && idToConsider.startsWith("/")) {
			idToConsider = idToConsider.substring(1);
		}
		
		if(currObs.dataManager() == null)
			currObs.setDataManager(new RvConfigurationManager());
		
		currObs.setId(idToConsider);
		currObs.dataManager().setConfigurationItem("UNIQUE ID", lineno);
	}


	/**
	 * Pour le parsing d'un groupe, d'abord on ajoute un noeud enfant, on préfixe par le parent
	 * @param currObs
	 * @param sID
	 * @param fullname
	 * @param lineno
	 * @param bOneSingleGroup
	 * @return : l'observable ainsi créé
	 */
	public static RvBaseOBS processTagInfoCNTB(RvBaseOBS currObs, String sID, String fullname, int lineno, boolean bOneSingleGroup) {

		RvBaseOBS obsToConsider= currObs;
		if(!bOneSingleGroup) {
			RvBaseOBS newChild = new RvBaseOBS();
			RvConfigurationManager mgr = new RvConfigurationManager();
			newChild.setDataManager(mgr);
			newChild.dataManager().setConfigurationItem("UNIQUE ID", lineno);
			if(currObs == null)Rvlog.logger.error("line "+lineno+" : "+"currObs is null and shouldn't be!");
			currObs.addChild((newChild));
			obsToConsider = newChild;
		} 
		
		obsToConsider.setId(sID);
		// With relativising on, a parent "ZONE" and a child named "ZONE/PIPE-1" leave the child as
		// "PIPE-1"; a FAKE child copies the parent's id instead.
		if(obsToConsider.parent() != null){
			// RULE on relativise le nom du noeud par rapport à son parent
			boolean bIsFake = obsToConsider.dataManager().getBoolean("FAKE", false);
			
			if(s_bEnableNameRelativize) {
				if(bIsFake){
					// faux dossier : on prend le nom du parent
					obsToConsider.setId(obsToConsider.parent().id());
				} else {
					// on enlève le préfixe "parent/" au début du nom du noeud ==> permet de simplifier la liste de noeuds
					String parentIdWithSlash = obsToConsider.parent().id() + "/"; 
					if(obsToConsider.id().startsWith(parentIdWithSlash)){
						String shortId = obsToConsider.id().substring(parentIdWithSlash.length()); 
						obsToConsider.setId(shortId);
					}
				}
			}
		}
		obsToConsider.setRawName(fullname);
		return obsToConsider;		
	}
	
	/**
	 * Prints the tree to standard output, two spaces per depth level; primitives are listed only
	 * for nodes that have a data manager.
	 */
	public static void parseOBS(RvBaseOBS obs, int depth) {
		String depthStr="";
		for(int i=0;i<depth;i++) {
			depthStr += "  ";
		}
		System.out.println(depthStr + obs.id());
		
		RvConfigurationManager mgr = obs.dataManager();
		if(mgr != null) {
			List<RvPrimitive> primitives = obs.getPrimitives();
			if(primitives != null) {
				for(RvPrimitive primitive : primitives) {
					System.out.println(depthStr + "  primitive: " + primitive.type + " (name: " + primitive.getName() + ")");
				}
			}
		}
		if(obs.children() != null) {
			for(RvBaseOBS child : obs.children()){
				parseOBS(child, depth+1);
			}
		}
	}

	
	/**
	 * Builds one item through the primitive's own createDEItem, applies the COLOR metadata as
	 * override colour and then names and dates it. If an exception comes after the item exists,
	 * for example in setOverrideColor, it is only logged and the item is still named and returned.
	 */
	private static RvDEItem createItemFromPrimitive(RvPrimitive primitive, 
			RvAppState appState, RvProject project,
			String path, 
			int[] nbItemsCreated,
			boolean checkIfMeshIsExtrudedPolygon,
			@NotNull IRvNotification notif){
		
		long timeStart = System.currentTimeMillis();
		RvDEItem anItem = null;
		try{
			anItem = primitive.createDEItem(true, appState, project, true, checkIfMeshIsExtrudedPolygon);
			if(anItem == null)
				return null;
			
			Color primitiveColor = primitive.metadataset != null ? (Color)(primitive.metadataset.getMetadata("COLOR")) : null;
			if(primitiveColor != null) {
				anItem.setOverrideColor(primitiveColor, false, false); // bViewLocked=false, bLoggingOFF=false 
			}
		}
		catch(Exception e){
			String path2 = path +"/"+ primitive.getName();
			Rvlog.logger.error("Error trying to create DEItem from primitive " + primitive.getName() + " (type = " + primitive.type + ") : path = " + path + "/" + primitive.getName() + " (started at line " + primitive.uid + ")");
		}
		double timeAllowedForOneItemInSeconds = 10d;
		Rvlog.getTimeSpan_seconds(timeStart);
		if(anItem != null){	
			anItem.name(primitive.getName(), /*bLoggingOFF=*/false);
			
			// On nettoie la date de création
			Date now = new Date();
			anItem.setDateCreation(now);
			anItem.setDateLastModified_DUM(now);
			anItem.setDrawnOnPovView(false, false);
			
			// Counters are optional; convertPrimsToItems passes null. Slot 0 is the total and the
			// PRIMITIVE TYPE metadata indexes the per-type slot.
			if(nbItemsCreated != null){
				nbItemsCreated[0]++;
				int type = (int) primitive.metadataset.getMetadata("PRIMITIVE TYPE");
				nbItemsCreated[type]++;
			}
		}

		return anItem;
	}
	
	
	/**
	 * Returns false for every file.
	 */
	public static boolean        hasInternalCS(File fileRVM)  {
		return false;
	}
}
