/*
 * Shows sliders for point cloud quality, image quality and the two panoramic mipmap tile limits,
 * plus save and reset buttons, and pushes every slider change straight into the running views. Two
 * copies of the current PerformanceRepresentation are kept: m_repOrig is the baseline last saved,
 * and m_repCurrent is the live state that one shared listener updates and applies to all panels.
 * Save copies the live state into the baseline and writes it to performance.conf in the user
 * application data path. Reset restores the starting values, applies and saves them, then moves
 * the sliders. When the settings are locked, the panel is disabled and shows only a message.
 */
package preferences;

import app.appstate.RvAppState;

import demolition.RvDemoManager;

import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import pov.PovRepresentation;
import pov.panoramic.PanoramicPovBranchGroup;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.dialogs.RvSingleSliderPanel;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvPanel;

import lorranix.RegionContainer;

public class PanelPerformance360 extends JPanel {

    private static final long serialVersionUID = 1L;

    @NotNull
    protected final MySurvey_Core m_core;

    private RvSingleSliderPanel m_sliderDB;     // 0 = none / 1 = medium / 2 = high
    private RvSingleSliderPanel m_sliderPhoto;  // 0,1,2
    private RvSingleSliderPanel m_sliderNumTilesScan;
    private RvSingleSliderPanel m_sliderNumTilesUHD;
    private RvSingleSliderPanel m_sliderMaxOctreeDepth;
    private JButton m_saveBtn;
    private JButton m_resetBtn;
    /**
     * Live settings, rewritten from the sliders on every change and applied immediately.
     */
    private PerformanceRepresentation m_repCurrent;
    /**
     * Baseline matching what was last saved or loaded; compared with m_repCurrent when the panel
     * is hidden.
     */
    private PerformanceRepresentation m_repOrig;

    public PanelPerformance360(@NotNull MySurvey_Core core) {
        m_core = Objects.requireNonNull(core);
        init();
    }

