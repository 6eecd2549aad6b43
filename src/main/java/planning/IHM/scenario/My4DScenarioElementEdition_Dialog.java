/*
 * Dialog for editing one scenario element through a single edition panel. mainPanelContent builds
 * that panel from the stored element and subscribes it to planning and item events. OK applies the
 * panel's settings, then resets the animated object's position; Cancel only resets the position.
 * Both then hide the dialog. getPopupDescription returns French HTML help covering the object,
 * kinematics, delayed start, initial position and pivot fields.
 */
package planning.IHM.scenario;

import java.awt.Dimension;

import planning.IHM.My4DGUIModel;
import planning.RvMy4DModule;
import planning.my4DElement.scenario.My4DynScenarioElement;

public class My4DScenarioElementEdition_Dialog extends My4DGUIModel
{
	protected  My4DynScenarioElement m_scenarioElt=null;
	private 	My4DScenarioElementEditionPanel m_scenarioElementEditionPanel=null;
	
	/** Create the dialog. */
	public My4DScenarioElementEdition_Dialog(String title, RvMy4DModule module, 
			 My4DynScenarioElement scenarioElt 
			)
	{
		super(title,  module, (byte) 6);
		setPreferredSize(new Dimension(1000, 400));
		// The element must be stored before mainPanelContent runs, because that method hands
		// m_scenarioElt to the panel; a null element reaches the panel unchanged.
		m_scenarioElt= scenarioElt;						
		createPanels();
	}
	@Override
	protected void  mainPanelContent()
	{
		m_scenarioElementEditionPanel = new My4DScenarioElementEditionPanel(this,m_scenarioElt);
		// The panel is registered both as a planning listener and with the application state's
		// item listeners, so it is notified of changes made outside the dialog while it is open.
		addPlanningListener(m_scenarioElementEditionPanel );
		m_appState.addDEItemListener(m_scenarioElementEditionPanel);
		m_mainPanel.add(m_scenarioElementEditionPanel,"cell 0 0,grow");
	}

	
	//---------------------------------------------------------
	@Override
	protected void okButtonAction()
	{	
		// Settings are applied before the position reset, so the element keeps the edited values
		// while the displayed object is put back.
		m_scenarioElementEditionPanel.applySetting();
		m_scenarioElementEditionPanel.resetAnimatedObjectPosition();
		this.setVisible(false);	
	}
	
	@Override
	protected void cancelButtonAction()
	{
		// No applySetting call here, so nothing from the panel is written to the element on
		// cancel.
		m_scenarioElementEditionPanel.resetAnimatedObjectPosition();
		this.setVisible(false);
	}

	
	//---------------------------------------------------------
	@Override
	public String getPopupDescription()
	{
		// The help is assembled by appending HTML paragraphs, with an empty paragraph between each
		// field's section.
		String title = "Aide";
		String s = "<HTML>";
		s += "  <BODY>";
		{
			if (title != null)
			{
				s += 	 "<H2><font color=\"black\">" + title + "</H2></font>";			
			}
			
			s+=	 "<p>\"Objet\":</p>";
			s+=	 "<p>- S\u00e9lectionner l'objet \u00e0 animer.</p>";
			s+=	 "<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet s\u00e9lectionn\u00e9 \u00e0 sa postion originale avant modification.</p>";
			
			s+=	"<p></p>";
			s+=	 "<p>\"Cin\u00e9matique\":</p>";
			s+=	 "<p>- S\u00e9lectionner la cin\u00e9matique selon laquelle l'objet va \u00eatre anim\u00e9.</p>";
			s+=  "<p>- Bouton \"Visualiser Cin\u00e9matique\":Permet de visualiser la cin\u00e9matique.</p>";
			
			s+=	"<p></p>";
			s+=	 "<p>\"Top Chrono\":</p>";
			s+=	 "<p>- Permet de d\u00e9finir un d\u00e9part diff\u00e9r\u00e9 de l'animation de l'objet anim\u00e9</p>";
			s+=	 "<p>(Date de d\u00e9part de l'objet anim\u00e9 : Date de d\u00e9part du sc\u00e9nario + top chrono).</p>";
			
			
			s+=	"<p></p>";
			s+=	 "<p>\"Position initiale\":</p>";
			s+=	 "<p>- Permet de d\u00e9finir la position de d\u00e9part de l'objet anim\u00e9</p>";
			s+=	 "<p>- Bouton \"Localiser\":Permet de visualiser l'objet s\u00e9lectionn\u00e9 \u00e0 sa position de d\u00e9part.</p>";
			
			s+=	"<p></p>";
			s+=	 "<p>\"Pivot\":</p>";
			s+=	 "<p>- Permet de d\u00e9finir le point de rotation de l'objet anim\u00e9 (par d\u00e9faut: centre de l'objet)</p>";
			
			s+=	"<p></p>";
		}
		
		s += "  </BODY>";
		s += "</HTML>";
		return s;
	}
}
