package com.sydatro.gui;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Simple class that auto-sizes the columns of a JTable according to the
 * contents of the table or a specified column prototype value.
 */
public class TableColumnAutoSizer
	implements Disposable,
			   PropertyChangeListener,
			   TableModelListener,
			   TableColumnModelListener,
               SortingTableModel.SortListener
{
	//
	// Public static entities
	//

	/**
	 * Utility class for storing integers in a list, but we get to keep track of
	 * the maximum, so we don't need to sequentially search for it. This is
	 * useful to us because we need to keep track of a large number of ints
	 * associated with table cells and be fast about it. When the count of
	 * values at the maximum drops to zero, the max value is simply recomputed.
	 */
	protected static class IntList
	{
		public IntList()
		{
			// Sixteen is also the smallest capacity the shrink rule keeps for an empty list.
			_values = new int[16];
		}
		/**
		 * Opens count zero-valued slots at index; index may equal the size to append. Zeros never
		 * raise the tracked maximum.
		 */
		public void insert(int index, int count)
		{
			int toMove = _size - index;
			setSizeImpl(_size + count);
			if (toMove > 0) {
				System.arraycopy(_values, index, _values, index + count, toMove);
				Arrays.fill(_values, index, index + count, 0);
			}
		}
		public void delete(int index, int count)
		{
			// Optimistic, hopefully we don't need to recompute the max value.
			if (_countAtMax > 0 && count < _size/4) {
				for (int ii = index + count - 1; ii >= index; ii--) {
					if (_values[ii] == _max) {
						_countAtMax--;
						if (_countAtMax == 0) {
							break;
						}
					}
				}
			} else {
				_countAtMax = 0;
			}
			// Slide the data below the deleted rows up to fill in the gap.
			int toMove = _size - (index + count);
			if (toMove > 0) {
				System.arraycopy(_values, index + count, _values, index, toMove);
			}
			setSizeImpl(_size - count);
		}

		public int getSize()
		{
			return _size;
		}
		public void setSize(int size)
		{
			// Shrinking goes through delete so the count at the maximum is updated; growing only
			// appends zeros.
			if (size < _size) {
				delete(size, _size - size);
			} else if (size > _size) {
				setSizeImpl(size);
			}
		}
		private void setSizeImpl(int size)
		{
			int oldCapacity = _values.length;
			int capacity = oldCapacity;
			while (capacity < size) {
				capacity *= 2;
			}
			// Capacity doubles until it holds size, then halves while it exceeds 16 + 4*size. For
			// example, capacity 16 with size 100 grows to 128; a later size of 20 allows at most
			// 96, so it halves to 64. Halving stops above 8 + 2*size, so capacity never drops
			// below size.
			while (capacity > 16 + 4 * size) {
				capacity /= 2;
			}
			// Slots at or beyond _size stay zero: a new array receives only the live values, and a
			// shrink in place clears the tail. That is why growing never needs to clear anything.
			if (capacity != oldCapacity) {
				int[] old = _values;
				_values = new int[capacity];
				System.arraycopy(old, 0, _values, 0, Math.min(size, _size));
			} else if (size < _size) {
				Arrays.fill(_values, size, _size, 0);
			}
			_size = size;
		}

		public int getValueAt(int index)
		{
			return _values[index];
		}
		public void setValueAt(int value, int index)
		{
			int old = _values[index];
			if (old == value) {
				return;
			}
			_values[index] = value;
			// A zero count means _max is stale and will be rescanned, so no bookkeeping is done
			// until then.
			if (_countAtMax > 0) {
				if (value == _max) {
					_countAtMax++;
				} else if (value > _max) {
					_max = value;
					_countAtMax = 1;
				} else if (old == _max) {
					_countAtMax--;
				}
			}
		}
		public int getMaxValue()
		{
			// The rescan starts from 0, so an empty list reports 0, keeps its count at 0 and
			// rescans on every call.
			if (_countAtMax == 0) {
				int max = 0;
				int countAtMax = 0;
				for (int ii = _size - 1; ii >= 0; ii--) {
					int value = _values[ii];
					if (value == max) {
						countAtMax++;
					} else if (value > max) {
						max = value;
						countAtMax = 1;
					}
				}
				_max = max;
				_countAtMax = countAtMax;
			}
			return _max;
		}

		private int[] _values;
		private int _max;
		private int _countAtMax;
		private int _size;
	}

	public interface AnnoyingDebugHack
	{
		/* Return debug info as string to be logged when a
		 * ClassCastException is thrown while measuring cells with the
		 * specified parameters. */
		String getDebugInfo(int modelColumn, int viewColumn, TableCellRenderer renderer);
	}


	/**
	 * Utility class that automatically tracks the minimum/preferred width of a
	 * single column.
	 */
	public class ColumnTracker
		implements Disposable,
				   PropertyChangeListener,
                   LoggingContext.Identity
	{
        protected final LoggingContext log = LoggingContext.Factory.create(TableColumnAutoSizer.class, this);

        public String getLoggingIdentityString() {
            // Unwraps proxies so the identity names the underlying model's class plus the header
            // value.
            TableModel model = TableColumnAutoSizer.this.getTable().getModel();
            if (model instanceof ProxyTableModel) {
                model = ((ProxyTableModel)model).getFinalTarget();
            }
            StringBuilder sb = new StringBuilder();
            StringUtil.appendShortClassName(sb, model.getClass(), model);
            return sb.append('[').append(_column.getHeaderValue()).append(']').toString();
        }


		/**
		 * Width lists exist only for all-cells columns. The listener is added before the first
		 * measuring.
		 */
		public ColumnTracker(TableColumn column, Object prototypeValue,
							 boolean sizeByAllCells)
		{
			_column = column;
			_prototypeValue = prototypeValue;
			_columnSizedByAllCells = sizeByAllCells;
			if (sizeByAllCells) {
				_cellMinWidth = new IntList();
				_cellPrefWidth = new IntList();
			}
			_column.addPropertyChangeListener(this);
			updateAll();
		}

		public void dispose()
		{
			_column.removePropertyChangeListener(this);
		}

		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getSource() != _column || !isValidTracker()) {
				return;
			}
			String name = evt.getPropertyName();
			// A new model index means a new data source, so policy and prototype are re-read. The
			// lists are created if the column switches to all-cells sizing.
			if (name.equals("modelIndex")) {
				_columnSizedByAllCells = TableColumnAutoSizer.this.isColumnSizedByAllCells(getColumn(), getColumnIndex());
				if (_columnSizedByAllCells && (_cellMinWidth == null || _cellPrefWidth == null)) {
					_cellMinWidth = new IntList();
					_cellPrefWidth = new IntList();
				}
				_prototypeValue = TableColumnAutoSizer.this.getPrototypeValue(getColumn(), getColumnIndex());
				updateAll();
			} else if (name.equals("cellRenderer") || name.equals("headerRenderer")) {
				updateAll();
			}
		}

		/** Returns the table column being tracked. */
		protected TableColumn getColumn()
		{
			return _column;
		}
		/**
		 * Function that will return true if this is a valid column tracker. It
		 * will be invalid if the column has been removed from the column model
		 * or asked to track a column that no longer exists in the model.
		 * Invalid trackers will be discarded by the main 'auto-sizer' when
		 * synced against the actual column model.
		 */
		protected boolean isValidTracker()
		{
			// A tracker is valid only while its column sits in the current column model and its
			// model index is below the model's column count.
			final int modelCol = getModelIndex();
			final int columnIndex = getColumnIndex();
			final TableColumn col = columnIndex >= 0
				? getTableColumnModel().getColumn(columnIndex)
				: null;
			final boolean userDesignatedColumn = (_column == col);
			final boolean isValid = (columnIndex >= 0 && modelCol >= 0 && userDesignatedColumn);
			return isValid;
		}
		/**
		 * Returns the model index of the column, or -1 if the model column
		 * index is out of bounds with respect to the table model.
		 */
		protected int getModelIndex()
		{
			int modelColumn = _column.getModelIndex();
			return modelColumn < getTableModel().getColumnCount() ? modelColumn : -1;
		}
		/**
		 * Returns the index of the column with respect to the table column
		 * model (i.e., the ordinal position in the column model). If the column
		 * is not in the model, returns -1.
		 */
		protected int getColumnIndex()
		{
			// Cache the column index we'll see most of the time. Avoids
			// searching the column model over and over for the index.
			TableColumnModel columnModel = getTableColumnModel();
			// _lastKnownColumnIndex is only a hint. It is checked against the column model before
			// use, with a linear search as the fallback.
			int index = _lastKnownColumnIndex;
			if (index >= 0 && index < columnModel.getColumnCount()) {
				if (columnModel.getColumn(index) == _column) {
					return index;
				}
			}
			int count = columnModel.getColumnCount();
			for (int ii = 0; ii < count; ++ii) {
				if (columnModel.getColumn(ii) == _column) {
					_lastKnownColumnIndex = ii;
					return ii;
				}
			}
			return -1;
		}
		/**
		 * Returns the best/closest prototype value for the column: the
		 * heuristic prototype if one was sampled, otherwise the configured one.
		 */
		protected Object getPrototypeValue()
		{
			// A sampled prototype takes precedence over the configured one.
			return _heuristicPrototypeRow >= 0 ? _heuristicPrototypeValue : _prototypeValue;
		}
		/**
		 * Returns true if we're doing cell-by-cell sizing. False if flat-out
		 * using the prototype value.
		 */
		protected boolean isColumnSizedByAllCells()
		{
			// While a sampled row exists, the per-cell lists are not consulted.
			return _columnSizedByAllCells && _heuristicPrototypeRow < 0;
		}
		/**
		 * Method called during 'tableChanged' callbacks from the table model,
		 * to update the tracker where appropriate and adjust our cached
		 * cell min/pref arrays.
		 */
		protected void tableChanged(TableModelEvent evt)
		{
			if (!isValidTracker()) {
				return;
			}
			// Adjust heuristic row if we're already heuristic.
			if (_heuristicPrototypeRow >= 0) {
				// Keeps the sampled row pointing at the same data. For example, a sample at row 10
				// moves to 7 when rows 3 to 5 are deleted, and to 12 when 2 rows are inserted at
				// 10. A deleted sample row resets to -1. Other event types leave the row in place.
				final int rowDelta = evt.getLastRow() - evt.getFirstRow() + 1;
				switch (evt.getType()) {
					case TableModelEvent.DELETE:
						if (_heuristicPrototypeRow > evt.getLastRow()) {
							_heuristicPrototypeRow -= rowDelta;
						} else if (_heuristicPrototypeRow >= evt.getFirstRow()) {
							// The sampled row was deleted.
							_heuristicPrototypeRow = -1;
						}
						break;
					case TableModelEvent.INSERT:
						if (_heuristicPrototypeRow >= evt.getFirstRow()) {
							_heuristicPrototypeRow += rowDelta;
						}
						break;
				}
			}
			// Re-sample the heuristic prototype since the rows changed.
			updateHeuristicPrototype();

			if (evt.getFirstRow() == TableModelEvent.HEADER_ROW) {
				// Full update: prototype or non-cell-specific renderer might
				// have changed.
				updateAll();
			} else if (isColumnSizedByAllCells()) {
				final int curModel = TableColumnAutoSizer.this.getTableModel().getRowCount();
				if (evt.getType() == TableModelEvent.INSERT) {
					final int first = evt.getFirstRow();
					// TableModelEvent uses Integer.MAX_VALUE as the last row to mean all rows, so
					// the range is clamped to rows that exist.
					final int last = Math.min(curModel - 1, evt.getLastRow());
					// After the insert the cached lists must match the model row count. For
					// example, 100 cached rows plus 5 inserted must equal 105 model rows; any
					// other total means the lists have drifted and are rebuilt.
					if (_cellMinWidth.getSize() + last - first + 1 != curModel) {
						// Full update is safest to make sure we have all the
						// data where we think it is.
						updateAllCells();
					} else {
						// Adding rows anywhere is safe.
						_cellMinWidth.insert(first, last - first + 1);
						_cellPrefWidth.insert(first, last - first + 1);
						updateCells(first, last);
					}
				} else if (evt.getType() == TableModelEvent.DELETE) {
					final int first = evt.getFirstRow();
					final int last = Math.min(_cellMinWidth.getSize() - 1, evt.getLastRow());
					// After removing the range the list size must equal the model row count, or
					// the lists are rebuilt.
					if (_cellMinWidth.getSize() - (last - first + 1) != curModel) {
						// Full update is safest to make sure we have all the
						// data where we think it is.
						updateAllCells();
					} else {
						// Removing rows anywhere is safe.
						_cellMinWidth.delete(first, last - first + 1);
						_cellPrefWidth.delete(first, last - first + 1);
						// A delete leaves nothing to measure, only the maximum to refresh.
						recompute();
					}
				} else {
					// A row count mismatch on any other event means the model's dimensions
					// changed.
					if (_cellMinWidth.getSize() != curModel) {
						// Full update is safest to make sure the model didn't
						// change its dimensions out from under us.
						updateAllCells();
					} else if (evt.getColumn() == TableModelEvent.ALL_COLUMNS
							   || evt.getColumn() == getModelIndex())
					{
						final int first = evt.getFirstRow();
						final int last = Math.min(curModel - 1, evt.getLastRow());
						_cellMinWidth.setSize(curModel);
						_cellPrefWidth.setSize(curModel);
						// Partial update only.
						updateCells(first, last);
					}
				}
			}
		}
		private HeuristicSample getHeuristicSample(TableModel model, TableCellRenderer renderer, int row, int modelCol, int viewCol)
		{
			Object value = model.getValueAt(row, modelCol);
			Component stamp = getRubberStamp(renderer, value, row, viewCol);
			int width = getPreferredWidthForCell(renderer, stamp, row, viewCol);
			return new HeuristicSample(value, width);
		}
		private void updateHeuristicPrototype()
		{
			final int rows = getTable().getRowCount();
			int row = _heuristicPrototypeRow;
			Object value = _heuristicPrototypeRow < 0 ? null : _heuristicPrototypeValue;
			// Sampling applies only to all-cells columns with more than SAMPLE_HEURISTIC_MIN_ROWS
			// rows. With 50 or fewer rows the stored sample is left as it is.
			if (_columnSizedByAllCells && rows > SAMPLE_HEURISTIC_MIN_ROWS) {
				final int viewCol = getColumnIndex();
				// One renderer, fetched for row 0, measures every sampled row of the column.
				final TableCellRenderer renderer = getTable().getCellRenderer(0, viewCol);
				final TableModel model = getTable().getModel();
                final int modelCol = getTable().convertColumnIndexToModel(viewCol);
				int maxWidth = Integer.MIN_VALUE;
				int iterationsWithoutRowChange = 0;
				int iterations = 0;
				// The stored prototype and the value now in its row are both measured and the
				// wider is kept, since that row's content may have changed.
				if (row >= 0 && row < rows) {
					Component stamp = getRubberStamp(renderer, value, row, viewCol);
					maxWidth = getPreferredWidthForCell(renderer, stamp, row, viewCol);
					HeuristicSample sample = getHeuristicSample(model, renderer, row, modelCol, viewCol);
					if (sample._width > maxWidth) {
						value = sample._value;
						maxWidth = sample._width;
					}
				}
				// Randomly sample rows until the widest value stops changing.
				while (iterationsWithoutRowChange < SAMPLE_HEURISTIC_STOP_ITERS
					   && iterations < rows)
				{
					// Sampling stops after SAMPLE_HEURISTIC_STOP_ITERS consecutive samples without
					// a wider value, or after as many samples as there are rows. A 1000-row table
					// therefore takes between 10 and 1000 samples.
					try {
						int test = _random.nextInt(rows);
						HeuristicSample sample = getHeuristicSample(model, renderer, test, modelCol, viewCol);
						++iterations;
						// With no row yet, the first sample is always accepted.
						if (sample._width > maxWidth || row < 0) {
							maxWidth = sample._width;
							value = sample._value;
							row = test;
							iterationsWithoutRowChange = 0;
						} else {
							++iterationsWithoutRowChange;
						}
					} catch (ClassCastException cce) {
						// A renderer ClassCastException ends sampling; whatever was found so far
						// is still stored below.
						reportCCE(cce, renderer);
						break;
					}
				}
				// Once a row is stored, getPrototypeValue returns the sampled value and
				// isColumnSizedByAllCells turns false.
				_heuristicPrototypeRow = row;
				_heuristicPrototypeValue = value;
				// A null sampled value leaves the previous prototype widths in place.
				if (value != null) {
					int minWidth = getMinimumWidthForPrototype(getPrototypeValue(), _column, viewCol);
					int prefWidth = getPreferredWidthForPrototype(getPrototypeValue(), _column, viewCol);
					long now = System.currentTimeMillis();
					// Shrinking is throttled. A change in either direction is adopted only when
					// SAMPLE_HEURISTIC_SHRINK_THROTTLE ms have passed since the last resize.
					// Otherwise only growth is taken, through the maxima below, so within that
					// minute the column never narrows. Since _lastResizeTime starts at 0, the
					// first sample is always adopted.
					if (now >= _lastResizeTime + SAMPLE_HEURISTIC_SHRINK_THROTTLE
						&& (minWidth != _prototypeMinWidth
							|| prefWidth != _prototypePrefWidth))
					{
						_prototypeMinWidth = minWidth;
						_prototypePrefWidth = prefWidth;
						_lastResizeTime = now;
						recompute();
					} else if (minWidth > _prototypeMinWidth
							   || prefWidth > _prototypePrefWidth)
					{
						_prototypeMinWidth = Math.max(minWidth, _prototypeMinWidth);
						_prototypePrefWidth = Math.max(prefWidth, _prototypePrefWidth);
						_lastResizeTime = now;
						recompute();
					}
				}
			}
		}

		/**
		 * Method that updates all aspects of the column; e.g., header,
		 * prototype value, cell-by-cell sizing, and maximum.
		 */
		protected void updateAll()
		{
			if (!isValidTracker()) {
				return;
			}
			final int viewCol = getColumnIndex();
			_headerMinWidth = getMinimumWidthForHeader(_column, viewCol);
			_headerPrefWidth = getPreferredWidthForHeader(_column, viewCol);
			updateHeuristicPrototype();
			if (getPrototypeValue() != null) {
				_prototypeMinWidth = getMinimumWidthForPrototype(getPrototypeValue(), _column, viewCol);
				_prototypePrefWidth = getPreferredWidthForPrototype(getPrototypeValue(), _column, viewCol);
			}
			if (isColumnSizedByAllCells()) {
				updateAllCells();
			} else {
				recompute();
			}
		}

		/** Updates all cells in the column. */
		void updateAllCells()
		{
			final int rows = getTableModel().getRowCount();
			_cellMinWidth.setSize(rows);
			_cellPrefWidth.setSize(rows);
			// With no rows this calls updateCells(0, -1), which measures nothing and only
			// recomputes.
			updateCells(0, rows - 1);
		}

		/** Updates cells in the specified row range in the column. */
		void updateCells(int first, int last)
		{
			if (!isValidTracker()) {
				return;
			}
			final int viewCol = getColumnIndex();
			final TableCellRenderer renderer = getTable().getCellRenderer(0, viewCol);
            final TableModel model = getTable().getModel();
			final int modelCol = getTable().convertColumnIndexToModel(viewCol);
			try {
                // A single row skips the width cache.
                if (first == last) {
                    Object value = model.getValueAt(first, modelCol);
                    Component stamp = getRubberStamp(renderer, value, first, viewCol);
                    _cellMinWidth.setValueAt(getMinimumWidthForCell(renderer, stamp, first, viewCol), first);
                    _cellPrefWidth.setValueAt(getPreferredWidthForCell(renderer, stamp, first, viewCol), first);
                } else {
                    // Small cache of widths for values already seen, to
                    // minimize cell renderer look-ups.
                    LinkedHashMap<Object,int[]> minPrefWidth = new LinkedHashMap<Object,int[]>();
                    for (int row = first; row <= last; ++row) {
                        Object value = model.getValueAt(row, modelCol);
                        // Rows with equal values share widths, measured once at the first such
                        // row.
                        int[] minPref = minPrefWidth.get(value);
                        if (minPref == null) {
                            Component stamp = getRubberStamp(renderer, value, row, viewCol);
                            int min = getMinimumWidthForCell(renderer, stamp, row, viewCol);
                            int pref = getPreferredWidthForCell(renderer, stamp, row, viewCol);
                            minPref = new int[]{min, pref};
                            minPrefWidth.put(value, minPref);
                            // The map keeps insertion order, so exceeding 200 entries drops the 20
                            // added earliest.
                            if (minPrefWidth.size() > 200) {
                                // Evict the oldest entries to keep the cache
                                // small.
                                Iterator iter = minPrefWidth.entrySet().iterator();
                                for (int ii = 0; ii < 20; ++ii) {
                                    iter.next();
                                    iter.remove();
                                }
                            }
                        }
                        _cellMinWidth.setValueAt(minPref[0], row);
                        _cellPrefWidth.setValueAt(minPref[1], row);
                    }
                }
                // Recompute runs only after every row is measured. A ClassCastException leaves the
                // rows measured so far in the lists without recomputing.
                recompute();
			} catch (ClassCastException cce) {
				reportCCE(cce, renderer);
			}
		}
        private void reportCCE(ClassCastException cce, TableCellRenderer renderer)
        {
            // Only models implementing AnnoyingDebugHack get the exception logged; otherwise it is
            // dropped.
            if (getTable().getModel() instanceof AnnoyingDebugHack) {
                AnnoyingDebugHack hack = (AnnoyingDebugHack)getTable().getModel();
                String info = hack.getDebugInfo(getModelIndex(), getColumnIndex(), renderer);
                log.info("reportCCE:  " + info, cce);
            }
        }

		/**
		 * Takes the known header/cell/prototype values and determines the best
		 * width of the column to fit everything best.
		 */
		void recompute()
		{
			// Minimum and preferred widths are each the largest of header, prototype and, for
			// all-cells columns, the widest cell.
			int minWidth = Math.max(_headerMinWidth, _prototypeMinWidth);
			int prefWidth = Math.max(_headerPrefWidth, _prototypePrefWidth);
			if (isColumnSizedByAllCells()) {
				minWidth = Math.max(minWidth, _cellMinWidth.getMaxValue());
				prefWidth = Math.max(prefWidth, _cellPrefWidth.getMaxValue());
			}
			TableColumnAutoSizer.this.updateColumn(_column, minWidth, prefWidth);
		}

		/** Protected data for tables and classes deriving from us. */
		protected final TableColumn _column;
		protected Object _prototypeValue;

		private Object _heuristicPrototypeValue = null;
		private int _heuristicPrototypeRow = -1;
		private long _lastResizeTime = 0;
		private final Random _random = new Random();
		protected boolean _columnSizedByAllCells;
		private int _headerMinWidth;
		private int _headerPrefWidth;
		private int _prototypeMinWidth;
		private int _prototypePrefWidth;
		private IntList _cellMinWidth;
		private IntList _cellPrefWidth;
		private int _lastKnownColumnIndex = -1;
	}

	/**
	 * Main constructor. Attaches the auto-sizer to the table.
	 */
	public TableColumnAutoSizer(JTable table)
	{
		this(table, null);
	}

	/**
	 * Constructor that additionally attaches an array of prototype values
	 * for the columns in the table, indexed by model column.
	 */
	public TableColumnAutoSizer(JTable table, Object[] defaultPrototypes)
	{
		_table = table;
		_table.addPropertyChangeListener(this);
		// Spacing and prototypes must be set before the models. Setting a model flushes and
		// creates trackers, which measure widths and read prototypes at once.
		_intercellSpacing = table.getIntercellSpacing();
		_defaultPrototypes = defaultPrototypes;
		setTableModel(table.getModel());
		setTableColumnModel(table.getColumnModel());
	}

	public void dispose()
	{
		_table.removePropertyChangeListener(this);
		_tableModel.removeTableModelListener(this);
		_tableColumnModel.removeColumnModelListener(this);
	}

	//
	// Accessors and setters for class data.
	//

	/** Returns the table being tracked and auto-sized. */
	public JTable getTable()
	{ return _table; }

	/** Returns the current table model. */
	public TableModel getTableModel()
	{ return _tableModel; }
	/** Sets the table model, removes old listeners, adds new ones. */
	protected void setTableModel(TableModel tableModel)
	{
		// Switching the model resets the sort depth and rebuilds every tracker.
		if (_tableModel != tableModel) {
			if (_tableModel != null) {
				_tableModel.removeTableModelListener(this);
				if (_tableModel instanceof SortingTableModel) {
                    SortingTableModel sortmodel = (SortingTableModel)_tableModel;
					sortmodel.removeSortListener(this);
                    _inSortDepth = 0;
				}
            }
			_tableModel = tableModel;
			if (_tableModel != null) {
				_tableModel.addTableModelListener(this);
				if (_tableModel instanceof SortingTableModel) {
					SortingTableModel sortmodel = (SortingTableModel)_tableModel;
					sortmodel.addSortListener(this);
                    _inSortDepth = 0;
                }
			}
			flush();
		}
	}

	/** Returns the current table column model. */
	public TableColumnModel getTableColumnModel()
	{ return _tableColumnModel; }
	/** Sets the table column model, removes old listeners, adds new ones. */
	protected void setTableColumnModel(TableColumnModel tableColumnModel)
	{
		if (_tableColumnModel != tableColumnModel) {
			if (_tableColumnModel != null) {
				_tableColumnModel.removeColumnModelListener(this);
			}
			_tableColumnModel = tableColumnModel;
			if (_tableColumnModel != null) {
				_tableColumnModel.addColumnModelListener(this);
			}
			flush();
		}
	}

	//
	// Policy methods that support auto-sizer customization.
	//

	/**
	 * Method that returns a new ColumnTracker for the given column. Subclasses
	 * may override it to supply their own trackers.
	 */
	protected ColumnTracker createColumnTracker(TableColumn col, int columnIndex)
	{ return new ColumnTracker(col, getPrototypeValue(col, columnIndex),
							   isColumnSizedByAllCells(col, columnIndex)); }

	/**
	 * Returns the default prototype value for the corresponding column.
	 * The method returns the object in the constructor-passed array, or,
	 * if none is provided, the results of the {@link
	 * TableColumnAutoSizingPolicy} interface, assuming the root model
	 * implements it somewhere in a proxy-chain. If neither is available,
	 * the method returns null.
	 */
	public Object getPrototypeValue(TableColumn column, int columnIndex)
	{
		final int modelCol = column.getModelIndex();
		// A non-null entry in the constructor array, indexed by model column, wins over the
		// policy.
		if (_defaultPrototypes != null
			&& modelCol < _defaultPrototypes.length
			&& _defaultPrototypes[modelCol] != null)
		{
			return _defaultPrototypes[modelCol];
		}
		TableColumnAutoSizingPolicy policy = findAutoSizingPolicy();
		if (policy != null) {
			return policy.getColumnPrototype(modelCol);
		}
		return null;
	}
	private TableColumnAutoSizingPolicy findAutoSizingPolicy()
	{
		// Walk the proxy chain looking for a model implementing the policy.
		TableModel model = _tableModel;
		// Follows getTarget one hop at a time. A null or non-proxy model without the policy ends
		// the walk with null.
		while (!(model instanceof TableColumnAutoSizingPolicy)) {
			if (!(model instanceof ProxyTableModel)) {
				return null;
			}
			model = ((ProxyTableModel)model).getTarget();
		}
		return (TableColumnAutoSizingPolicy)model;
	}
	/**
	 * Returns true if the corresponding column should have its size determined
	 * by all of the cells, as opposed to the prototype value.
	 */
	public boolean isColumnSizedByAllCells(TableColumn column, int columnIndex)
	{
		TableColumnAutoSizingPolicy policy = findAutoSizingPolicy();
		if (policy != null) {
			return policy.isColumnSizedByAllCells(column.getModelIndex());
		}
		// Without a policy, columns with a prototype are sized by it and the rest by every cell.
		return getPrototypeValue(column, columnIndex) == null;
	}

	protected int getIntercellSpacingWidth()
	{ return _intercellSpacing.width; }

	/** Returns 8 pixels or 0, if the component is null. */
	public int getMinimumWidth(Component comp)
	{ return comp == null ? 0 : 8; }
	public int getPreferredWidth(Component comp)
	{
		if (comp == null) {
			return 0;
		} else {
			// For example, a 100-pixel component with 1-pixel spacing gives 105 + 4 + 2 = 111. The
			// result is never below getMinimumWidth.
			return Math.max((int)(comp.getPreferredSize().width*1.05f
								 + 4.f + 2*getIntercellSpacingWidth()),
							getMinimumWidth(comp));
		}
	}

	protected Component getHeaderRubberStamp(TableColumn column, int columnIndex)
	{
		if (getTable().getTableHeader() == null) {
			return null;
		} else {
			TableCellRenderer renderer = column.getHeaderRenderer();
			if (renderer == null) {
				renderer = getTable().getTableHeader().getDefaultRenderer();
			}
			// Row -1 marks a header for the renderer. A table without a header measures 0.
			return renderer.getTableCellRendererComponent(
				getTable(), column.getHeaderValue(), false, false, -1, columnIndex);
		}
	}
	public int getMinimumWidthForHeader(TableColumn column, int columnIndex)
	{ return getMinimumWidth(getHeaderRubberStamp(column, columnIndex)); }
	public int getPreferredWidthForHeader(TableColumn column, int columnIndex)
	{ return getPreferredWidth(getHeaderRubberStamp(column, columnIndex)); }

	protected Component getRubberStamp(Object value, TableColumn column, int columnIndex)
	{
		TableCellRenderer renderer = column.getCellRenderer();
		if (renderer == null) {
			renderer = getTable().getDefaultRenderer(getTableModel().getColumnClass(column.getModelIndex()));
		}
		// Prototypes are rendered as if in row 0, unselected and without focus.
		return renderer.getTableCellRendererComponent(
			getTable(), value, false, false, 0, columnIndex);
	}
	public int getMinimumWidthForPrototype(Object value, TableColumn column, int columnIndex)
	{ return getMinimumWidth(getRubberStamp(value, column, columnIndex)); }
	public int getPreferredWidthForPrototype(Object value, TableColumn column, int columnIndex)
	{ return getPreferredWidth(getRubberStamp(value, column, columnIndex)); }

	protected Component getRubberStamp(TableCellRenderer renderer, Object value, int row, int column)
	{ return renderer.getTableCellRendererComponent(getTable(), value, false, false, row, column); }
	public int getMinimumWidthForCell(TableCellRenderer renderer, Component stamp, int row, int column)
	{ return getMinimumWidth(stamp); }
	public int getPreferredWidthForCell(TableCellRenderer renderer, Component stamp, int row, int column)
	{ return getPreferredWidth(stamp); }

	/**
	 * Method responsible for updating the column--just to call {@linkplain
	 * TableColumn#setMinWidth} and {@linkplain TableColumn#setPreferredWidth}
	 * by default. Subclasses may override it.
	 */
	protected void updateColumn(TableColumn column, int minWidth, int prefWidth)
	{
		// The minimum is set first because TableColumn clamps the preferred width to the current
		// minimum. Setting them the other way round could clamp the new preference against an old,
		// larger minimum.
		if (column.getMinWidth() != minWidth) {
			column.setMinWidth(minWidth);
		}
		if (column.getPreferredWidth() != prefWidth) {
			column.setPreferredWidth(prefWidth);
		}
	}


	//
	// Interface implementation.
	//

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Abort if this event isn't from our table.
		if (evt.getSource() != getTable()) {
			return;
		}
		String name = evt.getPropertyName();
		if (name.equals("model")) {
			setTableModel(getTable().getModel());
		} else if (name.equals("columnModel")) {
			setTableColumnModel(getTable().getColumnModel());
		} else if (name.equals("intercellSpacing")) {
			// Every width includes twice the spacing, so all trackers are rebuilt.
			_intercellSpacing = getTable().getIntercellSpacing();
			flush();
		}
	}

	public void tableChanged(TableModelEvent evt)
	{
        // Events between sortChanging and sortChanged are dropped, so a sort does not remeasure
        // the columns.
        if (_inSortDepth > 0) {
            return;
        }
		// Header changes are ignored when the table auto-creates its columns
		// from the model.
		if (evt.getFirstRow() == TableModelEvent.HEADER_ROW
			&& getTable().getAutoCreateColumnsFromModel())
		{
			// JTable recreates its columns in this case, and the resulting column added and
			// removed events sync the trackers.
			return;
		}
		// Synchronize the trackers so we have individual column trackers
		// generated for model columns.
		if (_syncOnTableChange) {
			syncTrackers();
		}

		final int count = _trackers.size();
		for (int index = count - 1; index >= 0; --index) {
			_trackers.get(index).tableChanged(evt);
		}
	}

	public void columnMarginChanged(ChangeEvent e) {}
    public void columnSelectionChanged(ListSelectionEvent e)
	{}

	// TableColumnModelListener implementation.
	public void columnAdded(TableColumnModelEvent evt)
	{
		// Synchronize the trackers so the new column gets one.
		syncTrackers();
	}
	public void columnMoved(TableColumnModelEvent evt) {}
	public void columnRemoved(TableColumnModelEvent evt)
	{
		// Synchronize the trackers so trackers of removed columns are dropped.
		syncTrackers();
	}

	/**
	 * Returns whether the trackers are synchronized on every table change.
	 */
	public boolean isSyncOnTableChange()
	{ return _syncOnTableChange; }
	public void setSyncOnTableChange(boolean doSync)
	{ _syncOnTableChange = doSync; }
	protected synchronized void syncTrackers()
	{
		// Both models are re-read from the table first. If either is missing, no trackers are
		// built.
		setTableModel(_table.getModel());
		setTableColumnModel(_table.getColumnModel());
		if (getTableModel() == null || getTableColumnModel() == null) {
			return;
		}
		// Remove old trackers.
		for (int index = _trackers.size() - 1; index >= 0; --index) {
			ColumnTracker tracker = _trackers.get(index);
			if (!tracker.isValidTracker()) {
				tracker.dispose();
				_trackers.remove(index);
			}
		}
		// Add new trackers.
		final int columnCount = Math.min(getTableModel().getColumnCount(),
										 getTableColumnModel().getColumnCount());
		// Only positions below both column counts are visited. Columns whose model index is past
		// the model's columns get no tracker.
		for (int col = 0; col < columnCount; ++col) {
			TableColumn column = getTableColumnModel().getColumn(col);
			if (column.getModelIndex() >= getTableModel().getColumnCount()) {
				continue;
			}
			boolean found = false;
			for (int index = _trackers.size() - 1; index >= 0; --index) {
				if (_trackers.get(index).getColumn() == column) {
					found = true;
					break;
				}
			}
			if (!found) {
				_trackers.add(createColumnTracker(column, col));
			}
		}
	}

	public void flush()
	{
		// Disposes every tracker, removing its column listener, before rebuilding.
		while (_trackers.size() > 0) {
			_trackers.remove(_trackers.size() - 1).dispose();
		}
		syncTrackers();
	}

    public void sortChanging(SortingTableModel stm, int sortColumn, boolean sortAscending)
    {
        if (stm != getTableModel()) {
            throw new RuntimeException("sortChanging event from wrong source");
        }
        // Counts nesting, so only the outermost sortChanged lets table events through again. An
        // event from any other model throws.
        _inSortDepth++;
    }
    public void sortChanged(SortingTableModel stm, int sortColumn, boolean sortAscending)
    {
        if (stm != getTableModel()) {
            throw new RuntimeException("sortChanged event from wrong source");
        }
        _inSortDepth--;
    }

	//
	// Data private to this class. We keep the table model and column model
	// so we can remove our listeners from them later.
	//

	private static final class HeuristicSample
	{
		HeuristicSample(Object value, int width)
        { _value = value; _width = width; }

		public final Object _value;
		public final int _width;
	}

	private final JTable _table;
	/** List of the different column trackers for this auto-sizer. */
	private final ArrayList<ColumnTracker> _trackers = new ArrayList<ColumnTracker>();
	private TableModel _tableModel;
	private TableColumnModel _tableColumnModel;
	private final Object[] _defaultPrototypes;
	private Dimension _intercellSpacing;
	private int _inSortDepth;
	private boolean _syncOnTableChange = true;

	/** When using heuristics, minimum number of rows we must have to apply. */
	private static final int SAMPLE_HEURISTIC_MIN_ROWS = 50;
	/** Number of iterations since last "max value" we must see to stop. */
	private static final int SAMPLE_HEURISTIC_STOP_ITERS = 10;
	/** Don't shrink heuristically sized columns more than once a minute. */
	private static final long SAMPLE_HEURISTIC_SHRINK_THROTTLE = 60000L;
}
