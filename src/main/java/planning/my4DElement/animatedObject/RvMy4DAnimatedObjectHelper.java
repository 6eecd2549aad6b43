/*
 * Copies scene elements into a 4D planning as animated objects, removes them again, and creates
 * planning cameras from a panel's current view. Element items and groups are duplicated into the
 * planning's animated-object group for the element's project before being registered, while other
 * 4D elements are registered as given. Removal first asks the app state to delete the scene
 * element, then drops it from the planning.
 */
package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.util.List;

import notifications.IRvNotifProgress;

import org.jogamp.java3d.Transform3D;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

import tuples.Matrices;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class RvMy4DAnimatedObjectHelper
{

  /**
   * add an animated object (3D element) to my4DPlanning
   */
  public static void addAnimatedObject(RvMy4DPlanning my4dPlanning, IRvElement4D animatedObject)
  {
    if (my4dPlanning == null || animatedObject == null) return;
    IRvElement4D animatedObjectToAdd = null;
    if (animatedObject instanceof RvDEElement)
    {
      RvDEElement element = (RvDEElement)animatedObject;
      boolean bReadOnly = true;
      IRvNotifProgress notif = null;
      RvGroupStructureNode destGsNode = my4dPlanning.getAnimatedObjetMy4DGroup(element.getRelatedProject()).getGroupStructureNode();
      // An RvDEItem is copied on its own; any other RvDEElement is cast to RvDEItemGroup and its
      // whole group structure is copied read-only under the same name, with no progress notifier.
      if (element instanceof RvDEItem)
        animatedObjectToAdd = RvDE.copyItem((RvDEItem)element, destGsNode, animatedObject.name()); 
      else animatedObjectToAdd = RvDE.copyGroup(((RvDEItemGroup)element).getGroupStructureNode(), destGsNode, true, animatedObject.name(), bReadOnly, notif);      
    }
    else animatedObjectToAdd = animatedObject;
    my4dPlanning.addAnimatedObject(animatedObjectToAdd);
  }
  
  /**
   * remove an animated object (3D element) from my4DPlanning
   */
  public static void removeAnimatedObject(RvMy4DPlanning my4dPlanning, IRvElement4D animatedObject)
  {
    if (my4dPlanning == null || animatedObject == null) return;
    List<IRvElement4D> animatedObjects = my4dPlanning.getTransformableItemList();
    // Only objects already in the planning's transformable item list are removed; anything else
    // leaves the planning untouched.
    if (animatedObjects == null || !(animatedObjects.contains(animatedObject))) return;
    if (animatedObject instanceof RvDEElement) my4dPlanning.getAppState().askToDeleteElement((RvDEElement)animatedObject);
    my4dPlanning.removeAnimatedObject(animatedObject);
  }
  
  /**
   * create a new camera
   */
  public static void createNewCamera(RvMy4DModule module, RvPanel panel, RvProject project)
  {
    if (module == null || panel == null) return;
    RvAppState appState = module.getAppState();
    RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
    if (my4dPlanning == null || appState == null) return;
    RvCanvas3D canvas = panel.canvas();
    Transform3D lookAt = canvas.getLookAt();
    Matrices.Mat4f matrix = new Matrices.Mat4f();
    // The camera takes the canvas look-at transform as a 4x4 float matrix, plus its field of view
    // narrowed to float.
    lookAt.get(matrix);
    double fieldOfView = canvas.fieldOfView();
    RvMy4DPlanning.createNewCamera(matrix, (float)fieldOfView, project);
  }
}
