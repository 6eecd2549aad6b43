/*
 * Models a time conflict between two scenario elements whose periods overlap, and finds such
 * conflicts. The static temporalOverlapForScenarioElt sweeps a list of elements while keeping a
 * set of still-open ones. For each overlapping pair it builds one conflict that holds both
 * elements and the overlap period, flags both elements, and names the conflicts MC-1, MC-2 and so
 * on in creation order. Each conflict exposes its name, element and scenario names, dates and a
 * duration in days through getters for the tree table and an HTML popup. Drawing and hit-testing
 * are handed to its elements, and a hovered conflict records itself in the selection context.
 */
package planning.my4DElement.moveConflict;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenarioElement;

import rv3D.Reflect;

import tuples.Points;

import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.orga.RvMethodHandler;

public class RvMy4DMoveConflictElement implements IRvTreeTableComponent {

	private static final int nbMinutesPerDay = 1440;  // nombre de minutes par jour
    private static final int nbSecondsPerDay = 86400; // nombre de secondes par jour

	private String m_id = "";
	public String getId() {
		return 	m_id;
	}
	public void setId(String id) {
		m_id = id;
	}

	private boolean m_isHovered = false;
	public boolean isHovered() {
		return m_isHovered;
	}
	public void setHovered(boolean val) {
		m_isHovered = val;
	}

	/**
	 * Hands the method name, which may carry a string argument, to RvMethodHandler with this
	 * object as the target, and returns whatever that yields.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		// A null result becomes an empty string, so table cells never receive null; any other
		// result is shown through toString().
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if (obj==null)
		{
			return new String("");

		}
		return obj.toString();
	}

	
	
	private String m_name = "";
	/**
	 * Both dates stay null until set, and the date-string, duration and popup methods dereference
	 * them, so both must be set first.
	 */
	private Calendar m_startDate;
	private Calendar m_endDate;
	@Reflect
	public String getName() {
		return m_name;
		
	}
	public void setName(String name) {
		m_name = name;
		
	}
	public String getType()
	{
		return "";
	}
	public Calendar getStartDate() {
		return m_startDate;
	}
	public void setStartDate(Calendar cal) {
		m_startDate = cal;
	}
	public Calendar getEndDate() {
		return m_endDate;
	}
	public void setEndDate(Calendar cal) {
		m_endDate = cal;
	}
	public String getStartDateString(String format)
	{
		return RvUtilDate.getDateTimeString(m_startDate.getTime() ,format);
	}
	public String getEndDateString(String format)
	{
		return RvUtilDate.getDateTimeString(m_endDate.getTime() ,format);
	}

	public double getDuration() {
		    long milsecs1= m_startDate.getTimeInMillis();
		    long milsecs2 = m_endDate.getTimeInMillis();

		    long diff = milsecs2 - milsecs1;


		    // Integer division drops leftover seconds before the conversion to days, so 90 seconds
		    // counts as 1 minute. For example, 08:00 to 20:00 the next day is 2160 minutes, and
		    // 2160/1440 gives 1.5 days.
		    long dminutes = diff / (60 * 1000);
		    return dminutes/(double)nbMinutesPerDay;

	}
	public String getDurationString()
	{
		return new StringBuilder().append(getDuration()).toString();
	
	}
	public String getDurationSmartString() {
			
		return RvMy4DHelper.getDurationSmartString( (long)getDuration());
		
	}
	
	private ArrayList<My4DynScenarioElement> m_scenarioElementList = new ArrayList<My4DynScenarioElement>();
	public ArrayList<My4DynScenarioElement> getScenarioElementList()
	{
		return m_scenarioElementList;
	}
	@Reflect
	public String getScenarioElement1() {
		// Returns the name of the first linked element, or an empty string when fewer than one is
		// linked; getScenarioElement2 does the same with the second.
		return m_scenarioElementList != null && m_scenarioElementList.size()>=1 
				? m_scenarioElementList.get(0).getName() 
				: "";

	}
	@Reflect
	public String getScenarioElement2() {
		return m_scenarioElementList != null && m_scenarioElementList.size()>=2 
				? m_scenarioElementList.get(1).getName() 
				: "";
	}
	
	@Reflect
	public String getScenario1() {
		// Returns the name of the first element's parent scenario, unlike getScenarioElement1,
		// which returns the element's own name.
		return m_scenarioElementList != null && m_scenarioElementList.size()>=1 
				? m_scenarioElementList.get(0).getParent().getName() 
				: "";

	}
	@Reflect
	public String getScenario2() {
		return m_scenarioElementList != null && m_scenarioElementList.size()>=2 
				? m_scenarioElementList.get(1).getParent().getName() 
				: "";

	}
	
	public boolean addScenarioElement(final My4DynScenarioElement activity) {
		// Duplicates are refused, and the return value tells whether the list changed;
		// removeScenarioElement likewise returns false when the element was absent.
		if (!m_scenarioElementList.contains(activity))
		{
			m_scenarioElementList.add(activity);
			return true;
		}
		return false;
	}
	public boolean removeScenarioElement(final My4DynScenarioElement activity) {
		if (m_scenarioElementList.contains(activity))
		{
			m_scenarioElementList.remove(activity);
			return true;
		}
		return false;
	}
	
