package IO;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import io.RVIO;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import license.MySurveyLicenceUtility;
import license.format.cryptlex.ProductData;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tuples.Matrices;
import tuples.Vectors;

import util.RvDebug;
import util.RvUtilFile;
import util.components.parsing.RvRuleManager;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvMessageManager;

public class CLIConverter {

	private static final String CLI_VERSION = "1.8.7.0";
	private static final String PATH_USER_FOLDER = "user.dir";
	
	@NotNull
	private static final List<String> VALID_FILE_VERSIONS = Arrays.asList("v1.0", "v1.1", "v1.2", "v1.3");
	@NotNull public static String getLastVersion() {
		// The list order defines the latest version. New versions must be appended at the end.
		return VALID_FILE_VERSIONS.get(VALID_FILE_VERSIONS.size()-1);
	}
	public static boolean versionIdValid(String valueCandidate) {
		return VALID_FILE_VERSIONS.contains(valueCandidate);
	}
	
	@Nullable private Path		m_source;
	@Nullable private Path		m_destination;	// may be null in which case the FS entry will be a sibling of the source
	@Nullable private Path	 	m_pathRules;
	private boolean				m_bVSZ;
	private boolean				m_bQuietMode = false;
	private boolean			    m_useVisuLic = false;
	private boolean				isDryRun;
	// logging options
	
	@Nullable private Path m_logpath = null;
	// transformation	
	private Matrices.Mat4d m_mtxRealSrcToProjectData;
	private Matrices.Mat4d m_mtxTranslationReal = RvMatrixTransformation.createIdentityMatrix();
	public boolean useVisuLicence() {
		return m_useVisuLic;
	}

	public boolean isQuietMode() {
		return m_bQuietMode;
	}

	@Nullable
	public Path getPathRules() {
		return m_pathRules;
	}

	private void setVsz(boolean bVSZ) {
		m_bVSZ = bVSZ;
	}
	
	@NotNull public IRvNotifProgress getNotif() {
		// Before any load or convert, no importer exists, and the null notification is returned.
		return m_importer == null ? NullNotification.NULL : m_importer.getNotif();
	}
	
	private boolean isVsz() {
		return m_bVSZ;
	}

	
	//==== not parameters 
	
	@Nullable private RvImportOperation	m_importer;
	@NotNull private final IRvNotifProgress		m_notif;
	
	private boolean m_exportFileLogs = true;
	private String m_versionFile = null;
	private Consumer<RvDEItem> m_itemWatcher = RvUtil.noop();
	private boolean hasItemWatcher = false;
	
	
	
	
	
	public CLIConverter() {
		this(true);
	}
	
	public CLIConverter(boolean initLog) {
		if(initLog)
			initLog();
		
		initApplicationPaths();	
		m_notif = new ConsoleNotification(true);
	}

	private void initLog() {
		// Default log folder: "logs" under the working directory at start-up.
		m_logpath = Paths.get(System.getProperty(PATH_USER_FOLDER), "logs");
		Rvlog.initialize(m_logpath,"CLIConverter_");
	}

	private void initApplicationPaths() {
		MySurveyConfiguration.getcurrent().initialize_ApplicationPaths(CLIConverter.class);
	}


	public Result convert() throws RvImportOperation.LoadException, FileCreationException  {

		// Set only by -h. The empty result counts as ok, so a help run reaches exit code 0 in
		// main, provided the licence check passes.
		if(isDryRun) {
			return EMPTY;
		}
		
		// Initialised again here so that a -l path read by parse takes effect. The constructor
		// could only use the default folder under the working directory.
		Rvlog.initialize(m_logpath,"CLIConverter_");
		
		if (!hasSource())
			throw new RvImportOperation.NoFile(this.source());
		
		loadRules();

		
		// parse turns the source into an absolute path, so every later path resolution works no
		// matter how it was given on the command line.
		Path source = m_source;
		// Read once and kept. When no -d was given, the value is derived from the source, and
		// destination() throws BadParams if the source is neither a file nor a folder.
		final Path destination = this.destination(); // may compute something, should keep the value
		
		// folder config
		if (destination == null)
			throw new RvImportOperation.NoFile(destination);
		if (this.isSourceFolder())
			return convertFolder(destination);
		else if (this.isSourceFile())
			return convertFile(source, destination); // still has to check that it is a recognized file (but it happens in the importer)
	
		throw new BadParams(RvUtil.sprintf("can't load %s for conversion the source likely doesn't exist", source));
		
	}
	
