/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its COLLADA writer.
 */
package cadex;

public class Collada_WriterParameters extends Base_WriterParameters {
}
