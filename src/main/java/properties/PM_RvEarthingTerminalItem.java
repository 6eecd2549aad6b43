package properties;

/**
 * The property panel of an earthing terminal.
 */
public class PM_RvEarthingTerminalItem extends PM_RvDEItem {
}
