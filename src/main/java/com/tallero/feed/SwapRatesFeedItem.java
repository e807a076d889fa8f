/*
 * Wraps one swap-rates feed message as a symbol plus its raw comma-separated text, and derives
 * near and far SwapQuote pairs from it on demand. getSwapQuote either takes a cached pair for the
 * requested spec or has parseQuotes find the matching value in the text, check it against the F02
 * pattern and build the two quotes. delimitedSubstring does all the field lookups. Only the symbol
 * and the text are packed, and only the text is compared and hashed, so the quote cache is rebuilt
 * after unpacking.
 */
package com.tallero.feed;

import com.tallero.swap.SwapCalendarException;
import com.tallero.swap.SwapQuote;
import com.tallero.swap.SwapSpec;
import com.sydatro.log.LoggingContext;
import com.sydatro.map.ImmutableLongTreeMap;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMCustomPrintable;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Represents swap rates feed information.
 */
public class SwapRatesFeedItem implements Packable, DOMCustomPrintable {

    private static final LoggingContext log = LoggingContext.Factory.create(SwapRatesFeedItem.class);
    /**
     * The raw text is the item's identity: equals, hashCode, toString and packing all use it.
     */
    private final String _symbol, _stringForm;

    /**
     * Constructs an instance from a symbol and its wire-format string.
     *   @param symbol The symbol to which this feed item applies.
     *   @param stringForm The wire-format of the feed item.
     */
    public SwapRatesFeedItem(String symbol, String stringForm)
    {
        log.debugCall("<init>",symbol,stringForm);
        _symbol = symbol;
        _stringForm = stringForm;
    }

    /** @return The symbol to which this feed item applies. */
    public String getSymbol() {
        return _symbol;
    }

    /** @return The value of the <TT>,prop=</TT> field of the wire format, or <TT>null</TT> if absent. */
    public String getProperty(String prop) {
        // The search includes the leading comma, so a property at the very start of the text is
        // not found; for the text ",tickSize=4", getProperty("tickSize") returns "4".
        return delimitedSubstring(_stringForm, ","+prop+"=", ",");
    }

    public String toString() {
        return _stringForm;
    }

    public String defaultElementName() {
        return null;
    }

    public void encodeToElement(DOMEncoder enc, Element el) {
        // The symbol goes in an attribute and the raw text becomes the element's text.
        el.setAttribute("symbol", _symbol);
        el.appendChild(enc.createTextNode(_stringForm));
    }

    /**
     * Parsing regex for SwapQuotes from F02 strings.
     * The format is:
     * <pre>
     * <i>nearDay</i> / <i>farDay</i> = <i>size</i> @ <i>price</i> / <i>size</i> @ <i>price</i>
     * </pre>
     * The <TT>nearDay/farDay = </TT> part is optional.
     */
    private static final Pattern patternF02 =
        Pattern.compile("^(?:([-0-9]+)/([-0-9]+)=)?([0-9.E]+)@(-?[0-9.]+)/([0-9.E]+)@(-?[0-9.]+)$");


    /********************************************************************************
     * Implementation for swap quote
     *
     */

    private volatile ImmutableLongTreeMap<SwapQuote[]> _quotes = ImmutableLongTreeMap.empty();

    /**
     * scope 0 selects the near quote (logged as LHS) and 1 the far quote (RHS). Results are cached
     * per spec.longValue() only when n is null; named lookups are parsed on every call.
     */
    public SwapQuote getSwapQuote(int scope, DecimalValue inst, String n, SwapSpec spec)
      throws SwapCalendarException
    {
        if (log.isDebugEnabled()) {
            log.debugCall("getSwapQuote",(scope==0?"LHS":"RHS"),inst,n,spec);
        }

        // The cache key is the spec's long value, so specs with equal long values share one entry.
        final long key = spec.longValue();
        // Named lookups bypass the cache, because the same spec can yield different quotes for
        // different names.
        SwapQuote[] quotes = n == null ? _quotes.get(key) : null;
        if (quotes == null) {
            quotes = parseQuotes(n, spec);
            if (n == null) {
                // The map is immutable and replaced whole through a volatile write, so readers see
                // either the old map or the new one. Two concurrent callers may both parse, and
                // the later store wins.
                _quotes = _quotes.withPut(key, quotes);
            }
        }
        // Index 0 is the near quote and 1 the far one; a scope of 2, or a quote whose size is zero
        // or negative, yields null.
        if (quotes == null ||
            scope < 0 || scope >= quotes.length ||
            quotes[scope].getSize().signum() <= 0)
        {
            return null;
        }
        return quotes[scope];
    }


