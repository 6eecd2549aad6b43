package util.picking;

import app.deitem.RvDEItem;
import org.jogamp.java3d.Canvas3D;

/**
 * La classe RvPickingItemElements transporte les informations de base de la
 * géométrie graphique, c'est à dire les 6 critères de picking disponible. Cela
 * représente les index des Arrays pour le point, la ligne, la face de la
 * géométrie de la scène et les index des arrays du plan d'overlay. N'importe
 * quel de ces index peut être à -1 si aucun élément de cette catégorie n'a été
 * sélectionné.
 *
 */
public class RvPickingItemElements {
  /** La classe détail du PickingItemElements (SiteNode, LinkDE...). */
  private Object detail = null;

  /** L'index de la scène pour un sommet. */
  private int vertexIndex = -1;

  /** L'index de la scène pour une arête. */
  private int edgeIndex = -1;

  /** L'index de la scène pour une face. */
  private int faceIndex = -1;

  /** L'index de l'overlay pour un sommet. */
  private int overlayVertexIndex = -1;

  /** L'index de l'overlay pour une arête. */
  private int overlayEdgeIndex = -1;

  /** L'index de l'overlay pour une face. */
  private int overlayFaceIndex = -1;

  /** Le canvas de la vue d'où provient le picking. */
  private Canvas3D srcCanvas = null;

  /**
   * Retourne la Classe détail du PickingItemElements.
   *
   * @return la Classe détail du PickingItemElements
   */
  public Object getDetail() {
    return detail;
  }

  /** Retourne l'index du sommet de la scène. */
  public int getVertexIndex() {
    return vertexIndex;
  }

  /** Retourne l'index de l'arête de la scène. */
  public int getEdgeIndex() {
    return edgeIndex;
  }

  /** Retourne l'index de la face de la scène. */
  public int getFaceIndex() {
    return faceIndex;
  }

  /** Retourne l'index du sommet de l'overlay. */
  public int getOverlayVertexIndex() {
    return overlayVertexIndex;
  }

  /**
   * retourne le canvas d'où provient le picking.
   *
   * @return retourne le canvas d'où provient le picking
   */
  public Canvas3D getSrcCanvas() {
    return srcCanvas;
  }

  /**
   * Fixe le Canvas source du picking.
   *
   * @param cnv le Canvas source du picking
   */
  public void setSrcCanvas(final Canvas3D cnv) {
    this.srcCanvas = cnv;
  }

  /**
   * Fixe la Classe détail du PickingItemElements.
   *
   * @param data la Classe détail du PickingItemElements
   */
  public void setDetail(final Object data) {
    detail = data;
  }

  /**
   * Fixe l'index du sommet de la scène.
   *
   * @param ind l'index du sommet de la scène
   */
  public void setVertexIndex(final int ind) {
    vertexIndex = ind;
  }

  /**
   * Fixe l'index de l'arête de la scène.
   *
   * @param ind l'index de l'arête de la scène
   */
  public void setEdgeIndex(final int ind) {
    edgeIndex = ind;
  }

  /**
   * Fixe l'index de la face de la scène.
   *
   * @param ind l'index de la face de la scène
   */
  public void setFaceIndex(final int ind) {
    faceIndex = ind;
  }

  /**
   * Fixe l'index du sommet de l'overlay.
   *
   * @param ind l'index du sommet de l'overlay
   */
  public void setOverlayVertexIndex(final int ind) {
    overlayVertexIndex = ind;
  }

  /**
   * retourne l'élément du picking le plus pertinent (ordre de pertinence selon
   * leur valeur d'index).
   */
  public RvPickElem getBestPickElem() {
    // Priority: overlay vertex (<1000), overlay edge, overlay face, scene vertex, scene edge,
    // scene face, detail, overlay vertex (>=1000). Returns null when nothing is picked.
    RvPickElem elemPick = null;
    // An overlay vertex ranks first only below 1000. From 1000 up it ranks last, after detail.
    if (overlayVertexIndex != -1 && overlayVertexIndex < RvDEItem.PIVOT_START_INDEX)
      elemPick = new RvPickElem(RvPickElem.ElemType.VERTEX, overlayVertexIndex, RvPickElem.ContainerType.OVERLAY);
    else if (overlayEdgeIndex != -1)
      elemPick = new RvPickElem(RvPickElem.ElemType.EDGE, overlayEdgeIndex, RvPickElem.ContainerType.OVERLAY);
    else if (overlayFaceIndex != -1)
      elemPick = new RvPickElem(RvPickElem.ElemType.FACE, overlayFaceIndex, RvPickElem.ContainerType.OVERLAY);
    else if (vertexIndex != -1)
      elemPick = new RvPickElem(RvPickElem.ElemType.VERTEX, vertexIndex, RvPickElem.ContainerType.SCENE);
    else if (edgeIndex != -1)
      elemPick = new RvPickElem(RvPickElem.ElemType.EDGE, edgeIndex, RvPickElem.ContainerType.SCENE);
    else if (faceIndex != -1)
      elemPick = new RvPickElem(RvPickElem.ElemType.FACE, faceIndex, RvPickElem.ContainerType.SCENE);
    else if (detail != null)
      elemPick = new RvPickElem(RvPickElem.ElemType.DETAIL, detail, RvPickElem.ContainerType.SCENE);
    else if (overlayVertexIndex != -1 && overlayVertexIndex >= RvDEItem.PIVOT_START_INDEX)
      elemPick = new RvPickElem(RvPickElem.ElemType.VERTEX, overlayVertexIndex, RvPickElem.ContainerType.OVERLAY);
    return elemPick;
  }

