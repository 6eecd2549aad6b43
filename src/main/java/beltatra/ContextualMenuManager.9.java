package beltatra;
import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.LocSourceType;
import io.project.IRvProject;
import java.awt.Point;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.JOptionPane;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import planning.RvMy4DModule;
import pov.RvLocator;
import pov.panoramic.ErrorCodes;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import util.RvMutable;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.opencv.RvPathline;
import util.orga.Feature;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

public class ContextualMenuManager extends RvContextualMenuManager
{
    /**
     * Builds the proof-of-concept submenu. It returns null when neither POC nor debug features are
     * on, when running on a touch screen, or when no entry was added, so callers must handle null.
     */
    private RvPopupMenu.RvMenuItemGroup createPOCMenuEntries(RvProject refProject, @NotNull RvPanel panel)
    {
        if (!Feature.POCFeatures.isAvailable()
             && !Feature.DebugMode.isAvailable()
           )
        {
            return null;
        }
        if (Feature.TOUCH_SCREEN.isAvailable())
        {
            return null;
        }
        List<IRvMenuItem> subMenuItems;
        subMenuItems = new ArrayList<>();
        RvCanvas3D canvas      = panel.canvas();
        canvas.getPointOfView();

        RvTranslation itemText = null;

        if (Feature.PLANNING.isAvailable()
                && Feature.MY4D_EXTENDED.isAvailable())
        {
            RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
            if (my4dModule != null)
            {
                addOrRemoveAnimatedObjectMenu(panel, subMenuItems, my4dModule);
            }
        }

        // The position is read once, when the menu is built. Every entry that uses it picks where
        // the menu was opened, not where the cursor is when the entry is clicked.
        Point mousePos = panel.getMousePosition();

        manageHoveredCloudPointMenuItem(panel, subMenuItems, mousePos);

        boolean octreeAvailable  = RvProjectManager.getCurrent().isVisitingModeAvailable();
        // Entries that need the octree are offered only in visiting mode and only on a 3D panel.
        if (octreeAvailable && panel instanceof RvPanel3D)
        {
            Matrices.Mat4d matInCommon = panel.canvas().calculateFrustumToCommon(false);
            createVirtualHere(matInCommon, subMenuItems, null, LocSourceType.VIRTUAL);
            batchVirtual(subMenuItems, RvSelectionManager.getActiveSiteStructure());
            // The separator keeps the virtual-locator entries apart from the clone and pathline
            // entries that follow.
            subMenuItems.add(new RvPopupMenu.Separator());
            addEntryClone(subMenuItems);
            addEntryPathLine(subMenuItems);
        }

        fileDialogTest(subMenuItems);

        compareDBs(subMenuItems);
        manageImmediateModeBar(panel, subMenuItems);

        managePrintModel3dOctree(subMenuItems);
        manageAnalyseModel3dOctreeDensity(subMenuItems);

        createMenuClipping(RvSelectionManager.getActiveProject(), panel, mousePos, subMenuItems);

        if (panel instanceof RvPanel3D d)
        {
            // The octree may be null here. In that case only the grid picking bench is built
            // below.
            RvPointCloudOctree octree = RvUtil.defaultIfNull(refProject, IRvProject::getMainCampaignOctree, null);
            List<IRvMenuItem> pickBench = createPickBenchItems(octree, d);
            RvPopupMenu.addSection(subMenuItems, pickBench);
        }

        // An empty list gives null rather than an empty group.
        if (subMenuItems.isEmpty())
        {
            return null;
        }
        else
        {
			RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
            pocMenuGroup.add(subMenuItems);
            return pocMenuGroup;
        }
    }

