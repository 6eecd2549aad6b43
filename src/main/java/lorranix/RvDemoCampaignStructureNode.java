/*
 * Wraps one demolition campaign as a structure node, handing it out as the node's data and turning
 * it into display strings through the @Reflect methods: stage title, participant count, date, name
 * and a status-based type key. The context-menu callback is one static shared by every node, and
 * the campaign set in the constructor can be replaced through setData.
 */
package lorranix;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.Function;

import rv3D.NotNull;
import rv3D.Reflect;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;

import view.pov.IRvMenuProvider;

/**
 * Represents a demolition campaign in the structure
 */
public class RvDemoCampaignStructureNode extends RvStructureNode  {
	
	private RvDemoCampaign m_campaign;

	@Override
	public Object getData() {
		return getCampaign();
	}
	@Override
	public void setData( Object data ) {
		// The cast throws ClassCastException for any object that is not an RvDemoCampaign, while
		// null data clears the campaign.
		m_campaign = (RvDemoCampaign)data;
	}
	
	// ---------------------------------------------------------------- Getter/setter
	
	public RvDemoCampaign getCampaign() {
		return m_campaign;
	}
	
	// ---------------------------------------------------------------- Constructor

	public RvDemoCampaignStructureNode( RvDemoCampaignStructure campaignStructure, RvDemoCampaign camp ) {
		super( campaignStructure );

		m_campaign = camp;
	}

	// ---------------------------------------------------------------- Functions

	@NotNull
	protected static Function<RvContextMenuEvent, List<IRvMenuItem>>  s_contextCB = IRvMenuProvider.defaultCallback();

	/**
	 * Replaces the callback that getCallBack returns for every instance, including nodes already
	 * built.
	 */
	public static void setCallBack( @NotNull Function<RvContextMenuEvent, List<IRvMenuItem>> callback ) { s_contextCB = callback; }
	
	@Override
	@NotNull
	public Function<RvContextMenuEvent, List<IRvMenuItem>> getCallBack() {	return s_contextCB;	}

	
	// ---------------------------------------------------------------- Reflected methods

	@Reflect
	public String stage() {
		return m_campaign.getStage().title();
	}
	
	@Reflect
	public String regions() {
		return m_campaign.getParticipants().size() + RvTranslation.getString( "RvDemoCampaignStructureNode.0");
	}
	
	@Reflect
	public String date() {
		return  (new SimpleDateFormat("dd-MM-yyy") ).format(m_campaign.getDate());
	}
	
	@Reflect
	public String name() {
		if( m_campaign == null ) {
			return "";
		}
		
		// The translated suffix is added only when this campaign object is the manager's active
		// one, compared by reference.
		String sActive = (m_campaign == RvDemoManager.getInstance().getActiveCampaign()) ?
				  RvTranslation.getString( "RvDemoCampaignStructureNode.1")
				: ""; 

		return new StringBuilder()
				.append( m_campaign.getName() )
				.append( sActive )
				.toString();
		
	}
	
	@Reflect
	public String getType() {
		// Any status not listed here falls through to the generic campaign key below.
		switch( m_campaign.getStatus()) {
			case NONE		: 	return "demoNone";
			case SIMULATED	: 	return "demoSimulated";
			case PLANNED	:	return "demoPlanned";
			case AS_IS		:	return "demoAsIs";
		}
		return "demoCampaign";
	}

}
