/*
 * Models a planning row that groups activity children under one named business line. compile gives
 * this node and its children their vertical positions, and both draw methods read that stored
 * position, so compile must run before drawing. The draw methods paint the separator line (and, in
 * the name column, the label), pass the same mouse and selection context on to every child, and
 * return true if anything under the mouse was hovered. containsVolume and the popup description
 * also look at the children, for volume membership and for the overall date range.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Calendar;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvPopupProvider;

import tuples.Points;

import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;

//*****************************************************************************************************************************
/**
 *
 * Class RvMy4DBusinessNode, define a business node grouping activity nodes.
 *
 */

public class RvMy4DBusinessNode extends My4DTask  implements IRvPopupProvider {

    /**
     * Secondary identifier, empty until setId2 is called; this class only stores it and hands it
     * back.
     */
    private String m_id2 = "";
    public String getId2() {
        return m_id2;
    }

    public void setId2(String _id) {
        this.m_id2 = _id;
    }

    RvMy4DBusinessNode() {
    }

    /**
     * Sets only the name; every other field keeps the superclass default.
     */
    RvMy4DBusinessNode(String name) {
        this.m_name = name;
    }
    
    RvMy4DBusinessNode(String[] rawData,
                             String id,
                             ArrayList<String> successor,
                             String name,
                             String duration,
                             String type,
                             Calendar startDate,
                             Calendar endDate,
                             Calendar earliestStartDate,
                             Calendar earliestEndDate,
                             Calendar latestStartDate,
                             Calendar latestEndDate,
                             String constraintType,
                             String wbs) {
        // The "" + duration concatenation passes a non-null String through unchanged, but turns a
        // null duration into the text "null".
        super(rawData,
                id,
                successor,
                name,
                "" + duration,
                type,
                startDate,
                endDate,
                earliestStartDate,
                earliestEndDate,
                latestStartDate,
                latestEndDate,
                constraintType,
                wbs);
    }

    /**
     * Places the business line at posY and stacks children below it, one activity line each, in
     * list order. For example, posY=100, businessLineSize=30 and activityLineSize=20 with three
     * children gives child positions 130, 150 and 170. Always returns true, whatever the
     * children's compile calls return.
     */
    public boolean compile(int posY) {
        super.m_posY = posY;
        int activityPos = super.m_posY + getPlanningSetting().m_businessLineSize;
        for (My4DTask child : super.m_children) {
            child.compile(activityPos);
            activityPos += getPlanningSetting().m_activityLineSize;
        }
        return true;
    }

    public boolean drawSelectNameSection(boolean bDraw,
                                         Points.Point2f mousePosition,
                                         Graphics2D g2,
                                         Calendar dateStart,
                                         RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
                                         RvMy4DPlanningSelectionContext selectionContext,
                                         int width) {
        // When the planning is not showing all tasks and this node is not My4D data, nothing is
        // drawn or hit-tested, children included, and the node reports no hover.
        if (!m_my4DPlanning.getDislayAllTaskStatus() && !m_bIsMy4Data) {
            return false;
        }

        // Initialisation---------------------------------------------------------------------------------------------------------
        boolean bSomethingIsHovered = false;
        Paint hedgePaint = new Color(100, 100, 100);
        Stroke fillStroke = null;
        Stroke hedgeStroke = new BasicStroke(0.5f);
        Composite fillComposite = null;
        Composite hedgeComposite = null;
        AffineTransform identity = new AffineTransform();
        identity.setToIdentity();

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int lineHeight = settings.m_businessLineSize;
        int activityLineHeight = settings.m_activityLineSize;
        int verticalHeader = settings.m_verticalHeader;
        Paint businessFillPaint = new Color(255, 255, 255);

        // Check hovered
        if(RvUtilJava2D.drawSelectRectangle(bDraw,
                mousePosition,
                g2,
                new Points.Point2d(0, this.m_posY),
                verticalHeader,
                lineHeight+ activityLineHeight*m_children.size(),
                RvAppState.DrawingStyle.FILLED,
                businessFillPaint,
                hedgePaint,
                fillStroke,
                hedgeStroke,
                fillComposite,
                hedgeComposite)) {
            bSomethingIsHovered = true;
            selectionContext.m_hoveredBusinessNode = this;
        }
        // Separator line across the full panel width at the top edge of the group.
        if (bDraw) {
            RvUtilJava2D.drawLine(g2, new Points.Point2d(0, this.m_posY), new Points.Point2d(width, this.m_posY), hedgePaint, hedgeStroke, hedgeComposite);
        }

        // Désigne
        String businessText = "" + m_name;
        if (bDraw) {
            Font font = new Font("Arial", Font.PLAIN, 16);
            float height = RvUtilJava2D.getHeightTextLayout(g2, businessText, font);
            // The y position is posY plus half the line height plus half the text height, e.g.
            // posY + 15 + 6 for a 30-pixel line and 12-pixel text, which centres the label
            // vertically in the business line.
            RvUtilJava2D.drawTextLayout(g2,
                    businessText,
                    new Points.Point2d(0, this.m_posY + 0.5 * lineHeight + 0.5*height),
                    font,
                    false,
                    new java.awt.Color(0, 0, 0),
                    new java.awt.Color(0, 0, 0),
                    2f,
                    0.0f, identity);
        }

        // Children
        for (My4DTask child : super.m_children) {
            // Every child is drawn and tested even after an earlier hit, so the result is true if
            // this node or any child is hovered.
            if (child.drawSelectNameSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                bSomethingIsHovered = true;
            }
        }
        return bSomethingIsHovered;
    }