	public void loadRules() {
		Path pathRules = this.getPathRules() != null ? this.getPathRules() : getDefaultRulesFile();
		// custom rules
		RvRuleManager man = RvRuleManager.getCurrent();
		man.readCustomRules(pathRules.toFile());
	}
	public static Path getDefaultRulesFile() {
		// "PROGRAMDATA" is a literal folder name here, so the path resolves against the working
		// directory.
		return Paths.get("PROGRAMDATA", RvRuleManager.SOURCE_FILE_CUSTOM_RULES).toAbsolutePath();
	}
	
	/**@param folderDest the path of the folder that will be used to write transformed files: all of them 
	 * 		  will have this path as their directory.
	 */
	private Result convertFolder(Path folderDest) {
		Result res = new Result();
		
		// searchSources returns names relative to m_source, for example "pipe.rvm", so they are
		// resolved against m_source before loading.
		for (Path source : searchSources()) {
			// dest already lies inside folderDest. Resolving it again returns the same path
			// whenever folderDest is absolute, as parse makes it.
			Path dest = computeDestFile(source, folderDest);
			// conversion errors are caught per file so the report can be built and the loop can continue
			if (tryConvertFile(m_source.resolve(source), folderDest.resolve(dest)).ok()) 
				res.addOK();
			else
				res.addKO();
		}
		return res;
		
	}
	/**@param source absolute path (root needed for file load)
	 * @param dest destination absolute path
	 * @return the result of the conversion, a single failure if it threw */
	private Result tryConvertFile(Path source, Path dest) {
		try {
			return convertFile(source, dest);
		} catch (FileCreationException | RvImportOperation.LoadException e) {
			Rvlog.logger.error("error trying to convert multiple files : {} threw an error", source);
			Rvlog.logger.error(Rvlog.toString(e));
			// ONE_FAIL is one shared instance. Callers only read ok() from it and must never add
			// counts to it.
			return ONE_FAIL;
		}
	}

	private Result convertFile(Path source, Path destFile) throws FileCreationException, RvImportOperation.LoadException  {
		
		// Project matrix times the -t translation. Without -t the translation is the identity, so
		// only the project matrix applies.
		Matrices.Mat4d userMatrixInReal = calcMtxUserToProjInReal();
		
		/** this file import will include a matrix projDataToProjMotor  
		 *		set to the same value as a project has, 
		 *  needs to use real data in and out, so we append to this one a RealToMotor matrix */
		Matrices.Mat4d userMatrixInMotor		= RvTransformations.motorInOutToRealInOut(userMatrixInReal);
		// m_notif is shared by all the files of a folder run: the messages of the previous file are
		// dropped, so that each file's log and error count hold only its own, header included.
		RvMessageManager mgr = m_notif.getMessages();
		if(mgr != null)
			mgr.clear();
		// A new importer is created per file and replaces the previous one. getNotif() then
		// reports through the last one created.
		m_importer = create(source, userMatrixInMotor, m_notif);
		
		if(m_exportFileLogs) {
			m_notif.addInfo("Convertisseur autonome MySurvey v1.8.7.0 - ©Example Software");
			m_notif.addInfo("Moteur MySurvey 1.8.7.0");
							
			m_notif.addInfo("Exécution sur le poste : " + RvConfiguration.getComputerName_Local());
			String dateStr = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
			m_notif.addInfo("Date d'exécution : " + dateStr);
			m_notif.addInfo("");
			m_notif.addInfo("--------------------------------------------------------------------------------------");

			dateStr = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
			m_notif.addInfo("Date : " + dateStr);
			m_notif.addInfo("Traitement du fichier : " + source.toString());
		}
		Result res = new Result();
		final File fileDest = destFile.toFile();
		
		// A failed creation is only reported. The conversion is still attempted, and the reported
		// error is counted below as a failure. An output that is the source itself is not emptied.
		if(!destFile.toAbsolutePath().normalize().equals(source.toAbsolutePath().normalize()) && !RvUtilFile.ensureEmptyFile(fileDest)) {
			m_notif.addError("Unable to create output file : " + fileDest);
		}
	
		// These options live on the importer, so they must be copied onto each newly created
		// importer before convert.
		m_importer.m_versionFile = m_versionFile;
		m_importer.isVsz = isVsz();
		m_importer.itemWatcher = m_itemWatcher;
		m_importer.hasItemWatcher = hasItemWatcher;
		
		 if(m_importer.convert(fileDest))
			 res.addOK();
		 else
			 res.addKO();
		 
		if(mgr != null)
			res.addKO(mgr.numMessages(NotificationsUtil.MessType.ERROR.getKey())); // ok otherwise
		// Example: /out/pipe.msz gives the log file /out/pipe_conversion.log in the same folder.
		writeFileLogs(mgr, computeLogFile(destFile)); // write current error mgr contents to log
		return res;
	}

