/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its COLLADA reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class Collada_Reader extends Base_Reader {
}