    public boolean drawSelectGraphicSection(boolean bDraw,
                                            Points.Point2f mousePosition,
                                            Graphics2D g2,
                                            Calendar dateStart,
                                            RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
                                            RvMy4DPlanningSelectionContext selectionContext,
                                            int width) {
        // Same visibility rule as the name section, so both columns show or hide this group
        // together.
        if (!m_my4DPlanning.getDislayAllTaskStatus() && !m_bIsMy4Data) {
            return false;
        }

        // Initialisation---------------------------------------------------------------------------------------------------------
        boolean bSomethingIsHovered = false;
        Paint hedgePaint = new Color(100, 100, 100);
        Stroke fillStroke = null;
        Stroke hedgeStroke = new BasicStroke(0.5f);
        Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
        Composite hedgeComposite = null;
        AffineTransform identity = new AffineTransform();
        identity.setToIdentity();

        RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
        int lineHeight = settings.m_businessLineSize;
        int activityLineHeight = settings.m_activityLineSize;
        int verticalHeader = settings.m_verticalHeader;

        // In the graphic column the group draws only its separator line; the returned hover state
        // comes solely from the children.
        if (bDraw) {
            RvUtilJava2D.drawLine(g2, new Points.Point2d(0, this.m_posY), new Points.Point2d(width, this.m_posY), hedgePaint, hedgeStroke, hedgeComposite);
        }

        // Children
        for (My4DTask child : super.m_children) {
            if (child.drawSelectGraphicSection(bDraw, mousePosition, g2, dateStart, planningDisplayGranularity, selectionContext, width)) {
                bSomethingIsHovered = true;
            }
        }
        return bSomethingIsHovered;
    }

    /**
     * True only when every child contains the item, so a node with no children returns true. Each
     * child is cast to RvMy4DActivityNode, so a child of any other My4DTask subtype throws
     * ClassCastException here.
     */
    public boolean containsVolume(RvDEItem item) {
        for (My4DTask child : super.m_children) {
            RvMy4DActivityNode activity = (RvMy4DActivityNode) child;
            if (!activity.containsVolume(item)) return false;
        }
        return true;
    }

    public String getPopupDescription() {
        // Builds HTML with French labels: the name as a heading, the time span taken from all
        // children's start and end dates in dd.MM.yyyy HH:mm format, and the total duration in
        // days.
        String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";
        str += "<p>    Plage temporelle :</p>";
        str += "<p>      - du " + RvUtilDate.getDateTimeString(getAllChildrenStartDate().getTime(), "dd.MM.yyyy HH:mm") + " au " + RvUtilDate.getDateTimeString(getAllChildrenEndDate().getTime(), "dd.MM.yyyy HH:mm") + "</p>";
        str += "<p>      - durée (jours) " + getAllChildrenDuration() + "</p>";
        // The successor section appears only when the list exists and is non-empty, which keeps
        // the popup free of an empty heading.
        if (m_successors != null && m_successors.size() > 0) {
            str += "<p>    Successeurs :</p>";
            ArrayList<String> lst = getSucessorString();
            for (String successorStr : lst) {
                str += "<p>      - " + successorStr + "</p>";
            }
        }
        return str;
    }

    /**
     * Fixed label marking this task's origin as a business grouping rather than an activity.
     */
    public String getOriginSourceType() {
        return "Business";
    }
}
