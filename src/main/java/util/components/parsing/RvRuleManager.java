package util.components.parsing;

import io.util.RvUtilFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import notifications.ConsoleNotification;
import notifications.IRvNotification;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;

public class RvRuleManager {

	public enum PropertyVisibility { SHOW, HIDE, COLLAPSED; }
	
	/** Hard-coded key to identify some attributes */
	public enum AttributeKey {
		UNDEFINED((prop,vValues)->{}),
		ATTRIBUTE((prop,vValues)->{}),
		/**
		 * Aliases share the behaviour of their source. The source must be declared above, since an
		 * enum constant cannot refer to one declared later.
		 */
		ATTRIBUT(ATTRIBUTE),
		/**
		 * The appliers read only the first value, and an empty list throws
		 * IndexOutOfBoundsException.
		 */
		CAPTION((prop,vValues)->prop.setCaption(vValues.get(0))),
		TOOLTIP((prop,vValues)->prop.setTooltip(vValues.get(0))),
		TYPE_ATTRIBUTE((prop,vValues)->prop.setType(vValues.get(0))),
		TYPE_ATTRIBUT(TYPE_ATTRIBUTE),
		EDIT((prop,vValues)->prop.setEditable(vValues.get(0))),
		AFFICHAGE_PM(EDIT),
		BUBBLE((prop,vValues)->prop.setBubble(vValues.get(0))),
		TABLE((prop,vValues)->prop.setInTable(vValues.get(0)));

		private BiConsumer<RvCustomProperty, List<String>> m_applyStringToProvider;

		AttributeKey(BiConsumer<RvCustomProperty, List<String>> applier) {
			m_applyStringToProvider = applier;
		}
				/**
				 * The method reference is bound to source at construction.
				 */
				AttributeKey(AttributeKey source) { m_applyStringToProvider = source::applyValue; }

		public boolean applyValue(RvCustomProperty prop, List<String> vValues) {
			m_applyStringToProvider.accept(prop, vValues);
			// Always returns true, whatever the applier did.
			return true;
		}
	
	}//AttributeKey

	//
	// Members
	//

	public final static String SOURCE_FILE_CUSTOM_RULES = RvUtilFormat.EXT_RULES.ensureAppend("main",false);
	private static RvRuleManager s_current;
	
	/** The rules get parsed by this class instance. */
	@Nullable protected ParserRules m_parser;
	
	private IRvNotification m_notif;
	
	/**
	 * Boolean, which allows/disallows parsing.
	 */
	protected boolean m_bEnabled;
	
	/** @return m_parser exists, has any parsing results */
	boolean hasResults() { return m_parser!=null && m_parser.getResults()!=null; }

	/**  @return m_parser.getResults().getRoot(), or an empty RuleCondition if there are no results */
	@NotNull
	public RuleNode getRoot() { return hasResults() ? m_parser.getResults().getRoot() : new RuleCondition(); }

	/** @param m_parser to set */
	public void setParser(final ParserRules m_parser) {	this.m_parser = m_parser; }

	/**
	 * Read the custom rules from this file on the disk.
	 */
	@Nullable
	public File getCustomRulesFile() { return getResults()==null ? null : getResults().getFileSource(); }

	@Nullable
	public ParserResults  getResults() { return getParser()==null ? null : getParser().getResults(); }
	
	/** @return null if m_parser hasn't been set yet */
	@Nullable
	public ParserRules getParser() { return m_parser; }
	
	@NotNull
	public Stream<RvCustomProperty> streamAttributes() { return getParser() == null ? Stream.empty() : getParser().streamAttributes(); }

	public boolean isEnabled() { return m_bEnabled; }

	/** @return m_notif nolonger null */
	@NotNull
	public IRvNotification getNotif() { return m_notif; }
	
	/** Listeners notified after custom rules were compiled successfully. */
	private List<ActionListener> m_actionListeners = new ArrayList<>();
	
