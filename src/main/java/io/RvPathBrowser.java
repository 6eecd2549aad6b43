/*
 * Shows a path as an editable text field with a browse button and file drop support, and keeps a
 * HyperPath model in step with the text. Typing, dropping a file, browsing and the setters all end
 * in setHyper. setHyper writes the text back when needed, carries the type hint over and tells
 * ChangeListeners with a PathChangeEvent holding the old and new value. It then colours the border
 * grey or red by whether the path is valid. The m_bBusy flag stops the text field's change
 * listener and setHyper from calling each other in a loop. Static helpers remember chosen paths
 * per key in user preferences.
 */
package io;

import app.project.RvProjectManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.stage.FileChooser;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import rv3D.NotNull;

import util.HyperPath;
import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.gen.RvUtil;

public class RvPathBrowser extends Box implements IRvTextComponent
{
    private static final long  serialVersionUID = 7274601050311952633L;

    public final JTextField    m_textField;
    public final JButton       m_btnBrowse;
    final EventListenerList    m_listeners;

    /**
     * Current model value; it starts as an empty HyperPath and is replaced, never set to null,
     * because setHyper returns early on null.
     */
    @NotNull
    private transient HyperPath m_hyperPath    = new HyperPath();

    /**
     * Per-user preference node for this package, shared by every instance and by the static path
     * helpers.
     */
    private static final Preferences s_prefs = Preferences.userNodeForPackage(RvPathBrowser.class);
    /**
     * Key holding the folder used last under any key; it is the fallback when a key has no stored
     * value of its own.
     */
    private static final String LAST = "LAST";
    
    /**
     * Looks up the key, then LAST, then the current project's default folder. For example, after
     * savePathPreference("export", /a/b/f.txt), calling getPathPreference("import") with no
     * "import" entry returns /a/b.
     */
    public static HyperPath getPathPreference(String key)
    {
        String def = s_prefs.get(LAST, RvProjectManager.getCurrent().getDeFolder());
        String s = s_prefs.get(key, def);
        return new HyperPath(s, Path.class);
    }
    
    /**
     * Stores the path under its key, and stores a folder under LAST: the path itself if it is a
     * directory, otherwise its parent.
     */
    public static void savePathPreference(String key, Path value)
    {
        if(value.toFile().isDirectory())
        {
            s_prefs.put(LAST, value.toString());  
        }
        else
        {
            s_prefs.put(LAST, value.getParent().toString());
        }
        s_prefs.put(key, value.toString());
    }
    /**
     * Set while the text field and the model are being synced, so a text change caused by setHyper
     * is not parsed back into setHyper.
     */
    private final AtomicBoolean m_bBusy = new AtomicBoolean(false);
    private String              m_sTitleBorder;
    private transient FileDrop  m_dropListener;

    
    /**
     * The class used as a hint when text is parsed into a HyperPath; it comes from the current
     * model value.
     */
    public Class<?> getHint()
    {
        return m_hyperPath.getHint();
    }
    int m_iSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
    
    public void setSelectionMode(int iSelectionMode)
    {
        m_iSelectionMode = iSelectionMode;
    }
    /**
     * Also switches the child components, because enabling the Box alone would not affect them.
     */
    @Override
    public void setEnabled(boolean bEnabled)
    {
        super.setEnabled(bEnabled);
        m_textField.setEnabled(bEnabled);
        m_btnBrowse.setEnabled(bEnabled);
    }
    /**
     * Builds with no border title, single-file open mode and no extension filters; folder chooses
     * the directory dialog for browsing.
     */
    public RvPathBrowser(HyperPath pathStart, String tooltip, Boolean folder)
    {
        this("",pathStart,tooltip,IFileChooser.SelectMode.OPEN_ONE,null,folder);
    }
   
    public RvPathBrowser(HyperPath pathStart,String tooltip)
    {
        this("",pathStart,tooltip,IFileChooser.SelectMode.OPEN_ONE,null, false);
    }
    
    public RvPathBrowser(String titleBorder,HyperPath pathStart,String tooltip,IFileChooser.SelectMode fileMode,List<FileChooser.ExtensionFilter> vFilters, Boolean folder)
    {
        this(titleBorder,pathStart,tooltip,"...",fileMode,vFilters,folder);
    }
    