    private SwapQuote[] parseQuotes(String n, SwapSpec spec)
      throws SwapCalendarException
    {
        // Only text starting with F02 is parsed; anything else drops through to the final return
        // null.
        if (_stringForm.startsWith("F02")) try
        {
            Day nearDay = spec.getSwapNearDay();
            Day farDay = spec.getSwapFarDay();
            String s = null;

            if (n != null) {
                // String form may include ',<n>=...' naming the quote directly
                s = delimitedSubstring(_stringForm, ","+n+"=", ",");
            }
            if (s == null) {
                // Otherwise look for an =<nd>/<fd>= definition
                s = delimitedSubstring(_stringForm, "="+nearDay+"/"+farDay+"=", ",");
            }
            if (s == null) {
                if (log.isDebugEnabled()) {
                    log.debug("parseQuotes("+n+","+nearDay+","+farDay+"): not available");
                }
                return null;
            }

            final Matcher m = patternF02.matcher(s);
            if (!m.matches()) {
                if (log.isDebugEnabled()) {
                    log.debug("parseQuotes("+n+","+nearDay+","+farDay+"): could not parse '"+s+"'");
                }
                return null;
            } else if (m.group(1) != null) {
                SwapSpec nspec = new SwapSpec(Day.parseYMD(m.group(1),"-"),
                                              Day.parseYMD(m.group(2),"-"));
                if (!nspec.equals(spec)) {
                    throw new SwapCalendarException(_symbol, n, spec, nspec);
                }
            }
            final String quoteInfo = delimitedSubstring(_stringForm, ",info=", ",");
            final String tickSize = delimitedSubstring(_stringForm, ",tickSize=", ",");
            final String rgMaskString = delimitedSubstring(_stringForm, ",rgMask=", ",");
            // The mask is hex, so "ff" gives 255; when it is absent, the quotes carry -1.
            final int rgMask = rgMaskString==null ? -1 : Integer.parseInt(rgMaskString, 16);
            // Sizes are parsed as doubles, which also accepts exponent forms such as 1E6.
            final DecimalValue nearInst = new DecimalValue(Double.parseDouble(m.group(3)));
            final DecimalValue farInst = new DecimalValue(Double.parseDouble(m.group(5)));
            final DecimalValue nearPrice;
            final DecimalValue farPrice;

            // If tickSize isn't provided, prices are taken as given;
            // otherwise, the decimal point is moved left by tickSize places
            if (tickSize == null) {
                nearPrice = new DecimalValue(m.group(4));
                farPrice = new DecimalValue(m.group(6));
            } else {
                final int shift = Integer.parseInt(tickSize);
                // Example: a price of 12345 with tickSize=4 becomes 1.2345.
                nearPrice = new DecimalValue(m.group(4)).movePointLeft(shift);
                farPrice = new DecimalValue(m.group(6)).movePointLeft(shift);
            }
            // Both quotes share the days, info and mask and differ only in size and price; this
            // order fixes which scope selects which quote.
            final SwapQuote[] quotes = new SwapQuote[] {
                new SwapQuoteImpl(nearDay, farDay, quoteInfo, nearInst, nearPrice, rgMask),
                new SwapQuoteImpl(nearDay, farDay, quoteInfo, farInst, farPrice, rgMask),
            };
            if (log.isDebugEnabled()) {
                log.debug("parseQuotes("+n+","+nearDay+","+farDay+") = "+
                    quotes[0].getPrice()+
                    " / "+
                    quotes[1].getPrice());
            }
            return quotes;
        } catch (Exception e) {
            // Any failure here, such as a bad number in the size, price, tickSize or rgMask, is
            // logged at info level and reported as null.
            log.info("parseQuotes("+n+","+spec+"): "+e);
            return null;
        }
        return null;
    }


