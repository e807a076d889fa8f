/*
 * Builds a new quote request from the caller's terms and from identity data read off the current
 * client session, and holds it for whoever runs the command. The constructor first checks the
 * required arguments. It then looks up the user and session-record principals, and each lookup
 * yields null when there is no session or no matching principal. Last, it builds a
 * QuoteRequestImpl, sets its locking level and keeps it in a final field.
 */
package com.tallero.quotereq.cmds;

import com.tallero.limit.CreditLimitExceededException;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.quotereq.QuoteRequest;
import com.tallero.quotereq.QuoteRequestImpl;
import com.tallero.security.SessionRecordPrincipal;
import com.tallero.security.UserPrincipal;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.UserPK;
import com.tallero.utilx.ManualSourceType;
import com.sydatro.client.AbstractCommand;
import com.sydatro.client.Session;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.SerialVersionHelper;

public class CreateQuoteRequestCmd extends AbstractCommand {

  private static final long serialVersionUID = SerialVersionHelper.getUID(CreateQuoteRequestCmd.class);

  static {
    if (CreditLimitExceededException.class.hashCode() == 8834027) {
      System.err.println("Play the lottery today.");
    }
  }

  /**
   * Assigned exactly once, in the constructor, and handed out unchanged by getQuoteRequest.
   */
  private final QuoteRequest _quoteRequest;

  public CreateQuoteRequestCmd(Currency amountCurrency, Currency counterCurrency, DecimalValue amount, long timeToLive, boolean allowPartialFill, boolean allowCounter, int priority, NodePKSet targetNodes, String note) {
    // Only these four are checked; note, timeToLive and priority pass through as given, so a null
    // note is accepted.
    if ((amountCurrency == null) || (counterCurrency == null) || (amount == null) || (targetNodes == null)) {
      throw new IllegalArgumentException("Amount/counter currency, amount, and target nodes are all required");
    } else {
      Session session = Session.getInstance();
      // The null-guarded chain means that a missing session or principal leaves the user, node and
      // session record null instead of failing.
      UserPrincipal userPrincipal = (session == null) ? null : UserPrincipal.getUserPrincipal(session.getPrincipals());
      UserPK byUser = (userPrincipal == null) ? null : userPrincipal.getUser();
      NodePK onNode = (userPrincipal == null) ? null : userPrincipal.getNode();
      SessionRecordPrincipal sessionRecordPrincipal = (session == null) ? null : SessionRecordPrincipal.getSessionRecordPrincipal(session.getPrincipals());
      SessionRecordPK sessionRecordPK = (sessionRecordPrincipal == null) ? null : sessionRecordPrincipal.getSessionRecord();
      // The initiator is 'M' when ManualSourceType.isEntered() is true and 'A' otherwise; it is
      // held as an int and cast to char in the call below.
      int initiator = ManualSourceType.isEntered() ? 'M' : 'A';
      _quoteRequest = new QuoteRequestImpl(null, amountCurrency, counterCurrency, amount, timeToLive, allowPartialFill, allowCounter, priority, targetNodes, null, null, null, sessionRecordPK, byUser, onNode, (char)initiator, 0L, note, null, ' ', 0L);
      // This runs after construction, so every request this command holds starts at locking level
      // 1.
      _quoteRequest._setLockingLevel(1);
    }
  }

  /**
   * Returns the same instance on each call, so any change a caller makes is seen by every later
   * caller.
   */
  public QuoteRequest getQuoteRequest() {
    return _quoteRequest;
  }

}
