/*
 * Supplies the exporter base class with an STL writer set to multi-part output. It writes B-rep
 * geometry only, with polygonal output turned off, and fixed organization and author strings go
 * into its parameters.
 */
package io.meltavex;

import cadex.Base_UTF16String;
import cadex.Base_Writer;
import cadex.STL_Writer;
import cadex.STL_WriterParameters;

public class STLExport extends CadExExporter
{

  @Override
  protected Base_Writer createWriter() throws InstantiationException,
          IllegalAccessException
  {
    final STL_Writer stlWriter = new STL_Writer();

    final STL_WriterParameters sparams = stlWriter.Parameters();
    // With multi-part output on, parts are written separately rather than merged into one body.
    sparams.SetMultiPart( true );
    sparams.SetWriteBRepRepresentation( true );
    sparams.SetWritePolyRepresentation( false );

    sparams.SetOrganization( new Base_UTF16String( "Example Organization" ) );
    sparams.SetAuthor( new Base_UTF16String( "MySurvey" ) );

    return stlWriter;
  }
}
