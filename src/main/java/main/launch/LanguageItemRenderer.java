/*
 * Renders each entry of a list or combo box as a light-gray panel holding one white, left-aligned
 * label. The same panel instance is returned for every cell, so each call rewrites the label text.
 * A MySurveyProject shows its display name, any other value its string form, and null an empty
 * label.
 */
package main.launch;

import app.project.MySurveyProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Pour faire un joli "cellRenderer" de la boite de choix des projets
 */
class LanguageItemRenderer extends JPanel implements ListCellRenderer <Object>{
	private static final long serialVersionUID = 1L;
	private JLabel labelItem;
	
	/**
	 * Builds the reusable cell: the label is stretched horizontally with a 1-pixel inset, so the
	 * gray panel background shows as a thin frame around the white label.
	 */
	public LanguageItemRenderer(){
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
	
		labelItem = new JLabel();
		setLayout(gridbag);
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets = new Insets(1,1,1,1);

		labelItem.setOpaque(true);
		labelItem.setHorizontalAlignment(JLabel.LEFT);
		
		add(labelItem,c);	
		setBackground(Color.LIGHT_GRAY);


	}
	
	/**
	 * Selection and focus flags are ignored, so a selected cell looks like any other. Text is two
	 * spaces plus the name: a project whose display name is "Demo" shows "  Demo".
	 */
	@Override
	public Component getListCellRendererComponent(
			JList<?> list, //list
			Object value,//value 
			int index, //cell index
			boolean isSelected, //a chack if the cell is selected
			boolean cellHasFocus
			)
	{	
		MySurveyProject proj=null;
		if (value instanceof MySurveyProject)
			proj = (MySurveyProject) value;
		else {
			labelItem.setText(value == null ? "" : "  " + value);
		}
		if (proj!=null)
		{
			
			String name = proj.getDisplayName();	
			labelItem.setText("  " + name);
		}
		// The 10-pixel left empty border is set again on each call and adds to the two-space
		// padding.
		Border margin=null;
		margin = new EmptyBorder(0,10,0,0);
		labelItem.setBorder(margin);			
		labelItem.setBackground(Color.WHITE);

		return this;
	}
	


	
	
	
}
