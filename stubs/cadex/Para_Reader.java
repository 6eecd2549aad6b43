/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its Parasolid reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class Para_Reader extends Base_Reader {
}
