/*
 * Holds one immutable level of a hierarchical name: display text, a sort order, an optional
 * mnemonic and an optional tooltip. The configure methods copy these values onto an Action, a
 * ToggleModel or a button. Fragments are ordered by sort order before text. Encoding writes the
 * four values to an XML element, and decoding rebuilds through the constructor, so the same
 * tooltip rule applies.
 */
package com.sydatro.gui;

import com.sydatro.util.Immutable;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import javax.swing.AbstractButton;
import javax.swing.Action;

import org.w3c.dom.Element;

/**
 * One fragment of a hierarchical name, such as one level of a menu path.
 * Sorts by sort order first, then by text.
 */
public class HierarchicalNameFragment implements Immutable, Comparable, DOMCustomRecreatable {

    private final String _text;
    private final int _sortOrder;
    private final char _mnemonic;
    private final String _tooltip;

    /**
     * @param tooltip "" or null mean same.
     */
    public HierarchicalNameFragment(String text, int sortOrder, char mnemonic, String tooltip) {
        _text = text;
        _sortOrder = sortOrder;
        _mnemonic = mnemonic;
        // An empty tooltip is stored as null, so a fragment built with "" equals and hashes the
        // same as one built with null.
        _tooltip = (tooltip == null) ? null : ("".equals(tooltip) ? null : tooltip);
    }
    public String getText() {
        return _text;
    }
    public int getSortOrder() {
        return _sortOrder;
    }
    public char getMnemonic() {
        return _mnemonic;
    }
    /**
     * @return may be null.
     */
    public String getTooltip() {
        return _tooltip;
    }

    /**
     * A mnemonic of 0 and a null tooltip mean none, so those keys are skipped and any value
     * already on the action stays.
     */
    public void configure(Action action) {
        action.putValue(Action.NAME, getText());
        if (getMnemonic() != 0) {
            action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(getMnemonic()));
        }
        if (getTooltip() != null) {
            action.putValue(Action.SHORT_DESCRIPTION, getTooltip());
        }
    }
    public void configure(ToggleModel model) {
        model.putValue(Action.NAME, getText());
        if (getMnemonic() != 0) {
            model.putValue(Action.MNEMONIC_KEY, Integer.valueOf(getMnemonic()));
        }
        if (getTooltip() != null) {
            model.putValue(Action.SHORT_DESCRIPTION, getTooltip());
        }
    }
    public void configure(AbstractButton button) {
        button.setText(getText());
        if (getMnemonic() != 0) {
            button.setMnemonic(getMnemonic());
        }
        if (getTooltip() != null) {
            button.setToolTipText(getTooltip());
        }
    }

    public String toString() {
        return _text;
    }

    public int compareTo(Object o) {
        HierarchicalNameFragment that = (HierarchicalNameFragment)o;
        if (_sortOrder != that._sortOrder) {
            // Lower sort order wins regardless of text; for example sort order 1 "Zoom" comes
            // before sort order 2 "Apply", and only equal orders fall through to the text
            // comparison.
            return _sortOrder - that._sortOrder;
        }
        return _text.compareTo(that._text);
    }
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null) { return false; }
        if (getClass() != o.getClass()) { return false; }
        // Comparing the cached hashes first rejects most unequal fragments without comparing
        // strings.
        if (hashCode() != o.hashCode()) { return false; }
        HierarchicalNameFragment that = (HierarchicalNameFragment)o;
        if (_mnemonic != that._mnemonic) { return false; }
        if (_sortOrder != that._sortOrder) { return false; }
        if (! _text.equals(that._text)) { return false; }
        if ((_tooltip != null) ? (! _tooltip.equals(that._tooltip)) : (that._tooltip != null)) { return false; }
        return true;
    }
    private transient int _hash;
    public int hashCode() {
        // Zero marks the hash as not yet computed; since every field is final, the result can be
        // computed once and kept.
        if (_hash == 0) {
            int myHash = 29 * _text.hashCode() + _sortOrder;
            myHash = 29 * myHash + _mnemonic;
            myHash = 29 * myHash + ((_tooltip != null) ? _tooltip.hashCode() : 0);
            // A computed hash of 0 is replaced by a fixed nonzero value, otherwise it would be
            // recomputed on every call.
            if (myHash == 0) {
                myHash = 234234;
            }
            _hash = myHash;
        }
        return _hash;
    }

    public String defaultElementName() { return null; }
    public void encodeToElement(DOMEncoder encoder, Element element) {
        encoder.encodeAsJavaBean(element, this);
    }
    public static HierarchicalNameFragment decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList children) {
        // Each named child is removed from the list as it is read; an empty tooltip string then
        // passes through the constructor and becomes null.
        String text = decoder.decodeString(children.remove("text"));
        int sortOrder = decoder.decodeInt(children.remove("sortOrder"));
        char mnemonic = decoder.decodeChar(children.remove("mnemonic"));
        String tooltip = decoder.decodeString(children.remove("tooltip"));
        return new HierarchicalNameFragment(text, sortOrder, mnemonic, tooltip);
    }
}
