/*
 * Carries the key of an existing quote request together with a delta to apply to it. The
 * constructor rejects a null for either, so both getters always return the values given at
 * construction.
 */
package com.tallero.quotereq.cmds;

import com.tallero.quotereq.QuoteRequestDelta;
import com.tallero.quotereq.QuoteRequestPK;
import com.sydatro.client.AbstractCommand;
import com.sydatro.util.SerialVersionHelper;

public class UpdateQuoteRequestCmd extends AbstractCommand {
  
  private static final long serialVersionUID = SerialVersionHelper.getUID(UpdateQuoteRequestCmd.class);

  /**
   * These fields are not final, but this class assigns them only in the constructor.
   */
  private QuoteRequestPK _quote;
  private QuoteRequestDelta _delta;
  
  public UpdateQuoteRequestCmd(QuoteRequestPK quoteRequest, QuoteRequestDelta update) {
    if ((quoteRequest == null) || (update == null)) {
      throw new IllegalArgumentException("QuoteRequestPK and QuoteRequestDelta objects are both required");
    } else {
      _quote = quoteRequest;
      _delta = update;
    }
  }

  public QuoteRequestPK getQuoteRequest() {
    return _quote;
  }
  
  public QuoteRequestDelta getDelta() {
    return _delta;
  }

}
