/*
 * A ResourceBundle whose entries live in one static map and are filled while the class
 * initialises. The summary format is added first, and then every key and text pair in
 * browserProps. makeRes stores each entry, logs it, and warns when a key is defined twice.
 * handleGetObject and getKeys answer lookups from that map only. getBundle loads the bundle by
 * this class's name through the standard ResourceBundle lookup.
 */
package com.tallero.room;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.Iterators;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Metadata class for {@link com.tallero.room.Room Room} interface, providing user-interface descriptions.
 * <li>name</li>
 * <li>description</li>
 */
public class Res extends ResourceBundle {

  private static final LoggingContext log = LoggingContext.Factory.create("i18n", Res.class.getName());
  /**
   * Declared before SUMMARY_FMT and the static block on purpose: static fields initialise in
   * textual order, and makeRes would fail on a null map if this came later.
   */
  private static final Map<String,Object> _values = new HashMap<String,Object>();

  public static ResourceBundle getBundle() {
    return ResourceBundle.getBundle(Res.class.getName());
  }

  /**
   * makeRes returns the key, so this constant holds the key "room.summary", not the pattern. The
   * pattern is in MessageFormat choice syntax; for example, arguments 0=7, 1="EUR:USD", 2="spot",
   * 3=1 and 21=1 give room #7 "EUR:USD" currently "spot", while 21=0 adds the prefix "inactive ".
   */
  public static final String SUMMARY_FMT = makeRes("room.summary", "{21,choice,0#inactive |1#}room #{0} \"{1}\"{3,choice,0#|1# currently \"{2}\"}");

  /**
   * This is the same pattern text as a plain literal, not registered in the map, for callers that
   * need the text itself, not its key.
   */
  public static final String DEFAULT_SUMMARY_FMT = "{21,choice,0#inactive |1#}room #{0} \"{1}\"{3,choice,0#|1# currently \"{2}\"}";

  // ------------------------------------------------------------------------
  // Javadocs for JavaBeans property names and descriptions.
  // ------------------------------------------------------------------------

  private static final String[][] browserProps = new String[][] {
    
    { "Room.PK.name",                         "primary key" },
    { "Room.PK.desc",
        "<html>" +
        "The number that uniquely identifies a Room in which<br>" +
        "limit orders are matched." +
        "</html>"
    },

    { "Room.currencyPair.name",               "currencyPair" },
    { "Room.currencyPair.desc",
        "<html>" +
        "The record that holds the valuation rate for all rooms<br>" +
        "trading this currency pair." +
        "</html>"
    },
    
    { "Room.globalBook.name",                 "" },

    { "Room.fixedName.name",                  "fixed name" },
    { "Room.fixedName.desc",
        "<html>" +
        "The room's permanent name, which never changes." +
        "</html>"
    },
    
    { "Room.relativeName.name",               "time-dependent name" },
    { "Room.relativeName.desc",
        "<html>" + 
        "The room's time-dependent alternative name, which<br>" +
        "changes over time. For example, on Monday the room<br>" +
        "settling on Wednesday might have an altername name<br>" +
        "of \"EUR:USD SPOT 1mm\" indicating that it is currently<br>" +
        "the spot room." +
        "</html>"
    },
    
    { "Room.lotCurrency.name",                "currency 1" },
    { "Room.lotCurrency.desc",
        "<html>" +
        "The currency which is traded in even lot sizes in this<br>" +
        "room. When you are buying, this currency will be delivered<br>" +
        "to you. When you are selling, you must deliver this currency." +
        "</html>"
    },

    { "Room.quotedCurrency.name",             "currency 2" },
    { "Room.quotedCurrency.desc",
        "<html>" +
        "The currency which is traded in a variable amount<br>" + 
        "depending on the deal price. When you are buying, you must<br>" +
        "deliver this currency. When you are selling, this currency<br>" +
        "will be delivered to you." +
        "</html>"
    },

    { "Room.lotSize.name",                    "lot size" },
    { "Room.lotSize.desc",
        "<html>" +
        "The minimum quantity of currency 1 that can be traded<br>" +
        "in this room. All deals in this room will transfer an amount<br>" +
        "of currency 1 that is an integral multiple of this amount." +
        "</html>"
    },

    { "Room.priceIncrement.name",            "price increment" },
    { "Room.priceIncrement.desc",
        "<html>" +
        "Returns the smallest allowable price increment.  The price of any<br>" +
        "order placed in this room must be a multiple of this value." +
        "</html>"
    },

    { "Room.displayPrecision.name",          "precision" },
    { "Room.displayPrecision.desc",
        "<html>" +
        "This is the <i>minimum</i> number of digits to show to the right<br>" +
        "of the decimal place when printing prices in this room." +
        "</html>"
    },
    
    
    { "Room.settlementTime.name",            "settlement" },
    { "Room.settlementTime.desc",
        "<html>" +
        "Noon GMT on the settlement day." +
        "</html>"
    },

    { "Room.active.name",                    "active" },
    { "Room.active.desc",
        "<html>" +
        "Whether or not this room currently allows trading." +
        "</html>"
    },
  
  };  
  
  static {
    // Runs after browserProps has been built, because it is declared later. Each row holds a key
    // at index 0 and its text at index 1, and rows are added in array order, so with a repeated
    // key the later text wins.
    for (String[] prop : browserProps) {
      makeRes(prop[0], prop[1]);
    }
  }
  
  // ------------------------------------------------------------------------
  
  public Object handleGetObject(String key) {
    // Returns null for an unknown key, which lets the standard ResourceBundle lookup try a parent
    // bundle or report the resource as missing.
    return _values.get(key);
  }

  public Enumeration<String> getKeys() {
    return Iterators.asEnumeration(_values.keySet());
  }

  protected static String makeRes(String resKey, Object msg) {
    log.debug("makeRes: " + resKey + "=" + msg);
    // HashMap.put returns the previous value, so a non-null result means the key was already
    // present; the new text replaces it and the clash is only logged.
    if (_values.put(resKey, msg) != null)
      log.warn("makeRes: duplicate definition for " + resKey);
    return resKey;
  }

}
