/*
 * Records the polygonal and B-rep representations a part reports through visitor callbacks. A
 * later Apply of the same kind replaces the earlier one, and each getter returns null until its
 * Apply has run.
 */
package io.meltavex;

import cadex.ModelData_BRepRepresentation;
import cadex.ModelData_Part;
import cadex.ModelData_PolyRepresentation;

public class RepresentationVisitor extends ModelData_Part.RepresentationVisitor {
  private ModelData_PolyRepresentation m_thePolyRep = null;
  private ModelData_BRepRepresentation m_theBRep = null;

  public ModelData_PolyRepresentation getThePolyRep() {
    return m_thePolyRep;
  }

  public ModelData_BRepRepresentation getTheBRep() {
    return m_theBRep;
  }

  public void Apply(ModelData_PolyRepresentation theRep) {
    m_thePolyRep = theRep;
  }

  public void Apply(ModelData_BRepRepresentation theRep) {
    m_theBRep = theRep;
  }

}
