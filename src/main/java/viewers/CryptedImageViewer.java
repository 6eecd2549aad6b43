/*
 * Shows a window that lists dropped or command-line image files and draws each row with a copy of
 * its image scaled to fit the visible area. Directories are walked recursively and only files
 * ending in .jpg, .png, .myj or .myg are kept in one shared list that backs the list model.
 * Rendering a selected row with no cached copy starts resizeResource on a thread pool, which loads
 * the image, fits it, stores it in a static map keyed by the resource string and schedules a redo.
 * Scrolling selects the visible rows, so what is shown is what gets loaded; a single pending redo
 * at a time animates loading dots and repaints those rows.
 */
package viewers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import resource.IOwner;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;

import util.components.FileDrop;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import view.gen.RvPanelActionHelper;

public class CryptedImageViewer extends JFrame implements IOwner<BufferedImage> {

    /**
     * Only its preferred height is read, to know how much of a cell the one-line title takes.
     */
    private static final JLabel SIZING_LABEL = new JLabel("Test.png");
    /**
     * Written from pool threads and read on the event thread, hence synchronized; static, so all
     * instances share the cached copies.
     */
    private final static Map<String, BufferedImage> resizedImgs = Collections.synchronizedMap(new HashMap<>());
    /**
     * Sizes read from the files while they are listed, so a row can reserve space before its image
     * is loaded.
     */
    private final static Map<String, Dimension> resizedDims = Collections.synchronizedMap(new HashMap<>());

    private static final Executor resizer = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * True while a redo is pending, so repeated requests collapse into one.
     */
    private final AtomicBoolean m_willRedo = new AtomicBoolean(false);
    /**
     * Suffix shown after a loading row's title; redo cycles it through ".", "..", "...".
     */
    private String m_currentLoadString = "...";
    private static final long serialVersionUID = 1L;
    /**
     * Starting sizes; both are replaced from the viewport on each resize.
     */
    private Dimension m_maximumCellSize = new Dimension(800, 400);
    private Dimension m_maximumImageSize = new Dimension(800, 375);
    private JToolBar m_toolBar;
    private final LinkedList<File> m_filesToShow = new LinkedList<>();
    private JList<File> m_list;
    private Model m_model = new Model();
    private JRadioButton m_appendRadio;

    private final class Model extends AbstractListModel<File> {
        private static final long serialVersionUID = 1L;

        @Override
        public int getSize() {
            return m_filesToShow.size();
        }

        @Override
        public File getElementAt(int index) {
            return m_filesToShow.get(index);
        }

        /**
         * Narrows the range to the visible rows before firing, so callers may pass a wider range:
         * visible 4..8 and a request for 3..9 fire 4..8.
         */
        public void setDirty(int from, int to) {
            int min = m_list.getFirstVisibleIndex();
            int max = m_list.getLastVisibleIndex();

            if (min > from) {
                from = min;
            }
            if (max < to) {
                to = max;
            }
            fireContentsChanged(this, from, to);
        }
    }

    private JCheckBox m_resizeAllChk;
    private JCheckBox m_jumpChkBox;
    private JCheckBox m_rainbowChk;

    private final class Renderer implements ListCellRenderer<File> {
        @Override
        public Component getListCellRendererComponent(JList<? extends File> list, File value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Example title "3/10 : photo.png" for the third of ten rows.
            ImageResource res = ResourceManager.DEFAULT.getImage(value);
            BufferedImage ifReady = resizedImgs.get(res.toString());
            Dimension theDimension = resizedDims.get(res.toString());
            String title = String.format("%d/%d : %s", index + 1, m_filesToShow.size(), value.getName());

            Box box = Box.createVerticalBox();
            if (ifReady == null) {
                if (isSelected) {
                    // Only selected rows start a load; scrolling selects the visible rows.
                    tryToLoad(index, res);
                }
                if (res.isLoading()) {
                    // Keeps the dots moving and repaints the row once loading ends.
                    scheduleRedo();
                    box.add(new JLabel(title + m_currentLoadString));
                } else {
                    box.add(new JLabel(title));
                }

                if (theDimension != null) {
                    theDimension = new Dimension(theDimension);
                    // With integer ratios, a 600x800 file gives 0 against 800/375 = 2, so the
                    // space becomes 300x375.
                    if (theDimension.width / theDimension.height < m_maximumImageSize.width / m_maximumImageSize.height) {
                        theDimension.width /= (m_maximumImageSize.width / m_maximumImageSize.height);
                        theDimension.height = m_maximumImageSize.height;
                    }

                    box.add(Box.createRigidArea(theDimension));
                } else {
                    box.add(Box.createRigidArea(m_maximumImageSize));
                }
            } else {
                ImageIcon image = new ImageIcon(ifReady);

                JLabel label = new JLabel(title + String.format(" (%s x  %s px)", res.getWidth(), res.getHeight()));
                label.setMaximumSize(label.getPreferredSize());
                label.setAlignmentX(0.5f);
                box.add(label);

                label = new JLabel(image);
                label.setAlignmentX(0.5f);
                box.add(label);
                box.setAlignmentX(0.5f);

            }
            // Setting the preferred size makes every row as large as the viewport, one image per
            // screen; otherwise the row keeps its content's size.
            if (m_jumpChkBox.isSelected()) {
                box.setPreferredSize(m_maximumCellSize);
            } else {
                box.setSize(m_maximumCellSize);
            }
            return box;
        }
    }

