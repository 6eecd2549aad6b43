/*
 * Provides a modal Swing dialog for editing the clash detection configuration: a distance
 * threshold, a sampling granularity, a blend flag and an ordered list of colored distance ranges.
 * The inner Model holds one Swing model per setting, and every edit funnels into its onAnyChange,
 * which keeps the threshold slider and the range lengths consistent, reselects the matching preset
 * and then forwards the event. The dialog listens to the Model to enable Apply only when the
 * exported config differs from the manager's current one. Apply pushes the config to the manager,
 * and closing asks for confirmation while unapplied edits exist. The static s_userColors is shared
 * by every dialog instance.
 */
package preferences;

import app.appstate.RvAppState;

import clash.ClashConfig;
import clash.RvClashManager;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import properties.RvConstraints;
import properties.Util_PanelLayout;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;

/**
 * This dialog can be used to manage clash detection and edit its associated settings.
 *
 */
public class ClashSettingsDialog extends JDialog
{
    
    /**
     * Font family used for the bold titles drawn by setCompoundBorder.
     */
    private static final String FONT = "Arial";
    private static final long serialVersionUID = 769709330882753689L;

    /**
     * Each constant supplies the ClashConfig that Model.init loads when the user picks it in the
     * preset combo box; updatePreset maps the other way, from a config back to a constant.
     */
    static enum Presets {
        DEFAULT {
            @Override
            ClashConfig get()
            {
                // Delegates to the manager's default, which updatePreset compares against the
                // current export with equals.
                return RvClashManager.defaultConfig();
            }
        },
        TRICOLOR {
            @Override
            ClashConfig get()
            {
                // Shared static three-range config built from DEFAULT_THRESHOLDS and
                // DEFAULT_COLORS.
                return TRICOLOR_CONF;
            }
        },
        USER {
            @Override
            ClashConfig get()
            {
               // Read at call time rather than captured once, because s_userColors is reassigned
               // by clashPanelSettings, saveParams and updatePreset.
               return s_userColors;
            }
        }         
        ;
        abstract ClashConfig get();
    }

    /**
     * The data model (parameter container).
     */
    @NotNull
    private final Model m_model;

    /**
     * The dialog's result.
     */
    private int mResult = JOptionPane.CANCEL_OPTION; //represents the result of this dialog

    /**
     * The clash manager instance.
     */
    @NotNull
    private transient RvClashManager mClashMan;
    
    /**
     * Use this boolean to test if the user has any unsaved modification.
     */
    private boolean bParamChanges;
    
    /**
     * Set this to true when we had changes that invalidated the history of collision tests
     */
    private boolean bMustClearHistory;

    /**
     * Pushed onto the application state for the duration of doModal and removed in its finally
     * block.
     */
    @NotNull
    private final IEventConsumer eventConsumer;

    
    /**
     *
     * Constructor.
     * @param owner the parent window (null is accepted).
     * @param clashMan a non-null clash manager (which holds the current clash configuration).
     */
    public ClashSettingsDialog(@Nullable Window owner, @NotNull RvClashManager clashMan)
    {
        // APPLICATION_MODAL makes setVisible(true) in doModal block until the dialog is hidden.
        super(owner, RvTranslation.getString(WIN_TITLE_I18N), Dialog.ModalityType.APPLICATION_MODAL);
        // Created before clashPanelSettings runs, since that method initializes the model and
        // binds every widget to it.
        m_model = new Model();
        bParamChanges = false;
        bMustClearHistory = false;
        eventConsumer = new EventConsumer();
        // A null manager throws NullPointerException here, before any UI is built; showModal
        // filters null out earlier and returns false instead.
        mClashMan = Objects.requireNonNull(clashMan);
        
        //build panel (parameters)
        clashPanelSettings(clashMan);
        setLocationRelativeTo(owner);
        pack();
        setMinimumSize(getSize()); //prevents window from getting smaller than its packed size
    }

