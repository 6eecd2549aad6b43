/*
 * Turns markdown lines into an html page in one pass. parseFile reads the file as UTF-8 and hands
 * its lines to parse. parse tracks whether a paragraph or a list is open and closes it before a
 * line that starts something else. inline escapes the html characters of each text, then marks its
 * bold and italic.
 */
package util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import util.logging.Rvlog;

/**
 * Turns a markdown text into html for the Swing text panes: headings (#), lists (- or *), paragraphs, bold (**)
 * and italic (*, _) text.
 */
public final class MarkDownUtil {

	private MarkDownUtil() {
	}

	/** @return the html of the markdown file, an empty page when it can't be read */
	public static String parseFile(Path file) {
		try {
			return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
		} catch (IOException e) {
			Rvlog.logger.error("Unable to read markdown file " + file + ": " + e.getMessage());
			return "<html><body></body></html>";
		}
	}

	public static String parse(List<String> lines) {
		StringBuilder html = new StringBuilder("<html><body>");
		boolean bInList = false, bInParagraph = false;
		for (String raw : lines) {
			String line = raw.strip();
			boolean bItem = line.startsWith("- ") || line.startsWith("* ");
			// A paragraph ends at a blank line, a heading or a list item.
			if ((line.isEmpty() || line.startsWith("#") || bItem) && bInParagraph) {
				html.append("</p>");
				bInParagraph = false;
			}
			// Any line that isn't an item, a blank one included, ends the list.
			if (!bItem && bInList) {
				html.append("</ul>");
				bInList = false;
			}
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("#")) {
				// The level is the index of the first space, at most 6: "### Title" gives h3 with
				// "Title".
				int level = Math.min(line.indexOf(' ') > 0 ? line.indexOf(' ') : 1, 6);
				html.append("<h").append(level).append('>').append(inline(line.substring(level).strip())).append("</h").append(level).append('>');
			} else if (bItem) {
				if (!bInList) {
					html.append("<ul>");
					bInList = true;
				}
				html.append("<li>").append(inline(line.substring(2).strip())).append("</li>");
			} else {
				// Text lines in a row join into one paragraph, separated by a space.
				html.append(bInParagraph ? " " : "<p>").append(inline(line));
				bInParagraph = true;
			}
		}
		if (bInParagraph) html.append("</p>");
		if (bInList) html.append("</ul>");
		return html.append("</body></html>").toString();
	}

	private static String inline(String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Bold is replaced first, so "**x**" isn't read as italic. The lookarounds stop an
		// underscore inside a word from opening italic.
		return escaped.replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>").replaceAll("(?<![\\w*])[*_](.+?)[*_](?![\\w*])", "<i>$1</i>");
	}
}
