package database;

import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureListener;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.sql.Connection;
import java.util.List;

import pov.RvLocator;

import util.orga.RvConfigurationManager;

/**
 * Database of a DE: its users, DE, groups, items and virtual locators. It listens to the item, DE
 * and group events and writes each change.
 */
public interface IRvDatabaseManager extends RvDEItemListener, RvDEListener, RvGroupStructureListener
{
	public Connection establishDBConnection();

	public void createUserIfNeeded(String dbKey, String userName);

	public String getUserName(String dbKey, int userId);

	public int getUserId(String dbKey, String userName);

	/** @return the id of the new DE */
	public int createEmptyDE(String dbKey, String DEName);

	/** @return the id of the copy */
	public int createCopyDE(String dbKey, int iddeSrc, String DEName, String DEDirectory);

	/** @return -1 if not found, else the stored id */
	public int getMaxId(String dbKey, String dbFieldName, int dbID);

	public int getNbItemsOfType(String dbKey, int classId, int idde);

	public void setMaxIdDEItem(int val);

	public void setMaxIdDEItemGroup(int val);

	public void addGroupInDataBase(RvDEItemGroup group, boolean bAutosetId);

	public void addDEItemInDataBase(RvDEItem item, boolean bAutosetId) throws Exception;

	public boolean addVirtualLocatorToDB(RvLocator locator);

	public boolean removeVirtualLocatorFromDB(RvLocator locator, RvProject locatorProject);

	public Object getItem(int id);

	public String getItemSpecificData(int id);

	public List<RvLocator> getAllUserDefinedLocators(RvSiteStructure siteStructure);

	public void deleteGroups_DUM(List<RvDEItemGroup> groups);

	public void deleteDEItems_DUM(List<RvDEItem> items, String DEDirectory);

	public boolean locatorExists(RvLocator locator);

	public void updatePartialLocator(RvLocator locator, String fieldToUpdate);

	public void updatePartialLocator(RvLocator locator, List<String> fieldsToUpdate);

	public void updatePartialGroup(RvDEItemGroup g, String fieldToUpdate, boolean bCommit);

	public void updatePartialGroup(RvDEItemGroup g, List<String> fieldsToUpdate, boolean bCommit);

	public void updatePartialDEItem(RvDEItem item, List<String> fieldsToUpdate);

	public void updatePartialDEItems(List<RvDEItem> items, RvConfigurationManager mgr);

	/** Writes the tables to an Excel file */
	public void dump(String filename);
}
