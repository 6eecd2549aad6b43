/*
 * Shows the campaigns of a property provider as a table, with one row per campaign and one column
 * per column property of the descriptor, and lets a left click toggle a campaign's loaded or
 * active state. createTable builds the table once, and feedTableContent fills it with a new model
 * and then sets up the known columns. informGUI refreshes that same table, and the mouse adapter
 * calls it after each change so that the cells show the new state. The table's row order must
 * match the provider's campaign list, because a selected row index is used directly as an index
 * into that list.
 */
package properties;

import app.appstate.RvSelectionManager;
import app.project.RvMultiCampaign;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import rv3D.NotNull;

import tasks.RvTask;

import util.graphics.RvColorHelper;

public class RvCampaignTablePropertyEditor extends RvTablePropertyEditor {
	
	
	protected RvCampaignTablePropertyEditor(PM_TableFieldDescriptor desc) {
		super(desc);
	} 
	
	@Override
	protected JTable createTable() {
		// The table gets its content before it is returned, so a new table already shows every
		// campaign.
		JTable table = new ProviderTable(this);
		table.setShowGrid(false);
		table.setShowHorizontalLines(true);
		table.setRowSelectionAllowed(true);
		table.addMouseListener(new CampaignTableMouseAdapter());
		feedTableContent(table);
		return table;
	}

	private void feedTableContent(JTable table) { 
		IRvPropertyProvider provider = getProvider();
		// CAMPAIGN_LIST is expected to hold a List of RvProject; the cast is unchecked, so a list
		// of any other type fails only later, when an element is read.
		List<RvProject> campaigns = (List<RvProject>) provider.getValue(RvMultiCampaign.MultiCampaignProperty.CAMPAIGN_LIST);
		List<IProperty> propertiesList = getDescriptor().getColProps();
		// For example, 3 campaigns and 4 column properties give a 3 by 4 array.
		Object[][] datas = new Object[campaigns.size()][propertiesList.size()]; // One row per campaign, one column per property.
		for(int c = 0; c < campaigns.size(); c++) {
			addCampaignData(datas, campaigns.get(c), c);
		}
		DefaultTableModel tableModel = createTableModel(datas, propertiesList);
		// The model must be set before the column set-up calls below, because those look up
		// columns that exist only once the model is in place.
		table.setModel(tableModel);
		manageNameColumn(table);
		manageColorColumn(table);
		manageIsActiveColumn(table);
		// The loaded column is set up only for a multi-campaign provider.
		if(provider instanceof RvMultiCampaign)
			manageIsLoadedColumn(table);
		
	}

	private void manageIsLoadedColumn(JTable table) {
		RvProject.ProjectProperty isLoaded = RvProject.ProjectProperty.IS_LOADED;
		// JTable.getColumn throws IllegalArgumentException when no column has this identifier.
		table.getColumn(isLoaded.name()).setPreferredWidth(23);
		table.getColumn(isLoaded.name()).setHeaderValue(isLoaded.getTranslation().toString());
		
	}

	private void manageIsActiveColumn(JTable table) {
		RvProject.ProjectProperty isActive = RvProject.ProjectProperty.IS_ACTIVE;
		table.getColumn(isActive.name()).setPreferredWidth(12);
		table.getColumn(isActive.name()).setHeaderValue(isActive.getTranslation().toString());
	 
	}

	private void manageColorColumn(JTable table) {
		RvProject.ProjectProperty color = RvProject.ProjectProperty.COLOR;
		table.getColumn(color.name()).setPreferredWidth(12);
		table.getColumn(color.name()).setCellRenderer(customTableCellRenderer());
		table.getColumn(color.name()).setHeaderValue(color.getTranslation().toString());
	}

	private void manageNameColumn(JTable table) {
		RvProject.ProjectProperty displayName = RvProject.ProjectProperty.DISPLAY_NAME;
		table.getColumn(displayName.name()).setPreferredWidth(100);
		table.getColumn(displayName.name()).setHeaderValue(displayName.getTranslation().toString());
		
	}
	