	/** Registers a listener, ignoring null. */
	public void addEventListener(ActionListener actionListener) {
		// A listener added twice is called twice.
		if( actionListener!=null)
			m_actionListeners.add(actionListener);
	}
	public void removeEventListener(ActionListener actionListener) {
		// Removes only the first occurrence, so a listener added twice stays registered once.
		if( !m_actionListeners.isEmpty()
			&& m_actionListeners.contains(actionListener) )
		m_actionListeners.remove(actionListener);	
	}

	/**
	 * @param bEnabled
	 *            If false, this instance can no longer parse custom rules. Also
	 *            removes the parsed rules, if any.
	 */
	public void setEnabled(boolean bEnabled)
	{	m_bEnabled = bEnabled;
		// Enabling re-reads using the previous results' file. Without any previous results, this
		// adds a "File not specified" error.
		if (!bEnabled)
			clear();
		else
			readCustomRules(null);
	}//

	public RvRuleManager() {
		m_parser = null;
		m_notif = new ConsoleNotification(true);
		m_bEnabled = true; //default: parsing enabled
	}//

	public boolean walkNodes(@NotNull Consumer<RuleNode> actionToApply, @Nullable IRvPropertyProvider prov)
	{	if( actionToApply == null )
			return false;
		// Without results the root is a new empty condition, so nothing is visited.
		return getRoot().forAllChildrenRecursive(actionToApply,prov);
	}//
	
	@NotNull
	public static RvRuleManager getCurrent() {
		// Created on first call; later calls return the same instance.
		if (s_current == null) {
			s_current = new RvRuleManager();
		}
		return s_current;
	}//getCurrent()

	/** Find the property for the provider, logging unhandled ones. */
	public IProperty find(@Nullable String sProp, @NotNull IRvPropertyProvider provider)
	{	IProperty prop = IProperty.find(sProp,provider);
		if( prop == null )
			Rvlog.logger.debug("[RULES] Unhandled property \"{}\" for provider '{}'",sProp, provider.contextDependentType() );
		return prop;
	}//find()

	/**
	 * Parse the custom rules from the given file.
	 * 
	 * @param fileSource file to parse, or null to reuse the file of the previous results
	 * @return true if reading was overall successful false otherwise
	 */
	public boolean readCustomRules(@Nullable File fileSource)
	{	if( Feature.CUSTOM_RULES.isAvailable()  &&  m_bEnabled) {
			// Notifications and any previous parse are cleared before any check, even when the
			// read then fails.
			clear();
			// A null file falls back to the file of the previous results.
			if( fileSource == null  &&  hasResults() )
				fileSource = getResults().getFileSource();
				
			if( fileSource == null ) {
				m_notif.addError( "[RULES] File not specified to parse." );
				return false;
			}
			if( fileSource.exists() == false ) {
				m_notif.addWarning( "[RULES] File does not exist: "+fileSource );
				return false;
			}
			
			// Parse the text as custom rules and store the parser.
			final ParserRules parser = ParserRules.parseResource(fileSource,getNotif());
			if (parser == null) {
				Rvlog.logger.error("[RULES] Major failure compiling file: "+fileSource);
				return false;
			}
			// The parser is stored before its results are checked, so getResults() also exposes a
			// failed compile.
			setParser(parser);
			
			// Empty output without an exception only raises a warning, and processing goes on.
			if( parser.isEmpty() &&  parser.hasException()==false )
				m_notif.addWarning("[RULES] Parsing succeeded but didn't produce any results: "+fileSource);

			// Commit compilation result
			final ParserResults results = parser.getResults();
			if(results==null)
				return false;
			boolean bOk = results.ok();
			if( !bOk ) {
				results.errorReport(null);
				// On failure, attributes are dropped and listeners are not notified.
				parser.clearAttributes();
			} else
				m_notif.addInfo("[RULES] Successfully compiled.");
			
			// Notify listeners of the update
			if(bOk)
			{	final ActionEvent event
					= new ActionEvent(this, ActionEvent.ACTION_PERFORMED
						, "CustomRulesUpdated");
				// Listeners run synchronously in registration order. They must not add or remove
				// listeners from actionPerformed, because the list is iterated directly.
				for (final ActionListener actionListener : m_actionListeners) {
					actionListener.actionPerformed(event);
				}
			}
			
			return bOk;
		} else {
			// Reached when the feature is unavailable or parsing is disabled; both cases give the
			// same warning.
			m_notif.addWarning("[RULES] Parsing is disabled.");
			return false;
		}//if parsing is allowed
	}//readCustomRules()

