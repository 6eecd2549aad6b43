/*
 * Builds the property-panel field descriptors for DE items: header toggles, body subsections
 * (pivots, segmentation, auto-fit, deviations), principal fields led by a group combo, and a
 * localize button. Each override adds its item-specific descriptors and then defers to PM_Element
 * for the rest. OPEN_PIVOTS and SEGMENTATION are static button properties, each holding lambdas
 * for its label, its click action and its editable state. Section collapse flags are static
 * AtomicBooleans, so every panel built by this class shares them.
 */
package properties;

import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.logging.Rvlog;
import util.orga.Feature;

/**
 * Property management for the {@link RvDEItem} class.
 * 
 */
public abstract class PM_RvDEItem extends PM_Element
{
	/*************************************************************************************************/
	/*************************************************************************************************/
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields( final IRvPropertyProvider prov)
	{
		// Arguments are positional: propagate hidden, color read-only, the three drawn toggles and
		// localize enabled, transparent hidden, and name disabled while the element is locked. The
		// cast means prov must be an RvDEBase, or a ClassCastException is thrown.
		return getHeaderToggleFields( prov, IProperty.EditableState.HIDDEN, IProperty.EditableState.READ_ONLY, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED,
				IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.HIDDEN, ( (RvDEBase)prov).isLocked() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED);
	}

	/*************************************************************************************************/
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields( final IRvPropertyProvider prov, IProperty.EditableState bPropagate, IProperty.EditableState bColor,
			IProperty.EditableState bDrawn, IProperty.EditableState bDrawnMap, IProperty.EditableState bDrawn3D, IProperty.EditableState bLocalize, IProperty.EditableState bTransparent,
			IProperty.EditableState bName)
	{
		// The ID field is added only in the development environment, and it goes after all of
		// super's header fields.
		final List<IFieldDescriptor> vFields = super.getHeaderToggleFields( prov, bPropagate, bColor, bDrawn, bDrawnMap, bDrawn3D, bLocalize,
				bTransparent, bName);
		if(RvDebug.isDevelopmentEnvironment())
		{
			vFields.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.ID"), RvDEBase.BaseProperty.ID, prov, RvUtilComponent.getMigLabel()));
		}
		return vFields;
	}

	/*************************************************************************************************/
	@Override
	protected void getBodySubFields( final IRvPropertyProvider prov, final List<IFieldDescriptor> vSubs)
	{
		// Providers that are not RvDEItem return before super.getBodySubFields, so they get no
		// subsections at all, not even the inherited ones.
		if( !( prov instanceof RvDEItem))
			return;
		final RvDEItem item = (RvDEItem)prov;
		// The pivot section needs both the ObjectConstruction feature and an item that permits
		// pivot editing.
		if(    Feature.ObjectConstruction.isAvailable()
				  && item.canEditPivots())
		{
			final IFieldDescriptor[] vOtherFields = {
					new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.showPivots"), RvDEItem.ItemProperty.PIVOTS_DRAWN, item),
					new PM_ButtonFieldDescriptor( RvTranslation.EMPTY, OPEN_PIVOTS, item, OPEN_PIVOTS.getValue( item), null)
			};
			vSubs.add( new PM_FieldSection( new RvTranslation( "PM_RvDEItem.ttc.pivots"), 0, vOtherFields).collapsable( s_bPivot));
		}
		// The segmentation button is added only for items that RvSegmentationItem accepts as a
		// source.
		if( RvSegmentationItem.accepts( item))
		{
			final PM_ButtonFieldDescriptor segDesc = new PM_ButtonFieldDescriptor( RvTranslation.EMPTY, SEGMENTATION, item, SEGMENTATION.getValue( item), null);
			vSubs.add( segDesc);
		}
		// A null parameter object means no fit was computed, so the auto-fit section is left out.
		final RvMeanSquareFitParameters autoFitParams = item.getMeanSquareFitParameters();
		if( autoFitParams != null)
		{
      final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
			final PM_FieldSection secAutoFit = new PM_FieldSection( new RvTranslation( "PM_RvDEItem.ttc.autoFit"),
					new IFieldDescriptor[]{
					new PM_MeasurementDescriptor( new RvTranslation( "PM_RvDEItem.ttc.autoFitRMS"), RvDEItem.ItemProperty.AUTOFIT_RMS, item, migLabel),
					new PM_MeasurementDescriptor( new RvTranslation( "PM_RvDEItem.ttc.autoFitRatio"), RvDEItem.ItemProperty.AUTOFIT_RATIO, item, migLabel),
					new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.autoFitNumPoints"), RvDEItem.ItemProperty.FIT_NUM_PTS, item, migLabel),
					new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.autoFitNumPointsOut"), RvDEItem.ItemProperty.FIT_NUM_PTS_OUT, item, migLabel)
					}).collapsable( s_bAutoFit);
			vSubs.add( secAutoFit);
		}
		// The deviation section uses s_bAutoFit as its collapse flag, so it opens and closes
		// together with the auto-fit section.
		if(item.hasDeviationAnalysis())
		{
      final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
			final PM_FieldSection secDeviationAnalysis = new PM_FieldSection( new RvTranslation( "Deviations"),
					new IFieldDescriptor[]{
					new PM_MeasurementDescriptor( new RvTranslation( "% under tolerance"), RvDEItem.ItemProperty.DEVIATION_UNDER_TOLERANCE, item, migLabel),
					new PM_MeasurementDescriptor( new RvTranslation( "% deviants"), RvDEItem.ItemProperty.DEVIATION_DEVIANTS, item, migLabel),
					new PM_MeasurementDescriptor( new RvTranslation( "% no cloud"), RvDEItem.ItemProperty.DEVIATION_OUTER_LIMIT, item, migLabel)
					}).collapsable( s_bAutoFit);
			vSubs.add( secDeviationAnalysis);
		}
		// Inherited subsections are appended after the item-specific ones, so they appear below
		// them.
		super.getBodySubFields( prov, vSubs);
	}