    /**
     * Tente d'exécuter le redimenssionnement de la ressource <code>rsc</code>
     * 
     * @param rsc
     *                 La ressource à redimenssionner
     * @param i
     *                 La position de la cellule correspondant à l'image.
     */
    private void tryToLoad(int i, ImageResource rsc) {
        // Runs on the pool so loading and scaling stay off the event thread; the result is not
        // used.
        CompletableFuture.supplyAsync(() -> this.resizeResource(rsc, i), resizer);
    }

    /**
     * Cré une instance d'un visualisateur d'image supportant les fichiers MYJ et MYG
     */
    public CryptedImageViewer() throws HeadlessException {
        super();
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(800, 600));

        m_toolBar = new JToolBar();
        // Each toggle below goes through dirtyAll, which repaints the visible rows.
        m_toolBar.add(createButton("vider la liste", this::clearList));

        m_appendRadio = new JRadioButton("Ajouter");
        JRadioButton otherRadio = new JRadioButton("Remplacer");

        ButtonGroup g = new ButtonGroup();
        g.add(m_appendRadio);
        g.add(otherRadio);
        m_appendRadio.setSelected(true);
        
        m_resizeAllChk = new JCheckBox("agrandir les images");
        m_resizeAllChk.addActionListener(this::dirtyAll);
        m_resizeAllChk.setSelected(true);
        
        m_jumpChkBox = new JCheckBox("une seule image à la fois");
        m_jumpChkBox.addActionListener(this::dirtyAll);
        m_jumpChkBox.setSelected(true);
        
        m_rainbowChk = new JCheckBox("rainbow");
        m_rainbowChk.addActionListener(this::dirtyAll);
        m_rainbowChk.setSelected(false);
        m_rainbowChk.addActionListener(e -> {
            m_rainbowChk.isSelected();
        });
                
        m_toolBar.add(m_appendRadio);
        m_toolBar.add(otherRadio);
        m_toolBar.add(m_resizeAllChk);
        m_toolBar.add(m_jumpChkBox);
        m_toolBar.add(m_rainbowChk);
        
        m_list = new JList<>(m_model);
        m_list.setCellRenderer(new Renderer());
        m_list.setVisibleRowCount(5);

