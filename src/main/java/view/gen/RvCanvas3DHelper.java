package view.gen;

public class RvCanvas3DHelper {
}
