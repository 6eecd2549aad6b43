/*
 * Models a co-activity: two planning activities whose volumes overlap in both time and space, with
 * the shared time window, the activities and volumes involved, and @Reflect getters that a tree
 * table reads by method name through getAttribute. temporalAndSpatialOverlap sweeps activities
 * sorted by start time, keeping a list of still-open activities, and calls spatialOverlap for each
 * open one. spatialOverlap builds one element per overlapping volume pair and flags both
 * activities, and the results are then numbered. While painting, drawSelectCoActivity lets each
 * activity draw itself and records hovered elements in the shared selection context.
 */
package planning.my4DElement.coactivities;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.volumes.RvMy4DVolume;

import rv3D.Reflect;

import tuples.Points;

import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.orga.RvMethodHandler;

public class RvMy4DCoActivityElement implements IRvTreeTableComponent
{
  private static final int nbMinutesPerDay = 60 * 24;
  private static final int nbSecondsPerDay = 60 * nbMinutesPerDay;
  
  // codes to implement IRvTreeTableComponent
  
  /**
   * Id
   */
  private String m_id = "";
  public String getId() { return m_id; }
  public void setId(String id) { m_id = id; }

  /**
   * hovered fields
   */
  private boolean m_isHovered = false;
  public boolean isHovered() { return m_isHovered; }
  public void setHovered(boolean val) { m_isHovered = val; } 

  /** 
   * get attribute
   */
  @Override
  public Object getAttribute(String methodNameWithPossibleStringArgument)
  {
    // Resolves the name, which may carry a string argument, into a call on this object through
    // RvMethodHandler, so any @Reflect getter here can be reached by its name.
    return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
  }
  
  /** get string attribute only */
  @Reflect
  public Object getAttributeString(String methodNameWithPossibleStringArgument)
  {
    Object obj = getAttribute(methodNameWithPossibleStringArgument);
    // A null result becomes an empty string, so callers always get text back.
    if (obj == null) return new String("");
    return obj.toString();
  }

  // name
  private String m_name = "";
  @Reflect
  public String getName() { return m_name; }
  public void setName(String name) { m_name = name; }
  
  // type
  @Reflect
  public String getType() { return ""; }
  public String type() { return ""; };
  
  // date (activity start)
  private Calendar m_activityStartDate;
  
  // date (activity end)
  private Calendar m_activityEndDate; 
  
  /** get start date as a string */
  @Reflect
  public String getStartDateString(String format) { return ""; }
  
  // get end date as a string
  @Reflect
  public String getEndDateString(String format) { return ""; }

  /**
   * activity
   */
  
  // activity start
  public Calendar getActivityStartDate() { return m_activityStartDate; }
  public void setActivityStartDate(Calendar cal) { m_activityStartDate = cal; }
  
  // activity end
  public Calendar getActivityEndDate() { return m_activityEndDate; }
  public void setActivityEndDate(Calendar cal) { m_activityEndDate = cal; }
  
  // activity start as a string
  public String getActivityStartDateString(String format) { return RvUtilDate.getDateTimeString(m_activityStartDate.getTime(), format); }
  
  // activity end as a string
  public String getActivityEndDateString(String format) { return RvUtilDate.getDateTimeString(m_activityEndDate.getTime(), format); }
  
  /**
   * duration (in days)
   */
  public double getDuration()
  {
    // Subtracts the millisecond times, truncates to whole minutes and divides by 1440; for
    // example, 36 hours apart gives 2160 minutes and 1.5 days. Both dates must be set, and an end
    // before the start gives a negative value.
    long milsecs1 = m_activityStartDate.getTimeInMillis();
    long milsecs2 = m_activityEndDate.getTimeInMillis();
    long diff = milsecs2 - milsecs1;
    long dminutes = diff / (60 * 1000);
    return dminutes / 1440.0;
  }
  
  public String getDurationString() { return "" + getDuration(); }
  
  @Reflect
  public String getDurationSmartString()
  {
    // The cast drops the fractional day, so 1.5 days is passed on as 1.
    return RvMy4DHelper.getDurationSmartString((long)getDuration());
  }
  
  /**
   * list of related activities
   */
  private ArrayList<RvMy4DActivityNode> m_activityList = new ArrayList<RvMy4DActivityNode>();
  /**
   * Returns the list field itself, so changes made by callers change this element.
   */
  public ArrayList<RvMy4DActivityNode> getActivityList() { return m_activityList; }
  