	private void writeFileLogs(RvMessageManager mgr, Path logs) {
	if (m_exportFileLogs && mgr != null) {
			if(!RvUtilFile.ensureEmptyFile(logs.toFile()))
				Rvlog.logger.error("can't create conversion log file : {}", logs);
			List<String> errorLogsStr = mgr.getMessages(NotificationsUtil.MessType.ERROR.getKey());
			
			if(RvUtil.isNullOrEmpty(errorLogsStr)) {
				mgr.logMessage(NotificationsUtil.MessType.INFO.getKey(), "Aucune erreur de traitement à signaler");
			} else {
				mgr.logMessage(NotificationsUtil.MessType.INFO.getKey(),"! " + errorLogsStr.size() + " erreur(s) de traitement signalée(s) !");
			}
			mgr.writeDefinedKeys(logs.toString()); // use same name but with output file
		}
	}

	public RvDEItemGroup load() throws RvImportOperation.LoadException {
		Matrices.Mat4d userMatrixInReal = calcMtxUserToProjInReal();
		/** this file import will include a matrix projDataToProjMotor  
		 *		set to the same value as a project has, 
		 *  needs to use real data in and out, so we append to this one a RealToMotor matrix */
		Matrices.Mat4d userMatrixInMotor = RvTransformations.motorInOutToRealInOut(userMatrixInReal);
		
		m_importer = create(m_source, userMatrixInMotor, m_notif);
		return m_importer.load();
	}
	
	
	public Matrices.Mat4d calcMtxUserToProjInReal() {
		return RvMatrixTransformation.prod(m_mtxRealSrcToProjectData, m_mtxTranslationReal);
	}

	
	/** creates the importer for the given source
	 * @throws RvImportOperation.LoadException */
	private static RvImportOperation create(Path pathSource, Matrices.Mat4d userMatrixInMotor, @Nullable IRvNotifProgress notif) throws RvImportOperation.LoadException {
			
		if(pathSource == null) {
			throw new RvImportOperation.NoFile(pathSource);
		}
		
		RvImportOperation importer = RVIO.loaderFor(pathSource, notif);
		
		// Native formats take the matrix as it is. Any other format gets REAL2MOTOR appended on
		// the right.
		if(!RvUtilFormat.isNative(importer.getFileFormat())) {
			// if not native it needs an intermediate transformation motor to real to bring the data in a native compatible state before loading it to project data.
			userMatrixInMotor = RvMatrixTransformation.prod(userMatrixInMotor, RvTransformations.MATRIX_REAL2MOTOR);
		}
		
		importer.setMatUserToProjMotor(userMatrixInMotor);
		importer.setAddToDE(true);
		importer.setAddTransientDataToProject(false);
		return importer;
	}

	

	
	/** @param params -h/-help -s/-src/-source -d/-dst/-destination 
	 * @return the destination path, or null when the help was requested */
	@NotNull
	public Path parse(String... params) {
	
		Path srcPath = null;
		Path dst = null;

		List<String> arguments = Arrays.asList(params);
		ListIterator<String> iterator = arguments.listIterator();

		while(iterator.hasNext()) {
			
			String param = iterator.next();
			String flag = param;
			// Flags are matched exactly and in any order. Values are taken from the following
			// tokens.
			switch(flag) {
				case "-s":
				case "-source":
				case "-src" : 
					srcPath = manageSource(srcPath, iterator, param);
					break;
				case "-d":
				case "-dst": 
				case "-destination": 
					dst = manageDestination(iterator, param);
					break;
				case "-h": 
				case "-help": 
					isDryRun = true;
					Rvlog.logger.info(CLIConverter::helpMessage);
					return null;
					
				// handles -l/-logs : log setup
				case "-l":
				case "-logs":
					manageLogs(iterator, param);
					break;
					
				// handles -nfl/-no-file-logs : not exporting independent logs next to the converted files 
				case "-no-file-logs":
				case "-nfl":
					m_exportFileLogs = false;
					break;
					
				// handles -vsz : vsz option
				case "-vsz":
					setVsz(true);
					break;
				case "-visu":
					m_useVisuLic = true;
					break;
					
				case "-q":
				case "-quiet":
					m_bQuietMode = true;
					break;
					
				// custom rules
				case "-r":
				case "-rules":
					manageRules(iterator, param);
					break;

				// set transformation matrix by using a project's matrix							
				case "-project":
				case "-matrix":
				case "-m":
				case "-p":
					manageProjectMatrix(iterator, param);
					break;
					
				// translation real matrix (=avec réinterprétation anglo saxon east north up des m_data avant import motor)
				case "-translate":
				case "-t":
					manageTransalation(iterator, param);
					break;
					
				case "-version":
				case "-v":
					manageVersion(iterator, param);
					break;

				default :
					// check destination, then src at the default / not-for specific case option
					checkSrcAndDest(srcPath, dst, param);
					// Any token that matches no case, including an unknown dash option, is read as
					// a path. The first one is the source and the second the destination, so
					// "a.rvm out.msz" sets both. A third such token makes checkSrcAndDest throw.
					Path somethingPath = Paths.get(param); // parse as absolute or relative to working directory
					if (srcPath == null)
						srcPath = somethingPath;
					else
						dst = somethingPath;
					break;
					
					
			}
		}

		// Without a source, m_source stays as it was, and destination() below throws BadParams.
		if(srcPath != null)
			m_source = srcPath.toAbsolutePath();
		
		
		// This must run before checkDestinationType, because that check reads the m_destination
		// set here. Only an explicit destination is checked: a derived one gets its extension from
		// computeDestFile.
		checkFileExtension(dst);
		checkDestinationType();
		
		return this.destination();
	}