	/**
	 * Static flags, so collapsing a section in one panel carries over to panels built later in the
	 * same JVM.
	 */
	private static AtomicBoolean	s_bPivot	= new AtomicBoolean( false);
	private static AtomicBoolean	s_bAutoFit	= new AtomicBoolean( false);

	/**
	 * The label is read-only when the element is locked. The click action checks for a group
	 * before it checks for an item and opens the matching pivot manager. Any other element type
	 * does nothing but still returns true.
	 */
	public static final PropertyRW<RvDEElement, ButtonFeatures> OPEN_PIVOTS =
			IRvPropertyProvider.createSimpleReadWrite(
        TypeField.BUTTON,
        "OPEN_PIVOTS",
          (item) -> new ButtonFeatures( new RvTranslation("PM_RvDEItem.ttc.editPivots"), (RvTranslation)null, (String)null, 32, item.isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED, true, JButton.class),
          (elem, _b) -> {
          	final MySurveyAppState appState = MySurveyAppState.getCurrent();
          	final JFrame frame = appState.getApplicationFrame();
          	if( elem instanceof RvDEItemGroup group)
          		appState.launchGroupPivotManager( (RvDEItemGroup)elem, frame);
          	else if( elem instanceof RvDEItem item)
          		appState.launchPivotManager( (RvDEItem)elem, frame);
          	return true;
          	},
          (item) -> item.isLocked() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED);

