package properties;

/**
 * The property panel of the manager of transient data.
 */
public class PM_RvTransientDataManager extends PM_Base.NotElement {
}
