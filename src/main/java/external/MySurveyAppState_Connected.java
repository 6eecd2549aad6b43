/*
 * Connects the survey application to an external client: parameter maps that arrive through the
 * connection enter at AcceptParams, which routes them by their "action" value to handlers that
 * load buildings and models, move the point of view, change selection, colour or show imported
 * groups, and report status. The static connection must be set through InitConnection before any
 * code asks for it. Loaded models are tracked per id in m_loadedRvms, which links loadMSZ,
 * getImportedGroup, doActionOnSelection and a group-removal listener. Model imports run on
 * background threads, and loadModels waits on shared counters until each requested model is
 * counted. Subclasses supply the archive streams, path splitting, system group, status contents
 * and status panel.
 */
package external;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureAdapter;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.util.Pair;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pov.RvLocator;

import resource.IStreamSupplier;

import rv3D.NotNull;

import tasks.RvTask;
import tasks.RvTaskImportUniqueFile;

import tuples.Points;

import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;

import view.gen.RvPanel;
import view.gen.RvScenegraphManagerLight;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public abstract class MySurveyAppState_Connected extends MySurveyAppState
{


	/**
	 * Both placeholders get the same RF text, as title and bold body; used when an item's own name
	 * matches the RF pattern.
	 */
	static final String HTML_POPUP_STRONG = "<HTML><HEAD><TITLE>%s</TITLE></HEAD><BODY><P>RF : <STRONG>%s</STRONG></P></BODY></HTML>";
	/**
	 * Plain variant for an item that only inherits an RF from its group path.
	 */
	static final String HTML_POPUP = "<HTML><HEAD><TITLE>%s</TITLE></HEAD><BODY><P>RF : %s</P></BODY></HTML>";
	/**
	 * Static, so every instance shares one connection; written only by InitConnection and read
	 * through bidirectionnalConnection.
	 */
	protected static MySurveyExternalConnection s_bidirectionnalConnection;
	/**
	 * loadMSZ sets LOADING, OK or ERROR, LoadMszForRooms sets OK, and the group-removal listener
	 * sets DELETED; a fresh LoadedModelInfo starts at UNKNOWN.
	 */
	public static enum LoadingState
	{
		UNKNOWN, OK, ERROR, LOADING, DELETED;
	}

	/**
	 * Replaces any previous connection; must run before doInitAction, SetPort, QueueMessage or
	 * connection() is used, since they all go through bidirectionnalConnection.
	 */
	public static void InitConnection(MySurveyExternalConnection c) { s_bidirectionnalConnection = c; }

	/**
	 * Fails fast with IllegalStateException instead of returning null, so callers never need a
	 * null check.
	 */
	public static MySurveyExternalConnection bidirectionnalConnection()
	{
		if ( s_bidirectionnalConnection == null )
			throw new IllegalStateException("A connected MySurvey needs a connexion, please call InitConnection at the earliest time possible.");

		return s_bidirectionnalConnection;
	}


	/**
	 * Used until an "initialize" message carries a parsable "port" or SetPort is called.
	 */
	public static final int DEFAULT_PORT = 14779;

	/**
	 * Static, so a port set by one instance or by SetPort is the one every later connect uses.
	 */
	protected static int PORT = DEFAULT_PORT;


	protected static final List<Pair<Map<String, String>, Consumer<Map<String, String>>>> s_messageQueue = new ArrayList<>();

	/**
	 * Keyed by the id given to loadMSZ; an entry is created on the first load and kept, so a
	 * reload of the same id empties and refills the same group. getImportedGroup and
	 * doActionOnSelection read it to find a model's group.
	 */
	protected Map<String,LoadedModelInfo> m_loadedRvms = new HashMap<>();

	/**
	 * containingGroup and containingGroupNode are filled by loadMSZ and cleared by the
	 * group-removal listener when the user deletes that group.
	 */
	protected static class LoadedModelInfo //this is used to remember things like what group that rvm is attached to and its loading state.
	{
		public LoadingState	state = LoadingState.UNKNOWN;
		public final String displayName;
		public final String modelId;
		public RvDEItemGroup containingGroup ;
		public RvGroupStructureNode containingGroupNode ;

		public LoadedModelInfo(String displayName, String docId) {
			this.displayName = displayName;
			modelId = docId;
		}
	}

	protected RvLocator[]		m_lastStations = new RvLocator[2];
	protected String			m_lastSelectionPath;
	protected RvSiteStructureNode[] m_previousFloors = new RvSiteStructureNode[2];
	protected LoadedModelInfo m_previousSelectedModel;
	protected boolean			m_siteStructureLoaded;

	@SuppressWarnings("serial")
	protected static class WaitWindow extends JWindow
	{
		private JLabel m_label = new JLabel( "<html>...<br />Viewport launching : Please wait<br />...</html>" );
		public WaitWindow()
		{
			getContentPane().add( m_label );
			pack();
		}
		/**
		 * setVisible must come before the thread starts, because animateLabel loops only while
		 * isVisible is true; started earlier it could exit at once and dispose the window.
		 */
		public void doShow(String text)
		{
			setVisible( true );
			toFront();
			setLocationRelativeTo( null );
			new Thread( () -> animateLabel( text ) ).start();
		}
		public void doHide() { setVisible( false ); }

		/**
		 * Cycles the dots every 300 ms: "...<br />T<br />..." ends with "..." so every "..."
		 * becomes "." giving one dot each side, then two, then three, then back to one.
		 */
		private void animateLabel(String text)
		{
			text = new StringBuilder("...<br />").append(text).append(("<br />...")).toString();
			while( isVisible() )
			{
				if ( text.endsWith( "..." ) )
					text = text.replace( "...", "." );
				else
					text = new StringBuilder(".").append(text).append(".").toString();
				m_label.setText( new StringBuilder("<html><center>").append(text).append("</center></html>").toString() );
				pack();
				setLocationRelativeTo( null );
				try
				{
					Thread.sleep( 300 );
				}
				catch (InterruptedException e)
				{
					// An interrupt is only logged; the loop still ends only when the window
					// becomes invisible.
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
			// Releases the window's native resources after doHide has made it invisible.
			dispose();
		}
	}


	/**
	 * Delegates to the static connection, so it throws the same IllegalStateException when
	 * InitConnection was never called.
	 */
	public MySurveyExternalConnection connection()	{ return bidirectionnalConnection(); }


	/**
	 * Result of walkPath; either field may be null when nothing matched.
	 */
	protected static class ItemAndGroup {	public RvDEItemGroup group;	public RvDEItem item; }




	/**
	 * Entry point for the parameters received through the connection.
	 * The "action" parameter selects what is done; "initialize" also
	 * reads the "port" parameter and connects if not already connected.
	 */
	@Override
	public boolean AcceptParams(Map<String,String> args, RvConfigurationManager mgr)
	{
		// A missing action becomes "", which DoAction reports as not handled before passing the
		// map to the parent AcceptParams.
		String action = args.getOrDefault("action","");
		int count = extractParamCount(args);
		// Status requests are not logged at all, station flags are logged without their contents,
		// and LoadModel parameters go through a supplier so the map is only formatted when info
		// logging is enabled.
		if ( !"GetCurrentStatus".equalsIgnoreCase( action ) )
		{
			if ( "stationflags".equalsIgnoreCase( action ) )
				Rvlog.logger.info( "accepting parameters : setstationflags (omitted)" );
			else if ( "LoadModel".equalsIgnoreCase( action ) )
				Rvlog.logger.info(args::toString);
			else
				Rvlog.logger.info("accepting parameters : {}", args );
		}

		// "initialize" bypasses the direct DoAction call and always answers true, whatever the
		// port or connection outcome.
		if ( "initialize".equalsIgnoreCase( action ) )
			return doInitAction(args, action, count);

		return DoAction( action, count, args, mgr );
	}

	/**
	 * The initialize action itself is handed to whenReady with a null manager; DoAction has no
	 * case for it, so it ends in the parent AcceptParams.
	 */
	private boolean doInitAction(Map<String, String> args, String action, int count)
	{
		whenReady( as -> MySurveyAppState_Connected.this.DoAction(action, count, args, null), new RvNonTranslation("Init Arg") );
		// An unparsable port such as "abc" is logged and PORT keeps its previous value, e.g.
		// 14779.
		if ( args.containsKey( "port" ) )
		{
			String port = args.get( "port" );
			try
			{
				PORT = Integer.parseInt( port );
			}
			catch( NumberFormatException e)
			{
				Rvlog.logger.error("Error setting port, couldn't parse '{}' as a valid port", port);
			}
		}

		// Connecting runs on its own thread so AcceptParams returns without waiting; a failure
		// there is only logged.
		if ( !bidirectionnalConnection().hasConnected() )
		{
			Runnable r = () -> {
				try
				{
					bidirectionnalConnection().connect( PORT );
				}
				catch( Exception e1 )
				{
					Rvlog.logger.error( "Error connecting to the websocket." );
					Rvlog.logger.error( Rvlog.toString(e1) );
				}
			};

			new Thread( r ).start();
		}

		return true;
	}

	/**
	 * Missing or empty "count" gives 0, "3" gives 3, and "x" logs a warning and gives 0; a
	 * negative number is returned unchanged, and loadModels then loads nothing.
	 */
	protected static int extractParamCount(Map<String, String> args)
	{
		int count = 0;
		try
		{
			String s = args.get( "count" );
			if ( !RvUtil.isNullOrEmpty( s ) )
				count = Integer.parseInt( s );
		}
		catch( NumberFormatException e)
		{
			Rvlog.logger.warn( "couldn't parse 'count' as an int. Assuming 0.");
		}
		return count;
	}


	@Override
	public void appReady(RvTask task)
	{
		// The parent setup runs first, then the subclass panel, if any, is added to the right of
		// the toolbar.
		super.appReady( task );

		Component connexionStatus = createStatusPanel();
		if ( connexionStatus != null )
			getCore().addToolBarRight( connexionStatus );
	}

	/**
	 * May return null, in which case no status panel is added.
	 */
	protected abstract Component createStatusPanel();


	@SuppressWarnings("squid:S3776")
	protected boolean DoAction( String action, int count, Map<String,String> args, RvConfigurationManager mgr)
	{
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		// Récupération du group structure
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();

		// Récupération du siteStructure
		RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();

		if ( action != null )
		{
			String actionLowerCase = action.toLowerCase();
			switch(actionLowerCase)
			{
			case "loadbuilding" :
				return loadBuilding( args, mgr );

			case "lookat" :
				return lookAt( args, activeSiteStructure );


			case "loadmodel" :
			case "loadmodels" :
				return loadModels( args, mgr, count );

			case "loadrvm" :
			case "load-rvm" :
				// The RVM load actions are recognised but always answered with false.
				return false;

			case "iscurentbuilding" :
			case "iscurrentbuilding" :
				return isCurrentBuilding(args, activeSiteStructure);

			case "setfloor" :
				return setFloor( args, activeSiteStructure );

			case "setstation" :
				return setStation( args, activeSiteStructure );

			case "getcurrentstatus":
			case "getcurrentstate" :
				// Writes status items into the caller's configuration manager rather than sending
				// them.
				getStatusMsg(mgr);
				return true;

			case "colorrvm":
			case "color-rvm":
				return handleColorRvm(args, activeProject);

			case "show-rvm" :
			case "showrvm"	:
			case "hidervm" 	:
			case "hide-rvm"	:
				// Visibility follows the action name: "show-rvm" and "showrvm" give true, the two
				// hide forms give false.
				return displayRvm(args, activeProject, actionLowerCase.contains("show"));

			case "set-rf-regexp" :
			case "set-rf-regex" :
			case "setrfregexp"	:
			case "setrfregex"	:
				return regexAction(args);

			case "addselection" :
			case "removeselection" :
			case "locatepath" :
				// The original-case action is passed; doActionOnSelection lowercases it itself.
				return doActionOnSelection(args, activeGroupStructure, action);

			case "shutdown":
				return shutdown();
			default :
				Rvlog.logger.info("Following action not handled! {}", actionLowerCase );
			}
		}
		return super.AcceptParams( args, mgr );
	}

	/**
	 * Compares the operational root name with the "building" parameter; a missing parameter or
	 * missing root name gives false.
	 */
	private boolean isCurrentBuilding(Map<String, String> args, RvSiteStructure activeSiteStructure)
	{
		String building = args.get( "building" );
		if (activeSiteStructure != null && activeSiteStructure.operationalRootName()!= null)
		{
			return activeSiteStructure.operationalRootName().equals(building);
		}
		return false;
	}

	/**
	 * invokeLater returns at once, so disconnect is called without waiting for the core shutdown
	 * to run; only an exception from these calls yields false.
	 */
	private boolean shutdown()
	{

		try
		{
			SwingUtilities.invokeLater(getCore()::shutdown);

			bidirectionnalConnection().disconnect();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * "colorRVB" is "r,g,b", e.g. "255,0,0" becomes Color(255,0,0); fewer than three parts or a
	 * value outside 0–255 throws and yields false. A missing colour passes null, and an unknown id
	 * still answers true.
	 */
	private boolean handleColorRvm(Map<String, String> args, RvProject activeProject)
	{
		try
		{
			String id = args.get("id");
			String color_rep = args.get("colorRVB");
			String path = "";
			if (args.containsKey("path"))
				path = args.get("path");
			Color color = null;
			if (color_rep != null && !color_rep.equals(""))
			{
				String[] split = color_rep.split(",");
				color = new Color(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
			}
			RvDEItemGroup group = getImportedGroup(id, path, activeProject);
			if (group != null)
				ColorGroup(group, color);
		}
		catch (Exception e1)
		{
			Rvlog.logger.error(Rvlog.toString(e1));
			return false;
		}
		return true;
	}

	/**
	 * RF_REGEX is static and read by findRF when models are loaded, so a new pattern affects only
	 * popups built by later loads. An empty or missing regex leaves it unchanged and still answers
	 * true; an invalid pattern answers false.
	 */
	private boolean regexAction(Map<String, String> args)
	{
		String regex = args.get("regex");
		try
		{
			if (regex != null && !"".equals(regex))
				RvBaseOBS.RF_REGEX = Pattern.compile(regex);
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error setting regex, couldn't parse '{}' as a valid regex", regex);
		}
		return false;
	}

	/**
	 * Unlike colouring, an unknown id answers false here.
	 */
	private boolean displayRvm(Map<String, String> args, final RvProject activeProject, boolean visible)
	{
		try
		{
			String id = args.get("id");
			String path = "";
			if (args.containsKey("path"))
				path = args.get("path");
			RvDEItemGroup group = getImportedGroup(id, path, activeProject);
			if (group == null)
				return false;
			SetGroupVisible(group, visible);
		}
		catch (Exception e1)
		{
			Rvlog.logger.error(Rvlog.toString(e1));
			return false;
		}
		return true;
	}



	/**
	 * Model i (0 to count-1) is described by keys such as "0_fileName", "0_modelId",
	 * "0_renderModePano", "0_renderMode2D" and "0_rootPath"; its outcome is written back as
	 * "0_isOK" when a manager is given. The method blocks until every index is counted as ok or
	 * error.
	 */
	private boolean loadModels(Map<String, String> args, RvConfigurationManager mgr, int count)
	{
		final IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();

		AtomicInteger ok = new AtomicInteger(0), errors = new AtomicInteger(0);

		try
		{
			// Maps each file name, with extension, to a supplier of its stream; looked up below by
			// fileNameWithExtension.
			Map<String, IStreamSupplier> data = LoadZips(args);
			for (int i = 0; i < count; i++)
			{
				String num = String.valueOf(i);
				String fileName = args.get( new StringBuilder(String.valueOf( num )).append("_fileName").toString() );
				String modelId = args.get( new StringBuilder(String.valueOf( num )).append("_modelId").toString() );

				String renderModePano_InputStr = args.get( new StringBuilder(String.valueOf(num)).append("_renderModePano").toString() );
				String renderMode2D_InputStr = args.get( new StringBuilder(String.valueOf(num)).append("_renderMode2D").toString() );
				String rootPath = args.get(new StringBuilder(String.valueOf(num)).append("_rootPath").toString());

				//on check si on a oublié de rajouter l'extension du type de fichier
				//ou non
				String fileNameWithExtension = fileName ;
				// A name without an extension, such as "wall", gets mszDotExtension() appended
				// before the lookup.
				String ext = FilenameUtils.getExtension(fileName);
				if ( "".equals(ext) )
					fileNameWithExtension = new StringBuilder(String.valueOf(fileNameWithExtension)).append(mszDotExtension()).toString();

				IStreamSupplier supplier = data.get( fileNameWithExtension );
				InputStream is = supplier!=null ? supplier.get() : null;

				if ( is != null )
				{
					String ensureAppend = RvConfiguration.mySurveyObjectFilesExtension_compressed.ensureAppend(fileNameWithExtension, false);
					Path dataFolder = mainproject.getFullPathToDataFolder().toAbsolutePath().normalize();
					// normalize removes ".." segments, so a name like "../other" resolves outside
					// dataFolder and is rejected below.
					Path target = dataFolder.resolve(ensureAppend).normalize();
					//the model file must stay inside the data folder
					if ( !target.startsWith(dataFolder) )
					{
						IOUtils.closeQuietly(is);
						Rvlog.logger.error("could not load msz : {} because the file name {} is outside the data folder", modelId, fileName);
						errors.incrementAndGet();
						if (mgr!=null)
							mgr.setConfigurationItem( new StringBuilder(String.valueOf( num )).append("_isOK").toString() , "false");
						// The failure is counted before skipping, so the wait loop below can still
						// reach count.
						continue;
					}
					File file = target.toFile();
					// The stream is written to disk with append off, replacing any earlier file of
					// the same name.
					try(FileOutputStream w = new FileOutputStream(file,false))
					{
						IOUtils.copy(is, w);
						w.flush();
					}

					String id = modelId;
					// Runs when the load future or logResults completes exceptionally: counts an
					// error, marks the index as failed and deletes the temporary file.
					Function<Throwable, Boolean> handleIfErrorfn = t -> {
						Rvlog.logger.error("could not load msz : {} because following error :", id);
						Rvlog.logger.error(Rvlog.toString(t));

						errors.incrementAndGet();

						if (mgr!=null)
							mgr.setConfigurationItem( new StringBuilder(String.valueOf( num )).append("_isOK").toString() , "false");
						RvUtilFile.deleteFile(file.toPath());

						return Boolean.FALSE;
					};
					// The result is not awaited here; completion is observed only through the ok
					// and errors counters. An exception thrown by loadMSZ itself reaches the outer
					// catch and returns false before any waiting.
					loadMSZ(file, fileName , modelId, renderModePano_InputStr, renderMode2D_InputStr, rootPath)
						.thenApply(logResults(mgr, ok, errors, num, file, id)).exceptionally(handleIfErrorfn);
				}
				else
				{
					Rvlog.logger.error("could not load msz : {} because the stream {} was not present in checkout url", modelId, fileName);
					errors.incrementAndGet();
					if (mgr!=null)
						mgr.setConfigurationItem( new StringBuilder(String.valueOf( num )).append("_isOK").toString() , "false");
				}
			}

			// Polls every 250 ms; with count 3, two successes and one failure give 3 < 3 false and
			// the loop ends.
			while(errors.get() + ok.get() < count)
				Thread.sleep(250);

			Rvlog.logger.info("LoadModels : loaded {} of {} files", ok.get(), count);
		}
		catch(Exception ex)
		{
			Rvlog.logger.error(Rvlog.toString(ex));
			return false;
		}
		return true;
	}

	/**
	 * TRUE counts as ok and writes "true"; false or null counts as an error and writes "false".
	 * The temporary file is deleted in both cases, after the import has finished with it.
	 */
	private UnaryOperator<Boolean> logResults(RvConfigurationManager mgr, AtomicInteger ok, AtomicInteger errors, String num,
			File file, String id)
	{
		return result -> {
			Rvlog.logger.info("Start ending loading zip file with following result {} ok = {} | errors = {} ", result, ok.get(), errors.get());
			if (Boolean.TRUE.equals(result))
			{
				ok.incrementAndGet();
				if (mgr!=null)
					mgr.setConfigurationItem(new StringBuilder(String.valueOf( num )).append("_isOK").toString(), "true");

				Rvlog.logger.info("loaded msz : {}", id);
			}
			else
			{
				errors.incrementAndGet();
				if (mgr!=null)
					mgr.setConfigurationItem(new StringBuilder(String.valueOf( num )).append("_isOK").toString(), "false");

				Rvlog.logger.error("could not load msz : {}",  id);
			}
			RvUtilFile.deleteFile(file.toPath());
			return result;
		};
	}

	/**
	 * removeselection sets doSelect to false, addselection to true, and locatepath leaves it null
	 * so the element is shown in the point of view instead. The path comes from "annotationPath",
	 * else "path".
	 */
	private boolean doActionOnSelection(Map<String, String> args, RvGroupStructure activeGroupStructure, String action)
	{
		Boolean doSelect = null ;
		if ( !action.toLowerCase().equals("locatepath") )
			doSelect = action.toLowerCase().equals("addselection");
		String path = args.get( "annotationPath" );
		String modelId = args.get( "modelId" );

		if ( path == null ) path = args.get( "path" );

		if ( path == null ) return false;

		RvGroupStructureNode from = activeGroupStructure.root();

		LoadedModelInfo info = m_loadedRvms.get(modelId);
		// The model id is also tried with ".SMTModelMSZ" appended. When a group is known, the walk
		// starts at that model's group node instead of the root.
		if ( info == null && modelId != null )
			info = m_loadedRvms.get( modelId.concat(".SMTModelMSZ") );

		if ( info != null && info.containingGroupNode != null )
			from = info.containingGroupNode;

		ItemAndGroup found = walkPath(path, from);
		RvDEItemGroup gpFound = RvUtil.defaultIfNull(found, f -> f.group, null);
		RvDEItem itemFound = RvUtil.defaultIfNull(found, f -> f.item, null);

		RvDEItem itemSelected = RvSelectionManager.getSelectedItem();
		// When the path matches the selected item's PATH metadata and we are locating or
		// deselecting, the selected item is used in place of the walked one.
		if ( itemSelected != null && path.equals( itemSelected.getStringMetadata("PATH") ) )
			if ( doSelect == null || !doSelect )
				itemFound = itemSelected;//if we mean to select something, then we keep searching for an RvDEItem.

		// Falls back to the first item anywhere under the found group. The lambda cannot stop the
		// traversal, so it ignores every item after the first.
		if ( itemFound == null && gpFound != null )
		{
			RvDEItem[] firstItemFound = new RvDEItem[]{null};
			gpFound.forAllItemsRecursive( item -> {
				if ( firstItemFound[0] != null ) return; //go as far as we can. using an exception here would only slow us down.
				firstItemFound[0] = item;
				return;
			} );
			if ( firstItemFound[0] != null )
				itemFound = firstItemFound[0];
		}

		if ( itemFound != null )
		{
			if ( doSelect != null )
				if ( doSelect )
					RvSelectionManager.getCurrent().selectElement(itemFound);
				else
					RvSelectionManager.getCurrent().deselectElement(itemFound);
			else
			{
				// Locating shows the item in the point of view and, when a visible locator is
				// returned, places that locator on the key plan.
				RvLocator bestVisibleLocator = showElementInPov( itemFound, null, true, false );
				if ( bestVisibleLocator != null )
					locatePovLocatorOnKeyPlan( bestVisibleLocator, false, false );
			}
		}
		else if ( gpFound != null )
			if ( Boolean.FALSE.equals( doSelect ) )
				RvSelectionManager.getCurrent().deselectElement( gpFound );
			else
				RvSelectionManager.getCurrent().selectElement( gpFound );
		// walkPath returns null only for a null start node or path, so this is true whenever the
		// group structure has a root, even if nothing matched.
		return found != null;
	}

	/**
	 * Takes "file", or "building" when "file" is missing or empty. A path ending in
	 * "mysurvey.xml", such as p/MySurvey.xml, becomes p/DATA/SITE_STRUCTURE_XML, and anything that
	 * does not end with SITE_STRUCTURE_XML is refused. The caller's map is modified by these
	 * steps, and any Throwable, such as a bare "mysurvey.xml" with no parent, gives false.
	 */
	private boolean loadBuilding(Map<String, String> args, RvConfigurationManager mgr)
	{
		try
		{
			String file = args.get( "file" );
			if ( file == null || file.equals( "" ))
				file = args.get( "building" );
			if ( file == null )
				return false;

			if ( file.toLowerCase().endsWith( "mysurvey.xml" ) )
			{//careful : the file passed here is actually the path to ANOTHER xml.
				Path path = Paths.get(file);
				file = path.getParent().resolve( "DATA" ).resolve( RvSiteStructure.SITE_STRUCTURE_XML ).toString();
			}

			if (! file.endsWith( RvSiteStructure.SITE_STRUCTURE_XML ))
				return false;

			args.put( "project",	file );
			args.remove("action");//prevents recursive call of this AcceptParams...
			return super.AcceptParams( args, mgr );
		}
		catch(Throwable e)
		{
			return false;
		}
	}

	/**
	 * Reads "lookat-x/-y/-z" when "lookat-x" is present, else "lookat_X/_Y/_Z". A missing
	 * coordinate makes parseDouble throw, which is caught and gives false.
	 */
	private boolean lookAt(Map<String, String> args, RvSiteStructure activeSiteStructure)
	{
		final String lookatX, lookatY, lookatZ;

		if ( args.containsKey("lookat-x") ) {
			lookatX = args.get("lookat-x");
			lookatY = args.get("lookat-y");
			lookatZ = args.get("lookat-z");
		} else {
			lookatX = args.get("lookat_X");
			lookatY = args.get("lookat_Y");
			lookatZ = args.get("lookat_Z");
		}

		boolean isAlreadyMotor = false;
		boolean isRelative = false;
		// "system" equal to "motor" (any case) uses the point as given, "relative" converts it
		// from the current locator, and anything else converts it from native to data coordinates.
		if ( args.containsKey("system") )
		{
			isAlreadyMotor = args.get("system").toLowerCase().equals("motor");
			isRelative = args.get("system").toLowerCase().equals("relative");
		}
		try
		{
			IRvProject project = activeSiteStructure.getProject();
			Points.Point3d whereInDataSyst = new Points.Point3d(Double.parseDouble( lookatX )
					, Double.parseDouble( lookatY )
					, Double.parseDouble( lookatZ ));
			RvPanelPointOfView pov = RvPanelPointOfView.getLatestActive();
			RvLocator loc = pov != null ? pov.locator(): null;
			if ( loc != null )
			{
				if ( isRelative )
					loc.toAbsoluteCoordinates(whereInDataSyst);
				else if ( !isAlreadyMotor )
					whereInDataSyst = project.getCopyNatifToData( whereInDataSyst, true );
				// The camera keeps its current position; only the point it looks at changes.
				pov.canvas().setLookAt( pov.canvas().getCameraCoordinates(null), null, whereInDataSyst, project, true, true );

				return true;
			}
			Rvlog.logger.error("no point of view is reachable");
		}
		catch(Throwable t)
		{
			Rvlog.logger.error(new StringBuilder("error trying to lookat : ").append(args.toString()).toString());
			Rvlog.logger.error(Rvlog.toString(t));
		}
		return false;
	}



	/**
	 * The node is looked up by the "floor" name and selected before the level change; without a
	 * site node container the result is false, and any exception also gives false.
	 */
	private boolean setFloor(Map<String, String> args, RvSiteStructure activeSiteStructure)
	{
		try
		{
			String floor = args.get( "floor" );
			RvSiteStructureNode node = activeSiteStructure.getNodeByName( floor );

			RvSelectionManager.getCurrent().setSelectedSiteStructureNode(node);
			return siteNodeContainer()!=null ? siteNodeContainer().goToSiteLevel(node, null, null, true ) : false;
		}
		catch(Exception e)
		{
			return false;
		}
	}



	/**
	 * Answers true even when no locator matches the station, since setStation accepts a null
	 * locator.
	 */
	private boolean setStation(Map<String, String> args, RvSiteStructure activeSiteStructure)
	{
		try
		{
			String station = args.get( "station" );
			RvLocator loc = activeSiteStructure.getLocatorWhetherStandardOrHighReso(station);
			setStation(loc, null);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}

	protected String mszDotExtension() { return RvUtilFormat.EXT_MSZ.getDotExt(); }
	/**
	 * Keys must be file names with extension, as loadModels looks them up.
	 */
	protected abstract Map<String,IStreamSupplier> LoadZips(Map<String, String> args) throws IOException, MalformedURLException;

	/**
	 * Returns null only for a null start node or path; otherwise walkPath always returns an
	 * ItemAndGroup, possibly empty.
	 */
	protected ItemAndGroup walkPath(String path, RvGroupStructureNode from)
	{
		if ( from == null || path == null )
			return null;
		String[] names = splitInputPath(path);
		return walkPath(names,from);
	}

	/**
	 * A known model id is resolved through m_loadedRvms; otherwise the direct children of the
	 * system group are scanned for a "3DS-ID" equal to id, the metadata createGroup sets. A
	 * non-empty path then narrows the result to a subgroup when the walk finds one, else the model
	 * group is kept.
	 */
	RvDEItemGroup getImportedGroup(String id, String path, final RvProject activeProject)
	{
		RvDEItemGroup group = null;
		if ( m_loadedRvms.containsKey(id) )
			group = m_loadedRvms.get(id).containingGroup; //TODO peut retourner null
		else
		{
			RvGroupStructureNode parent = activeProject.getDE().getSystemGroup_createIfNeeded(getSystemGroup()).getGroupStructureNode();
			if ( parent != null && !parent.children().isEmpty() )
			{
				for (RvGroupStructureNode child : parent.children())
				{
					if (id.equals(child.getMetadata("3DS-ID")))
					{
						group = child.getItemGroup();
						break;
					}
				}
			}
		}

		if (path == null || path.equals(""))
			return group;
		RvGroupStructureNode from = group.getGroupStructureNode();
		ItemAndGroup ret = walkPath(path,from);
		if ( ret.group != null )
			group = ret.group;
		return group;
	}

	/**
	 * Must split into at least two names for walkPath to search anything.
	 */
	protected abstract String[] splitInputPath(String path);


	/**
	 * Intermediate names are searched breadth-first from the current node; empty or unmatched
	 * names leave the walk where it is. The copied range stops two before the end: for ["", "A",
	 * "B", "C"], "" is skipped, A is entered, and C is then searched breadth-first anywhere below
	 * A.
	 */
	protected ItemAndGroup walkPath(String[] names, RvGroupStructureNode from)
	{
		ItemAndGroup ret = new ItemAndGroup();
		// Fewer than two names give an empty result, not null.
		if ( names.length<2 )
			return ret;//nothing to walk

		String lastName = names[names.length-1];
		String[] copyOfRange = Arrays.copyOfRange(names, 0, names.length-2, String[].class);
		//on le (group/structure) garde ce nom pour return comme groupe (au cas où)
		for (String name : copyOfRange)
		{
			if ( name.equals("")) continue;
			RvGroupStructureNode node = from.getFirstChildByName_BreadthFirst(name, null);
			if ( node != null )
				from = node;
		}
		// A group named lastName wins and returns its first item too; otherwise the current group
		// is returned with the first item below it named lastName.
		RvGroupStructureNode node = from.getFirstChildByName_BreadthFirst(lastName, null);
		RvDEItemGroup group = node!=null ? node.getItemGroup() : null;
		if ( group != null )
		{
			ret.item = group.getFirstFoundItemRecursive();
			ret.group = group;
			return ret;
		}
		ret.group = from.getItemGroup();
		if ( ret.group != null )
		{
			RvDEItem[] itemPtr = new RvDEItem[]{null};
			// Only the first item with a matching name is kept; later ones are ignored.
			ret.group.forAllItemsRecursive( item -> { if ( itemPtr[0] != null ) return; if ( item.getName().equals(lastName) ) itemPtr[0] = item; } );
			ret.item = itemPtr[0];
		}

		return ret;
	}


	/**
	 * On
	 *  - récupère le current site structure
	 *  - redéfinie la position de la caméra du point de vue.
	 */
	@Override
	public void callWithArgs(String[] args)
	{
		String station = "";
		Points.Point3d pointAtInCommonSystem = null;
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		Rvlog.logger.debug(new StringBuilder("new arguments for ").append(this).append(" : ").append(Arrays.toString(args)).toString());
		// "-l", "-load" or "-loadstation" take the next argument as the station, "-lookat" takes
		// three numbers, and any argument ending in ".loc" (optionally followed by a quote) is
		// taken as the station.
		for ( int i = 0 ; i < args.length ; ++i )
		{
			String currentArg = args[i];
			switch( currentArg.toLowerCase() )
			{
				case "-l" :
				case "-load" :
				case "-loadstation" :
					station = "";
					// Consumes the next argument; if there is none, the station stays empty.
					++i;
					if ( i < args.length )
						station = args[ i ];
					break;
				case "-lookat" :
					pointAtInCommonSystem = new Points.Point3d();
					// Needs three more arguments: for ["-lookat","1,5","2","3"], i = 0 and 4 > 3,
					// giving (1.5, 2, 3) after comma-to-dot replacement. With fewer arguments the
					// point stays as constructed.
					if ( args.length > i+3 )
					{
						++i;
						String x = args[i].replace(",", ".");
						++i;
						String y = args[i].replace(",", ".");
						++i;
						String z = args[i].replace(",", ".");
						try
						{
							pointAtInCommonSystem.set(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
							pointAtInCommonSystem = project.getCopyNatifToData( pointAtInCommonSystem, true );
						}
						catch( NumberFormatException e )
						{ pointAtInCommonSystem.set(0,0,0); }
					}
					break;
				default :
					if ( currentArg.endsWith(".loc") || currentArg.endsWith(".loc\"") )
						station = args[i];
			}
		}
		RvLocator theStation = null;
		// An empty station gives a null locator, so only the look-at point, if any, is applied.
		if ( !station.equals("") )
			theStation = siteStructure.getLocatorWhetherStandardOrHighReso(station);
		setStation(theStation, pointAtInCommonSystem);
	}

	/**
	 * Builds the point-of-view configuration with smooth mode and an optional look-at point. Only
	 * a non-null locator moves the site node container, and the panel change itself waits for
	 * whenReady.
	 */
	protected void setStation(RvLocator loc, Points.Point3d pointAtInCommonSystem)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem( "LOCATOR",			loc );
		mgr.setConfigurationItem( "SMOOTH MODE",		true );
		if ( pointAtInCommonSystem != null )
		{
			mgr.setConfigurationItem( "POINT AT",			pointAtInCommonSystem );
			mgr.setConfigurationItem( "POINT AT REF PROJECT", null );
		}

		RvSiteNodeContainer cont = siteNodeContainer();
		if ( cont != null && loc != null )
		{
			// Only a known station moves the site node container to its level.
			RvSiteStructureNode parent = RvUtil.defaultIfNull(loc.siteStructurePov(), RvSiteStructurePov::getParent, null);
			cont.goToSiteLevel( parent, loc.getCenter(), loc.getRelatedProject(), true );
		}
		whenReady( appState -> appState.setPovPanel( mgr ), new RvNonTranslation("Set POV Panel") );
	}

	/**
	 * "ROOMS" mode goes to LoadMszForRooms. Any other mode imports the file into the model's group
	 * on a new single-thread executor and completes with true only when the loader returns a
	 * group. Errors inside the task complete with false rather than exceptionally.
	 */
	protected CompletableFuture<Boolean> loadMSZ(File file, String id, String name, String renderModePano, String renderMode2D, String rootPath) throws Exception
	{
		final RvProject activeProject = RvSelectionManager.getActiveProject();
		final RvDE activeDE = activeProject.getDE();
		final RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		final RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();

		// The entry is created once per id and kept for reloads.
		LoadedModelInfo theInfo = m_loadedRvms.get( id );
		if ( theInfo == null )
		{
			theInfo = new LoadedModelInfo( name, id );
			m_loadedRvms.put(id, theInfo);
		}

		LoadedModelInfo info = theInfo;

		if ("ROOMS".equals(renderModePano))
		{
			return LoadMszForRooms(file, activeProject, activeSiteStructure, info);
		}
		else
		{
			RvDEItemGroup group = null;
			info.state = LoadingState.LOADING;
			// On a reload the existing group is emptied and reused, so getImportedGroup keeps
			// finding the same group.
			if ( info.containingGroup != null )
			{
				group =  info.containingGroup;
				emptyGroup(group);
			}
			if (group == null)
			{
				// The group is named after the last dot-separated part, e.g. "site.level.model"
				// gives "model"; a name without a dot is used whole.
				String[] groupNameSplit = name.split("\\.");
				String groupName = groupNameSplit[groupNameSplit.length-1] ;
				group = createGroup(id, activeDE, activeGroupStructure, groupName, info);
			}

			final RvDEItemGroup finalFatherGroup = group;
			final RvGroupStructureNode fatherGroupNode = finalFatherGroup.getGroupStructureNode();

			final IRvNotifProgress notif = new ConsoleNotification(false,"Load MSZ");
			final RvIoBinaryRV3D loader = new RvIoBinaryRV3D(this, notif);
			loader.keepFullPaths = true; //we're uploading SMT elements! we pay attention to names!

			info.containingGroup = finalFatherGroup;
			info.containingGroupNode = fatherGroupNode;
			// Each call makes its own executor, so several imports can run at once; synchronizing
			// on this keeps their RF scans from running at the same time.
			final Object lock = this;
			return CompletableFuture.supplyAsync( () -> {
					RvImportOperation importOperation = new RvImportOperation(this,file);

					boolean bShowIn3D = false;
					// A mode of "FULL" shows the model in the point-of-view or top view; it is
					// never shown in the 3D view.
					boolean bShowInPovView = "FULL".equals(renderModePano);
					boolean bShowInTopView = "FULL".equals(renderMode2D);

					RvProgressBar pb = new RvProgressBar();
					pb.setCloseParentFrameWhenDone(true);
					importOperation.setProgressBar(pb);

					RvTaskImportUniqueFile task = new RvTaskImportUniqueFile(importOperation);
					try
					{
						importOperation.setFatherGroupNode(fatherGroupNode);
						importOperation.setColor(null);
						importOperation.setStoreInDB(false);
						importOperation.setFireEventGroupAdded(true);
						importOperation.setShowInViews(bShowInPovView, bShowIn3D, bShowInTopView);
						importOperation.setReadOnly(false);
						importOperation.setEmbedInFilenamedGroup(false);
						importOperation.setAddTransientDataToProject(true);
						importOperation.setWriteTransientData(false);
						importOperation.setAddToDE(true);
						importOperation.setUseFilenameAsRoot(false);

						// BIM mode overrides the display flags with adaptElementStatusFlagToBIM.
						if ( "BIM".equals(renderModePano) )
							adaptElementStatusFlagToBIM(importOperation);


						RvDEItemGroup loadedGroup = loader.load(importOperation);
						if (loadedGroup != null)
						{
							long loadTime = System.nanoTime();

							if (finalFatherGroup != null)
							{
								Rvlog.logger.debug(String.format("drawn your RVM in %.3f", (System.nanoTime() - loadTime) / (float) 1E6));
							}

							//nécessaire pour la gestion des Rf/OBS
							final String[] currentRF = new String[]{ null };
							synchronized(lock)
							{
								loadedGroup.forAllItemsRecursive((RvDEItem item) ->
								{
									final String rfSelf = findRF(item.name());
									// The item's group path is split on "/", and the last segment
									// that fully matches the RF pattern is used.
									final String rf = findRF(item.getGroup().path().split("/"));

									// currentRF carries the RF of the previous item, so within a
									// run of items sharing an inherited RF only the first gets a
									// popup.
									createItemPopUpContent(currentRF, item, rfSelf, rf);
									currentRF[0] = rf;
								});
							}

							info.state = LoadingState.OK;
						}
						else
						{
							// remove(key, value) drops the entry only if it is mapped to the given
							// value.
							m_loadedRvms.remove(id, finalFatherGroup);
							Rvlog.logger.error("Rvm loader returned null");
							info.state = LoadingState.ERROR;
						}
					}
					catch(Throwable e)
					{
						Rvlog.logger.error("Rvm threw an error");
						Rvlog.logger.error(Rvlog.toString(e));
						m_loadedRvms.remove(id, finalFatherGroup);
						info.state = LoadingState.ERROR;
					}
					finally
					{
						// The task is finished only on OK; a null group or any Throwable fails it.
						if ( info.state == LoadingState.OK )
							task.finish();
						else
							task.fail("Import failed!");
					}

					if ( info.state == LoadingState.OK )
						return true;
					return false;

			},Executors.newSingleThreadExecutor() ).exceptionally( (Throwable t) -> {
				Rvlog.logger.error("Executor from loadGroupFromMsz throw following Throwable");
				Rvlog.logger.error(t.getMessage());
				m_loadedRvms.remove(id, finalFatherGroup);
				info.state = LoadingState.ERROR;
				notif.fail("Error during import!");
				return false;
			});
		}
	}

	/**
	 * Creates the node under the system group, or with parent id 0 when there is none. It
	 * registers a removal listener and tags the group with "3DS-ID" so getImportedGroup can find
	 * it by scanning.
	 */
	private RvDEItemGroup createGroup(String id, RvDE activeDE, RvGroupStructure activeGroupStructure, String groupName, final LoadedModelInfo info)
	{
		RvDEItemGroup loadroot = activeDE.getSystemGroup_createIfNeeded(getSystemGroup());

		RvGroupStructureNode gsnode = activeGroupStructure.createGroupStructureNode( groupName, 0, loadroot!=null ? loadroot.id() : 0L, null);
		RvDEItemGroup group = gsnode.getItemGroup();

		addGroupStructureListener(id, info);
		group.addMetadata("3DS-ID", id, true);
		return group;

	}

	/**
	 * Adds one listener per created group. When the user removes this model's group, it marks the
	 * model DELETED and clears its references, so the next loadMSZ creates a new group instead of
	 * emptying a removed one.
	 */
	private void addGroupStructureListener(String id, final LoadedModelInfo info)
	{
		RvProjectManager.getCurrent().addGroupStructureListener( new RvGroupStructureAdapter()
		{

			@Override
			public void onEventGroup(RvGroupStructureEvent e)
			{
				try
				{
					RvDEItemEvent.Type type = e.type();
					switch( type )
					{
						case GROUPS_REMOVED :
							RvGroupStructureNode gsnode = e.getGroupStructureNode();
							RvDEItemGroup group = gsnode!=null ? gsnode.getItemGroup() : null;
							if ( gsnode == null || group == null ) return;
							if ( m_loadedRvms.containsKey(id) )
								if ( group == info.containingGroup )
								{
									info.state = LoadingState.DELETED;
									info.containingGroup = null;
									info.containingGroupNode = null;
								}
							return;
						default : return;
					}
				}
				catch( Exception e1 )
				{
					Rvlog.logger.error("error in onEventGroup");
					Rvlog.logger.error( Rvlog.toString(e1) );
				}
			}
		} );

	}

	/**
	 * Switches views to default display criteria, extracts the first ".MSB" entry next to the
	 * archive, imports it under the system group and installs it as the site's local area
	 * structure. Display criteria then change to nearest local areas, with visibility recalculated
	 * on the Swing thread. A missing archive gives false, and an archive with no ".MSB" entry
	 * still gives true with default criteria.
	 */
	private CompletableFuture<Boolean> LoadMszForRooms(File file, final RvProject activeProject, RvSiteStructure activeSiteStructure, final LoadedModelInfo info)
	{
		return CompletableFuture.supplyAsync( () -> {
				ZipInputStream zipInputStream;
				try
				{
					zipInputStream = new ZipInputStream( new FileInputStream(file) );
					ZipEntry zipEntry = null;
					//activate full visibility
					configurationManager().setConfigurationItem("ITEM DISPLAY DETAILED CRITERIA",  Integer.valueOf(RvPanel.DisplayCriteria.DEFAULT.getIndex()));
					RvPanelPointOfView[] views = RvPanelPointOfView.all();
					for( RvPanelPointOfView panel : views )
						panel.displayDetailedCriteria = RvPanel.DisplayCriteria.DEFAULT;
					while( (zipEntry = zipInputStream.getNextEntry()) != null)
					{
						//its room entry is still our only case, leave it like that
						if ( zipEntry.isDirectory() || !zipEntry.getName().endsWith( ".MSB" ) )
							continue;

						Path targetFolder = file.toPath().getParent();
						File newFile = targetFolder.resolve( zipEntry.getName()).toFile();
						//entries must stay inside the folder of the archive
						if ( !newFile.toPath().normalize().startsWith( targetFolder.normalize() ) )
							continue;

						//regardons si ici ce n'est pas un probleme une sur-operation
						newFile.createNewFile();
						//copy entry as file on disk
						Rvlog.logger.info("{} !", newFile.getAbsolutePath());
						FileOutputStream zipStream = new FileOutputStream(newFile);
						IOUtils.copy(zipInputStream, zipStream);
						zipStream.flush();
						zipStream.close();
						zipInputStream.closeEntry();

						// The extracted copy is read as the rooms, then deleted.
						RvImportOperation roomsImport = new RvImportOperation(this, newFile);
						roomsImport.setFatherGroupNode(activeProject.getDE().getSystemGroup_createIfNeeded(getSystemGroup()).getGroupStructureNode());
						roomsImport.setStoreInDB(false);
						RvDEItemGroup rooms = new RvIoBinaryRV3D(this, roomsImport.getNotif()).load(roomsImport);
						// The extracted file is deleted whether or not its import succeeded; a
						// null result gives false.
						newFile.delete();
						if ( rooms == null )
							return false;

						activeSiteStructure.setSiteLocalAreaStructure(new RvSiteLocalAreaStructure(activeProject, rooms));
						configurationManager().setConfigurationItem("ITEM DISPLAY DETAILED CRITERIA", Integer.valueOf(RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS.getIndex()));
						for( RvPanelPointOfView panel : RvPanelPointOfView.all() )
						{
							panel.displayDetailedCriteria = RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS;
							RvScenegraphManagerLight scenegraphMgr = panel.canvas().getSceneGraphManager();
							if ( scenegraphMgr != null )
								SwingUtilities.invokeLater( () -> { scenegraphMgr.recalculatePovItemsVisibility(activeProject); } );
						}
						// Only the first matching entry is used.
						break;
					}
					info.state = LoadingState.OK;
					return true;
				} catch (FileNotFoundException e)
				{
					return false;
				} catch (IOException e)
				{
					Rvlog.logger.error("erreur au chargement des locaux :");
					Rvlog.logger.error( Rvlog.toString(e) );
					return false;
				}
		} ).exceptionally( t -> { Rvlog.logger.error(t.getMessage()); t.printStackTrace(); return false; });
	}

	/**
	 * BIM elements are drawn only in the point-of-view view, react to the mouse and are shown
	 * transparent.
	 */
	private void adaptElementStatusFlagToBIM(RvImportOperation importer)
	{
		RvElementStatusFlag statusFlag = importer.getElementStatusFlagRef();
		statusFlag.setDrawnOn3DView(false);
		statusFlag.setDrawnOnPovView(true);
		statusFlag.setDrawnOnTopView(false);
		statusFlag.setMouseReact(true);
		statusFlag.setDisplayTransp(true);
		importer.setElementStatusFlag(statusFlag);
	}

	/**
	 * An item whose own name matches gets the bold popup. Otherwise it gets the plain popup only
	 * when its inherited RF differs from the previous item's, e.g. items under "R1" after one
	 * under "R0" start a new popup; a repeat of "R1" gets none.
	 */
	private void createItemPopUpContent(@NotNull String[] currentRF, @NotNull RvDEItem item, String rfSelf, String rf)
	{
		RvPopupContent content = null;
		if ( rfSelf != null )
		{
			content = new RvPopupContent();
			content.addContent(item,  new RvNonTranslation(String.format( HTML_POPUP_STRONG, rfSelf, rfSelf ) ) );
		}
		else if ( rf != null && !rf.equals(currentRF[0]) )
		{
			content = new RvPopupContent();
			content.addContent(item, new RvNonTranslation(String.format( HTML_POPUP, rf, rf )) );
		}

		if ( content != null )
			item.setPopupContent(content);
	}

	/**
	 * Every name must match the whole pattern, and the last match wins: for ["A","B"] with both
	 * matching, "B" is returned. No match gives null.
	 */
	private String findRF(String... names)
	{
		Pattern regex = RvBaseOBS.RF_REGEX;
		String ret = null;
		for(String name : names)
		{
			Matcher matcher = regex.matcher(name);
			if ( matcher.matches() )
				ret = matcher.group();
		}
		return ret;
	}



	protected abstract RvSystemDef.SystemGroup getSystemGroup();

	/**
	 * Deletes through deleteGroupImmediate with the group's node and no notification; loadMSZ
	 * keeps using the same group object afterwards as the import's father group.
	 */
	protected void emptyGroup(RvDEItemGroup group )
	{
		RvConfigurationManager mgr = new RvConfigurationManager( );

		RvGroupStructureNode node = group .getGroupStructureNode();
		mgr.setConfigurationItem( "FORCE DELETION", 			true);
		mgr.setConfigurationItem( "DELETE ME IF POSSIBLE", 		false );
		mgr.setConfigurationItem( "GROUP NODE", 				node );

		deleteGroupImmediate(mgr , NullNotification.NULL);
	}

	private void ColorGroup(RvDEItemGroup group, Color color)
	{
		RvGroupStructure.setGroupColor(group, color, true);
	}

	/**
	 * Changes only point-of-view drawing: each item recalculates its shape, then the group fires
	 * one light modification event.
	 */
	private void SetGroupVisible(RvDEItemGroup group, boolean visible)
	{
		group.forAllItemsRecursive( item -> { item.setDrawnOnPovView(visible, false); item.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false); } );
		group.fireEvent( RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.datelastmodified);
	}

	/**
	 * Unlike doInitAction, connects on the calling thread. When already connected, the port is
	 * stored but the connection is not changed.
	 */
	public static void SetPort(int port)
	{
		PORT = port;
		if ( !bidirectionnalConnection().hasConnected() )
		{
			try
			{
				bidirectionnalConnection().connect( port );
			}
			catch( Exception e )
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}

	/**
	 * Throws ClassCastException if the current app state is not of this type.
	 */
	public static MySurveyAppState_Connected getCurrent() { return (MySurveyAppState_Connected)RvAppState.getCurrent(); }

	/**
	 * The current app state is used when there is one, so an override of connection() applies;
	 * otherwise the static connection is used directly.
	 */
	public static void QueueMessage(Map<String, String> map, Consumer<Map<String, String>> then)
	{
		if ( getCurrent() != null )
			getCurrent().connection().sendMessageWithAnswerThen(map, then);
		else
			bidirectionnalConnection().sendMessageWithAnswerThen(map, then);
	}

	/**
	 * Builds a fresh status map and sends it without waiting for an answer.
	 */
	public void sendStatus() { connection().sendMessageWithoutAnswer( getStatusMsg() ); }

	protected final Map<String,String> getStatusMsg()
	{
		RvConfigurationManager ret = new RvConfigurationManager();
		getStatusMsg(ret);
		return ret.toMap();
	}

	/**
	 * Subclasses write their status items into the given manager; used both for status replies and
	 * for sendStatus.
	 */
	protected abstract void getStatusMsg(RvConfigurationManager mgr);
	public abstract void onConnectionStateChange(boolean connected, boolean previous);

}
