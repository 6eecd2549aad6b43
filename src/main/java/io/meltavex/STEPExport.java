/*
 * Supplies the exporter base class with a STEP writer that writes lengths in meters and emits only
 * B-rep geometry, with polygonal output turned off.
 */
package io.meltavex;

import cadex.Base_LengthUnit;
import cadex.Base_Writer;
import cadex.STEP_Writer;
import cadex.STEP_WriterParameters;

public class STEPExport extends CadExExporter
{

  @Override
  protected Base_Writer createWriter() throws InstantiationException,
          IllegalAccessException
  {
    final STEP_Writer stepWriter = new STEP_Writer();

    final STEP_WriterParameters sparams = stepWriter.Parameters();
    sparams.SetLengthUnit( Base_LengthUnit.Base_LU_Meters );
    sparams.SetWriteBRepRepresentation( true );
    sparams.SetWritePolyRepresentation( false );

    return stepWriter;
  }
}
