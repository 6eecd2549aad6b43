/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its DXF reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class DXF_Reader extends Base_Reader {
}
