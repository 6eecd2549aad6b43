/*
 * A modeless dialog that lists the photo paths of one RvPhotoItem by file name beside an image
 * viewer, and lets the user add images with a file chooser or by drag and drop, or remove the
 * selected one. showWindow binds an item, changeList rebuilds the list model from the item's paths
 * and picks an index, and each list selection goes through updateLabel, which loads the image and
 * sets the path label. Selection events from the app state enable or disable adding, removing and
 * dropping, depending on whether the current selection is a photo item. While visible, the dialog
 * is registered as a key consumer and consumes every key, turning Delete presses into a removal.
 */
package view.gen;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;

import calibration.RvImagePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import object.obj3d.points.RvPhotoItem;

import util.RvFileChooser;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

@SuppressWarnings("serial")
public class RvPhotoPanel extends JDialog implements ListSelectionListener, RvDEItemListener, IEventConsumer, RvSelectionListener {
    
    private RvImagePanel picture;
    private JList<String> list;
    private JSplitPane splitPane;
    /**
     * Records whether the drop target is installed, so setAllowedDrop only swaps it when the value
     * actually changes.
     */
    private boolean m_bPhotoItemIsSelected = false;    
    private JScrollPane listScrollPane;

    /** The active item being viewed, or null if none. */
    private RvPhotoItem m_photoItem;   
    private String m_titleFrame = "";    
    private JToolBar m_toolbar;
    private JButton m_addImages;    
    private JButton m_removeImage;
    private JButton m_scaleButton;
    private DefaultListModel<String> m_model;

	/**
	 * Shared by the file chooser and the drop handler; it filters by file extension only.
	 */
	private final static FileNameExtensionFilter imagesFilter = new FileNameExtensionFilter("Image", "bmp", "jpg", "jpeg", "png", "gif");
	
	 /**
	  * Installed on the content pane only while a photo item is selected. Each dropped file that
	  * passes the filter is appended to the bound item, and the list is rebuilt after each one.
	  * Any exception during the drop is logged at debug level and ends the loop.
	  */
	 private final DropTarget m_dropTarget = new DropTarget() {
	        @Override
	        public synchronized void drop(final DropTargetDropEvent evt) {
	            try {
	                // The drop must be accepted before its transfer data can be read.
	                evt.acceptDrop(DnDConstants.ACTION_COPY);
	                @SuppressWarnings("unchecked")
	                final List<File> droppedFiles = (List<File>)
	                evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
	                for (final File file : droppedFiles) {
	                	if (imagesFilter.accept(file))
	                	{
	                		m_photoItem.addListPhotoPath(file.toPath(),false,true);	                		
	                		// size()-1 selects the entry just appended; for example, with three
	                		// paths it selects index 2.
	                		changeList(m_photoItem.getListPhotoPath().size()-1);	                		
	                	}	                		                                       
	                }	                              
	            } catch (final Exception e) {
	            	 Rvlog.logger.debug(Rvlog.toString(e));
	            }
	        }
	 };

	 private JLabel lb_imagePath;

	/**
	 * An empty name gives the generic viewer title; any other name is appended to the second title
	 * prefix.
	 */
	public void setFrameTitle(String name){
    	if (name.equals(""))
    		m_titleFrame = RvTranslation.getString("RvPhotoPanel.visionneuse1", "");	
    	else
    		m_titleFrame = RvTranslation.getString("RvPhotoPanel.visionneuse2", "") + name;
        
        setTitle(m_titleFrame);    	
    }

