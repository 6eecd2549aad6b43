package properties;

/**
 * The property panel of a text area.
 */
public class PM_RvTextAreaItem extends PM_RvPointBaseItem {
}
