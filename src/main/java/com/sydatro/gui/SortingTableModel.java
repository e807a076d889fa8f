package com.sydatro.gui;

import javax.swing.table.TableModel;

/**
 * Interface for a TableModel that is capable of applying a sort algorithm to
 * its data.  Applications that wish to sort the rows of a JTable would
 * typically wrap their table model in an implementation of this class,
 * e.g., a SortingTableModel should be added between the JTable and the
 * "true" table model.
 */
public interface SortingTableModel extends TableModel, SortingPolicy
{
  /**
   * Each callback carries the model, column and direction, so one listener can serve several
   * models.
   */
  public static interface SortListener
  {
    public void sortChanging(SortingTableModel model, int column, boolean ascending);
    public void sortChanged(SortingTableModel model, int column, boolean ascending);
  }

  public int getSortingColumn();
  public void setSortingColumn(int column);

  public boolean isSortAscending();
  public void setSortAscending(boolean ascending);

  public void setSort(int column, boolean ascending);

  public void addSortListener(SortListener listener);
  public void removeSortListener(SortListener listener);
}
