package coloration;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import pov.RvLocator;

import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.io.RvUtilCommandLine;

/**
 * all parameters given from the command line executable.<br>
 */
public class RvColorationParams {
	// TODO write tests

	private static final String ROOT_PATH = "rootPath";
	private static final String IMAGES_PATH = "imagesPath";
	private static final String BACKUP_PATH = "backupPath";
	private static final String DESTINATION_PATH = "destinationPath";

	/**
	 * OK continues the run, ABORTED means the user declined, INVALID covers missing paths and read
	 * failures.
	 */
	enum State {
		ABORTED, INVALID, OK
	}
	/**
	 * Used only when no rotation was given and "ask" was not requested.
	 */
	static final double DEFAULT_ROTATION = -Math.PI / 2;

	/** rotation for all locators lacking one. NaN if none was given */
	double defaultRotation = Double.NaN;
	/** folder to recursively search for locator files. Must be given */
	Path rootPath = null;
	/** folder containing the locator images. Must be given */
	Path imagesPath = null;
	/** folder to save all input locators */
	Path backupPath = null;
	/** folder to save all modified locators to */
	Path destinationPath = null;
	/** must confirm before action */
	boolean doConfirm = true;
	/** work in parallel */
	public boolean parallel = false;
	/** should we ask for the rotation */
	boolean askRotation = false;

	/**
	 * Set by confirm once locators are listed; null before then.
	 */
	List<RvColorationJob> jobs;

	/**
	 * color ratio. TODO check limits
	 */
	public double ratio = .5;

	/**
	 * @return {@code true} if a default rotation is set, {@code false} if we always have to ask
	 */
	public boolean hasRotation() {
		// NaN marks "no rotation". It must be tested with isNaN, because NaN never equals itself.
		return !Double.isNaN(defaultRotation);
	}

	/** allow setting a path */
	public void setPath(final String name, final Path path, final PrintStream out) throws IllegalArgumentException {
		// Only the root and images folders must already exist; backup and destination may be new
		// folders, so they skip this check.
		final boolean exists = path.toFile().exists();

		out.println(MessageFormat.format("setting {0} to {1}. Assuming path.", name, path));
		Path prev;

		switch (name) {
		case ROOT_PATH:
			if (!exists) {
				throw new IllegalArgumentException("rootpPath given doesn't exist : " + path);
			}
			prev = rootPath;
			rootPath = path;
			break;
		case IMAGES_PATH:
			if (!exists) {
				throw new IllegalArgumentException("rootpPath given doesn't exist : " + path);
			}
			prev = imagesPath;
			imagesPath = path;
			break;
		case BACKUP_PATH:
			prev = backupPath;
			backupPath = path;
			break;
		case DESTINATION_PATH:
			prev = destinationPath;
			destinationPath = path;
			break;
		default:
			throw new IllegalArgumentException("unexpected argument : " + name);
		}
		// A second value for the same name throws, which aborts parsing. The new path has already
		// been stored by then, but parse discards the whole object.
		if (!RvUtil.isNullOrEmpty(prev)) {
			throw new IllegalArgumentException(
					"argument \"" + path + "\"for " + name + " would overwrite previous value : " + prev);
		}
	}

