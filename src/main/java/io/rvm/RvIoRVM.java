/*
 * Loads an RVM geometry file into a tree of nodes, optionally enriches it from an attribute file
 * with the same base name in the same folder, and turns the tree into a group of display items.
 * loadGroup calls loadMergedOBS, which calls loadOBS to parse the RVM file. It then finds the
 * matching node in the attribute tree by breadth-first search and merges text attributes
 * recursively. Post-processing runs on a single-thread executor and records primitive counts.
 * While the attribute file is read, the shared importer's file is switched to it and switched back
 * on each return path shown.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.ImportFinalizer;
import io.RvLoader;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import io.util.RvUtilFormat;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import notifications.NotificationsUtil;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;

import util.RvDebug;
import util.RvTranslation;
import util.components.parsing.ParserRules;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;

public class RvIoRVM extends RvIoGroup
{

    /**
     * Id that pullUpWorld looks for on the first child of the matched attribute node; when
     * present, that child takes the place of the node.
     */
    private static final String WORLD_ID = "/*";

    /**
     * Constructeur
     */
    public RvIoRVM(RvImportOperation importer)
    {
        super(importer);
    }

    /**
     * Permet d'ajouter un traducteur de couleurs.
     *
     * @param colorSettings
     */
    @Override
    public void setColorSetting(RvColorSettings colorSettings)
    {
        m_ColorSettings = colorSettings;
    }

    /**
     * Progress callback handed to the loader in loadOBS; starts as the loader's empty watcher.
     */
    private BiConsumer<Long, Long> m_progressWatcher = RvLoader.EMPTY_WATCHER;
    private long m_linesToRead, m_totalWork;

    /**
     * Static entry point: builds a reader, loads the group and reports loaded and non-instantiated
     * primitive counts to the importer. The counts are reported even when the returned group is
     * null.
     */
    public static RvDEItemGroup loadRVM(RvImportOperation importer)
    {
        RvIoRVM ioRVM = new RvIoRVM(importer);
        RvDEItemGroup ret = ioRVM.loadGroup();

        {
            // Counts are read after loadGroup so they reflect the load that just ran.
            importer.reportOkAndMissCounts(ioRVM.getNbPrim(), ioRVM.getNbPrimNonInst());
        }

        return ret;
    }

    /**
     * Charge un fichier RVM et le transforme en Items-Groupe. Gère l'ajout possible du groupe dans la DE.
     *
     * @return RvDEItemGroup
     */
    @Override
    public RvDEItemGroup loadGroup()
    {
        //--- retrieve a string "TRUE" or "FALSE"
        String lsValue = ParserRules.getGlobal(ParserRules.FlagKeys.PULL_UP_ONLY_CHILD.name());
        //--- and translate it into a boolean
        RvLoaderRVM.SETTING_PULL_UP_ONLY_CHILD = "TRUE".equals(lsValue);
        //---
        RvLoaderRVM loader = loadMergedOBS();

        //In case of failure, warrant a null output and stop immediately:
        if (loader == null)
        {
            // Null when loadMergedOBS failed: a parse exception, no root, or a root without
            // children.
            return null;
        }

        RvBaseOBS nodeRootOBS = loader.getRootNode();

        if (nodeRootOBS == null)
        {
            return null;
        }

        // Runs before the id rewriting below, so it sees the ids as loaded.
        if (keepFullPaths)
        {
            nodeRootOBS.fixatePath(true);
        }

        //---
        if (RvLoaderRVM.s_bEnableNameRelativize)
        {
            Rvlog.logger.debug("Rationalizing names");

            // remove equal prefix id
            if (nodeRootOBS.children() != null)
            {
                // Relativization needs every direct child id to contain '/' and share the same
                // prefix before its last '/', compared case-insensitively. Example: "/SITE/ZONE/A"
                // and "/SITE/ZONE/B" give the root id "/SITE/ZONE" and the child ids "A" and "B".
                boolean bSamePath = true;
                String commonPath = null;

                for (RvBaseOBS child : nodeRootOBS.children())
                {
                    // no '/' case : quitter la boucle
                    if (!child.id().contains("/"))
                    {
                        // A single child without '/' cancels the rewrite for all children.
                        bSamePath = false;
                        break;
                    }

                    // The prefix stops before the last '/', so the separator itself is excluded.
                    String path = child.id().substring(0, child.id().lastIndexOf("/"));

                    if (commonPath == null)
                    {
                        // The first child's prefix becomes the reference for all later children.
                        commonPath = path;
                    } else if (!commonPath.equalsIgnoreCase(path))
                    {
                        // not the same path : quitter la boucle
                        bSamePath = false;
                        break;
                    }
                }

                // commonPath stays null when the child list is empty, so no renaming happens.
                if (bSamePath && commonPath != null)
                {
                    nodeRootOBS.setId(commonPath);

                    // modifier l'id des groupes enfant
                    for (RvBaseOBS child : nodeRootOBS.children())
                    {

                        // +1 skips the separator. Only the length is used, so a prefix that
                        // matched with different case is still cut at the right place.
                        child.setId(child.id().substring(commonPath.length() + 1));
                    }
                }
            }
        }

        //--- Get the import parameters from the importer ---
        RvImportOperation parameters = getImporter();

        //--- declaration des parametres par recuperation depuis l'importer object ---
        boolean bAddToDE = parameters.getAddToDE();
        boolean bStoreInDB = parameters.getStoreInDB();
        boolean bFireEventGroupAdded = parameters.getFireEventGroupAdded();
        // The same DE, DB and event flags are passed to both addOBS and ImportFinalizer, so they
        // stay consistent.
        RvGroupStructureNode fatherGroupNode = parameters.getFatherGroupNode();

        RvDEItemGroup highestLevelGroup = addOBS(getImporter().getAppState(), nodeRootOBS,
                fatherGroupNode,
                parameters.getColor(),
                bAddToDE,
                bStoreInDB,
                getNotif(),
                loader.nbPrimPerType,
                bFireEventGroupAdded,
                parameters.getElementStatusFlagClone());

        // Wraps the top group with the import flags; finalizeImportAttributes is called right
        // after on the same object.
        ImportFinalizer importParams = new ImportFinalizer(highestLevelGroup, getFileName(), GroupFileFormat.RVM,

                bAddToDE, bStoreInDB, true,

                parameters.getWriteTransientData(),
                parameters.getBOneSingleGroup(),
                fatherGroupNode, null, parameters.getReadOnly(),

                bFireEventGroupAdded,
                null,
                true,
                null,
                null,
                parameters.getRelatedTransientData());

        // finalisation des attributs
        importParams.finalizeImportAttributes();

        return highestLevelGroup;
    }


    /**
     * Charge et fusionne les données de l'attribut dans la structure RVM.
     *
     * @return RvLoaderRVM
     */
    public RvLoaderRVM loadMergedOBS()
    {
        RvLoaderRVM loaderRVM = loadOBS();
        RvBaseOBS nodeRootRVM = loaderRVM == null ? null : loaderRVM.getRootNode();

        //In case of failure, warrant a null output and stop immediately:
        if (nodeRootRVM == null || RvUtil.isNullOrEmpty(nodeRootRVM.children()))
        {
            // An RVM file whose root has no children counts as a failure, as does a parse error.
            return null;
        }

        RvBaseOBS nodeMainRVM = null;
        // With one child, that child is the node to look up in the attribute tree; with several,
        // the root itself is used.
        boolean hasSiblings = nodeRootRVM.children().size() > 1;

        nodeMainRVM = hasSiblings ? nodeRootRVM : nodeRootRVM.children().get(0);


        // Built from the importer's current file, so it must be called before the file is
        // switched.
        File fileAtt = getAttFile();

        if (fileAtt.exists())
        {
            // INFO - attribut
            logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgAttFile") + fileAtt.toString());

            if (RvRuleManager.getCurrent().getCustomRulesFile() != null)
            {
                // INFO - LOB rule path
                logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgRuleFile") + RvRuleManager.getCurrent().getCustomRulesFile());
            } else
            {
                // INFO - default rule path
                logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgRuleFileMissing"));
            }

            //---
            // ###- keep SRC file
            File fileRVM = getImporter().getFile();
            // ###- convert to OBS tree
            getImporter().setFile(fileAtt);
            // RvIoAtt reads the importer's file, so the swap to the attribute file must happen
            // before it is built. postProcessAllNodes logs the importer's file path, so the RVM
            // file is put back before it runs.
            RvIoAtt ioAtt = new RvIoAtt(getImporter());
            RvLoaderAtt loaderAtt = ioAtt.loadOBS();

            //In case of failure, stop immediately:

            if (loaderAtt.getRootNode() == null)
            {
                // INFO - FAIL root ATT
                logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgRuleRootATT"));
                // Restore the RVM file before post-processing and returning the unmerged RVM tree.
                getImporter().setFile(fileRVM);
                postProcessAllNodes(loaderRVM);
                return loaderRVM;
            }
            //---
            RvBaseOBS nodeRootATT = loaderAtt.getRootNode();
            // nodeMainRVM is non-null here, because the root was checked to have at least one
            // child.
            String sRootIdRVM = nodeMainRVM.id();
            // ###- walk the OBS ATT tree
            Predicate<RvBaseOBS> toTest = node -> (node != null) && sRootIdRVM.equals(node.id());
            // Breadth-first, so the shallowest match wins, and among nodes at the same depth the
            // earliest child wins.
            RvBaseOBS nodeMainATT = bfsTree(nodeRootATT, toTest);

            // With no match, the failure is only logged and the RVM tree is still post-processed
            // and returned.
            if (nodeMainATT == null)
            {
                // INFO - FAIL BFS
                logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgFailBFS", sRootIdRVM));
            } else
            {
                // merge's boolean result is not used here.
                nodeMainATT = pullUpWorld(sRootIdRVM, nodeMainATT);
                // ###- merge
                merge(nodeMainRVM, nodeMainATT);
            }
            // revert to SRC file
            getImporter().setFile(fileRVM);
        } else
        {
            // INFO - missing attribut
            logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgAttFileMissing"));
        }

        // Runs whether or not attributes were merged; it also copies the primitive counts into
        // this object.
        postProcessAllNodes(loaderRVM);

        return loaderRVM;
    }

    /**
     * pull up only child for '/*' from attribute version
     */
    private RvBaseOBS pullUpWorld(@NotNull String sRootIdRVM, @NotNull RvBaseOBS nodeMainATT)
    {
        // cas limite ('/*' issu d'un attribut mais pas d'un rvm)
        RvBaseOBS child = nodeMainATT.getChild(0);

        if (child != null && WORLD_ID.equals(child.id()))
        {
            logMessage(NotificationsUtil.MessType.WARN.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgWarnRootAtt"));
            //--- go one floor down
            child.setId(sRootIdRVM);
            nodeMainATT = child;
        }

        return nodeMainATT;
    }

    /**
     * parcours en largeur
     */
    @Nullable
    public static RvBaseOBS bfsTree(RvBaseOBS nodeRoot, Predicate<RvBaseOBS> predicate)
    {
        // Level-order search: the root is tested first, then each level from left to right.
        Deque<RvBaseOBS> queue = new ArrayDeque<>();

        queue.add(nodeRoot);

        while (!queue.isEmpty())
        {
            RvBaseOBS node = queue.pollFirst();

            if (predicate.test(node))
            {
                return node;
            }

            for (RvBaseOBS child : node.children())
            {
                queue.addLast(child);
            }
        }

        // Null when no node in the tree satisfies the predicate.
        return null;
    }

    /**
     * Charge un fichier RVM dans une structure d'objets BaseLoader.
     *
     * @return RvLoaderRVM
     */
    public RvLoaderRVM loadOBS()
    {
        RvImportOperation parameters = getImporter();

        // The progress bar is created before the loader, which reports through m_progressWatcher.
        createProgressBar(parameters);
        // Project found from the importer's father group node; it is passed to the loader.
        RvProject project = RvProjectManager.getRelatedProject(parameters.getFatherGroupNode(), RvProject.class);

        boolean bOneSingleGroup = parameters.getBOneSingleGroup();

        // The two true flags are the per-mesh grouping and mesh optimization arguments, in the
        // same constructor order used by RvIoSiteAreaStructureRVM.
        RvLoaderRVM loader = new RvLoaderRVM(getImporter().getAppState(), project, bOneSingleGroup, true, true, getNotif());

        if (m_ColorSettings != null)
        {
            loader.setColorSettings(m_ColorSettings);
        }

        // Restricts the primitive types to import using a list held by the application state.
        loader.primitiveTypesToImport = RvAppState.DEBUG_primitive_list_RVM;

        // Applies the importer's user matrix to the source data.
        loader.setMatUserToProjMotor(parameters.getUserMatrixMotor());
        // Suivi de la progression
        loader.setProgressWatcher(m_progressWatcher);

        try
        {
            loader.load(getFileName());
        } catch (Exception e)
        {
            Rvlog.logger.error("Error trying to load " + getFileName());
            Rvlog.logger.error(Rvlog.toString(e));
            // Any exception from load is logged and turned into null, which every caller shown
            // treats as failure.
            return null;
        }

        return loader;
    }


    //---
    //---
    //    Méthodes privées
    //---
    //---

    private boolean postProcessAllNodes(RvLoaderRVM loader)
    {
        // A new single-thread executor is created on each call and handed to the loader's
        // post-processing.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        RvBaseOBS nodeRoot = loader.getRootNode();
        Future<Boolean> bRes = loader.postProcess(nodeRoot, executor);

        // Counts are copied and stats shown before waiting on the post-processing result.
        updateFinalResults(loader);

        try
        {
            // Blocks until post-processing ends; the ten-day limit acts as no practical timeout.
            return bRes.get(10, TimeUnit.DAYS).booleanValue();
        } catch (InterruptedException e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
            logMessage(NotificationsUtil.MessType.ERROR.getKey(), "Interruption du chargement du fichier !");
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e)
        {
            Rvlog.logger.error("Error loading RVM file : " + m_importer.getFile().getPath());
            Rvlog.logger.error(Rvlog.toString(e));
            logMessage(NotificationsUtil.MessType.ERROR.getKey(), "Erreur lors du chargement du fichier !");
        }

        // Reached on interruption, execution failure or timeout; loadMergedOBS ignores this
        // result.
        return false;
    }

    private void updateFinalResults(RvLoaderRVM loader)
    {
        // Copies the loader's counts into inherited fields before showing stats.
        m_iPrims = loader.getNbPrim();
        m_iPrimsSkipped = loader.getNbPrimNonInst();
        showStats();
    }


    /**
     * Renvoi une liste de fils.
     *
     * @return List<RvBaseOBS>
     */
    public static List<RvBaseOBS> cloneChildren(RvBaseOBS nodeOBS)
    {
        // Returns a new mutable list, empty when the node has no children or a null child list, so
        // callers never get null.
        List<RvBaseOBS> vNodesChildren;

        if (RvUtil.isNullOrEmpty(nodeOBS.children()))
        {
            vNodesChildren = new ArrayList<>();
        } else
        {
            vNodesChildren = new ArrayList<>(nodeOBS.children());
        }

        return vNodesChildren;
    }

    //---
    //---
    //    Fusion
    //---
    //---

    /**
     * Recherche le même nodeRVM dans l'ATT et fusionne avec. Renvoi vrai en cas de succès.
     *
     * @return boolean
     */
    public boolean merge(@NotNull RvBaseOBS nodeRVM, @NotNull RvBaseOBS nodeATT)
    {
        // Exact, case-sensitive id match. Returning false lets the caller's loop try the next
        // attribute child.
        if (!nodeRVM.id().equals(nodeATT.id()))
        {
            return false;
        }
        // DEBUG - matching pair
        Rvlog.logger.debug("Found matching pair:"
                + "\n\tRVM: " + nodeRVM.printPath()
                + "\n\tATT: " + nodeATT.printPath());

        // 1. add metadata
        if (!nodeRVM.getTextAttributes().isEmpty())
        {
            Rvlog.logger.debug("Trying to overwrite non-empty RVM metadata! " + nodeRVM.printPath());
        }
        // Attribute text is added even when the RVM node already has some; the check above only
        // logs.
        nodeRVM.addTextAttributes(nodeATT.getTextAttributes());

        // 2. merge children
        if (nodeRVM.children() != null
                && nodeATT.children() != null)
        {
            int iTotalATT = nodeATT.children() == null ? 0 : nodeATT.children().size();
            int iTotalRVM = nodeRVM.children() == null ? 0 : nodeRVM.children().size();
            // Each counter starts at its total and drops by one per matched pair. Non-zero values
            // at the end are reported as errors.
            int iRemainingATT = iTotalATT;
            int iRemainingRVM = iTotalRVM;

            // on merge juste le premier (même si il y en a plusieurs)
            for (int i = 0; i < iTotalRVM; i++)
            {
                // Each RVM child stops at the first attribute child that merges. Matched attribute
                // children are not removed, so a later RVM child can match the same one. Example:
                // RVM [A,B] and attribute [B,C] leave one RVM child and one attribute child
                // unmatched.
                for (int j = 0; j < iTotalATT; j++)
                {
                    if (merge(nodeRVM.children().get(i), nodeATT.children().get(j)))
                    {
                        iRemainingATT--;
                        iRemainingRVM--;
                        break; // exit the loop
                    }
                }
            }

            // 3. match the remaining ATT occurrences against the RVM primitives
            if (iRemainingATT > 0
                    && !RvUtil.isNullOrEmpty(nodeRVM.getPrimitives()))
            {
                // Leftover attribute children are matched by id against the RVM node's primitive
                // names. A match only changes the counters; no attributes are copied.
                List<RvPrimitive> vPrims = new ArrayList<>(nodeRVM.getPrimitives());
                int iRemainingPrims = nodeRVM.getPrimitives() == null ? 0 : nodeRVM.getPrimitives().size();

                for (int i = 0; i < vPrims.size(); i++)
                {
                    for (int j = 0; j < nodeATT.children().size(); j++)
                    {
                        // Example: RVM node with primitives [p1,p2] and a leftover attribute child
                        // p1 gives one match, which leaves one primitive and logs "manque 1
                        // primitive(s)".
                        if (vPrims.get(i).getName().equals((nodeATT.children().get(j)).id()))
                        {
                            //DEBUG
                            Rvlog.logger.debug("Found matching primitive:"
                                    + "\n\t" + nodeRVM.printPath()
                                    + "|" + vPrims.get(i).getName()
                                    + "\n\t" + nodeATT.children().get(j).printPath());

                            iRemainingPrims--;
                            iRemainingATT--;
                            break; // exit the loop
                        }
                    }
                }

                if (iRemainingPrims > 0)
                {
                    logMessage(NotificationsUtil.MessType.ERROR.getKey(), "RVM-ATT : " + nodeRVM.printPath() + " manque " + iRemainingPrims + " primitive(s) RVM");
                }
            }

            // 4. ERROR
            if (iRemainingRVM > 0)
            {
                logMessage(NotificationsUtil.MessType.ERROR.getKey(), "RVM-ATT : " + nodeRVM.printPath() + " manque " + iRemainingRVM + " occurrence(s) ATT.");
            }
            if (iRemainingATT > 0)
            {
                logMessage(NotificationsUtil.MessType.ERROR.getKey(), "RVM-ATT : " + nodeATT.printPath() + " manque " + iRemainingATT + " occurrence(s) RVM.");
            }

            // The success message appears only in a development environment, when something was
            // present and every child on both sides was matched.
            if (RvDebug.isDevelopmentEnvironment()
                    && (iTotalATT > 0
                    || iTotalRVM > 0)
                    && iRemainingATT + iRemainingRVM == 0)
            {
                logMessage("SUCCESS", "Merged " + nodeRVM.printPath() + " : " + iTotalATT + "+" + iTotalRVM + " ATT+RVM occurrence(s).");
            }

            // True as soon as the ids match, whatever the child or primitive mismatches.
            return true;
        }

        return true;
    }

    private File getAttFile()
    {
        File fileRVM = getImporter().getFile();
        File path = fileRVM.getParentFile();
        // The base name drops the extension, so "plant.rvm" becomes "plant" plus the attribute
        // extension, in the same folder.
        String name = FilenameUtils.getBaseName(fileRVM.getName());

        File file = new File(path, name + RvUtilFormat.EXT_ATT.getDotExt());

        return file;
    }

}
