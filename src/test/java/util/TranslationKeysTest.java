package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import properties.IProperty;
import properties.TypeField;
import util.units.DimensionUniverse;
import util.units.IRvUnit;

/**
 * Every key that the code hands to RvTranslation, Translation or a menu item, written out or
 * completed at run time from the constants that complete it, or handed on as a translated text, has
 * its text in the shipped bundle, and no text is its key's code words. The report lists the keys
 * missing, by file and line, as ../shared/found/translation-keys-missing.txt does.
 */
class TranslationKeysTest {

	private static final Path MAIN = Path.of("src/main/java"), DATA = Path.of("src/main/resources/PROGRAMDATA");

	/** a key written out: its literal, then what follows it (")" alone: Translation reads it as it is) */
	private static final Pattern CALL = Pattern.compile(
			"(new\\s+(?:util\\.)?RvTranslation\\s*\\(|new\\s+(?:RvPopupMenu\\.)?RvMenuItem\\s*\\(|\\b(Rv)?Translation\\s*\\.\\s*getString\\s*\\()\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*([)+,.])"
			+ "(?:\\s*[\\w.()]+\\s*\\+\\s*\"([^\"]*)\")?");

	/** the fields of a property panel (PM_Helper.createFields): the key prefix, then the properties that complete it */
	private static final Pattern FIELDS = Pattern.compile(
			"PM_Helper\\s*\\.\\s*createFields\\s*\\(\\s*\"([^\"]*)\"\\s*,\\s*\\w+((?:\\s*,\\s*[\\w.]+)+)\\s*\\)");

	/** a key that a variable holds and a value completes, then whether its tooltip is asked for */
	private static final Pattern HELD = Pattern.compile(
			"(?:getString|new\\s+RvTranslation)\\s*\\(\\s*(\\w+)\\s*\\+\\s*\\w+\\s*\\)(\\s*\\.\\s*getTooltip)?");

	/** a section of a panel, which shows its caption's tooltip: the caption written, or the variable or method that gives it */
	private static final Pattern SECTION = Pattern.compile(
			"new\\s+PM_FieldSection\\s*\\(\\s*(?:new\\s+RvTranslation\\s*\\(\\s*)?(\"[^\"]*\"|\\w+)(\\(\\))?");

	/** the types that caption a panel's buttons (TypeField.getTranslation), by the class of their property */
	private static final Map<String, Supplier<List<String>>> BUTTON_TYPES = Map.of(
			"PhotoProperty", () -> List.of(type("object/obj3d/points/RvPhotoItem.java")),
			// a snapshot hooked to a station, or one of the 3D view alone
			"SnapshotProperty", () -> List.of(type("object/misc/RvSnapshotItem.java"), type("object/misc/RvSnapshotItem.java") + "3D"),
			// a node of the site is a key plan, the project or a plain node; the stations have panels of their own
			"SiteStructureNodeProperty", () -> names("app.site.RvSiteStructureNode$TypeNodeSS").stream().filter(n -> !n.endsWith("POV")).toList());