	protected void checkFileExtension(Path dst) {
		if(dst != null) {
			IRvFileExt.RvFileExt extOut = IRvFileExt.RvFileExt.getExtension(dst);
			// Only "is the extension .vsz" is compared with the -vsz flag. -vsz may come anywhere
			// on the line, since all flags are read before this check.
			if(!IRvFileExt.NONE.isFileExtension(dst) && RvUtilFormat.EXT_VSZ.equals(extOut) != this.isVsz()) {
				throw new BadParams("if -vsz param is defined, you must have a destination file with a .vsz extension otherwise it should be .msz");
			} else {
				m_destination = dst.toAbsolutePath();
			}
			
		}
	}

	protected void checkDestinationType() {
		if(isSourceFolder()) {
			if(m_destination != null && !IRvFileExt.NONE.isFileExtension(m_destination))
				throw new BadParams("A folder must be exported to a folder. A file destination was given : " + m_destination);
		}
	}

	protected void checkSrcAndDest(Path srcPath, Path dst, String param) {
		if(srcPath != null && dst != null)
			throw new BadParams(RvUtil.sprintf("%s unexpected : Already have a source (%s) and destination (%s)", param, srcPath, dst));
	}

	protected void manageVersion(ListIterator<String> iterator, String param) {
		if(!iterator.hasNext())
			throw new BadParams(param + " can't be the last parameter, expecting a version number");
		
		String version = iterator.next();
		// A second -v is rejected, even with the same value.
		if(m_versionFile == null) {
			if(CLIConverter.versionIdValid(version))
				m_versionFile = version;
			else
				throw new BadParams(param + " "+ version +" is not a valid version number");
		} else
			throw new BadParams(param + " "+ version +"  unexpected : already have a version number");
	}

