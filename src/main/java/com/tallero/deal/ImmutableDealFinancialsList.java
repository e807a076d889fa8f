/*
 * Holds an unmodifiable sequence of DealFinancials legs on top of ImmutableList, and its
 * constructors fill the inherited _size, _data and _singletonData fields directly. Besides the
 * array and collection constructors, it parses a compact text form, and toString writes the
 * '|'-delimited variant of that form. It moves through a DOM encoder and through the packing
 * framework via PACKER. The other methods read leg values out: per-leg price and counter-amount
 * lists, and, from the first leg only, a swap price and forward points.
 */
package com.tallero.deal;

import com.sydatro.map.ImmutableDecimalValueList;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableListPacker;
import com.sydatro.math.DecimalValue;
import com.sydatro.nio.ConstantPacker;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/// An immutable list of DealFinancials
/// This list can also be constructed from its string form, either
///  a list of elements delimited by ELEMENT_DELIM or a 'Z'-prefixed
///  price followed by a list of prices.

@SuppressWarnings({"ClassNamePrefixedWithPackageName"})
public class ImmutableDealFinancialsList extends ImmutableList<DealFinancials>
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableDealFinancialsList.class);

    //
    //CONSTANTS
    //

    public static final ImmutableDealFinancialsList EMPTY
     = new ImmutableDealFinancialsList();

    /// delimiter used by this list's string form, which is a string
    ///  of elements delimited between ELEMENT_DELIMs
    public static final char ELEMENT_DELIM = '|';
    
    //
    //CONSTRUCTION
    //

    public ImmutableDealFinancialsList()
    {
        super();
    }

    // Delegates so that String and other CharSequence input share one parser.
    public ImmutableDealFinancialsList(String encodedForm)
    {
        this((CharSequence)encodedForm);
    }

    // The first character picks one of two shapes: 'Z', a shared price and a delimited price list;
    // or a leading '|' followed by elements that each end with '|'. An empty sequence gives an
    // empty list, and any other first character throws IllegalArgumentException.
    public ImmutableDealFinancialsList(CharSequence encodedForm)
    {
        super();
        final int _encodedLen = encodedForm.length();
        if (_encodedLen == 0) return; // empty list

        // One pre-scan from index 1 counts delimiters and records the first one; skipping index 0
        // keeps a leading '|' from being counted as an element.
        int _firstDelimPos = -1;
        int _elementCount = 0;
        for (int _i = 1; _i < _encodedLen; ++_i)
        {
            if (encodedForm.charAt(_i) == ELEMENT_DELIM)
            {
                ++_elementCount;
                if (_firstDelimPos < 0) _firstDelimPos = _i;
            }
        }
        final char _encoding = encodedForm.charAt(0);
        if (_encoding == 'Z') // one shared price followed by a list of prices
        {
            // The characters between 'Z' and the first delimiter give the price shared by every
            // leg. The remainder, delimiter included, goes to ImmutableDecimalValueList's own
            // parser, and its size sets this list's size.
            final DecimalValue _mainPrice
             = new DecimalValue(encodedForm.subSequence(1, _firstDelimPos));
            final ImmutableDecimalValueList _mainPrices
             = new ImmutableDecimalValueList(encodedForm.subSequence(_firstDelimPos, _encodedLen));
            _size = _mainPrices.size();
            _data = new DealFinancials[_size];
            for (int _i = 0; _i < _size; ++_i)
            {
                final DecimalValue _counterPrice = _mainPrices.get(_i);
                // Each leg pairs its own price from the parsed list with the shared price, and the
                // other two arguments are fixed at 0 and null.
                _data[_i] = new DealFinancialsImpl(0, _counterPrice, _mainPrice, null);
            }
        }
        else if (_encoding == ELEMENT_DELIM)
        {
            // Elements are the text between consecutive delimiters, so "|a|b|" (delimiters at 0, 2
            // and 4) gives a count of 2 and the elements "a" and "b"; any text after the last
            // delimiter is not parsed.
            final DealFinancials[] _datum = new DealFinancials[_elementCount];
            int _elementIdx = 0;
            int _prevDelimPos = 1;
            for (int _i = 1; _i < _encodedLen; ++_i)
            {
                if (encodedForm.charAt(_i) == ELEMENT_DELIM)
                {
                    _datum[_elementIdx++]
                     = new DealFinancialsImpl(encodedForm.subSequence(_prevDelimPos, _i));
                    _prevDelimPos = _i+1;
                }
            }
            _size = _elementCount;
            if (_size == 1)
            {
                _singletonData = _datum[0];
            }
            else
            {
                _data = _datum;
            }
        }
        else
        {
            throw new IllegalArgumentException("expected packed array form");
        }
    }
    
    public ImmutableDealFinancialsList(final DealFinancials[] data)
    {
        super(data);
    }

    public ImmutableDealFinancialsList(final DealFinancials[] data, final int offset,
                                final int length)
    {
        super(data, offset, length);
    }
    
    /// Construct this list containing references to the same elements as are
    ///  in the provided collection.
    public ImmutableDealFinancialsList(final Collection<DealFinancials> contents)
    {
        super(contents);
    } 

    public ImmutableDealFinancialsList(final List<DealFinancials> contents, final int offset,
                                final int length)
    {
        super(contents, offset, length);
    } 

    // newInstance and emptyInstance let inherited ImmutableList operations return this subtype,
    // and the empty case reuses the shared EMPTY.
    protected ImmutableList<DealFinancials> newInstance()
    {
        return new ImmutableDealFinancialsList();
    }

    protected ImmutableList<DealFinancials> emptyInstance()
    {
        return EMPTY;
    }

    // Packs each element with DealFinancialsImpl.PACKER, and a ConstantPacker of this class
    // identifies the list type.
    public static final ImmutableListPacker PACKER
     = new ImmutableListPacker(DealFinancialsImpl.PACKER, true,
                      new ConstantPacker(ImmutableDealFinancialsList.class));
    
    public Packer getPacker()
    {
        return PACKER;
    }

    // Writes a size attribute and one "item" child per leg; decodeFromElement ignores the
    // attribute and reads every element child, whatever its name.
    @SuppressWarnings({"RefusedBequest"})
    public void encodeToElement(final DOMEncoder encoder, final Element elem) {
        elem.setAttribute("size", String.valueOf(size()));
        for (int i = 0; i < _size; i++) {
            elem.appendChild(encoder.encode("item", get(i)));
        }
    }

    public static ImmutableDealFinancialsList decodeFromElement(final DOMDecoder decoder,
                                                    final Element elem) {
        final ArrayList children = decoder.getElementChildren(elem);
        final DealFinancials[] data = new DealFinancials[children.size()];
        for (int i = 0, size = children.size(); i < size; ++i) {
            // Each child goes through the DOMDecoder and is cast, so a child that decodes to
            // anything other than DealFinancials throws ClassCastException.
            data[i] = (DealFinancials)
             decoder.decode((Element) children.get(i));
        }
        return new ImmutableDealFinancialsList(data);
    }    

    // An empty list gives ""; otherwise the result is a leading '|' with each element followed by
    // '|', so two legs a and b give "|a|b|", the shape the CharSequence constructor reads.
    public String toString()
    {
        if (isEmpty()) return "";
        final StringBuilder _buf = new StringBuilder();
        _buf.append(ELEMENT_DELIM);
        for (int _i = 0; _i < _size; ++_i)
        {
            _buf.append(get(_i)).append(ELEMENT_DELIM);
        }
        return _buf.toString();
    }

    // Gives one price per leg in list order; sizes 0 and 1 skip the array, and size 0 returns the
    // shared EMPTY list.
    public ImmutableDecimalValueList toPriceList()
    {
        final int _size = size();
        switch(_size)
        {
        case 0: return ImmutableDecimalValueList.EMPTY;
        case 1: return new ImmutableDecimalValueList(get(0).getPrice());
        default:
            final DecimalValue[] _result = new DecimalValue[_size];
            for (int _i = 0; _i < _size; ++_i)
                _result[_i] = get(_i).getPrice();
            return new ImmutableDecimalValueList(_result);
        }
    }

    // Same shape as toPriceList, but takes each leg's counter amount.
    public ImmutableDecimalValueList toCounterAmountList()
    {
        final int _size = size();
        switch(_size)
        {
        case 0: return ImmutableDecimalValueList.EMPTY;
        case 1: return new ImmutableDecimalValueList(get(0).getCounterAmount());
        default:
            final DecimalValue[] _result = new DecimalValue[_size];
            for (int _i = 0; _i < _size; ++_i)
                _result[_i] = get(_i).getCounterAmount();
            return new ImmutableDecimalValueList(_result);
        }
    }
    /** First leg's price minus its linked spot price, or null if there is no linked spot price */
    public DecimalValue toSwapPrice()
    {
        final DealFinancials _main;
        final DecimalValue _result;
        // Only the first leg is read, and an empty list or a missing linked spot price gives null.
        // The assignment inside the condition runs only when the list is non-empty.
        if (size() == 0 ||
            (_main = get(0)).getLinkedSpotPrice() == null)
        {
            _result = null;
        }
        else
        {
            _result = _main.getPrice().subtract(_main.getLinkedSpotPrice());
        }
        return _result;
    }

    /** Convert a list of swap or forward legs to the forward points */
    public DecimalValue toForwardPoints()
    {
        final DealFinancials _main;
        final DecimalValue _result;
        // Same null rules as toSwapPrice; the price minus spot difference is then passed through
        // movePointRight with the first leg's pip decimals.
        if (size() == 0 ||
            (_main = get(0)).getLinkedSpotPrice() == null)
        {
            _result = null;
        }
        else
        {
            _result = _main.getPrice().subtract(_main.getLinkedSpotPrice())
                       .movePointRight(_main.getPipDecimals());
        }
        return _result;
    }
}