  // get name of the activity 1 (if any). return empty string if not.
  @Reflect
  public String getNameActivity1() { return m_activityList != null && m_activityList.size() >= 1 ? m_activityList.get(0).getName() : ""; }
  
  // get name of the activity 2 (if any). return empty string if not.
  @Reflect
  public String getNameActivity2() { return m_activityList != null && m_activityList.size() >= 2 ? m_activityList.get(1).getName() : ""; }
  
  /**
   * list of related volumes
   */
  private ArrayList<RvMy4DVolume> m_volumeList = new ArrayList<RvMy4DVolume>();
  public ArrayList<RvMy4DVolume> getVolumeList() { return m_volumeList; }

  // get name of the volume 1 (if any). return empty string if not.
  @Reflect
  public String getNameVolume1() { return m_volumeList != null && m_volumeList.size() >= 1 ? m_volumeList.get(0).getItem().getName() : ""; }
  
  // get name of the volume 2 (if any). return empty string if not.
  @Reflect
  public String getNameVolume2() { return m_volumeList != null && m_volumeList.size() >= 2 ? m_volumeList.get(1).getItem().getName() : ""; }

  /**
   * add a volume
   */
  public boolean addVolume(RvMy4DVolume volume)
  {
    // Adds only when no equal entry exists and reports whether the list changed; the other add and
    // remove methods follow the same contains check.
    if (!(m_volumeList.contains(volume)))
    {
      m_volumeList.add(volume);
      return true;
    }
    return false;
  }

  /**
   * remove a volume
   */
  public boolean removeVolume(RvMy4DVolume volume)
  {
    if (m_volumeList.contains(volume))
    {
      m_volumeList.remove(volume);
      return true;
    }
    return false;
  }

  /**
   * add an activity
   */
  public boolean addActivity(RvMy4DActivityNode activity)
  {
    if (!(m_activityList.contains(activity)))
    {
      m_activityList.add(activity);
      return true;
    }
    return false;
  }

  /**
   * remove an activity
   */
  public boolean removeActivity(RvMy4DActivityNode activity)
  {
    if (m_activityList.contains(activity))
    {
      m_activityList.remove(activity);
      return true;
    }
    return false;
  }

