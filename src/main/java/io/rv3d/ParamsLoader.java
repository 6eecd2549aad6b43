package io.rv3d;

import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * What a loader needs to know to put the items it reads in a project: where they go, how they
 * are stored and shown, and where their attached files come from and go to.
 */
public class ParamsLoader {

	public boolean bStoreInDB = false;
	public boolean addToDE = true;
	public boolean bAllowTexture = true;
	/** the group node the loaded groups go under */
	public RvGroupStructureNode fatherGroupNode = null;
	/** the group the loaded items go in, created by the loader when null */
	public RvDEItemGroup highestLevelGroup = null;
	/** colour of the groups without their own, null to keep theirs */
	public Color col = null;
	public RvElementStatusFlag statusFlag = null;
	/** the file loaded */
	public File fileSource = null;
	/** the folder of the files attached to the items read, and the folder they are copied to */
	public Path srcAttachedFilesPath = null;
	public Path destAttachedFilesPath = null;
	/** the attached files by item id, as {@link RvLoaderBinaryRV3D#getAttachedDataMap(File)} lists them */
	public Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap = null;

	public ParamsLoader() {}

	public ParamsLoader(ParamsLoader src) {
		bStoreInDB = src.bStoreInDB;
		addToDE = src.addToDE;
		bAllowTexture = src.bAllowTexture;
		fatherGroupNode = src.fatherGroupNode;
		highestLevelGroup = src.highestLevelGroup;
		col = src.col;
		statusFlag = src.statusFlag;
		fileSource = src.fileSource;
		srcAttachedFilesPath = src.srcAttachedFilesPath;
		destAttachedFilesPath = src.destAttachedFilesPath;
		attachedDataMap = src.attachedDataMap;
	}
}
