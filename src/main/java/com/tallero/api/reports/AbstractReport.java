/*
 * Turns an enum-columned table model into a Report by rendering each cell as a String and by
 * keeping a deduplicated list of problem messages. getRow and getContents both go through getCell,
 * which reads getValueAt and applies the Format from getCellFormat. A subclass therefore changes
 * the rendering of all three by overriding that one hook. Problems are kept in a sorted set that
 * is mirrored into a Swing document, and getErrorText reads that document back.
 */
package com.tallero.api.reports;

import com.sydatro.gui.AbstractColumnAdjustableTableModel;
import com.sydatro.util.StringUtil;

import java.text.Format;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public abstract
class AbstractReport<Type extends Enum<Type>> extends
    AbstractColumnAdjustableTableModel<Type> implements Report
{

    AbstractReport(Class<Type> columnTypeClass)
    {

        super(columnTypeClass);
    }

    /**
     * Uses the enum constant's declared name() as the column header, e.g. DEAL_ID, not any
     * toString override.
     */
    public String
    getColumnName(Type columnType)
    {

        return columnType.name();
    }

    @Override
    public Enum[]
    getColumns()
    {

        return getColumnTypeClass().getEnumConstants();
    }

    /**
     * Default hook: returning null makes getCell fall back to the value's toString.
     */
    protected Format
    getCellFormat(int row, int column)
    {

        return null;
    }

    @Override
    public String
    getCell(int row, int column)
    {

        final Object value = getValueAt(row, column);

        // An empty cell stays null rather than becoming the text "null".
        if (value == null) { return null; }

        final Format format = getCellFormat(row, column);

        if (format == null) { return value.toString(); }

        return format.format(value);
    }

    @Override
    public String[]
    getRow(int row)
    {

        int columnCount = getColumnCount();

        String[] result = new String[columnCount];

        for (int column = 0; column < columnCount; ++ column) {

            result[column] = getCell(row, column);
        }

        return result;
    }

    @Override
    public String[][]
    getContents()
    {

        int rowCount = getRowCount();
        int columnCount = getColumnCount();

        String[][] result = new String[rowCount][columnCount];

        for (int row = 0; row < rowCount; ++ row) {

            for (int column = 0; column < columnCount; ++ column) {

                result[row][column] = getCell(row, column);
            }
        }

        return result;
    }

    /**
     * The document text is rebuilt from _problems on each change; the set is a TreeSet, so it
     * drops duplicates and keeps messages in natural order.
     */
    private final PlainDocument _errorDocument = new PlainDocument();
    private final Set<String> _problems = new TreeSet<String>();

    public Document
    getErrorDocument()
    {

        return _errorDocument;
    }

    @Override
    public String
    getErrorText()
    {

        int length = _errorDocument.getLength();

        // When no problems have been recorded this returns null, not an empty string.
        if (length <= 0) { return null; }

        try {

            return _errorDocument.getText(0, length);
        }
        catch (BadLocationException ignore) { }

        // Reached only if reading the document's own length range fails.
        return "ERROR";
    }

    protected void
    addProblem(String problem)
    {

        // A duplicate leaves both the set and the document untouched. A new message rebuilds the
        // whole text, so adding "b" then "a" gives "a ... b".
        if (_problems.add(problem)) {

            try {

                _errorDocument.replace(
                    0, _errorDocument.getLength(),
                    StringUtil.join(" ... ", _problems), null);
            }
            catch (BadLocationException ignore) { }
        }
    }

    protected void
    addProblems(Collection<String> problems)
    {

        if (_problems.addAll(problems)) {

            try {

                _errorDocument.replace(
                    0, _errorDocument.getLength(),
                    StringUtil.join(" ... ", _problems), null);
            }
            catch (BadLocationException ignore) { }
        }
    }

    protected void
    clearProblems()
    {

        _problems.clear();

        try {

            _errorDocument.remove(0, _errorDocument.getLength());
        }
        catch (BadLocationException ignore) { }
    }
}
