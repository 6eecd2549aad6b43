/*
 * Sets up a Parasolid writer in meters that writes B-rep geometry only, with organization and
 * author metadata.
 */
package io.meltavex;

import cadex.Base_LengthUnit;
import cadex.Base_UTF16String;
import cadex.Base_Writer;
import cadex.Para_Writer;
import cadex.Para_WriterParameters;

public class PARASOLIDExport extends CadExExporter
{

    @Override
    protected Base_Writer createWriter() throws InstantiationException, IllegalAccessException
    {
        Para_Writer paraWriter = new Para_Writer();
        Para_WriterParameters sparams = paraWriter.Parameters ();
        sparams.SetLengthUnit(Base_LengthUnit.Base_LU_Meters);
           
        // Only the exact solid geometry is exported; polygon meshes are not written.
        sparams. SetWriteBRepRepresentation(true);
        sparams. SetWritePolyRepresentation(false);
            sparams.SetOrganization(new Base_UTF16String("Example Organization"));
            sparams.SetAuthor(new Base_UTF16String("MySurvey"));   
        return paraWriter;
    }

}
