/*
 * Builds and holds a tree of annotation nodes from a folder of PNG/JPG images, each optionally
 * paired with a same-named .txt file of anchor coordinates. load_fromFolder walks the folder and
 * creates one node per image, plus a folder node for each directory that has no image named after
 * it. It links the nodes by parent id through a map, then stores the first image id found under
 * root in the static defaultAnnotationId. If the folder is missing, the tree becomes a single node
 * built from annotation.png and annotation.txt in the resource directory.
 */
package app.annotation;

import app.appstate.RvAppState;

import io.gen.FileFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.Nullable;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.resource.Rv_Resourceloader;

public class RvAnnotationStructure {
	/**
	 * Static, so it is shared by every instance and overwritten by each load; it stays empty when
	 * the search finds no image id.
	 */
	public static String defaultAnnotationId = "";
	
	private RvMetadataSet m_metadataSet;
	public RvMetadataSet getMetadataSet() { return m_metadataSet; };

	
	private final EventListenerList m_listeners = new EventListenerList();

	private String structureFileName;

	public String structureFileName() {
		return structureFileName;
	}
	
	private RvAnnotationStructureNode root;

	public RvAnnotationStructureNode root() {
		return root;
	}
	
	private RvAppState appState;

	public RvAppState appState() {
		return appState;
	}

