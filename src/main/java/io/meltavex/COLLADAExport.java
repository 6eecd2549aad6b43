/*
 * Overrides createWriter to hand CadExExporter a COLLADA writer whose parameters are all set
 * before it is returned; the method keeps no state between calls.
 */
package io.meltavex;

import cadex.Base_LengthUnit;
import cadex.Base_UTF16String;
import cadex.Base_Writer;
import cadex.Collada_Writer;
import cadex.Collada_WriterParameters;

public class COLLADAExport extends CadExExporter
{

    /**
     * Exports in meters with BRep geometry only; polygonal representations are not written.
     * Organization and author are fixed strings.
     */
    @Override
    protected Base_Writer createWriter() throws InstantiationException, IllegalAccessException
    {
        Collada_Writer colladaWriter = new Collada_Writer ();
        // Settings are applied to the parameter object obtained here, with no SetParameters call
        // afterwards, unlike FBXExport.
        Collada_WriterParameters sparams = colladaWriter.Parameters ();
        
            sparams.SetLengthUnit(Base_LengthUnit.Base_LU_Meters);
            
            sparams.SetWriteBRepRepresentation(true);  
            // Only BRep geometry is written, so polygon-only content is not exported.
            sparams.SetWritePolyRepresentation(false);
            sparams.SetOrganization(new Base_UTF16String("Example Organization"));
            sparams.SetAuthor(new Base_UTF16String("MySurvey"));   
        return colladaWriter;
    }

}
