/*
 * Shows a property panel for the currently selected provider and rebuilds it when the provider,
 * the units or the coordinate system changes. The constructor maps each provider class to its
 * property manager with plugPropertyManager and installs a blank panel. updateFields replaces that
 * single child panel under a re-entrancy guard. The panel is built by
 * createAndUpdatePropertyPanel, which uses getUpdateable to find the manager registered for the
 * provider's runtime class. toScript uses the same lookup to turn a provider into a script string.
 */
package properties;

import app.appstate.RvSelectionManager;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import app.project.RvMultiCampaign;
import app.project.RvMultiCampaignLevelNode;
import app.project.RvProject;
import app.site.RvEditableSiteStructureNode;
import app.site.RvEditableSiteStructurePov;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import main.MySurveyAppState;

import object.misc.RvDEMultiElements;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.points.RvVectorItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import orys.object.RvEarthingTerminalItem;
import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvClippingItem;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import util.components.properties.RvPropertyComponent;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.RvUtilUnits;

/**
 * Components that show multiple possible properties to configure
 */

public class MySurveyPropertyComponent extends RvPropertyComponent
{

	private static final long serialVersionUID = 1L;

	public MySurveyAppState getMySurveyAppState()
	{
		// The cast holds because the only constructor takes a MySurveyAppState and passes it to
		// super.
		return (MySurveyAppState) m_appState;
	}

	private static String PARENT = "PARENT";

