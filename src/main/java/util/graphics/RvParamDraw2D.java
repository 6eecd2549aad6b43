package util.graphics;

import java.awt.Composite;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
 * The parameters of a 2D drawing on the overlay: paint, stroke and composite of the filling and
 * of the outline (hedge), and the attributes of the text. A null member means the default of the
 * drawing (for the fill paint, the item's basis colour).
 */
public record RvParamDraw2D(Paint fillPaint, Paint hedgePaint, Stroke fillStroke, Stroke hedgeStroke, Composite fillComposite, Composite hedgeComposite,
		Hashtable<TextAttribute, Object> textAttributeMap) {
}
