/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its VRML reader, which reads nothing
 * (see Base_Reader).
 */
package cadex;

public class VRML_Reader extends Base_Reader {
}