    /** Creates and initializes the photo view panel. */
	public RvPhotoPanel(Window windowOwner) {		
		// Modeless, so the owner window stays usable while photos are shown.
		super(windowOwner, ModalityType.MODELESS);

		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("icons/dialogues/camerab.png")));	
		
		m_toolbar = new JToolBar(JToolBar.HORIZONTAL);
		m_toolbar.setFloatable(false);		
		m_addImages = createAddPhotoButton();		
		m_removeImage = createRemoveOnePhoto();
		m_scaleButton = createFitScaleButton();
		
		if (m_addImages != null)
            m_toolbar.add(m_addImages);   
		
		if (m_removeImage != null)
            m_toolbar.add(m_removeImage);   
		
		if (m_scaleButton != null)
            m_toolbar.add(m_scaleButton);
		
		m_model = new DefaultListModel<String>();
		list = new JList<String>(m_model);		
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);        
        list.setSelectedIndex(0);        
        list.addListSelectionListener(this);        
        
        listScrollPane = new JScrollPane(list);       
                
        // Starts with no image; content arrives later through setBufferedImage.
        picture = new RvImagePanel(null, "","");               
        
        JPanel picturePanel = new JPanel();
        // One growing column; row 0 holds the path label and row 1 holds the picture, which takes
        // the remaining height.
        picturePanel.setLayout(new MigLayout("ins 0","[1px,grow]","[][1px,grow]"));
        
        picturePanel.add(picture, "cell 0 1,grow");
                      
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                listScrollPane, picturePanel);
        
        splitPane.setOneTouchExpandable(true);
        splitPane.setDividerLocation(150);
        listScrollPane.setMinimumSize(new Dimension(100, 50));
        picture.setMinimumSize(new Dimension(100, 200));        
                
        lb_imagePath = new JLabel("Image :");
        picturePanel.add(lb_imagePath, "cell 0 0,growx");              
          
        splitPane.setPreferredSize(new Dimension(700, 500));
        
        setFrameTitle("");        
        getContentPane().add(BorderLayout.NORTH, m_toolbar);
        getContentPane().add(splitPane);        
        pack();                      
        // Hiding rather than disposing lets showWindow reuse the same dialog, and JDialog hides
        // through setVisible(false), so the key consumer is removed on close.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }
    
	private JButton createAddPhotoButton() {
		// Opens a multi-select chooser starting at "C:/" in "adding" mode.
		return createButton(new RvTranslation("RvPhotoPanel.AjoutPhotos"),e -> browserForImagesFile(
                RvTranslation.getString("RvPhotoPanel.SelectionnerDossier"), "C:/","adding"));
	}	

    /**
     * Every button built here gets the plus.png icon set; the other buttons build their own.
     */
    private JButton createButton(final RvTranslation tooltip, final ActionListener action) {
        final List<String> iconStates = ButtonFeatures.createIconStates("plus.png");
        final JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY,  iconStates,"icons/actionpane/", "",  null, tooltip, 32);
        button.addActionListener(action);
        return button;
    }

    private JButton createRemoveOnePhoto() {
    	final List<String> iconStates = ButtonFeatures.createIconStates("pouby.png");
        final JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY,  iconStates,"icons/properties/", "",  null, new RvTranslation("RvPhotoPanel.SupprimerPhoto"), 32);
        button.addActionListener(e->deleteSelectedPhoto());
        return button;
	}

	/**
	 * Removes the path at the selected index and rebuilds the list at that same index. If the last
	 * entry was removed, changeList wraps to 0: with three paths, removing index 2 leaves two, and
	 * 2 >= 2 gives index 0.
	 */
	private void deleteSelectedPhoto() {		
		if (list == null || list.getSelectedIndex() == -1 || m_photoItem == null)
			return;
		
		int index = list.getSelectedIndex();		
		m_photoItem.removeAnElementFromListPhotoPath(index, true);
		changeList(index);		
	}

	private JButton createFitScaleButton() {
		final List<String> iconStates = ButtonFeatures.createIconStates("extendedZoom.png");
        final JButton button = ButtonFeatures.createButton(RvTranslation.EMPTY,  iconStates,"icons/actionpane/", "",  null, new RvTranslation("RvPhotoPanel.AjusterTaille"), 32);        
        
        // Sets the selected path's image on the picture panel again; with no bound item or no
        // selection, nothing happens.
        button.addActionListener(e->{
        	if (m_photoItem == null || list.getSelectedIndex() == -1)
        		return;
        	picture.setBufferedImage(m_photoItem.getImage(m_photoItem.getListPhotoPath().get(list.getSelectedIndex())));
        });
      
        return button;        
	}
	   
    /**
     * Only buttonType "adding" acts on the chosen files, and only when an item is bound; each file
     * is appended and the list is rebuilt after each one.
     */
    private void browserForImagesFile(String title, String defaultPaths,String buttonType) {		    	        
    	final RvFileChooser fdialog = new RvFileChooser();                                     
        
        fdialog.setCurrentDirectory(new File(defaultPaths));        
        fdialog.setDialogTitle(title);               
        fdialog.setMultiSelectionEnabled(true);
        fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Dropping the all-files choice leaves imagesFilter as the only filter.
        fdialog.setAcceptAllFileFilterUsed(false);
        fdialog.addChoosableFileFilter(imagesFilter);
        
       int returnValue = fdialog.showDialog(RvPhotoPanel.this, RvTranslation.getString("RvPhotoPanel.Lancer"));
        
        if (returnValue == JFileChooser.APPROVE_OPTION) {        	
        	      	
        	List<File> selectedFile = Arrays.asList(fdialog.getSelectedFiles());        	         	
        	
        	if (buttonType.equals("adding") && m_photoItem != null){
        		for (int i = 0;i<selectedFile.size();i++){					
        			m_photoItem.addListPhotoPath(selectedFile.get(i).toPath(),false,true);					
        			changeList(m_photoItem.getListPhotoPath().size()-1);
        		}
        		
        	}
        }       
    }
    
	/**
	 * There are three outcomes: a path with a loadable image shows the image and its path; a path
	 * whose image cannot be loaded shows a not-found message and keeps the previous picture; an
	 * empty path clears the picture. With no item or an index of -1, the picture is cleared and
	 * the label is hidden.
	 */
	private void updateLabel(int index) {
    	if (m_photoItem != null && index != -1) {
    		Path path = m_photoItem.getListPhotoPath().get(index);			
			if (!RvUtil.isNullOrEmpty(path)){
				lb_imagePath.setVisible(true);
				BufferedImage image = m_photoItem.getImage(path);
				if (image == null) {
					Rvlog.logger.error("Photo image not found: "+path);
					String msg = "Image non trouvée: "+path;
					lb_imagePath.setText(msg);
					lb_imagePath.setToolTipText(msg);
				} else {
					String msg = "Image: "+path;
					lb_imagePath.setText(msg);
					lb_imagePath.setToolTipText(msg);
					picture.setBufferedImage(image);
				}
			} else {
				String msg = "Image inexistante";
				lb_imagePath.setText(msg);
				lb_imagePath.setToolTipText(msg);
				picture.setBufferedImage(null);
			}
    	} else{    		
    		picture.setBufferedImage(null);
    		lb_imagePath.setVisible(false);
    	}
    		
    }
	
    @Override
    public void valueChanged(ListSelectionEvent e) {
    	// getSelectedIndex is -1 when the selection is cleared, which hides the label.
    	updateLabel(list.getSelectedIndex());   
    }    
    
    private void setAllowedDrop(boolean val){
    	if (val != m_bPhotoItemIsSelected){
        	m_bPhotoItemIsSelected = val;
        	if (m_bPhotoItemIsSelected){
        		getContentPane().setDropTarget(m_dropTarget); 
        	}
        	else{
        		getContentPane().setDropTarget(null);
        	}        	
        }
    } 
    
    private void changeList(int index){
    	// Clearing the model fires list selection changes, so valueChanged may run before the list
    	// is refilled.
    	m_model.removeAllElements();              
        List<Path> names = null;
         
        if (index == -1)
        		index = list.getSelectedIndex();    
        
        if (m_photoItem != null)
        	names = m_photoItem.getListPhotoPath() ;				 	       
        
    	if (!RvUtil.isNullOrEmpty(names)){
            for (Path filePath : names){
            	String shortName = filePath.getFileName().toString();
                m_model.addElement(shortName);    
            }
            // An index past the end wraps to the first entry rather than failing.
            if (index >= names.size())
            	index = 0;
            
            // Selecting the index triggers valueChanged, and updateLabel is also called directly,
            // so the label reflects this index either way.
            list.setSelectedIndex(index);            	
            updateLabel(index);
        } else{
        	// An empty or missing path list clears the picture and hides the label.
        	updateLabel(-1);
        }
    }
    
	/**
	 * Unbinds the item before rebuilding the list, so changeList sees no paths and empties the
	 * view.
	 */
	private void cleanPanel(){
    	m_photoItem = null;
    	changeList(-1);
    	setFrameTitle("");
    }
	
	/**
	 * Clears the view only when the deleted item is the one currently shown.
	 */
	public void itemDeleted_PORKASS(RvDEItem mi) {
		if (m_photoItem == mi) {
			cleanPanel();
		}
	}

		
	/** IEventConsumer interface */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
			{				
				return true;// Consume all arrow events
			}
			case KeyEvent.VK_DELETE:
			{				
				// Only KEY_PRESSED removes a photo, so a press and its release delete one entry,
				// not two.
				if (e.getID() == KeyEvent.KEY_PRESSED)
					deleteSelectedPhoto();	
				return true;
			}
			default:			
				return true; // note: always return true to consume all key events
		}
	}

	/**
	 * itemPhoto must not be null, because its name is read for the title. Showing first registers
	 * the key consumer; the panel is then cleared, rebound and rebuilt with the first path
	 * selected.
	 */
	public void showWindow(RvPhotoItem itemPhoto) {
		if (!isVisible()) {
			setVisible(true);
		}		
		cleanPanel();
		m_photoItem = itemPhoto;		
		
		changeList(0);		
		
		setFrameTitle(m_photoItem.getName());
		
		toFront();
	}
	
	@Override
	public void setVisible(boolean b) {		
		// Registering on show and removing on hide limits key capture to the time the dialog is
		// visible.
		if (b)
			RvAppState.getCurrent().pushConsumer(this);
		else
			RvAppState.getCurrent().removeConsumer(this);
		super.setVisible(b);
	}

	@Override
	public void onEventItem(RvDEItemEvent evt) {
		// Any ITEM_DELETED event clears the panel, whichever item it concerns.
		switch (evt.type()) {
			case ITEM_DELETED:
				cleanPanel();
				break;
			default:
				break;
		}
		
	}

	@Override
	public void onEventSelection(RvSelectionEvent event) {		
		RvSelectionEvent.SelectionEventType type = event.type();
		switch (type) {
			case SELECTION_CHANGED: {
				RvDEItem selectedItem = event.getCurrentItem();
				// A photo selection enables adding, removing and dropping, but does not rebind the
				// panel to that item; only showWindow does that.
				if (selectedItem instanceof RvPhotoItem) 
				{
					setAllowedDrop(true);
					m_addImages.setEnabled(true);
					m_removeImage.setEnabled(true);				
				} else{
					setAllowedDrop(false);
					m_addImages.setEnabled(false);
					m_removeImage.setEnabled(false);
					setFrameTitle("");
					// When the dialog is hidden, the bound item is kept and only the controls and
					// the title are reset.
					if (!isVisible())
						return;
					cleanPanel();					
				}
				break;
			}
			default:
				break;			
		}
		
	}
}
