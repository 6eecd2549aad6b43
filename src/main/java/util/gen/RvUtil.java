package util.gen;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.w3c.dom.NodeList;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import properties.RvConstraints;
import resource.Resource;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points;
import tuples.Tuple3;
import util.HyperPath;
import util.RvTranslation;
import util.images.IRvFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

/**
 * General helpers: null/empty checks, equality, formatting, parsing, collections, bits and streams.
 */
public final class RvUtil {

	/** A runnable that does nothing, used where an action is required but none is wanted */
	public static final Runnable DO_NOTHING = () -> {
	};

	/** The outcome of an operation that may also be skipped */
	public enum Result {
		SUCCESS, FAIL, SKIP
	}

	/** A consumer that may throw an IOException */
	@FunctionalInterface
	public interface IOConsumer<T> {
		void accept(T t) throws IOException;
	}

	/** The operating system the program runs on, and its user folders */
	public static final class OperatingSystem {

		private static final String s_osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

		private OperatingSystem() {
		}

		public static boolean isWindows() {
			return s_osName.startsWith("windows");
		}

		public static boolean isLinux() {
			return s_osName.contains("linux");
		}

		/** @return the user's desktop folder */
		public static String userDesktopPath() {
			return Paths.get(System.getProperty("user.home"), "Desktop").toString();
		}

		/** @return the folder for the user's local (non roaming) application data */
		public static String localAppDataPath() {
			String path = isWindows() ? System.getenv("LOCALAPPDATA") : System.getenv("XDG_DATA_HOME");
			return isNullOrEmpty(path) ? Paths.get(System.getProperty("user.home"), ".local", "share").toString() : path;
		}

		/** @return the folder for the user's (roaming) application settings */
		public static String appDataPath() {
			String path = isWindows() ? System.getenv("APPDATA") : System.getenv("XDG_CONFIG_HOME");
			return isNullOrEmpty(path) ? Paths.get(System.getProperty("user.home"), ".config").toString() : path;
		}
	}

	private RvUtil() {
	}

	// ----- null / empty