    /**
     * Builds the picking and reading benchmarks for one 3D panel. The reading and center-pick
     * entries exist only when an octree is given.
     */
    private List<IRvMenuItem> createPickBenchItems(RvPointCloudOctree octree, RvPanel3D panel3D)
    {
        List<IRvMenuItem> list = new ArrayList<>();

        RvTranslation itemText = new RvTranslation("BENCH PERF PICKING ON POINT CLOUD");
        String pico = "";
        Runnable r = () -> {
            String msg;

            int steppix = 100 ;
            int w = panel3D.getWidth();
            int h = panel3D.getHeight();

            // The panel is sampled on a grid every 100 pixels, truncated toward zero. For example,
            // w=1050 gives 10 columns at x=0,100,…,900, so the last 150 pixels are never sampled.
            int nbStepX = (int)((double)w/(double)steppix);
            int nbStepY = (int)((double)h/(double)steppix);

            long totalTimeFoundPoint = 0l;
            int nbFoundPoint = 0;
            long totalTimeNoMatch = 0;
            int nbNoMatch = 0;

            for (int iStepX=0; iStepX<nbStepX; iStepX++)
            {
                int pixelPosX = iStepX*steppix;
                if (pixelPosX<0 || pixelPosX>=w)
                    continue;

                msg = "processing iStepX = "+iStepX+" / "+nbStepX;
                Rvlog.logger.debug(msg);

                for (int iStepY=0; iStepY<nbStepY; iStepY++)
                {
                    int pixelPosY = iStepY*steppix;
                    if (pixelPosY<0 || pixelPosY>=h)
                        continue;

                    // Picks are timed with the wall clock in milliseconds, so a pick that takes
                    // less than one millisecond adds 0 to the totals.
                    long timemilli = System.currentTimeMillis();
                    RvPickPointInfo pickePoint = panel3D. getHoveredPointOfTheCloud  (pixelPosX, pixelPosY, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);
                    if (pickePoint != null)
                    {
                        totalTimeFoundPoint+= System.currentTimeMillis()-timemilli;
                        nbFoundPoint++;
                    }
                    else
                    {
                        totalTimeNoMatch+= System.currentTimeMillis()-timemilli;
                        nbNoMatch++;
                    }
                }
            }

            msg = "BENCH PERF PICKING ON POINT CLOUD DONE FOR PANEL "+panel3D.customName();
            msg+= "\n";
            msg+= "\nNumber of points found : "+nbFoundPoint;
            msg+= "\nNumber of no match : "+nbNoMatch;
            msg+= "\nTotal time spent when points were found : "+Math.round(totalTimeFoundPoint/1000)+" s";
            msg+= "\nTotal time spent when didn't find point : "+Math.round(totalTimeNoMatch/1000)+" s";
            // This guard avoids division by zero when no pick found a point. The average is an
            // integer number of milliseconds.
            if (nbFoundPoint!=0)
            msg+= "\nAverage unit picking time when a point is found : "+(int)((totalTimeFoundPoint)/(nbFoundPoint))+" millisec";
            if (nbNoMatch!=0)
            msg+= "\nAverage unit picking time when no match         : "+(int)((totalTimeNoMatch)/(nbNoMatch))+" millisec";

            Rvlog.logger.debug(msg);

            JOptionPane.showMessageDialog(getCore().getFrame(), msg, "BENCH PERF PICKING ON POINT CLOUD DONE", JOptionPane.INFORMATION_MESSAGE);
        };
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, pico, r);
        // Every bench entry is added in its advanced form.
        list.add(menuItem.advanced());


