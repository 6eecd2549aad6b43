/*
 * Lets a user remove overlap bands from "_color" JPEG images found under the folders given on the
 * command line, preview the result and save it. main builds the Swing window, then initialize
 * resets state, and only after that does parse fill m_imagesToTreat, because initialize clears
 * that list. Every spinner, checkbox and busy change leads to update, which either starts an
 * asynchronous load of the current image resource or draws it through applyImage; onDataArrive
 * calls update again when a load finishes. Saves run as Operation jobs on the single-thread
 * m_saver, so they execute in submission order, and each appends to a per-folder overlaps.log
 * through log and getWriter.
 */
package coloration;

import calibration.RvImagePanel;

import coloration.Operation.Pair;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JToggleButton.ToggleButtonModel;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import resource.IOwner;
import resource.ImageResource;
import resource.Resource;

import tuples.Points.Point2f;

import util.RvUtilFile;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Acts as an owner of loaded image resources, so stillNeedsData can tell the loader whether a
 * finished load is still wanted.
 */
public class OverlapRemover implements IOwner<BufferedImage>
{
    private static final int START_V = 0;
    /**
     * Initial half-overlap in pixels; the horizontal spinner ranges from 0 to MAXIMUM, while the
     * vertical one ranges from -MAXIMUM to MAXIMUM so the drift can go either way.
     */
    private static final int START_H = 15;
    static final int MAXIMUM = 255;

    private static final String OVERLAP = "overlap";
    private static final String SUFFIX_COLOR = "_color";
    private static final String SUFFIX_P = "P";

    static final ImageFileExt JPG = ImageFileExt.JPG;

    private JFrame m_frame ;
    private RvImagePanel m_panel ;
    /**
     * Images to process, in the order Files.walk found them; m_currentImage indexes into this list
     * and may equal its size once every image is handled.
     */
    private final List<Pair> m_imagesToTreat = new ArrayList<>();
    private int m_currentImage ;

    private boolean m_panInited;
    private JProgressBar m_progressBar;
    private Box m_tools; 
    /**
     * True while a save is pending; update disables the whole toolbar while it is set.
     */
    private boolean m_busy;
    /**
     * A single worker thread, so queued saves and the index and reset steps queued after them run
     * strictly one after another.
     */
    ExecutorService m_saver = Executors.newFixedThreadPool(1);

    /**
     * Log files that already received a header during this batch; initialize clears it, so the
     * next batch writes a fresh header.
     */
    private final Set<File> m_filesOpen = new HashSet<>();
    private JButton m_saveAllBtn;
    private JButton m_saveBtn;

    private final OverlapKeyListener m_keyListener;
    
    SpinnerNumberModel m_hmodel ;
    SpinnerNumberModel m_vmodel ;

    private ToggleButtonModel m_applyModel;
        
