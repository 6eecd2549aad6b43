package util.components.parsing;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import notifications.IRvNotification;

import org.apache.commons.io.FilenameUtils;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvCustomProperty;
import util.gen.RvUtilParsing;

/**
 * Parser of the custom rules code. The code is read line by line; '//', '/* *&#47;' and '#'
 * start comments, and texts holding other characters than letters and digits go in double
 * quotes. A line is one of:
 * <ul>
 * <li>an attribute declaration: {@code ATTRIBUTE name [KEY value]...}, where KEY is a
 * {@link RvRuleManager.AttributeKey} such as CAPTION, TOOLTIP, TYPE_ATTRIBUTE, EDIT, BUBBLE or
 * TABLE; or {@code KEY name value} for an attribute declared before;</li>
 * <li>a condition opening a block: {@code IF expression {}, then {@code } ELSEIF expression {}
 * or {@code } ELSE {}, closed by {@code }};</li>
 * <li>an action, a {@link RuleAction.RuleActionType} called like a method: {@code OUT_BUBBLE(diameter)}.</li>
 * </ul>
 * An expression is a word, a "text", a list [a, b] or a {@link RunTimeMethod} call such as
 * {@code EQUALS(VALUE(TYPE), "Pipe*")}, evaluated against each object; a condition holds when
 * it gives TRUE. SET_FLAG actions set their global flag as soon as they are read.
 */
public class ParserRules {

	/** The global flags that the rules set through SET_FLAG(key, value). */
	public enum FlagKeys {
		/** TRUE: bubbles show attributes without value */
		SHOW_EMPTY_BUBBLES,
		/** TRUE: the control panel shows attributes without value */
		SHOW_EMPTY_PM,
		/** TRUE: an imported node with a single child is replaced by that child */
		PULL_UP_ONLY_CHILD,
		/** TRUE: the metadata keys of an object become attributes */
		METADATA_KEY_AS_PROP,
		/** the verbosity of the rules in the log, an integer */
		VERBOSITY;
	}

	/** The methods of the expressions, evaluated against an object; each gives a word. */
	public enum RunTimeMethod implements IMethodParse {
		/** VALUE(attribute): the value of the attribute or property of the object */
		VALUE((vArgs, prov) -> {
			IProperty prop = vArgs.isEmpty() || prov == null ? null : IProperty.find(vArgs.get(0), prov);
			return prop == null || prop == IProperty.PROP_ALL_CUSTOM ? "" : prov.getValueAsString(prop);
		}),
		/** TYPE(): the type of the object */
		TYPE((vArgs, prov) -> prov == null ? "" : prov.contextDependentType()),
		/** CONCAT(a, b, ...): the texts joined */
		CONCAT((vArgs, prov) -> String.join("", vArgs)),
		/** EQUALS(a, b): whether a is b, with the wildcards * and ? of b */
		EQUALS((vArgs, prov) -> bool(vArgs.size() == 2 && FilenameUtils.wildcardMatch(vArgs.get(0), vArgs.get(1)))),
		/** CONTAINS(a, b): whether b stands in a */
		CONTAINS((vArgs, prov) -> bool(vArgs.size() == 2 && vArgs.get(0).contains(vArgs.get(1)))),
		/** NOT(a) */
		NOT((vArgs, prov) -> bool(vArgs.size() == 1 && !isTrue(vArgs.get(0)))),
		/** AND(a, b, ...) */
		AND((vArgs, prov) -> bool(vArgs.stream().allMatch(ParserRules::isTrue))),
		/** OR(a, b, ...) */
		OR((vArgs, prov) -> bool(vArgs.stream().anyMatch(ParserRules::isTrue)));

		private final BiFunction<List<String>, IRvPropertyProvider, String> m_function;

		RunTimeMethod(BiFunction<List<String>, IRvPropertyProvider, String> function) {
			m_function = function;
		}

		@Override
		public String getKey() { return name(); }

		/** @return the method of that name, whatever its case, or null */
		@Nullable
		public static RunTimeMethod find(@Nullable String sKey) {
			for (RunTimeMethod eMethod : values())
				if (eMethod.name().equalsIgnoreCase(sKey))
					return eMethod;
			return null;
		}

