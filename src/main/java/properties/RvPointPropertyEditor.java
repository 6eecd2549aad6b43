package properties;

import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.Observable;

import javax.swing.JComponent;

import rv3D.Nullable;

import tuples.Points;
import tuples.Tuple3;
import tuples.Vector3;

import util.RvTranslation;
import util.components.RvPointPanel;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

/**
 * This class displays an edit box for points of various type: one, two or three values.
 * The box can be editable or read-only, depending on what the provider has to say!
 *
 */
public class RvPointPropertyEditor extends RvPropertyEditor<Tuple3> {

    /**
     * Only these types pass the constructor; any other type, or null, throws
     * IllegalArgumentException.
     */
    protected static final List<TypeField> ACCEPTED_TYPES = RvUtil.listOf(
            TypeField.ANGLE,
            TypeField.POSITION3,
            TypeField.ANGLE3,
            TypeField.DIRECTION3,
            TypeField.POSITION3_INVARIANT,
            TypeField.DISPLACEMENT3_INVARIANT,
            TypeField.ANGLE3_INVARIANT,
            TypeField.DIRECTION3_INVARIANT,
            TypeField.DISPLACEMENT3_LITERAL,
            TypeField.DISPLACEMENT3,
            TypeField.DISPLACEMENT2_LITERAL,
            TypeField.TUPLE2_LITERAL,
            TypeField.TUPLE2_INT
    );

    /**
     * These are the types for which allowsPicking returns true.
     */
    protected static final List<TypeField> ACCEPTED_TYPES_PICKING = RvUtil.listOf(
            TypeField.POSITION3,
            TypeField.TUPLE2_LITERAL,
            TypeField.TUPLE2_INT
    );

    RvPointPanel m_panelMain;

    /** builds an edit box for point-valued properties
     *
     * @param desc descriptor of the property
     */
    protected RvPointPropertyEditor(AbstractFieldDescriptor desc)
    {
        super(desc);
        if (!acceptsType(desc.getType())) {
            throw new IllegalArgumentException("Point editors can only edit couples (2) or tuples (3) of values.");
        }
    }

    /**
     * A null type is never in the list, so this returns false for it.
     */
    protected static boolean acceptsType(@Nullable TypeField type) {
        return ACCEPTED_TYPES.contains(type);
    }

    public static boolean allowsPicking(@Nullable TypeField type) {
        return ACCEPTED_TYPES_PICKING.contains(type);
    }

    @Override
    protected JComponent createComponent() {
        m_panelMain = new RvPointPanel(getTitle(), true, m_descriptor.getType(), getEditable(), null);
        // While the CENTER of a site structure is being edited, levitate mode is switched on at
        // the start of the edit and off at its end.
        if (m_descriptor.m_provider instanceof RvSiteStructurePov && m_descriptor.m_property == RvDEItem.ItemProperty.CENTER) {
            m_panelMain.runAtStart(()->RvEditContextManager.getCurrent().setLevitateMode(true));
            m_panelMain.runAtEnd(()->RvEditContextManager.getCurrent().setLevitateMode(false));
        }
        m_panelMain.setRealPointCoordinates(get());
        m_panelMain.addListener(this::onEditionHappened);
        m_panelMain.observeProperty(IRvPropertyProvider.COMMIT, this::onCommitPoint);
        return m_panelMain;
    }

    private void onCommitPoint(Observable o, Object arg) {
        getProvider().setValue(IRvPropertyProvider.COMMIT, true, true);
    }

    @Override
    public RvPointPanel getComponent() {
        return (RvPointPanel)super.getComponent();
    }

    protected void onEditionHappened(Tuple3 ptRealFromGUI)
    {
        // Edits that arrive while the editor is busy are dropped and never reach the provider.
        if (isBusy()) return;
        // directions are normalized before being passed on
        switch (getType()) {
            case DIRECTION3:
            case DIRECTION3_INVARIANT:
                // The tuple is normalized in place, and only when it is a Vector3. Other Tuple3
                // values of a direction type pass through as they are.
                if (ptRealFromGUI instanceof Vector3) {
                    ((Vector3) ptRealFromGUI).normalize();
                }
                break;
            default:
                break;
        }
        informProvider(ptRealFromGUI);
    }

    @Override
    protected void updateComponent(PropertyEvent arg)
    {
        super.updateComponent(arg);
        // The editable state is queried again on every update, so the provider can enable or
        // disable the panel at any time.
        m_panelMain.setEditable(getProvider().isPropertyEditable(getProperty(), this));
        m_panelMain.refreshEditable();
        acceptFromProvider(getTypedValueFromProvider());
    }

