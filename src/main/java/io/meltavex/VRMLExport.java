/*
 * Supplies CadExExporter with a VRML writer that outputs meters, writes the B-Rep representation
 * without the polygonal one, and sets organization and author metadata.
 */
package io.meltavex;

import cadex.Base_LengthUnit;
import cadex.Base_UTF16String;
import cadex.Base_Writer;
import cadex.VRML_Writer;
import cadex.VRML_WriterParameters;

public class VRMLExport extends CadExExporter
{
    @Override
    protected Base_Writer createWriter( ) throws InstantiationException, IllegalAccessException
    {
        VRML_Writer vrmlWriter = new VRML_Writer( );

        VRML_WriterParameters sparams = vrmlWriter.Parameters( );

        // Lengths are written in meters whatever the source unit.
        sparams.SetLengthUnit( Base_LengthUnit.Base_LU_Meters );
        sparams.SetWriteBRepRepresentation( true );
        sparams.SetWritePolyRepresentation( false );
        sparams.SetOrganization( new Base_UTF16String( "Example Organization" ) );
        sparams.SetAuthor( new Base_UTF16String( "MySurvey" ) );

        return vrmlWriter;
    }
}
