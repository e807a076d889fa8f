package com.tallero.node;

import com.tallero.ctrpty.Counterparty;
import com.tallero.sublic.Sublicense;
import com.tallero.user.UserPermissions;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.util.Immutable;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Enum to classify the origin of a routed order through a {@link com.tallero.ctrpty.Counterparty}
 * or {@link com.tallero.sublic.Sublicense}. Origin classes are
 * <ul>
 *     <li><b>buy side</b> - sub-classified as either <b>manual</b> or <b>automated</b>
 *     <li><b>sell side</b> - a feed (automated), or a prop trading user or sales trader (manual).
 * </ul>
 */
public class RoutingRole
        implements Immutable, Packable, DOMCustomRecreatable {

    /**
     * Equals the highest int value and must track the instances array.
     */
    public static final int MAX_INT_VALUE = 4;

    public static final int BUY_SIDE_AUTOMATED_INT_VALUE = 0;
    public static final RoutingRole BUY_SIDE_AUTOMATED = new RoutingRole (
        BUY_SIDE_AUTOMATED_INT_VALUE, "BUY_SIDE_AUTOMATED", false);

    /**
     * Each value is one more than the previous, giving 0..4. These numbers are written by the
     * packers and externalization, so existing values must not change.
     */
    public static final int BUY_SIDE_MANUAL_INT_VALUE = BUY_SIDE_AUTOMATED_INT_VALUE + 1;
    public static final RoutingRole BUY_SIDE_MANUAL = new RoutingRole (
        BUY_SIDE_MANUAL_INT_VALUE, "BUY_SIDE_MANUAL", true);

    public static final int SELL_SIDE_FEED_INT_VALUE = BUY_SIDE_MANUAL_INT_VALUE + 1;
    public static final RoutingRole SELL_SIDE_FEED = new RoutingRole (
        SELL_SIDE_FEED_INT_VALUE, "SELL_SIDE_FEED", false);

    public static final int SELL_SIDE_PROP_INT_VALUE = SELL_SIDE_FEED_INT_VALUE + 1;
    public static final RoutingRole SELL_SIDE_PROP = new RoutingRole (
        SELL_SIDE_PROP_INT_VALUE, "SELL_SIDE_PROP", true);

    public static final int SELL_SIDE_SALES_INT_VALUE = SELL_SIDE_PROP_INT_VALUE + 1;
    public static final RoutingRole SELL_SIDE_SALES = new RoutingRole (
        SELL_SIDE_SALES_INT_VALUE, "SELL_SIDE_SALES", true);

    /**
     * Each constant's position must equal its int value, because valueOf(int) indexes this array
     * directly.
     */
    private static final RoutingRole [] instances = {BUY_SIDE_AUTOMATED, BUY_SIDE_MANUAL, SELL_SIDE_FEED, SELL_SIDE_PROP, SELL_SIDE_SALES};

    /**
     * Static factory lookup method.
     *
     * @param  s  not null,
     * @return the instance whose name is s
     * @throws IllegalArgumentException  if there is no instance of this class with name string s.
     */
    public static RoutingRole valueOf (final String s) {
        // A case-sensitive linear scan. A null s matches nothing and ends in
        // IllegalArgumentException.
        for (int i = 0; i < instances.length; i++) {
            if (instances [i].toString ().equals (s)) {
                return instances [i];
            }
        }
        throw new IllegalArgumentException ("no RoutingRole with name '" + s + "'");
    }

    /**
     * Static factory lookup method.
     *
     * @param  i  a valid enum value, [0,4]
     * @return  a valid enum value, or throws ArrayIndexOutOfBounds exception.
     */
    public static RoutingRole valueOf (final int i) {
        // A value outside 0..4 throws ArrayIndexOutOfBoundsException.
        return instances [i];
    }

    private final int _index;
    private final String _name;
    private final boolean _manual;

    /**
     * Private, so the five constants are the only instances and equality is identity.
     */
    private RoutingRole (final int index, final String name, final boolean manual) {
        _index = index;
        _name = name;
        _manual = manual;
    }

    /**
     * @return  true if the order is manual, or false if it is automated.
     */
    public boolean isManual () {
        return _manual;
    }

    /**
     * Get manuality for a specific role.
     *
     * @param  role  index, [0,4]. Only use to represent values returned from intValue ().
     * @return true if role represents a manual role.
     * @throws ArrayIndexOutOfBoundsException for index values outside [0,4].
     */
    public static boolean isManual (final int role) {
        return valueOf (role).isManual ();
    }

    /**
     * Get the persistent routing group for this role.
     *
     * @param ctrpty  not null
     * @return the counterparty's routing group for this role
     */
    public int getRoutingGroup (final Counterparty ctrpty) {
        return ctrpty.getRoutingGroup (this);
    }

    /**
     * Get the persistent routing group for this role.
     *
     * @param subl  not null
     * @return the sublicense's routing group for this role
     */
    public int getRoutingGroup (final Sublicense subl) {
        return subl.getRoutingGroup (this);
    }

    /**
     * @return  an integer value for external services, [0,4]
     */
    public int intValue () {
        return _index;
    }

    public String toString () {
        return _name;
    }

    /**
     * Property for Packable implementation.
     */
    public static final P PACKER = new P ();

    /**
     * Inner class for Packable implementation.
     */
    public static class P extends AbstractPacker {
        public Object readPacked (final PackedDataSource pin)
                throws IOException, ClassNotFoundException {
            // Byte -1 stands for null. Any other byte outside 0..4 throws in valueOf.
            final byte v = pin.readByte ();
            return v == (byte) -1 ? null : RoutingRole.valueOf (v);
        }
        public void writePacked (final PackedDataSink pout, final Object object)
                throws IOException {
            final RoutingRole ss = (RoutingRole) object;
            // Values 0..4 fit a byte, which keeps -1 free as the null marker.
            pout.writeByte (ss == null ? (byte) -1 : (byte) ss.intValue ());
        }
    }

    public Packer getPacker () {
        return PACKER;
    }

    public String defaultElementName () {
        return null;
    }

    public void encodeToElement (final DOMEncoder encoder, final Element element) {
        // Written by name and read back through valueOf(String).
        element.appendChild (encoder.createTextNode (_name));
    }

    public static RoutingRole decodeFromElement (final DOMDecoder decoder, final Element element) {
        return valueOf (decoder.getChildTextValue (element));
    }

    /**
     * Determine the role for an order originated from a trading entity
     * in the given context.
     * 
     * @param isFeed true if the trading entity is a sell-side feed
     * @param maybePermissions may be null; a null value classifies a sell-side user as {@link RoutingRole#SELL_SIDE_SALES}
     * @param isUser true if the order is placed by a user, which makes it manual
     * @return role enum for the order
     */
    public static RoutingRole classify (
            final boolean isFeed,
            final UserPermissions maybePermissions,
            final boolean isUser) {
        // A non-feed entity is buy side. A user on a feed is sales unless permissions say they are
        // not a sales trader, in which case the order is prop. A feed with no user is
        // SELL_SIDE_FEED.
        if (!isFeed) {
            return isUser ? BUY_SIDE_MANUAL : BUY_SIDE_AUTOMATED;
        } else if (isUser) {
            return maybePermissions == null ?
                    SELL_SIDE_SALES :
                    maybePermissions.isSalesTrader () ? SELL_SIDE_SALES : SELL_SIDE_PROP;
        } else {
            return SELL_SIDE_FEED;
        }
    }
}
