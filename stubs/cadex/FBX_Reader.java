/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its FBX reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class FBX_Reader extends Base_Reader {
}
