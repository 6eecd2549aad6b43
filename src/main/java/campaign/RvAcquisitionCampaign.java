/*
 * Represents one acquisition campaign of a project. It reads the campaign's settings from an XML
 * index file, writes them back in the same layout, and owns the spatial index over its point
 * cloud. The constructor calls load first so the acquisition key is set, then creates an octree
 * helper if the root folder is recognised as an octree folder, then starts the heavy octree load
 * on a background thread. isReady, isLoading, initProgress and whenReady all read the single
 * future of that load, so callers can either poll it or chain work after it.
 */
package campaign;

import app.RvNode;
import app.appstate.RvAppState;
import app.project.RvProject;

import io.xml.RvXmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import octree.RvPointCloudOctree;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import rv3D.Nullable;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvAcquisitionCampaign  {
	
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}
	
	/**
	 * Set only by load and passed to the octree helper, so it must be read before
	 * instantiateSpatialIndex runs.
	 */
	private String m_acquisitionKey;
	private String m_acquisitionFileShortNameXYZ; 
	
	private RvProject m_project;
	public  RvProject getRelatedProject() {
		return m_project;
	}
	
	/**
	 * Stays null when the root folder is not an octree folder, so every accessor below checks for
	 * null first.
	 */
	private RvSpatialIndexingHelper 	m_spatialIndexingHelper = null;
	public RvSpatialIndexingHelper		spatialIndexingHelper() {
		return m_spatialIndexingHelper;
	}
	
	private RvBoundingBox m_acquisitionBB = new RvBoundingBox();

	private boolean m_bCompress = true;
	
	private RvAcquisitionCampaignRenderer m_renderer = new RvAcquisitionCampaignRenderer();
	
	// spatial index data
	private String m_spatialIndexCellPrefix = "cell";
	/**
	 * The default is 1, but load sets it to 0 when the element is absent.
	 */
	private int m_spatialIndexCellSize = 1;					// width of one cell
	private String m_spatialIndexCellFormat = ".cub";
	private Path m_spatialIndexRootDirectory;				// base directory (acquisition folder).
	
	/**
	 * Completes normally even when loading throws, because exceptionally swallows the error, so
	 * being done does not mean the load succeeded.
	 */
	private final CompletableFuture<Void> m_initProcess;
	/**
	 * Written by the progress handler on the loading thread and read by initProgress.
	 */
	private float m_initProgress;
	public float initProgress() {
		// Reports 1 as soon as the future is done, even if the last reported percent was lower or
		// the load failed.
		if(isReady())
			return 1.f;
		
		return m_initProgress;
	}
	
	public  RvAcquisitionCampaignRenderer renderer() { return m_renderer; }

	public 		String 			acquisitionKey() { return m_acquisitionKey; }
	public		RvBoundingBox 	acquisitionBB()  { return m_acquisitionBB; }
	
	public boolean isVisitingModeAvailable() {
		if(spatialIndexingHelper()==null) return false;
		return spatialIndexingHelper().isVisitingModeAvailable();
	}
	
	@Nullable
	public RvPointCloudOctree getOctree() {
		if(spatialIndexingHelper()==null) return null;
		return spatialIndexingHelper().getOctree();
	}
	
	
	public RvAcquisitionCampaign(RvProject project,Path acquisitionIndexfilename,Path spatialIndexRootDirectory) {
		
		m_project = project;
		
		m_spatialIndexRootDirectory = spatialIndexRootDirectory;
		
		if(m_spatialIndexRootDirectory==null)
		{
			Rvlog.logger.warn("[SIOC] : acquisition campaign created with a null folder.");
			Rvlog.logger.warn(Rvlog.toString(new Throwable("see stack :")));
		}
		
		// Must run before instantiateSpatialIndex, which passes the key that load reads.
		if (acquisitionIndexfilename!=null) 
			this.load(acquisitionIndexfilename);

		RvAppState appState = RvAppState.getCurrent();
		Consumer<Float> progressHandler;
		// Stores the reported percent and asks for a 3D view refresh. Without a current app state,
		// loadHeavy receives a null handler.
		if(appState != null) progressHandler = 
				(percent -> { m_initProgress = percent; 
				appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null); });
		else progressHandler = null;
		
		// Runs synchronously on the constructing thread. Only loadHeavy is deferred to the future
		// below.
		instantiateSpatialIndex();
		
		// runAsync uses the common pool and discards the boolean result. exceptionally logs the
		// error and completes with null, so chains from whenReady still run.
		m_initProcess = CompletableFuture
				.runAsync(() -> loadSpatialIndex(progressHandler))
				.exceptionally(e -> {
					Rvlog.logger.error("[SIOC] Problem while initializing octree");
					Rvlog.logger.error(Rvlog.toString(e));
					return null; });
	}
	
	public boolean isReady() 
	{
		return m_initProcess.isDone(); 
	}
	
	public boolean isLoading() 
	{
		return m_initProcess.isDone()==false; 
	}
	
	public void clear() {
		
		if(spatialIndexingHelper()==null) return;
		// Only frees buffered data. The helper and the future are kept.
		spatialIndexingHelper().cleanBufferedData();
	}

	private boolean instantiateSpatialIndex() 	{

		// Only an octree folder yields a helper. In any other case the field stays null and later
		// calls see no octree.
		if (RvPointCloudOctree.isOctreeFolder(m_spatialIndexRootDirectory))
		{
			Rvlog.logger.info("[SIOC] found an Octree in " + m_spatialIndexRootDirectory +" : starting instantiate it.");
			m_spatialIndexingHelper = new RvOctreeSpatialIndexingHelper(
					m_project,
					m_spatialIndexRootDirectory, 
					m_acquisitionKey, 
					".oc",
					false);
		}
		else
		{
			Rvlog.logger.warn("[SIOC] The Octree was not found in : "+m_spatialIndexRootDirectory + 
					". We'll have issues later");
		}

		if (spatialIndexingHelper() != null) return true;
		else return false;
	}
	
	private boolean loadSpatialIndex(Consumer<Float> progressHandler)
	{
		// Reached when no octree folder was found. The future then still completes normally.
		if(m_spatialIndexingHelper == null) {
			Rvlog.logger.error("[SIOC] Tried to load octree before instantiating it!");
			return false;
		}
		
		// this is the TIME CONSUMING part.
		m_spatialIndexingHelper.loadHeavy(progressHandler);
		
		Rvlog.logger.info("[SIOC] Octree was created ("+ m_spatialIndexRootDirectory +"). assigning it.");
		
		if (spatialIndexingHelper() != null) return true;
		else return false;
	}
	
	/**
	 * On a parse or I/O error the error is logged and every field keeps its previous value.
	 */
	public void load(Path filename) {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
		Document dom = null;
		File fileroothPath = filename.toFile();
		try {
			
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder ();
			// Use DOM implementation to parse the XML file
			dom = db.parse (fileroothPath);
		
		} catch (ParserConfigurationException  | SAXException | IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		
		if(dom==null) return;

		// Get the root element
		dom.getDocumentElement().normalize();
		Element docEle = dom.getDocumentElement();

		// elements
		String str;
		
		str = RvXmlHelper.getTextValue(docEle, "key");
		// A missing element overwrites the default. For example, with no spatialIndexCellPrefix
		// tag, "cell" becomes "".
		if (str != null) m_acquisitionKey = str.trim();
		else m_acquisitionKey = "";

		str = RvXmlHelper.getTextValue(docEle, "fileXYZ");
		if (str != null) m_acquisitionFileShortNameXYZ = str.trim();
		else m_acquisitionFileShortNameXYZ = "";

		str = RvXmlHelper.getTextValue(docEle, "spatialIndexCellPrefix");
		if (str != null) m_spatialIndexCellPrefix = str.trim();
		else m_spatialIndexCellPrefix = "";
			//cub cell size
		str = RvXmlHelper.getTextValue(docEle, "spatialIndexCellSize");
		// Non-numeric text throws NumberFormatException, which propagates out of load and out of
		// the constructor.
		if (str != null) m_spatialIndexCellSize = Integer.parseInt(str.trim());
		else m_spatialIndexCellSize = 0;


			//cub file format
		str = RvXmlHelper.getTextValue(docEle, "spatialIndexCellFormat");
		// Unlike the other values, the format text is not trimmed.
		if (str != null) m_spatialIndexCellFormat = str;
		else m_spatialIndexCellFormat = ".cub";
		
		str = RvXmlHelper.getTextValue(docEle, "compressed");
		// The else binds to the inner if. "1" gives true, any other present text gives false, and
		// an absent element keeps the current value.
		if (str != null)
			if (str.equals("1")) 	m_bCompress = true; 
		else 
			m_bCompress = false;

		///bounding box
		m_acquisitionBB = new RvBoundingBox();

		str = RvXmlHelper.getTextValue(docEle, "BBmin");
		if (str != null) {
			// File order is x y z, stored as (-x, z, y). For example, "1 2 3" adds the point (-1,
			// 3, 2). Fewer than three tokens, or repeated spaces, make the parse throw.
			String[] tmpSplit= str.trim().split(" ");
			m_acquisitionBB.add(-Float.parseFloat(tmpSplit[0].trim()),Float.parseFloat(tmpSplit[2].trim()),Float.parseFloat(tmpSplit[1].trim()));
		}

		str = RvXmlHelper.getTextValue(docEle, "BBmax");
		if (str != null) {
			String[] tmpSplit= str.trim().split(" ");
			// Each corner is added to the box, so the box ends up spanning both points.
			m_acquisitionBB.add(-Float.parseFloat(tmpSplit[0].trim()),Float.parseFloat(tmpSplit[2].trim()),Float.parseFloat(tmpSplit[1].trim()));
		}
		
	}
	
	
	/**
	 * Builds a fresh DOM and overwrites fileoutName. Errors are logged, not thrown.
	 */
	public void writeXML(String fileoutName) {

    	try {
		
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	 
			// root elements
			Document doc = docBuilder.newDocument();
			Element xml_AcquisitionCampaign = doc.createElement("AcquisitionCampaign");
			doc.appendChild(xml_AcquisitionCampaign);
		 
			Element xml_el = doc.createElement("key");
			// A null key is written as empty text, but a null fileXYZ would be written as the text
			// "null" by String.valueOf.
			String str = m_acquisitionKey; if(str==null) str=""; 
			xml_el.appendChild(doc.createTextNode(String.valueOf(str)));
			xml_AcquisitionCampaign.appendChild(xml_el);
			
			xml_el = doc.createElement("fileXYZ");
			xml_el.appendChild(doc.createTextNode(String.valueOf( m_acquisitionFileShortNameXYZ)));
			xml_AcquisitionCampaign.appendChild(xml_el);
	 

			xml_el = doc.createElement("spatialIndexCellPrefix");
			xml_el.appendChild(doc.createTextNode(String.valueOf(m_spatialIndexCellPrefix)));
			xml_AcquisitionCampaign.appendChild(xml_el);
			
			xml_el = doc.createElement("spatialIndexCellSize");
			xml_el.appendChild(doc.createTextNode(String.valueOf(m_spatialIndexCellSize)));
			xml_AcquisitionCampaign.appendChild(xml_el);
			
			xml_el = doc.createElement("spatialIndexCellFormat");
			xml_el.appendChild(doc.createTextNode(String.valueOf(m_spatialIndexCellFormat)));
			xml_AcquisitionCampaign.appendChild(xml_el);
		 

			xml_el = doc.createElement("compressed");
			int val = 0; 
			if(m_bCompress) val=1;
			xml_el.appendChild(doc.createTextNode(String.valueOf(val)));
			xml_AcquisitionCampaign.appendChild(xml_el);
		
			BBmin:{
				xml_el = doc.createElement("BBmin");
				// Inverse of the mapping in load. The internal point (-1, 3, 2) is written as "1 2
				// 3", so a write followed by a load round-trips.
				str = "" + -m_acquisitionBB.min().x + " " + m_acquisitionBB.min().z + " " + m_acquisitionBB.min().y;
				xml_el.appendChild(doc.createTextNode(String.valueOf(str)));
				xml_AcquisitionCampaign.appendChild(xml_el);
			}
			
			BBmax:{
				xml_el = doc.createElement("BBmax");
				str = "" + -m_acquisitionBB.max().x + " " + m_acquisitionBB.max().z + " " + m_acquisitionBB.max().y;
				xml_el.appendChild(doc.createTextNode(String.valueOf(str)));
				xml_AcquisitionCampaign.appendChild(xml_el);
			}
		
			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The Apache xslt property sets the indent width used when INDENT is yes.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
			DOMSource source = new DOMSource(doc);
			
			File fileout = new File(fileoutName);
			StreamResult result = new StreamResult(fileout);
			transformer.transform(source, result);
	 
    	  } catch (ParserConfigurationException pce) {
    		  Rvlog.logger.error(Rvlog.toString(pce));
    	  } catch (TransformerException tfe) {
    		  Rvlog.logger.error(Rvlog.toString(tfe));
    	  }
    }

	
	public <T> CompletableFuture<T> whenReady(Function<RvAcquisitionCampaign, T> todo) {
        
		if(isReady()) return CompletableFuture.supplyAsync(() -> this).thenApply(todo);
		else return m_initProcess.thenApply(nothing -> this).thenApply(todo);
    }
	
	public boolean hasOctree() {
		// Can be true with no helper yet, because it also accepts a root folder that only looks
		// like an octree folder.
		return (
				spatialIndexingHelper() instanceof RvOctreeSpatialIndexingHelper || 
				RvPointCloudOctree.isOctreeFolder(m_spatialIndexRootDirectory));
	}
	
	public RvOctreeSerializer<RvPointCloudOctree> getSerializer() {
		
		RvSpatialIndexingHelper helper = spatialIndexingHelper();
		
		// Only the octree helper has a serializer. For any other helper, or none, the method
		// returns null.
		if(helper instanceof RvOctreeSpatialIndexingHelper s) {
			return(s.getSerializer());
		}
		else
			return null;
	}
	public RvTreeTableUserObjectStructure	toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		// Returns null when there is no helper or the helper has no octree yet.
		if(getOctree()==null)
			return null;
		
		RvPointCloudOctree octree = getOctree();
		// A new RvNode wraps the octree on each call. Size calculation is skipped unless
		// requested, since it walks the whole structure.
		RvNode nodeOctree = new RvNode();
		nodeOctree.setPayload(octree);
		RvTreeTableUserObjectStructure treeTableNode = nodeOctree.toTreeTableUserObjectStructure(false);
		
		if(bCalculateSize)
			treeTableNode.calculateSize();
		
		return treeTableNode;
	}
}
