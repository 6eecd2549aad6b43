package properties;

/**
 * The property panel of a level of the site that the user edits: the fields of a level, which the
 * level lets edit.
 */
public class PM_RvEditableSiteStructureNode extends PM_RvSiteStructureNode {
}
