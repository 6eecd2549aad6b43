/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its STEP reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class STEP_Reader extends Base_Reader {
}
