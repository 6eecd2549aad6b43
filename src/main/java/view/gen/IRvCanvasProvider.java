package view.gen;

/**
 * Something that shows its content in a 3D canvas.
 */
public interface IRvCanvasProvider {

	RvCanvas3D canvas();
}