    /**
     * the value from the provider is a Vector3 in MOTOR coordinates
     * (as soon as the value leaves the provider, it must be in MOTOR coordinates)
     * @return the value from the provider (as a tuple3, a Point, a Vector, etc.)
     */
    @Override
    protected Tuple3 getTypedValueFromProvider() {
            // Whatever the provider holds is converted to a Tuple3 before the cast.
            return (Tuple3) RvUtil.getTuple3d(getValueDirectFromProvider());
    }

    /** the value to inform the GUI is given in REAL coordinates
     *
     */
    @Override
    public void informGUI(Tuple3 ptRealFromProvider) {
        getComponent().setRealPointCoordinates(ptRealFromProvider);
    }

    /** Information from the provider as a vector in MOTOR coordinates. */
    @Override
    protected Tuple3 providerToGUI(Tuple3 ptDataMotor ) {
        return RvTransformations.providerToGUI(getProperty(), ptDataMotor,
                RvProjectManager.getRelatedProject(getProvider()),
                null);
    }

    @Override
    protected Tuple3 GUIToProvider(Tuple3 ptReal) {
        // The conversion from real to motor coordinates depends on the property type and on the
        // project related to the provider.
        return RvTransformations.realToMotor(ptReal, RvProjectManager.getRelatedProject(getProvider()), getType());
    }

    /**
     * Retrieve the value as it is entered in the GUI box. That is: return the value
     * in REAL space coordinates.
     * @return the value entered in the GUI as a Point3d
     */
    @Override
    public Points.Point3d getValueFromGUI() {
        return getComponent().getRealPointCoordinates();
    }

    /**
     * Get the list of item that will appear in the pop-up menu for this editor.
     * The paste entry is only offered when the editor is editable and the clipboard holds a usable value.
     * @return a list of IRvMenuItem that can be added to a popup menu.
     */
    @Override
    public List<IRvMenuItem> getPopupItems() {
        List<IRvMenuItem> ret = super.getPopupItems();
        RvTranslation tr = new RvTranslation("PM_Properties.ttc.copyVector", getDescriptor().getProperty().getTranslation());
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, true,
                "icons/dialogues/copy.png",
                () -> fillClipBoard(0));
        ret.add(menuItem);

        if (getEditable() == IProperty.EditableState.ENABLED &&
                (RvUtilClipboard.isFlavorAvailable(RvUtilClipboard.FLAVOR_TUPLE3) || RvUtilClipboard.isFlavorAvailable(DataFlavor.stringFlavor))) {
            ret.add(new RvPopupMenu.Separator());
            tr = new RvTranslation("PM_Properties.ttc.pasteVector", getDescriptor().getProperty().getTranslation());
            menuItem = new RvPopupMenu.RvMenuItem(tr, true,
                    "icons/dialogues/paste.png",
                    this::pasteFromClipboard);
            ret.add(menuItem);
        }
        return ret;
    }

    @Override
    protected void fillClipBoard(int iVerbosity) {
        Object val = getValueFromGUI();
        Tuple3 pt;
        // If the panel gives no Tuple3, including null, a new Points.Point3d is copied instead.
        if (val instanceof Tuple3) {
            pt = (Tuple3)val;
        } else {
            pt = new Points.Point3d();
        }
        RvUtilClipboard.setClipboardContents(pt);
    }

    /**
     * Paste the contents of the clipboard into the edit box.
     * The clipboard may contain points or any object of type Tuple3.
     * @return true if the paste operation succeeded.
     */
    @Override
    protected boolean pasteFromClipboard() {
        Tuple3 tuple = (Tuple3)RvUtilClipboard.getClipboardContents(RvUtilClipboard.FLAVOR_TUPLE3);
        // A Tuple3 on the clipboard takes precedence. Only when there is none is the clipboard
        // text parsed.
        if (tuple == null) {
            // try a string
            tuple = RvUtilFrom.toTuple3((String)RvUtilClipboard.getClipboardContents(DataFlavor.stringFlavor));
        }
        if (tuple == null) {
            Rvlog.logger.error("Could not paste clipboard contents into PointPropertyEditor.");
            return false;
        }
        // The pasted value is written to the panel only; this method does not call informProvider
        // itself.
        informGUI(tuple);
        return true;
    }

}
