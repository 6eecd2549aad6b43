/*
 * Wraps a Swing table that lists files queued for import, with one ImportFileObject per row and
 * columns defined by the Columns enum. The constructor builds the table around an inner model,
 * then installs an icon renderer on the type column and a progress renderer on the status column.
 * The manager and the model share one row list: addObject appends a record and gives it its row
 * index, key lookups scan rows by a column's text, and the progress renderer reads records back
 * through the manager. Column positions come from enum ordinals, so the enum order, the model's
 * name and class arrays and the renderer indices must stay aligned.
 */
package converter;

import io.LocSourceType;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.logging.Rvlog;

public class FileTableManager {

    /**
     * Each constant carries a header name, a value class and a description. Its ordinal is its
     * column index, so reordering the constants moves the columns.
     */
    public enum Columns {
        FILETYPE("Type", Integer.class, "Type de fichier"), FILEPATH("Chemin", String.class, "Chemin du fichier"),
        FILENAME("Fichier", String.class, "Nom du fichier"),
        FILEEXT("Extension", String.class, "Extension du fichier"), ID("Id", Integer.class, "ID"),
        OUTPUTNAME("Locator", String.class, "Nom du locator"), POSITION("Position", String.class, "Position du scanner"),
        STATUS("Statut", Integer.class, "Statut du fichier"), STATE("Etat", Integer.class, "Etat"),
        COMMENT("Commentaire", String.class, "Commentaire");

        private String m_name = "";
        private Class<?> m_classType = null;

        private String m_description = "";

        private Columns(String name, Class<?> classType, String description) {
            m_name = name;
            m_description = description;
            m_classType = classType;
        }

        public String getName() {
            return m_name;
        }

        public Class<?> getClassType() {
            return m_classType;
        }

        public int getIndex() {
            return this.ordinal();
        }

        public String getDesciption() {
            return m_description;
        }
    }

    /**
     * Cached values() array that lets the model map a column index to its constant.
     */
    public static final Columns[] columns = Columns.values();

    private JTable filesTable;

    public JTable getFilesTable() {
        return filesTable;
    }

    public void setFilesTable(JTable filesTable) {
        this.filesTable = filesTable;
    }

    private ModelData filesTableModel;

    public ModelData getFilesTableModel() {
        return filesTableModel;
    }

    public void setFilesTableModel(ModelData filesTableModel) {
        this.filesTableModel = filesTableModel;
    }

    /**
     * The model is read back from the table and cast, so the manager and the table hold the same
     * ModelData instance.
     */
    public FileTableManager() {
        setFilesTable(new JTable(new ModelData()));

        setFilesTableModel((ModelData) getFilesTable().getModel());



        getFilesTable().getColumnModel().getColumn(Columns.FILETYPE.getIndex()).setCellRenderer(new ImageRenderer());



        ProgressCellRenderer renderer = new ProgressCellRenderer();
        getFilesTable().getColumnModel().getColumn(Columns.STATUS.getIndex()).setCellRenderer(renderer);

    }

    /**
     * Hides a column by pinning its preferred, minimum and maximum widths to zero. The column
     * stays in both the data model and the column model.
     */
    public void setColumInvisible(int columnIndex) {
        getFilesTable().getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
        getFilesTable().getColumnModel().getColumn(columnIndex).setMinWidth(0);
        getFilesTable().getColumnModel().getColumn(columnIndex).setMaxWidth(0);
    }

    public void refresh() {
        getFilesTableModel().refresh();
    }