		/** @return the result of the method for the evaluated arguments */
		public String apply(List<String> vArgs, @Nullable IRvPropertyProvider prov) {
			String sResult = m_function.apply(vArgs, prov);
			return sResult == null ? "" : sResult;
		}
	}

	private static final String TRUE = "TRUE";
	private static final String FALSE = "FALSE";

	/** Global flags, shared by all the rules */
	private static final Map<String, String> s_mGlobals = new ConcurrentHashMap<>();

	@NotNull protected final ParserResults m_results;
	/** The attributes declared by the rules */
	protected final List<RvCustomProperty> m_vAttributes = new CopyOnWriteArrayList<>();
	/** Verbosity of the rules in the log, set by the flag VERBOSITY */
	public int m_iVerbosity = 1;
	@NotNull protected final IRvNotification m_notif;

	protected ParserRules(@Nullable File fileSource, @NotNull IRvNotification notif) {
		m_results = new ParserResults(fileSource);
		m_notif = notif;
	}

	@Nullable public static String getGlobal(String sKey) { return s_mGlobals.get(sKey); }

	public static void putGlobal(String sKey, String sValue) { s_mGlobals.put(sKey, sValue); }

	@NotNull public ParserResults getResults() { return m_results; }

	public boolean isEmpty() { return m_results.isEmpty(); }

	public boolean hasException() { return m_results.hasException(); }

	@NotNull public Stream<RvCustomProperty> streamAttributes() { return m_vAttributes.stream(); }

	/** @return the attribute of that key, declared now if it wasn't */
	@NotNull
	public RvCustomProperty addAttribute(@NotNull String sKey) {
		for (RvCustomProperty prop : m_vAttributes)
			if (prop.equalsKey(sKey))
				return prop;
		RvCustomProperty prop = new RvCustomProperty(sKey);
		m_vAttributes.add(prop);
		return prop;
	}

	public void clearAttributes() { m_vAttributes.clear(); }

	/** Drops the parsed rules, their attributes and flags. */
	public void clear() {
		m_results.clear();
		clearAttributes();
		s_mGlobals.clear();
		m_iVerbosity = 1;
	}

	/**
	 * Parses the rules of the file.
	 * @return the parser with its results, which hold the error if any; null without file
	 */
	@Nullable
	public static ParserRules parseResource(@Nullable File fileSource, @NotNull IRvNotification notif) {
		if (fileSource == null)
			return null;
		ParserRules parser = new ParserRules(fileSource, notif);
		try (Reader reader = new InputStreamReader(Files.newInputStream(fileSource.toPath()), StandardCharsets.UTF_8)) {
			parser.parse(reader);
		} catch (IOException e) {
			parser.m_results.setException(e);
			notif.addError("[RULES] Cannot read " + fileSource + ": " + e.getMessage());
		}
		return parser;
	}

