/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its STEP writer.
 */
package cadex;

public class STEP_WriterParameters extends Base_WriterParameters {
}