        JScrollPane viewport = new JScrollPane(m_list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // When the viewport size changes, the cell takes the whole visible area, at least 256x128
        // (if either side is smaller both are reset to that), and the image gets that area minus
        // the title height. The cache is cleared so images are scaled again to the new size.
        viewport.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension d = viewport.getViewport().getExtentSize();

                if (d.getWidth() < 256 || d.getHeight() < 128) {
                    d.setSize(256, 128);
                }

                m_maximumCellSize.setSize(d);
                d.height -= SIZING_LABEL.getPreferredSize().height;
                m_maximumImageSize.setSize(d);

                resizedImgs.clear();
            }
        });

        // On every scroll, all visible rows are selected so the renderer starts loading them; the
        // rows are first to last visible inclusive.
        viewport.getViewport().addChangeListener(e -> {
            final int min = m_list.getFirstVisibleIndex();
            final int max = m_list.getLastVisibleIndex();

            final int[] indices = new int[1 + max - min];

            for (int i = 0; i <= (max - min); i++) {
                indices[i] = min + i;
            }

            m_list.setSelectedIndices(indices);
        });

        Container p = getContentPane();
        p.setLayout(new BorderLayout());
        p.add(m_toolBar, BorderLayout.NORTH);
        p.add(viewport, BorderLayout.CENTER);

        // Dropped files go through addFiles like command-line ones.
        new FileDrop(m_list, this::addFiles);

        this.pack();
    }

    private JButton createButton(String title, ActionListener listener) {
        final JButton btn = new JButton(title);
        btn.addActionListener(listener);
        return btn;
    }

    synchronized void redo() {
        // Cleared first so a render during this pass can schedule the next one.
        m_willRedo.set(false);

        if (m_currentLoadString.equals("...")) {
            m_currentLoadString = "";
        }

        m_currentLoadString = "." + m_currentLoadString;
        // setDirty narrows this back to the visible rows.
        int min = m_list.getFirstVisibleIndex() - 1;
        int max = m_list.getLastVisibleIndex() + 1;
        m_model.setDirty(min, max);
        
        // Recomputes the memory figure in the title each pass.
        UpdateTitle();
    }

    void scheduleRedo() {
        if (m_willRedo.compareAndSet(false, true)) {
            // The timing arguments are passed to the helper as they stand.
            RvPanelActionHelper.callLater(this::redo, 500000000, 1000);
        }
    }

    void dirtyAll(ActionEvent e) {
        // Only the resize box drops the cached copies; the other boxes just repaint.
        if (e.getSource() == m_resizeAllChk) {
            resizedImgs.clear();
        }

        int min = m_list.getFirstVisibleIndex() - 5;
        int max = m_list.getLastVisibleIndex() + 5;
        m_model.setDirty(min, max);
        scheduleRedo();
    }

    /**
     * Visible indices are read before clearing, since they would be -1 afterwards.
     */
    void clearList(ActionEvent e) {
        int min = m_list.getFirstVisibleIndex();
        int max = m_list.getLastVisibleIndex();

        m_filesToShow.clear();
        m_model.setDirty(min, max);
        scheduleRedo();
    }

    void addFiles(File[] files) {
        // Old size, used as the first index of the new rows.
        final int start = m_model.getSize();

        // In replace mode the list is emptied at once, before the new files are read.
        if (!m_appendRadio.isSelected()) {
            m_filesToShow.clear();
        }

        // The rows are refreshed on the event thread once the files are listed; the rows then shown
        // are selected, as a scroll does it, so that they load.
        CompletableFuture.completedFuture(files).thenAcceptAsync(this::addFiles_, SwingUtilities::invokeLater).thenRunAsync(() -> {
            // In replace mode, if the row count matches the old one, the refresh is skipped.
            if (start == m_filesToShow.size() && !m_appendRadio.isSelected()) {
                return;
            }
            
            m_model.setDirty(start, m_filesToShow.size() - 1);
            m_list.ensureIndexIsVisible(start + 1);
            SwingUtilities.invokeLater(() -> m_list.setSelectionInterval(m_list.getFirstVisibleIndex(), m_list.getLastVisibleIndex()));
        }, SwingUtilities::invokeLater);
    }

    /**
     * Procède à l'ajout des fichier
     * 
     * @param files
     */
    void addFiles_(File[] files) {
        // Depth first, in the order listFiles returns; unreadable directories (null children) are
        // skipped.
        for (var file : files) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    addFiles_(children);
                }
            } else if (IsImage(file)) {
                m_filesToShow.add(file);
            }

            // Asked for every entry, directories and non-image files included; only non-null sizes
            // are stored.
            Dimension dim = RvUtilImage.getImageSize(file);

            if (dim != null) {
                resizedDims.put(ResourceManager.DEFAULT.getImage(file).toString(), dim);
            }
        }
    }

    /**
     * Case-insensitive suffix test: "photo.PNG" matches, "photo.jpeg" does not.
     */
    private boolean IsImage(File file) {
        final String[] exts = new String[] { ".jpg", ".png", ".myj", ".myg" };
        final String name = file.getName().toLowerCase();

        for (String ext : exts) {
            if (name.endsWith(ext)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Crée une instance du visualisateur d'image chiffrée et lance son affichage à l'écran
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Logging is set up before any window is built.
        Rvlog.initialize("./bin/logs/");
        final CryptedImageViewer viewer = new CryptedImageViewer();

        File[] files = new File[args.length];
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            files[i] = Paths.get(arg).toFile();
        }

        viewer.setVisible(true);

        // Command-line files are added as dropped files are, with the row refresh.
        SwingUtilities.invokeLater(() -> {
            viewer.addFiles(files);
        });
    }

    /**
     * Called back for a loaded resource; the image is ignored and the title gets the summed memory
     * of all listed resources.
     */
    public void accept(BufferedImage img, Resource<? extends BufferedImage> resource) {
        long mem = 0;
        for (int i = 0; i < m_filesToShow.size(); i++) {
            File file = m_filesToShow.get(i);
            ImageResource res = ResourceManager.DEFAULT.getImage(file);
            mem += res.sizeInRAM(false);
        }
        UpdateTitle(mem);
    }

    /**
     * True only if the resource belongs to a visible row. The range is clamped to the list, so
     * with no visible rows (-1) the loop is empty and the answer is false.
     */
    public boolean stillNeedsData(Resource<? extends BufferedImage> resource) {
        int min = m_list.getFirstVisibleIndex();
        int max = m_list.getLastVisibleIndex();

        if (min < 0) {
            min = 0;
        }

        if (max >= m_filesToShow.size()) {
            max = m_filesToShow.size() - 1;
        }

        for (int i = min; i <= max; i++) {
            File file = m_filesToShow.get(i);

            if (resource.equals(ResourceManager.DEFAULT.getImage(file)))
                return true;
        }

        return false;
    }

    /**
     * Tente de redimensionner la ressource <code>res</code> à la place <code>i</code> dans la liste tout en effectuant
     * le chargement préalable à l écran s il se passe de manière asynchrone.
     * 
     * @param res
     *                 La ressource à charger
     * @param i
     *                 La position d'insertion de la donnée dans la liste
     */
    Void resizeResource(Resource<BufferedImage> res, int i) {
        BufferedImage val = resizedImgs.get(res.toString());

        if (val != null) {
            return null;
        }

        val = res.tryToLoadNow();
        // The title is updated even when the load gave nothing.
        accept(val, res);

        if ((val) == null) {
            return null;
        }

        // Only cells near the visible area get a resized copy
        if (i < m_list.getFirstVisibleIndex() - 5 || i > m_list.getLastVisibleIndex() + 5) {
            return null;
        }


        int w = val.getWidth();
        int h = val.getHeight();
        final boolean bRainbow = m_rainbowChk.isSelected();
        // The colour effect is applied before scaling, with a factor of 2.
        if (bRainbow) {
            val = RvUtilImage.rainbowize(val, 2);
        }

        Dimension dimension = m_maximumImageSize;

        // Scales when the resize box is ticked or the image is at least as wide or tall as the
        // area. Fitting keeps the aspect ratio: 2000x500 (ratio 4) in 800x375 (ratio 2.13) becomes
        // 800x200; 1600x900 (ratio 1.78) becomes 666x375.
        if (m_resizeAllChk.isSelected() || w >= dimension.width || h >= dimension.getHeight()) {

            final double ratioSrc = (double) w / (double) h;
            final double ratioDst = (double) dimension.width / (double) dimension.height;

            if (ratioSrc > ratioDst) {
                h = (int) (dimension.width / ratioSrc);
                w = dimension.width;
            } else {
                w = (int) (dimension.height * ratioSrc);
                h = dimension.height;
            }

            try {
                val = RvUtilImage.getResizedImage(val, w, h);
            } catch (OutOfMemoryError oom) {
                // On memory exhaustion, far cached copies are dropped and the scale is tried once
                // more; a second failure propagates.
                purgeMap();
                val = RvUtilImage.getResizedImage(val, w, h);
            }
        }

        resizedImgs.put(res.toString(), val);
        // the row shows its image at the next redo
        scheduleRedo();

        return null;
    }

    /**
     * Acts only when more than 20 copies are cached. Keeps copies for rows from five before to
     * five after the visible ones, at most 21 rows, and removes those of other listed files. It
     * returns the bytes held by the kept copies.
     */
    private long purgeMap() {
        long ret = 0;

        if (resizedImgs.size() > 20) {
            int min = m_list.getFirstVisibleIndex() - 5;
            int max = m_list.getLastVisibleIndex() + 5;

            if (min < 0) {
                min = 0;
            }

            if (max >= m_filesToShow.size()) {
                max = m_filesToShow.size();
            }

            if (max - min > 20) {
                max = min + 20;
            }

            for (int i = 0; i < m_filesToShow.size(); i++) {
                final File file = m_filesToShow.get(i);
                final ImageResource resource = ResourceManager.DEFAULT.getImage(file);
                final BufferedImage img = resizedImgs.get(resource.toString());

                if (img != null) {
                    if (i < min || i > max) {
                        resizedImgs.remove(resource.toString());
                    } else {
                        DataBuffer dataBuffer = img.getRaster().getDataBuffer();
                        // Element count times bits per element over eight: 5000 int elements of 32
                        // bits give 20000 bytes.
                        ret += dataBuffer.getSize() * DataBuffer.getDataTypeSize(dataBuffer.getDataType()) / 8;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Sums the memory each listed resource reports, then formats it.
     */
    private synchronized void UpdateTitle() {
        long mem = 0;
        for (int i = 0; i < m_filesToShow.size(); i++) {
            File file = m_filesToShow.get(i);
            ImageResource res = ResourceManager.DEFAULT.getImage(file);
            mem += res.sizeInRAM(false);
        }
        UpdateTitle(mem);
    }

    private synchronized void UpdateTitle(long memTaken) {
        final long megabyte = 1024 * 1024;
        // Whole megabytes by integer division: 5,000,000 bytes shows as 4MB.
        String title = String.format("watching %d files (%dMB)", m_filesToShow.size(), (int) (memTaken / megabyte));
        setTitle(title);
    }
}
