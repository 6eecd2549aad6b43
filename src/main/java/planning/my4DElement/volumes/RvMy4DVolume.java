/*
 * Wraps one scene item (RvDEItem) as a planning volume and tracks the activity nodes linked to it.
 * Each link is mirrored in the item's metadata under KEY_LINKED_ACTIVITIES as a '#'-joined id
 * string. readBinary restores the item, a list of activity ids held only as strings until
 * addActivity attaches real nodes, and an RGB colour; writeBinary emits the same sequence.
 * updateCoactivityFlag recolours the item red or back to its group colour when its linked
 * activities enter or leave coactivity. The class also supplies context-menu entries and string
 * lookups for a tree table.
 */
package planning.my4DElement.volumes;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;

import event.RvContextMenuEvent;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import main.MySurveyAppState;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.tasks.RvMy4DActivityNode;

import rv3D.Reflect;

import settings.RvGraphicalSettings;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

public class RvMy4DVolume implements IRvMenuProvider,IRvTableDisplayable,IRvTreeTableComponent {
	
	/**
	 * Metadata key whose value joins activity ids with '#', e.g. "a1#a2"; addActivity and
	 * removeActivity keep it in step with m_activityList.
	 */
	public static final String KEY_LINKED_ACTIVITIES = "LINKED_ACTIVITIES";
	
	protected RvMy4DPlanning m_my4DPlanning;
	protected RvAppState m_appState;
	
	public RvMy4DPlanning getMy4DPlanning() {
		return m_my4DPlanning;
	}
	public void setMy4DPlanning(RvMy4DPlanning root) { 
		m_my4DPlanning = root; 
	}
	
	/**
	 * Null when no planning is attached.
	 */
	public MySurveyAppState getAppState() {
		return m_my4DPlanning!=null ? m_my4DPlanning.getAppState() : null;
	}

	private RvDEItem m_item = null;
	public RvDEItem getItem() { 
		return m_item;
	}
	
	
	/**
	 * Saved to and restored from the binary stream, but getItemColor does not read it: it uses the
	 * item's group colour.
	 */
	private Color m_itemColor = Color.YELLOW;
	public Color getItemColor() {
		return m_item == null ?  Color.YELLOW : m_item.getGroup().color();
	}
	
	/**
	 * Red marks coactivity; otherwise the group colour is restored. The shape is marked obsolete
	 * and a recalculation event is fired so the view redraws with the new colour.
	 */
	private void setColorItem(boolean bCoactivityFlag) {
		if (m_item == null)
			return;
		if (bCoactivityFlag)
			m_item.setOverrideColor(Color.RED, false, false);
		else
			m_item.setOverrideColor(getItemColor(), false, false);
		m_item.makeShapeObsolete();
		m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
	}
	
	private boolean m_isInCoactivity = false;
	public boolean getIsInCoactivity() {	
		return m_isInCoactivity;
	}
	public void setIsInCoactivity(boolean bValue) { 
		m_isInCoactivity = bValue; 
	}
	/**
	 * bUpdate starts as the current flag. If the volume is in coactivity, any activity still in
	 * coactivity cancels the change; if not, the first activity in coactivity triggers it.
	 * Example: flag false, activities [false, true] gives bUpdate true, the flag becomes true and
	 * the item turns red. An empty list turns a true flag false and leaves false alone. The item
	 * is recoloured only when the flag flips.
	 */
	public void updateCoactivityFlag() {
		boolean bUpdate = m_isInCoactivity;
		for (RvMy4DActivityNode activity : m_activityList) {
			if (m_isInCoactivity) {
				if (!activity.getCoActivity())
					continue;
				bUpdate = false;
				break;
			}
			else {
				if (activity.getCoActivity()) {
					bUpdate = true;
					break;
				}
				continue;
			}
		}
		if (bUpdate) {
			m_isInCoactivity = !m_isInCoactivity; 
			setColorItem(m_isInCoactivity);
		}
	}
	

	public void setItemColor(Color color) {
		 m_itemColor = color;
	}
	
	
	private ArrayList<RvMy4DActivityNode> m_activityList = new ArrayList<>();
	public ArrayList<RvMy4DActivityNode> getActivityList() {
		return m_activityList; 
	}
	