    /**
     * Returns the text after the first startDelim up to the next endDelim, or to the end when none
     * follows, and null when startDelim is absent; for ",info=abc,tickSize=4" with ",tickSize=",
     * it returns "4".
     */
    private static String delimitedSubstring(String s, String startDelim, String endDelim) {
        int posStart = s.indexOf(startDelim);
        if (posStart >= 0) {
            posStart += startDelim.length();
            int posEnd = s.indexOf(endDelim, posStart);
            return (posEnd < 0) ? s.substring(posStart) : s.substring(posStart, posEnd);
        } else {
            return null;
        }
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires exactly the same class, not a subclass.
        if (obj == null || getClass() != obj.getClass()) return false;
        SwapRatesFeedItem that = (SwapRatesFeedItem) obj;
        // The symbol is not compared, so two items with equal text but different symbols are
        // equal.
        if (!_stringForm.equals(that._stringForm))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return _stringForm.hashCode();
    }




    /********************************************************************************
     * Implementation for swap quote
     *
     */
    private static class SwapQuoteImpl implements SwapQuote {

        private final Day _nearDay, _farDay; // swap near and far dates
        private final String _info; // Market information, if available.
        private final DecimalValue _size, _price;
        private final int _rgMask; // routing group mask, or -1 if not given

        /**
         * Immutable value built only by parseQuotes.
         */
        SwapQuoteImpl(Day nearDay, Day farDay, String info, DecimalValue size, DecimalValue price, int rgMask) {
            _nearDay = nearDay;
            _farDay = farDay;
            _info = info;
            _size = size;
            _price = price;
            _rgMask = rgMask;
        }

        public Day getNearDay() {
            return _nearDay;
        }

        public Day getFarDay() {
            return _farDay;
        }

        public String getInfo() {
            return _info;
        }

        public DecimalValue getPrice() {
            return _price;
        }

        public DecimalValue getSize() {
            return _size;
        }

        public int getRoutingGroupMask() {
            return _rgMask;
        }

        @Override
        public String toString() {
            return "SwapQuoteImpl["+_size+"@"+_price+", from "+_info+"]";
        }
    }




    /********************************************************************************
     * Packer implementation
     */
    protected SwapRatesFeedItem(PackedDataSource in)
      throws IOException, ClassNotFoundException
    {
        // Reads the fields in the same order writePacked writes them; field initializers still
        // run, so _quotes starts empty.
        _symbol = (String) StringPacker.INSTANCE.readPacked(in);
        _stringForm = (String) StringPacker.INSTANCE.readPacked(in);
    }
    protected void writePacked(PackedDataSink out)
      throws IOException
    {
        StringPacker.INSTANCE.writePacked(out, _symbol);
        StringPacker.INSTANCE.writePacked(out, _stringForm);
    }
    public Packer getPacker() {
        return PACKER;
    }
    public static final Packer PACKER = new P();
    public static class P extends AbstractPacker {
        public Object readPacked(PackedDataSource in)
          throws IOException, ClassNotFoundException
        {
            // A leading boolean marks null; true means the two strings follow.
            if (!in.readBoolean()) {
                return null;
            } else {
                return new SwapRatesFeedItem(in);
            }
        }
        public void writePacked(PackedDataSink out, Object o)
          throws IOException
        {
            if (o == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                ((SwapRatesFeedItem) o).writePacked(out);
            }
        }
    }

}
