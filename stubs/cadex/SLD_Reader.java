/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its SolidWorks reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class SLD_Reader extends Base_Reader {
}
