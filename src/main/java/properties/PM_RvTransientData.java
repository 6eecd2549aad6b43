package properties;

/**
 * The property panel of transient data.
 */
public class PM_RvTransientData extends PM_Base.NotElement {
}
