package util.graphics;

import app.de.RvDENode;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

import rv3D.Nullable;

public class RvUtilJava3D {
  /**
   * Only direct children are scanned. The first child whose String user data equals the name is
   * cast to BranchGroup, so a matching child of another type throws ClassCastException.
   */
  public static BranchGroup getBranchGroupByName(String name, TransformGroup parentTG) {
    if (parentTG==null) return null;
    for (int i=0; i < parentTG.numChildren(); i++) {
      Node aNode = parentTG.getChild(i);
      Object obj = aNode.getUserData();
      if ( obj != null && obj instanceof String) {
        String str = (String) obj;
        if (str.equals(name)) return (BranchGroup) aNode;
      }
    }
    return null;
  }

  /**
   * Return, if found, the first user data set on the node or one of its parents
   * */
  public static Object getFirstUserDataFound(Node aNode) {
    if(aNode == null) {
      return null;
    }
    Node currNode = aNode;
    boolean bDone = false;
    // Walks up the ancestors and returns the nearest non-null user data of any type, or null once
    // the root is passed.
    do {
      if (bDone) return null;
      if (currNode.getUserData()!=null) return currNode.getUserData();
      currNode = currNode.getParent();
    } while(currNode!=null);
    return null;
  }

  /**
   * Return, if found, the first user data of type RvDENode set on the node or one of its parents
   * */
  @Nullable
  public static RvDENode getFirstUserDataFoundOfTypeDENode(@Nullable Node aNode) {
    // Unlike getFirstUserDataFound, user data of other types is skipped and the search continues
    // upward. A null node returns null.
    Node currNode = aNode;
    while(currNode!=null) {
      Object userData = currNode.getUserData();
      if (userData instanceof RvDENode deItem) {
        return deItem;
      }

      currNode = currNode.getParent();
    }
    return null;
  }
}