    public static void main(String[] args) throws IOException {
        Rvlog.initialize(Rvlog.defaultToolPath("Overlap_Remover"));
        OverlapRemover overlapRemover = new OverlapRemover();
        overlapRemover.update();
        overlapRemover.initialize();
        // parse must come after initialize, which empties m_imagesToTreat.
        overlapRemover.parse(args);
        // setIndex(0) triggers the first real load, because the list was still empty during the
        // earlier update calls.
        overlapRemover.setIndex(0);
    }
    private void parse(String[] args) throws IOException {
        m_imagesToTreat.clear();
        for(String arg : args)
        {
            Rvlog.logger.info("searching images in "+arg);
            // Files.walk recurses into subfolders, and try-with-resources closes the stream; a
            // missing folder throws an IOException out of main.
            try(Stream<Path> all = Files.walk(Paths.get(arg)))
            {
                all
                    .filter(this::isColorImage)
                    .map(Pair::new)
                    .forEach(m_imagesToTreat::add);
            }
        }
    }
    /**
     * Accepts only JPG files whose base name ends with "_color", so "a_color.jpg" passes and
     * "a.jpg" does not.
     */
    private boolean isColorImage(Path p) {
        if(JPG.isFileExtension(p) && RvUtilFile.baseName(p).endsWith(SUFFIX_COLOR))
            return true ;
        return false;
    }
    private OverlapRemover() {
        m_panel = new RvImagePanel(null,OVERLAP,OVERLAP) ;
        m_hmodel = new SpinnerNumberModel(START_H, 0, MAXIMUM, 1);
        JSpinner sp = new JSpinner(m_hmodel) ;
        // Each control change re-renders through update.
        m_hmodel.addChangeListener(e -> update());
        m_vmodel = new SpinnerNumberModel(START_V, -MAXIMUM, MAXIMUM, 1);
        JSpinner sp2 = new JSpinner(m_vmodel) ;
        m_vmodel.addChangeListener(e -> update());
        m_applyModel = new ToggleButtonModel();
        m_applyModel.setSelected(true);
        JCheckBox applyChck = new JCheckBox("preview",true);
        applyChck.setModel(m_applyModel);
        JButton zoomBtn = new JButton("reinit zoom");
        m_saveBtn = new JButton("SAVE");

        m_applyModel.addChangeListener(e -> update());
        zoomBtn.addActionListener(e -> m_panel.resetPositionAndScale());
        m_saveBtn.addActionListener(e -> save());
        
        m_frame = new JFrame();
        m_frame.setLayout(new BorderLayout());
        m_frame.add(m_panel,BorderLayout.CENTER);
        
        Box vbox = Box.createVerticalBox();
        Box hbox = Box.createHorizontalBox();
        hbox.add(new JLabel("Horizontal overlap"));
        hbox.add(sp);
        hbox.add(new JLabel("vertical drift"));
        hbox.add(sp2);
        hbox.add(applyChck);
        hbox.add(zoomBtn);
        vbox.add(hbox);

        hbox = Box.createHorizontalBox();
        m_progressBar = new JProgressBar(0,1);
        m_progressBar.setIndeterminate(false);
        m_saveAllBtn = new JButton("SAVE ALL");
        m_saveAllBtn.addActionListener(a -> saveAll());
        hbox.add(m_progressBar);
        hbox.add(m_saveBtn);
        vbox.add(hbox);
        
        hbox = Box.createHorizontalBox();
        hbox.add(vbox);
        hbox.add(Box.createHorizontalStrut(5));
        hbox.add(m_saveAllBtn);
        
        m_saveAllBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE,100)); // keeps size
        m_progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE,100)); // keeps size
        m_progressBar.setStringPainted(true);
        m_tools = hbox;
        
        m_tools.getInputMap(Box.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(' '),"toggle");
        m_frame.add(hbox,BorderLayout.NORTH);
        m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        m_frame.pack();
        m_frame.setFocusable(true);
        m_panel.setFocusable(true);
        
        // Keyboard shortcuts go through the frame's key listener; the mouse handler below gives
        // focus back to the frame after clicks in the panel so those keys keep arriving.
        m_keyListener = new OverlapKeyListener(this, m_frame);

        m_frame.addKeyListener(m_keyListener);
        m_frame.setAutoRequestFocus(true);
        
        m_panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                m_frame.requestFocusInWindow();
            }
        });
    }
    
    
    /**
     * Shows the current image, transformed when preview is on and the resource exists, or sets an
     * explanatory title otherwise; on the first shown image it sets scale 1.0, centered on half
     * the image width and 45% of the panel height.
     */
    private void applyImage(ImageResource imgR, Path path) {
        BufferedImage readyImage = imgR.getIfReady();
        BufferedImage img ;
        if(doApply() && imgR.exists())
            img = applyTransform(readyImage);
        else
            img = readyImage;

        m_panel.setBufferedImage(img, false);
        m_panel.setBackgroundPainter(createBackgroundPainter(img));
        String fileName = RvUtil.defaultIfNull(path, t->t.getFileName().toString(),"NO IMAGE");
        if(imgR.exists() && img != null)
        {
            m_frame.setTitle(fileName);
            if(!m_panInited)
            {
                m_panInited = true ;
                // center on screen at 1.0:1.0 ratio
                Point2f imageCenter = new Point2f(img.getWidth() * .5f,m_panel.getHeight() *.45f);
                m_panel.setCenterPositionAndScale(imageCenter, 1.0);
            }
        }
        else
        {
            // An index still inside the list means this image failed to load; an index past the
            // end means the list is exhausted.
            if(m_currentImage<m_imagesToTreat.size())
                m_frame.setTitle("Error loading "+fileName);
            else
                m_frame.setTitle("End of processing");
        }
        
    }
    /**
     * Builds the overlay drawn behind the image to mark the overlap band; with no image it returns
     * a painter that draws nothing.
     */
    private RvImagePanel.Paintable createBackgroundPainter(BufferedImage img) 
    {
        RvImagePanel.Paintable backgroundPainter = (g, t)->{};
        if(img!=null)
        {
            Dimension dimension = sizeOfImage(img);
            // middle comes from the image actually displayed, which is the transformed one when
            // preview is on.
            double middle = dimension.getWidth()/2d;
            backgroundPainter = (g, trans)->
            {
                boolean doApply = doApply();
                // With preview on, the band starts at middle and is 2*halfOverlap wide; with
                // preview off, it is centered on middle, so middle 500 and halfOverlap 15 give x
                // from 485 to 515. It extends 50 pixels past the top and bottom, and both settings
                // are read at paint time, so the band follows the controls.
                Rectangle2D  centerLine = new Rectangle2D.Double( doApply ? middle : middle -halfOverlap() , -50d, halfOverlap()*2d, dimension.getHeight()+100d);

                // Paint, color and stroke are saved and restored afterwards so the overlay does
                // not affect later drawing.
                Paint startPaint = g.getPaint();
                Color color = doApply ? Color.GREEN : Color.GRAY;
                Color startColor = g.getColor();
                Stroke startStroke = g.getStroke();

                g.setPaint(color);
                g.setStroke(new BasicStroke(2f));
                
                g.fill(trans.createTransformedShape(centerLine));
                g.setColor(Color.GREEN.darker());
                g.draw(trans.createTransformedShape(centerLine));

                g.setColor(startColor);
                g.setPaint(startPaint);
                g.setStroke(startStroke);
            };
        }
        return backgroundPainter;
    }
    /**
     * Queues a save for every image from the current one to the end, each followed by an EDT task
     * that moves the index past it; a final EDT task calls initialize, which clears the list and
     * ends the busy state. With one worker thread these steps run in exactly the order submitted.
     */
    private void saveAll() 
    {
        setBusy(true);
        
        List<Pair> imagesToTreat = m_imagesToTreat;
        for (int i = m_currentImage; i < imagesToTreat.size(); i++)
        {
            // Copied into a final local so each lambda captures its own iteration's index.
            final int progress = i;
            Pair pair = imagesToTreat.get(i);
            
            m_saver.submit(new Operation(this,pair)::save);
            m_saver.submit(() -> SwingUtilities.invokeLater(() -> setIndex(progress+1)));
        }
        
        m_saver.submit(() -> SwingUtilities.invokeLater(this::initialize));
    }
    /**
     * Saves only the current image: the view moves on to the next image at once while the
     * Operation runs in the background, and busy is cleared only after the save, because the queue
     * is serial.
     */
    void save(){
        Pair p = currentPair();
        if(p==null)
            return ;
        setIndex(m_currentImage+1);
        setBusy(true);
        m_saver.submit(new Operation(this, p)::save);
        m_saver.submit(() -> setBusy(false));
    }

    static Dimension sizeOfImage(BufferedImage i) {
        if(i==null)
            return null ;
        return RvUtilImage.getImageDimensions(i);
    }
    /**
     * Output file name in which every "_color" becomes "P", so "x_color.jpg" becomes "xP.jpg".
     */
    static String destination(Path path) {
        return (RvUtilFile.fileName(path)).replace(SUFFIX_COLOR,SUFFIX_P);
    }

    private String describe() {
        Pair pair = currentPair();
        if(pair==null)
            return "NO MORE FILES TO HANDLE" ;
        return new Operation(this, pair).describe();
    }
    /**
     * Changing busy re-runs update, which enables or disables the toolbar.
     */
    private void setBusy(boolean busy) {
        m_busy = busy ;
        update();
    }

    
    /**
     * Applies the current spinner values to img.
     */
    private BufferedImage applyTransform(BufferedImage img) {
        int l = halfOverlap();
        int t = verticalAdjustment();
        return OverlapRemover.applyTransform(img, l, t);
    }

    // Retire les bandes de recouvrement (largeur halfOverlap) et décale verticalement
    // les deux moitiés de l'image de vert pixels l'une par rapport à l'autre
    static BufferedImage applyTransform(BufferedImage img, int halfOverlap, int vert)
    {
        if(img==null)
            return null;
        
        // With a 1000x500 image, halfOverlap 15 and vert 10, h is 490 and w is 970; the left half
        // copies columns 15 to 499 from row 0, and the right half copies columns 515 to 999 from
        // row 10, so columns 0 to 14 and 500 to 514 are dropped.
        boolean revert = vert<0 ;
        int h = img.getHeight()-Math.abs(vert);
        int w = img.getWidth()-halfOverlap*2;
        // Settings that would leave no pixels return the source image unchanged.
        if(w<=0 || h<=0)
            return img ;
        
        // An odd w leaves the last column of dest unpainted, because both halves are w/2 wide.
        BufferedImage dest = new BufferedImage(w,h,img.getType());
        Graphics2D graphics = dest.createGraphics();
        
        // A negative vert shifts the left half instead: it starts -vert rows down, while the right
        // half starts at row 0.
        int subTop = revert ? -vert : 0 ;
        BufferedImage subimage = RvUtilImage.getSubimage(img, halfOverlap, subTop, w/2, h);

        graphics.drawImage(subimage, 0, 0, w/2, h,null);

        subTop = revert ? 0 : vert ;
        subimage = RvUtilImage.getSubimage(img, w/2+halfOverlap*2, subTop, w/2, h);
        graphics.drawImage(subimage, w/2, 0, w/2, h,null);

        graphics.dispose();

        try
        {
            // The composite and the column w-halfOverlap go to
            // RvUtilImage.createRotatedImageAtPixel; if that throws, the composite is returned as
            // is.
            return RvUtilImage.createRotatedImageAtPixel(dest, w-halfOverlap);
        }
        catch(Exception e)
        {
            return dest ;
        }
    }

    /**
     * Releases the outgoing image's data before moving the index, then clears the panel so update
     * loads the new image; i may equal the list size, which means there is no current image.
     */
    private void setIndex(int i) {
        ImageResource resource = currentImageResource();
        if(resource.exists())
            resource.flush();
        m_currentImage = i ;
        m_panel.setBufferedImage(null, false);
        update();
    }
    private void update(){
        ImageResource res = currentImageResource();
        // With minimum -1 and maximum set to the list size, index 0 of 4 images already fills one
        // fifth of the bar.
        m_progressBar.setValue(m_currentImage);
        m_progressBar.setMinimum(-1);
        m_progressBar.setMaximum(m_imagesToTreat.size());
        // remaining includes the current image, so it reaches 0 only past the end, and that
        // disables both save buttons.
        int remaining = m_imagesToTreat.size()-m_currentImage;
        m_saveAllBtn.setText(RvUtil.fmt("SAVE REMAINING {0}",remaining));
        m_saveAllBtn.setEnabled(remaining>0);
        m_saveBtn.setEnabled(remaining>0);

        boolean ready = res.isReady();
        m_progressBar.setIndeterminate(!ready);
        // If the image is not loaded yet, this registers as owner and loads asynchronously;
        // onDataArrive re-runs update once the data arrives.
        if(!ready)
        {
            res.addOwner(this).loadAsync().thenAccept((t)->onDataArrive(t, res));
            m_progressBar.setString(RvUtil.fmt("loading {0}... please wait",RvUtilFile.fileName(currentImagePath())));
        }
        else
        {
            m_progressBar.setString(describe());
            applyImage(res, currentImagePath());
            res.addOwner(this);
        }
        // Controls are usable only when nothing is saving and the image is loaded.
        RvUtilComponent.setEnabledPropagate(m_tools,!m_busy && ready);
    }

    private void initialize(){
        m_frame.setVisible(true);
        m_panel.setPreferredSize(new Dimension(m_frame.getWidth()-5,500));
        m_frame.pack();
        m_filesOpen.clear();
        m_imagesToTreat.clear();
        m_currentImage = 0 ;
        m_panInited = false ;
        m_progressBar.setMaximum(m_imagesToTreat.size());
        setBusy(false);
    }

    /**
     * Returns null for any index outside the list, including the one-past-end index reached after
     * the last save.
     */
    private Pair currentPair(){
        if(m_currentImage<0 || m_currentImage>=m_imagesToTreat.size())
            return null;
        return m_imagesToTreat.get(m_currentImage);
    }
    private Path currentImagePath(){
        return RvUtil.defaultIfNull(currentPair(),Pair::path,null);
    }
    /**
     * Falls back to ImageResource.GetError() so callers always get a resource object to query.
     */
    private ImageResource currentImageResource(){
        return RvUtil.defaultIfNull(currentPair(),Pair::res,ImageResource.GetError());
    }

    /**
     * Load completions for an image the user has already left are ignored.
     */
    public void onDataArrive(BufferedImage img, Resource<? extends BufferedImage> u) {
        if(stillNeedsData(u))
        {
            update();
        }
    }
    @Override
    public boolean stillNeedsData(Resource<? extends BufferedImage> resource) {
        return resource.equals(currentImageResource());
    }
    

    static String dim2str(Dimension size) {
        if(size==null)
            return "???";
        return RvUtil.sprintf("[ %d x %d ]",size.width,size.height);
    }
    /**
     * Appends one tab-separated line to the folder's overlaps.log with the source and destination
     * names, h, v, then the widths and heights of the original, cropped and final sizes; a null
     * size writes nothing.
     */
    public void log(Dimension sizeA, Path path, int h, int v) 
    {
        if(sizeA==null)
            return ;
        try(PrintWriter w = getWriter(path))
        {
            String src = RvUtilFile.fileName(path);
            String dest = RvUtilFile.fileName(destination(path));
            Dimension sizeB = sizeB(sizeA, h, v);
            Dimension sizeC = sizeC(sizeB);

            String absolutePath = path.toAbsolutePath().toString();
            String sprintf = RvUtil.sprintf("%s\t%s\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d", src,dest,h,v,sizeA.width,sizeA.height,sizeB.width,sizeB.height,sizeC.width,sizeC.height);
            Rvlog.logger.info("line written to :"+absolutePath);
            Rvlog.logger.info(" >> "+sprintf);
            w.println(sprintf);
        }
        catch (FileNotFoundException ex) 
        {
            Rvlog.logger.error(ex.getMessage());
        }
    }

    /**
     * Size after cropping, so 1000x500 with h 15 and v 10 gives 970x490.
     */
    static Dimension sizeB(Dimension sizeA, int h, int v){
        if(sizeA==null)
            return null ;
        return new Dimension(sizeA.width-2*h, sizeA.height-Math.abs(v));
    }
    /**
     * The final size keeps the width and sets the height to half of it, so 970x490 becomes
     * 970x485.
     */
    static Dimension sizeC(Dimension sizeB){
        if(sizeB==null)
            return null ;
        return new Dimension(sizeB.width, sizeB.width/2);
    }

    /**
     * Opens overlaps.log next to the image in append mode, creating it if absent. A header is
     * written when the file is new or first used since the last initialize, and an existing file
     * gets two blank lines before it; callers must close the returned writer.
     */
    private PrintWriter getWriter(Path path) throws FileNotFoundException {
        Path folder = path.getParent();
        Path logPath = folder.resolve("overlaps.log");
        File logFile = logPath.toFile();
        boolean exists = logFile.exists();
        boolean alreadyOpened = m_filesOpen.contains(logFile);

        String absolutePath = logPath.toAbsolutePath().toString();
        if(!exists)
        {
            if(!RvUtilFile.ensureEmptyFile(logFile))
                throw new FileNotFoundException("couldn't create log file at "+absolutePath);
            Rvlog.logger.info("created new log file at "+absolutePath);
        }

        PrintWriter printWriter = new PrintWriter(new FileOutputStream(logFile,true));
        if(!exists || !alreadyOpened)
        {
            if(exists)
                printWriter.append("\n\n");
            logHeader(printWriter, folder);
            m_filesOpen.add(logFile);
        }
        return printWriter ;
    }
    /**
     * Writes a timestamp, the folder and the column names; the extra tabs in the first two names
     * widen those columns for long file names.
     */
    private void logHeader(PrintWriter w, Path folder) {
        String[] headers = { "sourceName\t\t\t","destName\t\t\t","sizeOfOverlaps","verticalchange","originalWidth","originalHeight", "transformedWidth","transformedHeight","finalWidth","finalHeight"};
        w.println(Rvlog.loggableCurrentTimeStamp());
        w.println("Starting overlap removal for images in this folder : "+folder.toString());
        w.println("the format of each line will be :");
        w.println();
        w.println(String.join("\t", headers));
    }
    /**
     * Errors go both to the application log and to the folder's overlaps.log.
     */
    void logError(Path path, String logStr) {
        Rvlog.logger.error(logStr);
        try (PrintWriter w = getWriter(path); ) 
        {
            w.println(logStr);
        }
        catch (FileNotFoundException ex) 
        {
            Rvlog.logger.error(ex.getMessage());
        }
    }
    /**
     * Spinner values are read fresh on every call, so the transform, overlay and log lines all use
     * the current settings.
     */
    int halfOverlap() {
        return m_hmodel.getNumber().intValue();
    }
    int verticalAdjustment() {
        return m_vmodel.getNumber().intValue();
    }
    boolean doApply() {
        return m_applyModel.isSelected();
    }
    void togglePreview() {
        m_applyModel.setSelected(!doApply());
    }
    /**
     * getNextValue returns null at the upper bound, so the value stays at MAXIMUM instead of
     * becoming null; the other three step methods clamp the same way at their own bounds.
     */
    void nextH() {
        m_hmodel.setValue(RvUtil.defaultIfNull(m_hmodel.getNextValue(),MAXIMUM));
    }
    void prevH() {
        m_hmodel.setValue(RvUtil.defaultIfNull(m_hmodel.getPreviousValue(),0));
    }
    void prevV() {
        m_vmodel.setValue(RvUtil.defaultIfNull(m_vmodel.getPreviousValue(),-MAXIMUM));
    }
    void nextV() {
        m_vmodel.setValue(RvUtil.defaultIfNull(m_vmodel.getNextValue(),MAXIMUM));
    }
}
