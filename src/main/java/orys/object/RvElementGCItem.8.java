package orys.object;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;

import event.RvContextMenuEvent;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import org.jogamp.java3d.BranchGroup;
import orys.view.RvElementGCPanelContext;
import orys.view.platines.RvElementGCGenericPanel;

import properties.IProperty;
import properties.TypeField;
import tuples.Points;

import ui.edition.RvEditMode;
import util.components.popup.IRvMenuItem;
import util.geom.RvCartesianSystem;
import util.graphics.RvDisplay3DManager;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

public abstract class RvElementGCItem extends RvDEItem   {

    // Contour theorique
    protected RvCartesianSystem m_theoricCartesian;
    /**
     * Theoretical side lengths, used to scale the origin arrow.
     */
    protected double m_theoricLengthU;
    protected double m_theoricLengthV;
    /**
     * Stays false until real data is set; until then the calculated outline is never drawn.
     */
    protected boolean m_realDataAvailable = false;


    // Aucun menu contextuel dans le panneau des elements GC
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        Component component = e.component();

        if(component instanceof RvCanvas3D) {
            RvCanvas3D c = (RvCanvas3D) component;
            RvElementGCPanelContext displayContext = new RvElementGCPanelContext(c);
            // Null, not the parent's items, means no menu in the GC panel; other components keep
            // the parent menu.
            if (displayContext.isElementGCPanel())
                return null;
        }
        return super.getContextualMenuItems(e);
    }

    // Valeur de config pour la cle ou, si absente, pour "THEORIC " + cle
    public static String getTheoricDataWithFallBack(RvConfigurationManager theoricDataMgr, String key) {
        // Gives null when neither key is set; the fallback key has a trailing space after
        // "THEORIC".
        String value = (String) theoricDataMgr.getConfigurationItem(key);
        if (value == null) {
            value = (String) theoricDataMgr.getConfigurationItem("THEORIC " + key);
        }
        return value;
    }

    public static enum GCProperty implements IProperty {
        /** Centre prevu */
        CENTER(TypeField.POSITION3),
        /** Centre reel */
        CENTER_ACTUAL(TypeField.POSITION3),
        /** Largeur x hauteur */
        DIMENSIONS(TypeField.DISPLACEMENT2_LITERAL),
        /** Perimetre */
        PERIMETER(TypeField.LENGTH),
        /** Aire */
        AREAUV(TypeField.SURFACE),
        /** Générateurs locaux */
        LOCAL_GEN(TypeField.STRING);

        private TypeField m_typeField;

        private GCProperty(final TypeField type) {
            m_typeField = type;
        }


        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
        return null;

    }

    @Override
    public boolean canProvideMesh() {
        // Matches getMesh, which always returns null.
        return false;
    }


    public RvDEItem getSupportShape() {
        return null;
    }

    protected boolean addShapeToBranchGroup(BranchGroup bg,
                                            List<Points.Point3f> calculatedPolygon,
                                            List<Points.Point3f> theoricPolygon,
                                            RvDEItem theoricShape,
                                            RvCanvas3D canvas,
                                            boolean bDrawTheoric,
                                            boolean bDrawArrow,
                                            boolean bDrawVertices,
                                            boolean bDrawOutlines,
                                            boolean bAllowSemiTransparency,
                                            String behaviorType,
                                            boolean isSelected,
                                            boolean isHovered) {

        // OR-accumulated so that any shape added makes the result true.
        boolean bSomethingWasDone = false;
        // Calculation of colors
        Color basisColor = getBasisColor();
        boolean bPickable = isPickable();

        int compliance = isAllCompliant(true);

        RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
        if (displayContext.isElementGCPanel()) {
            // In the GC panel, vertices are never drawn, and the behaviour type comes from the
            // canvas panel rather than from the behaviorType argument.
            bSomethingWasDone |= addPolygonShapeToBranchGroup(bg, calculatedPolygon, theoricPolygon, getTheoricCartesian(), canvas,
                    bDrawTheoric, bDrawArrow, false, bDrawOutlines,
                    bPickable, getBehaviorType(canvas.panel()), bAllowSemiTransparency,
                    isSelected, isHovered, compliance, basisColor, -1);
        } else {
            // Any compliance value other than 1 or 0 falls back to the "unknown" draw style.
            String paramDrawStyle = compliance == 1 ? "CALCULATED COMPLIANT" :
                    compliance == 0 ? "CALCULATED NOT COMPLIANT" : "CALCULATED COMPLIANCE UNKNOWN";
            // Couleur de l'etat non selectionne
            Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED,
                    paramDrawStyle, null, canvas));

            if (bDrawTheoric) {
                // Forme theorique
                if(theoricShape!=null) {
                    final RvDEItemShapeManager mgrShapeBG = theoricShape.createAndFillShapeManager(canvas,this);
                    BranchGroup cylShp = mgrShapeBG.itemBranchGroup;
                    // The theoretical shape may yield no branch group; only a non-null one is
                    // attached.
                    if (cylShp != null)
                        bg.addChild(cylShp);
                }
                RvDEItemHelper.createLinesAsLineArray(bg,theoricPolygon,col, "THEORIC CONTOUR",
                        true, false, 0, false, canvas,
                        isSelected, isHovered,behaviorType);
                bSomethingWasDone |= true;
                {
                    // The arrow is 30% of the shorter theoretical side, e.g. U = 2.0 and V = 1.0
                    // give a scale of 0.3.
                    double scal = 0.3 * Math.min(m_theoricLengthU, m_theoricLengthV);
                    String paramDrawStyleOrigin = "THEORIC CONTOUR";
                    if (bDrawArrow)
                        addArrowShapeBG(bg, canvas,
                                getTheoricCartesian(),
                                scal, 1, paramDrawStyleOrigin, basisColor, isSelected, isHovered, behaviorType);
                    // Counts as drawn even when bDrawArrow is false, because the theoretical
                    // contour was already added.
                    bSomethingWasDone |= true;
                }
            }

            if (m_realDataAvailable) {
                // The calculated outline needs both the real-data flag and at least three points
                // to form a contour.
                if (calculatedPolygon != null && calculatedPolygon.size() >= 3) {
                    if (bDrawOutlines) {
                        RvDEItemHelper.createLinesAsLineArray(bg, calculatedPolygon, col, paramDrawStyle,
                                true, false, 0, false, canvas,
                                isSelected, isHovered,behaviorType);
                        bSomethingWasDone |= true;
                    }
                }
            }
        }
        return bSomethingWasDone;
    }


    @Override
    public Points.Point3f[] getEdge(int p_index,boolean bInLocalSystem) {

        return null;
    }

    @Override
    public ArrayList<Points.Point3f> getFace(int p_index,boolean bInLocalSystem) {

        return null;
    }




    @Override
    public boolean itemCanBeEdited() {

    	if (!Feature.PLATINE_DETECTION.isAvailable()) {
    		return false;
    	}
    	
    	return super.itemCanBeEdited();
    }

    
    
    @Override
    public boolean allowsOperation(final byte p_operationType) {
    	
    	// Without platine detection, only operation types 1 and 2 are refused; all others follow
    	// the parent rule.
    	if (!Feature.PLATINE_DETECTION.isAvailable() 
    			&& (p_operationType == 1 || p_operationType == 2)) {
    		return false;
    	}
    	return super.allowsOperation(p_operationType);
    }


	@Override
	public boolean hasCartesianSystemForEdition() {

		// Edition needs the theoretical frame, so this is false until m_theoricCartesian is set.
		if (m_theoricCartesian != null) {
			return true;
		}
		return false;
	}


	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		// May be null when no theoretical frame has been set.
		return m_theoricCartesian;
	}

	
	@Override
	public boolean allowsActionTypeManipulatorAxis(final RvEditMode.ActionType p_actionType, final int p_manipulatorAxis, final RvCanvas3D p_canvas) {

		// A null canvas refuses every manipulation, and so does a GC panel canvas; only other
		// panels defer to the parent rule.
		if (p_canvas == null) {
    		return false;
    	}
		if( !(p_canvas.panel() instanceof RvElementGCGenericPanel )) {
			return super.allowsActionTypeManipulatorAxis(p_actionType, p_manipulatorAxis, p_canvas);
		}
		return false;
	}
	
	@Override
	public IProperty.EditableState getEditable() {
		if(!Feature.PLATINE_DETECTION.isAvailable()) {
			return IProperty.EditableState.READ_ONLY;
		}
		return super.getEditable();
	}

	
	@Override
	public boolean needOptimisationOCL() {
		return true;
	}
}
