/*
 * A Swing frame that shows either a panoramic point-of-view panel or a flat image in its centre
 * slot, and swaps between them through m_center. Three toolbar buttons all open the same chooser,
 * browseForLocatorFile, and pass it a mode string. "loc" loads a locator into the point-of-view
 * panel, "im" replaces the centre with an image, and "fold" hands the chosen folder to MysManager.
 * Loading a locator under the working directory's res folder can first shrink an oversized
 * high-resolution depth buffer on disk. main starts logging and shows the frame at 1600x900.
 */
package IO;

import app.appstate.RvAppState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import preferences.Translation;

import resource.CacheOperation;
import resource.IOwner;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import util.RvFileChooser;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import view.pov.RvPanelPointOfView;

// une application basique qui permet de visualiser une image spherique qui
// a été créée par une location.
public class RvImageVisualisationTool extends JFrame
{
	/**
	 * Built once in the constructor and kept even while an image occupies the centre, so
	 * loadLocator can put it back.
	 */
	private RvPanelPointOfView	m_panelPOV;
	private JButton				m_locatorLoadingButton;
	private JButton				m_imageLoadingButton;
	private JButton m_folderLoadingButton;
	/**
	 * Holds the last image read from a png; it stays null until one is read.
	 */
	private BufferedImage 		m_buff = null;
	/**
	 * The component currently in the BorderLayout centre. Both loaders remove this exact reference
	 * before adding another, so the centre holds one component at a time.
	 */
	private Component 			m_center = null;
	public RvImageVisualisationTool()
	{
		// The panel is built with no locator and no app state, so it is empty until loadLocator
		// supplies a locator.
		final boolean 		bTakeHighResoVersionIfExists = true;
		final URL 			boussoleImFileName = null; 
		final RvAppState 	appState = null;
		final RvLocator 	aLocator = null;
				
		JPanel pane = new JPanel();
		pane.setLayout( new BoxLayout( pane, BoxLayout.Y_AXIS ) );
		m_panelPOV = new RvPanelPointOfView( aLocator, appState,
				                            bTakeHighResoVersionIfExists,
				                            false );
		m_panelPOV.canvas().getView().setFrontClipPolicy( 2 );
		m_panelPOV.canvas().getView().setBackClipPolicy( 2 );
		m_panelPOV.canvas().setBackClipDistance( 136 );
		m_panelPOV.canvas().setFrontClipDistance( .1 );
		m_locatorLoadingButton = createLoadButton();
		m_imageLoadingButton = createImageButton();
		m_folderLoadingButton = createFolderButton();
		JToolBar toolbar = new JToolBar( SwingConstants.HORIZONTAL );
		toolbar.add( m_locatorLoadingButton );
		toolbar.add( m_imageLoadingButton );
		toolbar.add( m_folderLoadingButton );
		// The string constraints "North" and "Center" place the toolbar above the view; the
		// loaders replace whatever is in "Center".
		getContentPane().setLayout(  new BorderLayout() );
		getContentPane().add( "North", toolbar );
		getContentPane().add( "Center", m_panelPOV );
		// Records the starting centre so a later swap knows which component to remove.
		m_center = m_panelPOV;
		pack();
		
	}
	/**
	 * Shared factory: each button gets a title, a tooltip and one listener.
	 */
	private JButton createButton( String title, String tooltip,
			                      ActionListener action )
	{
		JButton button = new JButton( title );
		button.setToolTipText( tooltip );
		button.addActionListener( action );
		return button;
	}
	private JButton createLoadButton()
	{
		// The inside_eclipse environment variable only picks the chooser's starting directory:
		// relative res/stations when it is set, a fixed absolute directory otherwise. The action
		// is the same either way.
		if( System.getenv( "inside_eclipse" ) != null )	
			return createButton( "Charger un locator", 
				"charger un . loc",
				( e ) -> browseForLocatorFile( 
					e, "Sélectionnez un fichier", "res/stations", "loc" ) );
		else
			return createButton( "Charger un locator", 
					"charger un . loc",
					( e ) -> browseForLocatorFile( 
							e, "Sélectionnez un fichier", "F:/Example_Projects/SAMPLE_SITE/DATA/STRUCTURE", "loc" ) );
		
	}
	// Permet le chargement d'une image dans le tool
	private JButton createImageButton()
	{
		if( System.getenv( "inside_eclipse" ) != null )	
			return createButton( "Charger une image", 
				"charger un .mys",
				( e ) -> browseForLocatorFile( 
					e, "Sélectionnez un fichier", "res/stations", "im" ) );
		else
			return createButton( "Charger une image", 
					"charger un .mys",
					( e ) -> browseForLocatorFile( 
							e, "Sélectionnez un fichier", "F:/Example_Projects/SAMPLE_SITE/DATA/STRUCTURE", "im" ) );
	}
	// Permet le chargement d'un dossier dans le tool
	private JButton createFolderButton()
	{
		// The dialog title comes from Translation rather than a literal, unlike the other two
		// buttons.
		if( System.getenv( "inside_eclipse" ) != null )	
			return createButton( "Charger un dossier", 
				"charger un dossier",
				( e ) -> browseForLocatorFile( 
					e, (Translation.getString( "SystemFolderPanel.ttc.4"  ) ), "res/stations", "fold" ) );
		else
			return createButton( "Charger un dossier", 
					"charger un dossier",
					( e ) -> browseForLocatorFile( 
							e, (Translation.getString( "SystemFolderPanel.ttc.4"  ) ) , "F:/Example_Projects/SAMPLE_SITE/DATA/STRUCTURE", "fold" ) );
		
	}
	
	
	/**
	 * typeFile selects what happens after approval: "loc", "im" or "fold". Any other value, or a
	 * cancelled dialog, does nothing.
	 */
	private void browseForLocatorFile( ActionEvent e, String title, String strDir, String typeFile )
	{
		RvFileChooser fdialog = new RvFileChooser();
		fdialog.setCurrentDirectory( new File( strDir ) );
		fdialog.setDialogTitle( title );
		// Directories are selectable because loadLocator accepts a directory and "fold" requires
		// one.
		fdialog.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
		fdialog.setAcceptAllFileFilterUsed( false );
		
		int     returnValue = fdialog.showDialog( this, "Charger" );
		if( returnValue == JFileChooser.APPROVE_OPTION )
		{
			File selectedFile = fdialog.getSelectedFile();
			// The three checks are separate ifs, but the mode strings differ, so at most one
			// branch runs.
			if(typeFile.equals("loc")) loadLocator( selectedFile );
			if(typeFile.equals("im")) loadImageMys( selectedFile );
			if(typeFile.equals("fold")) {
				MysManager mysMgr = new MysManager();
				mysMgr.folderTOmys(selectedFile);
			}
				
		
		}
	}
	/**
	 * Returns false when there is no panel or the locator is null. A null locator is still passed
	 * to the panel first.
	 */
	public boolean loadLocator( RvLocator locator )
	{
		if( m_panelPOV == null )
			return false;
		// An image may have replaced the panel; in that case it is removed and the panel is
		// restored before the locator is shown.
		if( m_center != m_panelPOV )
		{
			getContentPane().remove( m_center );
			m_center = m_panelPOV;
			getContentPane().add( "Center", m_center );
			// A visible container only lays out again after revalidate, and repaint then redraws
			// the swapped area.
			revalidate();
			repaint();
		}
		m_panelPOV.setDisplayedLocator( locator, null, null,
				                        true,
				                        null, null, true );
		if( locator == null )
			return false;
		return true;
	}
	
