/*
 * Holds the financial details of a deal: pip decimals, composite price, optional linked spot
 * price, optional near and far swap rates, and near and optional far amounts. Which fields are
 * null picks the shape. A null far amount with a null linked spot price is spot, a null far amount
 * with a linked spot price is forward, and a non-null far amount is a swap; toString and
 * toShortString both branch this way. The nine fields round-trip through a colon-separated text
 * form, DOM elements, Externalizable streams and a packed binary form driven by the nested packer
 * P, each keeping one fixed field order between writer and reader.
 */
package com.tallero.deal;

import com.sydatro.math.DecimalValue;
import com.sydatro.math.DecimalValueFormat;
import com.sydatro.math.DecimalValuePacker;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.FieldPosition;
import java.text.ParseException;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Fields are assigned only in constructors and in readExternal, which Externalizable calls on an
 * instance made by the public no-argument constructor; there are no setters.
 */
public class DealFinancialsImpl implements DealFinancials, DOMCustomRecreatable, Externalizable, WireCompatible,
                                           Packable
{
  /**
   * Shared by toString and the parsing constructor, so changing it on one side alone breaks the
   * text round trip; a formatted value containing this character would also split into extra
   * tokens.
   */
  private static final String INNER_SEP = ":";

  /**
   * The separator has no special regex meaning, so the pattern splits on literal colons and is
   * compiled once for all parses.
   */
  private static final Pattern SPLIT_PATTERN = Pattern.compile(INNER_SEP);

  /**
   * Of the composite
   */
  private int _pipDecimals;

  /**
   * Composite price in terms of linked instruments
   */
  private DecimalValue _price;

  /**
   * For forwards and swaps i.e. pointed price = linked price + forward points difference
   */
  private DecimalValue _linkedSpotPrice;

  /**
   * For swaps
   */
  private DecimalValue _nearSwapRate;

  /**
   * For swaps
   */
  private DecimalValue _farSwapRate;

  private DecimalValue _amount;

  private DecimalValue _counterAmount;

  /**
   * Far leg amount
   */
  private DecimalValue _farAmount;

  /**
   * Far leg counterAmount
   */
  private DecimalValue _farCounterAmount;

  /**
   * Externalizable requires a public no-argument constructor; the instance starts with zero pip
   * decimals and every value null until readExternal fills it.
   */
  public DealFinancialsImpl()
  {
  }

  /**
   * Spot shape: linked spot price, swap rates and far amounts stay null. Pip decimals are clamped
   * into 0..9, so -2 becomes 0 and 12 becomes 9; toShortString uses the value as an index into
   * DecimalValueFormat.MINIMUM_FRACTION_DIGITS. The text, Externalizable and packed reading paths
   * assign pip decimals as read, without this clamp.
   */
  public DealFinancialsImpl(final int pipDecimals,
                            final DecimalValue price,
                            final DecimalValue amount,
                            final DecimalValue counterAmount)
  {
    // pips
    _pipDecimals = pipDecimals < 0 ?
                   0 : (
                   pipDecimals > 9 ?
                   9 :
                   pipDecimals);
    _price = price;
    _amount = amount;
    _counterAmount = counterAmount;
  }

  /**
   * Forward shape: a non-null linkedSpotPrice makes toString emit FWD and toShortString append the
   * pips difference; swap rates and far amounts stay null.
   */
  public DealFinancialsImpl(final int pipDecimals,
                            final DecimalValue price,
                            final DecimalValue linkedSpotPrice,
                            final DecimalValue amount,
                            final DecimalValue counterAmount)
  {
    // pips
    _pipDecimals = pipDecimals < 0 ?
                   0 : (
                   pipDecimals > 9 ?
                   9 :
                   pipDecimals);
    _price = price;
    _linkedSpotPrice = linkedSpotPrice;
    _amount = amount;
    _counterAmount = counterAmount;
  }

  /**
   * Swap shape when farAmount is non-null; decodeFromElement also calls this constructor for every
   * shape, passing whatever the decoder returns for each field.
   */
  public DealFinancialsImpl(final int pipDecimals,
                            final DecimalValue price,
                            final DecimalValue linkedSpotPrice,
                            final DecimalValue nearSwapRate,
                            final DecimalValue farSwapRate,
                            final DecimalValue amount,
                            final DecimalValue counterAmount,
                            final DecimalValue farAmount,
                            final DecimalValue farCounterAmount)
  {
    // pips
    _pipDecimals = pipDecimals < 0 ?
                   0 : (
                   pipDecimals > 9 ?
                   9 :
                   pipDecimals);
    _price = price;
    _linkedSpotPrice = linkedSpotPrice;
    _nearSwapRate = nearSwapRate;
    _farSwapRate = farSwapRate;
    _amount = amount;
    _counterAmount = counterAmount;
    _farAmount = farAmount;
    _farCounterAmount = farCounterAmount;
  }

  public int getPipDecimals()
  {
    return _pipDecimals;
  }

  public DecimalValue getPrice()
  {
    return _price;
  }

  public DecimalValue getLinkedSpotPrice()
  {
    return _linkedSpotPrice;
  }

  public DecimalValue getNearSwapRate()
  {
    return _nearSwapRate;
  }

  public DecimalValue getFarSwapRate()
  {
    return _farSwapRate;
  }

  public DecimalValue getAmount()
  {
    return _amount;
  }

  public DecimalValue getCounterAmount()
  {
    return _counterAmount;
  }

  public DecimalValue getFarAmount()
  {
    return _farAmount;
  }

  public DecimalValue getFarCounterAmount()
  {
    return _farCounterAmount;
  }

  /**
   * Builds a human-readable line; the branch matches toString, testing only _farAmount to tell a
   * swap from spot or forward.
   */
  @Override
  public String toShortString()
  {
    final StringBuffer b = new StringBuffer(100);
    if (_farAmount == null)
    {
      DecimalValueFormat.MONEY_WITH_UNITS.format(_amount, b, new FieldPosition(0));
      b.append(" for ");
      DecimalValueFormat.MONEY_WITH_UNITS.format(_counterAmount, b, new FieldPosition(0));
      b.append(" at ");
      // The price format is picked by index _pipDecimals, which the value constructors keep in
      // 0..9.
      DecimalValueFormat.MINIMUM_FRACTION_DIGITS[_pipDecimals].format(_price, b, new FieldPosition(0));
      if (_linkedSpotPrice != null)
      {
        // Difference in pips: with 4 pip decimals, price 1.2345 and linked spot 1.2300 give
        // 0.0045, shifted four places right to 45.
        final DecimalValue pipsAdjustment = _price.subtract(_linkedSpotPrice)
            .movePointRight(_pipDecimals);
        b.append(" = ");
        DecimalValueFormat.MINIMUM_FRACTION_DIGITS[_pipDecimals].format(_linkedSpotPrice, b, new FieldPosition(0));
        // The sign is written as text and the magnitude formatted through abs below, so the number
        // itself never carries a minus; a zero difference prints with ' + '.
        b.append(pipsAdjustment.signum() >= 0 ?
                 " + " :
                 " - ");
        // Pips are formatted with index 2 whatever _pipDecimals is.
        DecimalValueFormat.MINIMUM_FRACTION_DIGITS[2].format(pipsAdjustment.abs(), b, new FieldPosition(0));
      }
    }
    else
    {
      // Swap branch prints both legs, then the price as far swap rate minus near swap rate and the
      // spot price; it reads _farSwapRate, _nearSwapRate and _linkedSpotPrice, which only the
      // nine-argument constructor, the SWAP text tag or the deserializers set.
      b.append("NEAR ");
      DecimalValueFormat.MONEY_WITH_UNITS.format(_amount, b, new FieldPosition(0));
      b.append(" for ");
      DecimalValueFormat.MONEY_WITH_UNITS.format(_counterAmount, b, new FieldPosition(0));
      b.append(" FAR ");
      DecimalValueFormat.MONEY_WITH_UNITS.format(_farAmount, b, new FieldPosition(0));
      b.append(" for ");
      DecimalValueFormat.MONEY_WITH_UNITS.format(_farCounterAmount, b, new FieldPosition(0));
      b.append(" at ");
      DecimalValueFormat.MINIMUM_FRACTION_DIGITS[_pipDecimals].format(_price, b, new FieldPosition(0));
      b.append(" = ");
      DecimalValueFormat.MINIMUM_FRACTION_DIGITS[2].format(_farSwapRate, b, new FieldPosition(0));
      b.append(" - ");
      DecimalValueFormat.MINIMUM_FRACTION_DIGITS[2].format(_nearSwapRate, b, new FieldPosition(0));
      b.append(" spot ");
      DecimalValueFormat.MINIMUM_FRACTION_DIGITS[_pipDecimals].format(_linkedSpotPrice, b, new FieldPosition(0));
    }
    return b.toString();
  }

  /**
   * The cast selects the CharSequence overload; without it, this(sequence) would resolve to this
   * same constructor, which Java rejects as a recursive constructor invocation.
   */
  public DealFinancialsImpl(final String sequence)
      throws IllegalArgumentException
  {
    this((CharSequence)sequence);
  }

  public DealFinancialsImpl(final CharSequence sequence)
      throws IllegalArgumentException
  {
    try
    {
      // Pattern.split drops trailing empty strings, so 'SP:4:1.2345:1000:1234.5:' parses the same
      // as without the final colon; tokens beyond those a tag needs are ignored.
      final String[] tokens = SPLIT_PATTERN.split(sequence);
      int tokenIndex = 0;
      // The first token selects the layout, mirroring toString: SP has 4 values after the tag, FWD
      // 5 and SWAP 9, with pip decimals first. Too few tokens throw
      // ArrayIndexOutOfBoundsException, which the catch below does not convert; a bad pip count
      // throws NumberFormatException, itself an IllegalArgumentException.
      if (tokens[tokenIndex].equals("SP"))
      {
        _pipDecimals = Integer.parseInt(tokens[++tokenIndex]);
        _price = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _amount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _counterAmount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
      }
      else if (tokens[tokenIndex].equals("FWD"))
      {
        _pipDecimals = Integer.parseInt(tokens[++tokenIndex]);
        _price = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _linkedSpotPrice = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _amount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _counterAmount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
      }
      else if (tokens[tokenIndex].equals("SWAP"))
      {
        _pipDecimals = Integer.parseInt(tokens[++tokenIndex]);
        _price = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _linkedSpotPrice = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _nearSwapRate = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _farSwapRate = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _amount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _counterAmount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _farAmount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
        _farCounterAmount = (DecimalValue)DecimalValueFormat.PARSEABLE.parseObject(tokens[++tokenIndex]);
      }
      else if (tokens.length == 1)
      {
        // price only
        _price = new DecimalValue(sequence);
      }
      else
      {
        // Several tokens with an unknown tag, such as 'SPOT:4:1.2', land here.
        throw new IllegalArgumentException("Failed to parse financials from '" + sequence + "'");
      }
    }
    catch (ParseException e)
    {
      // Reports the whole input rather than which token failed to parse.
      throw new IllegalArgumentException("Failed to parse financials from '" + sequence + "'");
    }
  }

  /**
   * Writes the text form the CharSequence constructor reads, tag first: a forward with 4 pip
   * decimals gives FWD:4:price:linkedSpot:amount:counterAmount, each value in
   * DecimalValueFormat.PARSEABLE. _farAmount is tested before _linkedSpotPrice, so any object with
   * a far amount is written as SWAP.
   */
  public String toString()
  {
    final StringBuffer b = new StringBuffer(400);
    if (_farAmount == null)
    {
      if (_linkedSpotPrice == null)
      {
        // spot
        b.append("SP");
        // b.append returns b itself, so each separator is appended first and the value is then
        // formatted straight after it into the same buffer.
        b.append(INNER_SEP).append(_pipDecimals);
        DecimalValueFormat.PARSEABLE.format(_price, b.append(INNER_SEP), new FieldPosition(0));
        DecimalValueFormat.PARSEABLE.format(_amount, b.append(INNER_SEP), new FieldPosition(0));
        DecimalValueFormat.PARSEABLE.format(_counterAmount, b.append(INNER_SEP), new FieldPosition(0));
      }
      else
      {
        b.append("FWD");
        b.append(INNER_SEP).append(_pipDecimals);
        DecimalValueFormat.PARSEABLE.format(_price, b.append(INNER_SEP), new FieldPosition(0));
        DecimalValueFormat.PARSEABLE.format(_linkedSpotPrice, b.append(INNER_SEP), new FieldPosition(0));
        DecimalValueFormat.PARSEABLE.format(_amount, b.append(INNER_SEP), new FieldPosition(0));
        DecimalValueFormat.PARSEABLE.format(_counterAmount, b.append(INNER_SEP), new FieldPosition(0));
      }
    }
    else
    {
      b.append("SWAP");
      b.append(INNER_SEP).append(_pipDecimals);
      DecimalValueFormat.PARSEABLE.format(_price, b.append(INNER_SEP), new FieldPosition(0));
      DecimalValueFormat.PARSEABLE.format(_linkedSpotPrice, b.append(INNER_SEP), new FieldPosition(0));
      DecimalValueFormat.PARSEABLE.format(_nearSwapRate, b.append(INNER_SEP), new FieldPosition(0));
      DecimalValueFormat.PARSEABLE.format(_farSwapRate, b.append(INNER_SEP), new FieldPosition(0));
      DecimalValueFormat.PARSEABLE.format(_amount, b.append(INNER_SEP), new FieldPosition(0));
      DecimalValueFormat.PARSEABLE.format(_counterAmount, b.append(INNER_SEP), new FieldPosition(0));
      DecimalValueFormat.PARSEABLE.format(_farAmount, b.append(INNER_SEP), new FieldPosition(0));
      DecimalValueFormat.PARSEABLE.format(_farCounterAmount, b.append(INNER_SEP), new FieldPosition(0));
    }
    return b.toString();
  }

  // DOMCustomRecreatable interface
  public String defaultElementName()
  {
    return null;
  }

  /**
   * Each field is taken out of the element list by the name encodeToElement writes, and all nine
   * go through the nine-argument constructor, so this path does clamp pip decimals.
   */
  public static DealFinancials decodeFromElement(final DOMDecoder decoder,
                                                 final DOMDecoder.ElementList nl)
  {
    return new DealFinancialsImpl(decoder.decodeInt(nl.remove("pipDecimals")),
                                  decoder.decodeDecimalValue(nl.remove("price")),
                                  decoder.decodeDecimalValue(nl.remove("linkedSpotPrice")),
                                  decoder.decodeDecimalValue(nl.remove("nearSwapRate")),
                                  decoder.decodeDecimalValue(nl.remove("farSwapRate")),
                                  decoder.decodeDecimalValue(nl.remove("amount")),
                                  decoder.decodeDecimalValue(nl.remove("counterAmount")),
                                  decoder.decodeDecimalValue(nl.remove("farAmount")),
                                  decoder.decodeDecimalValue(nl.remove("farCounterAmount")));
  }

  /**
   * Writes all nine fields under fixed names, including null ones, leaving it to the encoder how a
   * null is represented; the names must match decodeFromElement.
   */
  public void encodeToElement(final DOMEncoder encoder,
                              final Element e)
  {
    e.appendChild(encoder.encodeInt("pipDecimals", _pipDecimals));
    e.appendChild(encoder.encodeDecimalValue("price", _price));
    e.appendChild(encoder.encodeDecimalValue("linkedSpotPrice", _linkedSpotPrice));
    e.appendChild(encoder.encodeDecimalValue("nearSwapRate", _nearSwapRate));
    e.appendChild(encoder.encodeDecimalValue("farSwapRate", _farSwapRate));
    e.appendChild(encoder.encodeDecimalValue("amount", _amount));
    e.appendChild(encoder.encodeDecimalValue("counterAmount", _counterAmount));
    e.appendChild(encoder.encodeDecimalValue("farAmount", _farAmount));
    e.appendChild(encoder.encodeDecimalValue("farCounterAmount", _farCounterAmount));
  }

  // Externalizable interface
  public void writeExternal(final ObjectOutput out)
      throws IOException
  {
    // The write order here must match readExternal field for field; pip decimals go as a packed
    // int and each value through IOUtil.writeObject.
    IOUtil.writePackedInt(out, _pipDecimals);
    IOUtil.writeObject(out, _price);
    IOUtil.writeObject(out, _linkedSpotPrice);
    IOUtil.writeObject(out, _nearSwapRate);
    IOUtil.writeObject(out, _farSwapRate);
    IOUtil.writeObject(out, _amount);
    IOUtil.writeObject(out, _counterAmount);
    IOUtil.writeObject(out, _farAmount);
    IOUtil.writeObject(out, _farCounterAmount);
  }

  public void readExternal(final ObjectInput in)
      throws IOException, ClassNotFoundException
  {
    // Reads back in exactly the writeExternal order and casts each object to DecimalValue, so any
    // reordering on one side silently swaps values between fields.
    _pipDecimals = IOUtil.readPackedInt(in);
    _price = (DecimalValue)IOUtil.readObject(in);
    _linkedSpotPrice = (DecimalValue)IOUtil.readObject(in);
    _nearSwapRate = (DecimalValue)IOUtil.readObject(in);
    _farSwapRate = (DecimalValue)IOUtil.readObject(in);
    _amount = (DecimalValue)IOUtil.readObject(in);
    _counterAmount = (DecimalValue)IOUtil.readObject(in);
    _farAmount = (DecimalValue)IOUtil.readObject(in);
    _farCounterAmount = (DecimalValue)IOUtil.readObject(in);
  }

  // Packable interface

  DealFinancialsImpl(final PackedDataSource dataSource)
      throws IOException, ClassNotFoundException
  {
    // Reached from P.readPacked after its presence byte; pip decimals are a single signed byte
    // here, matching the cast in writePacked, so 0..9 survive unchanged.
    _pipDecimals = dataSource.readByte();
    _price = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
    _linkedSpotPrice = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
    _nearSwapRate = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
    _farSwapRate = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
    _amount = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
    _counterAmount = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
    _farAmount = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
    _farCounterAmount = (DecimalValue)DecimalValuePacker.INSTANCE.readPacked(dataSource);
  }

  /**
   * Writes the body only; P.writePacked puts the presence byte in front, and the field order must
   * match the packed constructor.
   */
  void writePacked(final PackedDataSink dataSink)
      throws IOException
  {
    // The cast keeps only the low eight bits, which hold any value the constructors allow.
    dataSink.writeByte((byte)_pipDecimals);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _price);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _linkedSpotPrice);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _nearSwapRate);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _farSwapRate);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _amount);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _counterAmount);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _farAmount);
    DecimalValuePacker.INSTANCE.writePacked(dataSink, _farCounterAmount);
  }

  /**
   * Requires the exact same class, so an instance of a subclass never equals a plain
   * DealFinancialsImpl; then compares pip decimals and all eight values, treating two nulls as
   * equal.
   */
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    final DealFinancialsImpl that = (DealFinancialsImpl)o;

    if (_pipDecimals != that._pipDecimals)
    {
      return false;
    }
    if (_amount != null ?
        !_amount.equals(that._amount) :
        that._amount != null)
    {
      return false;
    }
    if (_counterAmount != null ?
        !_counterAmount.equals(that._counterAmount) :
        that._counterAmount != null)
    {
      return false;
    }
    if (_farAmount != null ?
        !_farAmount.equals(that._farAmount) :
        that._farAmount != null)
    {
      return false;
    }
    if (_farCounterAmount != null ?
        !_farCounterAmount.equals(that._farCounterAmount) :
        that._farCounterAmount != null)
    {
      return false;
    }
    if (_farSwapRate != null ?
        !_farSwapRate.equals(that._farSwapRate) :
        that._farSwapRate != null)
    {
      return false;
    }
    if (_linkedSpotPrice != null ?
        !_linkedSpotPrice.equals(that._linkedSpotPrice) :
        that._linkedSpotPrice != null)
    {
      return false;
    }
    if (_nearSwapRate != null ?
        !_nearSwapRate.equals(that._nearSwapRate) :
        that._nearSwapRate != null)
    {
      return false;
    }
    if (_price != null ?
        !_price.equals(that._price) :
        that._price != null)
    {
      return false;
    }

    return true;
  }

  /**
   * Combines the same nine fields as equals with the usual multiply by 31, using 0 for null, so
   * objects equal under equals hash alike.
   */
  public int hashCode()
  {
    int result = _pipDecimals;
    result = 31 * result + (_price != null ?
                            _price.hashCode() :
                            0);
    result = 31 * result + (_linkedSpotPrice != null ?
                            _linkedSpotPrice.hashCode() :
                            0);
    result = 31 * result + (_nearSwapRate != null ?
                            _nearSwapRate.hashCode() :
                            0);
    result = 31 * result + (_farSwapRate != null ?
                            _farSwapRate.hashCode() :
                            0);
    result = 31 * result + (_amount != null ?
                            _amount.hashCode() :
                            0);
    result = 31 * result + (_counterAmount != null ?
                            _counterAmount.hashCode() :
                            0);
    result = 31 * result + (_farAmount != null ?
                            _farAmount.hashCode() :
                            0);
    result = 31 * result + (_farCounterAmount != null ?
                            _farCounterAmount.hashCode() :
                            0);
    return result;
  }

  // WireCompatible interface

  public Packer getPacker()
  {
    return PACKER;
  }

  /**
   * One shared packer with no fields serves all instances through getPacker.
   */
  public final static P PACKER = new P();

  /**
   * Frames each value with one presence byte, 0 for null and 1 for present, followed by the body
   * from writePacked.
   */
  public static class P extends AbstractPacker
  {
    public Object readPacked(final PackedDataSource dataSource)
        throws IOException, ClassNotFoundException
    {
      // Any byte other than 0 counts as present, though writePacked only ever writes 1.
      return dataSource.readByte() == 0 ?
             null :
             new DealFinancialsImpl(dataSource);
    }

    public void writePacked(final PackedDataSink dataSink,
                            final Object o)
        throws IOException
    {
      if (o == null)
      {
        dataSink.writeByte((byte)0);
      }
      else
      {
        dataSink.writeByte((byte)1);
        ((DealFinancialsImpl)o).writePacked(dataSink);
      }
    }

    public boolean mergesSharedRefs()
    {
      return true;
    }
  }
}