	public MySurveyPropertyComponent(MySurveyAppState appState)
	{
		super(appState);

		// Any unit change calls updateFields with the current provider, so the shown values are
		// refreshed in the new units.
		RvUtilUnits.observe((o, arg) -> {
			updateFields(m_provider);
		});

		// The observer is attached to the coordinate system object returned here. Only
		// notifications from that object refresh the panel.
		RvCoordinateSystem currentCoordinateSystemContainer = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		currentCoordinateSystemContainer.addObserver((o, arg) -> {
			updateFields(m_provider);
		});

		// the color editor of the panels
		PM_HelperMS.plugFunction();

		// data elements
		plugPropertyManager(RvDEMultiElements.class, new PM_RvDEElements());
		plugPropertyManager(RvSphereItem.class, new PM_RvSphereItem());
		plugPropertyManager(RvGenericBoxItem.class, new PM_RvGenericBoxItem());
		plugPropertyManager(RvGenericCylinderItem.class, new PM_RvGenericCylinderItem());
		plugPropertyManager(RvGenericExtrudedPolygonItem.class, new PM_RvGenericExtrudedPolygonItem());
		plugPropertyManager(RvCircleItem.class, new PM_RvCircleItem());
		plugPropertyManager(RvEllipseItem.class, new PM_RvEllipseItem());
		plugPropertyManager(RvLineItem.class, new PM_RvLineItem());
		plugPropertyManager(RvGenericTubeItem.class, new PM_RvGenericTubeItem());
		plugPropertyManager(RvDishItem.class, new PM_RvDishItem());
		plugPropertyManager(RvPortionSphereItem.class, new PM_RvPortionSphereItem());
		plugPropertyManager(RvCircularTorusItem.class, new PM_RvCircularTorusItem());
		plugPropertyManager(RvRectangularTorusItem.class, new PM_RvRectangularTorusItem());
		plugPropertyManager(RvCoordinateSystem.class, new PM_RvCoordinateSystem());
		plugPropertyManager(RvTrihedronItem.class, new PM_RvTrihedronItem());
		plugPropertyManager(RvRFItem.class, new PM_RvRFItem());
		plugPropertyManager(RvClippingItem.class, new PM_RvClippingItem());
		plugPropertyManager(RvSegmentationItem.class, new PM_RvSegmentationItem());

		plugPropertyManager(RvMeshItem.class, new PM_RvMeshItem());
		plugPropertyManager(RvPyramidItem.class, new PM_RvPyramidItem());
		plugPropertyManager(RvGenericConeItem.class, new PM_RvGenericConeItem());

		// getUpdateable looks managers up by the provider's exact runtime class. Each concrete
		// class therefore needs its own entry, which is why RvProject and MySurveyProject are both
		// registered below with PM_RvProject.
		plugPropertyManager(RvPointItem.class, new PM_RvPointBaseItem());

		// annotations
		plugPropertyManager(RvAnnotation3DItem.class, new PM_RvAnnotation3DItem());
		plugPropertyManager(RvPhotoItem.class, new PM_RvPhotoItem());
		plugPropertyManager(RvTextAreaItem.class, new PM_RvTextAreaItem());
		plugPropertyManager(RvSnapshotItem.class, new PM_RvSnapshotItem());
		plugPropertyManager(RvVectorItem.class, new PM_RvVectorItem());

		// Group of element
		plugPropertyManager(RvDEItemGroup.class, new PM_RvDEItemGroup());

		// ****************************** MY SURVEY
		plugPropertyManager(RvSiteStructureNode.class, new PM_RvSiteStructureNode());
		plugPropertyManager(RvEditableSiteStructureNode.class, new PM_RvEditableSiteStructureNode());
		plugPropertyManager(RvSiteStructurePov.class, new PM_RvSiteStructurePov());
		plugPropertyManager(RvEditableSiteStructurePov.class, new PM_RvEditableSiteStructurePov());

		// RV Styles, ORYS
		plugPropertyManager(RvHoleItem.class, new PM_RvHoleItem());
		plugPropertyManager(RvPlatineAncrageItem.class, new PM_RvPlatineAncrageItem());
		plugPropertyManager(RvSleeveItem.class, new PM_RvSleeveItem());
		plugPropertyManager(RvEarthingTerminalItem.class, new PM_RvEarthingTerminalItem());

		// point clouds
		plugPropertyManager(RvOctreeContext.class, new PM_RvOctreeContext());
		plugPropertyManager(RvPointCloudOctree.class, new PM_RvPointCloudOctree());
		plugPropertyManager(RvTransientData.class, new PM_RvTransientData());
		plugPropertyManager(RvTransientDataManager.class, new PM_RvTransientDataManager());
		plugPropertyManager(RvAlgoSettings.class, new PM_RvAlgoSettings());

		// projects
		plugPropertyManager(RvMultiCampaign.class, new PM_RvMultiCampaign());
		plugPropertyManager(RvMultiCampaignLevelNode.class, new PM_RvMultiCampaignLevelNode());
		plugPropertyManager(RvProject.class, new PM_RvProject());
		plugPropertyManager(MySurveyProject.class, new PM_RvProject());

		// The blank panel guarantees that child index 0 exists, because updateFields calls
		// remove(0) before adding its new panel.
		JPanel defaultpanel = createPropertyPanelBlank();
		defaultpanel.setVisible(true);
		setLayout(new BorderLayout());
		add(defaultpanel, BorderLayout.CENTER);
	}

