/*
 * Finds plugin jars, loads each one in its own class loader, checks its licence, copies its native
 * libraries to disk and registers it by unique ID so it can contribute context-menu items. The
 * constructor loads the given folders first, then loads and registers the watched folders with a
 * watch service, whose events are polled by updateLivePlugins and passed to the same file-loading
 * path. Loading from a file runs GetPluginFromFile, CheckPluginValidity, PluginIsLive,
 * InstallPlugin and then the private InitializePlugin, in that order. The map of live plugins is
 * the shared state that all lookups, duplicate checks and menu building read.
 */
package plugin;

import app.appstate.RvAppState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import rv3D.Nullable;

import util.RvDebug;
import util.components.popup.IRvMenuItem;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvPanelActionHelper;

public class PluginManager
{

	/**
	 * Shared instance with no application state and no folders, so its constructor loads nothing
	 * and starts no watch service.
	 */
	public static final  PluginManager DEFAULT = new PluginManager( null, new File[ 0], new File[ 0]);
	/**
	 * Passed unchanged to every plugin's init, so plugins must accept a null state when the
	 * manager was built without one, as DEFAULT and main do.
	 */
	@Nullable
	private RvAppState  m_appState;
	/**
	 * Live plugins keyed by their unique ID; entries are only added by the private
	 * InitializePlugin, and a later plugin with the same ID replaces the earlier entry.
	 */
	private final Map<String,IPlugin> m_map;
	/**
	 * One key per watched folder, in the order given; slots stay null when registration stopped
	 * early on a missing folder, and updateLivePlugins skips those slots.
	 */
	private final WatchKey[] m_watchers;



	/**
	 * Accepts files by extension: "a.msplugin" always passes, while "a.mspluginD" passes only when
	 * the DebugMode feature is available.
	 */
	private FilenameFilter filter()
	{
		return Feature.DebugMode.isAvailable() ? (dur,name) ->
		{
			if( !"msplugin".equals( FilenameUtils.getExtension( name ))
			 && !"mspluginD".equals( FilenameUtils.getExtension( name )) )
				return false;
			return true;
		} : (d,n) -> "msplugin".equals( FilenameUtils.getExtension( n ) );
	}

	/**
	 * Throwing here makes no-argument construction fail, including through reflection.
	 */
	@SuppressWarnings("unused")
	private PluginManager()
	{
		throw new IllegalAccessError( "PluginManager NEEDS an appstate" );
	}

	public PluginManager( @Nullable RvAppState appState, File[] foldersToLoad, File[] FoldersToWatch )
	{
		m_map = new HashMap<>();
		m_appState = appState;
		for( File folderToLoad : foldersToLoad )
		{
			Rvlog.logger.debug( "[PLUGINS] loading directory : " + folderToLoad );
			InitializeDirectory( folderToLoad );
		}
		// Sized to the watch list before any registration, so a failure part way leaves the
		// remaining slots null.
		WatchKey[] watchers = new WatchKey[FoldersToWatch.length];
		try
		{
			// Creates no watch service when the watch list is empty.
			if( FoldersToWatch.length > 0 )
			{
				WatchService service = FileSystems.getDefault().newWatchService();
				for( int i=0; i<FoldersToWatch.length; i++ )
				{
					File folderToWatch = FoldersToWatch[ i ];
					Rvlog.logger.debug( "[PLUGINS] adding live directory : " + folderToWatch );
					InitializeDirectory( folderToWatch );
					// Each watched folder is loaded once before it is registered, so files already
					// in it are picked up even though no create event will report them.
					watchers[ i ] = folderToWatch.toPath().register( service,
					                          StandardWatchEventKinds.ENTRY_CREATE,
					                          StandardWatchEventKinds.ENTRY_MODIFY );
					// Hands the polling method to RvPanelActionHelper.loopCall with 500; each pass
					// drains whatever events have queued on the keys.
					RvPanelActionHelper.loopCall( this::updateLivePlugins, 500 );
				}
			}
		}
		catch( NoSuchFileException e )
		{
			Rvlog.logger.warn( "WARNING : plugin folder doesn't exist" );
		}
		catch( Exception e )
		{
			Rvlog.logger.error( Rvlog.toString( e ) );
			// Any other failure drops all keys, so nothing is polled afterwards.
			watchers = new WatchKey[ 0 ];
		}
		m_watchers = watchers;

		if( RvDebug.isDevelopmentEnvironment() )
		{
			// entries of the form "folder::pluginClass" or "folder::pluginClass::libDir1;libDir2"
			String[] debugPlugins = new String[ 0 ];

			for( String s : debugPlugins )
			{
				// Each entry splits into two or three parts; the folder is resolved two levels
				// above the working directory, and a third part lists library directories
				// separated by semicolons.
				String[] split = s.split( "::" );
				String folderName = (split[ 0 ]);
				String pluginName = (split[ 1 ]);
				Path folder = Paths.get( "../../" + folderName );
				String libPath = null;
				if( split.length == 3 )
					libPath = split[ 2 ];
				GetDebugPlugin( folder, pluginName, libPath );
			}

		}

	}

