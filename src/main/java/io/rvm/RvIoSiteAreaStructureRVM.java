/*
 * Reads an RVM file that describes site areas and turns every item in the resulting node tree into
 * a local area named after that item. The loader uses per-mesh grouping and mesh optimization, and
 * its transform comes from the project's native-to-data matrix. Returns null when loading throws.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.localarea.RvSiteLocalArea;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;

import tuples.Matrices;

import util.logging.Rvlog;

public class RvIoSiteAreaStructureRVM
{
    private RvAppState appState;

    public RvIoSiteAreaStructureRVM(RvAppState appState)
    {
        this.appState = appState;
    }

    private int nbPrim = 0;
    private int nbPrimNonInst = 0;

    public int getNbPrim()
    {
        return nbPrim;
    }

    public int getNbPrimNonInst()
    {
        return nbPrimNonInst;
    }

    /**
     * Progress is reported to a console notification, not to a user interface.
     */
    public List<RvSiteLocalArea> load(String filename, RvProject project)
    {
        boolean bOneSingleGroup = false;
        boolean bOneSIngleGroupPerMesh = true;
        boolean bOptimizeMeshes = true;
        IRvNotifProgress notif = new ConsoleNotification();

        RvLoaderRVM loader = new RvLoaderRVM(appState, project, bOneSingleGroup, bOneSIngleGroupPerMesh, bOptimizeMeshes, notif);
        Matrices.Mat4d matNatifRealToData = project.getMatNativeToData(true);
        // A new matrix is built from the project's one and set as the loader's source transform.
        Matrices.Mat4d matrixToApplyToSourceData = new Matrices.Mat4d(matNatifRealToData);
        loader.setMatUserToProjMotor(matrixToApplyToSourceData);

        try
        {
            loader.load(filename);
        } catch (Exception e)
        {
            Rvlog.logger.error("Error while reading Area file : " + filename);
            Rvlog.logger.error(e.getMessage());
            // Logs only the exception message, then returns null instead of a partial list.
            return null;
        }

        // récupérer l'arbre de Items
        List<RvSiteLocalArea> theLocalAreas = new ArrayList<RvSiteLocalArea>();

        // Visits every node in the tree; nodes without an item list are skipped.
        loader.getRootNode().walk(obs ->
        {
            List<RvDEItem> items = obs.getItems();

            if (items == null)
                return;
            else
            {
                for (RvDEItem item : items)
                {
                    // Called on each item before it is wrapped in its area.
                    item.doneCreating_DUM();

                    RvSiteLocalArea area = new RvSiteLocalArea(null, item);

                    area.setName(item.getName());

                    theLocalAreas.add(area);
                }
            }
        });


        return theLocalAreas;
    }
}
