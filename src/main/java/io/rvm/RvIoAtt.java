package io.rvm;

import app.deitem.RvDEItemGroup;

import io.files.RvImportOperation;

import util.logging.Rvlog;

/**
 * Loads a plant design attribute file (ATT) of the import operation: its tree of nodes becomes a
 * tree of groups holding the attributes, or is merged into the groups of a plant model.
 */
public class RvIoAtt extends RvIoGroup {

	public RvIoAtt(RvImportOperation importer) {
		super(importer);
	}

	public static RvDEItemGroup loadAtt(RvImportOperation importer) {
		return new RvIoAtt(importer).loadGroup();
	}

	@Override
	public RvDEItemGroup loadGroup() {
		RvLoaderAtt loader = loadOBS();
		if (loader.getRootNode() == null)
			return null;
		RvImportOperation parameters = getImporter();
		return addOBS(parameters.getAppState(), loader.getRootNode(), parameters.getFatherGroupNode(), parameters.getColor(),
				parameters.getAddToDE(), parameters.getStoreInDB(), getNotif(), null, parameters.getFireEventGroupAdded(),
				parameters.getElementStatusFlagClone());
	}

	/** reads the file of the import operation into the node tree of the returned loader */
	public RvLoaderAtt loadOBS() {
		RvLoaderAtt loader = createLoader();
		createProgressBar(getImporter());
		loader.setProgressWatcher(m_progressWatcher);
		try {
			loader.load(getFileName());
		} catch (Exception e) {
			Rvlog.logger.error("Error trying to load " + getFileName());
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return loader;
	}

	protected RvLoaderAtt createLoader() {
		return new RvLoaderAtt(getNotif());
	}
}