	/**
	 * Add Listener
	 * 
	 * @param listener [RvAnnotationStructureListener] 
	 */
	public void addListener(RvAnnotationStructureListener listener) {
		// EventListenerList.add does not reject duplicates, so this scans first; the match is by
		// reference (==), not equals.
		RvAnnotationStructureListener[] listeners = m_listeners.getListeners(RvAnnotationStructureListener.class);
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener)
				return;
		}
		m_listeners.add(RvAnnotationStructureListener.class, listener);
	}
	/**
	 * Remove Listener
     *
	 * @param listener [RvAnnotationStructureListener]
     */
	public void removeListener(RvAnnotationStructureListener listener) {
		m_listeners.remove(RvAnnotationStructureListener.class, listener);
	}

	public RvAnnotationStructureListener[] getListeners() {
		return m_listeners.getListeners(RvAnnotationStructureListener.class);
	}
	

	public RvAnnotationStructure(RvAppState appState) {
		this.m_metadataSet=new RvMetadataSet();
		this.appState = appState;
		// Starts with an empty root node; structureFileName stays null until a folder that exists
		// is loaded.
		root = new RvAnnotationStructureNode(this);
	}

	/**
	 * @param idnode [String]
	 * @return RvAnnotationStructureNode
	 */
	public @Nullable RvAnnotationStructureNode getNodeById(String idnode) {
		// The root is tested itself before its children are searched; the result may be null.
		if(root.isSameId(idnode))
			return root;
		else
			return root.getChildById(idnode);
	}
	
	/**
	 * Transform Data in treeTable structure
	 * @return RvTreeTableUserObjectStructure
	 */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		return root
				.toTreeTableUserObjectStructure(true);
	}
	/**
	 * Read text file to construct anchor structure
	 * @param fileURI [String] path of anchor file
	 * @param node
	 */
	private void read_anchorFile(String fileURI,RvAnnotationStructureNode node)
	{

		String line = "";
		try {
			double x,y;
			try (FileReader sourceFile = new FileReader(fileURI);
					BufferedReader bf = new BufferedReader(sourceFile);) {
				while ((line = bf.readLine()) != null) {

					// Only lines that split on single spaces into exactly two tokens are used:
					// "0.3 0.7" gives x=0.3, y=0.7, while "0.3  0.7" (two spaces) yields three
					// tokens and is skipped. Every accepted line calls setAnchorPosition, in file
					// order.
					String[] tmpStr = line.split(" ");
					if (tmpStr.length == 2) {
						x=RvUtilParsing.string2Number(tmpStr[0].trim(), 0.5).doubleValue();
						y=RvUtilParsing.string2Number(tmpStr[1].trim(), 0.5).doubleValue();
						node.setAnchorPosition(x, y);
					}

				}
			}
		} catch (Exception e) {
			// Any failure, including a missing file, is logged and swallowed, so loading continues
			// and the node keeps its prior anchor state.
			Rvlog.logger.error("Error in reading the anchor annotation file : "+ Rvlog.toString(e));
		}
	}
	/**
	 * Extract the information of the annotation folder and dispatch it to the annotation tree structure
	 * @param rootPath [Path]
	 */
	public void load_fromFolder(Path rootPath)
	{

		File rootpathfile = rootPath.toFile();
		if(!rootpathfile.exists()) {
			// Fallback resources are resolved under the application path plus the resource
			// directory from the resource loader.
			Path ressourcePath = Paths.get(RvConfiguration.getcurrent().get_APPLICATION_PATH()).resolve(Rv_Resourceloader.getPathResDir())
					.toAbsolutePath();
			Path imagePath = ressourcePath.resolve("annotation.png").toAbsolutePath();
			Path textPath = ressourcePath.resolve("annotation.txt").toAbsolutePath();
			RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
			annotationNode.setId("annotation.png");
			annotationNode.setName("annotation", false);
			annotationNode.setIcons(ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.GENERIC, imagePath), null), false);
			
			Rvlog.logger.debug("[ANNOTATIONS] given path doesn't exist : " + rootPath.toString());
			Rvlog.logger.debug("[ANNOTATIONS] loaded default annotation"  );

			Rvlog.logger.debug("[ANNOTATIONS] Ressource path: "+ressourcePath);
			Rvlog.logger.debug("[ANNOTATIONS] Image path: "+imagePath);
			Rvlog.logger.debug("[ANNOTATIONS] Text path: "+textPath);

			// read_anchorFile handles a missing annotation.txt itself, so no existence check is
			// needed here.
			read_anchorFile(textPath.toString(), annotationNode);
			// The previous tree is replaced by a root holding only the default node;
			// structureFileName is not updated on this path.
			root = new RvAnnotationStructureNode(this);
			root.addChild(annotationNode);

			defaultAnnotationId = findDefaultAnnotationId(root);
			return;
		}
		Rvlog.logger.info("[ANNOTATIONS] " + rootpathfile + " exist.");

		try {
			// Its length is used below to cut each image's absolute path down to a path relative
			// to the root folder.
			structureFileName = rootpathfile.getAbsolutePath();
			ArrayList<String> ImageFiles = new ArrayList<String>();
			
			Path searchPath = rootPath;
			// The folder-node logic below relies on the order of finder.filenamelist: a folder's
			// images must arrive one after another for previousFolderName to track folder changes
			// correctly.
			FileFinder finder = new FileFinder("*.*");
			java.nio.file.Files.walkFileTree(searchPath, finder);

			for (String filename : finder.filenamelist) {
				String ImageFileName = filename.replace("\\", "/");
				ImageFiles.add(ImageFileName);
			}	
			
			// Loop state: previousFolderName is the relative folder of the last accepted image,
			// and LastFolderUsedAsNode is the last folder that already has a node, either from a
			// same-named image or a created folder node.
			String previousFolderName="";
			String LastFolderUsedAsNode="";
			String imageFile_RelativPath="";
			String imageFile_RelativPathShort="";
			String id="";
			String friendlyname="";
			String parentid="";

			// The root is replaced only after the walk succeeds, so an IOException from
			// walkFileTree leaves the old tree in place.
			root = new RvAnnotationStructureNode(this);
			root.setName("", false);
			String defaultimageName = "question.png";
			// Fallback icon for folder nodes, loaded from the application package.
			ImageDescriptor descDefault = ImageDescriptor.create(StreamResource.Source.APP_PACKAGE, Paths.get(defaultimageName));		
			ImageResource resDefault = ResourceManager.DEFAULT.getImage(descDefault, IOwner.garbageLinked(defaultimageName));	 	

			List<RvAnnotationStructureNode> annotationNodes = new ArrayList<RvAnnotationStructureNode>();
			Map<String, RvAnnotationStructureNode> mapNodes = new HashMap<String, RvAnnotationStructureNode>();

			for (String filename : finder.filenamelist) {
				// The check is case-insensitive, so "car.Png" gives "PNG". A name with no dot
				// gives lastIndexOf -1, and the whole name is compared.
				String extension = filename.substring(filename.lastIndexOf(".")+1).toUpperCase();
				if(!(extension.equals("PNG") || extension.equals("JPG")))
					continue;

				Boolean ImageUsedasMainNode=false;

				File imageFile =new File(filename);
				String sPathImage=imageFile.getAbsolutePath();
				// Example: root /data/ann with image /data/ann/cars/car.png gives "cars/car.png"
				// (platform separator), and the short folder below becomes "cars".
				imageFile_RelativPath=sPathImage.substring(structureFileName.length());
				if(imageFile_RelativPath.startsWith(File.separator))
					imageFile_RelativPath = imageFile_RelativPath.substring(1);
				String imageFile_Name= imageFile.getName();
				ImageDescriptor descImg = ImageDescriptor.create(StreamResource.Source.GENERIC, imageFile.toPath());	    	
				ImageResource resImg = ResourceManager.DEFAULT.getImage(descImg, null);
				imageFile_RelativPathShort=imageFile_RelativPath.substring(0,imageFile_RelativPath.lastIndexOf(imageFile_Name));  
				if(imageFile_RelativPathShort.endsWith(File.separator))
					imageFile_RelativPathShort = imageFile_RelativPathShort.substring(0,imageFile_RelativPathShort.length()-1);
				/*Creation of folder RvAnnotationStructureNode */
				if(!imageFile_RelativPathShort.equals("") 
						&& !previousFolderName.equals("") 
						&& !imageFile_RelativPathShort.equals(previousFolderName)
						&& !LastFolderUsedAsNode.equals(previousFolderName))
				{
					id=previousFolderName;
					friendlyname=previousFolderName;
					parentid="";
					// A nested folder splits at its last separator: "x/cars" gives name "cars" and
					// parent id "x".
					if(previousFolderName.contains(File.separator))
					{
						friendlyname=previousFolderName.substring(previousFolderName.lastIndexOf(File.separator)+1);
						parentid=previousFolderName.substring(0, previousFolderName.lastIndexOf(File.separator));
					}

					RvAnnotationStructureNode annotationNodeDossier = new RvAnnotationStructureNode(this);
					annotationNodeDossier.setId(id);
					annotationNodeDossier.setName(friendlyname, false);
					if(resImg.exists())
						annotationNodeDossier.setIcons(resImg, false); 
					else
						annotationNodeDossier.setIcons(resDefault, false);
					if(!parentid.equals(""))
						annotationNodeDossier.setParentId(parentid);
					/*Extraction of anchor position coordinate from .txt file*/
					Path filePath = imageFile.toPath();	
					// The last three characters of the file name are replaced, so "car.png" maps
					// to "car.txt".
					Path txtFilePath = filePath.getParent().resolve(imageFile_Name.substring(0,imageFile_Name.length()-3)+"txt");

					if(txtFilePath.toFile().exists())
					{
						read_anchorFile(txtFilePath.toString(), annotationNodeDossier);
					}
					annotationNodes.add(annotationNodeDossier);
					mapNodes.put(annotationNodeDossier.id(), annotationNodeDossier);
					LastFolderUsedAsNode=previousFolderName;
				}
				/* Creation of annotationNode (From image)*/
				id=imageFile_RelativPath;
				friendlyname=imageFile_Name.substring(0, imageFile_Name.lastIndexOf("."));
				parentid="";
				if(!imageFile_RelativPathShort.equals(""))
				{
					/*PNG file and folder with the name are in Same Repository*/
					parentid=imageFile_RelativPathShort;
					// An image named after its own folder stands for that folder.
					// "x/cars/cars.png" gets id "x/cars" and parent "x", and marks the folder as
					// already having a node, so no separate folder node is created.
					if(imageFile_RelativPathShort.equals(friendlyname) || imageFile_RelativPathShort.endsWith(File.separator + friendlyname))
					{
						LastFolderUsedAsNode=imageFile_RelativPathShort;
						parentid=imageFile_RelativPathShort.contains(File.separator) ? imageFile_RelativPathShort.substring(0, imageFile_RelativPathShort.lastIndexOf(File.separator)) : "";
						id=imageFile_RelativPathShort;
						ImageUsedasMainNode=true;
					}                    
				}
				RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
				annotationNode.setId(id);
				annotationNode.setName(friendlyname, false);
				annotationNode.setIcons(resImg, false);
				if(!parentid.equals(""))
					annotationNode.setParentId(parentid);

				/*Extraction of anchor position coordinate from .txt file*/

				Path filePath = imageFile.toPath();	
				Path txtFilePath = filePath.getParent().resolve(imageFile_Name.substring(0,imageFile_Name.length()-3)+"txt");                   	
				if(txtFilePath.toFile().exists())
				{
					read_anchorFile(txtFilePath.toString(), annotationNode);
				}
				annotationNodes.add(annotationNode);
				mapNodes.put(annotationNode.id(), annotationNode);
				// Updated only for accepted PNG/JPG files; other files do not affect folder
				// tracking.
				previousFolderName = imageFile_RelativPathShort;					
			}

			// The last folder seen gets its node after the loop, because no later image triggers
			// the check above. This node uses the default icon and reads no anchor file.
			if(!imageFile_RelativPathShort.equals("") 
					&& !previousFolderName.equals("") 				
					&& !LastFolderUsedAsNode.equals(previousFolderName))
			{

				id=previousFolderName;
				friendlyname=previousFolderName;
				parentid="";
				if(previousFolderName.contains(File.separator))
				{
					friendlyname=previousFolderName.substring(previousFolderName.lastIndexOf(File.separator)+1);
					parentid=previousFolderName.substring(0, previousFolderName.lastIndexOf(File.separator));
				}

				RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
				annotationNode.setId(id);
				annotationNode.setName(friendlyname, false);
				annotationNode.setIcons(resDefault, false);
				if(!parentid.equals(""))
					annotationNode.setParentId(parentid);
				annotationNodes.add(annotationNode);
				mapNodes.put(annotationNode.id(), annotationNode);
				LastFolderUsedAsNode=previousFolderName;
			}
			// Linking waits until every node exists, so a child listed before its parent is still
			// attached. Nodes whose parentid() is null go under root. A node whose parent id
			// matches no map key is attached nowhere. Equal ids overwrite each other in the map,
			// so the last one put wins.
			for(RvAnnotationStructureNode annotationNode:annotationNodes)
			{
				if(annotationNode.parentid()==null)
				{
					root.addChild(annotationNode);
				}
				else
				{
					RvAnnotationStructureNode parentNode = mapNodes.get(annotationNode.parentid());
					if(parentNode != null)
					{                    	                    	
						parentNode.addChild(annotationNode);
					}
				}
			}
			
			defaultAnnotationId = findDefaultAnnotationId(root);
		} catch (IOException e) {
			// Only IOException is caught. structureFileName is already set to the new path at this
			// point, even though the tree was not rebuilt.
			Rvlog.logger.error("[ANNOTATION] "+e.toString());
		}

	}
	/***
	 * Return the default annotation id
	 * @param annStruct annotation structure node
	 * @return the default annotation id
	 */
	private String findDefaultAnnotationId(RvAnnotationStructureNode annStruct) {
		String defAnnId = ""; 
		
		// The first pass returns the first direct child whose id ends in PNG or JPG,
		// case-insensitively. A folder node's id has no image extension, so it is not picked here.
		for (int i = 0; i < annStruct.children().size(); i++) {
			String id = annStruct.children().get(i).id(); 
			if(		id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("PNG") || 
					id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("JPG")) {
				
				defAnnId = id;
				return defAnnId;
			}
				
		}
		if(defAnnId.equals("")) {
			// The second pass descends only into the first non-image child and returns whatever
			// that yields, even an empty string, so later siblings are never searched. Example:
			// children ["a" with no images, "b" holding b/x.png] give "".
			for (int i = 0; i < annStruct.children().size(); i++) {
				String id = annStruct.children().get(i).id();
				if(		!(id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("PNG")) && 
						!(id.substring(id.lastIndexOf(".")+1).toUpperCase().equals("JPG"))) {
					
					return findDefaultAnnotationId(annStruct.children().get(i));
				}

			}
			return defAnnId;

		}
		else
			return defAnnId;
	}
}
