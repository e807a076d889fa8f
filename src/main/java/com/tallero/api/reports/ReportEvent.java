/*
 * Snapshot of a TableModelEvent paired with the API it came through. The constructor copies the
 * source, type, row range and column, so later reads never touch the original event.
 */
package com.tallero.api.reports;

import com.tallero.api.TalleroApi;

import javax.swing.event.TableModelEvent;

/**
 * Describes a change to a report, copied from the {@link TableModelEvent}
 * fired by the report's table model.
 */
public
class ReportEvent
{
    private TalleroApi _api;
    private Report _report;
    private int _type;
    private int _firstRow;
    private int _lastRow;
    private int _column;

    ReportEvent(TalleroApi api, TableModelEvent event)
    {

        _api = api;
        // The event's source must be a Report, otherwise this cast throws ClassCastException.
        _report = (Report)event.getSource();
        _type = event.getType();
        _firstRow = event.getFirstRow();
        _lastRow = event.getLastRow();
        _column = event.getColumn();
    }

    public TalleroApi
    getApi()
    {

        return _api;
    }

    public Report
    getReport()
    {

        return _report;
    }

    public int
    getFirstRow()
    {

        return _firstRow;
    }

    public int
    getLastRow()
    {

        return _lastRow;
    }

    public int
    getColumn()
    {

        return _column;
    }

    public int
    getType()
    {

        return _type;
    }

    /**
     * Mirror TableModelEvent's constants so callers can compare getType and getColumn results
     * against them directly.
     */
    public static final int UPDATE = TableModelEvent.UPDATE;
    public static final int INSERT = TableModelEvent.INSERT;
    public static final int DELETE = TableModelEvent.DELETE;
    public static final int ALL_COLUMNS = TableModelEvent.ALL_COLUMNS;

}
