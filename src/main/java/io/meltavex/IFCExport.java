/*
 * Sets up an IFC writer in meters that writes B-rep geometry only and adds organization and author
 * metadata.
 */
package io.meltavex;

import cadex.Base_LengthUnit;
import cadex.Base_UTF16String;
import cadex.Base_Writer;
import cadex.IFC_Writer;
import cadex.IFC_WriterParameters;

public class IFCExport extends CadExExporter
{

    @Override
    protected Base_Writer createWriter() throws InstantiationException, IllegalAccessException
    {
        IFC_Writer ifcWriter = new IFC_Writer();
        IFC_WriterParameters sparams = ifcWriter.Parameters ();
        sparams.SetLengthUnit(Base_LengthUnit.Base_LU_Meters);
        // Turns B-rep output on and polygon output off, so only exact geometry is written and no
        // tessellated copy.
        sparams.SetWriteBRepRepresentation(true);  
        sparams.SetWritePolyRepresentation(false);
        sparams.SetOrganization(new Base_UTF16String("Example Organization"));
        sparams.SetAuthor(new Base_UTF16String("MySurvey"));   
        return ifcWriter;
    }

}