    /**
     * Notifies listeners that only this one cell changed.
     */
    public void refreshrow(int rowIndex, int columnIndex) {
        getFilesTableModel().fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void removeRow(int rowIndex) {
        getFilesTableModel().removeRow(rowIndex);
    }

    /**
     * The stored row is the list's last index at insertion time. Removing earlier rows later does
     * not change the number already handed to the object.
     */
    public void addObject(ImportFileObject so) {
        ModelData tablemodel = (ModelData) getFilesTable().getModel();
        int rowinsrerted = tablemodel.addRecord(so);
        so.setRow(rowinsrerted);
    }

    /**
     * Returns the first row whose value in the column, turned to text, equals key ignoring case,
     * so "scan01" matches "SCAN01". The excluded object is skipped by identity, and a null exclude
     * compares every row. Returns -1 when nothing matches.
     */
    public int indexOfKey(String key, int columIndex, ImportFileObject excludeObject) {
        int idx = -1;

        for (int i = 0; i < getFilesTableModel().getRowCount(); i++) {
            if (excludeObject == null || excludeObject != getFilesTableModel().getRecord(i)) {
                String val = getFilesTableModel().getValueAt(i, columIndex).toString();
                if (val.equalsIgnoreCase(key)) {
                    idx = i;
                    break;
                }
            }
        }

        return idx;
    }

    /**
     * Same scan as indexOfKey, but returns the matching record itself, or null.
     */
    public ImportFileObject getRecordFromKey(String key, int columIndex, ImportFileObject excludeObject) {
        for (int i = 0; i < getFilesTableModel().getRowCount(); i++) {
            if (excludeObject == null || excludeObject != getFilesTableModel().getRecord(i)) {
                String val = getFilesTableModel().getValueAt(i, columIndex).toString();
                if (val.equalsIgnoreCase(key)) {
                    return getFilesTableModel().getRecord(i);
                }
            }
        }

        return null;
    }

    /**
     * Returns null for an index at or beyond the row count.
     */
    public ImportFileObject getRecord(int rowindex) {
        if (rowindex < Count())
            return getFilesTableModel().getRecord(rowindex);
        else
            return null;
    }

    public int Count() {
        return getFilesTableModel().getRowCount();
    }

    /**
     * Removes rows from last to first so the remaining indices stay valid while the list shrinks.
     * Each removal fires a full data-changed event.
     */
    public void EmptyTable() {
        int rowCount = getFilesTableModel().getRowCount();
        for (int i = rowCount - 1; i >= 0; i--) {
            getFilesTableModel().removeRow(i);
        }
    }

    /**
     * Shows the file type as a 20-pixel icon with its description as the tooltip. The cell value
     * is expected to be a LocSourceType.
     */
    class ImageRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aIsSelected,
                boolean aHasFocus, int aRow, int aColumn) {

            try {
                String text = "";
                String tooltip = "";
                String iconName = "";


                // A value of any other type throws here. The catch logs it and rendering continues
                // below.
                tooltip = ((LocSourceType) aValue).getDesciption();
                iconName = ((LocSourceType) aValue).geticonName();



                setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

                setToolTipText(tooltip);
                int iconsize = 20;
                ImageIcon imageIcon = RvIconHelper.getScaledIconResourceInAPP(iconName, iconsize);


                setIcon(imageIcon);

                setHorizontalAlignment(CENTER);

            } catch (Exception e) {
                Rvlog.logger.error("Error in ImageRenderer : " + e.toString());
            }
            // Passing an empty string keeps the cell text blank so only the icon shows. The
            // superclass call still applies the selection and focus styling.
            super.getTableCellRendererComponent(aTable, "", aIsSelected, aHasFocus, aRow, aColumn);
            return this;
        }

    }

    /**
     * Reads the row's record through the manager instead of using the cell value. A positive
     * progress is shown as the record's own progress bar. Zero or a negative value indexes
     * errorTypes by its negation, so -2 selects errorTypes[2], and the matching description is
     * shown as text.
     */
    public class ProgressCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object avalue, boolean isSelected,
                boolean hasFocus, int row, int column) {
            String text = "";
            int progress = 0;
            try {
                ImportFileObject rowObject = getRecord(row);
                RvProgressBar rvProgressbar = rowObject.getProgressBar();
                progress = rowObject.getProgress();


                text = "";
                // The renderer instance is reused for every cell, so the colour is reset to black
                // on each call before any red is applied.
                this.setForeground(Color.BLACK);

                if (progress > 0) {
                    // Values above 100 are clamped, so 130 shows a full bar.
                    if (progress > 100)
                        progress = 100;
                    rvProgressbar.progressBar().setValue(progress);
                    // Returns the bar component directly and skips the superclass call, so
                    // selection styling is not applied to it.
                    return rvProgressbar.progressBar();

                } else {

                    // Any entry other than READY is drawn in red. If -progress falls outside
                    // errorTypes, the index throws, the catch logs it and the cell shows empty
                    // text.
                    if (progress <= 0 && ImportFileObject.errorTypes[-progress] != null) {
                        text = ImportFileObject.errorTypes[-progress].getDesciption();

                        if (ImportFileObject.errorTypes[-progress] != ImportFileObject.ErrorType.READY)
                            this.setForeground(Color.RED);

                    }
                }

            } catch (Exception e) {

                Rvlog.logger.error("Error in ProgressCellRenderer : " + e.toString());

            }

            super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
            return this;
        }
    }

    /**
     * Table model backed by a list of ImportFileObject. Its header names and classes are built
     * from the enum in declaration order.
     */
    class ModelData extends AbstractTableModel {
        private static final long serialVersionUID = -1849750454719642016L;

        List<ImportFileObject> rowdata = new ArrayList<ImportFileObject>();
        String[] colNames = { Columns.FILETYPE.getName(), Columns.FILEPATH.getName(), Columns.FILENAME.getName(),
                Columns.FILEEXT.getName(), Columns.ID.getName(), Columns.OUTPUTNAME.getName(),
                Columns.POSITION.getName(), Columns.STATUS.getName(), Columns.STATE.getName(),
                Columns.COMMENT.getName() };
        Class<?>[] colClasses = { Columns.FILETYPE.getClassType(), Columns.FILEPATH.getClassType(),
                Columns.FILENAME.getClassType(), Columns.FILEEXT.getClassType(), Columns.ID.getClassType(),
                Columns.OUTPUTNAME.getClassType(), Columns.POSITION.getClassType(), Columns.STATUS.getClassType(),
                Columns.STATE.getClassType(), Columns.COMMENT.getClassType() };

        public void refresh() {
            fireTableDataChanged();
        }

        public void refreshrow(int rowIndex, int columnIndex) {
            fireTableRowsUpdated(rowIndex, columnIndex);
        }

        /**
         * Fires a full data change rather than a row-deletion event, so the whole table is
         * redrawn.
         */
        public void removeRow(int i) {
            rowdata.remove(i);
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return rowdata.size();
        }

        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            try {
                // Maps the index to a column through the enum ordinal. An out-of-range row or
                // column is caught and logged, and the call returns null.
                Columns column = columns[columnIndex];
                switch (column) {
                case FILETYPE:
                    return rowdata.get(rowIndex).getType();

                case FILEPATH:
                    return rowdata.get(rowIndex).getFilePath();

                case FILENAME:
                    return rowdata.get(rowIndex).getFileName();

                case FILEEXT:
                    return rowdata.get(rowIndex).getExtension();

                case ID:
                    return rowdata.get(rowIndex).getId();

                case OUTPUTNAME:
                    return rowdata.get(rowIndex).getStationName();

                case POSITION:
                    return rowdata.get(rowIndex).get_ScannerPosition();

                case STATUS:
                    return rowdata.get(rowIndex).getProgress();

                case STATE:
                    return rowdata.get(rowIndex).getState();

                case COMMENT:
                    return rowdata.get(rowIndex).getComment();

                default:
                    return null;
                }
            } catch (Exception e) {
                Rvlog.logger.error("Error in getValueAt : " + e.toString());
                return null;
            }
        }

        public List<ImportFileObject> getlist() {
            return this.rowdata;
        }

        public ImportFileObject getRecord(int rowIndex) {
            return rowdata.get(rowIndex);
        }

        /**
         * Returns the zero-based index of the appended row, for example 3 when the list held three
         * records before.
         */
        public int addRecord(ImportFileObject r) {
            rowdata.add(r);
            int rcount = getRowCount() - 1;
            fireTableDataChanged();
            return rcount;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return colNames[columnIndex];
        }

        /**
         * Takes the class from row 0's current value rather than from colClasses.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return getValueAt(0, columnIndex).getClass();
        }

        /**
         * Every cell is read-only to the table's editor, but setValueAt can still be called from
         * code.
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        /**
         * Casts the value to the setter's type, and the path, name and extension columns all go to
         * setDum. A value of the wrong type is caught and logged, and no update event fires.
         */
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            try {
                boolean update = true;

                Columns column = columns[columnIndex];
                switch (column) {
                case FILETYPE:
                    rowdata.get(rowIndex).setType((LocSourceType) aValue);
                    break;

                case FILEPATH:
                    rowdata.get(rowIndex).setDum((String) aValue);
                    break;

                case FILENAME:
                    rowdata.get(rowIndex).setDum((String) aValue);
                    break;

                case FILEEXT:
                    rowdata.get(rowIndex).setDum((String) aValue);
                    break;

                case ID:
                    rowdata.get(rowIndex).setId((Integer) aValue);
                    break;

                case OUTPUTNAME:
                    rowdata.get(rowIndex).setStationName((String) aValue);
                    break;

                case POSITION:
                    rowdata.get(rowIndex).setScannerPosition((String) aValue);
                    break;

                case STATUS:
                    rowdata.get(rowIndex).setProgress((Integer) aValue);
                    break;

                case STATE:
                    rowdata.get(rowIndex).setState((Integer) aValue);
                    break;

                case COMMENT:
                    rowdata.get(rowIndex).setComment((String) aValue);
                    break;

                default:
                    update = false;
                    break;
                }

                if (update)
                    fireTableRowsUpdated(rowIndex, columnIndex);
            } catch (Exception e) {
                Rvlog.logger.error("Error in setValueAt : " + e.toString());
            }
        }
    }

    /**
     * Counts the rows whose file type is in searchedTypes. Returns 0 when no model has been set.
     */
    public int Count(List<LocSourceType> searchedTypes) {
        if (getFilesTableModel() == null)
            return 0;

        List<ImportFileObject> listFiles = getFilesTableModel().getlist();
        long imageListSize = listFiles.stream().filter(f -> searchedTypes.contains(f.getType())).count();
        return (int) imageListSize;
    }
}
