/*
 * Table model that takes each column's type from the first row and tracks its editable columns as
 * boxed Integer indexes in a list.
 */
package zenviren.common;

import javax.swing.DefaultListModel;
import javax.swing.table.DefaultTableModel;

public class ReadOnlyTableModel extends DefaultTableModel {
    //table model whose cells are read-only except in the columns that were explicitly enabled
    private DefaultListModel enabledFields = new DefaultListModel();
    
    /**
     * Duplicates are skipped, so one disable call is enough.
     */
    public void enableColumn(int column) {
        if (enabledFields.indexOf(column) == -1) enabledFields.addElement(column);
    }
    
    public void disableColumn(int column) {
        if (enabledFields.indexOf(column) != -1) enabledFields.removeElement(column);
    }
    
    @Override
    public Class getColumnClass(int column)
    {
        // Row 0 decides: an Integer there gives Integer.class; a null value or an empty table
        // gives String.
        if (getRowCount() > 0) {
            return (getValueAt(0,column) != null) ? getValueAt(0,column).getClass() : String.class;
        } else {
            return String.class;
        }
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        return enabledFields.contains(column);
    }
}