        if (octree!=null)
        {
            itemText = new RvTranslation("READ POINT CLOUD DISPLAYED NODES");
            pico = "";
            r = () -> {

                Points.Point3d accu = new Points.Point3d();
                Consumer<IRvSpatialIndexingRecord> actionOnPoint = (IRvSpatialIndexingRecord rec) -> {
                };

                RvPointCloudOctreeNode root = octree.getRoot();
                // The first pass only counts displayed nodes, so the progress log in the second
                // pass can show "n / total".
                final RvMutable.Long nbDisplayedNodes = new RvMutable.Long();
                root.forAllNodesRecursiveIncludingMe(node -> {
                    RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode)node;
                    // Both passes skip nodes that are not displayed in this panel's canvas, so the
                    // count and the reads cover the same nodes.
                    if (!pcnode.isDisplayed(panel3D.canvas()))
                        return;
                    nbDisplayedNodes.increment();
                });

                final RvMutable.Long nbPointsRead = new RvMutable.Long();
                final RvMutable.Long totalTimeMilli = new RvMutable.Long();
                final RvMutable.Long nbNodesReadSoFar = new RvMutable.Long();
                Consumer<RvOctreeNode> whatToDo = (RvOctreeNode node) -> {
                    RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode)node;
                    if (!pcnode.isDisplayed(panel3D.canvas()))
                        return;
                    long timemilli = System.currentTimeMillis();
                    for (IRvSpatialIndexingRecord rec : pcnode)
                    {
                        actionOnPoint.accept(rec);
                    }
                    totalTimeMilli.set(totalTimeMilli.get()+ System.currentTimeMillis()-timemilli);
                    // The point count comes from the node's own count, not from counting the
                    // records iterated above.
                    nbPointsRead.set(nbPointsRead.get()+pcnode.getNbEigenPoints());
                    nbNodesReadSoFar.increment();

                    String m = "Nodes read so far : "+nbNodesReadSoFar.get()+" / "+nbDisplayedNodes.get();
                    Rvlog.logger.debug(m);
                };

                root.forAllNodesRecursiveIncludingMe(whatToDo);

                String msg = "READ POINT CLOUD DISPLAYED NODES ON PANEL "+panel3D.customName();
                msg+= "\n";
                msg+= "\nNumber of points read : "+nbPointsRead.get();
                msg+= "\nTotal time spent reading points : "+Math.round(totalTimeMilli.get()/1000)+" s";
                if (nbPointsRead.get()!=0)
                msg+= "\nAverage reading time for 1 million points : "+(int)((totalTimeMilli.get()*1000000)/(nbPointsRead.get()))+" millisec";
                msg+= "\naccu : "+ RvUtil.getStringCoordinatesNoUnit(accu, " ");

                Rvlog.logger.debug(msg);

