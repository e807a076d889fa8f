package com.sydatro.gui;

import javax.swing.table.TableModel;

/**
 *  A table model whose columns are identified by an enumerated type,
 *  which the user specifies when instantiating the model.
 */
public interface ColumnAdjustableTableModel<Type extends Enum<Type>> extends TableModel {
	/**
	 *  Return the enumerated Type of the column at the given index;
	 *  opposite of getColumnIndexOfType.
	 */
	Type getTypeOfColumn(int col);

	/**
	 *  Given the enumerated Type that is unique to this column,
	 *  return the column number of this column.
	 */
	int getColumnIndexOfType(Type col);

	/**
	 *  Get the value at the given row and column Type.
	 */
	Object getValueAt(int row, Type col_name);

	/**
	 *  Get the text desired to be put in the column header.
	 */
	String getColumnName(Type col_name);
	
	/**
	 * @return the Type.class
	 */
	Class<Type> getColumnTypeClass();
}