	/**
	 * parse an array of argument.<br>
     * -l, -lcs, -locators <dir> : folder to search for locator files<br>
     * -ratio : ratio of image to take<br>
     * -i, -ims, -images <dir> : folder to images<br>
     * -r, -rot, -rotation <angle|ask> : rotation of a locator if it has none and user doesn't provide one<br>
     * -backup <dir> : folder to save locators into<br>
     * -b, -bck <dir> : short version of previous <br>
     * -dst, -dest, -destination <dir> : output folder<br>
     * -d <dir> : short version of previous<br>
     * -y : answer yes to all questions<br>
     * -yestoall : <b>alias</b> = same as previous<br>
     * -noConfirm : <b>alias</b> = same as previous<br>
     * -quiet : <b>alias</b> = same as previous<br>
     * -p -parallel : work in parallel<br>
     * any other argument is used as one of the paths still missing<br>
	 * @param args command line arguments given at execution.
	 * @param out where to print messages
	 * @return a parameters object,
	 *         {@code null} if the arguments couldn't be parsed
	 */
	public static RvColorationParams parse(final String[] args, final PrintStream out) {
		final List<String> theArgs = RvUtil.listOf(args);
		String arg = "";
		final RvColorationParams params = new RvColorationParams();
		final List<String> neededPaths = new LinkedList<>(
				RvUtil.listOf(new String[] { ROOT_PATH, IMAGES_PATH, BACKUP_PATH, DESTINATION_PATH }));
		final List<String> nakedParams = new LinkedList<>();

		try {
			for (final Iterator<String> argIter = theArgs.iterator(); argIter.hasNext();) {
				arg = argIter.next();
				// Options match without regard to case, so "-noConfirm" reaches the "-noconfirm"
				// case.
				switch (arg.toLowerCase()) {
				case "-lcs":
				case "-locators":
				case "-l":
					// If an option is the last argument, next() throws NoSuchElementException.
					// This is caught below while arg still holds the option name.
					params.setPath(ROOT_PATH, Paths.get(argIter.next()), out);
					neededPaths.remove(ROOT_PATH);
					break;
				case "-ims":
				case "-images":
				case "-i":
					params.setPath(IMAGES_PATH, Paths.get(argIter.next()), out);
					neededPaths.remove(IMAGES_PATH);
					break;
				case "-rot":
				case "-rotation":
				case "-r":
					final String s = argIter.next();
					// Only a numeric rotation counts as already given. "ask" sets askRotation and
					// leaves defaultRotation at NaN.
					if (params.hasRotation()) {
						throw new IllegalArgumentException(
								"argument \"" + s + "\"for rotation would overwrite previous value : "
										+ params.defaultRotation);
					}
					out.println("setting rotation to " + s);
					if (s.equalsIgnoreCase("ask")) {
						params.askRotation = true;
					} else {
						params.defaultRotation = RvUtilParsing.string2Number(s).doubleValue();
					}
					break;
				case "-backup":
				case "-bck":
				case "-b":
					params.setPath(BACKUP_PATH, Paths.get(argIter.next()), out);
					neededPaths.remove(BACKUP_PATH);
					break;
				case "-ratio":
					final String ratioText = argIter.next();
					params.ratio = RvUtilParsing.string2Number(ratioText, params.ratio).doubleValue();
					break;
				case "-dst":
				case "-d":
				case "-dest":
				case "-destination":
					params.setPath(DESTINATION_PATH, Paths.get(argIter.next()), out);
					neededPaths.remove(DESTINATION_PATH);
					break;
				case "-y":
				case "-noconfirm":
				case "-yestoall":
				case "-quiet":
					params.doConfirm = false;
					break;
				case "-p":
				case "-parallel":
					params.parallel = true;
					break;
				default:
					// not an option, so we'll try to use it as a missing path
					nakedParams.add(arg);
				}
			}
			for (final String param : nakedParams) {
				if (RvUtil.isNullOrEmpty(neededPaths)) {
					throw new IllegalArgumentException(
							"argument " + param + " was given but we don't need any more paths.");
				}
				// Bare arguments fill the paths still missing in the fixed order root, images,
				// backup, destination. For example, "-i imgs a b" makes a the root path and b the
				// backup path.
				params.setPath(neededPaths.remove(0), Paths.get(param), out);
			}
			return params;
		} catch (final NoSuchElementException exc) {
			out.println("argument " + arg + " was provided without value.");
		} catch (final IllegalArgumentException exc) {
			out.println(exc.getMessage());
		}
		return null;
	}

