/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its FBX writer.
 */
package cadex;

public class FBX_WriterParameters extends Base_WriterParameters {
}
