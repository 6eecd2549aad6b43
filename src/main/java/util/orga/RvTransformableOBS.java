package util.orga;

/**
 * A node of a loaded structure (such as a DATAL file) that holds a placed object: its attributes
 * and children are those of {@link RvBaseOBS}.
 */
public class RvTransformableOBS extends RvBaseOBS
{
}
