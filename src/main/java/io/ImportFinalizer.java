/*
 * Finishes an import once a group tree has been read. It applies assembly and metadata rules, and
 * if the group joins the group structure it either clears transient indices (database storage) or
 * registers transient data, first exporting to an MSZ unless the input is already one and no MSZ
 * is forced. It then compiles colors, marks loading as done, checks item density against the
 * octree and fires events. Any texture indirections must be added before finalizeImportAttributes,
 * because they are copied into the export operation there.
 */
package io;

import algo.octree.RvModel3DOctree;

import app.de.RvDEBase;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.files.GroupFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvExportOperation;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.util.Pair;

import notifications.IRvNotifProgress;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.parsing.IElementCode;
import util.components.parsing.ParserRules;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.gen.RvBoundingBox;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Holds the import settings given to the constructor, which finalizeImportAttributes and the
 * helpers it calls read as shared state.
 */
public class ImportFinalizer {

    public RvDEItemGroup m_highestLevelGroup;
    public File m_inputFilename;
    public IGroupFileFormat m_inputFileFormat;
    /**
     * Gates transient-data registration and the capability flags, and also decides whether rule
     * events can fire.
     */
    public boolean m_bAddedToGroupStructure;
    /**
     * When true the group lives in the database, so no MSZ conversion or transient buffer is
     * produced and recolor events are fired.
     */
    public boolean m_bStoreInDB;
    public boolean m_bAddTransientDataToProject;
    public boolean m_bWriteTransientData;
    public boolean m_bOneSingleGroup;
    public RvGroupStructureNode m_fatherGroupNode;
    /**
     * Recorded on the transient data only when no MSZ conversion happens.
     */
    public Matrices.Mat4d m_mtxUserToProjMotor;
    public boolean	m_bReadOnly;
    public boolean	m_bFireEventGroupAdded;
    /**
     * Passed to the MSZ export when converting; otherwise stored unchanged as the transient
     * buffer.
     */
    public byte[] m_bytes;
    public boolean m_bForceCreateMSZ;
    public String m_internalFormat;
    public String m_versionId;
    /**
     * When set, its metadata set is copied into the new transient data as the root's starting
     * metadata.
     */
    public RvTransientData m_relatedData;
    
    // pour la conversion depuis un fichier original qui référence des textures : chemin de la texture source -> chemin relatif dans le MSZ
    private Map<Path, Path> m_texturePathIndirectSrcToMszMap = new HashMap<>();

    /**
     * A second call with the same source path replaces the earlier destination, since this is a
     * plain map put.
     */
    public void addTextureIndirection(@NotNull final Path srcTexturePathAndName, final Path destTextureSubPathAndNameInMSZ) {
    	m_texturePathIndirectSrcToMszMap.put(srcTexturePathAndName, destTextureSubPathAndNameInMSZ);
    }
	/**
	 * Keeps the caller's map object itself, so later addTextureIndirection calls write into that
	 * map.
	 */
	public void setTextureIndirectionMap(Map<Path, Path> map)    { m_texturePathIndirectSrcToMszMap = map; }

    public ImportFinalizer(RvDEItemGroup highestLevelGroup, File inputFilename, IGroupFileFormat inputFileFormat, boolean	bAddedToGroupStructure,
                    boolean bStoreInDB, boolean bAddTransientDataToProject, boolean bWriteTransientData,
                    boolean bOneSingleGroup, RvGroupStructureNode fatherGroupNode,
                    Matrices.Mat4d mtxUserToProjMotor, boolean	bReadOnly, boolean bFireEventGroupAdded, byte[] bytes,
                    boolean bForceCreateMSZ, String internalFormat, String versionId, RvTransientData relatedData) {

        m_highestLevelGroup = highestLevelGroup;
        m_inputFilename = inputFilename;
        m_inputFileFormat = inputFileFormat;
        m_bAddedToGroupStructure = bAddedToGroupStructure;
        m_bStoreInDB = bStoreInDB;
        m_bAddTransientDataToProject = bAddTransientDataToProject;
        m_bWriteTransientData = bWriteTransientData;
        m_bOneSingleGroup = bOneSingleGroup;
        m_fatherGroupNode = fatherGroupNode;
        m_mtxUserToProjMotor = mtxUserToProjMotor;
        m_bReadOnly = bReadOnly;
        m_bFireEventGroupAdded = bFireEventGroupAdded;
        m_bytes = bytes;
        m_bForceCreateMSZ = bForceCreateMSZ;
        m_internalFormat = internalFormat;
        m_versionId = versionId;
        m_relatedData = relatedData;
    }

