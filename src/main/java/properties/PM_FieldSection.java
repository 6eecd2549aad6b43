/*
 * Groups child field descriptors into one panel laid out by the section's constraints, with an
 * optional titled border and an optional collapse button. render sets the border from the caption
 * and the collapsible state, then either adds the children at once or hands that to a toggle
 * listener. The collapsed state lives in an AtomicBoolean supplied by the caller and read on each
 * toggle, so it is kept from one render to the next. toScript writes a header and then each
 * non-null child two indent levels deeper.
 */
package properties;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.text.RvUtilText;

public class PM_FieldSection implements IFieldDescriptor {
	public final IFieldDescriptor[] m_fields;
	public final RvTranslation m_trCaption;
	@Deprecated
	private final int m_id;
	private final RvConstraints m_constraints;
	/**
	 * Null means the section is not collapsible; otherwise it holds the current collapsed state,
	 * and one instance may be passed to several sections.
	 */
	private AtomicBoolean m_bCollapsed=null;
	@Deprecated
	public PM_FieldSection collapsable(boolean bCollapsed) {
		return collapsable(new AtomicBoolean(bCollapsed));
	}
	public PM_FieldSection collapsable() {
		// A section made collapsible this way starts collapsed.
		return collapsable(new AtomicBoolean(true));
	}
	public PM_FieldSection collapsable(AtomicBoolean bCollapsed) {
		m_bCollapsed = bCollapsed;
		return this;
	}
	public boolean isCollapsable() {
		if(m_bCollapsed!=null) return true;
		return false;
	}
	public PM_FieldSection(RvTranslation trCaption, int id, RvConstraints constraints, IFieldDescriptor... fields) {
		m_trCaption = trCaption;
		// The array is copied so later changes to the caller's array do not reach the section; the
		// descriptors themselves are shared.
		m_fields = Arrays.copyOf(fields, fields.length);
		m_id = id;
		if(constraints!=null)
			m_constraints = constraints;
		else
			m_constraints = new RvConstraints.Mig().gen("wrap 1, ins 0, fillx, gapy 2").horiz("[grow,fill]").vert("");
	}
	public boolean isEmpty() {
		if(m_fields.length==0) return true;
		return false;
	}
	public PM_FieldSection(RvTranslation sLabel, int id, IFieldDescriptor... fields) {
		this(sLabel,id,null,fields);
	}
	public PM_FieldSection(RvTranslation sLabel, IFieldDescriptor... fields) {
		this(sLabel,-1,null,fields);
	}
	public PM_FieldSection(IFieldDescriptor... fields) {
		this(null,-1,null,fields);
	}
	public PM_FieldSection(RvTranslation sLabel, List<IFieldDescriptor> subs) {
		this(sLabel,-1,null,subs.toArray(new IFieldDescriptor[subs.size()]));
	}

	@Override
	public int id() {
		return m_id;
	}
	
	@Override
	public RvConstraints getConstraints() {
		return m_constraints;
	}
	
	@Override
	public JComponent render() {
		// An empty section renders as a bare label with no border or button.
		if(isEmpty()) return new JLabel();
		
		Icon expandIcon = RvIconHelper.setImageIcon("", "APPICONS/expand_icon",16);
		Icon collapseIcon = RvIconHelper.setImageIcon("", "APPICONS/collapse_icon",16);
		JPanel content = new JPanel(m_constraints.construct());
		// A collapsible section without a caption still gets a blank title so the border leaves
		// room for the button; a collapsible caption is padded with spaces so its text starts
		// after the button.
		if(m_trCaption != null || isCollapsable()) {
			if(m_trCaption == null) {
				content.setBorder(BorderFactory.createTitledBorder(" "));
			} else if(m_trCaption.isEmpty() && !isCollapsable()) {
				content.setBorder(BorderFactory.createTitledBorder(""));
			} else { 
				if (isCollapsable()){
					content.setBorder(BorderFactory.createTitledBorder("       "+m_trCaption.toString()));
				}else {
					content.setBorder(BorderFactory.createTitledBorder(m_trCaption.toString()));
				}
			// The tooltip is set only when a caption is present and is either non-empty or
			// collapsible.
			content.setToolTipText(m_trCaption.getTooltip().toString());
			}
		}
			
		if(isCollapsable()) {
			JButton collapser = new JButton("");
			collapser.setContentAreaFilled(false);
			collapser.setBorder(BorderFactory.createEmptyBorder(2, 8, 0, 0));
			// A null event only refreshes the view without toggling the state
			ActionListener l = e->{
				collapser.setText(" ");
					if(e!=null) {
						m_bCollapsed.set(!m_bCollapsed.get());
					}
					if(m_bCollapsed.get()) {
						collapser.setIcon(expandIcon);
						// removeAll also drops the button, which is why it is added back below in
						// both branches.
						content.removeAll();
					}else {
						collapser.setIcon(collapseIcon);
						renderContents(content);
					}
				// The absolute position places the button over the top-left corner of the titled
				// border.
				content.add(collapser,"pos -10px -21px");
				collapser.setText("");
				content.revalidate();
				content.repaint();
			};
			collapser.addActionListener(l);
			// The first call with a null event shows the stored state without toggling it.
			l.actionPerformed(null);
		} else { 
			renderContents(content);
		}
		return content;
	}
	private void renderContents(JPanel content) {
		for(int i=0;i<m_fields.length;i++) {
			IFieldDescriptor sub = m_fields[i];
			if(sub!=null) {
				Component render = PM_Helper.render(sub);
				RvConstraints constraints = sub.getConstraints();
				String sChild;
				if(constraints==null) {
					// A child without its own constraints is placed with the section's default
					// child constraints.
					sChild=m_constraints.m_childConstraints;
				}else {
					sChild=constraints.child();
				}
				content.add(render, sChild);
			} else {
				// A null field becomes a blank cell
				content.add(new JLabel());
			}
		}
	}
	
	@Override
	public IProperty getProperty() {
		return IRvPropertyProvider.SECTION_PROPERTY;
	}
	
	@Override
	public IRvPropertyProvider getProvider() {
		return null;
	}
	@Override
	public boolean toScript(List<String> vLines, int iIndent) {
		String sIndent= RvUtilText.getIndent(iIndent);
		vLines.add(sIndent+"Section : "+(m_trCaption==null?"unset":m_trCaption.getKey()));

		// TODO Options
		vLines.add(sIndent+"  Options : [TODO]");
		
		// The AtomicBoolean prints as its current value, true or false.
		vLines.add(sIndent+"  Collapsed : "+(m_bCollapsed==null?"Disabled":m_bCollapsed));

		if(m_fields.length>0) {
			vLines.add(sIndent+"  Children : [");
			for(IFieldDescriptor child : m_fields) {
				// Null children are skipped here, while render gives them a blank cell.
				if(child!=null) child.toScript(vLines, iIndent+2);
			}
			vLines.add(sIndent+"  ]");
		}
		return true;
	}

}
