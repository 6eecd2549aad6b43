/*
 * Builds a settings panel with two titled sections stacked in one column: an OpenCL device chooser
 * and a row of buttons that open DemoPatternDialog for several projection types. The device list
 * is read once from RvGPUManager and kept in m_devices. Its order matches the combo box indices,
 * so a selected index maps straight back to a device. createPanelDevices must run before
 * createPanelProjection, because the second reads m_devices to decide whether to disable its
 * section. When the GPU manager is not ready, the list is empty and both sections are disabled.
 */
package preferences;

import clash.RvClashManager;

import com.jogamp.opencl.CLDevice;

import demolition.RvDemoManager;

import gpu.computing.RvGPUManager;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.Feature;

/**
 * Panel for OpenCL device selection and cloud projection settings.
 */
public class OCLSettingsDialog extends JPanel
{
    private static final long serialVersionUID = 1L;

    RvGPUManager m_hGPUMan;
    RvDemoManager m_hDemoMan;
    RvClashManager m_hClashGuy;

    /**
     * Devices in combo box order; not serialized with the panel, and empty when the GPU manager
     * was not ready at construction.
     */
    private transient List<CLDevice> m_devices;

    public OCLSettingsDialog()
    {
        setLayout(new MigLayout("aligny top", "[grow]", "[][][]"));
        m_hDemoMan = RvDemoManager.getInstance();
        m_hGPUMan = RvGPUManager.getInstance();
        m_hClashGuy = RvClashManager.getInstance();

        createPanelDevices();
        createPanelProjection();
    }

    private void createPanelDevices()
    {
        // Stays -1 when the current device is not found in the list, which leaves the combo box
        // with no selection.
        int curInd = - 1;
        m_devices = m_hGPUMan.isReady() ? m_hGPUMan.getAllDevices() : new ArrayList<>();
        Vector<String> strDevices = new Vector<>();
        for (int i = 0; i < m_devices.size(); i++) {
            strDevices.add(m_devices.get(i).getName());
            // Reference comparison: the current device only matches an entry that is the very
            // object returned by getAllDevices.
            if (m_devices.get(i) == m_hGPUMan.getDevice())
                curInd = i;
        }

        JPanel panelOCL = new JPanel();
        panelOCL
                .setBorder(new TitledBorder(null, "OpenCL", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panelOCL.setLayout(new MigLayout("", "[grow]", "[][][]"));
        add(panelOCL, "cell 0 0,growx");

        JLabel labelDevice = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.selectedDevice") //$NON-NLS-1$
                + ":"); //$NON-NLS-1$
        panelOCL.add(labelDevice, "cell 0 0,growx");

        JComboBox<String> listCLDevices = new JComboBox<>(strDevices);
        panelOCL.add(listCLDevices, "cell 1 0,growx");
        // The initial selection is set before the listener is attached, so showing the current
        // device does not trigger a device switch or a config write.
        listCLDevices.setSelectedIndex(curInd);
        listCLDevices.addActionListener((@SuppressWarnings("unused") var e) ->
        {
            // Readiness is checked again at event time, since the combo box can still fire while
            // the manager is not ready.
            if (!m_hGPUMan.isReady()) {
                return;
            }
            int ind = listCLDevices.getSelectedIndex();
            // Guards against index -1 (no selection) and any index past the end of the device
            // list.
            if (ind >= 0 && ind < m_devices.size()) {
                final MySurveyAppState appState = MySurveyAppState.getCurrent();
                // On success the choice is persisted by writing the user configuration; on failure
                // a warning is shown and the configuration is not written.
                if (m_hGPUMan.selectDevice(m_devices.get(ind))) {
                    appState.getCore().get_MySurvey_Configuration().writeUserConfig();
                } else {
                    JOptionPane.showMessageDialog(appState.getApplicationFrame(), "OCL device selection failed",
                            "Cannot select device", JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        // With no devices, the whole OpenCL section is disabled, label and combo box included.
        if (m_devices.isEmpty()) {
            RvUtilComponent.setEnabledPropagate(panelOCL, false);
        }
    }

    private void createPanelProjection()
    {
        JPanel panelProj = new JPanel();
        panelProj.setBorder(new TitledBorder(null, RvTranslation.getString("OCLSettingsDialog.ttc.cloudProjectionAppearance"), //$NON-NLS-1$
                TitledBorder.LEADING, TitledBorder.TOP, null, null));
        add(panelProj, "cell 0 1,growx");
        panelProj.setLayout(new MigLayout("", "[85px][42.00][10.00,left][grow]", "[][][]"));

        JLabel lblDemolition = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.demolition") + ":"); //$NON-NLS-1$
        panelProj.add(lblDemolition, "cell 0 0,alignx right");

        JButton btnDemoPattern = new JButton(RvTranslation.getString("Base.PREVIEW") + "..."); //$NON-NLS-1$
        panelProj.add(btnDemoPattern, "cell 1 0,grow");
        // Preview opens the dialog for DEMO_PATCH and Batch opens it for DEMO_HQ_FLATTEN, both
        // passing true, while the two settings buttons below pass false.
        btnDemoPattern.addActionListener(e->
        {
            final Window window = SwingUtilities.getWindowAncestor(this);
            DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.DEMO_PATCH, true);
        });

        JButton btnBatchDemo = new JButton(RvTranslation.getString("OCLSettingsDialog.ttc.batch") + "..." //$NON-NLS-1$
        );
        panelProj.add(btnBatchDemo, "cell 2 0,growx");
        btnBatchDemo.addActionListener(e ->
        {
            final Window window = SwingUtilities.getWindowAncestor(this);
            DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN, true);
        });

        // The feature flag gates the two demolition buttons and the virtual station button; the
        // augment button is handled separately below.
        boolean bAllowDemo = Feature.DEMOL_EDIT.isAvailable();
        btnDemoPattern.setEnabled(bAllowDemo);
        btnBatchDemo.setEnabled(bAllowDemo);

        JLabel lblVirtualStation = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.virtualStation") + ":"); //$NON-NLS-1$
        panelProj.add(lblVirtualStation, "cell 0 1,alignx right");

        JButton btnVirtualPattern = new JButton(RvTranslation.getString("Base.SETTINGS") //$NON-NLS-1$
                + "..."); //$NON-NLS-1$
        btnVirtualPattern.setEnabled(bAllowDemo);
        panelProj.add(btnVirtualPattern, "cell 1 1,growx");
        btnVirtualPattern.addActionListener(e -> {
            final Window window = SwingUtilities.getWindowAncestor(this);
            DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.VIRTUAL, false);
        });

        JLabel lblAugment = new JLabel(RvTranslation.getString("OCLSettingsDialog.ttc.augment") + ":"); //$NON-NLS-1$
        panelProj.add(lblAugment, "cell 0 2,alignx right");

        JButton btnAugment = new JButton(RvTranslation.getString("Base.SETTINGS") //$NON-NLS-1$
                + "..."); //$NON-NLS-1$
        panelProj.add(btnAugment, "cell 1 2");
        btnAugment.addActionListener(e -> {
            final Window window = SwingUtilities.getWindowAncestor(this);
            DemoPatternDialog.showModal(window, RvDemoManager.OctreeProjectionType.AUGMENT, false);
        });

        // augment settings are always disabled
        lblAugment.setEnabled(false);
        btnAugment.setEnabled(false);

        // Relies on m_devices having been filled by createPanelDevices; disabling here covers
        // every control in the section and overrides the feature-flag states set above.
        if (m_devices.isEmpty()) {
            RvUtilComponent.setEnabledPropagate(panelProj, false);
        }
    }
}
