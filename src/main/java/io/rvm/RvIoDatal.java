package io.rvm;

import app.deitem.RvDEItemGroup;

import io.files.RvImportOperation;

/**
 * Loads a plant design data listing (DATAL) of the import operation: its NEW ... END tree of
 * elements, with their positions and attributes, becomes a tree of groups.
 */
public class RvIoDatal extends RvIoAtt {

	public RvIoDatal(RvImportOperation importer) {
		super(importer);
	}

	public static RvDEItemGroup loadDatal(RvImportOperation importer) {
		return new RvIoDatal(importer).loadGroup();
	}

	@Override
	protected RvLoaderAtt createLoader() {
		return new RvLoaderDatal(getNotif());
	}
}
