/*
 * Turns the text parameters that describe a browser tree table into column headings, field names,
 * per-column settings and renderer configurations. createTableParams is the entry point: it splits
 * the structure text on ";" into entries and stores the result, the raw parameters, the
 * title-renderer list and the renderer manager under the three base keys. The per-entry parsers
 * read each entry as comma-separated "tag: value" pairs, and each picks out only the tags it cares
 * about. The two renderer parsers keep a current manager between pairs, so any tag that fills it
 * must come after the tag that creates it.
 */
package util.components.treeTable;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.orga.RvConfigurationManager;

/**
 * Permite reconstruir la estructura del tablero a partir de lo que aparece en el parametro 'browserTableStructure'
 * de los parámetros maestros.
 *
 */
public class RvTreeTableHelper {
	/**
	 * Keys under which createTableParams stores its results; any code that reads the returned
	 * manager must use these same strings.
	 */
	public static final String BROWSER_TABLE_STRUCTURE_BASE_KEY="STRUCTURE";
	public static final String BROWSER_TABLE_TITLE_RENDERER_BASE_KEY="TITLE RENDERER";
	public static final String BROWSER_TABLE_RENDERERS_BASE_KEY="RENDERER MANAGER";

	/**
	 * Private constructor, since the class only exposes static parsing methods.
	 */
	private RvTreeTableHelper() {}

	@Nullable
	public static List<String> getHeadings(@Nullable final String[] tableStructure) {
		if (tableStructure == null)
			return null;

		final List<String> headings=new ArrayList<>();

		for (int i=0; i<tableStructure.length; i++) {
			// Tabs are removed and the entry is cut on commas; each piece is then cut on ":" and
			// the extra parts are joined back, so a value may itself contain colons, e.g. "header:
			// a:b" gives tag "header" and value "a:b".
			final String[] tmpSplit=tableStructure[i].replace("\t", "").trim().split(",");
			for (int j=0; j<tmpSplit.length; j++) {
				final String[] tmpSplit2=tmpSplit[j].trim().split(":");
				if (tmpSplit2.length>=2) {
					final String tag=tmpSplit2[0].trim();
					String val = tmpSplit2[1];
					if (tmpSplit2.length>2) {
						for (int k=2; k<tmpSplit2.length; k++) {
							val += ":" + tmpSplit2[k];
						}
					}
					val = val.trim();

					// Only "header" pairs count; the value is looked up as translation key
					// "RvTreeTable.header.<value>", e.g. "header: name" shows the translated text
					// for "RvTreeTable.header.name" if it exists, otherwise "name" itself.
					switch (tag) {
						case "header":
							final String key="RvTreeTable.header." + val;
							if (RvTranslation.hasString(key))
								headings.add(new RvTranslation(key).toString());
							else
								headings.add(val);
							break;
					}
				}
			}
		}


		return headings;
	}

	@Nullable
	public static List<String> getFieldNames(@Nullable final String[] tableStructure) {
		if (tableStructure == null)
			return null;

		final List<String> fieldNames=new ArrayList<>();

		for (int i=0; i<tableStructure.length; i++) {
			final String[] tmpSplit=tableStructure[i].replace("\t", "").trim().split(",");

			for (int j=0; j<tmpSplit.length; j++) {
				// Same pair parsing as getHeadings, but it keeps "field" values in the order they
				// appear across all entries, so index i here lines up with the i-th "field" tag.
				final String[] tmpSplit2=tmpSplit[j].trim().split(":");
				if (tmpSplit2.length>=2) {
					final String tag=tmpSplit2[0].trim();
					final StringBuilder bld=new StringBuilder();
					bld.append(tmpSplit2[1]);
					if (tmpSplit2.length>2) {
						for (int k=2; k<tmpSplit2.length; k++) {
							bld.append(":" + tmpSplit2[k]);
						}
					}
					String val=bld.toString();
					val = val.trim();

					if ("field".equals(tag))
						fieldNames.add(val);
				}
			}
		}

		return fieldNames;
	}