	/**
	 * Draws and hit-tests the scenario elements of this move conflict.
	 * 
	 * @param mousePosition
	 *            the 2D point to be tested
	 * @param width
	 *            the width of activity box bar that will be drawn
	 * @return true when hovered
	 */
	public boolean drawSelectCoActivity(final boolean bDraw,final Points.Point2f mousePosition, Graphics2D g2, final Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			RvMy4DynScenarioPlanningSelectionContext selectionContext, final int width) {

		boolean bSomethingIsHovered = false;
	
		for (int i=0; i<m_scenarioElementList.size(); i++)
		{
			My4DynScenarioElement scenarioElement = m_scenarioElementList.get(i);
		
			// Passes this conflict's own start and end dates so each element can draw or test only
			// the conflicting span.
			if (scenarioElement.drawSelectCoActivity( bDraw, mousePosition, g2, this,  selectionContext, dateStart, planningDisplayGranularity, width, m_startDate, m_endDate ))
			{
				bSomethingIsHovered = true;
				// The hovered list in the selection context is created lazily on the first hit.
				// This conflict is appended once per hovered element, so it can appear twice when
				// both of its elements are hit.
				ArrayList<RvMy4DMoveConflictElement> hoveredCoactivities = selectionContext.m_hoveredMoveConflict;
				if (hoveredCoactivities==null)
				{
					hoveredCoactivities = new ArrayList<RvMy4DMoveConflictElement>();
					selectionContext.m_hoveredMoveConflict = hoveredCoactivities;
				}
				hoveredCoactivities.add(this);
					
			}
		}
		return bSomethingIsHovered;
	}

	public String getPopupDescription() {
		// Builds an HTML fragment for a popup. Dates use the dd.MM.yyyy HH:mm pattern, and the
		// duration is the fractional day count from getDuration.
		String str = "<H3><font color=\"black\">" +
				m_name +
				"</H3></font>";
		str += "<p>    Activités concernées :</p>";
		str += "<p>      - " + getScenarioElement1() +"</p>";
		str += "<p>      - " + getScenarioElement2() +"</p>";
		str += "<p>    Volumes concernés :</p>";
		str += "<p>    Plage temporelle :</p>";
		str += "<p>      - du " + RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm") +
								" au " + RvUtilDate.getDateTimeString(m_endDate.getTime(),"dd.MM.yyyy HH:mm") + "</p>";
		str += "<p>      - durée (jours) " + getDuration() +"</p>";

		return str;
	}
	
	static public List<RvMy4DMoveConflictElement> temporalOverlapForScenarioElt(List<My4DynScenarioElement> scenarioEltList) {

		final List<RvMy4DMoveConflictElement> moveConflictList = new ArrayList<RvMy4DMoveConflictElement>();
		// Holds the elements seen so far whose periods may still overlap later elements.
		final List<My4DynScenarioElement> openScenarioElts = new ArrayList<My4DynScenarioElement>();

		for (int i = 0; i < scenarioEltList.size(); i++) {
			final My4DynScenarioElement currentScenarioElt = scenarioEltList.get(i);
			// Elements that are null or have no start date are skipped and never become open.
			if (currentScenarioElt == null || currentScenarioElt.getStartDate() == null)
				continue;
			final long startTimeCurrentScenarioElt = currentScenarioElt.getStartDate().getTimeInMillis();

			// Iterating over a copy lets expired elements be removed from openScenarioElts inside
			// the loop without shifting indices or breaking the iteration.
			final List<My4DynScenarioElement> openScenarioElts_tmp = new ArrayList<My4DynScenarioElement>();
			for (My4DynScenarioElement scenarioElt: openScenarioElts) {
				openScenarioElts_tmp.add(scenarioElt);
			}
	
			for (int j = 0; j < openScenarioElts_tmp.size(); j++) {
				final My4DynScenarioElement openScenarioElt = openScenarioElts_tmp.get(j);

				final long endTimeOpenScenarioElt = openScenarioElt.getEndDate().getTimeInMillis();

				// An open element that ended before the current one starts is dropped; equal
				// instants still count as overlapping. For example, with A from day 1 to 5 and B
				// from day 3 to 8, B meets A (3 ≤ 5) and gives a conflict from 3 to min(5, 8) = 5.
				// A later element C starting on day 6 drops A (6 > 5) and conflicts with B from 6
				// to 8.
				if (startTimeCurrentScenarioElt > endTimeOpenScenarioElt)
				{
					openScenarioElts.remove(openScenarioElt);
				} else {
					// computes the exact time period of the move conflict (ie. the overlap duration/period)
					final RvMy4DMoveConflictElement moveConflit = new RvMy4DMoveConflictElement();
					currentScenarioElt.setMoveConflictFlag(true);
					openScenarioElt.setMoveConflictFlag(true);
					moveConflit.addScenarioElement(currentScenarioElt);
					moveConflit.addScenarioElement(openScenarioElt);
					// The conflict starts at the current element's start and ends at the earlier
					// of the two end dates.
					moveConflit.setStartDate(currentScenarioElt.getStartDate());
					final long min = Math.min(openScenarioElt.getEndDate().getTimeInMillis(),
																				 currentScenarioElt.getEndDate().getTimeInMillis());
					// A new Calendar is built for the end so the conflict does not share either
					// element's end Calendar, whereas the start is shared.
					final Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(min);
					moveConflit.setEndDate(cal);
					moveConflictList.add(moveConflit);
				}
			}
			// Every valid element becomes open after it is compared, so it can be tested against
			// all later elements.
			openScenarioElts.add(currentScenarioElt);
 		}
		
		// set Names
		int ctr = 0;
		for( RvMy4DMoveConflictElement elem : moveConflictList )
		{
			// Names follow creation order starting at 1, giving MC-1, MC-2 and so on.
			elem.setName("MC-"+(ctr+1));
			ctr++;
		}
		
		return moveConflictList;
	}

	
	

}
