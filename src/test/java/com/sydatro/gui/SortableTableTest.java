/*
 * Checks that a table sorts a DecimalValue column numerically through SortingPolicy's comparator,
 * and that TableColumnAutoSizer sets a column's preferred width to its widest header or cell,
 * growing when a wider row is added.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;

import com.sydatro.math.DecimalValue;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.junit.Test;

public class SortableTableTest {

    /** Width the auto-sizer gives a rendered header or cell. */
    private static int width(JTable table, Component stamp) {
        // The width is the preferred width times 1.05, plus 4, plus twice the intercell spacing,
        // truncated. For example, 60 px with spacing 1 gives 63 + 4 + 2 = 69.
        return (int) (stamp.getPreferredSize().width * 1.05f + 4.f + 2 * table.getIntercellSpacing().width);
    }

    private static int cellWidth(JTable table, Object value) {
        // Uses the renderer of cell (0, 0) for any value, so column 0's strings are measured as
        // the table would draw them.
        return width(table, table.getCellRenderer(0, 0).getTableCellRendererComponent(table, value, false, false, 0, 0));
    }

    @Test
    public void columnSortsByPolicyAndSizesToWidestCell() {
        DefaultTableModel model = new DefaultTableModel(new Object[][] {
                {"usd/jpy", new DecimalValue("10")}, {"EUR/USD", new DecimalValue("9")},
                {"AUD/USD", new DecimalValue("1.5")}}, new Object[] {"Pair", "Amount"});
        JTable table = new JTable(model);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The sizer is kept only by the listeners it registers on the table; the reference is not
        // stored.
        new TableColumnAutoSizer(table);
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(model);
        sorter.setComparator(1, SortingPolicy.NULL_LESS_THAN_CMP);
        table.setRowSorter(sorter);

        // Numeric order is expected: 1.5, 9, 10. Text order would put "10" before "9".
        sorter.toggleSortOrder(1);
        assertEquals(Arrays.asList("1.5", "9", "10"), Arrays.asList(table.getValueAt(0, 1).toString(),
                table.getValueAt(1, 1).toString(), table.getValueAt(2, 1).toString()));

        // Row -1 asks the default header renderer for the header cell of column 0.
        int header = width(table, table.getTableHeader().getDefaultRenderer()
                .getTableCellRendererComponent(table, "Pair", false, false, -1, 0));
        int widest = Math.max(header, Math.max(cellWidth(table, "usd/jpy"),
                Math.max(cellWidth(table, "EUR/USD"), cellWidth(table, "AUD/USD"))));
        assertEquals(widest, table.getColumnModel().getColumn(0).getPreferredWidth());

        String longPair = "EUR/USD 3M forward outright";
        model.addRow(new Object[] {longPair, new DecimalValue("2")});
        // After addRow, the preferred width must equal that of the new, longer pair, so the sizer
        // reacts to model changes.
        assertEquals(cellWidth(table, longPair), table.getColumnModel().getColumn(0).getPreferredWidth());
    }
}