	/** the leaves of the keys completed at run time, by the prefix that the code writes */
	private static final Map<String, Supplier<List<String>>> RUN_TIME = Map.ofEntries(
			Map.entry("RFTestType.", () -> names("tags.checks.RFTestType")),
			Map.entry("MetricFieldPanel.ttc.", () -> names("license.MetricFieldType")),
			Map.entry("ShareState.", () -> names("subscriptions.ShareState")),
			Map.entry("ShareValidationState.", () -> names("subscriptions.ShareValidationState")),
			Map.entry("SubscribeNotifs.", () -> names("subscriptions.SubscribeNotifs")),
			Map.entry("QualityDB.", () -> names("preferences.QualityDB")),
			Map.entry("ElemViewAction.", () -> names("beltatra.ElemViewAction")),
			Map.entry("RvUnit.", () -> names("util.units.DimensionUniverse")),
			// the three rows of the axes editor
			Map.entry("PM_RvDEItem.ttc.axis", () -> List.of("0", "1", "2")),
			// the state column shows the action and its tooltip
			Map.entry("Dialog_SubscriptionsManager.ttc.%s", () -> names("subscriptions.SubscribeAction").stream()
					.flatMap(n -> Stream.of(n.toLowerCase(), n.toLowerCase() + ".tooltip")).toList()),
			Map.entry("RvSystem.units.metric.", () -> names("util.config.RvConfiguration$MetricUnits", "getShortName")),
			Map.entry("RvSystem.units.metrics.", () -> names("util.config.RvConfiguration$MetricUnits", "getShortName")),
			// the item toolbar's own buttons and those of LAUNCH.txt
			Map.entry("System.Edit_Button.ttc.", () -> Stream.concat(
					found("addRadioButton\\(\\s*\"\\w+\",\\s*\"(\\w+)\"", read(MAIN.resolve("components/toolbars/ItemToolBar.java"))),
					found("(?m)^EDIT_BUTTON::[^#]*#(\\w+)#", read(DATA.resolve("LAUNCH.txt")))).distinct().toList()),
			Map.entry("System.PanoView.", () -> found("key=\"VIEW \\d+ NAME\">([^<]*)<", read(DATA.resolve("config.xml"))).toList()),
			// the filter conditions of the browsers in the configuration files and in the code
			Map.entry("RvTreeTable.header.", () -> Stream.concat(
					files(DATA, ".xml").flatMap(f -> found("header:\\s*([^,<\"]*[^,<\"\\s])", read(f))),
					files(MAIN, ".java").flatMap(f -> found("(?m)^(?!\\s*(?://|\\*))[^\\n]*?\"header:\\s*([^,\"]*[^,\"\\s])", read(f))).map(TranslationKeysTest::unescape))
					.toList()));

	/** a text that a translation gives, set to a variable: the variable, then what it is set to */
	private static final Pattern TRANSLATED = Pattern.compile("(?<![\\w.])(\\w+)\\s*=\\s*([^;]*?getString\\s*\\([^;]*);");

	/** the words that begin the classes' names (Handler, Df, Rv, Pm, Ttc), which are no words of a text */
	private static final Pattern CLASS_PREFIX = Pattern.compile("(?i)\\b(Handler|Df|Rv|Pm|Ttc)\\b");

	/** a digit glued to a word, or split from its word ("10minutes", "Localize3 din", "panel3 d") */
	private static final Pattern GLUED_DIGITS = Pattern.compile("[a-z]\\d|\\d[a-z]|\\d\\s[a-z]\\b");

