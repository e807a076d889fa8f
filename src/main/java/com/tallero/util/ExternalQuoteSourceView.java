/*
 * Shows the quotes arriving from an ExternalQuoteSource in three tabs: a scrolling text log capped
 * at _maxLines lines, a spot table with one row per six-character symbol, and a grid of forward
 * and futures quotes with one column per base symbol. The view registers itself as a listener when
 * constructed and unregisters in dispose. reinitialize must run before any quote or state
 * callback, because it builds the text area, tables and stippler pane that those callbacks touch.
 * Each received quote is logged, stored in the shared _lastQuote map, and then announced to both
 * table models, which read their cells back from that map.
 */
package com.tallero.util;

import com.tallero.plugin.AbstractViewerPanel;
import com.sydatro.client.SwingThreadModel;
import com.sydatro.gui.AutoScrollBar;
import com.sydatro.gui.PreferredSizeScalable;
import com.sydatro.gui.StipplerPane;
import com.sydatro.gui.TableColumnAutoSizer;
import com.sydatro.util.ArrayUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

/**
 * View for {@link ExternalQuoteSource}.
 */
public class ExternalQuoteSourceView extends AbstractViewerPanel
                                     implements ExternalQuoteListener,
                                                PreferredSizeScalable {
    private final ExternalQuoteSource _source;
    /**
     * Latest quote per full symbol, shared by both table models; the shown code only puts entries
     * and never removes them, so a row keeps showing the last value seen for its symbol.
     */
    private final Map _lastQuote = new HashMap();
    private final SpotTableModel _spotModel = new SpotTableModel(_lastQuote);
    private final FwdsTableModel _fwdsModel = new FwdsTableModel(_lastQuote);
    
    /**
     * _textBuf mirrors the text area's content so old lines can be cut from the front; _lines
     * counts the newline characters in it and is held at the _maxLines cap by append.
     */
    private StringBuffer _textBuf = new StringBuffer();
    private int _lines = 0;
    private int _maxLines = 100;
    
    private JTextArea _textArea;
    private JTable _spotTable;
    private JTable _fwdsTable;
    private StipplerPane _stipplerPane;
    private JLabel _sourceLabel;
    
    private float _preferredSizeScale;
    
    public ExternalQuoteSourceView(ExternalQuoteSource source) {
        super(new BorderLayout());
        _source = source;
        // dispose passes the same four arguments to removeExternalQuoteListener to undo this
        // registration.
        _source.addExternalQuoteListener(null,
                                         null,
                                         SwingThreadModel.getInstance(),
                                         this);
    }
    
    public void dispose() {
        _source.removeExternalQuoteListener(null,
                                            null,
                                            SwingThreadModel.getInstance(),
                                            this);
        super.dispose();
    }

    public void reinitialize(String text) {
        // Widgets are built only on the first call, detected by _textArea still being null; later
        // calls only change the label text.
        if (_textArea == null) {
            // create label
            createSourceLabel();
            
            // create text area
            createTextArea();
            
            // create table
            createTables();
            
            JScrollPane listPane = new JScrollPane(
                _textArea,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
                // Only the log pane's vertical bar is wrapped in an AutoScrollBar; the two table
                // panes keep the default bars.
                public JScrollBar createVerticalScrollBar() {
                    return new AutoScrollBar(super.createVerticalScrollBar());
                }
            };
            
            JScrollPane spotPane = new JScrollPane(
                _spotTable,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            
            JScrollPane fwdsPane = new JScrollPane(
                _fwdsTable,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            
            JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
            tabs.addTab("List", listPane);
            tabs.addTab("Spot Quotes", spotPane);
            tabs.addTab("Forwards & Futures", fwdsPane);

            _stipplerPane = new StipplerPane(tabs);
            // The pane starts stippled when the source is not fresh, and externalQuoteStateChanged
            // keeps it in step afterwards.
            _stipplerPane.setStippled(!_source.isFresh());

            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT,
                                                     6, 6));
            panel.add(_sourceLabel);
            
            add(panel, BorderLayout.NORTH);
            add(_stipplerPane, BorderLayout.CENTER);
        }
        
        _sourceLabel.setText(text);
    }

    private void createSourceLabel() {
        _sourceLabel = new JLabel();
    }
    
    private void createTextArea() {
        _textArea = new JTextArea();
        _textArea.setFont(Font.decode("Monospaced-PLAIN-10"));
        _textArea.setRows(15);
        _textArea.setEditable(false);
    }
    
    private void createTables() {
        _spotTable = new JTable(_spotModel);
        _spotTable.setShowGrid(false);
        _spotTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        new TableColumnAutoSizer(_spotTable);
        
        _fwdsTable = new JTable(_fwdsModel);
        _fwdsTable.setShowGrid(false);
        _fwdsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        new TableColumnAutoSizer(_fwdsTable);
    }

    public void refresh() {
        revalidate();
    }

    // from PreferredSizeScalable
    
    /**
     * If applicable, returns a scale value applied against the default
     * preferred size. A value less than one means the component's preferred
     * size will be reduced from the default value. A value of greater than
     * one means the component's preferred size will be enlarged, beyond its
     * default value. May not be supported by all implementations.
     */    
    public float getPreferredSizeScale() {
        return _preferredSizeScale;
    }
    
    /**
     * Sets preferred size scale.
     */
    public void setPreferredSizeScale(float x) {
        // An unchanged scale does nothing, and since _preferredSizeScale starts at 0, a first call
        // with 0 is also a no-op. Every widget restyled below is created by reinitialize, which
        // must therefore have run first.
        if (x != _preferredSizeScale) {
            _preferredSizeScale = x;

            Font font = getFont();
            
            // Sizes come from this panel's font size, not from each widget's own: with a 12-point
            // panel font and scale 1.5, the label and both tables get 18 points and the text area
            // gets Math.round(12*1.5*0.9) = 16.
            Font labelFont = font.deriveFont(Font.PLAIN, 
                Math.round(font.getSize()*_preferredSizeScale));
            _sourceLabel.setFont(labelFont);
            
            Font textFont = _textArea.getFont().deriveFont(Font.PLAIN,
                Math.round(font.getSize()*_preferredSizeScale*0.9));
            _textArea.setFont(textFont);
            
            Font spotFont = _spotTable.getFont().deriveFont(Font.PLAIN,
                Math.round(font.getSize()*_preferredSizeScale));
            _spotTable.setFont(spotFont);
            
            Font fwdsFont = _fwdsTable.getFont().deriveFont(Font.PLAIN, 
                Math.round(font.getSize()*_preferredSizeScale));
            _fwdsTable.setFont(fwdsFont);
            
            _spotTable.setPreferredScrollableViewportSize(
                new Dimension(600, 15*_spotTable.getRowHeight()));
            _fwdsTable.setPreferredScrollableViewportSize(
                new Dimension(600, 15*_fwdsTable.getRowHeight()));

            
            // Structure-change events make each JTable recreate its columns from the model, which
            // JTable does by default.
            _spotModel.fireTableStructureChanged();
            _fwdsModel.fireTableStructureChanged();
        }
    }

    /**
     * Before adding the quote, drops whole lines from the front while _lines is at or above
     * _maxLines. Each pass moves i to the next newline and decrements _lines, and the loop's i++
     * then leaves i just past that newline, so delete(0, i) removes those lines with their
     * newlines. Example: buffer "a\nb\n" with _lines 2 and _maxLines 2 ends the loop at i = 2,
     * deleting "a\n".
     */
    private void append(String quote) {
        int i;
        for (i = 0; i < _textBuf.length() && _lines >= _maxLines; i++) {
            i = _textBuf.indexOf("\n", i);
            if (i < 0) {
                break;
            }
            _lines--;
        }
        
        // When lines were cut, the whole text area is reset from the buffer; otherwise the quote
        // is only appended, so no full reset happens until the cap is reached.
        if (i > 0) {
            _textBuf.delete(0, i);
            _textBuf.append(quote);
            _textArea.setText(_textBuf.toString());
        } else {
            _textBuf.append(quote);
            _textArea.append(quote);
        }
        
        // Counts every newline in the quote. Because externalQuoteReceived adds one trailing
        // newline, a single-line quote arriving into a full 100-line log drops one line and adds
        // one, leaving 100.
        for (int j = 0; j < quote.length(); j++) {
            j = quote.indexOf("\n", j);
            if (j < 0) {
                break;
            }
            _lines++;
        }
    }

    // from ExternalQuoteListener
    public void externalQuoteReceived(ExternalQuoteSource source, 
                                      ExternalQuoteSource.UnparsedQuote quote) {
        // The quote is stored before the models are notified, because their getValueAt methods
        // read cell values back from _lastQuote.
        append(quote.toString() + "\n");
        _lastQuote.put(quote.getSymbol(), quote);
        _spotModel.fireSymbolUpdated(quote.getSymbol());
        _fwdsModel.fireSymbolUpdated(quote.getSymbol());
    }

    // from ExternalQuoteListener
    public void externalQuoteStateChanged(ExternalQuoteSource source, 
                                          boolean fresh, 
                                          boolean failed) {
        // Stippling is on whenever the source reports it is not fresh.
        _stipplerPane.setStippled(!fresh);
    }

    /**
     * Spot table model: rows are the six-character symbols seen so far, kept sorted in _symbols,
     * and each row reads its five cells from the shared quote map.
     */
    private static class SpotTableModel extends AbstractTableModel {
        private final Map _lastQuote;
        
        private String[] _symbols = new String[0];
        
        SpotTableModel(Map lastQuote) {
            _lastQuote = lastQuote;
        }
        
        public void fireSymbolUpdated(String symbol) {
            // Symbols of any other length, such as forwards and futures, are left to
            // FwdsTableModel.
            if (symbol.length() != 6) {
                return;
            }
            
            int index = Arrays.binarySearch(_symbols, symbol);
            if (index < 0) {
                // For a missing key, binarySearch returns -(insertion point) - 1, so this recovers
                // the slot that keeps _symbols sorted for later searches. With [EURUSD, USDJPY],
                // GBPUSD gives -2 and is inserted as row 1.
                int insPoint = -1 - index; 
                _symbols = (String[])ArrayUtil.add(_symbols, symbol, insPoint);
                fireTableRowsInserted(insPoint, insPoint);
            } else {
                fireTableRowsUpdated(index, index);                
            }
        }

        public int getRowCount() {
            return _symbols.length;
        }
        
        public int getColumnCount() {
            return 5;
        }
        
        public Object getValueAt(int row, int col) {
            ExternalQuoteSource.UnparsedQuote quote = 
                (ExternalQuoteSource.UnparsedQuote)_lastQuote.get(_symbols[row]);
            // A symbol with no stored quote shows as an empty row.
            if (quote == null) {
                return null;
            }
            
            switch (col) {
            case 0: return quote.getSymbol();
            case 1: return quote.getBid();
            case 2: return quote.getAsk();
            case 3: return quote.getContributor();
            case 4: return quote.getTimeStamp();
            }
            
            return null;
        }
        
        public String getColumnName(int col) {
            switch (col) {
            case 0: return "Symbol";
            case 1: return "Bid";
            case 2: return "Ask";
            case 3: return "Contrib";
            case 4: return "Time";
            }
            
            return null;
        }
    }
    
    /**
     * Forwards grid: column 0 names the row and each further column is a base symbol in sorted
     * order. Row 0 is spot, rows 1 to 9 are the fixed terms in _fwds, and the rows after those are
     * the futures suffixes seen so far, in sorted order.
     */
    private static class FwdsTableModel extends AbstractTableModel {
        private final Map _lastQuote;
        
        private String[] _symbols = new String[0];
        private String[] _fwds = new String[] {
            "ON",   // overnight
            "TN",   // tomorrow-next
            "SN",   // spot-next
            "SW",   // spot-week
            "1M",   // spot-1 month
            "2M",   // spot-2 month
            "3M",   // spot-3 month
            "6M",   // spot-6 month
            "1Y",   // spot-1 year
        };
        private String[] _futures = new String[0];
        
        FwdsTableModel(Map lastQuote) {
            _lastQuote = lastQuote;
        }
        
        private int getFwdIndex(String fwdTerm) {
            for (int i = 0; i < _fwds.length; i++) {
                if (_fwds[i].equals(fwdTerm)) {
                    return i;
                }
            }
            
            return -1;
        }
        
        public void fireSymbolUpdated(String symbol) {
            int row;
            boolean newFuture = false;
            // Splits a symbol into a base and a row. A six-character symbol is spot; a longer one
            // with a dash at index 6 takes the text after the dash as a futures suffix if it ends
            // in "fut", and as a forward term otherwise. Example: EURUSD-3M has suffix 3M at _fwds
            // index 6, so it goes to row 7. Other shapes and unknown terms are dropped.
            if (symbol.length() == 6) {
                row = 0;
            } else if (symbol.length() > 7 && symbol.charAt(6) == '-') {
                String suffix = symbol.substring(7);
                symbol = symbol.substring(0, 6);
                
                if (suffix.endsWith("fut")) {
                    row = Arrays.binarySearch(_futures, suffix);
                    if (row < 0) {
                        newFuture = true;
                        int insPoint = -1 - row;
                        _futures = (String[])ArrayUtil.add(_futures, suffix, 
                                                           insPoint);
                        // Futures rows come after spot and the nine forward rows, so insertion
                        // point 0 becomes row 10.
                        row = 1 + _fwds.length + insPoint;
                    } else {
                        row = 1 + _fwds.length + row;
                    }
                } else {
                    int i = getFwdIndex(suffix);
                    if (i < 0) {
                        return;
                    }
                    row = 1 + i;
                }
            } else {
                return;
            }
        
            int col = Arrays.binarySearch(_symbols, symbol);
            if (col < 0) {
                int insPoint = -1 - col; 
                _symbols = (String[])ArrayUtil.add(_symbols, symbol, insPoint);
                // A new base symbol adds a column, so the whole structure is announced; this also
                // covers a futures row added in the same call.
                fireTableStructureChanged();
            } else {
                if (newFuture) {
                    // A new futures suffix under an existing column adds a row that spans every
                    // column.
                    fireTableRowsInserted(row, row);
                } else {
                    // column 0 holds the row names, symbols start at column 1
                    fireTableCellUpdated(row, col + 1);
                }
            }
        }

        public int getRowCount() {
            return 1 + _fwds.length + _futures.length;
        }
        
        public int getColumnCount() {
            return 1 + _symbols.length;
        }
        
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                return getRowName(row);
            }
            
            // Rebuilds the quote key from the column's base symbol and the row, reversing the
            // split in fireSymbolUpdated, and shows the quote as bid/ask.
            String fwdSymbol = getRowSymbol(_symbols[col-1], row);
            ExternalQuoteSource.UnparsedQuote quote = 
                (ExternalQuoteSource.UnparsedQuote)_lastQuote.get(fwdSymbol);
            if (quote == null) {
                return null;
            }
            
            return quote.getBid() + "/" + quote.getAsk();
        }
        
        public String getColumnName(int col) {
            return col == 0 ? "fwd date" : _symbols[col-1];
        }
        
        String getRowName(int row) {
            if (row == 0) {
                return "SPOT";
            }
            
            if (row-1 < _fwds.length) {
                return _fwds[row-1];
            }

            return _futures[row-1-_fwds.length];
        }
        
        /**
         * Row 0 gives the bare symbol; any other row appends a dash and that row's term, so EURUSD
         * at row 7 gives EURUSD-3M.
         */
        String getRowSymbol(String symbol, int row) {
            if (row == 0) {
                return symbol;
            }
            
            if (row < 1 + _fwds.length) {
                return symbol + "-" + _fwds[row-1];
            }

            return symbol + "-" + _futures[row-1-_fwds.length];
        }
    }
}
