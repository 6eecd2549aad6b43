/*
 * Builds contextual menu items for the objects of the 4D module. Each getContextualMenuItems_
 * method checks that the app state has a 4D module and that the event's prov object has the
 * expected type, returning null otherwise. It then returns a list of items whose actions run only
 * when the user chooses them. The element list is the base that the scenario and scenario-element
 * menus extend. getContextualMenuItems instead looks up a method of the given name on the
 * application's contextual menu manager and returns what that method yields for the event.
 */
package planning;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import main.MySurveyAppState;

import planning.IHM.My4DObjectVisualizationTimePanel;
import planning.IHM.My4DPivotManagementPanel;
import planning.IHM.My4DTopChronoAnchorFreePanel;
import planning.IHM.kinematic.My4DKinematicEditionPanel;
import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.IHM.scenario.My4DScenarioEdition_Dialog;
import planning.IHM.scenario.My4DScenarioElementEdition_Dialog;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.tasks.My4DTask;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.orga.RvMethodHandler;

/**
 * Contextual menus of the data of the 4D module (tasks, scenarios, scenario elements,
 * kinematics), called by the contextual menu manager of the application.
 */
public class ContextualMenu4D
{
	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private ContextualMenu4D() {}

	/**
	 * The items of the contextual menu manager's method of that name for the event (the way the
	 * data of the module ask for their menu); null without manager or method.
	 */
	public static List<IRvMenuItem> getContextualMenuItems(String methodName, RvContextMenuEvent e)
	{
		// No current app state is treated the same as no manager.
		RvContextualMenuManager contextualMenuManager = (RvAppState.getCurrent() != null ? RvAppState.getCurrent().contextualMenuManager() : null);
		if (contextualMenuManager == null)
			return null;
		RvMethodHandler mh = new RvMethodHandler(methodName, contextualMenuManager);
		// A missing method yields null instead of an error.
		if (mh.getMethod(contextualMenuManager, e) == null)
			return null;
		// The cast checks only that the result is a List, not the type of its elements.
		@SuppressWarnings("unchecked")
		List<IRvMenuItem> res = (List<IRvMenuItem>) mh.invokeMethodWithParameter(e);
		return res;
	}

	private static IRvMenuItem item(String text, Runnable action)
	{
		// Shared builder, so every item of this class is made with the same flags.
		return RvContextualMenuManager.createPopuMenuItem(text, "", true, false, action);
	}

