package properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

import tuples.Tuple3;

import util.components.RvPointPanel;

/**
 * A point editor for a direction, which keeps the tool that draws the axis in step with it.
 */
public class RvVectorPropertyEditor extends RvPointPropertyEditor {
	private final ToolAxes m_tool;
	private final JPanel m_panelParent;

	/**
	 * @param panelParent the panel that holds the editor, may be null
	 */
	public RvVectorPropertyEditor(AbstractFieldDescriptor desc, ToolAxes tool, JPanel panelParent) {
		super(desc);
		m_tool = tool;
		m_panelParent = panelParent;
	}

	@Override
	protected JComponent createComponent() {
		m_panelMain = new RvPointPanel(getTitle(), true, getType(), getEditable(), m_panelParent);
		m_panelMain.setRealPointCoordinates(get());
		Object ptReal = get();
		if (m_tool != null && ptReal instanceof org.jogamp.vecmath.Tuple3d t)
			m_tool.setDirection(t);
		m_panelMain.addListener(this::onEditionHappened);
		return m_panelMain;
	}

	@Override
	protected void onEditionHappened(Tuple3 ptRealFromGUI) {
		super.onEditionHappened(ptRealFromGUI);
		if (m_tool != null && ptRealFromGUI instanceof org.jogamp.vecmath.Tuple3d t)
			m_tool.setDirection(t);
	}
}
