package com.sydatro.gui;

import javax.swing.table.TableModel;

/**
 *	Default TableModels only store and retrieve data for the different cells.
 *	This is obviously necessary, but there are many auxillary functions
 *	required for creating and modifying a table that are non-essential to the
 *	TableModel base class.
 *
 *	Among these is the ability to automatically resize the columns of a table
 *	to make the data visible.  This is not a robust function that can handle
 *	all cases, but it is very useful if dealing with numeric columns with
 *	predictable lengths, or for static tables guaranteed to be short.  Of
 *	course, this is exactly the type of information that is known by the
 *	data model, but not the data storage mechanism; hence this extension to
 *	the TableModel class.
 *	<p>
 *	Here's how it works:  When requesting that a column be auto-sized, we
 *	need a certain amount of data about the kind of columns we're resizing
 *	(e.g. in dollars?  Numeric?  Date and time?).  This necessary information
 *	is provided in this interface through two methods.  getColumnPrototype()
 *	returns a prototype of a cell in the column in question.  This is more
 *	flexible than a simple string because it allows us to use the class and
 *	toString() method of the template cell, instead of having to make
 *	assumptions about the data being analyzed.  isColumnSizedByAllCells()
 *	returns a flag indicating that not only should the column be pre-sized
 *	to the space required to show the template cell, but all data must be
 *	traversed to auto-size the column to the displayable width.
 */
public interface TableColumnAutoSizingPolicy extends TableModel
	{
	/**
	 *	Returns a prototype (template) cell that describes the data in
	 *	the column passed in.
	 *	<p>
	 *	Guidelines for defining prototypes:
	 *	<p>
	 *	(1)  The template cell should have the actual class of the final cell
	 *	     value rendered on-screen.
	 *	<p>
	 *	(2)  Return the exact width of the template cell in the template cell.
	 *	     Be aware that it easily possible that this actually takes less space
	 *	     than the header.  Do NOT cheat to make the header look better.
	 *
	 *	@param columnID The columnID for which the template cell is requested
	 *	@return The template cell.
	 */
	
	public Object getColumnPrototype(int columnID);

	/**
	 *	When rendering formatted data, different cells in the same column may
	 *	occupy significantly different widths.  isColumnSizedByAllCells flags
	 *	whether or not this is the case.
	 *
	 *	@param  columnID The columnID for which the flag is requested
	 *	@return True if widths can vary among cell values, and the entire column
	 *	        must be traversed to peg the column width
	 */
	
	public boolean isColumnSizedByAllCells(int columnID);
	}