	@Nullable
	public static String[] getFieldNamesArray(@Nullable final String[] tableStructure) {
		if (tableStructure == null)
			return null;

		// getFieldNames returns a list whenever its input is non-null, so no null check is needed
		// here; the array keeps the list order and trims each name again.
		final List<String> fieldNames=getFieldNames(tableStructure);
		final String[] fieldNamesTab=new String[fieldNames.size()];

		int ctr=0;
		for (final String fieldName : fieldNames) {
			fieldNamesTab[ctr]= fieldName.trim();
			ctr++;
		}

		return fieldNamesTab;
	}

	@Nullable
	public static String[] getHeadingsArray(@Nullable final String[] tableStructure) {
		if (tableStructure == null)
			return null;

		// As in getFieldNamesArray, the list is non-null for a non-null input and its order
		// becomes the column order of the headings.
		final List<String> headings=getHeadings(tableStructure);
		final String[] headingsTab=new String[headings.size()];

		int ctr=0;
		for (final String heading : headings) {
			headingsTab[ctr]=heading.trim();
			ctr++;
		}

		return headingsTab;
	}


	@Nullable
	public static RvConfigurationManager getColumnWidthManager(@Nullable final String[] tableStructure) {
		if (tableStructure == null)
			return null;

		final RvConfigurationManager mgr=new RvConfigurationManager();

		for (int i=0; i<tableStructure.length; i++) {
			final String[] tmpSplit=tableStructure[i].replace("\t", "").trim().split(",");

			// currFldName is reset for each entry, so a width is keyed only by a "field" tag that
			// comes earlier in the same entry, e.g. "field: name, width: 120" stores name=120.
			String currFldName=null;
			int curVal = -1;
			for (int j=0; j<tmpSplit.length; j++) {
				// Pairs here are split on a colon followed by a space and must give exactly two
				// parts, so "width:120" without the space, or a value that contains ": ", is
				// ignored.
				final String[] tmpSplit2=tmpSplit[j].trim().split(": ");
				if (tmpSplit2.length == 2) {
					final String tag=tmpSplit2[0].trim();
					final String val=tmpSplit2[1].trim();
					switch (tag) {
						case "field": {
							currFldName=val;
							break;
						}
						case "width": {
							// A width value that is not a decimal integer makes Integer.parseInt
							// throw NumberFormatException, which ends the whole parse.
							curVal=Integer.parseInt(val);
							mgr.setConfigurationItem(currFldName, curVal);
							break;
						}
					}
				}
			}
		}

		return mgr;
	}

	@Nullable
	public static RvConfigurationManager getColumnRendererLinkManager(@Nullable final String[] tableStructure) {
		if (tableStructure == null)
			return null;

		final RvConfigurationManager mgr=new RvConfigurationManager();

		for (int i=0; i<tableStructure.length; i++) {
			final String[] tmpSplit=tableStructure[i].replace("\t", "").trim().split(",");

			String currFldName=null;
			String curVal = null;
			for (int j=0; j<tmpSplit.length; j++) {
				// Split on a bare colon and require exactly two parts, so a renderer value that
				// itself contains ":" is ignored rather than joined back together.
				final String[] tmpSplit2=tmpSplit[j].trim().split(":");
				if (tmpSplit2.length == 2) {
					final String tag=tmpSplit2[0].trim();
					final String val=tmpSplit2[1].trim();
					switch (tag) {
						case "field": {
							currFldName=val;
							break;
						}
						case "renderer": {
							curVal=val;
							// As with widths, the renderer is linked to the last "field" seen
							// earlier in the same entry.
							mgr.setConfigurationItem(currFldName, curVal);
							break;
						}
					}
				}
			}
		}

		return mgr;
	}