	/**
	 * Ask for confirmation after checking everything<br>
	 * @param out where to print messages
	 * @param in where to get answers
	 * @return {@link State#OK} to go on, {@link State#ABORTED} if the user refused,
	 *         {@link State#INVALID} if the paths are missing or reading failed
	 */
	public RvColorationParams.State confirm(final PrintStream out, final InputStream in) {
		String string;
		boolean rootOK, imagesOK;

		out.println("Preparing to work on recolorization.");
		try {
			// ask for root path
			do {
				rootOK = checkPath(out, rootPath, "to find locators");
				if (!rootOK && doConfirm) {
					out.println("Please enter a path to find locators");
					// Quotes are stripped so that a path pasted with surrounding quotes still
					// resolves.
					string = RvUtilCommandLine.waitForInputString(in).replaceAll("\"", "");
					rootPath = Paths.get(string);
				}
			} while (!rootOK && doConfirm);

			// ask for images path
			do {
				imagesOK = checkPath(out, imagesPath, "to find color images");
				if (!imagesOK && doConfirm) {
					out.println("Please enter a path to find color images");
					string = RvUtilCommandLine.waitForInputString(in).replaceAll("\"", "");
					imagesPath = Paths.get(string);
				}
			} while (!imagesOK && doConfirm);

			if (!imagesOK || !rootOK) {
				return State.INVALID;
			}

			// These checks only print their status, and the result is ignored. Missing backup or
			// destination paths do not stop the run.
			checkPath(out, backupPath, "to backup locators");
			checkPath(out, destinationPath, "to save locators to");

			if (!hasRotation()) {
				out.println();
				out.print("No default rotation given.");
				if (!askRotation) {
					out.println(" Assuming -PI/2.");
					// The default is applied here rather than in parse, so parse output still
					// shows whether a rotation was given.
					defaultRotation = DEFAULT_ROTATION;
				} else {
					out.println(" Will ask for every job");
				}
				out.println();
			}

			// list all locators
			out.println("Listing locators.");
			final Map<Boolean, List<RvColorationJob>> allJobs = RvColorationJob.listFrom(this);
			// computeIfAbsent puts both lists into the map, so neither jobs nor errors is ever
			// null past this point.
			jobs = allJobs.computeIfAbsent(true, val -> new ArrayList<>());
			final List<RvColorationJob> errors = allJobs.computeIfAbsent(false, val -> new ArrayList<>());
			out.printf("found a total of %d locators.%n", jobs.size() + errors.size());
			if (RvUtil.isNullOrEmpty(errors)) {
				out.println("found an image for each one of them. No problems there.");
			} else {
				if (askRotation) {
					out.println(errors.size() + " of them aren't ready, we'll ask the user for them.");
					// When rotation is asked for each job, jobs lacking a ready state are kept,
					// because the user supplies the missing value later.
					jobs.addAll(errors);
				} else {
					out.println(errors.size() + " of them aren't ready, we'll skip them.");
					// print list of locators that aren't ready
					out.println(errors.parallelStream().map(RvColorationJob::getLocator)
												 .map(RvLocator::name)
												 .collect(Collectors.joining(", ", "Here is a list : ", "")));
				}
			}
		} catch (final IOException e1) {
			return State.INVALID;
		}
		out.println();
		try {
			// With -y the final question is skipped and OK is returned directly.
			if (doConfirm && !RvUtilCommandLine.askForConfirm("should we continue ?", true, out, in)) {
				return State.ABORTED;
			}
		} catch (final IOException e) {
			return State.INVALID;
		}
		return State.OK;
	}

	/**
	 * @param out where to print informations
	 * @param path the path to check out
	 * @param name descriptive name on what usage the path is designated for
	 * @return {@code true} if path isn't empty and exists
	 */
	private boolean checkPath(final PrintStream out, final Path path, final String name) {
		boolean rootOK;
		if (RvUtil.isNullOrEmpty(path)) {
			out.println("No path given " + name + ".");
			rootOK = false;
		} else if (!path.toFile().exists()) {
			out.println("Path given " + name + " doesn't exist : " + path);
			rootOK = false;
		} else {
			out.println("Path given " + name + " : " + path);
			rootOK = true;
		}
		return rootOK;
	}
}