    @SuppressWarnings("boxing")
    public final JPanel init()
    {
        File perfSettingsFile;
        final Path settingsPath = m_core.get_MySurvey_Configuration().get_OS_USER_APPLICATION_DATAPATH();
        final Path perfSettingPath = settingsPath.resolve("performance.conf");
        perfSettingsFile = perfSettingPath.toFile();
        m_repOrig = PerformanceRepresentation.getCurrentClone();
        m_repCurrent = PerformanceRepresentation.getCurrentClone();

        String[] values = { QualityDB.NONE.getTitle().toString(),
                QualityDB.MEDIUM.getTitle().toString(),
                QualityDB.HIGH.getTitle().toString() };

        // Keeps only the labels up to the maximum allowed point cloud quality: an ordinal of 1
        // keeps the first two labels, so the slider cannot go above that level.
        if (PerformanceRepresentation.s_iMaxPcQuality.ordinal() < QualityDB.HIGH.ordinal()) {
            values = Arrays.copyOfRange(values, 0, PerformanceRepresentation.s_iMaxPcQuality.ordinal() + 1);
        }
        m_sliderDB = new RvSingleSliderPanel(Translation
                .getString("DisplayParameters_Dialog.ttc.pcQuality"), //$NON-NLS-1$
                values, m_repOrig.getQualityDB().ordinal());

        values = new String[]{ Translation.getString("DisplayParameters_Dialog.ttc.imgQuality1"), //$NON-NLS-1$
                Translation.getString("DisplayParameters_Dialog.ttc.imgQuality2"), //$NON-NLS-1$
                Translation.getString("DisplayParameters_Dialog.ttc.imgQuality3") }; //$NON-NLS-1$
        // Same trimming for image quality, checked against Quality.MEDIUM: a maximum with ordinal
        // 0 leaves a single label.
        if (PerformanceRepresentation.s_iMaxImgQuality.ordinal() < Quality.MEDIUM.ordinal()) {
            values = Arrays.copyOfRange(values, 0, PerformanceRepresentation.s_iMaxImgQuality.ordinal() + 1);
        }
        m_sliderPhoto = new RvSingleSliderPanel(Translation
                .getString("DisplayParameters_Dialog.ttc.imgQuality"), //$NON-NLS-1$
                values, m_repOrig.imgQuality().ordinal());
        m_sliderNumTilesScan = new RvSingleSliderPanel(Translation
                .getString("DisplayParameters_Dialog.ttc.mipmapLimit"), //$NON-NLS-1$
                1, PovRepresentation.MAX_MIPMAPVALUE, PanoramicPovBranchGroup.getMipmapLimit(false));
        m_sliderNumTilesUHD = new RvSingleSliderPanel(Translation
                .getString("DisplayParameters_Dialog.ttc.mipmapLimitUHD"), //$NON-NLS-1$
                1, PovRepresentation.MAX_MIPMAPVALUE, PanoramicPovBranchGroup.getMipmapLimit(true));
        m_sliderMaxOctreeDepth = new RvSingleSliderPanel(Translation
                .getString("Octree max depth"),
                1, 15, 50);

        // Set while reset moves the sliders, so the shared listener returns early instead of
        // reapplying settings and re-optimizing for each intermediate value.
        final AtomicBoolean busyFlag = new AtomicBoolean(false);
        // Tile limit sliders follow image quality: index 1 enables only the scan tile slider,
        // index 2 enables both, and index 0 enables neither.
        m_sliderNumTilesScan.setEnabled(m_sliderPhoto.getValue().intValue() > 0);
        m_sliderNumTilesUHD.setEnabled(m_sliderPhoto.getValue().intValue() > 1);

        m_saveBtn = new JButton(RvTranslation.getString("DisplayParameters_Dialog.ttc.savePerfChanges"));
        m_saveBtn.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.savePerfChanges.tooltip"));

        m_resetBtn = new JButton(RvTranslation.getString("DisplayParameters_Dialog.ttc.resetPerfChanges"));
        m_resetBtn.setToolTipText(RvTranslation.getString("DisplayParameters_Dialog.ttc.resetPerfChanges.tooltip"));

        final ActionListener listenChanges = e ->
        {
            if (busyFlag.get()) {
                return;
            }

            // Slider indices are clamped into enum values before being stored in the live
            // representation.
            m_repCurrent.set(QualityDB.clamp(m_sliderDB.getValue().intValue()),
                    Quality.clamp(m_sliderPhoto.getValue().intValue()),
                    false,
                    m_sliderNumTilesScan.getValue().intValue(),
                    m_sliderNumTilesUHD.getValue().intValue());

            final Integer imgQ = m_sliderPhoto.getValue();
            m_sliderNumTilesScan.setEnabled(imgQ > 0);
            m_sliderNumTilesUHD.setEnabled(imgQ > 1);

            boolean doOptimNow = false;
            // Only the two tile limit sliders trigger a panoramic optimization, and the new limit
            // is stored in PanoramicPovBranchGroup before the optimization runs so that it uses
            // the new value.
            if (e.getSource() == m_sliderNumTilesScan) {
                doOptimNow = true;
                PanoramicPovBranchGroup.setMipmapLimit(false, m_sliderNumTilesScan.getValue());
            }
            if (e.getSource() == m_sliderNumTilesUHD) {
                doOptimNow = true;
                PanoramicPovBranchGroup.setMipmapLimit(true, m_sliderNumTilesUHD.getValue());
            }
            if (e.getSource() == m_sliderMaxOctreeDepth) {
                // The octree depth is pushed to every 3D view panel, and each panel then refreshes
                // its displayed octree items.
                Iterable<RvPanel> panels = getAppState().getPanelsForType(RvAppState.FrameType.VIEW3D);
                for (RvPanel panelIt : panels) {
                    panelIt.setOctreeLimitDepth(m_sliderMaxOctreeDepth.getValue());
                    panelIt.updateOctreeItemAndPointCloudDisplayed(false);
                }
            }
            if (doOptimNow) {
                // optimize now and once more after a short delay
                final Runnable r = getAppState()::OptimizeAllPovs;
                getAppState().OptimizeAllPovs();
                // A one-shot Swing timer of 2000 ms; its action runs on the event dispatch thread.
                final Timer t = new Timer(2000, e2 -> r.run());
                t.setRepeats(false);
                t.start();
            }

            // Every change from any slider is applied to the live state and acknowledged by all
            // panels, even without saving.
            applyPerf(m_repCurrent);
            m_saveBtn.setEnabled(isDirty());
        };
        m_sliderPhoto.addActionListener(listenChanges);
        m_sliderDB.addActionListener(listenChanges);
        m_sliderNumTilesScan.addActionListener(listenChanges);
        m_sliderNumTilesUHD.addActionListener(listenChanges);
        m_sliderMaxOctreeDepth.addActionListener(listenChanges);

        m_saveBtn.addActionListener(e ->
        {
            // The baseline is updated before writing, so a later hide compares against the saved
            // quality and does not prompt.
            m_repOrig.set(m_repCurrent);
            savePerf(m_repOrig, perfSettingsFile);
        });
        m_resetBtn.addActionListener(e ->
        {
            // The starting values become the baseline and the live settings, and are saved before
            // the sliders are updated.
            final PerformanceRepresentation perf = PerformanceRepresentation.returnToStartingValues();
            m_repOrig.set(perf);
            m_repCurrent.set(perf);
            applyPerf(m_repCurrent);
            savePerf(m_repOrig, perfSettingsFile);
            // The flag is cleared in finally, so the listener is not left blocked if a setValue
            // call throws.
            try {
                busyFlag.set(true);

                m_sliderPhoto.setValue(m_repOrig.imgQuality().ordinal());
                m_sliderDB.setValue(m_repOrig.getQualityDB().ordinal());
                m_sliderNumTilesScan.setValueQuiet(m_repOrig.m_mipmapLimit);
                m_sliderNumTilesUHD.setValue(m_repOrig.m_mipmapLimitUHD);
            } finally {
                busyFlag.set(false);
            }
        });

        setLayout(new MigLayout("wrap 1, ins 10", "[grow, fill]", ""));

        // A locked representation replaces the whole slider UI with a fixed message and disables
        // the panel.
        final boolean enabled = !PerformanceRepresentation.isLocked();
        if (enabled) {
            add(m_sliderDB);
            add(m_sliderPhoto);
            add(m_sliderNumTilesScan);
            add(m_sliderNumTilesUHD);
            add(m_saveBtn);
            add(m_resetBtn);
            m_saveBtn.setEnabled(isDirty());

            this.addComponentListener(new ComponentAdapter()
            {
                // Asks for patch recomputation only when the point cloud quality differs from the
                // baseline and the demolition manager has at least one region container; declining
                // leaves the patches as they are.
                @Override public void componentHidden(final ComponentEvent e)
                {
                    final RvDemoManager hDemoMan = RvDemoManager.getInstance();
                    final List<RegionContainer> conts = hDemoMan.getContList();
                    if (m_repOrig.getQualityDB() != m_repCurrent.getQualityDB() && !RvUtil.isNullOrEmpty(conts)) {
                        int iRes = JOptionPane.showConfirmDialog(
                                PanelPerformance360.this,
                                "Changes to the depth quality will require recomputing demolition patches. Continue?",
                                "Recompute Patches?",
                                JOptionPane.YES_NO_OPTION);

                        if (iRes == JOptionPane.YES_OPTION) {
                            hDemoMan.refreshDrawParamViews();
                        }
                    }
                }
            });
        } else {
            this.setEnabled(false);
            add(new JLabel("Options bloqu\u00e9es en mode ballade rapide."));
        }

        return this;
    }

