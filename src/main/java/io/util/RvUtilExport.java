/*
 * Turns property-to-string maps into semicolon-separated CSV lines, and hands whole-list exports
 * to TableCSV. A header map fixes which columns appear and in what order. Each row map is looked
 * up key by key against it, missing keys become empty cells, and the joined line ends with a
 * newline. removeNonCSV prunes a header map before it is used, so the removed properties produce
 * no column.
 */
package io.util;

import app.de.RvDEBase;
import app.de.RvDENode;
import app.site.RvSiteStructurePov;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import notifications.IRvNotification;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;

public class RvUtilExport {

	private RvUtilExport() {
	}

	/**
	 * @param vHeader   super set of all keys in mRows (for all elements)
	 * @param mRows     single row
	 */
	public static void exportAsCSV(BufferedWriter writerCSV, Map<IProperty, String> vHeader,
			Map<IProperty, String> mRows) throws IOException {
		String sLine = toLineForCSV(vHeader, mRows);
		writerCSV.write(sLine);
	}

	/**
	 * @param mRow    property may not exist in all rows
	 */
	public static String toLineForCSV(Map<IProperty, String> vHeader, Map<IProperty, String> mRow) {
		// Only the header's keys are read, so the header map's order sets the column order and row
		// entries absent from the header are dropped.
		List<String> vRowVals = RvUtilExport.getValuesFromMap(vHeader.keySet(), mRow);
		return exportLineCSV(vRowVals);
	}

	public static List<String> getValuesFromMap(Set<IProperty> vHeader, Map<IProperty, String> mRow) {
		List<String> vRowVals = new ArrayList<>();
		for (IProperty header : vHeader) {
			String sVal = mRow.get(header);
			// Example: header keys A, B and row {B→"2"} give the values "", "2", which
			// exportLineCSV turns into ";2\n".
			if (sVal == null) {
				sVal = "";
			}
			vRowVals.add(sVal);
		}
		return vRowVals;
	}

	public static String exportLineCSV(Collection<String> vVals) {
		// Values are joined exactly as given, without quoting.
		return exportLineCSV(String.join(";", vVals));
	}

	public static String exportLineCSV(String val) {
		return val + "\n";
	}

	/**
	 * @return true, if successful
	 */
	public static boolean exportToCSV(Path pathParent, String sFilename, List<? extends RvDEBase> vItems,
			@NotNull IRvNotification notif) {
		// Goes through the three-argument TableCSV overload, so no version line is written and an
		// empty list deletes the file instead of writing one.
		Path pathCSV = pathParent.resolve(sFilename);
		return TableCSV.exportToCSV(pathCSV, vItems, notif);
	}

	public static void removeNonCSV(Map<IProperty, String> mHeader) {
		// Removing a key the map lacks changes nothing, so the header may hold any subset of these
		// properties.
		mHeader.remove(RvDENode.NodeProperty.PATH_NAME);
		mHeader.remove(RvDENode.NodeProperty.PATH_TYPE);
		mHeader.remove(RvDENode.NodeProperty.PARENT);
		mHeader.remove(RvDENode.NodeProperty.LOCALIZE);
		mHeader.remove(RvDENode.NodeProperty.SHOWNAME);
		mHeader.remove(RvDENode.NodeProperty.FOLLOW_LINK);
		mHeader.remove(RvDENode.NodeProperty.REMOVE);
		mHeader.remove(RvSiteStructurePov.PovProperty.LEVEL);
		mHeader.remove(RvLocator.LocatorProperty.INFILENAME);
		mHeader.remove(RvDEBase.BaseProperty.LOCKED);
	}
}