    /**
     * Lays out the field and button in a row, wires typing, the button and file drop, and then
     * loads pathStart. That last step runs setHyper, so it sets the initial text and border
     * colour.
     */
    public RvPathBrowser(String titleBorder,HyperPath pathStart,
            String translatedTooltip,String strButton,IFileChooser.SelectMode fileMode,List<FileChooser.ExtensionFilter> vFilters, Boolean folder)
    {
        super(BoxLayout.LINE_AXIS);
        m_sTitleBorder = titleBorder;
        m_textField = new JTextField();
        m_btnBrowse = new JButton(strButton);
        m_listeners = new EventListenerList();
        m_textField.setToolTipText(translatedTooltip);
        
        add(m_textField);
        add(m_btnBrowse);
        
        // Every edit of the field goes through onChangeText, which turns the text into a
        // HyperPath.
        RvUtilComponent.addChangeListener(m_textField, this::onChangeText);
        
        m_btnBrowse.addActionListener(e -> 
        {
            browse(fileMode,vFilters, folder);
        });
        
        setBorderColor(Color.gray);
        // Caps the height so the field does not stretch vertically in tall layouts, while it can
        // still grow to any width.
        m_textField.setMaximumSize(new Dimension(Integer.MAX_VALUE,35));

        // While a file is dragged over the Box, it shows a blue titled border; the dropped files
        // go to manageDroppedFile.
        m_dropListener = new FileDrop(this, RvUtilComponent.createTitledColorBorder(Color.BLUE,m_sTitleBorder), true, this::manageDroppedFile);
        setHyper(pathStart);
    }
    
    /**
     * Sent to ChangeListeners by setHyper only when the value really changes; it carries both the
     * previous and the new HyperPath.
     */
    public static class PathChangeEvent extends ChangeEvent
    {
        private static final long serialVersionUID = 6335272121504158369L;
        public final HyperPath newValue;
        public final HyperPath oldValue;
        
        public PathChangeEvent(Object source,HyperPath hyperOld,HyperPath hyperNew)
        {
            super(source);
            this.newValue = hyperNew;
            this.oldValue = hyperOld;
        }
    }
    
    /**
     * Only the first dropped file is used. An empty drop or a file that does not exist is ignored.
     * Setting the text starts the usual onChangeText path, so listeners get the new value.
     */
    private void manageDroppedFile(File[] files)
    {
        if (files.length <= 0)
        {
            return;
        }

        File file = files[0];
        
        if(!file.exists())
        {
            return;
        }

        String filename = file.getAbsolutePath();
        
        m_textField.setText(filename);
    }

    /**
     * Sets the field tooltip from the translation's tooltip, and the button tooltip from the key
     * plus ".browse.tooltip". An empty result keeps the tooltip that is already there.
     */
    public void setToolTip(RvTranslation tr)
    {
        RvTranslation trTooltip = tr.getTooltip();
        if(!RvUtil.isNullOrEmpty(trTooltip, true))
        {
            m_textField.setToolTipText(trTooltip.toString());
        }
        RvTranslation trActionTooltip = tr.appendKey(".browse.tooltip");
        if(!RvUtil.isNullOrEmpty(trActionTooltip,true))
        {
            m_btnBrowse.setToolTipText(trActionTooltip.toString());
        }
    }
    
    /**
     * The text is parsed with the current hint. If setHyper is already writing the field, the
     * event is dropped. Otherwise the busy flag is set around setHyper, so setHyper does not write
     * the same text back into the field while it is handling the field's own event.
     */
    private void onChangeText(ChangeEvent e)
    {
        JTextField tf = (JTextField) e.getSource();
        if (tf == null)
        {
            return;
        }
        
        String text = tf.getText();
        HyperPath hyper = new HyperPath(text,getHint(),false);
        if (m_bBusy.get())
        {
            return;
        }

        m_bBusy.set(true);

        setHyper(hyper);

        m_bBusy.set(false);
    }
    