	@Test
	void everyKeyThatTheCodeNamesHasItsText() throws IOException {
		Properties bundle = bundle();
		StringBuilder report = new StringBuilder();
		for (Path file : files(MAIN, ".java").toList()) {
			String src = read(file);
			List<String> missing = new ArrayList<>();
			Matcher m = CALL.matcher(src);
			while (m.find()) {
				String key = unescape(m.group(3));
				boolean asWritten = m.group(1).startsWith("Translation") && m.group(4).equals(")");
				if (!asWritten)
					key = normalized(key);
				List<String> keys = List.of(key);
				if (m.group(4).equals("+") || key.contains("%s")) {
					String prefix = key, suffix = m.group(5) == null ? "" : m.group(5);
					Supplier<List<String>> leaves = RUN_TIME.get(prefix);
					keys = leaves == null ? List.of(prefix + "<no completion>") : leaves.get().stream()
							.map(l -> normalized((prefix.contains("%s") ? prefix.replace("%s", l) : prefix + l) + suffix)).toList();
				}
				lack(bundle, missing, line(src, m.start()), keys.stream());
			}
			Matcher f = FIELDS.matcher(src);
			while (f.find()) {
				for (String ref : f.group(2).substring(f.group(2).indexOf(',') + 1).split(",")) {
					IProperty prop = property(src, ref.trim());
					String owner = (prop instanceof Enum<?> e ? e.getDeclaringClass() : prop.getClass()).getSimpleName();
					// a button is captioned by its provider's type, the other fields by the panel's prefix
					List<String> keys = prop.getTypeField() != TypeField.BUTTON ? List.of(f.group(1) + prop.name())
							: !BUTTON_TYPES.containsKey(owner) ? List.of(owner + ".<no completion>")
							: BUTTON_TYPES.get(owner).get().stream().map(t -> t + "." + prop.name()).toList();
					lack(bundle, missing, line(src, f.start()), keys.stream().map(TranslationKeysTest::normalized));
				}
			}
			Matcher c = SECTION.matcher(src);
			while (c.find()) {
				String caption = c.group(1);
				// a variable holds its caption where it is set, a method returns it
				String given = caption.startsWith("\"") ? caption
						: found(c.group(2) != null ? "(?s)\\b" + caption + "\\s*\\(\\)\\s*\\{\\s*return\\s*([^;]*);" : "\\b" + caption + "\\s*=\\s*([^;]*);", src).findFirst().orElse("");
				lack(bundle, missing, line(src, c.start()), found("\"([^\"]*)\"", given).map(k -> normalized(k + ".tooltip")));
			}
			Matcher h = HELD.matcher(src);
			while (h.find()) {
				Matcher held = Pattern.compile("String\\s+" + h.group(1) + "\\s*=\\s*\"([^\"]*)\"\\s*;").matcher(src);
				if (!held.find())
					continue;
				String prefix = held.group(1), suffix = h.group(2) == null ? "" : ".tooltip";
				List<String> keys = RUN_TIME.containsKey(prefix) ? RUN_TIME.get(prefix).get() : List.of("<no completion>");
				lack(bundle, missing, line(src, h.start()), keys.stream().map(l -> normalized(prefix + l + suffix)));
			}
			Matcher t = TRANSLATED.matcher(src);
			while (t.find()) {
				// a text handed on as a key is looked up as RvTranslation looks up a key
				String var = t.group(1), rest = src.substring(t.end());
				List<String> declared = found("([\\w.<>\\[\\]]+)\\s+" + var + "\\s*[;=,)]", src.substring(0, t.start())).toList();
				Matcher next = Pattern.compile("(?<![\\w.])" + var + "\\s*=[^=]").matcher(rest);
				if (t.group(2).contains("+") || declared.isEmpty() || !declared.get(declared.size() - 1).equals("String")
						|| !Pattern.compile("(createPopuMenuItem|RvMenuItem|new\\s+RvTranslation)\\s*\\(\\s*" + var + "\\s*[,)]")
								.matcher(next.find() ? rest.substring(0, next.start()) : rest).find())
					continue;
				lack(bundle, missing, line(src, t.start()), found("getString\\s*\\(\\s*\"([^\"]*)\"", t.group(2))
						.filter(bundle::containsKey).map(k -> normalized(bundle.getProperty(k))));
			}
			if (!missing.isEmpty())
				report.append(file.toString().replace('\\', '/')).append(' ').append(missing.size()).append('\n')
						.append(String.join("\n", missing)).append('\n');
		}
		System.out.print(report);
		assertEquals("", report.toString(), "keys that the code names and the bundle lacks");
	}

