/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its IFC writer.
 */
package cadex;

public class IFC_WriterParameters extends Base_WriterParameters {
}
