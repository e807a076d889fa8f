/*
 * Contract for a feed of external quotes that can be enabled or disabled and that passes raw
 * quotes to listeners. Listeners register with no extra arguments, with a symbol, with a symbol
 * and exchange id, or with those plus a thread model. Each add overload has a remove counterpart
 * that takes the same arguments, and perishable listeners can be added and removed too.
 */
package com.tallero.util;

import com.sydatro.client.ThreadModel;
import com.sydatro.gui.Perishable;
import com.sydatro.util.SplitTimeLog;

/**
 * Abstraction for external feeds of quotes.
 */
public interface ExternalQuoteSource extends Perishable {
    /**
     * Indicates whether this manager is enabled.
     */
    public boolean isEnabled();

    /**
     * Sets whether this manager is enabled.
     */
    public void setEnabled(boolean enabled);

    /**
     * Adds a listener for raw, unparsed quotes.
     */
    public void addExternalQuoteListener(ExternalQuoteListener listener);

    public void removeExternalQuoteListener(ExternalQuoteListener listener);

    public void addExternalQuoteListener(String symbol, ExternalQuoteListener listener);

    public void removeExternalQuoteListener(String symbol, ExternalQuoteListener listener);

    public void addExternalQuoteListener(String symbol, String exchangeId, ExternalQuoteListener listener);

    public void removeExternalQuoteListener(String symbol, String exchangeId, ExternalQuoteListener listener);

    public void addExternalQuoteListener(String symbol, String exchangeId, ThreadModel threadModel, ExternalQuoteListener listener);

    public void removeExternalQuoteListener(String symbol, String exchangeId, ThreadModel threadModel, ExternalQuoteListener listener);

    public void addPerishableListener(Perishable.Listener listener);

    public void removePerishableListener(Perishable.Listener listener);

    /**
     * All quote fields come as unparsed strings; only the split time log is typed.
     */
    public static interface UnparsedQuote {
        public String getTimeStamp();

        public String getSymbol();

        public String getContributor();

        public String getBid();

        public String getAsk();

        public SplitTimeLog getSplitTimeLog();
    }
}