	/**
	 * Devuelve una lista de {@link RvConfigurationManager}, uno por cada 'iconField', inicializados con los iconos
	 * especificados en {@code tableTitleRendererDescription}.
	 */
	public static ArrayList<RvConfigurationManager> getTableTitleRenderer(final String tableTitleRendererDescription) {
		if (tableTitleRendererDescription == null)
			return null;

		final ArrayList<RvConfigurationManager> iconFieldMgrs = new ArrayList<>();

		/*
		 * OJO: esta instrucción va a eliminar los \n, que pueden ser legitimos en valores de 'iconManager'.
		 */
		final String str=tableTitleRendererDescription.replace("\n", " ").replace("\t", "");

		// These two variables are declared outside the ";" loop, so an "iconManager" in a later
		// block still fills the last "iconField" created in an earlier block.
		String iconField = null;
		RvConfigurationManager currIconFldMgr = null;
		final String[] tmpSplitSubCol=str.split(";");
		for (int iSubCol = 0; iSubCol<tmpSplitSubCol.length; iSubCol++) {
			final String subColDesc=tmpSplitSubCol[iSubCol];
			final String[] tmpSplit = subColDesc.split(",");
			for (int i=0; i<tmpSplit.length; i++) {
				final String[] tmpSplit2=tmpSplit[i].split(":");
				String val;

				final String tag=tmpSplit2[0].trim();
				val=null;
				// A piece without ":" leaves val null and is skipped, whatever its tag is.
				if (tmpSplit2.length>1) {
					/*
					 * En caso de que el valor contenga ":" en el medio, hay que asignarlo completamente
					 */
					val = tmpSplit2[1];
					for (int j=2; j<tmpSplit2.length; j++) {
						val += ":" + tmpSplit2[j];
					}
					val = val.trim();
				}

				if (val != null) {
					switch (tag) {
						case "iconField": {
							iconField = val;
							// Each "iconField" appends a new manager that holds an empty "ICON
							// MANAGER" sub-manager and the field name under "ICON FIELD", and it
							// becomes the target of the "iconManager" pairs that follow.
							final RvConfigurationManager iconFldMgr = new RvConfigurationManager();
							iconFldMgr.setConfigurationItem("ICON MANAGER", new RvConfigurationManager());
							iconFieldMgrs.add(iconFldMgr);
							iconFldMgr.setConfigurationItem("ICON FIELD", iconField);
							currIconFldMgr = iconFldMgr;
							break;
						}
						case "iconManager": {
							// Icon entries are separated by "#" and written as key=icon, e.g.
							// "iconManager: OK=ok.png#KO=ko.png" stores OK and KO; an entry
							// without "=" is skipped, and text after a second "=" is dropped.
							final String[] tmpSplit3 = val.split("#");
							for (int j = 0; j < tmpSplit3.length; j++) {
								final String[] tmpSplit4 = tmpSplit3[j].trim().split("=");
								final String key = tmpSplit4[0].trim();
								String ico = null;
								if (tmpSplit4.length > 1)
									ico = tmpSplit4[1].trim();
								if (ico != null) {
									// Needs an "iconField" earlier in the description; if there is
									// none, currIconFldMgr is still null here.
									final RvConfigurationManager mgr = (RvConfigurationManager) currIconFldMgr.getConfigurationItem("ICON MANAGER");
									mgr.setConfigurationItem(key, ico);
								}
							}

							break;
						}
					}
				}
			}
		}

		return iconFieldMgrs;
	}

	/**
	 * Devuelve un {@link RvConfigurationManager} con un gestor por cada 'name' descrito en
	 * {@code rendererManagerDescription}, con su 'type' y sus iconos.
	 */
	public static RvConfigurationManager getTableRendererManager(final String rendererManagerDescription) {
		if (rendererManagerDescription == null)
			return null;

		final RvConfigurationManager rendererManager=new RvConfigurationManager();

		RvConfigurationManager currRendererMgr=null;

		// Unlike the title renderer, this description is only split on commas, so all renderers
		// are listed in one flat sequence of pairs.
		final String[] tmpSplit = rendererManagerDescription.split(",");
		for (int i=0; i<tmpSplit.length; i++) {
			final String[] tmpSplit2=tmpSplit[i].split(":");
			String val;

			final String tag=tmpSplit2[0].trim();
			val=null;
			if (tmpSplit2.length>1) {
				/*
				 * En caso de que el valor contenga ":" en el medio, hay que asignarlo completamente
				 */
				val = tmpSplit2[1];
				for (int j=2; j<tmpSplit2.length; j++) {
					val += ":" + tmpSplit2[j];
				}
				val = val.trim();
			}

			if (val != null) {
				switch (tag) {
					case "name":
						// Each "name" registers a new sub-manager under that name in the outer
						// manager and makes it current; the "type" and "iconManager" pairs that
						// follow it fill that sub-manager.
						final RvConfigurationManager rendererMgr = new RvConfigurationManager();
						rendererMgr.setConfigurationItem("ICON MANAGER", new RvConfigurationManager());
						rendererManager.setConfigurationItem(val, rendererMgr);
						currRendererMgr = rendererMgr;
						break;
					case "type":
						currRendererMgr.setConfigurationItem("TYPE", val);
						break;
					case "iconManager":
						// Same "#" and "=" icon syntax as in getTableTitleRenderer, written into
						// the current renderer's "ICON MANAGER".
						final String[] tmpSplit3 = val.split("#");
						for (int j = 0; j < tmpSplit3.length; j++) {
							final String[] tmpSplit4 = tmpSplit3[j].trim().split("=");
							final String key = tmpSplit4[0].trim();
							String ico = null;
							if (tmpSplit4.length > 1)
								ico = tmpSplit4[1].trim();
							if (ico != null) {
								final RvConfigurationManager mgr = (RvConfigurationManager) currRendererMgr.getConfigurationItem("ICON MANAGER");
								mgr.setConfigurationItem(key, ico);
							}
						}
						break;
				}
			}
		}

		return rendererManager;
	}

