/*
 * Builds an RvSleeveItem from this primitive. It writes the transform's axis columns, its
 * translation and the four lengths as text into the item's theoretical data manager, then attaches
 * metadata and processes the theoretical data. Creation is finished only when bCompleteCreation is
 * true.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvSleeveItem;

import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;

public class RvPrimSleeve  extends RvPrimitive 
{

    public double 	lengthU;	
    public double 	lengthV;	
    public double 	lengthVInt;	
    public double 	lengthN;


    public RvPrimSleeve() 
    {
        super("SLEEVE");
    }


    @Override
    protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) 
    {
        RvSleeveItem item = new RvSleeveItem(appState,project);
        item.name(this.name, false);

        RvConfigurationManager mgr = item.theoricDataManager();
        // Components are joined by single spaces; U and V are matrix columns 0 and 1, and CENTER
        // is translation column 3.
        mgr.setConfigurationItem("U", transformMatrix.m00 + " " + transformMatrix.m10 + " " + transformMatrix.m20);
        mgr.setConfigurationItem("V", transformMatrix.m01 + " " + transformMatrix.m11 + " " + transformMatrix.m21);
        mgr.setConfigurationItem("CENTER", transformMatrix.m03 + " " + transformMatrix.m13 + " " + transformMatrix.m23);
        mgr.setConfigurationItem("LENGTH U", String.valueOf(lengthU));
        mgr.setConfigurationItem("LENGTH V", String.valueOf(lengthV));
        mgr.setConfigurationItem("LENGTH VINT", String.valueOf(lengthVInt));
        mgr.setConfigurationItem("LENGTH N", String.valueOf(lengthN));



        // Attached after all theoretical values are set and before the processing step.
        item.addMetadata(metadataset, false);
        item.processTheoricData_DUM(messageMgr);

        if(bCompleteCreation)
            item.doneCreating_DUM();

        return item;
    }

}