	/**
	 * Activity ids read from the stream before the matching activity nodes exist.
	 */
	private ArrayList<String> m_activityIdList_tmp = new ArrayList<>();
	/**
	 * Replaces the contents rather than the list reference; null leaves it empty.
	 */
	public void setActivityIdList_tmp(ArrayList<String> lst) {
		m_activityIdList_tmp.clear();
		if (lst!=null)
			m_activityIdList_tmp.addAll(lst);
	}
	public ArrayList<String> getActivityIdList_tmp() {
		return m_activityIdList_tmp;
	}
	/**
	 * Returns a fresh list. While no nodes are linked it falls back to the ids held from the last
	 * read.
	 */
	public ArrayList<String> getActivityIdList_copy() {
		ArrayList<String> lst = new ArrayList<>();
		if (m_activityList==null || m_activityList.size() == 0 ) {
			lst.addAll(m_activityIdList_tmp);
			return lst;
		}
		for (RvMy4DActivityNode activity : m_activityList) {
			lst.add(activity.getId());
		}
		return lst;
	}
	

	@Reflect
	public String getName() {  return m_item != null ? m_item.getName() : "";	}
	@Reflect
	public String getType() {  return m_item != null ? m_item.type() : ""; }
	public String type() {  return m_item != null ? m_item.type() : "";}
	@Reflect
	public String getDurationSmartString() {  return "";	}
	@Reflect
	public String getStartDateString() {  return "";	}
	@Reflect
	public String getEndDateString() {  return "";	}
		

	
	public RvMy4DVolume() {}

	
	public RvMy4DVolume(RvMy4DPlanning my4DPlanning) {
		m_item = null;
		m_my4DPlanning = my4DPlanning;
	}
	
	public RvMy4DVolume(RvMy4DPlanning my4DPlanning,RvDEItem item) {
		m_item = item;
		m_my4DPlanning = my4DPlanning;
	}
	
