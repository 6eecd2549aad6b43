/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its VRML writer.
 */
package cadex;

public class VRML_WriterParameters extends Base_WriterParameters {
}