    private boolean isDirty()
    {
        return true;
    }

    /**
     * Lays out each slider panel before the outer layout runs.
     */
    @Override
    public void doLayout() {
        m_sliderPhoto.doLayout();
        m_sliderDB.doLayout();
        m_sliderNumTilesScan.doLayout();
        m_sliderNumTilesUHD.doLayout();
        m_sliderMaxOctreeDepth.doLayout();

        super.doLayout();
    }

    @NotNull
    private MySurveyAppState getAppState() {
        return m_core.appState();
    }

    private void savePerf(PerformanceRepresentation currentRep, File perfSettingsFile)
    {
        // A PrintWriter on a File creates or truncates it, so the file holds only the latest
        // settings.
        try (PrintWriter w = new PrintWriter(perfSettingsFile))
        {
            currentRep.write(w);
        } catch (IOException ex)
        {
            // A failure to open or write is only logged at debug level, and the baseline has
            // already been updated in memory.
            Rvlog.logger.debug("error saving performance settings");                                   //$NON-NLS-1$
            Rvlog.logger.debug(Rvlog.toString(ex));
        }
    }

    /**
     * apply(true) installs the settings, then every panel of the app state is told to pick up the
     * change.
     */
    private void applyPerf(PerformanceRepresentation currentRep)
    {
        currentRep.apply(true);
        for (RvPanel panel : getAppState().panels()) {
            panel.acknowledgeSettingsChange(true);
        }
    }
}
