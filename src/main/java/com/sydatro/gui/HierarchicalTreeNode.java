/*
 * Represents one entry of a menu-like tree: a name fragment, a submenu flag, and an optional
 * component, action and toggle model. The first time any node refers to a component, the
 * constructor gives it an ordinal from a shared static weak map, so nodes can be ordered by when
 * their component was first seen. Ordering, equality and hashing all use that ordinal together
 * with the name fragment and submenu flag. Nodes encode to XML as a bean and decode by rebuilding
 * through the constructor.
 */
package com.sydatro.gui;

import com.sydatro.util.Immutable;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.awt.Component;
import java.util.WeakHashMap;

import javax.swing.Action;

import org.w3c.dom.Element;

/**
 * A node of a menu-like tree. Nodes sort by name fragment, then submenus
 * first, then by the order in which their referenced components were first
 * seen.
 */
public class HierarchicalTreeNode implements Comparable<HierarchicalTreeNode>, Immutable, DOMCustomRecreatable {

    /**
     * Weak keys mean the map does not keep components alive; an entry goes away once its component
     * is collected.
     */
    private static final WeakHashMap<Component, Integer> referencedComponentPriorities = new WeakHashMap<Component, Integer>();
    /**
     * Ordinals start at the lowest int and count up, so components seen earlier get smaller values
     * and sort first.
     */
    private static int nextPriority = Integer.MIN_VALUE;
    
    private final HierarchicalNameFragment _nameFragment;
    private final boolean _submenu;
    private final Component _referencedComponent;
    private final int _referencedComponentPriority;
    private final Action _action;
    private final ToggleModel _toggleModel;

    public HierarchicalTreeNode(HierarchicalNameFragment nameFragment, boolean submenu, Component referencedComponent, Action action, ToggleModel toggleModel) {
        _nameFragment = nameFragment;
        _submenu = submenu;
        _referencedComponent = referencedComponent;
        _action = action;
        _toggleModel = toggleModel;
        if (_referencedComponent == null) {
            // Nodes without a component get the largest int, which places them after every node
            // that has one when the earlier keys tie.
            _referencedComponentPriority = Integer.MAX_VALUE;
        } else {
            // The lock covers both the lookup and the counter increment, so two threads building
            // nodes for the same new component get the same ordinal, and different components
            // never share one.
            synchronized (referencedComponentPriorities) {
                Integer componentPriority = referencedComponentPriorities.get(_referencedComponent);
                if (componentPriority == null) {
                    componentPriority = nextPriority++;
                    referencedComponentPriorities.put(_referencedComponent, componentPriority);
                }
                _referencedComponentPriority = componentPriority;
            }
        }
    }

    public HierarchicalNameFragment getNameFragment() {
        return _nameFragment;
    }
    public boolean isSubmenu() {
        return _submenu;
    }
    /**
     * @return may be null.
     */
    public Component getReferencedComponent() {
        return _referencedComponent;
    }
    /**
     * @return may be null.
     */
    public Action getAction() {
        return _action;
    }
    /**
     * @return may be null.
     */
    public ToggleModel getToggleModel() {
        return _toggleModel;
    }

    public String toString() {
        // The label prefers the action's name, then the toggle model's, and falls back to the
        // fragment text only for submenus; anything else gives an empty string rather than null.
        String out = null;
        if (getAction() != null) {
            out = (String)getAction().getValue(Action.NAME);
        } else if (getToggleModel() != null) {
            out = (String)getToggleModel().getValue(Action.NAME);
        } else if (isSubmenu()) {
            out = (getNameFragment() == null) ? null : getNameFragment().getText();
        }
        return (out == null) ? "" : out;
    }

    public int compareTo(HierarchicalTreeNode that) {
        if (this == that) {
            return 0;
        }
        int out;
        if ((out = _nameFragment.compareTo(that._nameFragment)) != 0) { return out; }
        // When fragments are equal, a submenu sorts before a plain item.
        if (_submenu != that._submenu) { return _submenu ? -1 : 1; }
        // Compared with < rather than subtraction, since ordinals span the whole int range from
        // MIN_VALUE to MAX_VALUE.
        if (_referencedComponentPriority != that._referencedComponentPriority) { return (_referencedComponentPriority < that._referencedComponentPriority) ? -1 : 1; }
        // Actions and toggle models are not Comparable, so they are ordered only by null-ness and
        // class name; two distinct objects of the same class compare as 0 here.
        if ((out = cmpNonComparable(_action, that._action)) != 0) { return out; }
        if ((out = cmpNonComparable(_toggleModel, that._toggleModel)) != 0) { return out; }
        return 0;
    }
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null) { return false; }
        if (o.getClass() != getClass()) { return false; }
        HierarchicalTreeNode that = (HierarchicalTreeNode)o;
        if (_referencedComponentPriority != that._referencedComponentPriority) { return false; }
        if (_submenu != that._submenu) { return false; }
        if (! eq(_nameFragment, that._nameFragment)) { return false; }
        if (! eq(_referencedComponent, that._referencedComponent)) { return false; }
        if (! eq(_action, that._action)) { return false; }
        if (! eq(_toggleModel, that._toggleModel)) { return false; }
        return true;
    }
    private static boolean eq(Object one, Object two) {
        return (one == null) ? (two == null) : one.equals(two);
    }
    private static int cmpNonComparable(Object one, Object two) {
        if (one == two) {
            return 0;
        } else if (one == null) {
            return -1;
        } else if (two == null) {
            return 1;
        }
        return one.getClass().getName().compareTo(two.getClass().getName());
    }
    
    public int hashCode() {
        // Only fields that equals also checks go into the hash, so equal nodes always hash alike;
        // the action and toggle model are left out.
        int myHash = (_nameFragment != null) ? _nameFragment.hashCode() : 0;
        myHash = 29 * myHash + (_submenu ? 1 : 0);
        myHash = 29 * myHash + _referencedComponentPriority;
        return myHash;
    }

    public String defaultElementName() { return null; }
    public void encodeToElement(DOMEncoder encoder, Element element) {
        encoder.encodeAsJavaBean(element, this);
    }
    public static HierarchicalTreeNode decodeFromElement(DOMDecoder decoder, DOMDecoder.ElementList children) {
        HierarchicalNameFragment nameFragment = (HierarchicalNameFragment)decoder.decode(children.remove("nameFragment"), HierarchicalNameFragment.class);
        boolean submenu = decoder.decodeBoolean(children.remove("submenu"));
        Component referencedComponent = (Component)decoder.decode(children.remove("referencedComponent"), Component.class);
        Action action = (Action)decoder.decode(children.remove("action"), Action.class);
        ToggleModel toggleModel = (ToggleModel)decoder.decode(children.remove("toggleModel"), ToggleModel.class);
        return new HierarchicalTreeNode(nameFragment, submenu, referencedComponent, action, toggleModel);
    }
}