	public static boolean isNullOrEmpty(@Nullable CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotBlank(@Nullable String s) {
		return s != null && !s.isBlank();
	}

	public static boolean isNullOrEmpty(@Nullable Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNullOrEmpty(@Nullable Iterable<?> c) {
		return c == null || !c.iterator().hasNext();
	}

	public static boolean isNullOrEmpty(@Nullable Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNullOrEmpty(@Nullable Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isNullOrEmpty(@Nullable float[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isNullOrEmpty(@Nullable Path p) {
		return p == null || p.toString().isEmpty();
	}

	public static boolean isNullOrEmpty(@Nullable File f) {
		return f == null || f.getPath().isEmpty();
	}

	public static boolean isNullOrEmpty(@Nullable URI uri) {
		return uri == null || uri.toString().isEmpty();
	}

	public static boolean isNullOrEmpty(@Nullable HyperPath p) {
		return p == null || p.isEmpty();
	}

	public static boolean isNullOrEmpty(@Nullable IRvFileExt ext) {
		return ext == null || ext.isEmpty();
	}

	public static boolean isNullOrEmpty(@Nullable RvConstraints constraints) {
		return constraints == null || constraints.isEmpty();
	}

	/** @return true for a null date or the epoch */
	public static boolean isNullOrEmpty(@Nullable Date date) {
		return date == null || date.getTime() == 0;
	}

	public static boolean isNullOrEmpty(@Nullable NodeList nodes) {
		return nodes == null || nodes.getLength() == 0;
	}

	/** @return true for a null tuple or (0,0,0) */
	public static boolean isNullOrEmpty(@Nullable Tuple3d t) {
		return t == null || (t.x == 0 && t.y == 0 && t.z == 0);
	}

	public static <G> boolean isNullOrEmpty(@Nullable Resource<G> res) {
		return res == null;
	}

	public static boolean isNullOrEmpty(@Nullable RvTranslation tr) {
		return tr == null || tr.isEmpty();
	}

	/** @param bCheckString also true when the translation gives no string */
	public static boolean isNullOrEmpty(@Nullable RvTranslation tr, boolean bCheckString) {
		return isNullOrEmpty(tr) || (bCheckString && !tr.hasString());
	}

	/** @return true when the tuple is null or holds a NaN or infinite coordinate */
	public static boolean isSomethingWrongWith(@Nullable Tuple3d t) {
		return t == null || !Double.isFinite(t.x) || !Double.isFinite(t.y) || !Double.isFinite(t.z);
	}

	public static boolean isSomethingWrongWith(@Nullable Tuple3f t) {
		return t == null || !Float.isFinite(t.x) || !Float.isFinite(t.y) || !Float.isFinite(t.z);
	}

	public static <T> T defaultIfNull(@Nullable T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	/** @return mapper applied to value, or defaultValue when value is null */
	public static <T, R> R defaultIfNull(@Nullable T value, @NotNull Function<? super T, ? extends R> mapper, R defaultValue) {
		return value != null ? mapper.apply(value) : defaultValue;
	}

	public static String getSecureString(@Nullable String s) {
		return s != null ? s : "";
	}

	public static boolean unBox(@Nullable Boolean b) {
		return b != null && b;
	}

	public static <T> T unBox(@Nullable WeakReference<T> ref) {
		return ref != null ? ref.get() : null;
	}

	// ----- equality

	/** null-safe equality */
	public static boolean equalityCheck(@Nullable Object a, @Nullable Object b) {
		return Objects.equals(a, b);
	}

	public static boolean stringEqual(@Nullable String a, @Nullable String b) {
		return stringEqual(a, b, true);
	}

	public static boolean stringEqual(@Nullable String a, @Nullable String b, boolean bCaseSensitive) {
		if (a == null || b == null) {
			return a == b;
		}
		return bCaseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	public static boolean epsilonEquals(double a, double b, double epsilon) {
		return Math.abs(a - b) <= epsilon;
	}

	// ----- numbers

	public static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	public static double round(double value, int nbDecimals) {
		double scale = Math.pow(10, nbDecimals);
		return Math.round(value * scale) / scale;
	}

	public static float roundMilli(float value) {
		return Math.round(value * 1000f) / 1000f;
	}

	/** Parses a double, a comma standing for the decimal point */
	public static double parseDouble(@NotNull String s) {
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	public static boolean fitsInto32(long value) {
		return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
	}

	/** @return the number of bytes (1 to 4) needed to hold the positive value */
	public static int howManyBytesToFitInt(int value) {
		if ((value & 0xFFFFFF00) == 0) return 1;
		if ((value & 0xFFFF0000) == 0) return 2;
		if ((value & 0xFF000000) == 0) return 3;
		return 4;
	}

	/** @return the smallest integer, from iMin on, that the set does not hold */
	public static int getFirstUniqueInt(@NotNull Set<Integer> used, int iMin) {
		int i = iMin;
		while (used.contains(i)) {
			i++;
		}
		return i;
	}

	// ----- bits

	public static boolean getBit(byte b, byte index) {
		return ((b >> index) & 1) != 0;
	}

	public static byte setBit8(byte b, int index, boolean bSet) {
		return (byte) (bSet ? (b | (1 << index)) : (b & ~(1 << index)));
	}

	public static int setBit32ByMask(int value, int mask, boolean bSet) {
		return bSet ? (value | mask) : (value & ~mask);
	}

	/** @return field with its bit of the given index set or cleared */
	public static long setField(byte index, boolean bSet, long field) {
		return bSet ? (field | (1L << index)) : (field & ~(1L << index));
	}

	/** @return true when the two fields share a set bit */
	public static boolean isAnyFieldTrue(long fieldA, long fieldB) {
		return (fieldA & fieldB) != 0;
	}

	public static byte[] floatArrayToByteArray(@NotNull float[] values) {
		ByteBuffer buff = ByteBuffer.allocate(values.length * Float.BYTES);
		buff.asFloatBuffer().put(values);
		return buff.array();
	}

	// ----- strings

	/** Replaces each {i} of the pattern by the text of the i-th argument */
	public static String fmt(@NotNull String pattern, Object... args) {
		String res = pattern;
		for (int i = 0; i < args.length; i++) {
			res = res.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return res;
	}

	/** String.format */
	public static String sprintf(@NotNull String format, Object... args) {
		return String.format(format, args);
	}

	public static String concat(String... parts) {
		return String.join("", parts);
	}

	public static String join(String separator, Object... items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** @return the text on one line, cut or padded with blanks to the given width */
	public static String cleanAndFormat(@Nullable String s, int width) {
		String clean = s == null ? "" : s.replaceAll("[\\r\\n\\t]", " ");
		if (clean.length() > width) {
			return clean.substring(0, width);
		}
		return String.format("%-" + width + "s", clean);
	}

	public static String withoutAccent(@Nullable String s) {
		if (s == null) return null;
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** Quotes the text for a CSV cell when it holds a separator, a quote or a line break */
	public static String safeStringForCSV(@Nullable String s) {
		if (s == null) return "";
		if (s.contains(";") || s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}

	public static String addPathSeparator(@NotNull String path) {
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static String colorToHEX(@NotNull Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/** @return the value rounded to nbDecimals, without trailing zeros */
	public static String fastDoubleToString(double value, int nbDecimals) {
		StringBuilder sb = new StringBuilder();
		fastDoubleInStringBuilder(value, nbDecimals, sb, false);
		return sb.toString();
	}

	/**
	 * Appends the value rounded to nbDecimals, without trailing zeros.
	 * @param bForceDecimalIfZero a value without fraction is written with ".0"
	 */
	public static void fastDoubleInStringBuilder(double value, int nbDecimals, @NotNull StringBuilder sb, boolean bForceDecimalIfZero) {
		if (!Double.isFinite(value)) {
			sb.append(value);
			return;
		}
		String s = java.math.BigDecimal.valueOf(round(value, nbDecimals)).setScale(nbDecimals, java.math.RoundingMode.HALF_UP)
				.stripTrailingZeros().toPlainString();
		if (s.equals("-0")) s = "0";
		sb.append(s);
		if (bForceDecimalIfZero && s.indexOf('.') < 0) {
			sb.append(".0");
		}
	}

	public static String readableByteSize(long size) {
		if (size < 1024) return size + " B";
		String[] units = { "KB", "MB", "GB", "TB", "PB", "EB" };
		double value = size;
		int i = -1;
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return String.format("%.1f %s", value, units[i]);
	}

	/** @return the distance (in meters) in the current length unit, with its unit */
	public static String getStringDistance(double meters) {
		return getStringDistance(meters, Measurable.LENGTH_GENERIC.getNumDecimals());
	}

	public static String getStringDistance(double meters, int nbDecimals) {
		return getStringDistance(meters, nbDecimals, UnitOfLength.current());
	}

	/** @param metricSystem 0 for meters, else the current length unit */
	public static String getStringDistance(double meters, int nbDecimals, int metricSystem) {
		return getStringDistance(meters, nbDecimals, metricSystem == 0 ? UnitOfLength.METRE : UnitOfLength.current());
	}

	public static String getStringDistance(double meters, int nbDecimals, @NotNull UnitOfLength unit) {
		return unit.prettyPrint(UnitOfLength.METRE.convertTo(meters, unit), nbDecimals);
	}

	/** @return the distance (in meters) in the current length unit, without the unit */
	public static String getStringDistanceNumberOnly(double meters) {
		UnitOfLength unit = UnitOfLength.current();
		return unit.prettyPrintNumberOnly(UnitOfLength.METRE.convertTo(meters, unit), Measurable.LENGTH_GENERIC.getNumDecimals());
	}

	/** @return the angle (in radians) in the current angle unit, with its unit */
	public static String getStringAngle(double radians) {
		IRvUnit unit = Measurable.ANGLE_GENERIC.getCurrent();
		return unit.prettyPrint(UnitOfAngle.RADIAN.convertTo(radians, unit), Measurable.ANGLE_GENERIC.getNumDecimals());
	}

	public static String getStringCoordinatesNoUnit(double x, double y, double z, @NotNull String separator) {
		int nbDecimals = Measurable.LENGTH_GENERIC.getNumDecimals();
		return fastDoubleToString(x, nbDecimals) + separator + fastDoubleToString(y, nbDecimals) + separator + fastDoubleToString(z, nbDecimals);
	}

	public static String getStringCoordinatesNoUnit(@NotNull Tuple3d t, @NotNull String separator) {
		return getStringCoordinatesNoUnit(t.x, t.y, t.z, separator);
	}

	public static String getStringCoordinatesNoUnit(@NotNull Tuple3f t, @NotNull String separator) {
		return getStringCoordinatesNoUnit(t.x, t.y, t.z, separator);
	}

	/** @return "(x, y, z)" rounded to nbDecimals */
	public static String getVectorDescription(@NotNull Tuple3d v, int nbDecimals) {
		return "(" + fastDoubleToString(v.x, nbDecimals) + ", " + fastDoubleToString(v.y, nbDecimals) + ", "
				+ fastDoubleToString(v.z, nbDecimals) + ")";
	}

	public static String getComputerName() {
		String name = System.getenv(OperatingSystem.isWindows() ? "COMPUTERNAME" : "HOSTNAME");
		if (!isNullOrEmpty(name)) return name;
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "";
		}
	}

	// ----- enums and casts

	/** @return the constant of that name, null when there is none */
	public static <E extends Enum<E>> E valueOf(@NotNull Class<E> cls, @Nullable String name) {
		return valueOf(cls, name, null, false);
	}

	public static <E extends Enum<E>> E valueOf(@NotNull Class<E> cls, @Nullable String name, @Nullable E defaultValue) {
		return valueOf(cls, name, defaultValue, false);
	}

	/** @return the constant of that name, defaultValue when there is none */
	public static <E extends Enum<E>> E valueOf(@NotNull Class<E> cls, @Nullable String name, @Nullable E defaultValue, boolean bIgnoreCase) {
		if (name == null) return defaultValue;
		String trimmed = name.trim();
		for (E e : cls.getEnumConstants()) {
			if (bIgnoreCase ? e.name().equalsIgnoreCase(trimmed) : e.name().equals(trimmed)) {
				return e;
			}
		}
		return defaultValue;
	}

	public static <T> T safeCastOrNull(@Nullable Object o, @NotNull Class<T> cls) {
		return cls.isInstance(o) ? cls.cast(o) : null;
	}

	/** @param bLogMismatch logs a value that is not null and not of the class */
	public static <T> T safeCastOrNull(@Nullable Object o, @NotNull Class<T> cls, boolean bLogMismatch) {
		if (bLogMismatch && o != null && !cls.isInstance(o)) {
			Rvlog.logger.warn("Expected a " + cls.getSimpleName() + ", got a " + o.getClass().getSimpleName() + ": " + o);
		}
		return safeCastOrNull(o, cls);
	}

	/** @return the list, typed as the list type that the caller expects (List, ArrayList...) of T */
	@SuppressWarnings("unchecked")
	public static <T, L extends List<T>> L uncheckedCastList(@Nullable List<?> list, Class<T> cls) {
		return (L) list;
	}

	/** A supplier whose call may fail with an IOException */
	@FunctionalInterface
	public interface IOThrowingSupplier<T> {
		T call() throws IOException;
	}

	// ----- collections

	/**
	 * @return a new modifiable list of the items; its element type may be the parameterized form of a raw type of
	 *         the items (such as Function for Function&lt;String, String&gt;)
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T, R extends T> List<R> listOf(T... items) {
		return (List<R>) new ArrayList<>(Arrays.asList(items));
	}

	public static <T> List<T> listCloneOf(@NotNull T[] items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	public static <T> List<T> toList(@NotNull ListModel<T> model) {
		List<T> list = new ArrayList<>(model.getSize());
		for (int i = 0; i < model.getSize(); i++) {
			list.add(model.getElementAt(i));
		}
		return list;
	}

	/** @return the first element, null for an empty or null collection */
	public static <T> T getFirst(@Nullable Collection<T> c) {
		if (isNullOrEmpty(c)) return null;
		return c.iterator().next();
	}

	public static <T> int indexOf(@Nullable T[] array, @Nullable T item) {
		if (array == null) return -1;
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], item)) return i;
		}
		return -1;
	}

	/** @return array[index], defaultValue when the index is null or out of the array */
	public static <T> T safeIndex(@Nullable T[] array, @Nullable Integer index, T defaultValue) {
		if (array == null || index == null || index < 0 || index >= array.length) return defaultValue;
		return array[index];
	}

	/**
	 * @param bRemoveNulls leaves out the null results
	 * @return a new (modifiable) list of the mapped items
	 */
	public static <T, R> List<R> mapAll(@NotNull Collection<T> items, @NotNull Function<? super T, ? extends R> mapper, boolean bRemoveNulls) {
		List<R> res = new ArrayList<>(items.size());
		for (T item : items) {
			R r = mapper.apply(item);
			if (r != null || !bRemoveNulls) {
				res.add(r);
			}
		}
		return res;
	}

	/** @return a future that completes, once all of them did, with true when all of them gave true */
	public static CompletableFuture<Boolean> reduce(@NotNull List<CompletableFuture<Boolean>> futures) {
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
				.thenApply(v -> futures.stream().allMatch(f -> Boolean.TRUE.equals(f.join())));
	}

	// ----- functions

	/** @return a consumer that does nothing */
	public static <T> Consumer<T> noop() {
		return t -> {
		};
	}

	/** @return a consumer that rethrows the IOException of the given one as an UncheckedIOException */
	public static <T> Consumer<T> wrap(@NotNull IOConsumer<T> consumer) {
		return t -> {
			try {
				consumer.accept(t);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

	// ----- points

	/**
	 * @return a parser that writes the coordinates of a point (tuple, Tuple3, double[] or float[],
	 * spatial indexing record) into its double[3] and answers false for anything else; null when
	 * there is nothing to parse
	 */
	public static BiPredicate<Object, double[]> getPointParser(@Nullable Iterable<?> points) {
		return points == null ? null : RvUtil::parsePoint;
	}

	public static BiPredicate<Object, double[]> getPointParser(@Nullable Object[] points) {
		return points == null ? null : RvUtil::parsePoint;
	}

	private static boolean parsePoint(Object o, double[] P) {
		if (o instanceof Tuple3d t) {
			P[0] = t.x; P[1] = t.y; P[2] = t.z;
		} else if (o instanceof Tuple3f t) {
			P[0] = t.x; P[1] = t.y; P[2] = t.z;
		} else if (o instanceof Tuple3 t) {
			P[0] = t.xd(); P[1] = t.yd(); P[2] = t.zd();
		} else if (o instanceof Tuple2d t) {
			P[0] = t.x; P[1] = t.y; P[2] = 0;
		} else if (o instanceof Tuple2f t) {
			P[0] = t.x; P[1] = t.y; P[2] = 0;
		} else if (o instanceof double[] d && d.length >= 3) {
			P[0] = d[0]; P[1] = d[1]; P[2] = d[2];
		} else if (o instanceof float[] f && f.length >= 3) {
			P[0] = f[0]; P[1] = f[1]; P[2] = f[2];
		} else if (o instanceof IRvSpatialIndexingRecord rec) {
			P[0] = rec.getX(); P[1] = rec.getY(); P[2] = rec.getZ();
		} else {
			return false;
		}
		return true;
	}

	/** @return the value as a tuple: a tuple is kept, a float tuple or an array gives a new point; null otherwise */
	public static Tuple3d getTuple3d(@Nullable Object o) {
		if (o instanceof Tuple3d t) return t;
		if (o instanceof Tuple3f t) return new Points.Point3d(t);
		double[] P = new double[3];
		return o != null && parsePoint(o, P) ? new Points.Point3d(P) : null;
	}

	/** @return the value as a float point (a copy), null when it is no point */
	public static Points.Point3f getPoint3f(@Nullable Object o) {
		double[] P = new double[3];
		return o != null && parsePoint(o, P) ? new Points.Point3f((float) P[0], (float) P[1], (float) P[2]) : null;
	}

	/** Removes from the collection, in place, the elements that don't pass the predicate; a null collection (a provider's "no menu") stays null */
	public static <T> void filter(@Nullable Collection<T> collection, @NotNull Predicate<? super T> predicate) {
		if (collection != null)
			collection.removeIf(e -> !predicate.test(e));
	}

	/** @return the mask of the bits of the given constants */
	public static int getMask(@NotNull view.gen.IRvMaskEnum[] values) {
		int mask = 0;
		for (view.gen.IRvMaskEnum v : values) {
			mask = v.set(mask);
		}
		return mask;
	}

	/** @return a new list model holding the elements of the list */
	public static <T> DefaultListModel<T> toDefaultListModel(@Nullable List<T> list) {
		DefaultListModel<T> model = new DefaultListModel<>();
		if (list != null) model.addAll(list);
		return model;
	}

	/**
	 * Starts an external program of the application's folder (the working directory) with the given arguments,
	 * without waiting for it; a failure is logged.
	 */
	public static void launchExternalApp(@NotNull String exeName, String... args) {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(exeName).toAbsolutePath().toString());
		command.addAll(Arrays.asList(args));
		try {
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			Rvlog.logger.error("Unable to launch " + command + ": " + e.getMessage());
		}
	}

	// ----- files and streams

	/** deletes the file, or the folder with all it holds */
	public static boolean delete(@Nullable File f) throws IOException {
		if (f == null || !f.exists()) return false;
		org.apache.commons.io.FileUtils.forceDelete(f);
		return true;
	}

	/**
	 * Deletes the files of the folder whose name starts with the prefix.
	 * @param bRecursive goes down the sub-folders too
	 */
	public static void deletePrefixedFiles(@Nullable Path folder, @NotNull String prefix, boolean bRecursive) {
		if (folder == null || !Files.isDirectory(folder)) return;
		try (Stream<Path> paths = bRecursive ? Files.walk(folder) : Files.list(folder)) {
			paths.filter(Files::isRegularFile).filter(p -> p.getFileName().toString().startsWith(prefix)).forEach(p -> {
				try {
					Files.delete(p);
				} catch (IOException e) {
					Rvlog.logger.error("Could not delete " + p + " : " + e.getMessage());
				}
			});
		} catch (IOException e) {
			Rvlog.logger.error("Could not list " + folder + " : " + e.getMessage());
		}
	}

	public static CountingDataInputStream funnelToInputStream(@NotNull InputStream in) {
		return in instanceof CountingDataInputStream c ? c : new CountingDataInputStream(new BufferedInputStream(in));
	}

	public static CountingDataInputStream funnelToInputStream(@NotNull File file) throws FileNotFoundException {
		return funnelToInputStream(new FileInputStream(file));
	}

	public static CountingDataInputStream funnelToInputStream(@NotNull byte[] bytes) {
		return new CountingDataInputStream(new ByteArrayInputStream(bytes));
	}

	/** reads the buffer from its position */
	public static CountingDataInputStream funnelToInputStream(@NotNull ByteBuffer buff) {
		return new CountingDataInputStream(new InputStream() {
			@Override
			public int read() {
				return buff.hasRemaining() ? buff.get() & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (len == 0) return 0;
				if (!buff.hasRemaining()) return -1;
				int n = Math.min(len, buff.remaining());
				buff.get(b, off, n);
				return n;
			}
		});
	}

	public static CountingDataOutputStream funnelToOutputStream(@NotNull OutputStream out) {
		return out instanceof CountingDataOutputStream c ? c : new CountingDataOutputStream(new BufferedOutputStream(out));
	}

	/** writes from the file's current position */
	public static CountingDataOutputStream funnelToOutputStream(@NotNull RandomAccessFile raf) {
		return funnelToOutputStream(Channels.newOutputStream(raf.getChannel()));
	}

	/** writes into the buffer from its position */
	public static CountingDataOutputStream funnelToOutputStream(@NotNull ByteBuffer buff) {
		return new CountingDataOutputStream(new OutputStream() {
			@Override
			public void write(int b) {
				buff.put((byte) b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				buff.put(b, off, len);
			}
		});
	}

	/** writes into the array from its start */
	public static CountingDataOutputStream funnelToOutputStream(@NotNull byte[] bytes) {
		return funnelToOutputStream(ByteBuffer.wrap(bytes));
	}
}