	/**
	 * Duplicates are detected with contains, so nothing is appended twice and false is returned.
	 * The id is appended with a '#' only when the string is non-empty: "a1" plus a2 gives "a1#a2".
	 * m_item must be set.
	 */
	public boolean addActivity(RvMy4DActivityNode activity, boolean bFireEvent) {
		if (m_activityList.contains(activity) == false) {
			m_activityList.add(activity);
			String linkedActivityIds = (String)m_item.getMetadata(KEY_LINKED_ACTIVITIES);
			if (linkedActivityIds == null)
				linkedActivityIds = "";
			linkedActivityIds += (linkedActivityIds.equals("")? "" : "#")+ activity.getId();
			m_item.addMetadata(KEY_LINKED_ACTIVITIES, linkedActivityIds, bFireEvent);
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the metadata string without every entry equal to the id after trimming: removing a2
	 * from "a1#a2#a3" gives "a1#a3". The metadata is written silently and METADATA_SET_MODIFIED is
	 * fired separately on request. Returns true whenever the node was listed, even with no
	 * metadata.
	 */
	public boolean removeActivity(RvMy4DActivityNode activity, boolean bFireEvent) {
		if (m_activityList.contains(activity)) {
			m_activityList.remove(activity);
			String linkedActivityIds = (String)m_item.getMetadata(KEY_LINKED_ACTIVITIES);
			if (linkedActivityIds != null) {
				String linkedActivityIds_new = "";
				String[] tmpSplit = linkedActivityIds.split("#");
				for (int i=0 ; i<tmpSplit.length ; i++) {
					String id = tmpSplit[i].trim();
					if (activity.getId().equals(id) == false) {
						linkedActivityIds_new += (linkedActivityIds_new.equals("")? "" : "#")+ id;
					}
				}
				m_item.addMetadata(KEY_LINKED_ACTIVITIES, linkedActivityIds_new, false);
				if (bFireEvent)
					m_item.fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
				return true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Clears both the nodes and the held ids, and blanks the metadata only if an item exists.
	 */
	public void removeAllActivities(boolean bFireEvent) {
		m_activityList.clear();
		m_activityIdList_tmp.clear();
		if (m_item != null)
			m_item.addMetadata(KEY_LINKED_ACTIVITIES, "", bFireEvent);
	}
	
	
	

	public void readBinary(DataInputStream dis, String versionId, String format, RvProject project) {
		
		if (dis == null) {
			return;
		}
		// Cleared first so ids from an earlier read do not accumulate.
		removeAllActivities(false);
		
		final String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		
		try {
			// The reading order must match writeBinary: item, id count, ids, then red, green and
			// blue ints.
			m_item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, project, versionId, format, null);
			
			int nbLinkedActivities = dis.readInt();
			for (int i=0 ; i<nbLinkedActivities ; i++)
				m_activityIdList_tmp.add(dis.readUTF());
			
			int red = dis.readInt();
			int green = dis.readInt();
			int blue = dis.readInt();
			m_itemColor = new Color(red,green,blue);
			// The stored colour becomes the item's override, drawn at half transparency.
			m_item.setOverrideColor(m_itemColor, true, true);
			
			m_item.setTransparency(0.5f,true);
			m_item.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
			
		} catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e)); }
	}
	
	/**
	 * Writes ids from the linked nodes, not from m_activityIdList_tmp, so a volume that has been
	 * read but not yet linked writes a count of 0.
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, String format, boolean bCopyAttachedData, Path outputDirectory) {
		try {
			WriteBinaryParameters params = new WriteBinaryParameters()
					.setDataOut(data_out)
					.setVersionId(versionId)
					.setFormat (format)
					.setCopyAttachedData(bCopyAttachedData)
					.setOutputDirectory(outputDirectory)
					.setMapGroupIds(null);		
			
			m_item.writeBinary(params);
			
			int nbLinkedActivities = m_activityList.size();
			data_out.writeInt(nbLinkedActivities);
			for (RvMy4DActivityNode activity : m_activityList) {
				data_out.writeUTF(activity.getId());
			}
			
			data_out.writeInt(m_itemColor.getRed());
			data_out.writeInt(m_itemColor.getGreen());
			data_out.writeInt(m_itemColor.getBlue());
		
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			// Unlike readBinary, failures are rethrown wrapped in a RuntimeException.
			throw new RuntimeException("Volume could not be written", e);
		}
	}
	
	
	
	/**
	 * Builds three entries: locate in the 360° view, locate in 3D (only when a main 3D panel
	 * exists) and locate in the Volumes tab. Each action is a lambda run when the entry is chosen.
	 */
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		RvMy4DModule my4dModule = getAppState().getMy4DModule();
		String itemText = "";
		
		itemText = "Localiser en vue 360\u00b0";
		RvPopupMenu.RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText, "DAC/contextmenu/localize_front.png",true,false, () -> getAppState().showElementInPov(getItem(), null, true, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR));
		contextualMenuItems.add(item);
		
		if (getAppState().getMainPanel3D() != null) {
			itemText = "Localiser en 3D";
			item = RvContextualMenuManager.createPopuMenuItem(itemText, "icons/contextmenu/locate_3D.png",true,false, () -> getAppState().locateItemOn3DView(getItem(), getAppState().getMainPanel3D(), null));
			contextualMenuItems.add(item);
	     }
		
		itemText = "Localiser dans l'onglet Volumes";
		// The module is looked up when the menu is built, not when the action runs.
		Runnable r = () -> my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule,this);
		item = RvContextualMenuManager.createPopuMenuItem(itemText, "",true,false, r);
		contextualMenuItems.add(item);
		
		return contextualMenuItems;
	}
	
	
    @Override
    public Object invoke(String name, String... params) {
		// The name "name" with no parameters returns the item name. Otherwise the first parameter
		// selects one of the @Reflect getters, and any other value returns null.
		if ((params.length==0) && (name.equals("name"))) return getName();
		
		if (params[0].equals("getName")) 					return getName();
		if (params[0].equals("getType")) 					return getType(); 
		if (params[0].equals("getDurationSmartString")) 	return getDurationSmartString();	
		if (params[0].equals("getStartDateString")) 		return getStartDateString(); 
		if (params[0].equals("getEndDateString")) 			return getEndDateString();

        return null;
    }

}