	protected void manageTransalation(ListIterator<String> iterator, String param) {
		// The next three tokens are taken whatever they are. In "-t 1 2 -q", "-q" is read as Z. If
		// fewer than three remain, the ones present are still consumed before throwing.
		String xValue = iterator.hasNext() ? iterator.next() : null;
		String yValue = iterator.hasNext() ? iterator.next() : null;
		String zValue = iterator.hasNext() ? iterator.next() : null;
		boolean isXDefined = xValue != null;
		boolean isYDefined = yValue != null;
		boolean isZDefined = zValue != null;
		
		if(isXDefined && isYDefined && isZDefined) {
			double x = RvUtilParsing.string2Number(xValue).doubleValue();
			double y = RvUtilParsing.string2Number(yValue).doubleValue();
			double z = RvUtilParsing.string2Number(zValue).doubleValue();
			Vectors.Vector3d v = new Vectors.Vector3d(x, y, z);
			Matrices.Mat4d m = RvMatrixTransformation.getIdentity4d();
			m.setTranslation(v);
			// A later -t replaces an earlier one, unlike -v and -p, which reject repeats.
			m_mtxTranslationReal = m;
			return;
			
		} else
			throw new BadParams(param + " can't be the last parameter, expecting X, Y, Z params next");
	}

	protected Path manageSource(Path srcPath, ListIterator<String> iterator, String param) {
		if (!iterator.hasNext())
			throw new BadParams(param + " can't be the last parameter, expecting a source path next");
		
		String src = iterator.next();
		if(srcPath != null) {
			throw new BadParams(param + " "+ src +" unexpected : Already have a source");
		}
		srcPath = Paths.get(src);
		if(srcPath == null)
			throw new BadParams("At least a source file is needed");
		return srcPath;
	}

	protected void manageRules(ListIterator<String> iterator, String param) {
		if(!iterator.hasNext())
			throw new BadParams(param + " can't be the last parameter, expecting a path to rules file.");
		
		String pathRules = iterator.next();
		if(!RvUtilFormat.EXT_RULES.isFileExtension(pathRules)) {
			throw new BadParams("if -rules param is defined, its file must be *.rules extension.");
		}
		
		m_pathRules = Paths.get(pathRules).toAbsolutePath();
	}

	protected void manageProjectMatrix(ListIterator<String> iterator, String param) {
		if(!iterator.hasNext())
			throw new BadParams(param + " can't be the last parameter, expecting a project path to obtain its matrix from.");
		
		String projectPath = iterator.next();
		// Only one project matrix is accepted. It can only be set here, so a non-null value means
		// -p was already given.
		if(m_mtxRealSrcToProjectData != null) {
			throw new BadParams(param + " "+ projectPath + " unexpected : Already have a project matrix.");
		}
		
		Path path = Paths.get(projectPath);
		if(!path.toFile().exists() ) {
			throw new BadParams(param + " no project readable at " + projectPath);
		}
		
		RvProject p = RvProjectManager.readProject(path);
		m_mtxRealSrcToProjectData = p.getMatCommonToData(true);
	}