  /**
   * draw related activities as hovered and set hovered activities (if any)
   */
  public boolean drawSelectCoActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, 
                                      RvMy4DPlanningSelectionContext selectionContext, int width)
  {
    boolean bSomethingIsHovered = false;
    for (int i = 0; i < m_activityList.size(); i++)
    {
      RvMy4DActivityNode activity = m_activityList.get(i);
      // Each activity draws against this element's time window and returns true when the mouse is
      // over it.
      if (activity.drawSelectCoActivity(bDraw, mousePosition, g2, this, selectionContext, dateStart, planningDisplayGranularity, width, m_activityStartDate, m_activityEndDate))
      {
        bSomethingIsHovered = true;
        // selection list 
        ArrayList<RvMy4DCoActivityElement> hoveredCoactivities = selectionContext.m_hoveredCoactivities;
        // The hovered list in the selection context is created on first use. This element is added
        // once per hovering activity, so it can appear twice.
        if (hoveredCoactivities == null)
        {
          hoveredCoactivities = new ArrayList<RvMy4DCoActivityElement>();
          selectionContext.m_hoveredCoactivities = hoveredCoactivities;
        }
        hoveredCoactivities.add(this);
      }
    }
    return bSomethingIsHovered;
  }
  
  /** 
   * popup description 
   */
  public String getPopupDescription()
  {
    // Builds HTML with French labels listing at most the first two activities and volumes, empty
    // where missing, then the time range and duration; both dates must be set.
    String description = "<H3><font color=\"black\">" + m_name + "</H3></font>";
    description += "<p>    Activités concernées :</p>";
    description += "<p>      - " + getNameActivity1() + "</p>";
    description += "<p>      - " + getNameActivity2() + "</p>";
    
    description += "<p>    Volumes concernés :</p>";
    description += "<p>      - " + getNameVolume1() + "</p>";
    description += "<p>      - " + getNameVolume2() + "</p>";
    
    description += "<p>    Plage temporelle :</p>";
    description += "<p>      - du " + RvUtilDate.getDateTimeString(m_activityStartDate.getTime(), "dd.MM.yyyy HH:mm") + " au " + RvUtilDate.getDateTimeString(m_activityEndDate.getTime(), "dd.MM.yyyy HH:mm") + "</p>";
    description += "<p>      - durée (jours) " + getDuration() + "</p>";
    
    return description;
  }
 
  /**
   * co-activities
   */
  public static List<RvMy4DCoActivityElement> spatialOverlap(RvMy4DActivityNode activity1, RvMy4DActivityNode activity2)
  {
    // Stays null rather than empty when no volume pair overlaps, so callers must check for null.
    List<RvMy4DCoActivityElement> coActivityList = null;
    for (int j = 0; j < activity1.getVolumeList().size(); j++)
    {
      RvMy4DVolume volume1 = activity1.getVolumeList().get(j);
      for (int k = 0; k < activity2.getVolumeList().size(); k++)
      {
        RvMy4DVolume volume2 = activity2.getVolumeList().get(k);
        // A pair matches when it is the same volume or when the two items' rough bounding boxes
        // intersect. Each matching pair gives its own element: activities with volumes A,B and B,C
        // yield one for the shared B,B plus one for each other intersecting pair, and for B,B the
        // second addVolume is skipped as a duplicate.
        if (volume1 == volume2 || volume1.getItem().intersectsRoughAABB(volume2.getItem()))
        {
          // create co-activity
          RvMy4DCoActivityElement coActivity = new RvMy4DCoActivityElement();
          activity1.setCoActivity(true);
          activity2.setCoActivity(true);
          coActivity.addActivity(activity1);
          coActivity.addActivity(activity2);
          coActivity.addVolume(volume1);
          coActivity.addVolume(volume2);
          // in order to not have more temporal activity we simply put start date of the second activity
          coActivity.setActivityStartDate(activity2.getStartDate());
          // end date is the earlier of both activity end dates
          long min = Math.min(activity1.getEndDate().getTimeInMillis(), activity2.getEndDate().getTimeInMillis());
          // In the sweep below, activity2 is the later-starting one, so the window runs from its
          // start to the earlier end: activities 08:00–18:00 and 12:00–20:00 give 12:00–18:00. The
          // end is rebuilt as a new default-zone Calendar from the minimum milliseconds.
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(min);
          coActivity.setActivityEndDate(cal);
          if (coActivityList == null) coActivityList = new ArrayList<RvMy4DCoActivityElement>();
          coActivityList.add(coActivity);
        }
      }
    }
    return coActivityList;
  }
 
  /** detect co-activities (spatial and temporal overlap) */
  public static List<RvMy4DCoActivityElement> temporalAndSpatialOverlap(List<RvMy4DActivityNode> activityList)
  {
    List<RvMy4DCoActivityElement> coActivityList = new ArrayList<RvMy4DCoActivityElement>();
    List<RvMy4DActivityNode> openActivities = new ArrayList<RvMy4DActivityNode>();
    // Clears every coactivity flag first, since spatialOverlap only ever sets them to true.
    for (RvMy4DActivityNode activity : activityList) activity.setCoActivity(false);
    // for all activities as in input (already sorted by start time)
    for (int i = 0; i < activityList.size(); i++)
    {
      // take activity 1
      RvMy4DActivityNode currentActivity = activityList.get(i); 
      
      // remove closed activities from open list
      long startTimeCurrentActivity = currentActivity.getStartDate().getTimeInMillis(); 
      
      // Iterates over a copy, so removing closed activities from openActivities does not shift the
      // indices being walked.
      List<RvMy4DActivityNode> openActivities_tmp = new ArrayList<RvMy4DActivityNode>();
      for (RvMy4DActivityNode activity : openActivities) openActivities_tmp.add(activity);
      for (int j = 0; j < openActivities_tmp.size(); j++)
      {
        RvMy4DActivityNode openActivity = openActivities_tmp.get(j);
        long endTimeOpenActivity = openActivity.getEndDate().getTimeInMillis();   
        // The comparison is strict, so an activity ending exactly when the current one starts is
        // still tested. Because input starts ascend, a closed activity can never overlap a later
        // one and is dropped for good.
        if (startTimeCurrentActivity > endTimeOpenActivity)
        {
          openActivities.remove(openActivity);
        }
        else
        {
          // spatial test
          List<RvMy4DCoActivityElement> lst = spatialOverlap(openActivity, currentActivity);
          if (lst != null && lst.size() > 0) coActivityList.addAll(lst);
        }
      }
      // add activity to open list
      openActivities.add(currentActivity);
    }
    // Names the elements CA-1, CA-2 and so on, in the order they were detected.
    int ctr = 0;
    for (RvMy4DCoActivityElement elem : coActivityList)
    {
      elem.setName("CA-" + (ctr + 1));
      ctr++;
    }
    return coActivityList;
  }
}
