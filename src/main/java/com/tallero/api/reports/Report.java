package com.tallero.api.reports;

/**
 * A tabular report whose cells are presented as formatted Strings, together
 * with any error text collected while building it.
 *
 * @see ReportListener
 */
public
interface Report
{
    public String
    getReportID();

    public String
    getReportName();

    public Class<? extends Enum<?>>
    getColumnTypeClass();

    public Enum[]
    getColumns();

    public String
    getColumnName(int columnIndex);

    public int
    getColumnCount();

    public int
    getRowCount();

    public String
    getCell(int rowIndex, int columnIndex);

    public String[]
    getRow(int rowIndex);

    public String[][]
    getContents();

    /**
     * AbstractReport returns null when no problem was recorded, otherwise its problems sorted and
     * joined by " ... ".
     */
    public String
    getErrorText();
}