	/**
	 * The click runs synchronously: it creates a progress notification at 0, builds and adds the
	 * segmentation item, writes the result text, then sets the progress to 100 within the same
	 * call. The editable-state lambda always returns ENABLED.
	 */
	public static final PropertyRW<RvDEItem, ButtonFeatures> SEGMENTATION =
			IRvPropertyProvider.createSimpleReadWrite(
        TypeField.BUTTON,
        "SEGMENTATION",
        (item) -> new ButtonFeatures( new RvTranslation( "PM_RvDEItem.ttc.pointcloudDisplace"), (RvTranslation)null, (String)null, 32, item.isPropertyEditable( PM_RvDEItem.SEGMENTATION, IProperty.EditableState.ENABLED), true, JButton.class),
        (item, _b) -> {
          final RvNotificationsManager notifManager = RvAppState.getCurrent().getNotificationManager();
          final IRvNotifProgress notif = (IRvNotifProgress)notifManager.createAndAddNotification( RvTranslation.getString( "RvAppState.ttc.inProgress"), 0);
          notif.setTitle( RvTranslation.getString( "RvSegmentationItem.ttc.create.title"));
          final RvSegmentationItem itemNew = RvClippingItem.createFromAndAddToDE( item, RvSegmentationItem.class);
          // A null result selects the failure message key and passes no name. Otherwise the
          // success key receives the new item's name.
          notif.setText( RvTranslation.getString( itemNew == null ? "RvSegmentationItem.ttc.failed" : "RvSegmentationItem.ttc.success", itemNew == null ? null : itemNew.name()));
          notif.setPercent( Float.valueOf( 100f));
          // The new item is selected even when it is null, and the source item then fires
          // STRUCTURE_MODIFIED either way.
          RvSelectionManager.getCurrent().selectElement( itemNew);
          item.fireEvent( RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
          return true;
          },
          (elem) -> IProperty.EditableState.ENABLED);

	/*************************************************************************************************/
	@Override
	public List<IFieldDescriptor> getPrincipleFields( final IRvPropertyProvider prov)
	{
		// All four principal fields default to ENABLED.
		return getPrincipleFields( prov, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED);
	}

	/*************************************************************************************************/
	@Override
	public List<IFieldDescriptor> getPrincipleFields( final IRvPropertyProvider prov, IProperty.EditableState bGroup, IProperty.EditableState bComments,
			IProperty.EditableState bCommentsEye, IProperty.EditableState bLink)
	{
		final List<IFieldDescriptor> vFields = new ArrayList<>();
		// The list always starts with one group slot, either the descriptor or a null placeholder
		// when the group is hidden or prov is not an item. Super's fields follow it.
		if( bGroup != IProperty.EditableState.HIDDEN && prov instanceof RvDEItem)
		{
			vFields.add( getGroupFieldDescriptor( (RvDEItem)prov));
		}
		else
		{
			vFields.add( null);
		}
		vFields.addAll( super.getPrincipleFields( prov, bGroup, bComments, bCommentsEye, bLink));
		return vFields;
	}

	/*************************************************************************************************/
	@Override
	public PM_FieldDescriptor getLocalizeDescriptor( final IRvPropertyProvider prov, final IProperty.EditableState bEditable)
	{
		// Super must return a PM_ButtonFieldDescriptor, or the cast fails. For non-items the error
		// is logged and the button keeps super's action.
		final PM_ButtonFieldDescriptor desc = (PM_ButtonFieldDescriptor)super.getLocalizeDescriptor( prov, bEditable);
		if( !( prov instanceof RvDEItem))
		{
			Rvlog.logger.error( "Cannot create localize action for " + prov.getClass().getSimpleName());
			return desc;
		}
		// The action calls localize with a null argument on the item captured from prov.
		final Action actLocalize = new AbstractAction( "")
		{
			@Override
			public void actionPerformed( final ActionEvent e)
			{
				( (RvDEItem)prov).localize( null);
			}
		};
		// The new action replaces the button's action on the descriptor that super built.
		desc.m_ftButton.action( actLocalize);
		return desc;
	}

	/*************************************************************************************************/
	public static PM_ComboFieldDescriptor<RvDEItemGroup> getGroupFieldDescriptor( final RvDEItem item)
	{
		// Two icon states, an open padlock and a closed padlock, for the lock toggle beside the
		// combo.
		final List<String> vIconsLock = ButtonFeatures.createIconStates( "icons/contextmenu/padlock-open-white.png",	"icons/contextmenu/padlock-black.png");
    final RvConstraints.Mig migGroup = RvUtilComponent.getMigLabel();
		final ButtonFeatures ftGroupIcon = new ButtonFeatures( RvTranslation.EMPTY, RvTranslation.EMPTY, "", vIconsLock, 16, IProperty.EditableState.READ_ONLY, Boolean.FALSE, JToggleButton.class,
				null, null, TextFeatures.ACTION_NONE);
		final List<RvDEItemGroup> vGroups = new ArrayList<>();
		// If the item's group is locked, that group is the only choice, so the combo cannot move
		// the item elsewhere. Otherwise candidates come from the item's project.
		if( item != null && item.getGroup() != null && item.getGroup().isLocked())
			vGroups.add( item.getGroup());
		else
		{
			final IRvProject p = RvProjectManager.getRelatedProject( item);
			final List<RvDEItemGroup> lsTmp = new ArrayList<>();
			// With no project or no group structure, the list stays empty and the combo offers
			// nothing.
			if( p != null && p.getGroupStructure() != null)
			{
				p.getGroupStructure().forAllGroups( g	-> 
				{
					// Only groups passing allowsOperation(OPERATION_INSERT_CHILD) are offered as targets.
					if( g.allowsOperation( RvDEItemGroup.OPERATION_INSERT_CHILD)) 
						lsTmp.add( g);
				});
				// Sorting is by name with case-sensitive compareTo, and a null name counts as "".
				// For example, "Zeta" sorts before "alpha" because uppercase letters come first.
				lsTmp.sort( (a,b)	-> ( a.name() != null ? a.name() : "").compareTo( (b.name()!= null ? b.name() : "")));
				vGroups.addAll( lsTmp);
			}
		}
		// The array is built once, and the supplier below always returns this same snapshot.
		// Groups created later appear only when the descriptor is rebuilt.
		final RvDEItemGroup[] groups = vGroups.toArray( new RvDEItemGroup[vGroups.size()]);
		// shortens long group paths to their start and end
		final Function<RvDEItemGroup, String> convertor = g -> {
		    // Paths of at most 32 characters pass through unchanged. A longer path keeps its first
		    // 3 and its last 24 characters around "[...]". A 40-character path therefore becomes 3
		    // + 5 + 24 = 32 characters.
		    final int max = 32;
        String s = g.path();
		    if(s.length() > max)
		      return new StringBuilder(s.substring(0, 3)).append("[...]").append(s.substring(s.length() - (max-8))).toString();
		    return s;
		};
		// The combo is bound to the GROUP property and also receives the LOCKED property, along
		// with the padlock toggle features, the path convertor and the label constraints.
		return new PM_ComboFieldDescriptor<RvDEItemGroup>( new RvTranslation( "PM_RvDEItem.ttc.LabelGroup"),
        RvDEItem.ItemProperty.GROUP,
        RvDEBase.BaseProperty.LOCKED,
        item,
        () -> groups,
        ftGroupIcon,
        convertor,
        migGroup);
	}
} /* end PM_RvDEItem */