	protected void manageLogs(ListIterator<String> iterator, String param) {
		if (!iterator.hasNext())
			throw new BadParams(param + " can't be the last parameter, expecting a log path next");
	
		String logsPath = iterator.next();
		Path logPath = Paths.get(logsPath).toAbsolutePath();
		if(logPath != null)
			m_logpath = logPath;
	}

	protected Path manageDestination(ListIterator<String> iterator, String param) {
		if (!iterator.hasNext())
			throw new BadParams(param + " can't be the last parameter, expecting a destination path next");

		String destPath = iterator.next();
		return Paths.get(destPath).toAbsolutePath();
	}

	public static String helpMessage() {
		StringBuilder sb = new StringBuilder("\nUsage : - MySurvey_FileConverter.exe -s fileOrFolderToConvert [-vsz]");
		sb.append(" [-d destFileOrFolder] [-l logPath] [-r main.rules] [-t X Y Z]").append("\n\n");
		
		sb.append("-d (or -dst|-destination) is followed by the path to create the converted msz or vsz file in.").append("\n");
			sb.append("     (if src is a folder, dest MUST be a folder. if omitted, dest is the source folder or the source file's parent").append("\n");
		sb.append("-h (or -help) This message.").append("\n");
		sb.append("-l (or -logs) is followed by the path to store the log files in.").append("\n");
		sb.append("-nfl (or -no-file-logs) disables the creation of [...]_conversion.log files next to the msz").append("\n");
		sb.append("-p (or -project|-m|-matrix) is followed by the path to a project to obtain its transformation matrix.").append("\n");
		sb.append("-q (or -quiet) disables the prompt 'press a key to close the window'").append("\n");
		sb.append("-r (or -rules) is followed by the path to a *.rules file to evaluate during import.").append("\n");
			sb.append("     Default is: ").append(getDefaultRulesFile()).append("\n");
		sb.append("-t (or -translate) is followed by three xyz coordinates, in meters").append("\n");
		sb.append("-s (or -source|-src) is followed by a (RVM, STEP, FBX, IFC or OBJ) file to convert into msz, or a folder to search for RVMs, STEPs, FBXs, IFCs, OBJs or MSZs").append("\n");
		sb.append("-v (or -version) define the file format version. Accepts only the following values : ").append(VALID_FILE_VERSIONS).append("\n");
		sb.append("-visu define to check VirtualSurvey license").append("\n");
		sb.append("-vsz To convert into VSZ file rather than MSZ.").append("\n");
		return sb.toString();
		}

	private boolean hasSource() {
		if(m_source != null && m_source.toFile().exists())
			return true;
		return false;
	}

	private boolean isSourceFolder() {
		if(hasSource() && m_source.toFile().isDirectory()) {
			return true;
		}
		return false;
	}
	private boolean isSourceFile() {
		if(hasSource() && m_source.toFile().isFile()) {
			return true;
		}
		return false;
	}

	public Path source() {
		return m_source;
	}

	@NotNull
	public Path destination() {

		// An explicit destination always wins over the derived defaults below.
		if(m_destination != null)
			return m_destination;
		
		if(this.isSourceFolder()) {
			// always saving to output folder, so no need to guess
			return m_source;
		} else if(this.isSourceFile()) {
			// A file source gets a sibling output. C:\data\pipe.rvm gives C:\data\pipe.msz, or
			// pipe.vsz with -vsz.
			return computeDestFile(m_source, m_source.getParent());
		} else
			throw new BadParams(RvUtil.sprintf("Couldn't auto-determine a destination for the given source : %s. Does it actually exist?", m_source));
	}