	/** Parses the rules code of the reader into the results; a syntax error stops the parsing. */
	public boolean parse(@NotNull Reader reader) {
		try (TokenizerCloseable tokenizer = RvUtilParsing.createCStyleTokenizer(reader)) {
			List<Token> vLine = new ArrayList<>();
			while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
				if (tokenizer.ttype == StreamTokenizer.TT_EOL) {
					parseLine(vLine, tokenizer.lineno() - 1);
					vLine.clear();
				} else
					vLine.add(new Token(tokenizer));
			}
			parseLine(vLine, tokenizer.lineno());
		} catch (ParsingException | IOException e) {
			m_results.setException(e);
			m_notif.addError("[RULES] " + e.getMessage());
		}
		return m_results.ok();
	}

	/** One token of a line: a word, a quoted text, or a single character. */
	private record Token(int iType, @Nullable String sText) {
		Token(StreamTokenizer tokenizer) {
			this(tokenizer.ttype, tokenizer.sval);
		}
		boolean isChar(char c) { return iType == c; }
		boolean isWord() { return iType == StreamTokenizer.TT_WORD || iType == '"'; }
		@Override public String toString() { return sText != null ? sText : Character.toString((char) iType); }
	}

	/** Reads the tokens of a line, from a position. */
	private class LineReader {
		final List<Token> m_vTokens;
		final int m_iLine;
		int m_iPos = 0;

		LineReader(List<Token> vTokens, int iLine) {
			m_vTokens = vTokens;
			m_iLine = iLine;
		}

		boolean hasNext() { return m_iPos < m_vTokens.size(); }
		@Nullable Token peek() { return hasNext() ? m_vTokens.get(m_iPos) : null; }

		Token next() throws ParsingException {
			if (!hasNext())
				throw error("Unexpected end of line");
			return m_vTokens.get(m_iPos++);
		}

		void expect(char c) throws ParsingException {
			Token tok = next();
			if (!tok.isChar(c))
				throw error("'" + c + "' expected instead of '" + tok + "'");
		}

		ParsingException error(String sMessage) {
			return new ParsingException(sMessage, m_results.getFileSource(), m_iLine);
		}

		/** An expression: word, "text", [list] or method(parameters). */
		IElementCode readElement() throws ParsingException {
			Token tok = next();
			if (tok.isChar('['))
				return new ElementCodeList(readElements(']'), ',');
			if (!tok.isWord())
				throw error("Unexpected '" + tok + "'");
			Token after = peek();
			if (tok.iType() == StreamTokenizer.TT_WORD && after != null && after.isChar('(')) {
				next();
				IMethodParse eMethod = ElementCodeMethod.findMethod(tok.sText());
				if (eMethod == null)
					throw error("Unknown method " + tok.sText());
				return new ElementCodeMethod(eMethod, readElements(')'));
			}
			return new ElementCodeWord(tok.sText());
		}

		/** The elements separated by ',' up to the closing character. */
		List<IElementCode> readElements(char cClose) throws ParsingException {
			List<IElementCode> vElements = new ArrayList<>();
			Token tok = peek();
			if (tok != null && tok.isChar(cClose)) {
				next();
				return vElements;
			}
			while (true) {
				vElements.add(readElement());
				tok = next();
				if (tok.isChar(cClose))
					return vElements;
				if (!tok.isChar(','))
					throw error("',' or '" + cClose + "' expected instead of '" + tok + "'");
			}
		}
	}

	private void parseLine(List<Token> vTokens, int iLine) throws ParsingException {
		LineReader line = new LineReader(vTokens, iLine);
		while (line.hasNext()) {
			Token tok = line.peek();
			if (tok.isChar('}')) {
				line.next();
				if (m_results.getStack().isEmpty())
					throw line.error("'}' without block");
				m_results.getStack().pop();
				m_results.setNode(m_results.getNode().getParent());
				continue;
			}
			String sWord = tok.iType() == StreamTokenizer.TT_WORD ? tok.sText().toUpperCase() : "";
			RuleCondition.ConditionType eCondition = switch (sWord) {
				case "IF" -> RuleCondition.ConditionType.IF;
				case "ELSEIF" -> RuleCondition.ConditionType.ELSEIF;
				case "ELSE" -> RuleCondition.ConditionType.ELSE;
				default -> null;
			};
			if (eCondition != null) {
				line.next();
				parseCondition(line, eCondition);
				continue;
			}
			RvRuleManager.AttributeKey eKey = findAttributeKey(sWord);
			if (eKey != null) {
				line.next();
				parseAttribute(line, eKey);
				continue;
			}
			parseAction(line);
		}
	}

	private void parseCondition(LineReader line, RuleCondition.ConditionType eType) throws ParsingException {
		RuleNode node = m_results.getNode();
		if (eType != RuleCondition.ConditionType.IF) {
			RuleNode previous = node.getChild(node.getNumChildren() - 1);
			if (!(previous instanceof RuleCondition cond) || cond.getType() == RuleCondition.ConditionType.ELSE)
				throw line.error(eType + " without IF");
		}
		IElementCode condition = eType == RuleCondition.ConditionType.ELSE ? null : line.readElement();
		line.expect('{');
		RuleCondition nodeCondition = new RuleCondition(node, eType, condition);
		m_results.getStack().push(new ParsedBlockInfo(nodeCondition.toString(), line.m_iLine, nodeCondition));
		m_results.setNode(nodeCondition);
	}

	/** ATTRIBUTE name [KEY value]..., or KEY name value... for a declared attribute. */
	private void parseAttribute(LineReader line, RvRuleManager.AttributeKey eKey) throws ParsingException {
		Token name = line.next();
		if (!name.isWord())
			throw line.error("Attribute name expected instead of '" + name + "'");
		RvCustomProperty prop = addAttribute(name.sText());
		if (eKey == RvRuleManager.AttributeKey.ATTRIBUTE || eKey == RvRuleManager.AttributeKey.ATTRIBUT) {
			while (line.hasNext()) {
				Token key = line.next();
				RvRuleManager.AttributeKey eValueKey = key.iType() == StreamTokenizer.TT_WORD ? findAttributeKey(key.sText().toUpperCase()) : null;
				if (eValueKey == null)
					throw line.error("Unknown attribute key " + key);
				eValueKey.applyValue(prop, List.of(line.next().toString()));
			}
		} else {
			List<String> vValues = new ArrayList<>();
			while (line.hasNext())
				vValues.add(line.next().toString());
			if (vValues.isEmpty())
				throw line.error("Value expected for " + eKey + " of " + prop.name());
			eKey.applyValue(prop, vValues);
		}
	}

	private void parseAction(LineReader line) throws ParsingException {
		IElementCode element = line.readElement();
		if (!(element instanceof ElementCodeMethod method) || !(method.getType() instanceof RuleAction.RuleActionType))
			throw line.error("Action expected instead of " + element);
		RuleAction action = new RuleAction(m_results.getNode(), method);
		if (action.getType() == RuleAction.RuleActionType.SET_FLAG) {
			RvRuleManager.EvaluatedRule eval = RvRuleManager.evalSetFlags(action);
			if (eval == null)
				throw line.error("SET_FLAG(key, value) expected instead of " + method);
			if (FlagKeys.VERBOSITY.name().equals(action.getParams().get(0).getWord()))
				m_iVerbosity = RvUtilParsing.toInt(eval.sText, m_iVerbosity);
		}
	}

	@Nullable
	private static RvRuleManager.AttributeKey findAttributeKey(String sWord) {
		for (RvRuleManager.AttributeKey eKey : RvRuleManager.AttributeKey.values())
			if (eKey.name().equals(sWord) && eKey != RvRuleManager.AttributeKey.UNDEFINED)
				return eKey;
		return null;
	}

	// ----------------------------------------------------------------- evaluation

	/**
	 * Evaluates the element against the object: a run-time method call gives its result as a
	 * word, a list gives the list of its evaluated elements, and anything else stays as it is.
	 */
	@NotNull
	public static IElementCode eval(@Nullable IElementCode element, @Nullable IRvPropertyProvider prov) {
		if (element == null)
			return new ElementCodeWord("");
		if (element instanceof ElementCodeMethod method && method.getType() instanceof RunTimeMethod eMethod) {
			List<String> vArgs = new ArrayList<>();
			for (IElementCode param : method.getList()) {
				IElementCode value = eval(param, prov);
				vArgs.add(value.getWord() != null ? value.getWord() : String.join(",", value.getListAsStrings()));
			}
			return new ElementCodeWord(eMethod.apply(vArgs, prov));
		}
		if (element.isArray() && element.needsEval()) {
			List<IElementCode> vValues = new ArrayList<>();
			for (IElementCode el : element.getList())
				vValues.add(eval(el, prov));
			return new ElementCodeList(vValues, ',');
		}
		return element;
	}

	/** @return true if the element is the word TRUE, whatever its case */
	public static boolean isTrue(@Nullable IElementCode element) {
		return element != null && isTrue(element.getWord());
	}

	static boolean isTrue(@Nullable String sWord) {
		return TRUE.equalsIgnoreCase(sWord);
	}

	private static String bool(boolean b) {
		return b ? TRUE : FALSE;
	}
}