  /**
   * RAZ.
   */
  public void reset() {
    // -1 for every index plus null canvas and detail is the same state as a fresh instance.
    vertexIndex = -1;
    edgeIndex = -1;
    faceIndex = -1;
    overlayVertexIndex = -1;
    overlayEdgeIndex = -1;
    overlayFaceIndex = -1;
    srcCanvas = null;
    detail = null;
  }

  /**
   * Copie le pickElem en paramètre.
   *
   * @param pickElem le pickElem à copier
   */
  public void clone(final RvPickingItemElements pickElem) {
    // Shallow copy: canvas and detail objects end up shared with the other instance.
    vertexIndex = pickElem.vertexIndex;
    edgeIndex = pickElem.edgeIndex;
    faceIndex = pickElem.faceIndex;
    overlayVertexIndex = pickElem.overlayVertexIndex;
    overlayEdgeIndex = pickElem.overlayEdgeIndex;
    overlayFaceIndex = pickElem.overlayFaceIndex;
    srcCanvas = pickElem.srcCanvas;
    detail = pickElem.detail;
  }

  /**
   * @return true si un des éléments du picking est différent de -1.
   */
  public boolean isSomeElementPicked() {
    // Any overlay vertex counts here, whatever its value, unlike the 1000 limit used in
    // getBestPickElem.
    if (overlayVertexIndex != -1)
      return true;
    if (overlayEdgeIndex != -1)
      return true;
    if (overlayFaceIndex != -1)
      return true;
    if (vertexIndex != -1)
      return true;
    if (edgeIndex != -1)
      return true;
    if (faceIndex != -1)
      return true;
    // A detail alone counts as a pick even when every index is -1.
    if (detail != null)
      return true;
    return false;
  }

  /**
   * @return true si un des éléments du picking de la scène est différent de -1.
   */
  public boolean isSomeElementPickedInTheScene() {
    if (vertexIndex != -1)
      return true;
    if (edgeIndex != -1)
      return true;
    if (faceIndex != -1)
      return true;
    // Detail belongs to the scene, not the overlay, matching the SCENE container used for DETAIL
    // in getBestPickElem.
    if (detail != null)
      return true;
    return false;
  }

  /**
   * @return true si un des éléments du picking de l'overlay est différent de -1.
   */
  public boolean isSomeElementPickedOnTheOverlayPlane() {
    if (overlayVertexIndex != -1)
      return true;
    if (overlayEdgeIndex != -1)
      return true;
    if (overlayFaceIndex != -1)
      return true;
    return false;
  }

  /**
   * @return true si le picking de l'élément en parametre (type/index/container)
   *         display un des éléments du picking
   */
  public boolean containsElement(RvPickElem elem) {
    if (elem == null)
      return false;

    // -1 means "not picked", so an element with index -1 never matches, even a DETAIL one.
    if (elem.index == -1)
      return false;

    // The two loops only select the one entry equal to elem's type and container; they do not
    // widen the match.
    for (RvPickElem.ElemType type : RvPickElem.ElemType.values()) {
      if (type == elem.type) {
        for (RvPickElem.ContainerType ctype : RvPickElem.ContainerType.values()) {
          if (ctype == elem.containerType) {
            switch (type) {
              case VERTEX:
                switch (ctype) {
                  case OVERLAY:
                    if (overlayVertexIndex == elem.index)
                      return true;
                    break;
                  case SCENE:
                    if (vertexIndex == elem.index)
                      return true;
                    break;
                  default:
                    break;
                }
                break;
              case EDGE:
                switch (ctype) {
                  case OVERLAY:
                    if (overlayEdgeIndex == elem.index)
                      return true;
                    break;
                  case SCENE:
                    if (edgeIndex == elem.index)
                      return true;
                    break;
                  default:
                    break;
                }
                break;
              case FACE:
                switch (ctype) {
                  case OVERLAY:
                    if (overlayFaceIndex == elem.index)
                      return true;
                    break;
                  case SCENE:
                    if (faceIndex == elem.index)
                      return true;
                    break;
                  default:
                    break;
                }
                break;
              case DETAIL:
                switch (ctype) {
                  // A DETAIL element in the OVERLAY container never matches.
                  case OVERLAY:
                    // TODO je ne connais pas un utilité
                    break;
                  case SCENE:
                    // Detail is compared by identity, not equals.
                    if (detail == elem.detail)
                      return true;
                    break;
                  default:
                    break;
                }
                break;
              default:
                break;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * toString.
   */
  @Override
  public String toString() {
    String str = "";
    // Returns "empty" when nothing is picked. Otherwise every entry, including the first, starts
    // with "; ".
    if (!isSomeElementPicked())
      return "empty";

    if (vertexIndex != -1)
      str += "; vert: " + vertexIndex;
    if (edgeIndex != -1)
      str += "; edge: " + edgeIndex;
    if (faceIndex != -1)
      str += "; face: " + faceIndex;
    // Unlike the other methods, scene parts are listed before overlay parts here.
    if (overlayVertexIndex != -1)
      str += "; oVert: " + overlayVertexIndex;
    if (overlayEdgeIndex != -1)
      str += "; oEdge: " + overlayEdgeIndex;
    if (overlayFaceIndex != -1)
      str += "; oFace: " + overlayFaceIndex;
    if (detail != null)
      str += "; detail: " + detail.toString();
    return str;
  }
}
