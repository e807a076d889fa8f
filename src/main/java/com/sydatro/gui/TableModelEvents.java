package com.sydatro.gui;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 *	A set of static utility functions for merging TableModelEvents.  These
 *	functions can be used by components trying to merge multiple TableModelEvent
 *	changes into a unified event.
 *	<p>
 *	These functions return the unified TableModelEvent.  If the two input events
 *	cannot be unified, the return value of these functions is a new event
 *	that reflects a general data change.  The returned event may be one of the
 *	input events if it already covers the other.
 */
public class TableModelEvents
	{
	private TableModelEvents()
		{ /* Prevent instantiation */ }

	/**
	 *	Generic two event unifier.  The returned event is the smallest event which
	 *	represents the union of the two events.  Either parameter can be null, in
	 *	which case it is treated as if the parameter is non-existent.  Or the first
	 *	and second parameters can reference the same event, which is treated as a
	 *	double occurrence of that event.  Can return null if both input parameters
	 *	are null, or if the type of the first event is unknown.
	 *
	 *	@param firstEvent  One of the events for consideration, or null, meaning
	 *	                   no event to consider
	 *	@param secondEvent Another event for consideration, or null, meaning no
	 *	                   event to consider
	 *
	 *	@return Union of firstEvent and secondEvent, or null if both are null
	 */
	
	public static TableModelEvent mergeEvents(TableModelEvent firstEvent, TableModelEvent secondEvent)
		{
		if (firstEvent  == null) return secondEvent;
		if (secondEvent == null) return firstEvent;
		
		TableModel model  = (TableModel) firstEvent.getSource();
		
		int firstRow = firstEvent.getFirstRow();
		int lastRow  = firstEvent.getLastRow();
		
		// The first event's type picks the merge. Its rows, and for updates its column, are merged
		// against the second event. The model is taken from the first event's source, which must
		// be a TableModel.
		switch(firstEvent.getType())
			{
			case (TableModelEvent.INSERT) : return mergeInsertEvent(model, firstRow, lastRow, secondEvent);
			case (TableModelEvent.DELETE) : return mergeDeleteEvent(model, firstRow, lastRow, secondEvent);
			case (TableModelEvent.UPDATE) : return mergeUpdateEvent(model, firstRow, lastRow, firstEvent.getColumn(), secondEvent);
			default                       : return null;														// Not-impl.
			}
		}

	/**
	 *	Creates an event which indicates that all cells in the table have
	 *	changed since the last scan.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model The TableModel being updated
	 *	@param test  A "test" event, or null
	 *	@return firstRow:0, lastRow:MaxInt, column:ALL
	 */
	
	public static TableModelEvent mergeDataChangedEvent(TableModel model, TableModelEvent test)
		{ return mergeUpdateEvent(model, 0, Integer.MAX_VALUE, test); }
	
	/**
	 *	Creates an event which indicates that all rows in the table have
	 *	changed since the last scan.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model The TableModel being updated
	 *	@param test  A "test" event, or null
	 *	@return firstRow:HEADER_ROW, lastRow:MaxInt, column:ALL
	 */
	
	public static TableModelEvent mergeStructureChangedEvent(TableModel model, TableModelEvent test)
		{ return mergeUpdateEvent(model, TableModelEvent.HEADER_ROW, Integer.MAX_VALUE, test); }
	
	/**
	 *	Creates an insertion TableModelEvent for a single row.  If test
	 *	is null, this is equivalent to a constructor.  If test is not
	 *	null, this function merges it as if mergeEvents had been called.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model The TableModel being updated
	 *	@param row   The (single) row that has been inserted
	 *	@param test  A "test" event, or null
	 *	@return test UNION {insert(row, row, ALL)}
	 */

	public static TableModelEvent mergeInsertEvent(TableModel model, int row, TableModelEvent test)
		{ return TableModelEvents.mergeInsertEvent(model, row, row, test); }

	/**
	 *	Creates an insertion TableModelEvent for the specified rows.  If test
	 *	is null, this is equivalent to a constructor.  If test is not
	 *	null, this function merges test as if mergeEvents had been called on
	 *	{insert(row), test}.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model The TableModel being queried
	 *	@param first The first (lowest) row that has been inserted
	 *	@param last  The last  (highest) row that has been inserted
	 *	@param test  A "test" event, or null
	 *	@return test UNION {insert(first, last, ALL)}
	 */
	
	public static TableModelEvent mergeInsertEvent(TableModel model, int first, int last, TableModelEvent test)
		{
		// With no earlier event this is a plain constructor. ALL_COLUMNS is used because inserts
		// span whole rows.
		if (test == null)
			return new TableModelEvent(model, first, last, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
		
		// An insert merges only when it starts inside the earlier insert's rows or directly after
		// its last row. Anything else, including a start before the earlier first row, becomes a
		// whole-table data change.
		if ((test.getType() != TableModelEvent.INSERT) ||
		    (first < test.getFirstRow()) ||
		    (first > test.getLastRow() + 1))
			return mergeDataChangedEvent(model, test);

		// The result keeps the earlier first row and grows by the inserted count: earlier 5-7 plus
		// insert 6-7 gives 5-9. An open end at Integer.MAX_VALUE stays open instead of
		// overflowing.
		int lastRow = (test.getLastRow() == Integer.MAX_VALUE ? Integer.MAX_VALUE : test.getLastRow() + last - first + 1);
		
		return new TableModelEvent(model, test.getFirstRow(), lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
		}

	/**
	 *	Creates a deletion TableModelEvent for the specified row.  If test
	 *	is null, this is equivalent to a constructor.  If test is not null,
	 *	this function merges test as if mergeEvents had been called on
	 *	{delete(row, row, ALL), test}.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model The TableModel being queried
	 *	@param row   The row which was deleted
	 *	@param test  Original test row that is modified by adding row
	 *
	 *	@return test UNION {delete(row, row, ALL)}
	 */
	
	public static TableModelEvent  mergeDeleteEvent(TableModel model, int row, TableModelEvent test)
		{ return mergeDeleteEvent(model, row, row, test); }

	/**
	 *	Creates a deletion TableModelEvent for the specified rows.  If test
	 *	is null, this is equivalent to a constructor.  If test is not null,
	 *	this function merges test as if mergeEvents had been called
	 *	on {delete(first, last, ALL), old_test}.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model The TableModel being queried
	 *	@param first The first row that has been deleted
	 *	@param last  The last row that has been deleted
	 *	@param test  Original test row that is modified
	 *
	 *	@return test UNION {delete(first, last, ALL)}
	 */
	
	public static TableModelEvent  mergeDeleteEvent(TableModel model, int first, int last, TableModelEvent test)
		{
		if (test == null)
			return new TableModelEvent(model, first, last, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);

		// A delete merges only when it starts at or before the earlier delete's first row and
		// reaches at least the row just before it. Otherwise a whole-table data change results.
		if ((test.getType() != TableModelEvent.DELETE) ||
		    (first > test.getFirstRow()) ||
		    (last  < test.getFirstRow() - 1))
			return mergeDataChangedEvent(model, test);

		// The row counts of both ranges add up from the lower start, which the check above makes
		// always equal to first. For example, earlier 5-6 and new 3-4 give a count of 4 and rows
		// 3-6.
		int count = (test.getLastRow() - test.getFirstRow() + 1) + (last - first + 1);
		int begin = Math.min(first, test.getFirstRow());
		int end   = (test.getLastRow() == Integer.MAX_VALUE ? Integer.MAX_VALUE : begin + count - 1);

		return new TableModelEvent(model, begin, end, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
		}
	
	/**
	 *	Creates an update TableModelEvent for a single row in the table which
	 *	has been changed.  If test is null, this is equivalent to a three-
	 *	parameter constructor.  If test is not null, this function merges test
	 *	as if mergeEvents had been called on {update(row, row, ALL), test}.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model The TableModel being queried
	 *	@param row   The row that has been updated
	 *	@param test  Original test row that is modified with the changes
	 *
	 *	@return test UNION {update(row)}
	 */

	public static TableModelEvent  mergeUpdateEvent(TableModel model, int row, TableModelEvent test)
		{ return mergeUpdateEvent(model, row, row, TableModelEvent.ALL_COLUMNS, test); }

	/**
	 *	Creates an update TableModelEvent for the rectangle represented by all
	 *	columns and multiple rows.  If test is null, this is equivalent to a
	 *	four-parameter constructor.  If test is not null, this function merges test
	 *	as if mergeEvents had been called on {update(first, last, ALL), test}.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model  The TableModel being queried
	 *	@param first  The first row in the update rectangle
	 *	@param last   The last row of the update rectangle
	 *	@param test   Original test row that is modified with the changes
	 *
	 *	@return test UNION {update(first, last, ALL)}
	 */
	
	public static TableModelEvent  mergeUpdateEvent(TableModel model, int first, int last, TableModelEvent test)
		{ return mergeUpdateEvent(model, first, last, TableModelEvent.ALL_COLUMNS, test); }

	/**
	 *	Creates an update TableModelEvent for the rectangle represented by the
	 *	arguments.  If test is null, this is equivalent to a four-parameter
	 *	constructor.  If test is not null, this function merges test as if
	 *	mergeEvents had been called on {update(first, last, column), test}.
	 *	<p>
	 *	For input, if test is null, a generic event is created.
	 *
	 *	@param model  The TableModel being queried
	 *	@param first  The first row in the update rectangle
	 *	@param last   The last row of the update rectangle
	 *	@param column The column that has been updated
	 *	@param test   Original test row that is modified with the changes
	 *
	 *	@return test UNION {update(first, last, column)}
	 */
	
	public static TableModelEvent  mergeUpdateEvent(TableModel model, int first, int last, int column, TableModelEvent test)
		{
		// With no earlier event, the four-argument constructor yields an UPDATE event.
		if (test == null)
			return new TableModelEvent(model, first, last, column);
		
		// Differing columns widen the result to all columns.
		if (test.getColumn() != column) column = TableModelEvent.ALL_COLUMNS;
		
		if (test.getType() == TableModelEvent.UPDATE)
			{
			// A new range inside the earlier update with the same column adds nothing, so the
			// earlier event itself is returned. Otherwise the rows grow to cover both: 2-4 and 3-8
			// give 2-8.
			if ((first < test.getFirstRow()) ||
			    (last  > test.getLastRow()) ||
			    (test.getColumn() != column))
				return new TableModelEvent(model,
				                           Math.min(test.getFirstRow(), first),
				                           Math.max(test.getLastRow(), last), column);
			else
				return test;
			}
		else
			return new TableModelEvent(model, Math.min(0, first), Integer.MAX_VALUE);
		}
	
	/**
	 *	Generates a human-readable representation of the specified event.
	 *	Prints information regarding the type of event, and the range
	 *	modified by the event.  Purely for descriptive purposes.  Do not
	 *	rely on the format of the returned string when programming.
	 *
	 *	@param tableModelEvent The event is queried and stringified
	 *	@return A human readable representation of the event
	 */
	
	public static String toString(TableModelEvent tableModelEvent)
		{
		if (tableModelEvent == null) return "[null TableModelEvent]";
		
		StringBuilder ans = new StringBuilder("TableModelEvent[");
		
		switch (tableModelEvent.getType())
			{
			case TableModelEvent.DELETE : ans.append("DELETE "); break;
			case TableModelEvent.UPDATE : ans.append("UPDATE "); break;
			case TableModelEvent.INSERT : ans.append("INSERT "); break;
			default                     : ans.append("???(").append(tableModelEvent.getType()).append(") ");
			}
		
		ans.append(tableModelEvent.getFirstRow());
		// A single-row event prints one number, and ALL_COLUMNS prints as '*', e.g.
		// "TableModelEvent[INSERT 5-9:*]".
		if (tableModelEvent.getLastRow() != tableModelEvent.getFirstRow())
			ans.append('-').append(tableModelEvent.getLastRow());
		
		ans.append(':');
		if (tableModelEvent.getColumn() == TableModelEvent.ALL_COLUMNS)
			ans.append('*');
		else
			ans.append(tableModelEvent.getColumn());
		
		return ans.append(']').toString();
		}
	}