	private TableCellRenderer customTableCellRenderer() {
		TableCellRenderer ret = (table, value, isSelected, hasFocus,
				row, column) -> {
			// The color column is typed Color by the model, so the value is either a Color or
			// null.
			Color color = (Color) value;
			JLabel label = new JLabel("", SwingConstants.CENTER);
			label.setOpaque(true);
			if (color != null) {
				label.setBackground(color);
				label.setVisible(true);
				label.setToolTipText(RvColorHelper.rgbToString(color));
				Border border = BorderFactory.createLineBorder(Color.BLACK, 1, true ); 
				label.setBorder(border);
			} else {
				// A missing color shows placeholder text and a tooltip instead of a colored
				// swatch.
				label.setText("N/C");
				label.setToolTipText("Aucune couleur");
			}
			return label;

		};
		return ret;
	}
	
	
	private DefaultTableModel createTableModel(Object[][] datas,List<IProperty> list) {
		DefaultTableModel ret = new DefaultTableModel(datas,list.toArray()) {
			private static final long serialVersionUID = 1L; 
			// One class per column, in the same order as the column properties, so getColumnClass
			// can index it by column position.
			Class<?>[] columnTypes = determineColumnTypes(list);

			private Class<?>[] determineColumnTypes(List<IProperty> list) {
				return list.stream().map(this::determineContentClass).toArray(Class<?>[]::new);
			}

			private Class<?> determineContentClass(IProperty p) {
				// The column class decides Swing's default renderer and editor, so BOOLEAN columns
				// appear as check boxes.
				switch(p.getTypeField()) {
				case COLOR: 
					return Color.class; 
				case STRING:
					return String.class;
				case BOOLEAN:
					return Boolean.class;
				default: 
					return Object.class;
				}
			}


			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return columnTypes[columnIndex]; 
			}

			public boolean isCellEditable(int row, int column) {
				// The column identifiers are the property objects passed to the constructor, so an
				// identity check against the enum constant is enough.
				if (columnIdentifiers.elementAt(column) == RvProject.ProjectProperty.IS_LOADED) { // Only the IS_LOADED column can be edited
					return true;
				} else {
					return false;
				}
			}

		};

		return ret;
	}

	private void addCampaignData(Object[][] datas, RvProject rvProject, int c) {
		// Cells are filled in the order of getColProps, the same order used for the model's
		// columns.
		List<IProperty> props = getDescriptor().getColProps();
		for(int i = 0; i < props.size(); i++) {
			IProperty property = props.get(i);
			datas[c][i] = rvProject.getValue(property);
		}
	}
	
	@Override
	protected void informGUI(PM_Helper.ListAction valueFromProvider) {
		// The first call builds the table, and later calls refill the table that already exists,
		// so listeners are not added twice.
		if(m_table == null)
			m_table = createTable();
		else
			feedTableContent(m_table); 
		Rectangle rect = m_table.getCellRect(m_table.getSelectedRow(), m_table.getSelectedRow(), true);
		m_table.scrollRectToVisible(rect);		
		
	}
	
	@Override
	protected PM_Helper.ListAction getTypedValueFromProvider() {
		// Only a multi-campaign provider gives a full-list action; any other provider yields null.
		if(!(getProvider() instanceof RvMultiCampaign))
			return null;
		RvMultiCampaign multiCampaign = (RvMultiCampaign) getProvider();
		return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST,multiCampaign);
	}
	
	class CampaignTableMouseAdapter extends MouseAdapter {
		public CampaignTableMouseAdapter() {
		}
		
		public void mouseReleased(MouseEvent e) {
			// Only releases of the left mouse button act.
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			
			if (m_table == null)
				return;
			
			RvProject p = determineSelectedProject(m_table.getSelectedRow());
			if (p == null)
				return;
			
			// The column of the current selection decides the action, and a click in any other
			// column does nothing.
			if(isPropertySelected(RvProject.ProjectProperty.IS_LOADED))
				changeLoadedProject(p);
			else if(isPropertySelected(RvProject.ProjectProperty.IS_ACTIVE))
				changeActiveProject(p);
			
		}
		
		
		
		
		private void changeLoadedProject(@NotNull RvProject p) {
			// IS_LOADED must hold a Boolean, because a null value fails when it is unboxed. The
			// project is unloaded when it is loaded and reloaded otherwise.
			if((boolean) p.getValue(RvProject.ProjectProperty.IS_LOADED))
				RvProjectManager.getCurrent().unloadProject(p, true, RvTask.NULL());
			else
				RvProjectManager.getCurrent().reloadProject(p, RvTask.NULL(), 0 , true);
			
			// Refreshes the table so the loaded cell shows the project's new state.
			informGUI(null);
		}

		private RvProject determineSelectedProject(int selectedRow) {
			if(selectedRow < 0)
				return null;
			Object campaignList = getProvider().getValue(RvMultiCampaign.MultiCampaignProperty.CAMPAIGN_LIST);
			if (campaignList instanceof List<?> campaigns) {
				// Throws IndexOutOfBoundsException if the row is beyond the end of the list.
				return (RvProject) campaigns.get(selectedRow);
			}
			return null;
		} 
		
		private void changeActiveProject(RvProject project) {
			// Projects that are not loaded cannot become active.
			if(!(boolean) project.getValue(RvProject.ProjectProperty.IS_LOADED))
				return;
			RvSelectionManager crtSelectionManager = RvSelectionManager.getCurrent();
			// Clicking the project that is already active sets the active project back to the main
			// project, and clicking any other project makes that project active.
			if (RvSelectionManager.getActiveProject() == project)
				crtSelectionManager.setActiveProject(RvProjectManager.getCurrent().getMainProject());
			else
				crtSelectionManager.setActiveProject(project);

			informGUI(null);

		}
		
		
		private boolean isPropertySelected(IProperty property) {
			if(m_table == null || property == null)
				return false;
			// Uses the model's column name, which stays the same when a header value is replaced
			// by its translation.
			String propertyName = m_table.getColumnName(m_table.getSelectedColumn());
			if(propertyName == property.name())
				return true;
			return false;
		}

		
	}

 

}