	/**
	 * Defaults to 1 when no parser is set.
	 */
	public int verbosity() { return m_parser==null  ? 1 : m_parser.m_iVerbosity; }

	//
	// Classes
	//

	/** Structure to carry pairs resulting from a {@link RuleAction} evaluated in a 3D context */
	public static class EvaluatedRule {
		public static final String SEP_PROP_VAL = "|=";
		/** Identifies custom property with other properties in the control panel */
		@Nullable public IProperty prop;
		/** Used to store the result of "evaluating" the rule */
		@Nullable public String sText;
		/** Whether collapsable section will open in the bubble */
		public boolean bCollapsed = false;
		
		/**
		 * For example, translation "Width" and text "3" give "Width|=3". A null text gives
		 * "Width|=null".
		 */
		@Nullable public String serialize() { return prop == null ? null : prop.getTranslation() + SEP_PROP_VAL + sText; }
	}//class EvaluatedRule

	/**
	 * Compute the info text to display in the control panel, or null by default.
	 * @param provider
	 * @return text info, or null
	 */
	@Nullable
	public static EvaluatedRule evalOutPMRule(@NotNull RuleAction  nodeRuleAction, @NotNull IRvPropertyProvider provider) {
		// Only OUT_PM is handled. The first parameter names the property, and a second one is only
		// logged.
		if( nodeRuleAction.getType() != RuleAction.RuleActionType.OUT_PM)
			return null; //definition is not a rule action we support
		var vParams = nodeRuleAction.getParams();
		if( vParams.isEmpty() )
			return null;
		var sProp = vParams.get(0).getWord();
		
		EvaluatedRule values = new EvaluatedRule();
		// Looks up through the shared instance, not through any particular manager.
		values.prop = (RvRuleManager.getCurrent().find( sProp, provider));
		if( values.prop == null ) {
			Rvlog.logger.error("Cannot display undefined custom attribute in PM: "+sProp);
			return null;
		}
		
		if( vParams.size() > 1 )
			Rvlog.logger.debug("TODO: Handle optional PM action param: " + vParams.get(1));
		
		Object val = provider.getValue(values.prop);
		// A null value leaves sText null, but the result is still returned.
		if (val!=null)
			values.sText = val.toString(); 
		return values;
	}//evalOutPMRule()
	