	/**@param srcFile source path must be a File
	 * @param destFolder the folder the destination should be created in (filename based on source, extension .vsz if the -vsz option
	 *  was given, .msz otherwise)
	 * @return a destination path which shares the name of srcFile (replace extension by .msz or .vsz) and is in destFolder*/
	public Path computeDestFile(Path srcFile, Path destFolder) {
		IRvFileExt.RvFileExt extension = this.m_bVSZ ? RvUtilFormat.EXT_VSZ : GroupFileFormat.MSZ.getExtensionMain();
		
		String ext = extension.getDotExt();
		return createDestPath(srcFile, destFolder, ext);
	}

	public static Path computeLogFile(Path destFile) {
		String ext = "_conversion.log";
		return createDestPath(destFile, destFile.getParent(), ext);
	}

	private static Path createDestPath(Path srcFile, Path destFolder, String ext) {
		// getBaseName drops only the last extension. "pipe.v2.rvm" gives "pipe.v2".
		String base = FilenameUtils.getBaseName(srcFile.toString());
		return destFolder.resolve(base+ext);
	}

	// ====
	
	/** thrown when the command line parameters are invalid */
	public static class BadParams extends RuntimeException {
		public BadParams(String string) { super(string); }
	}
	
	public class FileCreationException extends Exception {
		public FileCreationException(File destination) {
			super("Couldn't create file : " + destination.toString());
		}
	}
	
	public class NoLicenceException extends Exception {
		public NoLicenceException() {
			super("No MySurvey license allows running this software.");
		}
	}
	
	public static void main(String[] args) throws FileCreationException {
		
		RvDebug.setCLIRunning(true, CLI_VERSION);
		Rvlog.logger.info("MySurvey_FileConverter v" + CLI_VERSION + " - ©Example Software");
		
		Translation.init();

		// The interactive prompt is used only when there are no arguments and the program runs in
		// a development environment.
		if(RvUtil.isNullOrEmpty(args) && RvDebug.isDevelopmentEnvironment()) {
			// scanner input : reading input
			args = readDebugInput(args);
		}
		
		CLIConverter cliConverter = new CLIConverter();
		Result results = null;
		
		try {
			cliConverter.parse(args);
			
			// After -h, parse returns null, but the licence is still checked before the dry-run
			// convert.
			if(isEnableByLicense(cliConverter))
				results = cliConverter.convert();
			else
				Rvlog.logger.error("error : the current licence does not allow the converter to be used.");
			
		} catch(BadParams e) {
			Rvlog.logger.error("error: {}", e.getMessage());
			Rvlog.logger.info(CLIConverter::helpMessage);
			System.exit(1);
				
		} catch(Exception e) {
			// Both error branches exit at once with code 1, without the wait-for-enter prompt even
			// when -q is absent.
			Rvlog.logger.error("error: {}", e.getMessage());
			System.exit(1);
		}
		
		Rvlog.logger.info("=====================================================================\n"
				+ "End result : {}", results);
		Rvlog.logger.info(()-> cliConverter.getNotif().createMessageReport());
		
		// Exit code 0 needs a result with no failures. A refused licence leaves results null,
		// which gives exit 1 after the prompt.
		if (results != null && results.ok())
			System.exit(0);
		else {
			if (!cliConverter.isQuietMode())
				RvUtilCommandLine.waitForInput(System.in, "Press 'enter' to exit and close this window.");
			System.exit(1);
		}
	}
	
	/**@param args to insert where args are supposed to be, so it can be done several times 
	 * @return filled with user prompt values*/
	private static String[] readDebugInput(String[] args) { 
		try {
			System.out.println("debug mode : what file/folder ?");
			String input = RvUtilCommandLine.waitForInputString(System.in);
			Path in = RvUtilFile.getPath(input);
			System.out.println("debug mode : to where ? (enter = in-place)");
			String output = RvUtilCommandLine.waitForInputString(System.in);
			Path out = RvUtil.isNullOrEmpty(output) ? in : RvUtilFile.getPath(output);
			
			if(RvUtilFile.isExistingDirectory(out)) {
				// debug is destination an existing folder ?
				if(RvUtilFile.isExistingDirectory(in)) {
					System.out.println("debug : sorry can't convert directory to file");
					// An empty array reaches parse as no arguments, so destination() then throws
					// BadParams.
					return new String[0];
				} else
					output = out.resolve(RvUtilFormat.EXT_MSZ.ensureAppend(input, true)).toString();
			} else { // no existing directory, can't convert a whole directory in this case
				// debug : src is a file ?
				if(RvUtilFile.isExistingDirectory(in)) {
					System.out.println("debug : sorry can't convert directory to file");
					return new String[0];
				} else
					output = out.getParent().resolve(RvUtilFormat.EXT_MSZ.ensureAppend(input, true)).toString();
			}
			
			args = new String[] {input, output};
			System.out.println("debug mode, will use " + String.join(", ", args));
			
		} catch (IOException e) {
			Rvlog.logger.error("failed to get debug input");
		}
		
		return args;
	}
	
