/*
 * Holds a semicolon-separated table as a list of header captions plus an array of rows, and writes
 * property-getter rows out in the same format. The single-path constructor reads the file at once:
 * the first line becomes the captions and each later line becomes a row. Lookups by property go
 * through the captions to find a column index. The static exportToCSV overloads lead into the
 * five-argument one, which writes an optional version line, then the header line, then one line
 * per row through RvUtilExport.
 */
package io.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import notifications.IRvNotification;
import notifications.NullNotification;

import properties.IProperty;
import properties.IRvPropertyGetter;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class TableCSV {
	@NotNull
	protected Path m_pathCSV;
	protected List<String> m_vHeader;
	protected String[][] m_values;

	public boolean hasRow(int r) {
		if (numRows() > r) {
			return true;
		}
		return false;
	}

	public boolean hasCol(int c) {
		if (numCols() > c) {
			return true;
		}
		return false;
	}

	public int numRows() {
		// A file with no data rows never gets an array allocated, so the table reports zero rows.
		return (getValues() == null ? 0 : getValues().length);
	}

	public int numCols() {
		// The column count is the length of the first row, which after import is that line's
		// parsed length and can differ from the header size.
		return (hasRow(0) ? getValues()[0].length : 0);
	}

	public List<String> getHeaderCaptions() {
		return Collections.unmodifiableList(m_vHeader);
	}

	public String[][] getValues() {
		return m_values;
	}

	public Path getPathCSV() {
		return m_pathCSV;
	}

	/**
	 * Read CSV file with semi-colon as delimiter
	 */
	public TableCSV(@NotNull Path pathReadCSV) {
		m_pathCSV = Objects.requireNonNull(pathReadCSV);
		importCSV();
	}

	/**
	 * Write CSV
	 */
	public TableCSV(@NotNull Path pathWriteCSV, @NotNull List<? extends IRvPropertyGetter> vRows) {
		if (RvUtil.isNullOrEmpty(vRows)) {
			throw new IllegalArgumentException();
		}
		m_pathCSV = Objects.requireNonNull(pathWriteCSV);
		// The first row's CSV headers define the columns for every row.
		IRvPropertyGetter first = vRows.get(0);
		Map<IProperty, String> vHeader = first.getHeadersCSV();
		m_vHeader = new ArrayList<>(vHeader.values());

		resize(vRows.size(), vHeader.size());

		exportToCSV(m_pathCSV, vRows, vHeader, null, NullNotification.NULL);
	}

	/**
	 * Exports the rows as csv (in one single file)
	 */
	public static boolean exportToCSV(Path pathFile, List<? extends IRvPropertyGetter> vRows,
			Map<IProperty, String> vHeader, @Nullable String version, @NotNull IRvNotification notif) {
		// Any empty input returns false before the file is opened, so nothing is created or
		// overwritten.
		if (RvUtil.isNullOrEmpty(pathFile) || RvUtil.isNullOrEmpty(vRows) || RvUtil.isNullOrEmpty(vHeader)) {
			return false;
		}
		try (BufferedWriter writerCSV = RvUtilFormat.getWriterCSV(pathFile)) {
			if (version != null) {
				// write meta data
				writerCSV.write(RvUtilExport.exportLineCSV(version)); // e.g. version
			}
			// write header
			writerCSV.write(RvUtilExport.exportLineCSV(vHeader.values()));
			// write entries
			for (IRvPropertyGetter e : vRows) {
				Map<IProperty, String> mValues = e.getValuesAsMapStrings();
				RvUtilExport.exportAsCSV(writerCSV, vHeader, mValues);
			}
			return true;
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			notif.addError("Error exporting CSV: " + e.getMessage());
		}
		return false;
	}

	public static boolean exportToCSV(@NotNull Path pathFile, @Nullable List<? extends IRvPropertyGetter> vRows,
			@Nullable String version, @NotNull IRvNotification notif) {
		// With no rows, the result is whatever deleting the file returns, so an empty export
		// leaves no file behind.
		if (RvUtil.isNullOrEmpty(vRows)) {
			// no data, no file
			return RvUtilFile.deleteFile(pathFile);
		}
		IRvPropertyGetter first = vRows.get(0);
		Map<IProperty, String> vHeader = first.getHeadersCSV();
		return exportToCSV(pathFile, vRows, vHeader, version, notif);
	}

	public static boolean exportToCSV(@NotNull Path pathFile, @Nullable List<? extends IRvPropertyGetter> vRows,
			@NotNull IRvNotification notif) {
		return exportToCSV(pathFile, vRows, null, notif);
	}

	/**
	 * Delimiters between columns must be a semi-colon
	 */
	private boolean importCSV() {

		try (BufferedReader br = RvUtilFormat.getReaderCSV(m_pathCSV)) {
			String strLineHeader = br.readLine(); // header row
			if (strLineHeader == null) {
				return false;
			}
			m_vHeader = RvUtil.listOf(parseCSVLine(strLineHeader));
			String strLine;
			List<String[]> vRows = new ArrayList<String[]>();
			while ((strLine = br.readLine()) != null) {
				vRows.add(parseCSVLine(strLine));
			}
			// resize needs both counts to be positive; with no data rows it leaves m_values unset
			// and the loop below runs zero times.
			resize(vRows.size(), m_vHeader.size());
			for (int r = 0; r < numRows(); r++) {
				// Each allocated row is replaced by its parsed array, so a row keeps the length of
				// its own line rather than the header's.
				m_values[r] = vRows.get(r);
			}
			return true;
		} catch (Exception e) {
			// unreadable file: the table stays empty
			Rvlog.logger.error(Rvlog.toString(e));
			// After an exception the caption list is empty, so getColNum finds no column and
			// getValue returns null.
			m_vHeader = new ArrayList<>();
		}
		return false;
	}

	@NotNull
	private static String[] parseCSVLine(String line) {
		return RvUtilParsing.splitAndTrim(line, ";", false);
	}

	public final boolean resize(int rows, int cols) {
		if (rows > 0 && cols > 0) {
			// Allocates a fresh array and drops any earlier contents; non-positive sizes keep the
			// old array and return false.
			m_values = new String[rows][cols];
			return true;
		}
		return false;
	}

	@NotNull
	@Deprecated
	public static TableCSV readLocsCSV(Path fileCSV) {
		return new TableCSV(fileCSV);
	}

	@NotNull
	public static TableCSV readItemsCSV(Path fileCSV) {
		return new TableCSV(fileCSV);
	}

	/**
	 * @param prop caption of Property
	 * @return value in row iRow for the column whose caption matches the scriptable name of prop
	 */
	@Nullable
	public String getValue(int iRow, @NotNull IProperty prop) {
		if (!hasRow(iRow)) {
			return null;
		}
		// Example: captions ["Name", "Type"] and a prop whose scriptable name matches "Type" give
		// column 1, which reads m_values[iRow][1].
		int iCol = getColNum(prop);
		return getValue(iRow, iCol);
	}

	public String getValue(int iRow, int iCol) {
		// Column -1 means no caption matched; the row index must already be valid here.
		return iCol == -1 ? null : m_values[iRow][iCol];
	}

	private int getColNum(@Nullable IProperty prop) {

		int iCol = 0;
		for (String e : m_vHeader) {
			// The first matching caption wins, so a duplicate caption hides any later column with
			// the same name.
			if (prop.hasScriptableName(e)) {
				return iCol;
			}
			iCol++;
		}
		return -1;
	}

	public List<String[]> itemOps() {
		// The returned list cannot be modified, but its elements are the table's own row arrays.
		return Stream.of(m_values).toList();
	}

}
