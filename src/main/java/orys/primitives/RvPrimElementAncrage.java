/*
 * Builds the scene item for this primitive. The "famille" metadata picks the item class, then the
 * transform's first two axis columns, its translation and the four lengths are written as text
 * into the item's theoretical data manager. Metadata is copied over before the theoretical data is
 * processed, and creation is finished only when bCompleteCreation is true.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvEarthingTerminalItem;
import orys.object.RvElementGCItem;
import orys.object.RvPlatineAncrageItem;

import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;

public class RvPrimElementAncrage extends RvPrimitive
{

    public double 	lengthU;	
    public double 	lengthV;	
    public double 	lengthVInt;	
    public double 	lengthN;


    public RvPrimElementAncrage() 
    {
        super("PLATINE");
    }

    @Override
    protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) 
    {
        RvDEItem item = null;
        // A missing metadata set yields "", which falls through to the default branch.
        String famille = (metadataset != null) ? (metadataset.getStringMetadata("famille")) : ("");

        switch( famille )
        {
            case "EARTHING TERMINAL":				
                item = new RvEarthingTerminalItem(appState,project);									
                break;								
            default:				
                item = new RvPlatineAncrageItem(appState,project);
                break;
        }
        
        item.name(this.name, false);
        // Items from both branches are cast to RvElementGCItem here, so each item class must be
        // one.
        RvConfigurationManager mgr = ((RvElementGCItem)item).theoricDataManager();
        // Each vector is stored as its three components joined by single spaces; U and V come from
        // matrix columns 0 and 1, and CENTER from translation column 3.
        mgr.setConfigurationItem("U", transformMatrix.m00 + " " + transformMatrix.m10 + " " + transformMatrix.m20);
        mgr.setConfigurationItem("V", transformMatrix.m01 + " " + transformMatrix.m11 + " " + transformMatrix.m21);
        mgr.setConfigurationItem("CENTER", transformMatrix.m03 + " " + transformMatrix.m13 + " " + transformMatrix.m23);
        mgr.setConfigurationItem("LENGTH U", String.valueOf(lengthU));
        mgr.setConfigurationItem("LENGTH V", String.valueOf(lengthV));
        mgr.setConfigurationItem("LENGTH VINT", String.valueOf(lengthVInt));
        mgr.setConfigurationItem("LENGTH N", String.valueOf(lengthN));
        // Attached only after every theoretical value is set and before the processing step that
        // follows.
        item.addMetadata(metadataset, false);
        ((RvElementGCItem)item).processTheoricData_DUM(messageMgr);

        if(bCompleteCreation)
            item.doneCreating_DUM();
        return item;
    }


}
