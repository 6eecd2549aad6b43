package util.components.parsing;

import app.ICloneable;
import app.NodeRole;
import app.TreeNode;

import java.util.function.Consumer;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Any node in the syntax tree. 
 *
 */
public abstract class RuleNode  extends TreeNode<ICloneable,RuleNode> {
	/**
	 * Any child role is accepted, but a payload must be non-null.
	 */
	final static public NodeRole RULE_ROLE = new NodeRole() {
		@Override
		public boolean acceptsPayload(@Nullable Object payload){ return payload != null; }
		@Override
		public boolean acceptsChild(@Nullable NodeRole  childRole){ return true; }
		};//RULE_ROLE
	
	/**
	 * Without a parent, the node is a root.
	 */
	RuleNode() { this(null); }
	
	RuleNode(RuleNode parent) {
		super(parent,RULE_ROLE);
	}

	/**
	 * Apply given action to all children of the node recursively, and the children of all children.
	 * {@link RuleCondition} are used to filter {@link RuleAction}. Other node types are merely ignored,
	 * and they do not affect conditions in any way.
	 * @param actionToApply to perform
	 * @param subject object the conditions are tested against
	 * @return false if actionToApply is null
	 */
	public boolean forAllChildrenRecursive(@NotNull Consumer<RuleNode> actionToApply, @Nullable IRvPropertyProvider subject) {
		if( actionToApply == null )
			return false;
		// Once a condition matches, the next conditions are skipped until an IF or an action
		// resets this. For example, with IF a true followed by another true condition, only a's
		// children are visited; a later IF is tested again.
		boolean bSkipCond = false;
		for( RuleNode nodeChild : childrenAsList() ) {
			if( nodeChild instanceof RuleAction  action ) {
				// Actions are handed to the consumer directly and are not descended into.
				actionToApply.accept(action);
				bSkipCond = false;
			} else
			if( nodeChild instanceof RuleCondition  cond ) {
				if( cond.m_eType == RuleCondition.ConditionType.IF )
					bSkipCond = false; //when starting a new if, always make it applicable
				if( bSkipCond == false		//test only once for this condition group
					&& cond.test(subject) )	//test if this condition fulfilled
				{
					bSkipCond = true;
					// A false result from a nested group stops the whole walk.
					if( cond.forAllChildrenRecursive(actionToApply,subject) == false )
						return false;
				}
			}
		}//for all children
		return true;
	}
	
	/** Check this rule node if it applies to a given object */
	protected abstract boolean test(IRvPropertyProvider prov);

}//class