    /**
     * Returns the registered transient data only when the group is added to the structure and not
     * stored in the database. It returns null in every other case, including a missing root or
     * father node and a destination path that cannot be resolved.
     */
    public RvTransientData finalizeImportAttributes() {
    	
        if(m_highestLevelGroup == null || m_fatherGroupNode == null) {
            Rvlog.logger.error("[finalizeImportAttributes] m_highestLevelGroup or m_fatherGroupNode is null & should not be");
            return null;
        }

        // Rules fire item events only for groups that end up both in the structure and in the
        // database.
        boolean bFireEvent = (m_bAddedToGroupStructure && m_bStoreInDB);
        // Appliquer les règles sur le groupe racine (assemblages, metadata)
        applyRulesPost(m_highestLevelGroup, bFireEvent);

        RvTransientData data = null;

        if(m_bAddedToGroupStructure) {

            RvProject project = m_fatherGroupNode.getRelatedProject();
            Matrices.Mat4d mtxUserToProjToRecord = null;

            if(m_bStoreInDB) {
                // Database storage does not use transient buffers, so any transient indices left
                // from reading are dropped.
                m_highestLevelGroup.forAllItemsRecursive(RvDEItem::clearTransientIndices);
            }
            else {
                File inputFilenameToConsider = m_inputFilename;
                IGroupFileFormat inputFileFormatToConsider = m_inputFileFormat;
                byte[] bytesBinaryRV3D;
                String versionIdBinaryRV3D;
                String internalFormatBinaryRV3D;

                // If not already a MSZ, always create a MSZ
                boolean bCloneExternalFilesIntoRV3DBinary = true;
                // Only GroupFileFormat.MSZ skips conversion; any other enum value and any non-enum
                // format gets converted.
                if(m_inputFileFormat instanceof GroupFileFormat) {
                    switch((GroupFileFormat)m_inputFileFormat) {
                        case MSZ: bCloneExternalFilesIntoRV3DBinary = false; break;
                        default: break;
                    }
                }

                if(bCloneExternalFilesIntoRV3DBinary || m_bForceCreateMSZ) {

                	// Falls back to the group name when no input file exists, e.g. for an import
                	// from bytes. A temp directory is allowed when there is no project.
                	final String filename = m_inputFilename != null ? m_inputFilename.getName() : m_highestLevelGroup.name();
					final InfoPathMSZ infoDestPathMSZ = getDestinationPathMSZ(filename, project, true);
                    if(infoDestPathMSZ == null)
                        return null;
                    
                    final Path destPathMSZ = infoDestPathMSZ.pathMSZ;
                    final boolean bDeleteAfter = infoDestPathMSZ.deleteUserPathWhenDone;                    		
                    if(destPathMSZ == null)
                        return null;
                    
                    
                    // export direct dans un fichier MSZ 
                    
                    inputFilenameToConsider = destPathMSZ.toFile();                    
                    
                    final Path userDir = infoDestPathMSZ.userPath;
                    inputFileFormatToConsider = GroupFileFormat.MSZ;

                    // Left null, so the export operation receives no temp folder.
                    File tempFolder = null;
                    
					RvGroupStructureNode gsNode = m_highestLevelGroup.getGroupStructureNode();
					versionIdBinaryRV3D = RvSystemDef.get_Version_File_MSB();
					internalFormatBinaryRV3D = "complete";

                    boolean bIncludeAttachedFiles = false;

                    // The operation exports the whole root group as a complete MSZ into
                    // destPathMSZ, reporting through its own notifier.
                    RvExportOperation op = new RvExportOperation();
                    IRvNotifProgress notif = op.notif;
            		notif.setText("Converting to MSZ...");
            		notif.setTitle("Conversion");
					op.setBytes(m_bytes);
					op.destination = inputFilenameToConsider; 
				    op.tmpFolder = tempFolder;
                    op.internalFileFormat = internalFormatBinaryRV3D;
                    op.versionId = versionIdBinaryRV3D;
    				op.elem = m_highestLevelGroup;
	                op.isExportAttachedFiles = bIncludeAttachedFiles;
                    op.progressHandler = null;
                    // Makes the exported file start its transient buffer indices from a reset
                    // position.
                    op.m_bResetTransientBufferStartIndex = true;

                    // pour la conversion depuis un fichier original qui référence des textures
	                for(var entry: m_texturePathIndirectSrcToMszMap.entrySet()) {
	                	op.addTextureIndirection(entry.getKey(), entry.getValue());
	                }  
                    
	                op.setVSZ(false); // pour une MSZ
	    				
	                // A failed export is only reported below; registration still goes ahead with
	                // whatever bytes the operation returns.
	                boolean bResult = op.export();

	                // réaffecter à l'objet
                    bytesBinaryRV3D = op.getBytes();

					// The whole temp user directory holding the MSZ is removed, not just the file.
					if(bDeleteAfter) {
                    	notif.addInfo("Deleting the TEMP file: " + inputFilenameToConsider);
			            RvUtilFile.deleteDirNotSymLinks(userDir, true);
					}
 
					if(bResult) {
						if(!bDeleteAfter)
							notif.addInfo("Succesfully exported file: "+ inputFilenameToConsider);
					}
					else {
						notif.addError("Error while exporting group ' "+ m_highestLevelGroup.name() + " ' into file ' " + inputFilenameToConsider + " ' : " + op.notif.createReportHeader());
					}
                    // Allow garbage collection
                    gsNode.forAllItemsRecursive(RvDEItem::freeUnecessaryGeometry);
                } 
                else {
                    
                	// The input is already an MSZ and no MSZ is forced, so the original bytes,
                	// format and version are kept, along with the motor matrix.
                	bytesBinaryRV3D = m_bytes;
                    internalFormatBinaryRV3D = m_internalFormat;
                    versionIdBinaryRV3D = m_versionId;
                    mtxUserToProjToRecord = m_mtxUserToProjMotor;
                }

                RvDEItemGroup groupSystem = m_fatherGroupNode.getItemGroup();
                RvSystemDef.SystemGroup type = RvSystemDef.SystemGroup.get(groupSystem);
                
                // Only logs; registration below still proceeds with the NULL system group type.
                if(type == RvSystemDef.SystemGroup.NULL && m_bAddTransientDataToProject && !RvDebug.isCLIRunning()) {
                	Rvlog.logger.error("Could not obtain system group for transient: {}", inputFilenameToConsider);
                }
                // Keyed by the considered path, so a converted import is registered under the new
                // MSZ path rather than the source file.
                data = RvTransientDataManager.getOrCreateRegisteredData(inputFilenameToConsider.toPath(), type, project);
                if(m_relatedData != null) {
                	data.metadataSet = new RvMetadataSet(m_relatedData.metadataSet); // on initialise les metadata de la racine avec celles issues de la sous branche ;
                }
                // Records MSZ when a conversion happened, otherwise the input format's main
                // extension.
                data.format = inputFileFormatToConsider.getExtensionMain().getExt();
                data.setSystemGroup(groupSystem);
                data.setRootGroup(m_highestLevelGroup);
                m_highestLevelGroup.setRelatedTransientData(data);
                // The group id is narrowed to int, so ids beyond the int range would wrap.
                data.rootGroupId = (int) m_highestLevelGroup.id();
                data.bOneSingleGroup = m_bOneSingleGroup;
                data.bReadOnly = m_bReadOnly;
                data.buffer = bytesBinaryRV3D;
                data.versionId = versionIdBinaryRV3D;
                data.internalFormat = internalFormatBinaryRV3D;

                if(mtxUserToProjToRecord != null)
                    data.setMatUserToProjMotor(mtxUserToProjToRecord);

                // Transients are written to the project only when all three conditions hold, and
                // never when there is no project.
                if(m_bAddTransientDataToProject && project != null && m_bWriteTransientData) {
                    project.writeImportedTransients();
                }

            }
            
            // Runs for database-stored groups too, where only the read-only flag can take effect.
            setCapabilities();

        }

        List<RvDEItemGroup> changedGroups = new ArrayList<>();
        // Collects the groups whose color changed, which fireEvents later reports as
        // GROUP_COLOR_MODIFIED.
        m_highestLevelGroup.compileColor(changedGroups);
        m_highestLevelGroup.doneLoading();

        handleModelOctree();

        fireEvents(changedGroups);

        return data;
    }
    