                JOptionPane.showMessageDialog(getCore().getFrame(), msg, "READ POINT CLOUD DISPLAYED NODES DONE", JOptionPane.INFORMATION_MESSAGE);
            };

            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText, pico, r);
            list.add(menuItem1.advanced());
        }

        if (octree!=null)
        {
            itemText = new RvTranslation("PICK AT THE CENTER OF THE VIEW");
            pico = "";
            r = () -> {

                int w = panel3D.getWidth();
                int h = panel3D.getHeight();

                String msg = "PICK AT THE CENTER OF THE VIEW ON PANEL "+panel3D.customName();
                Rvlog.logger.debug(msg);

                // Picks once at the integer center of the panel. For example, 801x600 gives
                // (400,300). Only the log line reports anything.
                panel3D. getHoveredPointOfTheCloud  (w/2, h/2, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);
            };

            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText, pico, r);
            list.add(menuItem1.advanced());
        }

        return list;
    }

    protected void manageAnalyseModel3dOctreeDensity(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation itemText = new RvTranslation("ANALYSE MODEL3D OCTREE DENSITY");
        String pico = "icons/toolbar/POC.png";
        Runnable r = createAnalyseModel3DOctreeDensityRunnable();
        subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, pico, r));
        return;
    }

    protected Runnable createAnalyseModel3DOctreeDensityRunnable()
    {
        return () ->
        {
            String msg;
            RvModel3DOctree modelOctree
                    = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree();
            RvOctreeNode root = modelOctree.getRoot();
            // Builds 20 slots of 100 models each (1000/10). Slots 0–9 cover 0–999 models, below
            // the 1000 threshold. Slots 10–19 cover 1000 and up.
            int halfNbSlots = 10;
            int nbSlots = 2* halfNbSlots;
            double delta = 1000.0 / halfNbSlots;

            int[] densityHisto = new int[nbSlots];
            final RvMutable.Int nbNodesUnderThreshold = new RvMutable.Int();
            final RvMutable.Int nbNodesExceedingThreshold = new RvMutable.Int();
            Consumer<RvOctreeNode> whatToDo
                    = (RvOctreeNode node) ->
            {
                // Truncation picks the slot, and the clamp puts every node with 1900 or more
                // models into the last slot. For example, 1234 models gives slot 12, and 5000
                // models gives slot 19.
                int slotIndexDbl = Math.min( (int) (node.nbModels() / delta), nbSlots-1);
                densityHisto[slotIndexDbl]++;

                // A slot below halfNbSlots means the node holds fewer than 1000 models.
                if (slotIndexDbl<halfNbSlots)
                {
                    nbNodesUnderThreshold.increment();
                }
                else {
                    nbNodesExceedingThreshold.increment();
                }
            };

            root.forAllNodesRecursiveIncludingMe(whatToDo);
            msg = createAnalyseModel3DOctreeDensityMsg(halfNbSlots, nbSlots, delta, densityHisto, nbNodesUnderThreshold, nbNodesExceedingThreshold);
            JOptionPane.showMessageDialog(getCore().getFrame(), msg, "ANALYSE MODEL3D OCTREE DENSITY", JOptionPane.INFORMATION_MESSAGE);
        };
    }


    /**
     * Formats the histogram. Each half is listed only when it holds at least one node. Bounds are
     * printed as truncated integers, e.g. "between 100 and 200".
     */
    protected String createAnalyseModel3DOctreeDensityMsg(int halfNbSlots, int nbSlots, double delta,
                                                          int[] densityHisto, RvMutable.Int nbNodesUnderThreshold, RvMutable.Int nbNodesExceedingThreshold)
    {
        StringBuilder msg = new StringBuilder("Density threshold = 1000 models");
        msg.append(("\n\nNb nodes under thresold = " + nbNodesUnderThreshold.get()));
        if (nbNodesUnderThreshold.get() > 0) {
            for (int i = 0; i < halfNbSlots; i++) {
                msg.append("\n- between " + (int) (i * delta)
                        + " and " + (int) ((i + 1) * delta)
                        + " : " + densityHisto[i] + "\t");
            }
        }
        msg.append(("\n\nNb nodes exceeding thresold = " + nbNodesExceedingThreshold.get()));
        if (nbNodesExceedingThreshold.get() > 0) {
            for (int i = halfNbSlots; i < nbSlots; i++) {
                // The last slot is open-ended because of the clamp, so it is printed as "higher
                // than 1900" instead of a range.
                if (i < nbSlots - 1) {
                    msg.append("\n- between " + (int) (i * delta)
                            + " and " + (int) ((i + 1) * delta)
                            + " : " + densityHisto[i] + "\t");
                }
                else {
                    msg.append("\n- higher than " + (int) ((nbSlots - 1) * delta)
                            + " : " + densityHisto[i] + "\t");
                }
            }
        }
        return msg.toString();
    }

    protected void managePrintModel3dOctree(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation itemText = new RvTranslation("PRINT MODEL3D OCTREE");
        String pico = "icons/toolbar/POC.png";
        Runnable r = createPrintModel3dOctreeRunnable();
        subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, pico, r));
        return;
    }

    protected Runnable createPrintModel3dOctreeRunnable()
    {
        return () ->
        {
            String deDir = RvProjectManager.getCurrent().getMainProject().getDEDirectory();
            // The file name is fixed. Opening a PrintWriter on an existing file truncates it, so
            // each run overwrites the previous dump.
            Path exportPath = Paths.get(deDir, "MODEL3D OCTREE.txt");

            List<String> lines = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree().getMyDescriptionAsList(true);
            try (PrintWriter out = new PrintWriter(exportPath.toFile()))
            {
                for (String line : lines)
                {
                    out.println(line);
                }
            }
            catch (IOException e)
            {
                // A write failure is only logged. The "done" message below is still logged.
                Rvlog.logger.error("Couldn't write file: {}", exportPath::toString);
            }

            Rvlog.logger.debug("PRINT MODEL3D OCTREE done, see file {}", exportPath::toString);
        };
    }

    protected void manageImmediateModeBar(RvPanel panel, List<IRvMenuItem> subMenuItems)
    {
        // The toggle is offered on every panel type except VIEW3D.
        if (panel.frameType()!= RvAppState.FrameType.VIEW3D )
        {
            RvTranslation itemText = new RvTranslation("toggle imToolBar");
            String pico = "icons/toolbar/POC.png";
            Runnable r = panel::toggleIMToolBar;
            subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, pico, r));
        }
    }

    protected void manageHoveredCloudPointMenuItem(RvPanel panel, List<IRvMenuItem> subMenuItems, Point mousePos)
    {
        RvTranslation itemText;
        Runnable r;
        RvPopupMenu.RvMenuItem menuitem;
        itemText = new RvTranslation("ContextualMenuManager.getHoveredCloudPoint");
        r = createHoveredCloudPointMenuRunnable(panel, mousePos);
        // This uses the helper's item factory with fixed flags, unlike the other entries, which
        // build items directly.
        menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        subMenuItems.add(menuitem);
        subMenuItems.add(new RvPopupMenu.Separator());
    }

    protected Runnable createHoveredCloudPointMenuRunnable(RvPanel panel, Point mousePos)
    {
        return () -> {
            // Uses STANDARD point quality, while the bench entries use anyFilterPointQuality, so
            // results can differ for the same pixel.
            RvPickPointInfo pi = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
            String msg = createHoveredCloudPointMenuMessage(pi);
            JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), msg, "Hovered point of the cloud", JOptionPane.YES_OPTION);
        };
    }

    protected String createHoveredCloudPointMenuMessage(RvPickPointInfo pi)
    {
        // With no point found, the message holds only the "not found" text.
        StringBuilder msg = new StringBuilder(pi == null ? "Aucun point trouvé" : "");
        if (pi != null)
        {
            msg.append("Point trouvé :\n");
            msg.append("coordonnées motor: "+ pi.getRecord().getXD()+" "+ pi.getRecord().getYD()+" ");
            msg.append(pi.getRecord().getZD() + "\n");
            // The node id is shown only when the record's user data is a point-cloud octree node.
            // Other user data is ignored.
            if (pi.getRecord().getUserData() != null)
            {
                Object userData = pi.getRecord().getUserData();
                if (userData instanceof RvPointCloudOctreeNode node)
                {
                    msg.append("node id: " + node.getNodeIntegerGlobalId());
                }
            }
        }
        return msg.toString();
    }

    private void addEntryPathLine(List<IRvMenuItem> subMenuItems) {
        RvTranslation tr = new RvTranslation("Create pathline");
        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, false, "icons/toolbar/POC.png", RvPathline::importFromMeshroom));
    }

    /**
     * Adds demolition entries only when DEMOL_EDIT is available and the demo frame is visible.
     */
    private void createDemolRefreshEntry(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov1) {
        // demol refresh entry
        if (Feature.DEMOL_EDIT.isAvailable()) {
            if (getCore().isDemoManFrameVisible())
            {
                RvLocator loc = pov1.locator();
                // Without a locator, nothing is added, not even the separator.
                if (loc == null) {
                    return;
                }
                addRefreshDemoView(contextualMenuItems, pov1, loc);
                // The refresh entry is always added once a locator exists. The export entry
                // requires prepareDemo to return SUCCESS.
                if (loc.prepareDemo() == ErrorCodes.SUCCESS)
                {
                    addExportStationMenu(contextualMenuItems, loc);
                }
                contextualMenuItems.add(new RvPopupMenu.Separator());
            }
        }
    }

    /**
     * Same as the two-argument overload with null as the second argument.
     */
    @Reflect
    public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e) {
        return getContextualMenuItemsOrthoView(e, null);
    }

}
