package com.tallero.examples;

import com.tallero.util.AbstractExternalQuoteSource;
import com.tallero.util.ExternalQuoteListener;
import com.tallero.util.ExternalQuoteSource;
import com.sydatro.gui.Disposable;
import com.sydatro.gui.Perishable;
import com.sydatro.util.DaemonThreadFactory;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

/******
 * delays the quotes from an upstream source: every quote received from the
 * delegate is forwarded downstream after the configured delay in milliseconds.
 * The forwarding is done on a separate daemon thread; pending quotes are
 * dropped when the source is disabled.
 ******/

public class DelayedQuoteSource 
extends AbstractExternalQuoteSource
implements ExternalQuoteListener, Disposable, DOMCustomRecreatable {

  //------------------------------------- INSTANCE STATE VARIABLES -------------------------------------

  // reference to the delegate
  private final ExternalQuoteSource _delegate;

  // the delay in milliseconds
  private final int _delay;

  // executor service to handle the scheduling of delayed events
  private final ScheduledThreadPoolExecutor _executor = new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory());


    //--------------------------------------  Construction ------------------------------------------------- 

    public DelayedQuoteSource( ExternalQuoteSource source, int delay) {
       // A delay of zero forwards each quote as soon as the executor thread picks it up.
       _delegate = source;
       _delay = delay;
       // Registering here routes every quote from the delegate into externalQuoteReceived for as
       // long as this object exists.
       _delegate.addExternalQuoteListener(this);
    }

    //####### DOMCustomRecreatable methods ####

    /****
     * required for any DOMCustomRecreatable (decodeFromElement)
     ****/

    public static DelayedQuoteSource decodeFromElement (DOMDecoder decoder, DOMDecoder.ElementList list) {
        // The delay is stored in seconds as a double and converted to milliseconds, e.g. 1.5
        // becomes 1500. The int cast drops any fraction, so 0.0015 becomes 1.
        return new DelayedQuoteSource(
                     (ExternalQuoteSource)decoder.decode(list.remove("delegate")),
                     (int)(1000*decoder.decodeDouble(list.remove("delay")) ));
    }

    /*****
     * required for any DOMCustomRecreatable (encodeToElement)
     */

    public void encodeToElement(DOMEncoder encoder, Element element) {
        element.appendChild(encoder.encode("delegate", ExternalQuoteSource.class, _delegate));
        // This is the inverse of decodeFromElement, e.g. 1500 ms is written as 1.5 seconds.
        element.appendChild(encoder.encodeDouble("delay",0.001*_delay));
    }

    /*****
    *  The elements being encoded or decoded are anonymous
    */

    public String defaultElementName () {
        return null;
    }

    //####### Disposable methods #########################

    public void dispose()
    {
      // turn off the quote source
      setEnabled(false);
      disconnect();
      // setEnabled(false) has already cleared the queue, so no pending delayed quote is left to
      // run after shutdown. Keep the order.
      _executor.shutdown();
    }

    //############ ACCESSORS ##################

    public ExternalQuoteSource getDelegate() {
       return _delegate;
    }

    public int getDelay() {
     return _delay;
   }

  //############# ExternalQuoteSource methods #######################

    public boolean isEnabled() {
      return _delegate.isEnabled();
    }

    /**
     * The enabled state lives only on the delegate. This class adds clearing of the pending queue
     * on disable.
     */
    public void setEnabled( boolean enabled ) {
      _delegate.setEnabled(enabled); 
      if (!enabled ) {
          // when disabling a source drop any pending messages on the queue
          _executor.getQueue().clear();
      }
    }

  //############# Perishable methods ####################

    @Override
    public void addPerishableListener( Perishable.Listener l) {
      _delegate.addPerishableListener(l);
    }
    @Override
    public void removePerishableListener( Perishable.Listener l) {
      _delegate.removePerishableListener(l);
    }
    @Override
    public void disconnect() {
      _delegate.disconnect();
    }
    @Override
    public boolean isFresh() {
      return _delegate.isFresh();
    }
    @Override
    public boolean isDisconnected() {
      return _delegate.isDisconnected();
    }

   //############# ExternalQuoteListener methods ############

    public void externalQuoteReceived(ExternalQuoteSource source, final ExternalQuoteSource.UnparsedQuote quote) {
        // each unparsed quote gets scheduled to be forwarded after the delay
        _executor.schedule(new DelayedQuote(quote),_delay,TimeUnit.MILLISECONDS);
    }
    /**
     * The queue is also cleared when the delegate disables itself, not only when setEnabled(false)
     * is called here. A quote that is already running can still be forwarded.
     */
    public void externalQuoteStateChanged(ExternalQuoteSource source, boolean enabled, boolean fresh) {
      // when disabling a source drop any pending messages on the queue
      if (!enabled ) {
        _executor.getQueue().clear();
      }
      // fire the state change
      fireExternalQuoteStateChanged( enabled,  fresh);
    }

    //================= inner class that forwards a single delayed quote ================

    private class DelayedQuote implements Runnable {

        // the quote to forward
        private final ExternalQuoteSource.UnparsedQuote _quote;

        DelayedQuote(ExternalQuoteSource.UnparsedQuote quote){
           _quote = quote;
        }
        
        public void run(){
          // This runs on the single daemon executor thread, not on the delegate's thread. With one
          // thread and one fixed delay, quotes leave in the order they arrived.
          fireExternalQuoteReceived(_quote);
        }
      }
}
