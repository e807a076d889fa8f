/*
 * Serves localized text as a ResourceBundle whose entries sit in one static map shared by every
 * instance. Constants register their text through makeRes while the class initializes, and callers
 * then use getBundle and look text up by the returned key. DEFAULT_SUMMARY_FMT holds the
 * MessageFormat pattern itself, while SUMMARY_FMT holds only its key.
 */
package com.tallero.flow;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Res extends ResourceBundle
{
  private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());
  

  public static ResourceBundle getBundle()
  {
        return ResourceBundle.getBundle(Res.class.getName()) ;
  }

  /**
   * Must stay above every makeRes constant, because static initializers run in textual order and
   * an earlier constant would put into a still-null map.
   */
  private static final Map<String,Object> _values = new HashMap<String,Object>();

  @Override
  public Object handleGetObject(String key)
  {
    return _values.get(key);
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return Iterators.asEnumeration(_values.keySet());
  }

  /**
   * Returns the key, not the value, so constants built with it hold lookup keys. A repeated key
   * keeps the newer value and only logs a warning.
   */
  protected static String makeRes(String key, Object value)
  {
    log.debug(
      "makeRes: " + key + "=" + value);
    if (_values.put(key, value) != null)
    {
      log.warn(
        "makeRes: duplicate definition for " + key);
    }
    return key;
  }

  public static final String DEFAULT_SUMMARY_FMT = "{16,choice,-1#|0#cancelled }{19,choice,0#|1#aggregated }flow #{0}, {27,choice,-1#debit {28} {23} from|0#credit {28} {23} to} client {5} by host {8} (edge '#'{1}) for val.date {22,date,yyyy-MM-dd}, {9,choice,-1#unknown txn type|0#credit/debit|1#fwd|2#swap (far leg)|3#swap (near leg)}{16,choice,-1#|0#, cancelled by adj '#'{16}}: {11}{14,choice,-1#{13}|1#{15}}" ;

  public static final String SUMMARY_FMT = makeRes("flow.summary", "{16,choice,-1#|0#cancelled }{19,choice,0#|1#aggregated }flow #{0}, {27,choice,-1#debit {28} {23} from|0#credit {28} {23} to} client {5} by host {8} (edge '#'{1}) for val.date {22,date,yyyy-MM-dd}, {9,choice,-1#unknown txn type|0#credit/debit|1#fwd|2#swap (far leg)|3#swap (near leg)}{16,choice,-1#|0#, cancelled by adj '#'{16}}: {11}{14,choice,-1#{13}|1#{15}}");

}
