/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its Parasolid writer.
 */
package cadex;

public class Para_WriterParameters extends Base_WriterParameters {
}