	/**
	 * Recibe como parámetro otro RvConfigurationManager que debe contener los parámetros 'browserTableStructure',
	 * 'browserTableParam', 'browserTableTitleRenderer' y 'browserTableRenderers'.
	 */
	public static RvConfigurationManager createTableParams(final RvConfigurationManager paramManager) {
		// paramManager must be non-null; each of the four parameters is cast to String before it
		// is passed on to the string-based overload.
		return createTableParams((String) paramManager.getConfigurationItem("browserTableStructure"),
								 (String) paramManager.getConfigurationItem("browserTableParam"),
								 (String) paramManager.getConfigurationItem("browserTableTitleRenderer"),
								 (String) paramManager.getConfigurationItem("browserTableRenderers"));
	}

	/**
	 * Genera y rellena un objeto {@link RvConfigurationManager} a partir de los parámetros recibidos.
	 */
	public static RvConfigurationManager createTableParams(final String sBrowserTableStructure,
			final String sBrowserTableParam,
			final String sBrowserTableTitleRenderer,
			final String sBrowserTableRenderers) {

		final RvConfigurationManager browserTableManager = new RvConfigurationManager();

		// Each part is stored only when its text is non-empty, so a caller can tell that a
		// parameter was missing because its base key is absent.
		if (!RvUtil.isNullOrEmpty(sBrowserTableStructure)) {
			// The ";" split gives the String[] that getHeadings, getFieldNames and the column
			// managers expect, one entry per column.
			final String[] browserTableStructure = sBrowserTableStructure.split(";");
			browserTableManager.setConfigurationItem(BROWSER_TABLE_STRUCTURE_BASE_KEY, browserTableStructure);
		}

		/*
		 * En 'browserTableParam', vamos a ir "volcando" el contenido directamente al 'browserTableManager',
		 * como si estuviera hardcoded dentro del codigo.
		 */
		if (!RvUtil.isNullOrEmpty(sBrowserTableParam)) {
			browserTableManager.setConfigurationItems(sBrowserTableParam);
		}

		if (!RvUtil.isNullOrEmpty(sBrowserTableTitleRenderer)) {
			// The text is already known to be non-empty here, so the returned list is non-null; it
			// may still hold no managers if no "iconField" tag appears.
			final ArrayList<RvConfigurationManager> iconFieldMgrs = getTableTitleRenderer(sBrowserTableTitleRenderer);
			browserTableManager.setConfigurationItem(BROWSER_TABLE_TITLE_RENDERER_BASE_KEY, iconFieldMgrs);
		}

		if (!RvUtil.isNullOrEmpty(sBrowserTableRenderers)) {
			// Stored as a whole manager whose keys are the renderer names taken from the "name"
			// tags.
			final RvConfigurationManager rendererManager = getTableRendererManager(sBrowserTableRenderers);
			browserTableManager.setConfigurationItem(BROWSER_TABLE_RENDERERS_BASE_KEY, rendererManager);
		}

		return browserTableManager;
	}
}
