/*
 * Builds a Swing panel for editing mouse and keyboard bindings and the mouse settings used in
 * panoramic and 3D views. The constructor stacks three binding group panels in a scrolling single
 * column, then a panoramic options panel and a 3D options panel, and finally calls restore() to
 * load current values. d2g() copies values from the core and the manipulator classes into the
 * widgets, and g2d() writes them back. Each direction handles the binding groups first and then
 * the Synchronizer pairs that the two options builders register. apply() writes back only when no
 * duplicate bindings are counted.
 */
package preferences;

import input.InputBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.config.RvConfiguration;

import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorPlanar;
import view.gen.ManipulatorStatic;

 public class InputControlsPanel extends JPanel {

      private static final long serialVersionUID = 4624285160587398383L;
      /**
       * Inclusive bounds for the integer rotation and zoom speed spinners, also passed into their
       * tooltips; the linear speed spinner shares only the upper bound.
       */
      private static final int SPEED_SETTING_MAX = 40;
      private static final int SPEED_SETTING_MIN = 1;

      public static class Synchronizer {
         @NotNull
         protected Runnable m_d2g; // sync from core to dialog
         @NotNull
         protected Runnable m_g2d; // sync from dialog to core
         Synchronizer(@Nullable Runnable d2g, @Nullable Runnable g2d) {
            m_d2g = Objects.requireNonNull(d2g, "");
            m_g2d = Objects.requireNonNull(g2d, "");
         }
         public void d2g() { m_d2g.run(); }
         public void g2d() { m_g2d.run(); }
      }

      /**
       * Optional callback run by onChanged() and handed unchanged to each BindingGroupPanel; null
       * means nobody is notified.
       */
      @Nullable
      protected Runnable m_onChanged;

      /** Coupled with core */
      @NotNull private final MySurvey_Core  m_core;

      @NotNull
      MySurvey_Core getCore() {
         return m_core;
      }

      @NotNull
      MySurveyAppState getAppState() {
         return m_core.appState();
      }

      /**
       * Holds the binding group panels in page order; d2g(), g2d() and findDuplicates() all
       * iterate this list.
       */
      @NotNull
      protected List<BindingGroupPanel> m_bindGroupPanels  = new ArrayList<BindingGroupPanel>();
      /** Bindings with variables that need to be synchronized are handled manually here. */
      @NotNull
      List<Synchronizer>  m_syncs       = new ArrayList<Synchronizer>();


      /** create the input controls panel */
      InputControlsPanel(MySurvey_Core core, @Nullable Runnable onChanged) {
         // Fails fast with NullPointerException on a null core, before any widgets are built.
         m_core = Objects.requireNonNull(core);
         m_onChanged = onChanged;
         //------------------------------------------------------------
         // mouse and keyboard bindings section
         //------------------------------------------------------------
         setLayout(new MigLayout("", "[fill, grow]", "[fill, grow]"));

         JScrollPane scrollPane = new JScrollPane();
         add(scrollPane, "cell 0 0,grow");

         JPanel panelMain = new JPanel();
         scrollPane.setViewportView(panelMain);
         // "wrap 1" puts every added section on its own row in a single growing column.
         panelMain.setLayout(new MigLayout("wrap 1", "[fill, grow]", "[29px][29px]"));

         // global stuff first
         m_syncs.clear();
         // The binding groups must be created before restore() runs, and m_syncs is cleared just
         // above so the two options builders below leave exactly two synchronizers registered.
         createMouseBindingGroups(panelMain);

         //---------------------------------
         // Param Mouse for Panoramic Views
         //---------------------------------
         panelMain.add(createPanelMousePano());

         //---------------------------
         // Parameters for 3D Views
         //---------------------------
         panelMain.add(createParamsView3D());

         // initialize the gui
         restore();
      }


      /**
       *
       * @param panelMain  panel on which to add the mouse binding group panels
       */
      protected void createMouseBindingGroups(JPanel panelMain) {
         //---------------
         // Create the panels in the order they appear on the page.
         //---------------
         m_bindGroupPanels.clear();
         // Each createSectionPanel call also records the panel in m_bindGroupPanels, so page order
         // and synchronization order match; the clear above prevents stale entries if this method
         // runs again.
         panelMain.add(createSectionPanel(ManipulatorFirstPerson.getBindings(), ManipulatorFirstPerson.getCaption().toString()));
         panelMain.add(createSectionPanel(ManipulatorStatic.getBindings(),      ManipulatorStatic.getCaption().toString()));
         panelMain.add(createSectionPanel(ManipulatorPlanar.getBindings(),  ManipulatorPlanar.getCaption().toString()));
      }

      /**
       * Shared listener for every option widget. It notifies the caller first and then recounts
       * duplicates, so the flags shown in the groups stay current while editing.
       */
      private void onChanged() {
         if (m_onChanged != null) {
            m_onChanged.run();
         }
         findDuplicates();
      }

      private int m_iDuplicates = 0;
      /**
       * Resets the count and sums flagDuplicates() over all groups. For example, groups reporting
       * 0, 2 and 0 give 2, which makes apply() refuse to write.
       */
      protected int findDuplicates() {
         m_iDuplicates=0;
         for (BindingGroupPanel bindGroup : m_bindGroupPanels) {
            m_iDuplicates += bindGroup.flagDuplicates();
         }
         return m_iDuplicates;
      }
      /** create a section of bindings */
      private BindingGroupPanel createSectionPanel(@NotNull List<InputBinding> bindings, @NotNull String sTitle) {
         // add panel to panel list
         BindingGroupPanel panelSection = new BindingGroupPanel(bindings, sTitle, m_onChanged);
         m_bindGroupPanels.add(panelSection);
         return panelSection;
      }


      /** Basically, this is setting the dialog from the application. */
      public boolean d2g() {
         // Stops at the first group whose d2g() returns false, so later groups and all
         // synchronizers are skipped and the method returns false.
         for (BindingGroupPanel bindingGroupPanel : m_bindGroupPanels) {
            if (!bindingGroupPanel.d2g())
               return false;
         }
         // go through the special synchronizers
         for (Synchronizer sync : m_syncs) {
            sync.d2g();
         }
         return true;
      }

      /** Apply changes within the dialog to the app. */
      public boolean g2d() {
         // Stops at the first failing group. Groups earlier in the list have already written their
         // values, and no synchronizer runs.
         for (BindingGroupPanel bindingGroupPanel : m_bindGroupPanels) {
            if (!bindingGroupPanel.g2d())
               return false;
         }
         // go through the special synchronizers
         for (Synchronizer sync : m_syncs) {
            sync.g2d();
         }
         return true;
      }

      /** Applies the dialog to the app unless some bindings are duplicated. */
      public final boolean apply() {
         // The duplicate check runs before any write, so a rejected apply leaves the application
         // untouched and returns false after the warning dialog.
         if (hasDuplicates()) {
            JOptionPane.showMessageDialog(getCore().getFrame(),
                  RvTranslation.getString("Configuration_Dialog.duplicateBindings"),
                  RvTranslation.getString("Configuration_Dialog.duplicateBindings.title"),
                  JOptionPane.WARNING_MESSAGE);
            return false;
         }
         return g2d();
      }
      private boolean hasDuplicates() {
         if (findDuplicates() > 0) {
            return true;
         }
         return false;
      }
      /** Reloads the dialog from the app. */
      public final boolean restore() {
         // The result of d2g() is ignored, so restore() reports true even when a group failed to
         // reload.
         d2g();
         return true;
      }

     //
     // create and initialise Param Mouse for Panoramic Views
     //
     private JCheckBox m_cbMouseRotationInPanelMode;
     private JCheckBox m_cbMouseRotationInPanel;
     private JSpinner m_spinMouseRotSpeedPOV;
     private JCheckBox m_cbMouseZoomPOV ;
     private JSpinner m_spinMouseZoomSpeedPOV;
     // Create panoramic view options panel
     public final JPanel createPanelMousePano() {
       JPanel pnlMouseInPanoramicViews = new JPanel();
       pnlMouseInPanoramicViews.setBorder(new TitledBorder(
               UIManager.getBorder("TitledBorder.border"),
               Translation.getString("Configuration_Dialog.ttc.panel_3.borderTitle"),
               TitledBorder.LEADING, TitledBorder.TOP,
               null));
       pnlMouseInPanoramicViews.setLayout(new MigLayout("", "[150px,grow][130px][80px]", "[][23px][23px]"));
             m_cbMouseRotationInPanelMode = new JCheckBox(
                         Translation.getString("Configuration_Dialog.ttc.cb_MouseRotationInPanelMode"));
             // Every widget in this panel reports edits through onChanged(), which also refreshes
             // duplicate flags.
             m_cbMouseRotationInPanelMode.addActionListener(event -> onChanged());
     
               pnlMouseInPanoramicViews.add(m_cbMouseRotationInPanelMode, "cell 0 0");

               JLabel lblVitesse = new JLabel(
                         Translation.getString("Configuration_Dialog.ttc.labelRotateSpeed"));
                pnlMouseInPanoramicViews.add(lblVitesse, "cell 1 1,growx,aligny center");

                m_spinMouseRotSpeedPOV = new JSpinner();
                m_spinMouseRotSpeedPOV.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelRotateSpeed.tooltip",SPEED_SETTING_MIN,SPEED_SETTING_MAX));
                m_spinMouseRotSpeedPOV.addChangeListener(event -> onChanged());
                // Starts at 5 within 1..40 in steps of 1; the synchronizer later overwrites the
                // value with the stored speed.
                m_spinMouseRotSpeedPOV.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));
                pnlMouseInPanoramicViews.add(m_spinMouseRotSpeedPOV, "cell 2 1,growx,aligny center");

                m_cbMouseRotationInPanel = new JCheckBox(
                          Translation.getString("Configuration_Dialog.ttc.cb_MouseRotationInPanel"));
                m_cbMouseRotationInPanel.addActionListener(event -> onChanged());
                pnlMouseInPanoramicViews.add(m_cbMouseRotationInPanel, "cell 0 1,growx,aligny top");


                m_cbMouseZoomPOV = new JCheckBox(
                          Translation.getString("Configuration_Dialog.ttc.cb_MouseZoomInPanel"));
                m_cbMouseZoomPOV.setEnabled(true);
                m_cbMouseZoomPOV.addActionListener(event -> onChanged());
                pnlMouseInPanoramicViews.add(m_cbMouseZoomPOV, "cell 0 2,growx,aligny top");

                JLabel lblVitesseDeZoom = new JLabel(
                          Translation.getString("Configuration_Dialog.ttc.labelZoomSpeed")
                          );
                pnlMouseInPanoramicViews.add(lblVitesseDeZoom, "cell 1 2,growx,aligny center");

                m_spinMouseZoomSpeedPOV = new JSpinner();
                m_spinMouseZoomSpeedPOV.setEnabled(true);

                m_spinMouseZoomSpeedPOV.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelZoomSpeed.tooltip",SPEED_SETTING_MIN,SPEED_SETTING_MAX));
                m_spinMouseZoomSpeedPOV.addChangeListener(event -> onChanged());
                m_spinMouseZoomSpeedPOV.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));


                // The panoramic rotation speed is stored as one signed integer in
                // ManipulatorStatic. Its absolute value is the spinner value, and the sign is the
                // inversion checkbox.
                m_syncs.add(new Synchronizer(
                      // dialog <- core
                      () -> {
                         // Only SMOOTH checks the mode box; on write-back an unchecked box is
                         // mapped to MANUAL.
                         m_cbMouseRotationInPanelMode.setSelected(ManipulatorStatic.getModePOVS() == RvConfiguration.MouseRotationType.SMOOTH);
                         int valInt = getMouseRotationSpeed();

                         // A negative stored speed means the rotation checkbox is checked. For
                         // example, -7 checks the box and shows 7 in the spinner, while 7 leaves
                         // it unchecked and also shows 7.
                         m_cbMouseRotationInPanel.setSelected(valInt < 0);
                         m_spinMouseRotSpeedPOV.setValue(Math.abs(valInt));
                         // Zero is treated as unset by getMouseZoomSpeed(), so the configuration
                         // default is shown in that case.
                         m_spinMouseZoomSpeedPOV.setValue(Math.abs(getMouseZoomSpeed()));
                         m_cbMouseZoomPOV.setSelected(m_core.m_mouseZoomControlInvert);
                  },
                  // dialog -> core
                  () -> {
                     RvConfiguration.MouseRotationType mode;
                     if (m_cbMouseRotationInPanelMode.isSelected())  mode = RvConfiguration.MouseRotationType.SMOOTH;
                     else                                            mode = RvConfiguration.MouseRotationType.MANUAL;
                     
                     ManipulatorStatic.setModePOVS(mode);
                     // Rebuilds the signed speed from the spinner and checkbox, for example 7 with
                     // the box checked becomes -7.
                     int valInt = getMouseRotationInPanel();
                     ManipulatorStatic.setSpeedPOV(valInt);

                     // Zoom speed and inversion are written to both the app state and the core
                     // fields, and d2g reads them back from the core fields.
                     valInt = (Integer) m_spinMouseZoomSpeedPOV.getValue();
                     getAppState().setMouseZoomDirectionSpeedInPanel(valInt);
                     m_core.m_mouseZoomSpeed = valInt;
                     m_core.m_mouseZoomControlInvert = m_cbMouseZoomPOV.isSelected();
                     getAppState().setMouseZoomIsInvertInPanel(m_cbMouseZoomPOV.isSelected());
                  }
               ));

                pnlMouseInPanoramicViews.add(m_spinMouseZoomSpeedPOV, "cell 2 2,growx,aligny center");

        return pnlMouseInPanoramicViews;
     }

     //
     // create and initialise parameters for 3D views
     //
     private JCheckBox m_cbMouseRotation3D;
     private JSpinner m_spinMouseRotSpeed3D;
     private JCheckBox m_cbMouseZoom3D;
     private JSpinner m_spinMouseZoomSpeed3D;

     // Create 3Dview options panel
     public final JPanel createParamsView3D() {
       JPanel panelParamsView3D = new JPanel();
       panelParamsView3D.setBorder(new TitledBorder(
                 UIManager.getBorder("TitledBorder.border"),
                 Translation.getString("Configuration_Dialog.ttc.panel_4.borderTitle"),
                 TitledBorder.LEADING, TitledBorder.TOP,
                 null));
       panelParamsView3D.setLayout(new MigLayout("", "[150px,grow][130px][80px]", "[][]"));

               m_cbMouseRotation3D = new JCheckBox(
                         Translation.getString("Configuration_Dialog.ttc.cb_MouseRotationInPanel3D"));
               m_cbMouseRotation3D.addActionListener(event -> onChanged());
               panelParamsView3D.add(m_cbMouseRotation3D, "cell 0 0");

               JLabel lblRotSpeed = new JLabel(
                         Translation.getString("Configuration_Dialog.ttc.labelRotateSpeed"));
               panelParamsView3D.add(lblRotSpeed, "cell 1 0");

               m_spinMouseRotSpeed3D = new JSpinner();
               m_spinMouseRotSpeed3D.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelRotateSpeed.tooltip",SPEED_SETTING_MIN,SPEED_SETTING_MAX));
               m_spinMouseRotSpeed3D.addChangeListener(event -> onChanged());
               m_spinMouseRotSpeed3D.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));
               panelParamsView3D.add(m_spinMouseRotSpeed3D, "cell 2 0,growx");

               m_cbMouseZoom3D = new JCheckBox(
                        Translation.getString("Configuration_Dialog.ttc.cb_MouseZoomInPanel3D"));
               m_cbMouseZoom3D.setEnabled(true);
               m_cbMouseZoom3D.addActionListener(event -> onChanged());
               panelParamsView3D.add(m_cbMouseZoom3D, "cell 0 1");

               JLabel lblZoomSpeed = new JLabel(
                         Translation.getString("Configuration_Dialog.ttc.labelZoomSpeed"));
               panelParamsView3D.add(lblZoomSpeed, "cell 1 1");

               m_spinMouseZoomSpeed3D = new JSpinner();
               m_spinMouseZoomSpeed3D.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelZoomSpeed.tooltip",SPEED_SETTING_MIN,SPEED_SETTING_MAX));
               m_spinMouseZoomSpeed3D.setEnabled(true);
               m_spinMouseZoomSpeed3D.addChangeListener(event -> onChanged());
               m_spinMouseZoomSpeed3D.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));
               panelParamsView3D.add(m_spinMouseZoomSpeed3D, "cell 2 1,growx");

               JLabel lblLinear = new JLabel(
                         Translation.getString("Configuration_Dialog.ttc.labelLinearSpeed"));
               panelParamsView3D.add(lblLinear, "cell 1 2");

               JSpinner spinLinearSpeed3D = new JSpinner();
               spinLinearSpeed3D.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelLinearSpeed.tooltip",SPEED_SETTING_MIN,SPEED_SETTING_MAX));
               spinLinearSpeed3D.setEnabled(true);
               spinLinearSpeed3D.addChangeListener(event -> onChanged());
               // Unlike the integer spinners, this model holds doubles from 0.001 to 40 in steps
               // of 1.0 and starts from the configured linear speed, so its value is read back as
               // a Double.
               spinLinearSpeed3D.setModel(new SpinnerNumberModel(RvConfiguration.get_LINEARSPEED3D(), 0.001, SPEED_SETTING_MAX, 1.0));
               panelParamsView3D.add(spinLinearSpeed3D, "cell 2 2,growx");
               
       JSpinner spinHeightHuman = new JSpinner();
       // Eye height spinner from 0.1 to 10.0 in steps of 0.2, initialised from configuration.
       spinHeightHuman.setModel(new SpinnerNumberModel(RvConfiguration.getHeightHuman(), 0.1, 10.0, 0.2));
               panelParamsView3D.add(new JLabel(Translation.getString("Configuration_Dialog.ttc.labelHumanHeigth")), "cell 1 3,growx");
               panelParamsView3D.add(spinHeightHuman, "cell 2 3,growx");
               spinHeightHuman.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelHumanHeigth.tooltip"));
               spinHeightHuman.addChangeListener((e) -> {onChanged();});

         // The reload action sets only the rotation and zoom widgets. The linear speed and height
         // spinners keep the values they received when this panel was built, but the write-back
         // action still applies them.
         m_syncs.add(new Synchronizer(
            // dialog <- core
            () -> {
               int valInt = getMouseRotSpeedIn3D();
               m_spinMouseRotSpeed3D.setValue(Math.abs(valInt));
               // The sign convention here is the reverse of the panoramic one: a positive stored
               // speed checks the box. For example, 6 checks it and -6 leaves it unchecked, and
               // both show 6.
               m_cbMouseRotation3D.setSelected(valInt > 0);
               m_spinMouseZoomSpeed3D.setValue(Math.abs(getMouseZoomSpeedIn3D()));
               m_cbMouseZoom3D.setSelected(m_core.m_mouseZoomControlInvertIn3D);
            },
            // dialog -> core
            () -> {
               int valInt = (Integer) m_spinMouseRotSpeed3D.getValue();
               // A checked box is written as the positive spinner value and an unchecked one as
               // its negation, matching the reload rule above.
               if (m_cbMouseRotation3D.isSelected()) {
                  ManipulatorFirstPerson.setSpeed3D(valInt);
               } else {
                  ManipulatorFirstPerson.setSpeed3D(-valInt);
               }
               m_core.m_mouseZoomSpeedIn3D = (Integer) m_spinMouseZoomSpeed3D.getValue();
               // Both the core field and the app state receive the spinner value, read from the
               // spinner once for each.
               getAppState().setMouseZoomDirectionSpeedInPanel3D((Integer) m_spinMouseZoomSpeed3D.getValue());
               m_core.m_mouseZoomControlInvertIn3D = m_cbMouseZoom3D.isSelected();
               getAppState().setMouseZoomIsInvertInPanel3D(m_cbMouseZoom3D.isSelected());
               ManipulatorStatic.setLinearSpeed3D((Double)spinLinearSpeed3D.getValue());
               // The boxed Double is unboxed and narrowed to float for the core field.
               m_core.m_fHeightHuman= (float) ((double) (spinHeightHuman.getValue()));
            }
         ));

         return panelParamsView3D;
     }
     
     
     //
     // some utility functions to retrieve parameters (current value or configuration default)
     //

    private int getMouseZoomSpeedIn3D() {
       // A zero field counts as unset, so the configuration default is returned instead.
       if (m_core.m_mouseZoomSpeedIn3D == 0) {
          return RvConfiguration.get_MOUSEZOOMSPEEDIN3D();
       }
       return m_core.m_mouseZoomSpeedIn3D;
    }

    private int getMouseRotSpeedIn3D() {
       // As above, a zero speed falls back to the configured default. Any nonzero value, including
       // a negative one, is returned as it is so the caller can decode its sign.
       if (ManipulatorFirstPerson.getSpeed3D() == 0) {
          return RvConfiguration.get_MOUSEROTATIONSPEEDIN3D();
       }
       return ManipulatorFirstPerson.getSpeed3D();
    }

    /**
     * Inverse of the panoramic reload rule; the result goes straight to
     * ManipulatorStatic.setSpeedPOV().
     */
    private int getMouseRotationInPanel() {
          // a checked box is stored as a negative speed
          int valInt = (Integer) m_spinMouseRotSpeedPOV.getValue();
          if (m_cbMouseRotationInPanel.isSelected()) {
             valInt = -1 * valInt;
          }
       return valInt;
    }

    private int getMouseRotationSpeed() {
       // A zero stored speed falls back to the configuration default. Otherwise the value is cast
       // to int, which keeps its sign for the checkbox decoding.
       if (ManipulatorStatic.getSpeedPOV() == 0) {
          return RvConfiguration.get_MOUSEROTATIONSPEED();
       }
       return (int) ManipulatorStatic.getSpeedPOV();
    }

    private int getMouseZoomSpeed() {
       // A zero zoom speed in the core falls back to the configured default.
       if (m_core.m_mouseZoomSpeed == 0) {
          return RvConfiguration.get_MOUSEZOOMSPEED();
       }
       return m_core.m_mouseZoomSpeed;
    }


}