    /**
     * Carries the MSZ file path, its containing directory and whether that directory is a temp one
     * to delete afterwards.
     */
    public record InfoPathMSZ(Path pathMSZ, Path userPath, boolean deleteUserPathWhenDone) {
	}

    /**
     * Resolves the directory, then picks a non-conflicting file there with the MSZ extension. For
     * example "scan.e57" has the base name "scan", and the helper is asked for a free "scan" name
     * in that directory. It returns null only when resolving the directory fails.
     */
    public static InfoPathMSZ getDestinationPathMSZ(final String filename, final RvProject project, boolean bCreateUserPathIfNeeded) {
		Pair<Path, Boolean> userDirInfo = getDestinationPath(project, bCreateUserPathIfNeeded);
		if(userDirInfo == null)
			return null;
		final Path userDir = userDirInfo.getKey();
        final boolean bDeleteAfter = userDirInfo.getValue();
		
		IGroupFileFormat destFormat = GroupFileFormat.MSZ;
		IRvFileExt.RvFileExt extMSZ = destFormat.getExtensionMain();
		String shortName =  FilenameUtils.getBaseName(filename);
		File destFileMSZ = RvUtilFile.getNonDuplicateFileName(shortName, userDir, extMSZ); // returns a non conflicting file
		return new InfoPathMSZ(destFileMSZ.toPath(), userDir, bDeleteAfter);
	}

