package beltatra;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.LocSourceType;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;

import main.MySurveyAppState;

import object.misc.RvSnapshotItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import planning.ContextualMenu4D;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvTranslation;
import util.components.dialogs.RvConeCreationDialog;
import util.components.dialogs.RvFloatFieldDialog;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.geom.RvMatrixTransformation;
import util.orga.Feature;
import view.pov.RvPanelPointOfView;

/**
 * Builds the contextual menu entries for items, snapshots, extrusion, pivots, 4D planning and
 * deletion.
 */
public class ContextualMenuManager extends RvContextualMenuManager {
    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenarioElement(@NotNull RvContextMenuEvent e) {
        // Delegates to ContextualMenu4D with the current app state, and may return null.
        return ContextualMenu4D.getContextualMenuItems_My4DynScenarioElement(e, getAppStateMS());
    }

    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenario(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynScenario(e, getAppStateMS());
    }

    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DTask(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DTask(e, getAppStateMS());
    }

    protected void addEntryAddOrRemoveAnimatedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        addOrRemoveAnimatedObjectMenu(item, contextualMenuItems, my4dModule);
    }
    protected void addEntryLocateInAnimatedObjectBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
        // The browser lookup happens when the entry is clicked, not when the menu is built.
        Runnable r = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, item);
        RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuitem);
    }
    protected void addEntryAddPilotedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        String remoteControlObjectIds = (String)item.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
        // Any non-null remote-control metadata hides the entry.
        if (remoteControlObjectIds == null) {
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
            Runnable r = () -> RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, item);
            RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
            contextualMenuItems.add(menuitem);
        }
    }

    protected void addEntryManageActivity(RvDEItem item, List<IRvMenuItem> contextualMenuItems,RvMy4DModule my4dModule, RvMy4DPlanning my4dPlanning) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.gestionActivite");
        // Links the item to an activity of the given planning when clicked.
        Runnable r = () -> my4dModule.getVolumeBrowser().linkVolumnToActivity(my4dPlanning, item);
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }


    protected void addEntryAddVolume4D(RvDEItem item, List<IRvMenuItem> contextualMenuItems,RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeVolumes4D");
        // The planning is fetched from the module at click time, not taken from a parameter.
        Runnable r = () -> my4dModule.getMy4DPlanning().addVolume4D(item);
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }

    protected void addEntryLocateInVolumeBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems,RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletVolume");
        Runnable r = () -> my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule,item);
        RvPopupMenu.RvMenuItem menuItem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuItem);
    }

    private void addEntryCollapseNode(MySurveyAppState appState,  Object fromThisComponent , List<IRvMenuItem> contextualMenuItems, RvGroupStructureNode groupnode){


        if(groupnode == null)
            return;
        // This is an identity comparison, so the entry appears only when the menu comes from the
        // group browser itself.
        if(fromThisComponent!= appState.groupBrowser())
            return;
        Runnable r=() -> appState.groupBrowser().collapse(groupnode);

        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldparent");

        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr,"icons/contextmenu/fullfold.png" , r);
        contextualMenuItems.add(menuItem);
    }

    private void addEntriesSnapshot(MySurveyAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        RvDEItem itemCopy=item;
        // Only snapshot items produce entries; other items add nothing.
        if (itemCopy instanceof RvSnapshotItem snapshotItem) {
            // ouvrir le panoramique à la localisation
            // créer une station à la localisation
            boolean view3DAllowed = Feature.view3D.isAvailable();
            List<IRvMenuItem> entries = new ArrayList<>();

            // l'entrée par défaut dépend de la disponibilité du snapshot en POV
            boolean isPov = snapshotItem.isAvailableInPOV();
            if (isPov) {
                RvTranslation itemText = new RvTranslation("PM_RvSnapshotItem.ttc.openLoc", snapshotItem.sourceLocatorName());
                Runnable r = () -> appState.setPanoramicSettingInPOV(snapshotItem.getHookedLocator(), new Points.Point3d(snapshotItem.getPointInSight(false)), snapshotItem.getRelatedProject(), snapshotItem.fieldOfView());
                // The POV entry is the default whenever it exists.
                RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, isPov, "icons/contextmenu/localize.png", r);
                menuItem.setEnabled(true);
                entries.add(menuItem);
            }
            if (view3DAllowed) {
                RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.openSnapshot_3D");
                Runnable r = () -> appState.setPanoramicSettingIn3D(new Points.Point3d(snapshotItem.getCenter()), new Points.Point3d(snapshotItem.getPointInSight(false)), null, snapshotItem.getRelatedProject());
                // The 3D entry is the default only when there is no POV entry.
                RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, !isPov, "icons/contextmenu/localize.png", r);
                menuItem.setEnabled(true);
                entries.add(menuItem);
            }
            // ajouter le menu "créer une station à cet endroit", uniquement si le snapshot n'est pas disponible en POV
            if (view3DAllowed && !snapshotItem.isAvailableInPOV()) {
                RvPopupMenu.RvMenuItemGroup mgCreateStation = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.createStationHere"), "icons/toolbar/poicercle_B.png");
                List<IRvMenuItem> subMenuEntries = new ArrayList<>();

                Matrices.Mat4d matDataToCommon = snapshotItem.getRelatedProject().getMatDataToCommon(false);
                // Brings the snapshot's transform into the common frame. The array order is the
                // order the product uses, so swapping the two matrices changes the result.
                Matrices.Mat4d matInCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon, snapshotItem.getTransformMatrix_4d()});

                createVirtualHere(matInCommon, subMenuEntries, snapshotItem);
                // The virtual-station entry is added only when visiting mode is available.
                if (RvProjectManager.getCurrent().isVisitingModeAvailable())
                    createVirtualHere(matInCommon, subMenuEntries, snapshotItem.name(), LocSourceType.VIRTUAL);

                mgCreateStation.add(subMenuEntries);
                // The first createVirtualHere call must put at least one entry in the list. That
                // first entry becomes the submenu's default.
                IRvMenuItem entryFirst = subMenuEntries.get(0);
                entryFirst.setDefault(true);

                // mettre un séparateur avant les entrées s'il y a une entrée précédente
                if (!entries.isEmpty())
                    entries.add(new RvPopupMenu.Separator());

                entries.add(mgCreateStation);
            }
            // The trailing separator is added only when the snapshot block produced at least one
            // entry, so an empty block leaves the menu unchanged.
            if (!entries.isEmpty()) {
                entries.add(new RvPopupMenu.Separator());
                contextualMenuItems.addAll(entries);
            }
            return;
        }
    }

    private void addMenuEntryExtrude(RvAppState appState, RvDEItem item, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        // No extrude entry is offered in create mode.
        if (appState.createMode())
            return;
        RvTranslation itemText;
        String iconPath="";
        if(!item.canBeExtruded())
            return;
        // Only line and circle items get an entry, even when canBeExtruded is true for other
        // types. Surface lines use the extrude icon, and open lines and circles use the cylinder
        // icon.
        if( item instanceof RvLineItem ){
            if(((RvLineItem)item).isSurface()) {
                iconPath = "icons/contextmenu/extrude.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
            }else{
                iconPath = "icons/contextmenu/cylindre.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeLine");
            }
        }
        else if(item instanceof RvCircleItem ){
            iconPath = "icons/contextmenu/cylindre.png";
            itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
        } else
            return;

        // The menu action discards the item returned by extrudeItem.
        Runnable r = () -> extrudeItem(item,fromThisComponent);

        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath , r);
        contextualMenuItems.add(menuItem);
    }

    private void addMenuEntryLaunchPivotManager(RvAppState appState, RvDEElement elem, List<IRvMenuItem> contextualMenuItems) {
        // No pivot-manager entry is offered in create mode.
        if (appState.createMode())
            return;
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showPivotManager");
        String iconPath = "icons/treetable/pastille.png";
        // The type is checked when the entry is clicked. An element that is neither an item nor a
        // group does nothing. The action uses MySurveyAppState.getCurrent(), not the appState
        // parameter.
        Runnable r = () -> {
            RvDEElement  elementCopy = elem;
            if(   elementCopy instanceof RvDEItem ){
                    MySurveyAppState.getCurrent().launchPivotManager((RvDEItem) elem, MySurveyAppState.getCurrent().getApplicationFrame());
            }
            else if(elementCopy instanceof RvDEItemGroup){
                MySurveyAppState.getCurrent().launchGroupPivotManager((RvDEItemGroup) elem, MySurveyAppState.getCurrent().getApplicationFrame());
            }
        };

        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath , r);
        contextualMenuItems.add(menuItem);
    }

    private RvDEItem extrudeItem(@NotNull  RvDEItem item , Component parentComponent ){
        String labelType="";
        // Circles and surface lines ask for a height, and open lines ask for a diameter.
        if( item instanceof RvCircleItem )
            labelType="RvLineItem.ttc.extrudeDialogHeight";
        else {
            // test de la polyligne
            RvDEItem itemCopy=item;
            if (itemCopy instanceof RvLineItem line) {
                if (line.isSurface())
                    labelType= "RvLineItem.ttc.extrudeDialogHeight";
                else
                    labelType="RvLineItem.ttc.extrudeDialogDiameter";
            }
        }
        RvTranslation label = new RvTranslation(labelType);
        RvTranslation title = new RvTranslation("RvLineItem.ttc.extrudeDialog.title");
        Component parent=parentComponent;
        // The dialog starts with 1.0 as its value.
        RvFloatFieldDialog dialog = new RvFloatFieldDialog(getAppState().getApplicationFrame(), title,label, 1.0f);
        dialog.create(parent);
        dialog.setVisible(true);


        // Cancelling returns null silently, while an inadmissible value shows a message first.
        if( !dialog.statusIsOk() )
            return null;
        if( !dialog.isValueAdmissible() ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.invalid")  );
            return null;
        }

        float dialogvalue = dialog.getValue();
        // Only exactly 0 is rejected here, so negative values are passed on to extrude.
        if(dialogvalue==0 ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.zero")  );
            return null;
        }

        return item.extrude( dialogvalue );
    }


    private RvDEItem extrudeToConeItem(@NotNull  RvDEItem itemWithCircle , Component parent ){

        RvTranslation title = new RvTranslation("RvGenericConeItem.ttc.extrudeDialog.title");
        RvConeCreationDialog dialog = new RvConeCreationDialog(getAppState().getApplicationFrame(), title);
        dialog.create(parent);
        dialog.setVisible(true);
        if( !dialog.statusIsOk() )
            return null;
        if( !dialog.isValueAdmissible() ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.invalid")  );
            return null;
        }

        float dialogHalfAngleValue = dialog.getValueHalfAngle();
        float dialogHeightValue = dialog.getValueHeight();
        // Both values must be strictly positive. A zero or negative half-angle or height stops
        // here with a message, before any geometry is read.
        if(dialogHalfAngleValue<=0 || dialogHeightValue<=0 ){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero")  );
            return null;
        }
        // The half-angle must stay below PI/2 minus RvAlgoSettings.angleRadianEpsilon, so a right
        // angle or anything within epsilon of it is refused. This check reuses the "zero" message.
        if(dialogHalfAngleValue >= Math.PI/2.0f -RvAlgoSettings.angleRadianEpsilon){
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero")  );
            return null;
        }

        boolean canCreateCone = false;
        Points.Point3d circlePivot  = null; Vectors.Vector3f circleNormal=null; float circleRadius=0.0f;

        RvDEItem candidate = itemWithCircle;
        if( candidate instanceof RvCircleItem ){
            RvCircleItem circle = (RvCircleItem)candidate;
                circlePivot = new Points.Point3d( circle.getCenter_double() );
                circleRadius = circle.getRadius( false);
                circleNormal = new Vectors.Vector3f( circle.getNormal() );
                canCreateCone = true;
            }
        else {
            RvDEItem candidateCylinder = itemWithCircle;
            if (candidateCylinder instanceof RvGenericCylinderItem) {
                RvGenericCylinderItem cylinder = (RvGenericCylinderItem) candidateCylinder;
                circleNormal = new Vectors.Vector3f(cylinder.getAxis( false ));
                // Pivot index 2 takes the base at center 1 with the axis as is. Any other index
                // takes center 0 and reverses the axis, so the cone is built facing the opposite
                // way.
                if(cylinder.selectedPivotIndex() ==2 ) {
                    circlePivot = new Points.Point3d(cylinder.getCenter(1, false));
                }else{
                    circlePivot = new Points.Point3d(cylinder.getCenter(0, false));
                    circleNormal.scale(-1);
                }
                circleRadius = cylinder.getRadius( false );
                canCreateCone = true;
            } else {
                RvDEItem candidateCone = itemWithCircle;
                if (candidateCone instanceof RvGenericConeItem) {
                    RvGenericConeItem cone = (RvGenericConeItem) candidateCone;
                    circleNormal = new Vectors.Vector3f(cone.getAxis( false ));
                    if (cone.selectedPivotIndex() == 2) {
                        circlePivot = new Points.Point3d(cone.getCenter(1, false));
                        // The radius is half the chosen end's diameter. For example, a top
                        // diameter of 3.0 gives a radius of 1.5.
                        circleRadius = cone.getDiameterTop( false ) / 2.0f;
                    } else {
                        circlePivot = new Points.Point3d(cone.getCenter(0, false));
                        circleNormal.scale(-1);
                        circleRadius = cone.getDiameterBottom( false ) / 2.0f;
                    }
                    canCreateCone = true;
                }
            }
        }

        // Stays null when the item is not a circle, cylinder or cone, so callers must accept a
        // null result.
        RvGenericConeItem newItemCone = null;
        if( canCreateCone ) {
            // The new cone's name is the source item's name, a space, and the translated name for
            // ID 3413.
            newItemCone = RvGenericConeItem.createFromSmallBaseCircle(circlePivot, circleNormal, circleRadius, dialogHalfAngleValue, dialogHeightValue, itemWithCircle.getName() + " " + RvGenericConeItem.getTranslatedNameForID(3413));
        }

        return newItemCone;
    }


    public static RvPopupMenu.RvMenuItemGroup createEntriesCalcBestVisLoc(List<RvDEElement> element, Object fromThisComponent ){
        // Returns null in site mode, so callers must handle a missing group.
        if( RvProjectManager.getCurrent().isModeSite() )
            return null;

        String iconPath= "icons/contextmenu/localize_optimize.png";
        RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(  new RvTranslation("ContextualMenuManager.ttc.bestLocator_Optimize") , iconPath );

        List<IRvMenuItem> subMenuItems=new ArrayList<>();
        // The unforced calculation is the default unless the source panel is a point-of-view
        // panel. The forced calculation is never the default.
        boolean isdefaultMenu = !(getSourcePanel(fromThisComponent) instanceof  RvPanelPointOfView);
        boolean bforced = false;
        // Only the first element is used, and the list must not be empty.
        IRvMenuItem mi = menuCalculateBestLocator(element.get(0), bforced , isdefaultMenu );
        // Builders that return null are skipped, so the group may end up with fewer entries or
        // none.
        if(mi!=null)
            subMenuItems.add(mi);
        bforced = true ;
        mi = menuCalculateBestLocator(element.get(0), bforced , false );
        if(mi!=null)
            subMenuItems.add(mi);
        mi = menuClearBestLocator(element.get(0) );
        if(mi!=null)
            subMenuItems.add(mi);

        mi = menuAssignBestLocator(element.get(0) , fromThisComponent);
        if(mi!=null)
            subMenuItems.add(mi);

        mgLocalize.add(subMenuItems);
        return  mgLocalize;
    }



    private void createDeleteMenuEntry(@NotNull RvDEElement element, List<IRvMenuItem> contextualMenuItems, boolean isDeletion) {
        // pas d'action multiple
        RvAppState.ElementDeletionRights myRights= new RvAppState.ElementDeletionRights(element);
        RvDEElement concernedElemForDeletion = myRights.getConcernedElementForDeletion();
        if( concernedElemForDeletion == null )
            return;
        RvDEElement concernedCopy=concernedElemForDeletion;
        // A group passes along whether its content may be deleted. An element that is neither a
        // group nor an item adds nothing.
        if( concernedCopy instanceof RvDEItemGroup ){
            createDeleteSingleGroupSelectionMenuEntry((RvDEItemGroup) concernedElemForDeletion, myRights.allowDeleteContent(), contextualMenuItems, isDeletion);
        }
        else{
            RvDEElement concernedAsItem=concernedElemForDeletion;
            if( concernedAsItem instanceof RvDEItem) {
                createDeleteSingleItemSelectionMenuEntry((RvDEItem) concernedElemForDeletion, contextualMenuItems,isDeletion);
            }
        }
    }

}
