/*
 * Shared Swing widgets and style values for status displays. MyTextArea appends one line at a
 * time, can move the caret to the end so an enclosing scroll pane follows the newest text, and
 * echoes each line to Rvlog.logger when it is set. StatisticLabel shows "label: value" text inside
 * a light-gray line border with side padding, and colors itself by a three-state flag. It can also
 * list locators in an HTML tooltip, and the first such tooltip attaches a copy menu through
 * RvContextMenuHelper that copies that tooltip.
 */
package util.components;

import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import pov.RvLocator;

import util.logging.Rvlog;

public class RvComponentsFB {

    /**
     * These fonts and colors are static and not final, so reassigning one changes it for every
     * later user.
     */
    public static Font defaultFont = new java.awt.Font("Tahoma", Font.PLAIN, 12);
    public static Font highlitedFont = new java.awt.Font("Tahoma", Font.BOLD, 12);
    public static Color greenColor = new Color(0, 120, 0);
    public static Color greenColorBack = new Color(150, 200, 150);

    /**
     * a text area with autoscroll and logging
     *
     */
    public static class MyTextArea extends JTextArea {
        private static final long serialVersionUID = 1L;

        /**
         * adds one line
         *
         * @param text added text
         */
        public void add(String text) {
            add(text, true);
        }

        /**
         * adds one line
         *
         * @param text added text
         * @param autoscroll autoscroll
         */
        public void add(String text, boolean autoscroll) {
            append(text + "\n");
            // Setting the caret to the document length puts it after the appended newline, which
            // scrolls an enclosing scroll pane to the last line.
            if (autoscroll)
                setCaretPosition(getDocument().getLength());
            // While the logger is null, lines are kept only in the text area.
            if (Rvlog.logger != null)
                Rvlog.logger.info(text);
        }
    }

    /**
     * jlabel printing one value with 'autocolor'
     *
     */
    public static class StatisticLabel extends JLabel {

        private static final long serialVersionUID = 1L;
        /**
         * maintext keeps the label part between value updates, so "Errors" followed by setValue(3)
         * shows "Errors: 3".
         */
        private String maintext = "";
        private boolean copyMenuAdded = false;

        public StatisticLabel(String text) {
            super(text);
            this.maintext = text;
            setHorizontalAlignment(SwingConstants.LEFT);
            setFont(new java.awt.Font("Tahoma", Font.PLAIN, 10));
            setBorder(new LineBorder(Color.LIGHT_GRAY));

            // getBorder returns the line border set just above; it becomes the outer part of a
            // compound border with 5 pixels of padding on the left and right.
            Border border = getBorder();
            Border margin = new EmptyBorder(0, 5, 0, 5);
            setBorder(new CompoundBorder(border, margin));
            setOpaque(true);
            setVisible(true);
        }

        /**
         * set the value shown after the main text
         *
         * @param val
         */
        public void setValue(int val) {
            setText(maintext + ": " + val);
        }

        /**
         * set the main text and the value
         *
         * @param label
         * @param val
         */
        public void setValue(String label, int val) {
            this.maintext = label;
            setText(label + ": " + val);
        }

        /**
         * set the main text and the value
         *
         * @param label
         * @param content
         */
        public void setValue(String label, String content) {
            this.maintext = label;
            setText(label + ": " + content);
        }

        public void setTooltipFromList(List<RvLocator> locatorList) {
            // The tooltip is built as HTML so each <br> starts a new line; a locator without a
            // name is shown by its file path instead.
            String ttip = "<html>Liste " + maintext + "<br>";
            for (RvLocator locator : locatorList) {
                if (locator.name() == null) {
                    ttip += locator.getPathLocFile() + "<br>";
                } else {
                    ttip += locator.name() + "<br>";
                }
            }
            ttip += "</html>";
            this.setToolTipText(ttip);
            // The copy menu is registered only once on this label.
            if (!copyMenuAdded) {
                // The helper is built with fromTooltip true and an empty exclude string, so its
                // menu copies the whole current tooltip with the html tags removed; the flag stops
                // later calls from stacking more listeners and menus on this label.
                new RvContextMenuHelper(this, "Copier la liste", "", true);
                copyMenuAdded = true;
            }

        }

        /**
         * 
         * @param formatOK
         * 		 if true ok / if false alert / if null no score
         */
        public void setstate(Boolean formatOK, Boolean setListAsTooltip, List<RvLocator> locatorList) {
            // A null flag gives a black background and a plain font, true gives a light green
            // background with a bold font, and false gives a red background with yellow text; only
            // the false branch sets the foreground.
            if (formatOK == null) {
                setBackground(Color.black);
                setFont(new java.awt.Font("Tahoma", Font.PLAIN, 10));
            } else if (formatOK) {
                setBackground(greenColorBack);
                setFont(new java.awt.Font("Tahoma", Font.BOLD, 11));
            } else {
                setBackground(Color.red);
                setForeground(Color.yellow);
                Font f = new java.awt.Font("Tahoma", Font.BOLD, 11);
                setFont(f);
            }
            // The tooltip is cleared first so an old list disappears when no list is given;
            // setListAsTooltip is unboxed here, so it must not be null.
            setToolTipText(null);
            if (setListAsTooltip && locatorList != null && !locatorList.isEmpty()) {
                setTooltipFromList(locatorList);
            }
        }

    }

}