	/** Locating the task in the task tab, and anchoring a scenario on it. */
	public static List<IRvMenuItem> getContextualMenuItems_My4DTask(RvContextMenuEvent e, MySurveyAppState appState)
	{
		RvMy4DModule module = appState != null ? appState.getMy4DModule() : null;
		if (module == null || !(e.prov() instanceof My4DTask task))
			return null;
		List<IRvMenuItem> items = new ArrayList<>();
		items.add(item("Localiser dans l'onglet Tâches", () -> module.getTaskBrowser().locateInTab(module, "Tâches", task)));
		RvMy4DPlanning planning = module.getMy4DPlanning();
		// The anchoring item is offered only when scenarios exist, which makes names[0] a valid
		// default choice.
		if (!planning.getScenarios().isEmpty())
			items.add(item("Associer un scénario à la tâche", () -> {
				// Names are read again when the item is chosen, so the list reflects the scenarios
				// present at that moment.
				Object[] names = planning.getScenarios().stream().map(My4DynScenario::getName).toArray();
				// A cancelled choice is null and matches no name, so no scenario changes.
				Object chosen = JOptionPane.showInputDialog(module, "Scénario :", task.getName(), JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
				for (My4DynScenario scenario : planning.getScenarios())
					if (scenario.getName().equals(chosen))
					{
						// Only the first scenario with the chosen name is anchored, and then it is
						// passed to updateScenario.
						scenario.setTopChronoAnchor(task);
						planning.updateScenario(scenario);
						return;
					}
			}));
		return items;
	}

	/** Locating the element in the scenario tab. */
	public static List<IRvMenuItem> getContextualMenuItems_My4DynElement(RvContextMenuEvent e, MySurveyAppState appState)
	{
		RvMy4DModule module = appState != null ? appState.getMy4DModule() : null;
		if (module == null || !(e.prov() instanceof My4DynElement element))
			return null;
		List<IRvMenuItem> items = new ArrayList<>();
		items.add(item("Localiser dans l'onglet Scénarios", () -> module.getScenarioBrowser().locateInTab(module, "Scénarios", element)));
		return items;
	}

	/** Editing the element, its pivots, the times its object is hidden, and locating its object. */
	public static List<IRvMenuItem> getContextualMenuItems_My4DynScenarioElement(RvContextMenuEvent e, MySurveyAppState appState)
	{
		RvMy4DModule module = appState != null ? appState.getMy4DModule() : null;
		if (module == null || !(e.prov() instanceof My4DynScenarioElement element))
			return null;
		// Relies on the object also passing the My4DynElement check in that method; otherwise the
		// call returns null.
		List<IRvMenuItem> items = getContextualMenuItems_My4DynElement(e, appState);
		items.add(item("Modifier le scénario élément", () -> {
			My4DScenarioElementEdition_Dialog dialog = new My4DScenarioElementEdition_Dialog("Modifier le scénario élément", module, element);
			// The dialog is registered as a planning listener before it is shown, so it receives
			// planning events while it is open.
			module.getMy4DPlanning().addListener(dialog);
			dialog.setVisible(true);
		}));
		items.add(item("Gérer les pivots", () -> new My4DPivotManagementPanel("Pivots", module, element).setVisible(true)));
		items.add(item("Gérer la visibilité de l'objet", () -> {
			My4DObjectVisualizationTimePanel panel = new My4DObjectVisualizationTimePanel("Visibilité", module, element);
			// Its inner panels are created before the window is shown.
			panel.createPanels();
			panel.setVisible(true);
		}));
		// Locating is offered only when the element has a transformable item.
		if (element.getTransformableItem() != null)
			items.add(item("Localiser l'objet animé", () -> RvMy4DModule.locateAnimatedObjectOnViews(element.getTransformableItem())));
		return items;
	}

	/** Editing the scenario and its top chrono, activating it, deleting it. */
	public static List<IRvMenuItem> getContextualMenuItems_My4DynScenario(RvContextMenuEvent e, MySurveyAppState appState)
	{
		RvMy4DModule module = appState != null ? appState.getMy4DModule() : null;
		if (module == null || !(e.prov() instanceof My4DynScenario scenario))
			return null;
		RvMy4DPlanning planning = module.getMy4DPlanning();
		// As in the scenario-element menu, this relies on the scenario passing the My4DynElement
		// check.
		List<IRvMenuItem> items = getContextualMenuItems_My4DynElement(e, appState);
		items.add(item("Modifier le scénario", () -> {
			My4DScenarioEdition_Dialog dialog = new My4DScenarioEdition_Dialog("Modifier le scénario", module, scenario);
			planning.addListener(dialog);
			dialog.setVisible(true);
		}));
		items.add(item("Définir le top chrono", () -> new My4DTopChronoAnchorFreePanel(planning, scenario)));
		// The label reflects the state at the time the menu is built; the action flips whatever
		// the state is when it is clicked, then passes the scenario to updateScenario.
		items.add(item(scenario.getActifStatut() ? "Désactiver le scénario" : "Activer le scénario", () -> {
			scenario.setActifStatut(!scenario.getActifStatut());
			planning.updateScenario(scenario);
		}));
		items.add(item("Supprimer le scénario", () -> {
			// The scenario is removed only after a Yes; No or closing the box keeps it.
			if (JOptionPane.showConfirmDialog(module, "Voulez-vous vraiment supprimer le scénario " + scenario.getName() + " ?", "Suppression scénario",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				planning.removeScenario(scenario);
		}));
		return items;
	}

	/** Editing and viewing the kinematic. */
	public static List<IRvMenuItem> getContextualMenuItems_My4DynKinematic(RvContextMenuEvent e, MySurveyAppState appState)
	{
		RvMy4DModule module = appState != null ? appState.getMy4DModule() : null;
		if (module == null || !(e.prov() instanceof My4DynKinematic kinematic))
			return null;
		List<IRvMenuItem> items = new ArrayList<>();
		items.add(item("Modifier la cinématique", () -> {
			My4DKinematicEditionPanel panel = new My4DKinematicEditionPanel(module.getMy4DPlanning(), kinematic);
			panel.setVisible(true);
			panel.pack();
		}));
		// Each choice opens a new panel on the module's planning for this kinematic.
		items.add(item("Visualiser la cinématique", () -> new My4DKinematicVisualizationPanel(module.getMy4DPlanning(), kinematic).setVisible(true)));
		return items;
	}
}
