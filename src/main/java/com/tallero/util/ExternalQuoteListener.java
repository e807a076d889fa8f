/*
 * Callbacks that an external quote source calls with each raw quote and when its enabled or
 * connected state changes.
 */
package com.tallero.util;

import java.util.EventListener;

public interface ExternalQuoteListener extends EventListener {
    public void externalQuoteReceived(ExternalQuoteSource manager, ExternalQuoteSource.UnparsedQuote unparsedQuote);

    public void externalQuoteStateChanged(ExternalQuoteSource manager, boolean enabled, boolean connected);
}
