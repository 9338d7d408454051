/*
 * Checks ReadOnlyTableModel's column classes, which follow the values in the first row and fall
 * back to String when there are no rows or the value is null. It also checks that editing is
 * allowed only in enabled columns.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReadOnlyTableModelTest {

    @Test
    void onlyEnabledColumnsEditAndColumnClassesFollowTheFirstRow() {
        ReadOnlyTableModel model = new ReadOnlyTableModel();
        model.setColumnIdentifiers(new Object[]{"id", "name", "note"});
        assertEquals(String.class, model.getColumnClass(0));
        model.addRow(new Object[]{7, "Ann", null});
        // The autoboxed 7 makes column 0 an Integer column once a row exists.
        assertEquals(Integer.class, model.getColumnClass(0));
        assertEquals(String.class, model.getColumnClass(1));
        // A null in the first row still gives String.
        assertEquals(String.class, model.getColumnClass(2));

        assertFalse(model.isCellEditable(0, 1));
        model.enableColumn(1);
        model.enableColumn(1);
        assertTrue(model.isCellEditable(0, 1));
        assertFalse(model.isCellEditable(0, 0));
        // Enabling twice and then disabling once leaves the column read-only, so repeated enables
        // are not counted.
        model.disableColumn(1);
        assertFalse(model.isCellEditable(0, 1));
    }
}
