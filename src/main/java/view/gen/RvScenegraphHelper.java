/*
 * Builds Java 3D scene-graph groups with the capabilities the viewer changes at runtime, shows or
 * hides bounding-box highlights, and dumps a scene graph as indented text. Every bounding-box
 * method assumes the given TransformGroup has a Switch as child 0. That Switch shows its child 0
 * when a box is attached and its child 1 when detached, and its user data records what the box
 * belongs to. The package-private attachBBToElement first resets, then optionally draws, the
 * assembly-root box through attachBBToBoundingBox, and then handles the element's own box through
 * the private overload.
 */
package view.gen;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.project.IRvProject;

import object.obj3d.volumes.RvGenericBoxItem;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import orys.object.RvHoleItem;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

public class RvScenegraphHelper
{

  /**
   * Capabilities have to be set before the group is compiled or goes live, otherwise detaching it
   * or changing its children later throws; the name stored as user data is what getNodeDescription
   * prints and matches against its group labels.
   */
  public static BranchGroup createBG(String sName, boolean bPickable)
  {
    BranchGroup bg = new BranchGroup();
    bg.setPickable(bPickable);
    bg.setCapability(BranchGroup.ALLOW_DETACH);

    bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
    bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
    
    bg.setUserData(sName);
    return bg;
  }

  /**
   * Only transform read is granted here, so calling setTransform on this group once it is live is
   * not allowed.
   */
  public static TransformGroup createTG(String sName, boolean bPickable)
  {
    TransformGroup tg = new TransformGroup();
    tg.setPickable(bPickable);
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    
    tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
    tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
    tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
    
    tg.setUserData(sName);
    return tg;
  }