	private void updateLivePlugins()
	{

		// pollEvents does not block, so an empty queue simply ends the pass.
		if( m_watchers == null )
			return;
		for( WatchKey watchkey : m_watchers )
			for( WatchEvent<?> event : watchkey == null ? new ArrayList<WatchEvent<?>>() : watchkey.pollEvents() )
			{
				@SuppressWarnings("unchecked") //ok we know that its a path
				WatchEvent<Path> ev = (WatchEvent<Path>) event;

				Watchable w = watchkey.watchable();
				Path dir = (Path)w;
				// The event context is relative to the watched folder, so it is resolved against
				// that folder before use.
				Path path = dir.resolve( ev.context() );
				if( event.kind() == StandardWatchEventKinds.ENTRY_CREATE
				 || event.kind() == StandardWatchEventKinds.ENTRY_MODIFY )
				{
					// Repeated modify events for one file are absorbed because InitializePlugin
					// returns the existing ID when the plugin is already live.
					InitializePlugin( path.toAbsolutePath().toFile() );
				}
				else if( event.kind() == StandardWatchEventKinds.ENTRY_DELETE )
				{
					// Reads the ID by loading the jar again in a fresh class loader, then passes
					// it to DetachPlugin.
					String uniqueID = GetPluginIDFromFile( path.toAbsolutePath().toFile() );
					DetachPlugin( uniqueID );
				}
			}
	}

	/**
	 * Reports true when the ID is already live, or when the ID names a class this class's loader
	 * can find, instantiate and initialize.
	 */
	public boolean IsPluginInstalled( String ID )
	{
		if( PluginIsLive( ID ) )
			return true;
		{
			// Treats the ID as a fully qualified class name resolved through the manager's own
			// loader, not through any plugin jar.
			ClassLoader classLoader = getClass().getClassLoader();
			try
			{
				Class<?> clazz = classLoader.loadClass( ID );
				if( clazz == null )
					return false;

				IPlugin p = pluginFromClass( clazz, classLoader );
				// The plugin is put into the map inside InitializePlugin before isInitialized is
				// checked, so it stays registered even when this method then returns false.
				if( ID.equals( InitializePlugin( p, classLoader ) ) ) //ça loade et ça s'initialise tout seul
					if( p.isInitialized() ) // et en plus il a tout initialisé correctement
						return true;
			}
			catch( ClassNotFoundException e )
			{
				Rvlog.logger.debug( "[PLUGINS] could not find internal plugin : " + ID );
			}
			catch( InstantiationException e )
			{
				Rvlog.logger.debug( "[PLUGINS] could not instanciate internal plugin : " + ID );
			}
			catch( IllegalAccessException e )
			{
				Rvlog.logger.debug( "[PLUGINS] could not access internal plugin : " + ID );
			}
			catch( SecurityException e )
			{
				Rvlog.logger.debug( "[PLUGINS] no right to access internal plugin : " + ID );
			}
			catch( IllegalArgumentException |InvocationTargetException e )
			{
				Rvlog.logger.debug( "[PLUGINS] internal plugin initialization failed : " + ID );
			}
		}
		return false;
	}