    /**
     * Listener that calls the "cancel" method on closing.
     * @param e a window event.
     */
    @Override
    protected void processWindowEvent(WindowEvent e)
    {
        // The frame's close button goes through the same confirmation path as Escape; because
        // super is not called for WINDOW_CLOSING, choosing Cancel in the prompt leaves the dialog
        // open.
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            discardAndCloseDialog();
        }
        else
        {
            super.processWindowEvent(e);
        }
    }
    
    /* ************************************************************************** */

    private static final Color[] DEFAULT_COLORS = { Color.red, Color.yellow, Color.green };
    /**
     * Range lengths in metres, as init reads them with METRE: 2 cm, 3 cm and 10 cm, so the ranges
     * end at 2, 5 and 15 cm.
     */
    private static final float[] DEFAULT_THRESHOLDS = { .02f,.03f, .1f };

    /**
     * Blend is off and granularity is 0.015 m, which init turns into a granularity slider value of
     * 15 mm.
     */
    private static final ClashConfig TRICOLOR_CONF = new ClashConfig(DEFAULT_THRESHOLDS, DEFAULT_COLORS, false, 0.015f);
    
    /**
     * Backs the USER preset. It starts as the tricolor config and keeps its last value between
     * dialog openings.
     */
    private static ClashConfig s_userColors = TRICOLOR_CONF; 

    /* i18n entries */
    private static final String COLLISION_PARAMS_I18N = "OCLSettingsDialog.ttc.collisionDisplayParam";
    private static final String COLOR_SETTINGS_I18N = "OCLSettingsDialog.ttc.colorSettings";
    private static final String CHANGE_COLOR_I18N = "OCLSettingsDialog.ttc.changeColor";
    private static final String DENSITY_MIN_I18N = "OCLSettingsDialog.ttc.minGranularity";
    private static final String USE_PRESET_I18N = "OCLSettingsDialog.ttc.usePreset";
    private static final String DESC_RANGE_I18N = "OCLSettingsDialog.ttc.descRange";
    private static final String THRESHOLD_I18N = "OCLSettingsDialog.ttc.distanceThreshold";
    private static final String WIN_TITLE_I18N = "OCLSettingsDialog.ttc.collisionDetection";
    private static final String ADD_RANGE_I18N = "OCLSettingsDialog.ttc.addRange";
    private static final String DO_BLEND_I18N = "OCLSettingsDialog.ttc.doBlend";
    private static final String CONFIRM_CANCEL_I18N = "Base.CONFIRM_CANCEL";
    private static final String REMOVE_I18N = "Base.REMOVE";
    private static final String APPLY_I18N = "Base.APPLY";
    
    /**
     * Installed while the dialog is modal. Escape runs the same confirm-then-close path as the
     * window's close button, and the consumer refuses to steal focus.
     */
    private final class EventConsumer implements IEventConsumer
    {
        EventConsumer()
        {
            //nothing
        }

        @Override
        public boolean consumeKeyEvent(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                discardAndCloseDialog();
            }
            // Returns true for every key, not only for Escape.
            return true;
        }

        @Override
        public boolean allowStealFocus()
        {
            return false;
        }

        @Override
        public boolean consumeMouseEvent(RvPanelActionHelper.RvPanelMouseEvent e)
        {
            return true;
        }
    }

    /* ************************************************************************** */

    /**
     * Build the dialog's content from the clash manager's current configuration.
     * @param clashMan The collision manager.
     */
    protected void clashPanelSettings(RvClashManager clashMan)
    {
        // The manager's current config becomes the USER preset and the model's starting state, so
        // the USER entry first shows what is already active.
        s_userColors = clashMan.getCurrentConfig();
        
        m_model.init(s_userColors);
        JPanel mainPanel = new JPanel();
        // One growing column with three rows spaced 10 px apart: the display settings, the color
        // ranges and the Apply button.
        RvConstraints.Mig mainMig = new RvConstraints.Mig("fill, wrap 1", "[grow]", "[]10[]10[]");
        mainMig.apply(mainPanel);
        
        JButton btnApply = new JButton(RvTranslation.getString(APPLY_I18N));
        // Stores the config, then re-evaluates the button against the manager's config that was
        // just set.
        btnApply.addActionListener(ae -> {
           saveParams(clashMan);
           updateBtn(btnApply, clashMan); 
        }); 
   
        mainPanel.add(m_model.renderDisplay(), "growx");
        // The callback lets the color panel resize the dialog whenever range rows are added or
        // removed.
        mainPanel.add(m_model.renderColors(() -> pack()), "growx");
        mainPanel.add(btnApply, "align right");
        
        // Every change the Model forwards re-evaluates whether there is anything to apply.
        m_model.addChangeListener(ev -> {
            updateBtn(btnApply, clashMan);
        });
        
        // Sets the initial button state; a freshly loaded config normally equals the current one,
        // so the button starts disabled.
        updateBtn(btnApply, clashMan);
        
        setContentPane(mainPanel);
        
    }

    /**
     * Controls when the apply button is enabled. 
     * @param btnApply
     * @param clashMan
     */
    private void updateBtn(JButton btnApply, RvClashManager clashMan)
    {
        try
        {
            // Compares a fresh export with the manager's config by equals. The result also drives
            // the unsaved-changes prompt in discardAndCloseDialog.
            ClashConfig next = m_model.export();
            boolean sameConfig = next.equals(clashMan.getCurrentConfig());
            bParamChanges = !sameConfig;
            btnApply.setEnabled(bParamChanges);
        }
        catch (Exception e)
        {
            // The exception is logged rather than thrown, so a failing export does not break the
            // listener chain that called this method.
            Rvlog.logError("problem on event", e);
        }
    }
    
    /**
     * Set a custom title and border to panels.
     * @param panel a panel.
     * @param titleResId the text to be displayed.
     * @param n what to enter in the Insets parameter for top margin.
     * @param s what to enter in the Insets parameter for left margin.
     * @param w what to enter in the Insets parameter for bottom margin.
     * @param e what to enter in the Insets parameter for right margin.
     */
    public void setCompoundBorder(JPanel panel, String titleResId, int n, int s, int w, int e)
    {
        //get the text for our new title
        TitledBorder titleBorder = RvUtilComponent.createCustomTitledBorder(titleResId, Color.GRAY,2, new Font(FONT, Font.BOLD, 14));

        //set our border for the panel
        Border margin = BorderFactory.createEmptyBorder(n,s,w,e);
        // The empty margin sits outside and the titled line inside it. For example, renderDisplay
        // passes 10,10,0,10, giving 10 px at the top, left and right and none at the bottom.
        panel.setBorder(BorderFactory.createCompoundBorder(margin, titleBorder));
    }

    /**
     * Store the changes.
     * @param clashMan
     */
    public void saveParams(RvClashManager clashMan)
    {
        // The dirty flag is cleared first, so that closing right after Apply asks for no
        // confirmation.
        bParamChanges = false;
       
        // The applied config also becomes the USER preset that later dialogs start from.
        s_userColors = m_model.export();
        clashMan.setCurrentConfig(s_userColors, true);
        // Passes the flag that threshold, range or color-list edits have set since the last apply,
        // and the flag is then reset for the next round of edits.
        RvClashManager.getInstance().clearCollHistory(bMustClearHistory);
        bMustClearHistory = false;
    }

    /**
     * Ask the user if he is sure to close the window if changes have not been saved, do it if he consents.
     */
    private void discardAndCloseDialog()
    {
        // Zero equals JOptionPane.OK_OPTION, so without unsaved changes the dialog closes with no
        // prompt. Choosing Cancel or dismissing the prompt yields a non-zero value and keeps it
        // open.
        int result = 0;
        if (bParamChanges)
        {
            String confirmDialog = RvTranslation.getString(CONFIRM_CANCEL_I18N);
            result = JOptionPane.showConfirmDialog(this, confirmDialog,
                Translation.getString("MySurveyAppState.ttc.Cancel"), JOptionPane.OK_CANCEL_OPTION);
        }
        
        if (result == 0)
        {
            closeWindow();
        }
    }

    /**
     * Show the dialog modally.
     * @param owner the parent window for this modal dialog (null is accepted).
     * @param clashMan the instance of the clash manager.
     * @return true if the dialog's result is OK
     */
    public static boolean showModal(@Nullable Window owner, @Nullable RvClashManager clashMan)
    {
        // Nothing is shown, and false is returned, when the collision feature is unavailable or no
        // manager is given.
        if (!Feature.COLLISION.isAvailable())
        {
            return false;
        }
        if (clashMan==null)
        {
            return false;
        }
        ClashSettingsDialog dlg = new ClashSettingsDialog(owner, clashMan);
        // doModal blocks until the dialog is hidden, because the dialog is application modal.
        if (dlg.doModal() == JOptionPane.OK_OPTION)
        {
            return true;
        }
        return false;
    }

    /**
     * Method used for showing the dialog modal.
     * @return the dialog's result.
     */
    public int doModal()
    {
        try
        {
            // The consumer is pushed before setVisible, which blocks for as long as the modal
            // dialog is showing, and the finally block pops it even if showing throws.
            RvAppState.ifCurrent(as -> as.pushConsumer(eventConsumer));
            setVisible(true);
            return mResult;
        }
        finally
        {
            RvAppState.ifCurrent(as -> as.removeConsumer(eventConsumer));
        }
    }

    /**
     * Close the dialog.
     */
    public void closeWindow()
    {
        // Hiding ends the blocking setVisible call in doModal, and dispose then releases the
        // window's native resources.
        setVisible(false);
        dispose();
    }



    /* ************************************************************************** */


    public final class Model implements ListDataListener
    {
        /**
         * Selection state of the blend check box, exported as the config's blend flag.
         */
        private final JToggleButton.ToggleButtonModel m_blend;
        private final JToggleButton.ToggleButtonModel m_useDefault;
        /**
         * Distance threshold in whole centimetres, from 0 to 100, starting at 30 with zero extent.
         */
        private final BoundedRangeModel m_threshold;
        /**
         * Granularity in whole millimetres, from 10 to 50, starting at 30.
         */
        private final BoundedRangeModel m_granularity;
        /**
         * Ordered ranges; init, the add button and removeAt keep each element's previous pointing
         * at the element just before it.
         */
        private final DefaultListModel<ColorSettingModel> m_colors;
        /**
         * Selecting an item fires contentsChanged with this model as the source, which reaches
         * onAnyChange through the ListDataListener methods.
         */
        private final ComboBoxModel<Presets> m_preset;

        private EventListenerList listenerList = new EventListenerList();

        
        /**
         * Re-entrancy guard. The updates that onAnyChange and init make to the models fire events
         * of their own, and while the guard is set those nested events return at once, so only the
         * outer event is handled and forwarded.
         */
        private boolean m_lock;
        
        public void addChangeListener(ChangeListener l)
        {
            listenerList.add(ChangeListener.class, l);
        }

        /**
         * Turns the toggle models' action events into change events with the same source.
         */
        private void onAnyChange(ActionEvent e)
        {
            onAnyChange(new ChangeEvent(e.getSource()));
        }

        
        /**
         * Dispatches on the event source. A threshold move sets the clear flag and redistributes
         * the range lengths. An edit to a range, or an added or removed range, sets the flag and
         * recomputes the threshold slider. A preset selection reloads everything from that preset.
         * Every source other than the preset reselects the matching preset. Granularity and blend
         * edits only reach that last step.
         */
        private void onAnyChange(ChangeEvent e)
        {
            if (m_lock) return;
            
            try  
            {
                m_lock = true;
                Object source = e.getSource();
                if (m_threshold == e.getSource())
                {
                    bMustClearHistory = true;
                }
                    
                if (source != m_colors)
                {
                    if ( source instanceof ColorSettingModel)
                    {
                        bMustClearHistory = true;
                        updateThreshold();
                    }
                    else if (source == m_threshold )
                    {
                        updateRanges();
                    }
                }
                else
                {
                    bMustClearHistory = true;
                    updateThreshold();
                }
                
                if (source == m_preset)
                {
                    // The lock is already held here, so init keeps it and the many events fired
                    // while the lists are rebuilt are ignored.
                    init((Presets)m_preset.getSelectedItem());
                }
                else
                {
                    updatePreset();
                }
                
                // The original event is forwarded, so listeners can check its source; renderColors
                // rebuilds its rows only for list or preset events.
                RvUtilComponent.fireStateChanged(listenerList,e);
            }
            finally 
            {
                // Released in finally, so an exception does not leave the model ignoring all later
                // events.
                m_lock = false;
            }
        }

        

        /**
         * The range list stays empty until init runs, and while it is empty export falls back to
         * the USER preset.
         */
        public Model() 
        {
            m_threshold = new DefaultBoundedRangeModel(30, 0, 0, 100);
            m_threshold.addChangeListener(this::onAnyChange);
            
            m_granularity = new DefaultBoundedRangeModel(30, 0, 10, 50);
            m_granularity.addChangeListener(this::onAnyChange);
            
            m_blend = new JToggleButton.ToggleButtonModel();
            m_blend.addActionListener(this::onAnyChange);
            
            m_useDefault = new JToggleButton.ToggleButtonModel();
            m_useDefault.addActionListener(this::onAnyChange);
            
            m_colors = new DefaultListModel<>();                  
            // The Model itself receives the list events of both the range list and the preset
            // combo box.
            m_colors.addListDataListener(this);
            
            m_preset = new DefaultComboBoxModel<>(Presets.values());
            m_preset.addListDataListener(this);

        }


        /**
         * The slider value is read as whole millimetres.
         */
        public RvMeasurement<UnitOfLength> getGranularity()
        {
            Number mm = m_granularity.getValue();
            return UnitOfLength.MILLIMETER.measure(mm);
        }

        /**
         * The slider value is read as whole centimetres.
         */
        public RvMeasurement<UnitOfLength> getThreshold()
        {
            Number cm = m_threshold.getValue();
            return UnitOfLength.CENTIMETER.measure(cm);
        }


        
        /**
         * The widgets are bound directly to the shared models, so moving a slider updates the
         * model without any copying.
         */
        public JPanel renderDisplay()
        {
            JPanel displaySettings = new JPanel();
            RvConstraints.Mig migDisplay = new RvConstraints.Mig("fill", "[]25[grow]", "[]20[]");
            migDisplay.apply(displaySettings);

            setCompoundBorder(displaySettings,COLLISION_PARAMS_I18N,10,10,0,10);

            addThresholdSlider(displaySettings);
            addGranularitySlider(displaySettings);       

            final JCheckBox check = new JCheckBox();
            check.setModel(m_blend);
            m_blend.setEnabled(true);
            
            displaySettings.add(new JLabel(RvTranslation.getString(USE_PRESET_I18N)));
            displaySettings.add(new JComboBox<>(m_preset), "split 2");
                
            displaySettings.add(new JLabel(RvTranslation.getString(DO_BLEND_I18N)));
            displaySettings.add(check);
            return displaySettings;
        }



        /**
         * The add button appends a green 10 cm range after the last one, and a model listener
         * rebuilds the rows whenever the range list or the preset changes.
         */
        public JPanel renderColors(Runnable repack)
        {
            JPanel colorationPanel = new JPanel();
            RvConstraints.Mig migColor = new RvConstraints.Mig("fillx", "[40]10[grow]10[25]", "[25]");
            migColor.apply(colorationPanel);

            setCompoundBorder(colorationPanel,COLOR_SETTINGS_I18N,0,10,0,10);
            JButton btnAdd = new JButton(RvTranslation.getString(ADD_RANGE_I18N));
            updateColoration(colorationPanel, btnAdd, repack);

            btnAdd.addActionListener(a -> {
                // Relies on the list being non-empty; the remove button is disabled when only one
                // row is left.
                ColorSettingModel prev = m_colors.lastElement();
                RvMeasurement<UnitOfLength> value = UnitOfLength.CENTIMETER.measure(10);
                // Chained to the last range, so the new range starts where that one ends.
                ColorSettingModel newM = new ColorSettingModel(value,
                        Color.GREEN, prev);
                // Adding fires intervalAdded, so onAnyChange sets the clear flag, updates the
                // threshold and attaches asListener to the new element.
                m_colors.addElement(newM);
                updateColoration(colorationPanel, btnAdd, repack);
            });
            
            addChangeListener(a -> {
                if  (a.getSource() ==  m_colors || a.getSource() == m_preset)
                {
                    updateColoration(colorationPanel,btnAdd,repack);
                }
            });
            
            return colorationPanel;
        }

        /**
         * Rebuilds every row from scratch: a length spinner, a range label, a color button and a
         * remove button.
         */
        private void updateColoration(JPanel colorationPanel, JButton btnAdd, Runnable repack)
        {
            colorationPanel.removeAll();
            colorationPanel.add(btnAdd, "span, growx");
            btnAdd.setText(RvTranslation.getString(ADD_RANGE_I18N));
            int size = m_colors.size();
            for (int i = 0; i < size;i++)
            {
                final int index=i;
                ColorSettingModel element = m_colors.elementAt(index);
                // With a single row the remove action is null, which render turns into a disabled
                // button, so the list cannot become empty from the UI.
                Runnable remove = size> 1 ? ( () ->  removeAt(index)) :
                    null;
                element.render(colorationPanel,remove);
            }
            // Allows at most six ranges: the button is enabled for sizes 0 to 5.
            btnAdd.setEnabled(size < 6);
            repack.run();
        }

        /**
         * Keeps the chain continuous. For example, with A, B and C, removing B (index 1) relinks C
         * to A. Removing the last row leaves nothing to relink.
         */
        private void removeAt(int i)
        {
            m_colors.remove(i);
            ColorSettingModel prev = i > 0 ? m_colors.elementAt(i - 1) : null;
            
            if (i < m_colors.getSize())
            {
                ColorSettingModel replacement = m_colors.elementAt(i);
                replacement.setPrevious(prev);
            }
        }

        private void init(Presets selectedItem)
        {
            init(selectedItem.get());
        }
        
        /**
         * Saves and restores the lock instead of clearing it, so a call from inside onAnyChange
         * stays locked when it returns.
         */
        private void init(@NotNull ClashConfig from)
        {
            boolean wasLocked = m_lock;
            m_lock = true;
            m_colors.clear();
            
            m_blend.setSelected(from.blend());
            
            // Converts metres to rounded millimetres, for example 0.015 m to 15. The bounded model
            // clamps values outside 10 to 50.
            float grMM = UnitOfLength.METRE.measure(from.granularity())
                    .convertTo(UnitOfLength.MILLIMETER).floatValue();
            m_granularity.setValue(Math.round(grMM));
                

            ColorSettingModel prev = null;
                        
            Color[] colors = from.awtColors();
            float[] lengths = from.lengths();

            for (int i = 0; i < from.numColors(); i++)
            {
                Color c = colors[i];
                // Lengths arrive in metres, and the spinner holds them as millimetres, for example
                // 0.02 m as 20.
                RvMeasurement<UnitOfLength> v = UnitOfLength.METRE.measure(lengths[i] );
                ColorSettingModel newM = new ColorSettingModel(v, c, prev);
                m_colors.addElement(newM);
                // Chaining each element to the one before makes a change to an earlier length also
                // notify the later rows.
                newM.addChangeListener(asListener );
                prev = newM;
            }
            
            // The threshold slider and the preset selection are derived from the loaded ranges
            // rather than set separately.
            updateThreshold();
            updatePreset();
            m_lock = wasLocked;
            
        }

        /**
         * Picks the preset whose config equals the current export. Any other export is stored as
         * the USER preset, so choosing a built-in preset and then USER brings the custom values
         * back.
         */
        private void updatePreset()
        {
            ClashConfig export = export();
            
            if (export.equals(RvClashManager.defaultConfig()))
            {
                m_preset.setSelectedItem(Presets.DEFAULT);
            }
            else if (export.equals(TRICOLOR_CONF))
            {
                m_preset.setSelectedItem(Presets.TRICOLOR);
            }
            else
            {
                s_userColors = export; 
                m_preset.setSelectedItem(Presets.USER);     
            }
        }

        /**
         * The threshold slider is set from the exported config's threshold, converted to
         * centimetres.
         */
        private void updateThreshold()
        {
            ClashConfig export = export();
            RvMeasurement<UnitOfLength> maxMetres = UnitOfLength.METRE.measure(export.threshold());
            m_threshold.setValue(maxMetres.convertTo(UnitOfLength.CENTIMETER).intValue());
            
            Iterator<ColorSettingModel> iterator = m_colors.elements().asIterator();
            
            while (iterator.hasNext())
            {
                ColorSettingModel model = iterator.next();
                // Removing before adding leaves exactly one registration per element;
                // EventListenerList keeps duplicates, so adding alone would fire the model more
                // than once.
                model.removeChangeListener(asListener);
                model.addChangeListener(asListener);
            }
        }

        /**
         * Splits the threshold evenly across the ranges and gives the remainder to the first. For
         * example, 25 cm is 250 mm over three ranges: 250 / 3 = 83, and the first range gets 83 +
         * 1 = 84, so 84 + 83 + 83 = 250.
         */
        private void updateRanges()
        {
            ClashConfig export = export();
            
            int length = Math.round(getThreshold().convertTo(UnitOfLength.MILLIMETER).floatValue());
            int numColors = export.numColors();
            
            int measurePerRange = length / numColors;
            int measureFirstRange = measurePerRange  + (length % numColors);
                        
            for (int i = 0; i < numColors; i++)
            {
                Number measure = i == 0 ? measureFirstRange : measurePerRange;
                // Each spinner change relays through the elements' own listeners, updating their
                // labels and the later rows; Model.onAnyChange ignores it because the lock is
                // held.
                m_colors.elementAt(i).setLength(UnitOfLength.MILLIMETER.measure(measure));
            }
        }

        /**
         * Lengths are converted to metres, for example 20 mm to 0.02, with granularity likewise in
         * metres.
         */
        public ClashConfig export()
        {
            int size = m_colors.size();
            if (size == 0)
            {
                // With no ranges, the USER preset stands in for the current state.
                return Presets.USER.get();
            }
            
            Color[] colors = new Color[size];
            float[] lengths = new float[size];
            
            for (int i =0; i < size;i++)
            {
                ColorSettingModel element = m_colors.elementAt(i);
                colors[i] = element.getColor();
                lengths[i] = element.getLength().convertTo(UnitOfLength.METRE).floatValue();
            }
            
            float gr = getGranularity().convertTo(UnitOfLength.METRE).floatValue();
            
            
            return new ClashConfig(lengths, colors, m_blend.isSelected(), gr);
            
        }
        
        /**
         * The event source is the list model, which is either the range list or the preset combo
         * model.
         */
        @Override
        public void intervalAdded(ListDataEvent e)
        {
            onAnyChange(new ChangeEvent(e.getSource()));
            
        }

        @Override
        public void intervalRemoved(ListDataEvent e)
        {
            onAnyChange(new ChangeEvent(e.getSource()));
        }

        @Override
        public void contentsChanged(ListDataEvent e)
        {
            onAnyChange(new ChangeEvent(e.getSource()));
        }

        /**
         * Add the slider that holds the distance threshold for collision detection.
         * @param panel a panel holding miscellaneous.
         */
        protected void addThresholdSlider(JPanel panel)
        {
            JLabel label = new JLabel(RvTranslation.getString(THRESHOLD_I18N));
            panel.add(label);

            // The slider shares m_threshold, and its labels are formatted as centimetres with no
            // decimals.
            JSlider sldThreshold = new JSlider(m_threshold);
            Util_PanelLayout.setUI_invokelater(sldThreshold, val -> {
                return UnitOfLength.CENTIMETER.measure(val).prettyPrint(0);
            });
            
            panel.add(sldThreshold,"span");
        }

        /**
         * Add the slider that holds the granularity parameter.
         * @param panelColl the panel that will receive the slider.
         */
        protected void addGranularitySlider(JPanel panelColl)
        {
            JLabel lblDensity = new JLabel(RvTranslation.getString(DENSITY_MIN_I18N));
            // Placed explicitly in column 0, row 1 of the layout grid, below the threshold label.
            panelColl.add(lblDensity, "cell 0 1");
            
            JSlider sldGranularity = new JSlider(m_granularity);
            Util_PanelLayout.setUI_invokelater(sldGranularity, val -> {
                return UnitOfLength.MILLIMETER.measure(val).prettyPrint(0);
            });
            
            panelColl.add(sldGranularity, "span");
        }
        
        /**
         * Kept as one stored instance so updateThreshold can remove it again; a new method
         * reference would be a different object and would not be found for removal.
         */
        private final ChangeListener asListener = this::onAnyChange; 
      
    }

    /**
     * One color range whose start is its previous range's end. It relays changes of its own
     * spinner and color, and of its previous range, to its listeners with itself as the source.
     */
    private class ColorSettingModel
    {
        /**
         * Colors with an HSB brightness above this value get black text on the color button, and
         * darker ones get white.
         */
        private static final float BRIGHTNESS_THRESHOLD = 0.5f;
        private ColorSelectionModel m_color;
        private SpinnerNumberModel m_length;
        private EventListenerList listenerList = new EventListenerList();
        private ColorSettingModel m_previous;

        public void addChangeListener(ChangeListener l)
        {
            listenerList.add(ChangeListener.class, l);
        }
        
       
        public void removeChangeListener(ChangeListener l)
        {
            listenerList.remove(ChangeListener.class, l);
        }
        
        /**
         * Stored once so setPrevious can detach it from the old previous range.
         */
        private final ChangeListener thisAsListener = this::onAnyChange;
        private boolean m_lock;
        private void onAnyChange(ChangeEvent e)
        {
            if (m_lock) return;
            try
            {
                m_lock = true;
                // Always fires with this element as the source, whatever triggered it;
                // Model.onAnyChange depends on that through its instanceof check.
                RvUtilComponent.fireStateChanged(listenerList, new ChangeEvent(this));                
            }
            finally 
            {
                m_lock = false;
            }
            
        }
        ColorSettingModel(RvMeasurement<UnitOfLength> length, Color color, ColorSettingModel previous)
        {
            m_color = new DefaultColorSelectionModel(color);
            // Value, minimum and step are all 1 mm, and there is no maximum.
            m_length = new SpinnerNumberModel(Float.valueOf(1f), Float.valueOf(1f), null, Float.valueOf(1f));
            // Set before the listeners are attached, so the initial value notifies nobody.
            setLength(length);
            m_length.addChangeListener(thisAsListener);
            m_color.addChangeListener(thisAsListener);
            setPrevious(previous);
        }

        public void setLength(RvMeasurement<UnitOfLength> length)
        {
            // Stored as float millimetres, for example 10 cm as 100.
            m_length.setValue(length.convertTo(UnitOfLength.MILLIMETER).floatValue());
        }


        /**
         * Detaching from the old previous range and attaching to the new one keeps upstream length
         * changes flowing to this row; null marks the first range.
         */
        private void setPrevious(ColorSettingModel previous)
        {
            if (m_previous != null)
            {
                m_previous.removeChangeListener(thisAsListener);
            }
            m_previous = previous;
            if (m_previous != null)
            {
                m_previous.addChangeListener(thisAsListener);
            }
        }

        public Color getColor()
        {
            return m_color.getSelectedColor();
        }

        /**
         * Recursively adds the lengths of all earlier ranges. For example, lengths of 20, 30 and
         * 100 mm give ends of 20, 50 and 150 mm.
         */
        private RvMeasurement<UnitOfLength> getEnd()
        {
            RvMeasurement<UnitOfLength> length = getLength();
            if (m_previous == null)
            {
                return length;
            }
            return UnitOfLength.MILLIMETER.measure(m_previous.getEnd().floatValue() + length.floatValue());
        }

        /**
         * Start of this range: 0 for the first, otherwise the previous range's end.
         */
        private RvMeasurement<UnitOfLength> getPrevEnd()
        {
            if(m_previous == null)
            {
                return UnitOfLength.MILLIMETER.measure(0);
            }
            return m_previous.getEnd();
        }
        
        private RvMeasurement<UnitOfLength> getLength()
        {
            float currentValue = m_length.getNumber().floatValue();
            return UnitOfLength.MILLIMETER.measure(currentValue);
        }


        /**
         * Adds one row of four components, with the last one ending the row.
         */
        public void render(JPanel parent, Runnable remove)
        {
            JLabel lbl = new JLabel("");
            
            parent.add(new JSpinner(m_length), "growx"); 
            parent.add(lbl);
            JButton btnColor = new JButton(RvTranslation.getString(CHANGE_COLOR_I18N));
            btnColor.addActionListener(e -> showColorChooser());
            parent.add(btnColor);
            
            drawText(lbl,btnColor);

            // Keeps the label and button current, including after the previous range changes,
            // since those changes are relayed here too.
            addChangeListener(e -> {
                   drawText(lbl,btnColor);
            });

            JButton btnRemove = new JButton(RvTranslation.getString(REMOVE_I18N));
            if (remove != null) {
                btnRemove.addActionListener(e -> remove.run());
            }
            else{
                btnRemove.setEnabled(false);
            }
            parent.add(btnRemove,"wrap");
        }

        private void showColorChooser()
        {
            // A null result means the chooser was cancelled, and the color stays as it was.
            Color c = JColorChooser.showDialog(ClashSettingsDialog.this.rootPane, "Arial", getColor());
            if (c != null)
            {
                m_color.setSelectedColor(c);
            }
            
        }

        /**
         * Colorate and draw text on labels and buttons in the color settings panel.
         * @param lbl a label.
         * @param btn the color button.
         */
        private void drawText(JLabel lbl, JButton btn)
        {
            Color color = getColor();
            btn.setBackground(color);
            // Index 2 of the HSB array is the brightness, the largest RGB component over 255. Pure
            // red gives 1.0 and black text, and a gray of 64 gives about 0.25 and white text.
            float brightness = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(),null)[2];
            if (brightness > BRIGHTNESS_THRESHOLD)
            {
                btn.setForeground(Color.black);
            }
            else
            {
                btn.setForeground(Color.white);
            }

            RvMeasurement<UnitOfLength> length = getLength().convertTo(UnitOfLength.CENTIMETER);
            RvMeasurement<UnitOfLength> prev = getPrevEnd().convertTo(UnitOfLength.CENTIMETER);
            // The range end in centimetres. For the second of ranges 20 and 30 mm it is 2.0 + 3.0
            // = 5.0.
            float total = length.floatValue() + prev.floatValue();
            
            String format = RvTranslation.getString(DESC_RANGE_I18N);
            // The arguments are passed in the order length, start, end.
            lbl.setText(RvUtil.fmt(format, length.prettyPrint(1),prev.prettyPrint(1),total));
        }
    }
}
