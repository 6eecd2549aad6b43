/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its IFC reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class IFC_Reader extends Base_Reader {
}