	/**
	 * Compute the info text to display in the control panel, or null by default.
	 * @param rule
	 * @param prov
	 * @param notif used in case things go wrong
	 * @return bubble text info, or null if hidden/no text
	 */
	@Nullable
	public static EvaluatedRule evalBubbleRule(@NotNull RuleAction rule, @NotNull IRvPropertyProvider prov, @NotNull IRvNotification notif) {
		if( rule.getType() != RuleAction.RuleActionType.OUT_BUBBLE)
			return null; //definition is not a rule action we support
		
		EvaluatedRule eval = new EvaluatedRule();
		var elMethod = rule.getElement();
		var vParams = elMethod.getList();
		if( vParams.isEmpty() )
			return null;
		var sKey = vParams.get(0).getWord();
		eval.prop = RvRuleManager.getCurrent().find(sKey, prov);
		if( eval.prop == null )
			return null;
		// All custom properties return collapsed, with no text and no visibility check.
		if( eval.prop == IProperty.PROP_ALL_CUSTOM ) {
			eval.bCollapsed = true; //all values, eg by all subtypes
			return eval;
		}
		
		if( eval.prop instanceof RvCustomProperty  propCust ) {
			//check visibility + optional collapsed state
			if( propCust.getBubble() == RvRuleManager.PropertyVisibility.HIDE ) {
				notif.addWarning("showInPM of HIDDEN attribute "+ propCust.name() );
				return null;
			}
			// Only custom properties can be collapsed; other properties stay expanded.
			eval.bCollapsed = propCust.getBubble() == RvRuleManager.PropertyVisibility.COLLAPSED;
		}

		// A second parameter is evaluated against the provider and its word replaces the property
		// value as text.
		if(  vParams.size() > 1)
		{	IElementCode elRunTime = ParserRules.eval(vParams.get(1), prov); 
				//runtime action: evaluate row attribut's value for bubble
			eval.sText = elRunTime.getWord(); //message
		} else
			eval.sText = prov.getValueAsString(eval.prop); //attribut
		// An empty text is hidden unless the SHOW_EMPTY_BUBBLES flag allows it.
		return isBubbleVisible(eval.sText)
			? eval
			: null ;
	}//evalBubbleRule

	/**
	 * Flag to hide or not an empty bubble
	 * @see RvRuleManager#isPMVisible
	 * @param sValue
	 * @return true : show
	 */
	public static boolean isBubbleVisible(@Nullable String sValue){
		return isValueVisible(sValue, ParserRules.FlagKeys.SHOW_EMPTY_BUBBLES);
	}

	public static boolean isPMVisible(@Nullable String sValue) { 
		return isValueVisible(sValue, ParserRules.FlagKeys.SHOW_EMPTY_PM);
	}

	/**
	 * @param sValue
	 * @param flag
	 * @return true : sValue is visible
	 * @see {@link RvRuleManager#isBubbleVisible(String)}
	 * @see {@link RvRuleManager#isPMVisible(String)}
	 */
	public static boolean isValueVisible(@Nullable String sValue, @NotNull ParserRules.FlagKeys flag){
		if( RvUtil.isNullOrEmpty(sValue) )
		{	String sShowEmptyBubbles = ParserRules.getGlobal(flag.name());
			// Only the exact string "TRUE" shows empty values; "true" or "1" hide them.
			if(!"TRUE".equals(sShowEmptyBubbles) )
				return false;
		}
		return true ;
	}
	
	/**
	 * @param rule
	 * @return the evaluated flag value stored via {@link ParserRules#putGlobal(String, String)}, or null if parameter tests fail
	 */
	@Nullable public static EvaluatedRule evalSetFlags(@NotNull RuleAction rule) {
		if( rule.getType() != RuleAction.RuleActionType.SET_FLAG)
			return null; //definition is not a rule action we support

		EvaluatedRule eval = new EvaluatedRule();
		var elMethod = rule.getElement();
		var vParams = elMethod.getList();
		// Both a key and a value are required. A null value is stored as "".
		if( vParams.size() < 2 )
			return null;
		var sKey = vParams.get(0).getWord();
		if( RvUtil.isNullOrEmpty(sKey) )
			return null;
		var sValue = vParams.get(1).getWord();
		if( sValue==null )
			sValue = "";
		
		// The global flag is stored here as a side effect, before the result is returned.
		ParserRules.putGlobal(sKey, sValue);
		eval.sText = sValue;
		return eval;
	}//evalSetFlags()

	/** Reset to a default "blank" state, like no applicable rule compiled. */
	public void clear() {
		// Notifications are always cleared. The parser object stays set and only its content is
		// cleared.
		getNotif().clear();
		ParserRules parser = getParser();
		if( parser != null ) {
			parser.clear();
			getNotif().addInfo("Cleared parsed rules.");
		}
	}//clear()
	
}