    /**
     * An empty path counts as valid so a blank field is not shown red. A value with no URI is
     * invalid. A file-system path must exist, and any other URI kind is accepted as it is.
     */
    private boolean isValidPath()
    {
        if(RvUtil.isNullOrEmpty(m_hyperPath))
        {
            return true;
        }
        
        URI uri = m_hyperPath.getURI(false);
        if(uri!=null)
        {
            if(m_hyperPath.isPath())
            {
                return m_hyperPath.fileExists();
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Focus listeners are put on the text field, so they react to focus on the editable part and
     * not on the surrounding Box.
     */
    @Override
    public synchronized void addFocusListener(FocusListener l)
    {
        m_textField.addFocusListener(l);
    }

    @Override
    public synchronized void removeFocusListener(FocusListener l)
    {
        m_textField.removeFocusListener(l);
    }

    public void addChangeListener(ChangeListener l)
    {
        m_listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        m_listeners.remove(ChangeListener.class, l);
    }

    
    /**
     * The dialog starts in the current path's folder, or in its parent when the path is a file. If
     * the dialog is cancelled, path keeps the current value, and nothing is set when there was no
     * current path.
     */
    private void browse(IFileChooser.SelectMode fileMode,List<FileChooser.ExtensionFilter> vFilters, Boolean folder)
    {
        Path path = m_hyperPath.getPath();
        File startPath = (path!=null)?path.toFile() : null;
        if(startPath!=null)
        {
            startPath = startPath.isDirectory()?startPath:startPath.getParentFile();
        }
        
        // Chooses the directory dialog or the file dialog by folder; only the file dialog uses the
        // extension filters.
        if(folder)
        { 
            File result = util.browser.JFXFileChooser.showDirectoryChooser(fileMode,startPath,null);
            if(result!=null)
            { 
                path = result.toPath();
            }
        }
        else
        {
            IFileChooser.FileSelectionResult  result = JFXFileChooser.showFileChooser(fileMode,startPath,vFilters);
            if(result.getFile()!=null)
            {
                path = result.getFile().toPath();
            }
        }
        
        if(path!=null)
        {
            setPath(path);
        }
    }
    
    /**
     * Null is ignored. A hint missing on the new value is taken from the current one; a hint it
     * carries is copied onto the current value first, so both sides have it before they are
     * compared. Listeners run only when equals reports a difference, and m_hyperPath is replaced
     * before they are called, so a listener calling getHint sees the new value. The border is
     * updated every time.
     */
    public void setHyper(HyperPath hyper)
    {
        if(hyper==null)
        {
            return;
        }
        String text = hyper.toString();
        
        // Skipped while onChangeText is running, so the field is not changed inside its own change
        // event; it is also skipped when the text is already equal, to avoid an extra change
        // event.
        if (!m_bBusy.get() && !text.equals(m_textField.getText()))
        {
            m_bBusy.set(true);
            m_textField.setText(text);
            m_bBusy.set(false);
        }
        
        Class<?> clsHint = hyper.getHint();

        if(clsHint==null)
        {
            hyper.setHint(getHint());
        }
        else
        {
            m_hyperPath.setHint(clsHint);
        }
        
        if(!hyper.equals(m_hyperPath))
        {
            ChangeEvent e = new PathChangeEvent(this, m_hyperPath, hyper);
            m_hyperPath = hyper;
            for(ChangeListener l : m_listeners.getListeners(ChangeListener.class))
            {
                l.stateChanged(e);
            }
        }
        // Grey for a valid path and red for an invalid one, using the model value that has just
        // been set.
        setBorderColor(isValidPath()?Color.gray:Color.red);
    }
    
    public void setPath(Path path)
    {
        setHyper(new HyperPath(path));
    }
    
    public void setBorderColor(Color color)
    {
        setBorder(RvUtilComponent.createTitledColorBorder(color,m_sTitleBorder));
    }
    
    public String getText()
    {
        return m_textField.getText();
    }

    @Override
    public String  get()
    {
        return getText();
    }
    
    /**
     * Text set through the interface is parsed with the current hint and then goes through
     * setHyper like typed input.
     */
    @Override
    public void accept(String text)
    {
        setHyper(new HyperPath(text,getHint()));
    }
    
    /**
     * Read-only mode keeps the field enabled, so its text can still be selected, but turns
     * browsing off.
     */
    public void setEditable(boolean bEditable)
    {
        m_textField.setEditable(bEditable);
        m_btnBrowse.setEnabled(bEditable);
    }
}