	@Test
	void noTextIsItsKeysCodeWords() throws IOException {
		Properties bundle = bundle();
		List<String> codeWords = new ArrayList<>();
		for (String key : bundle.stringPropertyNames()) {
			String value = bundle.getProperty(key);
			// the letters of the value are those of some of the key's parts, e.g. "Handler add pov" of ...ttc.handlerAddPOV
			String[] parts = key.split("\\.");
			boolean keysLetters = false;
			for (int i = 0; i < parts.length; i++)
				for (int j = i + 1; j <= parts.length; j++)
					keysLetters |= !letters(value).isEmpty() && letters(value).equals(letters(String.join("", List.of(parts).subList(i, j))));
			if (keysLetters && (CLASS_PREFIX.matcher(value).find() || GLUED_DIGITS.matcher(value).find()))
				codeWords.add(key + "=" + value);
		}
		assertEquals(List.of(), codeWords.stream().sorted().toList(), "texts that are their keys' code words");
	}

	private static Properties bundle() throws IOException {
		Properties bundle = new Properties();
		try (Reader in = Files.newBufferedReader(DATA.resolve("locales/lang.properties"), StandardCharsets.UTF_8)) {
			bundle.load(in);
		}
		return bundle;
	}

	/** the letters and digits of a text, lower case, without its parameters */
	private static String letters(String text) {
		return text.replaceAll("\\{\\d+\\}", "").toLowerCase().replaceAll("[^a-z0-9]", "");
	}

	@Test
	void everyUnitHasItsNames() {
		for (DimensionUniverse dimension : DimensionUniverse.values())
			for (IRvUnit unit : dimension.getUnitClass().getEnumConstants())
				assertFalse((unit.fullTranslatedName() + unit.shortTranslatedName()).contains("!"), unit.name());
	}

	/** adds to the report each of the keys that the bundle lacks, with its line */
	private static void lack(Properties bundle, List<String> missing, int line, Stream<String> keys) {
		keys.filter(k -> !bundle.containsKey(k)).forEach(k -> missing.add("    " + line + " " + k));
	}

	private static int line(String src, int index) {
		return (int) src.substring(0, index).chars().filter(c -> c == '\n').count() + 1;
	}

	/** the property that a panel names, as Outer.Inner.CONSTANT, by the file's imports or its own package */
	private static IProperty property(String src, String ref) {
		String[] parts = ref.split("\\.");
		String owner = found("(?m)^import\\s+([\\w.]+\\." + parts[0] + ")\\s*;", src).findFirst()
				.orElse(found("(?m)^package\\s+([\\w.]+)\\s*;", src).findFirst().orElse("") + "." + parts[0]);
		try {
			Class<?> type = Class.forName(owner);
			for (int i = 1; i < parts.length - 1; i++)
				type = Class.forName(type.getName() + "$" + parts[i]);
			return (IProperty) type.getField(parts[parts.length - 1]).get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(ref, e);
		}
	}

	/** what the item of the file gives as its type */
	private static String type(String file) {
		return found("String type\\s*\\(\\)\\s*\\{\\s*return\\s*\"(\\w+)\"", read(MAIN.resolve(file))).findFirst().orElseThrow();
	}

	/** the key as RvTranslation looks it up */
	private static String normalized(String key) {
		return StringUtils.stripAccents(key).replace(" ", "");
	}

	private static String unescape(String literal) {
		Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(literal);
		return u.replaceAll(r -> String.valueOf((char) Integer.parseInt(r.group(1), 16))).replace("\\\"", "\"");
	}

	private static List<String> names(String enumClass) {
		return names(enumClass, "name");
	}

	/** what the getter of each constant of the enum gives */
	private static List<String> names(String enumClass, String getter) {
		try {
			Class<?> type = Class.forName(enumClass);
			List<String> names = new ArrayList<>();
			for (Object constant : type.getEnumConstants())
				names.add((String) type.getMethod(getter).invoke(constant));
			return names;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Stream<String> found(String regex, String text) {
		return Pattern.compile(regex).matcher(text).results().map(r -> r.group(1));
	}

	private static Stream<Path> files(Path root, String ext) {
		try (Stream<Path> walk = Files.walk(root)) {
			return walk.filter(p -> p.toString().endsWith(ext)).sorted().toList().stream();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(Path file) {
		try {
			return Files.readString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