	/**
	 * Builds a locator from the absolute path and runs an optional depth-buffer reduction. Any
	 * failure in that step is logged, and the locator is displayed anyway.
	 */
	public boolean loadLocator( File file )
	{
		if( RvUtil.isNullOrEmpty( file ) )
			return false;
		setTitle( "loaded : " + file.getPath() );
		RvLocator loc = new RvLocator( file.toPath().toAbsolutePath(), null, true );
		try	
		{
			// For a directory the directory itself is used, and for a file its parent.
			Path dirPath = ( file.isDirectory() )?
					file.toPath()
					: file.getParentFile().toPath();
			// startsWith compares whole path components. For example, with working directory /w, a
			// file /w/res/stations/a.loc has parent /w/res/stations, which is under /w/res, so it
			// qualifies.
			if( dirPath.startsWith( Paths.get( "res" ).toAbsolutePath() ) ) 
			{
				// if pano optimize
				RvPanoResourcePack	packPano	= loc.getPack();
				ImageResource resDB;
				if( packPano == null )
				{
					Rvlog.logger.error( "Only supports pano!" );
					resDB = null;
				}
				else
					resDB = packPano.getResource(
							LocImageType.HIGH_RES_DEPTH,
							CacheOperation.NONE );
				if( ( resDB != null ) && ( resDB.exists() ) )
				{
					Path dbuffFile = resDB.getFilePath();
					// An owner tied to holder is registered before loading and released by
					// freeFrom after the optional resize.
					Object holder = new Object();
					IOwner<BufferedImage> owner = IOwner.garbageLinked( holder );
					resDB.addOwner( owner );
					BufferedImage dBuff = resDB.tryToLoadNow();
					RvDepthBufferPano db = RvDepthBufferPano.create(
							dBuff,
							RvDepthBuffer.defaultDepthBufferFormat );
					// Example: a depth buffer 8192 wide is first copied beside the original with
					// the suffix ".OLD_AND_BIG". It is then resized to 4096 wide and written back
					// over the original file as PNG.
					if( dBuff.getWidth() > 4096 )
					{
						setTitle( "Please wait, reducing depthbuffer" );
						File copy = RvUtilFile.addSuffixToFileName( dbuffFile,
								".OLD_AND_BIG" ).toFile();
						RvUtilImage.saveImage( dBuff,
								copy,
								ImageFileExt.PNG );
						db = db.getResizedDepthBuffer( 4096, false );
						setTitle( "OK" );
						RvUtilImage.saveImage( db.getData(),
								dbuffFile.toFile(),
								ImageFileExt.PNG );
					}
					resDB.freeFrom( owner );
				}
			}
		}
		catch( Exception e )
		{
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		// The optimisation step never blocks display: control always reaches here unless the file
		// is null or empty.
		return loadLocator( loc );
	}
	
	//Cette méthode permet de récupérer une image et d'y accéder via un viewer.
	//Les extensions .png et .mys sont acceptées 
	private void loadImageMys( File imageInput ) 
	{
		
		try{
			String path = imageInput.getAbsolutePath();
			// The extension is the last three characters, compared case-sensitively, so
			// "photo.PNG" matches neither branch.
			String extension = path.substring(path.length()-3, path.length());
			MysManager mysMgr = new MysManager();
			if(extension.equals("png"))
			{	
				// ImageIO.read returns null when no registered reader handles the file.
				m_buff = ImageIO.read(imageInput);
			}
			//TODO ajouter la lecture dans le .mys	
			if(extension.equals("mys")) {}
			
			// Removes whatever is centred, panel or previous image. The panel object itself stays
			// in m_panelPOV.
			getContentPane().remove( m_center ); // retire l'existant
			m_center = new AfficheImage(m_buff);
			getContentPane().add (  "Center", m_center );
			revalidate();
			repaint();
			
			
		} catch ( IOException e ){
			// A read failure is logged at debug level before anything is removed, so the current
			// view stays in place.
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
	}
	
	public static void main( String[] args )
	{
		// Logging is initialised before the frame is built.
		Rvlog.initialize( "./log/" );
		RvImageVisualisationTool mainFrame = new RvImageVisualisationTool();
		mainFrame.setTitle( "Visualisateur d'image panoramique" );
		mainFrame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		// setSize overrides the size computed by pack in the constructor.
		mainFrame.setSize( new Dimension( 1600, 900 ) );
		mainFrame.setVisible( true );
		
	}
}