	private static boolean isEnableByLicense(CLIConverter cliConverter) {

		if(cliConverter.useVisuLicence()) {
			Rvlog.logger.info("Check Virtual Survey license to enable CLI Converter");
			return MySurveyLicenceUtility.featureAllowedbyLicense(Feature.ALL_FORMATS_IO, ProductData.VIRTUAL_SURVEY);
		}
		
		return MySurveyLicenceUtility.featureAllowedbyLicense(MySurveyConfiguration.getcurrent(), Feature.ALL_FORMATS_IO);
		
	} 
	
	// ========== results / statistics ======

	private static final Result ONE_SUCCESS = new Result(1,0);
	private static final Result ONE_FAIL = new Result(0,1);
	private static final Result EMPTY = new Result();
	
	public static class Result {
		private int iSuccesses;
		private int iFailures;

		public Result() {
			this(0, 0);
		}
		
		public Result(int ok, int ko) {
			iSuccesses = ok;
			iFailures = ko;
		}
		
		public void addOK() {
			addOK(1);
		}
		public void addOK(int i) {
			iSuccesses += i;
		}
		public void addKO() {
			addKO(1);
		}
		public void addKO(int i) {
			iFailures += i;
		}
		public boolean ok() {
			// all have to be successes. empty results count as "successes".
			if(getKOs() == 0) {
				return true;
			} else {
				return false;
			}
		}
		public int getKOs() {
			return iFailures;
		}
		public int total() {
			return iFailures + iSuccesses;
		}
		@Override
		public String toString() {
			return RvUtil.sprintf("converted %d files out of %d (%d errors)", iSuccesses, total(), iFailures);
		}
	}
	
	// =============== CLI specific options ========================

	public void addItemWatcher(Consumer<RvDEItem> watcher) {
		// A null watcher resets to a no-op, so the importer never receives null.
		hasItemWatcher = watcher != null;
		if(hasItemWatcher)
			m_itemWatcher = watcher;
		else
			m_itemWatcher = RvUtil.noop();
	}
	public static void exitWaitingForKey() {
		RvUtilCommandLine.waitForInput(System.in, "Press 'enter' to exit and close this window.");
		System.exit(1);
	}
	
	private boolean isSourceFile(Path path) {
		File file = path.toFile();
		// Only regular files of a format GroupFileFormat can import are kept. Folders and other
		// files are skipped.
		if(file.isFile() && GroupFileFormat.canImport(file)){
			return true;
		} else {
			return false;
		}				
	}

	public Path[] searchSources() {
		// Depth 1 still yields m_source itself, but the isFile check drops it.
		try (Stream<Path> s = Files.walk(m_source, 1 /*try not to walk in folders: 1st level only*/) ) {
			return s.filter(this::isSourceFile)
					.map(m_source::relativize)
				    .toArray(Path[]::new);
		} catch (IOException e) {
			Rvlog.logger.error(RvUtil.sprintf("could not find files to convert in %s", m_source));
			Rvlog.logger.error(Rvlog.toString(e));
			// An unreadable folder yields no sources. convertFolder then returns an empty result,
			// which counts as ok.
			return new Path[0];
		}
	}
	
}
