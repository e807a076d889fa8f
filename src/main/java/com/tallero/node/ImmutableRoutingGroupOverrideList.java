package com.tallero.node;

import com.tallero.user.UserPK;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.ImmutableListPacker;
import com.sydatro.map.ImmutableStringList;
import com.sydatro.nio.ConstantPacker;
import com.sydatro.nio.Packer;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * ImmutableList of RoutingGroupOverride instances with efficient Packer.
 */
public class ImmutableRoutingGroupOverrideList extends ImmutableList<RoutingGroupOverride>
{
    /** for Serializable */
    private static final long serialVersionUID = SerialVersionHelper.getUID(ImmutableRoutingGroupOverrideList.class);

    /** Empty constant instance. */
    public static final ImmutableRoutingGroupOverrideList EMPTY = new ImmutableRoutingGroupOverrideList();

    /**
     * Constructs an empty list.
     */
    public ImmutableRoutingGroupOverrideList ()
    {
        // no op
    }

    /**
     * Constructs from a string representation of the element items.
     */
    public ImmutableRoutingGroupOverrideList (String str)
    {
        super(convert(str));
    }

    private static RoutingGroupOverride[] convert (String str)
    {
        // An empty string gives an empty list. This matches toString, which writes "" for an empty
        // list. A null string throws NullPointerException here.
        if (str.length() == 0) {
            return new RoutingGroupOverride[0];
        }

        final ImmutableStringList keyStrings = new ImmutableStringList(str);
        final RoutingGroupOverride[] pks = new RoutingGroupOverride[keyStrings.size()];

        int ii = 0;
        for (String keyString : keyStrings) {
            // Each element string is parsed in order, so list order survives the string round
            // trip.
            pks[ii++] = new RoutingGroupOverride(keyString);
        }
        return pks;
    }

    /**
     * Constructs from the specified items.
     */
    public ImmutableRoutingGroupOverrideList (RoutingGroupOverride[] items)
    {
        super(items);
    }

    /**
     * Constructs from the specified underlying storage with the given offset and size.
     */
    public ImmutableRoutingGroupOverrideList (RoutingGroupOverride[] items, int offset, int size)
    {
        super(items, offset, size);
    }

    /**
     * Constructs from the specified Collection of elements.
     */
    public ImmutableRoutingGroupOverrideList (Collection<RoutingGroupOverride> items)
    {
        super(items);
    }

    /**
     * Constructs List with given items starting at offset with specfied size.
     */
    public ImmutableRoutingGroupOverrideList (List<RoutingGroupOverride> items, int offset, int size)
    {
        super(items, offset, size);
    }

    //
    // ImmutableList
    //

    @Override
    protected ImmutableList<RoutingGroupOverride> newInstance ()
    {
        return new ImmutableRoutingGroupOverrideList();
    }

    @Override
    protected ImmutableList<RoutingGroupOverride> emptyInstance ()
    {
        // Emptied lists share the EMPTY constant rather than a new instance.
        return EMPTY;
    }

    //
    //  Accessors
    //

    /**
     * Lookup an override for a given combination of originator node, target user, and target role.
     * Iterate over all Overrides in this list, calling RoutingGroupOverride.isApplicable for each
     * while searching for an applicable Override for this combination of criteria.
     */
    public RoutingGroupOverride lookup(NodePK origNodePK, UserPK destUserPK, RoutingRole role)
    {
        // A user-specific match outranks any role-only match, wherever it sits. With [A role-only,
        // B user-specific], both applicable, B is returned. Among role-only matches the first one
        // wins.
        RoutingGroupOverride candidate = null;
        for (int ii = 0; ii < _size; ii++) {
            RoutingGroupOverride override = get(ii);
            if (override.isApplicable(origNodePK, destUserPK, role)) {
                if (override.getTargetUser() != null) {
                    // match against both user and role examined, we are done
                    return override;
                }

                // candidate chosen; consider it only if this is the first one found
                if (candidate == null) {
                    candidate = override;
                }
            }
        }

        // return the first candidate found or null if list is exhausted
        return candidate;
    }


    //
    // Packable
    //

    /** Efficient packer for this type. */
    public static final ImmutableListPacker PACKER = new ImmutableListPacker(
            RoutingGroupOverride.PACKER, false, new ConstantPacker(ImmutableRoutingGroupOverrideList.class));

    @Override
    public Packer getPacker ()
    {
        return PACKER;
    }

    //
    // DOMCustomRecreatable
    //

    @Override
    public void encodeToElement (DOMEncoder encoder, Element element)
    {
        // The size attribute is informational; decodeFromElement counts child elements instead.
        element.setAttribute("size", String.valueOf(size()));
        for (int ii = 0; ii < _size; ii++) {
            element.appendChild(encoder.encode("item", RoutingGroupOverride.class, get(ii)));
        }
    }

    /**
     * Decodes this class from an Element.
     */
    public static ImmutableRoutingGroupOverrideList decodeFromElement (DOMDecoder decoder, Element element)
    {
        // Every element child is decoded as an override, whatever its tag name.
        final ArrayList elements = decoder.getElementChildren(element);
        final RoutingGroupOverride[] items = new RoutingGroupOverride[elements.size()];
        for (int ii = 0, nn = elements.size(); ii < nn; ii++) {
            items[ii] = (RoutingGroupOverride)
                    decoder.decode((Element) elements.get(ii), RoutingGroupOverride.class);
        }
        return new ImmutableRoutingGroupOverrideList(items);
    }

    //
    // Object
    //

    @Override
    public String toString ()
    {
        if (isEmpty()) return "";

        final String[] strs = new String[_size];
        // Filling by index keeps the list order even though the loop runs backwards.
        for (int ii = _size - 1; ii >= 0; ii--) {
            strs[ii] = get(ii).toString();
        }
        return new ImmutableStringList(strs).toString();
    }
}