  /**
   * Unlike the name-based overload, this one also grants transform write, so the matrix can be
   * replaced after the group is live, and it stores no name as user data.
   */
  public static TransformGroup createTG(Matrices.Mat4f mat, boolean bPickable)
  {
    TransformGroup tg = RvMatrixTransformation.createInstanceFullMatrixTransformGroup(mat);
    tg.setPickable(bPickable);
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    
    tg.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
    tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
    tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_READ);
    tg.setCapability(TransformGroup.ALLOW_BOUNDS_WRITE);
    
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    return tg;
  }

  /**
   * Grants only detach and child write/extend, so the children and bounds of this group cannot be
   * read once it is live.
   */
  public static BranchGroup createBGSimple(String sName, boolean bPickable)
  {
    BranchGroup bg = new BranchGroup();
    bg.setPickable(bPickable);
    bg.setCapability(BranchGroup.ALLOW_DETACH);
    
    bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    
    bg.setUserData(sName);
    return bg;
  }

  /**
   * A null canvas returns null silently, while a null item is logged; an exception thrown while
   * building the shapes is logged with the item name, id and canvas name, and null is returned, so
   * callers must handle a null manager.
   */
  public static RvDEItemShapeManager createItemShapeManager(RvDEItem item, RvCanvas3D canvas)
  {
    if (canvas == null)
      return null;
    if (item == null)
    {
      Rvlog.logger.error("Item is null when creating shape manager!");
      return null;
    }
    RvDEItemShapeManager mgr = null;
    try
    {
      mgr = item.createAndFillShapeManager(canvas, item);
    }
    catch (Exception e)
    {
      Rvlog.logger.error("unable to get shape for item " + item.getName() + " id#" + item.id() +
          " to add in panel " + canvas.customName());
      Rvlog.logger.error(Rvlog.toString(e));
    }
    return mgr;
  }

  /**
   * Shows the box only when the element has a box transform, passes the panel display check
   * (skipped when bCheckIfShouldBeDisplayed is false) and asks for a box on selection or hover; in
   * every other case, including a null element, the box is hidden and false is returned.
   */
  private static boolean attachBBToElement(RvDEElement element, TransformGroup translationGroupBB, boolean bCheckIfShouldBeDisplayed, RvPanel inThisPanel)
  {
    Transform3D t = (element != null) ? element.getBoxLocalToDataSystem() : null;
    if ((t != null) && (!bCheckIfShouldBeDisplayed || element.checkIfShouldBeDisplayed(inThisPanel))
        && element.requiresBoundingBoxDisplayWhenSelectedOrHovered())
    {

      IRvProject project = element.getRelatedProject();
      if (project != null)
      {
        // The product is common × local, so the box's local-to-data transform is applied first and
        // the project's data-to-common matrix second, placing the box in the common system.
        if (project.matrixDataToCommonExists()) {
          // axes transformation matrices
          Matrices.Mat4d mtxCommonSyst = project.getMatDataToCommon(false);

          Matrices.Mat4d mtxInDataSyst = new Matrices.Mat4d();
          t.get(mtxInDataSyst);

          Matrices.Mat4d mtx = new Matrices.Mat4d(mtxCommonSyst);
          mtx.mul(mtxInDataSyst);

          t.set(mtx);
        }
      }
      // Records the element on the Switch so getUserData can tell which element is boxed;
      // attachBBToBoundingBox then overwrites this with its own user data.
      Switch SW = (Switch)translationGroupBB.getChild(0);
      SW.setUserData(element);

      translationGroupBB.setTransform(t);
      SW.setWhichChild(0);
      return true;
    }
    else  //no selection nor hovering : remove bounding box
    {
      RvScenegraphHelper.detachBB(translationGroupBB);
      return false;
    }
  }

  /**
   * The box is centred on the bounding box centre with half-lengths as extents; for example,
   * lengthX 4 gives a half-extent of 2. The display check is skipped, and on success the Switch's
   * user data is replaced by userData.
   */
  public static boolean attachBBToBoundingBox(RvBoundingBox boundingBox,
                                              RvProject relatedProject,
                                              TransformGroup translationGroupBB,
                                              RvPanel inThisPanel,
                                              Object userData)
  {
    if (!RvBoundingBox.isValid(boundingBox))
    {
      RvScenegraphHelper.detachBB(translationGroupBB);
      return false;
    }

    RvCartesianSystem cartesian = new RvCartesianSystem();
    cartesian.setOrigin(boundingBox.center());

    RvGenericBoxItem box =
      RvGenericBoxItem.createBox(cartesian, relatedProject, 0.5 * boundingBox.lengthX(), 0.5 * boundingBox.lengthY(), 0.5 * boundingBox.lengthZ());
    if (attachBBToElement(box, translationGroupBB, false, inThisPanel))
    {
      Switch SW = (Switch)translationGroupBB.getChild(0);
      SW.setUserData(userData);
      return true;
    }
    return false;
  }

  /**
   * Returns the element or user data recorded by the last attach, or null after detachBB.
   */
  public static Object getUserData(TransformGroup translationGroupBB)
  {
    Switch SW = (Switch)translationGroupBB.getChild(0);
    return SW.getUserData();
  }

  /**
   Ne pas laisser accéder à la méthode privée attachBBToElement depuis ailleurs,
   car cette méthode ne gère pas les objets assemblés.
   */
  static void attachBBToElement(@Nullable RvDEElement element,
                                @Nullable RvDEItemGroup group,
                                @NotNull TransformGroup transformBB,
                                @NotNull TransformGroup assemblyPartTransformBB,
                                @Nullable RvPanel panel)
  {
    // The assembly root is taken from the element when there is one, otherwise from the group.
    RvDEElement assemblyGroup = null;
    if (element != null)
      assemblyGroup = (RvDEElement)element.getAssemblyRoot();
    else if (group != null)
      assemblyGroup = group.getAssemblyRoot();
    // The assembly box is hidden first so that it stays hidden when there is no root or the root
    // is not displayed in this panel.
    detachBB(assemblyPartTransformBB);

    if ((assemblyGroup != null) && assemblyGroup.checkIfShouldBeDisplayed(panel))
    {
      RvScenegraphHelper.attachBBToBoundingBox(assemblyGroup.getBoundingBox(), assemblyGroup.getRelatedProject(),
                                               assemblyPartTransformBB, panel, assemblyGroup);
    }
    // Always run, even for a null element, in which case the private overload hides the element
    // box.
    RvScenegraphHelper.attachBBToElement(element, transformBB, true, panel);
  }

  public static void detachBB(TransformGroup translationGroupBB)
  {
    // Showing Switch child 1 hides the box, and clearing the user data makes getUserData return
    // null.
    Switch SW = (Switch)translationGroupBB.getChild(0);
    SW.setUserData(null);
    SW.setWhichChild(1);
  }

  /**
   * Returns null when the node's label names a group type whose flag is off, so the caller drops
   * that whole subtree; otherwise returns this node's line followed by the lines of its
   * descendants.
   */
  public static String getNodeDescription(Node node, boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails, int depth)
  {
    String indentToken = "   ";
    String indent = "";
    for (int j = 0; j < depth; j++)
      indent = indent + indentToken;
    // Keeps only the part from "@" onward; for example, "BranchGroup@1a2b" gives "@1a2b".
    String nodePointer = node.toString();
    if (nodePointer.contains("@"))
      nodePointer = nodePointer.substring(nodePointer.indexOf("@"));
    String nodeDescription = indent + node.getClass().getSimpleName() + "(" + nodePointer + ")" + " : ";

    Object userData = node.getUserData();
    boolean bGetDeeper = true;
    String userDataDescription = "";
    if (userData != null)
    {
      // Locators and items end the recursion unless bWithItemDetails is set, so their child shapes
      // are not listed.
      if (userData instanceof RvLocator)
      {
        userDataDescription = ((RvLocator)userData).name();
        if (!bWithItemDetails)
          bGetDeeper = false;
      }
      else if (userData instanceof RvHoleItem)
      {
        userDataDescription = ((RvDEItem)userData).getName();
        if (!bWithItemDetails)
          bGetDeeper = false;
      }
      else if (userData instanceof RvDEItem)
      {
        userDataDescription = ((RvDEItem)userData).getName();
        if (!bWithItemDetails)
          bGetDeeper = false;
      }
      else if (userData instanceof String)
      {
        userDataDescription = userData.toString();
      }
      else
      {
        userDataDescription = userData.getClass().getSimpleName();
      }
      nodeDescription += userDataDescription;
    }
    else
      nodeDescription += "?";

    boolean bProcess = true;
    // Only the label text is matched, so any user data whose description equals one of these
    // labels is filtered the same way.
    switch (userDataDescription)
    {
    case "ITEMS BRANCHGROUP":
      if (!bWithItems)
        bProcess = false;
      break;
    case "STATIONS BRANCHGROUP":
      if (!bWithStations)
        bProcess = false;
      break;
    case "MISC BRANCHGROUP":
    case "MISC TRANSFORMGROUP":
    case "OBJECTS BRANCHGROUP":
    case "OCTREES BRANCHGROUP":
    case "OCTREES TRANSFORMGROUP":
    case "CURSOR3D BRANCHGROUP":
    case "CURSOR3D TRANSFORMGROUP":
      if (!bWithExtras)
        bProcess = false;
      break;
    }

    if (!bProcess)
      return null;
    if (!bGetDeeper)
      return nodeDescription;

    // Only BranchGroup and TransformGroup children are visited, so a Switch or other node is
    // listed without its children; each child is indented one level (three spaces) deeper.
    if (node instanceof BranchGroup)
    {
      BranchGroup bg = (BranchGroup)node;
      for (int i = 0; i < bg.numChildren(); i++)
      {
        Node child = bg.getChild(i);
        String childDescription = getNodeDescription(child, bWithItems, bWithStations, bWithExtras, bWithItemDetails, depth + 1);
        if (childDescription != null)
          nodeDescription += "\n" + childDescription;
      }
    }
    else if (node instanceof TransformGroup)
    {
      TransformGroup tg = (TransformGroup)node;
      for (int i = 0; i < tg.numChildren(); i++)
      {
        Node child = tg.getChild(i);
        String childDescription = RvScenegraphHelper.getNodeDescription(child, bWithItems, bWithStations, bWithExtras, bWithItemDetails, depth + 1);
        if (childDescription != null)
          nodeDescription += "\n" + childDescription;
      }
    }

    return nodeDescription;
  }

}
