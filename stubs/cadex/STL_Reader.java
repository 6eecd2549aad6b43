/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its STL reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class STL_Reader extends Base_Reader {
}
