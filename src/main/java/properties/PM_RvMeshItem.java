package properties;

/**
 * The property panel of a mesh.
 */
public class PM_RvMeshItem extends PM_RvDEItem {
}