	// true si le path s'est révélé être un TMP utilisateur à effacer par la suite
	public static Pair<Path, Boolean> getDestinationPath(final RvProject project, boolean bCreateUserPathIfNeeded) {
		
		// Prefers the project's DE directory; otherwise a temp directory is made, but only when
		// the caller allows it.
		Path userDir = null;
		boolean bDeleteAfter = false;
		if(project != null) 
			userDir = Paths.get(project.getDE().DEDirectory());
		else 
		if(bCreateUserPathIfNeeded) {
			try {
				// Only a temp directory made here is flagged for deletion; project directories
				// never are.
				userDir = RvUtilFile.createTempDirHolding("MSZ", 10f);
				bDeleteAfter = true;
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
		}
		// With no project and creation not allowed, the path is null and the flag is false.
		return new Pair<Path, Boolean>(userDir, bDeleteAfter);
	}


	/**
	 * Read-only takes precedence over read-only-deletable; a non-read-only group stored in the
	 * database gets neither flag.
	 */
	public void setCapabilities() {
        // Sécurité : marquer le résultat en lecture seule si l'import de la MSZ a été demandé en lecture seule
        if(m_bReadOnly) {
            m_highestLevelGroup.setCapabilityReadOnly(true);
        }
        // Si le groupe n'est pas stocké en BDD, le marquer en lecture seule mais effaçable
        else
        if(!m_bStoreInDB) {
            m_highestLevelGroup.setCapabilityReadOnlyDeletable(true);
        }
    }


    /**
     * Only logs a warning and changes nothing. For example, 1500 items with a tiny size of 0.01
     * and a box whose longest side is 0.015 trigger it, since 0.015 < 0.02 and 1500 > 1000.
     */
    public void handleModelOctree() {

        // No group structure or no octree means nothing to check.
        RvModel3DOctree modelOctree = (m_highestLevelGroup.getRelatedGroupStructure() != null) ? m_highestLevelGroup.getRelatedGroupStructure().getModel3DOctree() : null;

        if(modelOctree == null)
            return;

        RvBoundingBox bb = m_highestLevelGroup.getBoundingBox();
        int nbItems = m_highestLevelGroup.nbItemsRecursive();
        boolean bValidBB = RvBoundingBox.isValid(bb);

        // Signaler un grand nombre d'items compactés dans une très petite boîte englobante
        if(bValidBB && nbItems > 1000 && bb.lengthMax() < 2 * modelOctree.getTinySize()) {
            Rvlog.logger.error("Imported group contains " + nbItems +
                                   " items compacted in a very small bounding box (max dimension is " + bb.lengthMax() + ")");
        }
    }

    /**
     * Both events need a group structure; the added event depends on m_bFireEventGroupAdded and
     * the recolor event on m_bStoreInDB.
     */
    public void fireEvents(List<RvDEItemGroup> changedGroups) {

        RvGroupStructure groupStructure = m_highestLevelGroup.getRelatedGroupStructure();

        if(m_bFireEventGroupAdded && groupStructure != null) {
            RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.GROUP_ADDED, false).setNode(m_highestLevelGroup.getGroupStructureNode());
            groupStructure.fireEvent(e);
        }
        // items recolorés
        if(m_bStoreInDB && groupStructure != null) {
            RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.GROUP_COLOR_MODIFIED, false).setConcernedGroups(changedGroups);
            groupStructure.fireEvent(e);
        }
    }

    
    /**
     * Assembly runs before metadata, so the metadata walk already sees the assembled groups. The
     * result is always true.
     */
    public static boolean applyRulesPost(RvDEItemGroup groupRoot, boolean bFireEvent) {
    	
    	autoAssemble(groupRoot, bFireEvent);
    	applyRulesMetaData(groupRoot, bFireEvent);    	    	
    	
    	return true;
	}

    
    // ----------------------------------------------------------------------------------------------------------
    //	Auto-regroupement d'éléments Assemblages
    // ----------------------------------------------------------------------------------------------------------
    
	private static void autoAssemble(RvDEItemGroup groupRoot, boolean bFireEvent) {
				
        // Candidates are collected during the walk and assembled afterwards, so the traversal
        // finishes before any group is changed.
        List<RvDEItemGroup> vToAssemble = new ArrayList<>();
        groupRoot.forAllChildrenRecursive(child -> applyAssembleRules(child, vToAssemble));
                
        // Locked groups and groups that are already assemblies are skipped.
        for(RvDEItemGroup groupAssemble : vToAssemble) {
        	if(!groupAssemble.isLocked()		// si déjà verrouillé, on passe
        	&& !groupAssemble.isAssembly())		// si déjà un assemblage, on passe aussi
        		groupAssemble.assemble(bFireEvent);
        }
    }
	
    /**
     * Walks the current rule tree for this group; each ASSEMBLY action reached adds the group to
     * vToAssemble. Returns whatever walkNodes returns.
     */
    public static boolean applyAssembleRules(final RvDEItemGroup group, List<RvDEItemGroup> vToAssemble) {
    	
          Consumer<RuleNode> whatToApply = nodeRuleAction -> {
        	  
              // Assumes every node handed to the consumer is a RuleAction; any other node type
              // would fail this cast.
              RuleAction action = (RuleAction)nodeRuleAction;
              RuleAction.RuleActionType type = action.getType();
              if(type != RuleAction.RuleActionType.ASSEMBLY)
                  return;
              
              vToAssemble.add(group);
              Rvlog.logger.debug("[RULES] Action: Assemble group " + group.name());
          };
          
          RvRuleManager man = RvRuleManager.getCurrent();
          if(man.verbosity() > 2)
              Rvlog.logger.debug("[RULES] Applying custom auto-assembly rules for " + group.name());
          return man.walkNodes(whatToApply, group);
    }
    
    
    // ----------------------------------------------------------------------------------------------------------
    //	Metadata depuis Regles
    // ----------------------------------------------------------------------------------------------------------
    
    private static void applyRulesMetaData(RvDEItemGroup groupRoot, boolean bFireEvent) {
    	// Applied to every element under the root, not just to groups.
    	groupRoot.forAllElementsRecursive(elem -> applyElemRulesMetaData(elem, bFireEvent));
    }
    
    /**
     * A null element returns false without touching the rules. Otherwise each ADD_META_IMPORT
     * action reached adds one key/value pair of metadata.
     */
    protected static boolean applyElemRulesMetaData(final @Nullable RvDEBase elem, boolean bFireEvent) {  	 
    	if(elem == null)
    		return false;
	    
        Consumer<RuleNode> whatToApply = nodeRuleAction -> {
      	  
            RuleAction action = (RuleAction)nodeRuleAction;
            RuleAction.RuleActionType type = action.getType();
            if(type != RuleAction.RuleActionType.ADD_META_IMPORT)
                return;
            
        	List<IElementCode> vParams = action.getParams();
            // Fewer than two parameters logs an error and skips that action; parameters after the
            // second are ignored.
            if (vParams.size() < 2) {
            	Rvlog.logger.error("[RULES] Missing property args for adding metadata to item: " + elem.name());
            	return;
            }
            
            final String sKey = vParams.get(0).getWord();
            final String sValue = vParams.get(1).getWord();
            elem.addMetadata(sKey, sValue, bFireEvent);
            
            Rvlog.logger.debug(String.format("[RULES] Action: adding metadata %s = %s", sKey, sValue));
        };
	    
        // Existing metadata keys are registered as parser attributes before the walk, so the rules
        // evaluated for this element can refer to them.
        addKeysAsProps(elem);
        
        RvRuleManager man = RvRuleManager.getCurrent();
        if(man.verbosity() > 2)
            Rvlog.logger.debug("[RULES] Applying custom metadata rules for " + elem.name());
        return man.walkNodes(whatToApply, elem);
    }
    
    
    // ajouter automatiquement les clés des metadata comme props du parser (si METADATA_KEY_AS_PROP est activé)
    private static boolean addKeysAsProps(final @NotNull RvDEBase elem) {
    	
    	// The global flag must equal "TRUE" exactly, case included.
    	final boolean bKeyAsProps = "TRUE".equals(ParserRules.getGlobal(ParserRules.FlagKeys.METADATA_KEY_AS_PROP.name()));
      	if(!bKeyAsProps)
          	return false;
      	
      	final ParserRules parser = RvRuleManager.getCurrent().getParser();      	
        elem.forEachMetadata((key, val) -> {
        	// Only entries whose key and value are both Strings become attributes.
        	if(key instanceof String sPropKey && val instanceof String)
        		parser.addAttribute(sPropKey);
        }); 
  
        return true;
    }
     
}
