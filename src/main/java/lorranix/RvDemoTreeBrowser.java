/*
 * Shows a tree table with a fixed bank of MAX_COLUMNS campaign state columns, built once into the
 * static table configuration before any campaign is known. On each repaint it shows one column per
 * current campaign and hides the rest, and each visible header gets the campaign's name, with a
 * translated marker on the active one. Events carrying a container operation other than MODIFY
 * trigger a full synchronize instead of this header refresh.
 */
package lorranix;

import app.RvGenericEvent;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import java.util.List;

import javax.swing.table.TableColumn;

import org.jdesktop.swingx.table.TableColumnExt;

import util.RvTranslation;
import util.browser.IRvStructure;
import util.browser.RvTreeBrowser;
import util.components.treeTable.RvTreeTableHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Tree browser showing one state column per demolition campaign.
 */
public class RvDemoTreeBrowser extends RvTreeBrowser {

	private static final int    	MAX_COLUMNS = 20;
	
	protected static RvConfigurationManager s_browserTableMaps = RvTreeTableHelper.createTableParams(
				generateTableStructure(),
				RvItemTreeBrowser.s_tableParameters,
				RvItemTreeBrowser.s_browserTableTitleRenderer,
				RvItemTreeBrowser.s_browserTableRenderers);

	public RvDemoTreeBrowser( IRvStructure struct, RvConfigurationManager resourceManager ){
		super( struct, s_browserTableMaps, resourceManager, RvDemoManager.getInstance().getBrowserType() );
	}

	// ---------------------------------------------------------------- Functions

	public static String getUniqueColumnID( int i ) {
		return "Camp" + i;
	}
	
	/**
	 * Appends one column spec per index to the base item structure; for i = 3 the spec has header
	 * Camp3 and reads its value through getState#3, so no more than MAX_COLUMNS campaign columns
	 * exist.
	 */
	private static String generateTableStructure() {
		StringBuilder res = new StringBuilder(RvItemTreeBrowser.s_tableStructure0);

		for( int i = 0; i < MAX_COLUMNS; ++i ) {
			res.append("header: "+getUniqueColumnID(i)+", \tfield: getState#"+i+",\twidth: 30,\trenderer: stateRenderer;");
		}
		return res.toString();
	}
	
	// ---------------------------------------------------------------- Events

	/** The rebuilt table makes its columns again from the model: the campaigns' names and hidden columns come back. */
	@Override
	protected Runnable whenTableUpdateDone() {
		// Passing null skips the operation check in needsRepaint and goes straight to refreshing
		// visibility and headers.
		return () -> needsRepaint(null);
	}
	
	@Override
	public void needsRepaint( RvGenericEvent e ) {
		
		if( isActionInitiator()) {	// Do not repaint myself
			return;
		}
		
	   	if(e != null ) {
    		// A missing op or a MODIFY only needs the headers refreshed; any other operation
    		// rebuilds the tree through synchronize.
    		RvVolListManager.CONTAINER_OP op  = (RvVolListManager.CONTAINER_OP) e.getEventData("OP");
    		if( op != null && op != RvVolListManager.CONTAINER_OP.MODIFY ){
    			synchronize();
    			return;
    		}
    	}

		List<RvDemoCampaign> camps = RvDemoManager.getInstance().getCampaigns();
		
		List<TableColumn> cols = getColumns(true);
		
		int totalCols = getModel().getColumnCount();
		for( int i = 1; i < totalCols; ++i ) {		// Skip column 0 (not a campaign column)
			int iCamp = i - 1;
			
			// Model column i shows campaign i - 1: with two campaigns, columns 1 and 2 show
			// campaigns 0 and 1, and column 3 onward is hidden.
			boolean 	bVisible = i <= camps.size();
			TableColumnExt col = (TableColumnExt)cols.get(i);
			
			if( col == null ) {
				Rvlog.logger.error("Missing column with header: " + getModel().getColumnName(i) );
				continue;
			}
			col.setVisible( bVisible );
			
			if( bVisible ) {
				// Header with the campaign name, marked when active
				RvDemoCampaign camp = camps.get(iCamp);
				boolean bActive = camp == RvDemoManager.getInstance().getActiveCampaign();
				String name = new StringBuilder()
						.append( camps.get(iCamp).getName())
						.append( bActive ? RvTranslation.getString("RvDemoTreeBrowser.10") : "")
						.toString();

				col.setHeaderValue( name );
			}
		}

		repaint();
	}

}
