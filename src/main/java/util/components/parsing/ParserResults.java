/*
 * Collects the outcome of one parse: a stack of ParsedBlockInfo, an optional exception, a rule
 * tree rooted at a RuleCondition with a current insertion node, and the source file. ok() counts
 * as success only when there is no exception and the stack is empty. errorReport logs either a
 * success line or every recorded problem, and also sends messages to a message manager when one is
 * given. clear() resets everything but the file so the same object can serve a new parse.
 */
package util.components.parsing;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import notifications.NotificationsUtil;

import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class ParserResults {

	/**
	 * Any entry left here makes ok() false, and errorReport prints each one.
	 */
	@NotNull protected Deque<ParsedBlockInfo> m_qStack;
	@Nullable protected Exception m_exception;
	@NotNull protected RuleNode m_root;
	/**
	 * Starts at m_root; setNode moves it and refuses null.
	 */
	@NotNull protected RuleNode m_node;
	@Nullable protected File m_fileSource;

	@NotNull public Deque<ParsedBlockInfo> getStack() { return m_qStack; }

	public void setException(@Nullable Exception e) { m_exception = e; }
	/** @return exception raised during compilation 
	 * @see #hasException() test reversed
	 * @see #hasStack()
	 * */
	@Nullable public Exception getException() { return m_exception; }
	public boolean hasException() { return getException() != null; }
	/**  Does getStack() need to be shown ?
	 * @see #hasException()
	 * @see #ok()
	 * */
	public boolean hasStack() { return !getStack().isEmpty(); }

	/** @return no exceptions and empty stack
	 * @see #ok(boolean)  
	 * @see #hasStack()
	 * @see #hasException()
	 * */
	public boolean ok() { return !hasStack()  &&  !hasException(); }
	
	/**
	 * Returns an empty string instead of null when no exception was recorded.
	 */
	@NotNull
	public String getMessage() { return getException() == null ? "" : getException().getMessage(); }
	
	@NotNull
	public RuleNode getRoot() { return m_root; }
	
	@NotNull
	public RuleNode getNode() { return m_node; }
	
	@NotNull
	public File getFileSource() { return m_fileSource; }
	public void setFileSource(@Nullable File fileSource) { m_fileSource = fileSource; }
	/** @return no nodes */
	public boolean isEmpty() { return m_root.isEmpty(); }
	
	public boolean setNode(@NotNull RuleNode node) {
		if( node == null )
			return false;
		m_node = node;
		return true;
	}//setNode()
	
	// Constructors
	
	public ParserResults(File fileSource) {
		m_qStack = new ArrayDeque<ParsedBlockInfo>();
		m_exception = null;
		m_root = new RuleCondition();
		m_node = m_root;
		m_fileSource = fileSource;
	}
	
	/**
	 * Builds results with no source file, so ok() is false whenever e is non-null.
	 */
	public ParserResults( @Nullable Exception e)
		{ this((File)null);
			setException(e); }
	
	/** @return false if exception or stack is not empty */
	public boolean ok(boolean bInspect) {
		boolean bOK = ok();
		// A failure is always reported; a success is reported only when bInspect is set. The
		// manager passed is null, so output goes to the logger only.
		if (!bOK  ||  bInspect)
			errorReport(null);
		return bOK;
	}
	
	public void errorReport(RvMessageManager mgr) {
		if( ok() ) {
			Rvlog.logger.info("Compiled successfully!");
			if (mgr!=null)
				mgr.logMessage(RvMessageManager.KEY_RULES, "Règles correctement compilées");
		} else {
			if (mgr!=null)
				mgr.logMessage(NotificationsUtil.MessType.ERROR.getKey(), "Il existe des erreurs liées à l'interpretation des rêgles");
			// A ParsingException logs just its message, while any other exception is logged in
			// full through Rvlog.toString.
			if (getException() instanceof ParsingException) {
				Rvlog.logger.error(getException().getMessage()+"\n");
				if (mgr!=null)
					mgr.logMessage(RvMessageManager.KEY_RULES, "ERREUR:"+getException().getMessage());
			} else
			if (getException() != null)
				Rvlog.logger.error( Rvlog.toString(getException()) );
			// Checked independently of the exception, so both can be reported together.
			if( hasStack() ) {
				Rvlog.logger.error( inspectStack() );
			}
		}
	}//errorReport()
	
	private String inspectStack() {
		var sb = new StringBuilder();
		for( var s : getStack() )
			sb.append(s+"\n");
		return sb.toString();
	}

	/** Reset results for a new parsing */
	public void clear() {
		m_qStack.clear();
		m_exception = null;
		// The root object itself is kept, so a caller already holding getRoot() sees the emptied
		// tree; m_fileSource is not reset.
		m_root.removeChildren();
		m_node = m_root;
	}
	
}
