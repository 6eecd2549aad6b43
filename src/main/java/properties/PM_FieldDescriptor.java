/*
 * Shows one property through an editor that PM_Helper builds from this descriptor, and writes the
 * descriptor out as indented script lines. The caption, property, provider and layout constraints
 * are kept by the base class and read back here through its getters.
 */
package properties;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import rv3D.NotNull;

import util.RvTranslation;
import util.gen.RvUtil;
import util.text.RvUtilText;

public class PM_FieldDescriptor extends AbstractFieldDescriptor {
	public PM_FieldDescriptor(RvTranslation caption, IProperty eProp, @NotNull IRvPropertyProvider provider, RvConstraints migConstraints) {
		super(caption,eProp,provider,migConstraints);
	}
	public PM_FieldDescriptor(RvTranslation caption, IProperty eProp, @NotNull IRvPropertyProvider provider) {
		this(caption,eProp,provider,null);
	}

	@Override
	public JComponent render() {
		RvPropertyEditor<?> editor = getEditor();
		// When PM_Helper has no editor for this descriptor, a label naming the property, its type
		// and the provider class takes the editor's place.
		if(editor==null)return new JLabel(""+getProperty()+" "+getType().toString()+" editor missing for "+getProvider().getClass().getSimpleName());
		return editor.getComponent();
	}
	public RvPropertyEditor<?> getEditor() {
		// Asks PM_Helper on every call; render calls it once per rendering.
		return PM_Helper.createSimpleEditor(this);
	}
	
	@Override
	public boolean toScript(List<String> vLines, int iIndent) {
		String sIndent= RvUtilText.getIndent(iIndent);
		vLines.add(sIndent+"Prop : "+getProperty().toString());
		RvConstraints migConstraints = getConstraints();
		// The Mig line is written only for non-empty constraints, and the caption line only for a
		// non-empty caption, both one level under the Prop line.
		if(!RvUtil.isNullOrEmpty(migConstraints)) {
			vLines.add(sIndent+"  Mig : "+getConstraints().toScript());
		}
		RvTranslation tr = getCaption();
		if(!RvUtil.isNullOrEmpty(tr)) {
			vLines.add(sIndent+"  Caption : "+tr.getKey());
		}
		return true;
	}

}
