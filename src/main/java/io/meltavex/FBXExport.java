/*
 * Sets up an FBX writer for the shared export process, in meters and with B-rep geometry only.
 */
package io.meltavex;

import cadex.Base_LengthUnit;
import cadex.Base_Writer;
import cadex.FBX_Writer;
import cadex.FBX_WriterParameters;

public class FBXExport extends CadExExporter
{
    @Override
    protected Base_Writer createWriter() throws InstantiationException, IllegalAccessException
    {
        FBX_Writer fbxWriter = null;

            // The parameters are read, changed and then applied back with SetParameters, so the
            // writer uses them.
            fbxWriter = new FBX_Writer ();
            FBX_WriterParameters sparams = fbxWriter.Parameters ();
            sparams.SetLengthUnit(Base_LengthUnit.Base_LU_Meters);
            sparams.SetWriteBRepRepresentation(true);  
            sparams.SetWritePolyRepresentation(false);
            fbxWriter.SetParameters (sparams);
        return fbxWriter;   
    }
    
   
}
