package com.sydatro.gui;

import javax.swing.table.AbstractTableModel;

/**
 * Abstract implementation of a table model designed to account for varying column configurations.
 * <p>
 * This class manages a column set consisting of constants of a configurable column enumeration type.
 * That column set is then used to configure the underlying table model.
 */
public abstract class AbstractColumnAdjustableTableModel<Type extends Enum<Type>>
    extends AbstractTableModel
    implements ColumnAdjustableTableModel<Type> {


    /**
     * Type class for columns.
     */
    private final Class<Type> _typeClass;


    /**
     * Columns.
     */
    private final Type[] _columns;


    /**
     * Constructor.
     *
     *@param typeClass  type class for columns
     */
    protected AbstractColumnAdjustableTableModel(Class<Type> typeClass) {
        _typeClass = typeClass;
        // Columns are the enum constants in declaration order, so a column's index equals its
        // ordinal. Reordering the enum reorders the table.
        _columns = typeClass.getEnumConstants();
    }


    /**
     * @see ColumnAdjustableTableModel#getTypeOfColumn
     */
    public Type getTypeOfColumn(int columnIndex) {
        if (columnIndex >= 0 && columnIndex < _columns.length) {
            return _columns[columnIndex];
        } else {
            // Out-of-range indexes, including negative ones, yield null rather than an exception.
            return null;
        }
    }


    /**
     * @see ColumnAdjustableTableModel#getColumnIndexOfType
     */
    public int getColumnIndexOfType(Type type) {
        // This relies on index equalling ordinal, which holds because _columns comes from
        // getEnumConstants. A null type throws NullPointerException.
        return type.ordinal();
    }


    /**
     * @see ColumnAdjustableTableModel#getColumnTypeClass
     */
    public Class<Type> getColumnTypeClass() {
        return _typeClass;
    }


    /**
     * @see TableModel#getColumnCount
     */
    public int getColumnCount() {
        return _columns.length;
    }


    /**
     * @see TableModel#getColumnName
     */
    @Override
    public String getColumnName(int columnIndex) {
        // There is no range check here, so a bad index throws ArrayIndexOutOfBoundsException.
        return getColumnName(_columns[columnIndex]);
    }


    /**
     * @see TableModel#getColumnClass
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return getColumnClass(_columns[columnIndex]);
    }


    /**
     * Column class accessor by column.
     *
     *@param column  column of interest
     *@return        column class; default is Object
     */
    public Class<?> getColumnClass(Type column) {
        // Subclasses override this so JTable picks a renderer for the column's values; with Object
        // the value's toString is shown.
        return Object.class;
    }


    /**
     * @see TableModel#getValueAt
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows are checked against the subclass's getRowCount; any out-of-range row or column
        // yields null instead of calling the enum-keyed overload.
        if (rowIndex >= 0 && rowIndex < getRowCount() && columnIndex >= 0 && columnIndex < _columns.length) {
            return getValueAt(rowIndex, _columns[columnIndex]);
        } else {
            return null;
        }
    }
}