	/**
	 * Returns a new, uninitialized plugin instance from the jar, or null after logging; every call
	 * creates a separate class loader.
	 */
	private IPlugin GetPluginFromFile( File file )
	{
		try( JarFile jarfile = new JarFile( file );)
		{
			final Manifest manifest = jarfile.getManifest();

			Attributes attributes = manifest.getMainAttributes();
			// The manifest attribute Plugin-Class names the entry class; a jar without a manifest
			// throws inside the try and falls into the generic handler.
			String mainClass = attributes.getValue( "Plugin-Class" );

			// A jar without the attribute returns null directly, without reaching the final "not a
			// plugin" log.
			if( mainClass == null )
				return null;
			URL[] urls = { new URL( "jar:file:" + file.getAbsolutePath() + "!/" ) };
			// The parent is the thread's context loader, so classes from the application resolve
			// through it and the jar adds only its own classes.
			URLClassLoader classLoaderForThisJar = URLClassLoader.newInstance( urls, Thread.currentThread().getContextClassLoader() );

			if( mainClass != null )
			{
				Class<?> c = classLoaderForThisJar.loadClass( mainClass );
				Rvlog.logger.debug( "[PLUGINS] got plugin class : " + printClass( c ) );
				return pluginFromClass( c, classLoaderForThisJar );
			}
			else
				Rvlog.logger.error( String.format( "plugin invalid : no class name !" ) );
		}
		catch( java.lang.ClassNotFoundException e )
		{
			Rvlog.logger.error( String.format( "plugin invalid : class not found !" ) );
		}
		catch( IOException e )
		{
			Rvlog.logger.error( String.format( "plugin invalid : error reading file !" ) );
		}
		catch( InstantiationException e )
		{
			Rvlog.logger.error( String.format( "plugin invalid : error instanciating class !" ) );
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		catch( IllegalAccessException e )
		{
			Rvlog.logger.error( String.format( "plugin invalid : illegal access error !" ) );
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		catch( Exception e )
		{
			Rvlog.logger.error( String.format( "plugin invalid : other error !" ) );
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		// Every caught failure ends here, so each error produces two log lines before null is
		// returned.
		Rvlog.logger.error( String.format( "plugin invalid : not a plugin ! " ) );
		return null;
	}

	/**
	 * Builds a plugin from a development workspace and initializes it at once, skipping the
	 * licence check, the duplicate check and DLL extraction from a jar.
	 */
	private IPlugin GetDebugPlugin( Path folder, String className, String libPath )
	{
		try
		{
			List<URL> urls = new ArrayList<>();
			// The workspace's bin folder always comes first on the loader's path, ahead of any
			// library jars.
			urls.add( folder.resolve( "bin" ).toUri().toURL() );

			if( libPath != null )
			{
				for( String f : libPath.split( ";" ) )
					urls.addAll( addLibDir( folder.resolve( f ).toFile(), folder.resolve( "bin" ).toFile() ) );
			}

			URL[] urlArray = new URL[urls.size()];
			for( int i=0; i<urls.size(); i++ )
				urlArray[ i ] = urls.get( i );

			URLClassLoader loader = URLClassLoader.newInstance( urlArray, Thread.currentThread().getContextClassLoader());
			Class<?> theClass = loader.loadClass(className);
			IPlugin p = pluginFromClass( theClass, loader );
			// The returned ID is ignored; the plugin is returned even when it is null.
			InitializePlugin( p, loader );
			return p;

		}
		catch( MalformedURLException e )
		{
			e.printStackTrace(System.err);
		}
		catch( ClassNotFoundException e )
		{
			e.printStackTrace(System.err);
		}
		catch( InstantiationException e )
		{
			e.printStackTrace(System.err);
		}
		catch( IllegalAccessException e )
		{
			e.printStackTrace(System.err);
		}
		catch( IOException e )
		{
			e.printStackTrace(System.err);
		}
		catch( SecurityException e )
		{
			e.printStackTrace(System.err);
		}
		catch( IllegalArgumentException e )
		{
			e.printStackTrace(System.err);
		}
		catch( InvocationTargetException e )
		{
			e.printStackTrace(System.err);
		}
		return  null;
	}

	/**
	 * Copies each .dll from folder into the plugin DLL folder and returns URLs for the folder's
	 * .jar files; a path that is not a directory yields an empty list.
	 */
	public Collection<? extends URL> addLibDir( File folder, File jarDest ) throws IOException
	{
		List<URL> ret = new ArrayList<>();
		if( folder.isDirectory() )
		{

			// copy libs
			String list[] = folder.list( (dir,name) -> name.toLowerCase().endsWith( ".dll" ) );
			Path dest = getPluginDLLFolder();
			if( dest.toFile().exists() == false )
				dest.toFile().mkdirs();
			Path p = folder.toPath();
			for( String s : list )
			{
				File child = p.resolve( s ).toFile();
				File destinyChild = dest.resolve( s ).toFile();
				// DLLs already present at the destination are not overwritten, so a changed
				// library keeps its first copied version.
				if( destinyChild.exists() == false )
					FileUtils.copyFile( child, destinyChild );
			}
			// collect jar urls
			list = folder.list( (dir,name) -> name.toLowerCase().endsWith( ".jar" ) );
			dest = jarDest.toPath();
			for( String s : list )
			{
				Path child = p.resolve( s );
				URL urlChild = child.toUri().toURL();
				ret.add( urlChild );
			}

		}
		return ret;
	}

	/**
	 * Creates the instance with the given loader set as the thread's context loader, restoring the
	 * previous loader on both the normal and the throwing path.
	 */
	private IPlugin pluginFromClass( Class<?> theClass, ClassLoader classLoader ) throws InstantiationException, IllegalAccessException, SecurityException, IllegalArgumentException, InvocationTargetException
	{
		IPlugin p = null;
		ClassLoader prev = Thread.currentThread().getContextClassLoader();
		try
		{
			// In a development environment, annotated classes get their DLLs copied from each
			// listed location, resolved two levels above the working directory; copy failures are
			// only logged.
			if( RvDebug.isDevelopmentEnvironment() )
				if( theClass.isAnnotationPresent( RvPlugin.class ) )
				{
					File jarDest = getPluginDLLFolder().toFile();
					RvPlugin libraryInfo = theClass.getAnnotation( RvPlugin.class );
					for( String dllLoc : libraryInfo.dllLocations() )
					{
						File dllLocF = Paths.get( "../../" + dllLoc ).toFile();
						try
						{
							addLibDir( dllLocF, jarDest );
						}
						catch( IOException e )
						{
							Rvlog.logger.debug( String.format( "[PLUGINS] impossible de copier les dll de %s vers %s", dllLocF, jarDest ) );
						}
					}
				}
			Class<IPlugin> pluginClass = IPlugin.class;
			// A class that does not implement IPlugin is only logged here; it is still
			// instantiated, and the cast check below then leaves the result null.
			if( !pluginClass.isAssignableFrom( theClass ) )
			{
				Rvlog.logger.error( String.format( "plugin seems invalid B: class %s not assignable ! ", printClass( theClass ) ));
			}
			// Set just around newInstance so code in the plugin's constructor that asks for the
			// context loader sees the plugin's own loader.
			Thread.currentThread().setContextClassLoader( classLoader );
			Object o = theClass.newInstance();
			if( pluginClass.isInstance( o ) )
				p = pluginClass.cast( o );
			else
				Rvlog.logger.warn( String.format( "plugin invalid : not castable ! %s ", printClass( theClass ) ) );
		}
		catch( Throwable e )
		{
			// Restores the context loader before logging so diagnostics run with the original
			// loader.
			Thread.currentThread().setContextClassLoader( prev );
			if( p == null )
			{
				Rvlog.logger.debug( "[PLUGINS] couldn't create. here are all the methods" );
				for( Method m : theClass.getDeclaredMethods() )
				{
					Rvlog.logger.debug( "   " + printMethod(m) );
				}

				Rvlog.logger.debug( "[PLUGINS] here are all the interfaces" );
				for( Class<?> i : theClass.getInterfaces() )
				{
					Rvlog.logger.debug( "   " + printClass( i) );
				}

				Class<?> c = theClass;
				while( c != null && !c.equals( Object.class ) )
				{
					c = c.getSuperclass();
					Rvlog.logger.debug( "  parent class : " + printClass( c ) );
				}
			}
			else
				Rvlog.logger.debug( "[PLUGINS] the plugin was correctly created" );
			// Java's precise rethrow limits this Throwable to the checked exceptions the try block
			// can raise, which is why the declared throws clause is enough.
			throw e;
		}
		Thread.currentThread().setContextClassLoader( prev );

		// Reached without an exception only when the instance was not an IPlugin, so the class's
		// methods, interfaces and superclass chain are logged to show why.
		if(p==null)
		{
			Rvlog.logger.debug( "[PLUGINS] couldn't create. here are all the methods" );
			for( Method m : theClass.getDeclaredMethods() )
				Rvlog.logger.debug( "   " + printMethod(m) );
			Rvlog.logger.debug( "[PLUGINS] here are all the interfaces" );
			for( Class<?> i : theClass.getInterfaces() )
				Rvlog.logger.debug( "   " +printClass( i ) );
			Class<?> c = theClass;
			while( c != null && !c.equals( Object.class ) )
			{
				c = c.getSuperclass();
				Rvlog.logger.debug( "  parent class : " + printClass( c ) );
			}
		}
		else
			Rvlog.logger.debug( "[PLUGINS] the plugin was correctly created" );
		return p;
	}

	private static String printMethod(Method m)
	{
		return MessageFormat.format( "{0}",m.toGenericString() );
	}

	@SuppressWarnings( "rawtypes" )
	private static String printClass(Class i)
	{
		return MessageFormat.format( "{0}  {1}  {2}", i.getSimpleName(), i.getCanonicalName(), i );
	}

	/**
	 * Returns null when the file cannot be read as a plugin.
	 */
	private String GetPluginIDFromFile( File file )
	{
		IPlugin p = GetPluginFromFile( file );
		if( p != null )
			return p.getUniqueID();
		return null;
	}

	/**
	 * In development the folder is pluginLibraries under the working directory; otherwise it is
	 * JRE/bin under the configured application data path.
	 */
	private Path getPluginDLLFolder()
	{
		if( RvDebug.isDevelopmentEnvironment() )
			return new File("pluginLibraries/").toPath();
		return Paths.get( RvConfiguration.getcurrent().get_APPLICATION_DATAPATH_STRING() ).resolve("JRE/bin");
	}

	public void DetachPlugin( String uniqueID )
	{
	}

	private String InitializePlugin( IPlugin plugin, ClassLoader loader )
	{
		if( plugin == null )
			return null;
		// Registration happens before init, so a plugin whose init fails is still in the map and
		// still asked for menu items.
		m_map.put( plugin.getUniqueID(), plugin );
		plugin.setClassLoader( loader );
		plugin.init( m_appState, this );

		Rvlog.logger.debug( "[PLUGINS] plugin initialized " + plugin.getClass().getSimpleName() );

		return plugin.getUniqueID();
	}

	/**
	 * Returns the plugin's ID when it is loaded or already live, and null when the file is not a
	 * valid plugin or its jar cannot be opened for extraction.
	 */
	public String InitializePlugin( File pluginFile )
	{
		Rvlog.logger.debug( "[PLUGINS] loading " + pluginFile );
		IPlugin p = GetPluginFromFile( pluginFile );

		if( !CheckPluginValidity( p ) )
		{
			Rvlog.logger.error( String.format( "sorry, but the plugin at %s isn't valid!", pluginFile.toString() ) );
			return null;
		}

		// A duplicate ID does not replace the running plugin; the freshly loaded instance is
		// dropped and the existing ID is returned.
		if( PluginIsLive( p.getUniqueID() ) )
		{
			Rvlog.logger.error( String.format( "The plugin %s is already live, continuing", p.getUniqueID() ) );
			return p.getUniqueID();
		}

		// Libraries are extracted before init, so they are on disk by the time plugin code first
		// runs.
		if( !InstallPlugin( pluginFile ) )
		{
			Rvlog.logger.error( String.format( "The plugin could not be installed", p.getUniqueID() ) );
			return null;
		}

		// Uses the loader that defined the class, which is the per-jar loader unless the parent
		// already held that class.
		return InitializePlugin( p , p.getClass().getClassLoader() );
	}

	private boolean PluginIsLive( String uniqueID )
	{
		if( m_map.getOrDefault( uniqueID, null ) != null )
			return true;
		return false;
	}

	/**Extracts the .dll files of the given jar into the plugin library folder
	 */
	private boolean InstallPlugin( File file )
	{
		// Returns false only when the jar cannot be opened or read; a failure copying one entry is
		// logged and the loop moves on.
		try( JarFile jarfile = new JarFile( file );)
		{
			Enumeration<JarEntry> entries = jarfile.entries();
			Path libFolderPath = getPluginDLLFolder();
			File libFolder = libFolderPath.toFile();
			boolean hasLibs = false;
			if( !libFolder.exists() )
				libFolder.mkdir();
			while( entries.hasMoreElements() )
			{
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				// The suffix test is case-sensitive, so an entry ending in ".DLL" is not
				// extracted.
				boolean isDll = name.endsWith( ".dll" );
				{
					if( isDll )
					{
						// Entry directories are dropped: "natives/x64/foo.dll" becomes "foo.dll",
						// so two entries with the same file name share one target and the first
						// one wins.
						name = FilenameUtils.getName( name );
						File f = libFolderPath.resolve( name ).toFile();
						if( !f.exists() )
						{
							try( InputStream is = jarfile.getInputStream( entry ); )
							{
								f.createNewFile();
								OutputStream fos = new BufferedOutputStream( new FileOutputStream( f ), 4096 );
								IOUtils.copy( is, fos );
								fos.close();
							}
							catch( Exception e )
							{
								Rvlog.logger.debug( Rvlog.toString( e ) );
							}
						}
					}
				}
			}
			System.out.println("java library path : "+System.getProperty("java.library.path") );

		}
		catch( IOException e )
		{
			Rvlog.logger.debug( Rvlog.toString( e ) );
			return false;
		}
		return true;
	}

	/**
	 * A null plugin is invalid; otherwise the plugin's own checkLicence decides.
	 */
	private boolean CheckPluginValidity( IPlugin p )
	{
		// a plugin is valid when it exists and its licence check passes
		if( p != null )
		 	if( p.checkLicence() )
			return true;
		return false;
	}

	/**
	 * A missing path is ignored, a directory loads every file the extension filter accepts, and a
	 * single file is loaded whatever its extension.
	 */
	public void InitializeDirectory( File directory )
	{
		if( !directory.exists() )
			return;
		if( directory.isDirectory() )
		{
			for( File file : directory.listFiles( filter() ) )
				InitializePlugin( file );
		}
		else
			InitializePlugin( directory );
	}

	/**
	 * Passes empty folder lists, so nothing is loaded or watched until InitializePlugin or
	 * InitializeDirectory is called.
	 */
	static PluginManager CreatePluginManager( RvAppState appState )
	{
		File[] watch = new File[0];
		File[] load = new File[0];
		return new PluginManager( appState, load, watch );
	}

	/**used for manual plugin creation tests*/
	public static void main( String[] args )
	{
		System.out.println("initializing default plugin manager");
		PluginManager man = CreatePluginManager(null);
		man.InitializePlugin( new File("E:\\Build_Sample\\Pluginize\\Step.msplugin") );
	}

	/**
	 * Returns a new list filled by appendContextualMenu.
	 */
	public List<IRvMenuItem> getContextualMenutems( Object instance )
	{
		List<IRvMenuItem> list = new ArrayList<>();
		appendContextualMenu( instance , list);
		return list;
	}

	public void appendContextualMenu( Object instance, List<IRvMenuItem> menuObjects )
	{
		// Iteration follows HashMap order, so the order of plugin contributions is not their load
		// order.
		for( Map.Entry<String, IPlugin> e : m_map.entrySet() )
		{
			IPlugin p = e.getValue();
			p.appendContextualMenu( instance, menuObjects );
		}
	}

	/**
	 * Copies the DLLs found in path into the plugin DLL folder; the jar URLs that addLibDir
	 * returns are discarded.
	 */
	public void copyNatives( String path ) throws IOException
	{
		addLibDir(new File( path), new File(".") );
	}

}