	/*-------------------------------------------------------
	 * updateFields
	 *-------------------------------------------------------*/
	@Override
	public void updateFields()
	{
		// Skips the update while this component is already running one, so observers fired during
		// a rebuild do not start a nested rebuild.
		if (isActionInitiator())
		{
			return; // avoid re-updating
		}

		try
		{
			long timeStarted = System.currentTimeMillis();

			// With m_recreateAll set, the flag is cleared and the panel is rebuilt. With the flag
			// clear and a provider present, the current panel stays. With the flag clear and no
			// provider, execution continues and a blank panel is shown.
			if (m_recreateAll)
			{
				m_recreateAll = false;
			}
			else if (m_provider != null)
			{
				// nothing has changed, and we have a provider
				return;
			}

			// The guard is set before the panel is built, so callbacks during creation hit the
			// early return above. The finally block clears it even when an exception occurs.
			setActionInitiator(true); // re-entrency guard

			// create a new panel if needed
			JComponent panelToDisplay = null;
			if (m_provider != null)
			{
				// get property manager and update/create panel
				panelToDisplay = createAndUpdatePropertyPanel(m_provider);
			}

			// createAndUpdatePropertyPanel returns null for several reasons: no provider, the
			// property-manager feature is off, no manager is registered, or creation failed. In
			// every such case the user sees a blank panel.
			if (panelToDisplay == null)
				panelToDisplay = createPropertyPanelBlank();

			// keep the propprovider for refresh
			getMySurveyAppState().getCore().setPropProvider(m_provider);

			// replace the displayed panel
			remove(0);
			// Adding without a constraint places the panel in the BorderLayout center, the same
			// slot the constructor used.
			add(panelToDisplay);
			// validate is needed after changing the children so the new panel is laid out before
			// repaint.
			validate();
			repaint();

			long durationB = System.currentTimeMillis() - timeStarted;
			// Slow rebuilds are only logged. For example, a rebuild taking 520 ms logs "Took 520ms
			// to update PM for provider" followed by the class name.
			if (durationB > 400)
			{
				Rvlog.logger.warn("Took " + durationB + "ms to update PM for provider " + (m_provider != null ? m_provider.getClass().getSimpleName() : "null"));
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown. The panel that was showing before the failure
			// stays in place.
			Rvlog.logger.error(Rvlog.toString(e));
		}
		finally
		{
			setActionInitiator(false);
		}
	}

	/*-------------------------------------------------------
	 * actionPerformed
	 *-------------------------------------------------------*/
	@Override
	public void actionPerformed(ActionEvent e)
	{

	}

	/*-------------------------------------------------------
	 * createAndUpdatePropertyPanel
	 *
	 * Get the appropriate manager and create an auto-updating panel
	 *-------------------------------------------------------*/
	public static JComponent createAndUpdatePropertyPanel(@Nullable IRvPropertyProvider provider)
	{
		// A null provider yields null, and the caller then shows a blank panel.
		if (provider == null)
			return null;

		// test property manager availability; else return
		if (!Feature.PROP_MAN.isAvailable())
			return null;

		// create and update
		try
		{
			IRvPropertyManagerUpdateable updateable = getUpdateable(provider);
			if (updateable == null)
				return null;

			// The returned component comes from the registered manager, which builds it for this
			// provider.
			JComponent jcomp = updateable.createAutoUpdatingPropertyPanel(provider);

			return jcomp;
		}
		catch (Exception e)
		{
			// Any failure while building is logged and reported as null, so callers fall back to a
			// blank panel instead of propagating the exception.
			Rvlog.logger.error("error updating properties");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	/*-------------------------------------------------------
	 * getUpdateable
	 *-------------------------------------------------------*/
	static IRvPropertyManagerUpdateable getUpdateable(IRvPropertyProvider provider)
	{
		Class<? extends IRvPropertyProvider> clazz = provider.getClass();
		// The key is the runtime class, so a manager registered only for a superclass is not found
		// for its subclasses.
		IRvPropertyManagerUpdateable updateable = s_matchings.get(clazz);
		if (updateable == null)
		{
			// A missing manager is logged at debug level only, because unregistered providers are
			// expected to show a blank panel.
			Rvlog.logger.debug("Provider " + clazz.getSimpleName() + " not defined for a PM, did you forget to call plugPropManNew(...)?");
			return null;
		}
		return updateable;
	}

	public static String toScript(@NotNull IRvPropertyProvider provider)
	{
		// Unlike createAndUpdatePropertyPanel, this method does not check the property-manager
		// feature or catch exceptions.
		IRvPropertyManagerUpdateable updateable = getUpdateable(provider);
		if (updateable == null)
			return "Provider " + provider.getClass().getSimpleName() + " not defined for a PM, did you forget to call plugPropManNew(...)?";
		return updateable.toScript(provider);
	}
}
