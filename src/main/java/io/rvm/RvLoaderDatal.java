/*
 * Builds a tree of RvTransformableOBS nodes from a keyword-per-line text format, on top of
 * RvLoaderAtt's line reading. parseObjectLine skips "--" comment lines, and "$S" lines until the
 * body starts, and otherwise hands the line to parseNode on the current node. parseNode reads
 * keyword lines until END, INPUT, ONERROR or end of input, and stores unknown keywords as text
 * attributes. NEW descends through parseLineNew into a child node. INPUT BEGIN sets the shared
 * m_bBody flag, so later "$S" lines are parsed.
 */
package io.rvm;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;

import notifications.IRvNotifProgress;

import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

public class RvLoaderDatal extends RvLoaderAtt 
{

	public RvLoaderDatal(@Nullable IRvNotifProgress notif)
	{
		super(notif);
	}

	@Override
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException
	{
		if (tokenizer.lineno() % 1000000 == 0) Rvlog.logger.debug("Reached line (million) " + tokenizer.lineno() / 1000000);
		if ("--".equals(tokenizer.sval))
		{
			// This is a comment.
			String sVal = readUntilEOL(tokenizer, " ");
			return sVal.length();
		}
		else if (!m_bBody && tokenizer.sval.startsWith("$S"))
		{
			// Lines starting with $S outside the body are skipped.
			final String sVal = readUntilEOL(tokenizer, " ");
			return sVal.length();
		}
		else
		{
			// Parse the current set of object lines recursively.
			parseNode(m_nodeCurrent, tokenizer);
		}
		// Both skip branches return the length of the rest of the line, while a parsed line
		// returns five times the tokenizer's current line number.
		return tokenizer.lineno()*5;
	}
	
	@Override
	protected int parseNode(RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException
	{
		// Each pass ends with nextLine. Because NEW breaks rather than returns, the parent resumes
		// with the line after the child's subtree once the child returns.
		while (tokenizer.ttype != StreamTokenizer.TT_EOF)
		{
			String sKey = tokenizer.sval;
			Keyword eKey = getKeyword(sKey);
			String sVal;
			switch (eKey)
			{
			// END and INPUT return without calling nextLine, so advancing past them is left to the
			// caller.
			case END:
				parseLineEnd(nodeParent, tokenizer);
				return 5;
			case INPUT:
				parseLineInput(nodeParent, tokenizer);
				return 5;
			case NEW:
				parseLineNew(nodeParent, tokenizer);
				break;
			case ONERROR:
				// ONERROR ends this level and returns the length of the rest of its line.
				return readUntilEOL(tokenizer, " ").length();
			case POS:
				parseLinePos(nodeParent, readUntilEOL(tokenizer, " "));
				break;
			case ORI:
				parseLineOri(nodeParent, readUntilEOL(tokenizer, " "));
				break;
			case NULL:
			default:
				// Read the value on the same line.
				sVal = readUntilEOL(tokenizer, " ");
				if (m_bVerbose > 0)
				{
					// A null sval means the tokenizer stopped on a non-word token after reading
					// the rest of the line.
					if (tokenizer.sval == null) Rvlog.logger.info(sVal + " Line " + tokenizer.lineno());
					else Rvlog.logger.info("Generic attribute: " + (eKey == Keyword.NULL ? sKey : eKey) + ", " + sVal + " Line " + tokenizer.lineno());
				}
				if (nodeParent == null)
				{
					Rvlog.logger.warn("No root node to add " + tokenizer.sval);
					break;
				}
				// The attribute is stored under the raw token text, even when it matched a
				// keyword.
				if (sVal != null) nodeParent.addTextAttribute(sKey, sVal);
				break;
			}
			nextLine(tokenizer);
		}
		return 5;
	}
	
	@Override
	protected boolean parseLineNew(RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException
	{
		tokenizer.nextToken();
		final TypeNode eKey = getKeyType(tokenizer.sval);
		String sName = null;
		switch (eKey)
		{
		case NULL:
			Rvlog.logger.error("Unknown NEW parameter: " + tokenizer.sval + " on line " + tokenizer.lineno());
			break;
		default:
			Rvlog.logger.info("NEW parameter: " + tokenizer.sval);
			break;
		}
		// The type token is kept so it can serve as the node name when no word follows it.
		final String sKey = tokenizer.sval;
		tokenizer.nextToken();
		if (tokenizer.ttype == StreamTokenizer.TT_WORD)
		{
			// Set name from line text
			sName = tokenizer.sval;
		}
		else sName = sKey;
		// Add new node to existing node.
		RvTransformableOBS nodeNew = insertNewNode(nodeParent, sName);
		Rvlog.logger.info("NEW " + eKey + " " + sName);
		// An unrecognised type keeps its raw text as TYPE, which INPUT END later compares against.
		nodeNew.addTextAttribute("TYPE", eKey == TypeNode.NULL ? sKey : eKey.name());
		// Move on to next line.
		nextLine(tokenizer);
		// Continue parsing to the next NEW or END keywords.
		parseNode(nodeNew, tokenizer);
		return false;
	}

	@Override
	protected void parseLineInput(RvTransformableOBS nodeParent, StreamTokenizer tokenizer) throws IOException
	{
		tokenizer.nextToken();
		if (tokenizer.ttype == StreamTokenizer.TT_WORD)
		{
			final TypeNode eKey = getKeyType(tokenizer.sval);
			switch (eKey)
			{
			case NULL:
				Rvlog.logger.error("Unknown attribute: " + tokenizer.sval);
				break;
			case BEGIN:
				// Setting this flag makes parseObjectLine stop skipping "$S" lines.
				m_bBody = true;
				// Add a BEGIN node to existing node.
				RvTransformableOBS nodeNew = insertNewNode(nodeParent, eKey.toString());
				nextLine(tokenizer);
				parseNode(nodeNew, tokenizer);
				break;
			case FINISH:
				parseLineEnd(nodeParent, tokenizer);
				return;
			case END:
				// Two more words are expected: the node type, then the child name whose TYPE
				// attribute must match it.
				tokenizer.nextToken();
				final String sType = tokenizer.sval;
				tokenizer.nextToken();
				final String sName = tokenizer.sval;
				final RvBaseOBS nodeSite = nodeParent.getChildById(sName, true);
				if (nodeSite == null) Rvlog.logger.error("INPUT FINISH type mismatch: " + nodeParent + " has no child " + sName);
				else
				{
					final String sTypeNode = nodeSite.getTextAttribute("TYPE");
					if (!RvUtil.equalityCheck(sTypeNode, sType)) Rvlog.logger.error("INPUT FINISH type mismatch: " + sTypeNode + " " + sType);
				}
				return;
			default:
				Rvlog.logger.error("Unhandled keyword: " + tokenizer.sval);
				break;
			}
		}
	}
}
