package com.sydatro.gui;

/**
 *	TableCellToolTips are similar to a regular toolTip, but both the text and the mode are computed
 *	for the specific {row, column} rather than for the entire table.  This allows, for example,
 *	toolTip text to be displayed only for errorCells.
 *	<p>
 *	Any model for a JTable can implement TableCellToolTips, and it will be displayed using the
 *	TipType and text returned by the implementation.
 */
public interface TableCellToolTips
	{
	/**
	 *	Returns a TipType constant that reflects the toolTip behavior of the
	 *		specified {row, column}.
	 *	@param  row    The visible row coordinate of the cell in question
	 *	@param  column The visible column coordinate of the cell in question
	 *	@return A TipType constant
	 */
	
	public int getToolTipType(int row, int column);

	/**
	 *	Returns a String representing the toolTip text for the specified {row, column}.
	 *	<p>
	 *	If the tip type specifies that no toolTip is required (e.g. TipType.NONE),
	 *	the return value is ignored.
	 *
	 *	@param row    The visible row coordinate of the cell in question
	 *	@param column The visible column coordinate of the cell in question
	 *
	 *	@return   A String representing the toolTip text for this cell
	 */
	
	public String getToolTipAt(int row, int column);
	}
