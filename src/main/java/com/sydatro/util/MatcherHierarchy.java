package com.sydatro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
   Manages a hierarchy of Matcher objects.  Allows
    objects to be -targeted- to various parts of the
    hierarchy.

   <p>
   A new node is placed under the deepest existing node whose matcher
   is a superset of the new node's matcher, or becomes a root node.
   Nodes that have neither targets nor children are closed and removed,
   and so are their parents in the same situation.
   <p>
   Changes are recorded in an {@link Event}.
   <p>
   Instances of MatcherHierarchy are not thread-safe.
*/

public abstract class MatcherHierarchy<D> {
    /**
     * A Target links one data value to the node it was created on; both are fixed at construction.
     */
    public static class Target<D> {
        private Node<D>      _owner;
        private D            _data;

        public Target(final Node<D> owner, final D data) {
            _owner = owner;
            _data = data;
        }

        public Node<D> getOwner() {
            return _owner;
        }
        
        public D getData() {
            return _data;
        }

    }

    /**
     * Each list stays null until something is recorded, so every getter may return null.
     * Duplicates are skipped with a linear contains check.
     */
    public static class Event<D> {
        private ArrayList<Node<D>>        _createdNodes;
        private ArrayList<Target<D>>      _createdTargets;
        private ArrayList<Target<D>>      _freshTargets;
        private ArrayList<Target<D>>      _staleTargets;
        private ArrayList<Node<D>>        _closedNodes;
        private ArrayList<Target<D>>      _closedTargets;

        public ArrayList<Node<D>> getCreatedNodes() {
            return _createdNodes;
        }

        public ArrayList<Target<D>> getCreatedTargets() {
            return _createdTargets;
        }

        public ArrayList<Target<D>> getFreshTargets() {
            return _freshTargets;
        }

        public ArrayList<Target<D>> getStaleTargets() {
            return _staleTargets;
        }

        public ArrayList<Node<D>> getClosedNodes() {
            return _closedNodes;
        }

        public ArrayList<Target<D>> getClosedTargets() {
            return _closedTargets;
        }

        /**
         * Recording a node also records every target it holds at that moment.
         */
        public void addCreatedNode(final Node<D> node) {
            if (_createdNodes == null) {
                _createdNodes = new ArrayList<Node<D>>();
            }
            if (!_createdNodes.contains(node)) {
                _createdNodes.add(node);
            }
            for (final Target<D> target : node.getTargets()) {
                addCreatedTarget(target);
            }
        }

        public void addCreatedTarget(final Target<D> target) {
            if (_createdTargets == null) {
                _createdTargets = new ArrayList<Target<D>>();
            }
            if (!_createdTargets.contains(target)) {
                _createdTargets.add(target);
            }
        }

        public void addFreshNode(final Node<D> node) {
            for (final Target<D> target : node.getTargets()) {
                addFreshTarget(target);
            }
        }

        public void addFreshTarget(final Target<D> target) {
            if (_freshTargets == null) {
                _freshTargets = new ArrayList<Target<D>>();
            }
            if (!_freshTargets.contains(target)) {
                _freshTargets.add(target);
            }
        }

        public void addStaleNode(final Node<D> node) {
            for (final Target<D> target : node.getTargets()) {
                addStaleTarget(target);
            }
        }
        
        public void addStaleTarget(final Target<D> target) {
            if (_staleTargets == null) {
                _staleTargets = new ArrayList<Target<D>>();
            }
            if (!_staleTargets.contains(target)) {
                _staleTargets.add(target);
            }
        }

        public void addClosedNode(final Node<D> node) {
            if (_closedNodes == null) {
                _closedNodes = new ArrayList<Node<D>>();
            }
            if (!_closedNodes.contains(node)) {
                _closedNodes.add(node);
            }
            for (final Target<D> target : node.getTargets()) {
                addClosedTarget(target);
            }
        }

        public void addClosedTarget(final Target<D> target) {
            if (_closedTargets == null) {
                _closedTargets = new ArrayList<Target<D>>();
            }
            if (!_closedTargets.contains(target)) {
                _closedTargets.add(target);
            }
        }
    }

    /**
     * A Node keeps its targets in creation order and its children in an unordered set. getTargets
     * and getChildren return the live collections.
     */
    public static class Node<D> {
        private final MatcherHierarchy<D>    _owner;
        private final Node<D>    _parent;
        private final Set<Node<D>> _children = new HashSet<Node<D>>();
        private final ArrayList<Target<D>>     _targets = new ArrayList<Target<D>>();
        private final Matcher    _matcher;
        private boolean          _fresh;
        public transient boolean changedForDebug = true;

        protected Node(final MatcherHierarchy<D> owner,
                       final Node<D> parent,
                       final Matcher matcher,
                       final D initialData,
                       final Event<D> event) {
            _owner = owner;
            _parent = parent;
            _matcher = matcher;
            // A target is created only for non-null initial data. createTarget later reads index
            // 0, so a new node needs non-null data.
            if (initialData != null) {
                _targets.add(new Target<D>(this, initialData));
            }
            // A new node inherits freshness from its parent at creation; a root always starts not
            // fresh.
            _fresh = (_parent != null && _parent.isFresh());
            event.addCreatedNode(this);
            if (_fresh) {
                event.addFreshNode(this);
            }
        }

        public MatcherHierarchy<D> getOwner() {
            return _owner;
        }

        public Node<D> getParent() {
            return _parent;
        }

        public Matcher getMatcher() {
            return _matcher;
        }

        private void addChild(final Node<D> child) {
            changedForDebug = true;
            // Adding a child twice, or removing one that is absent, throws
            // IllegalArgumentException.
            if (!_children.add(child)) {
                throw new IllegalArgumentException();
            }
        }

        private void removeChild(final Node<D> child) {
            changedForDebug = true;
            if (!_children.remove(child)) {
                throw new IllegalArgumentException();
            }
        }

        public Set<? extends Node<D>> getChildren() {
            return _children;
        }

        private Target<D> createTarget(final D targetData, final Event<D> event) {
            changedForDebug = true;
            final Target<D> target = new Target<D>(this, targetData);
            _targets.add(target);
            event.addCreatedTarget(target);
            if (_fresh) {
                event.addFreshTarget(target);
            }
            return target;
        }

        private void closeTarget(final Target<D> target, final Event<D> event) {
            changedForDebug = true;
            // Closing a target that is not on this node, including closing it a second time,
            // throws.
            if (!_targets.remove(target)) {
                throw new IllegalArgumentException("target not found in _targets");
            }
            event.addClosedTarget(target);
        }

        public ArrayList<Target<D>> getTargets() {
            return _targets;
        }

        /**
         * Returns true if this Node is fresh.
         */
        public boolean isFresh() {
            return _fresh;
        }

        /**
         * Makes this node and its children, if any, "fresh", recording
         * their targets as fresh in the event.
         */
        public void makeFresh(final Event<D> event) {
            changedForDebug = true;
            _fresh = true;
            event.addFreshNode(this);
            // makeFresh always recurses into every child, even ones already fresh.
            if (!_children.isEmpty()) {
                for (final Iterator<Node<D>> i = _children.iterator(); i.hasNext(); ) {
                    i.next().makeFresh(event);
                }
            }
        }

        /**
         * If this node is fresh, makes it and its children, if any, "stale",
         * recording their targets as stale in the event.
         */
        public void makeStale(final Event<D> event) {
            // The walk stops at a node that is not fresh, so fresh descendants below it stay
            // fresh.
            if (!_fresh) {
                return;
            }
            changedForDebug = true;
            _fresh = false;
            event.addStaleNode(this);
            if (!_children.isEmpty()) {
                for (final Iterator<Node<D>> i = _children.iterator(); i.hasNext(); ) {
                    i.next().makeStale(event);
                }
            }
        }

        /**
         * Records this node and its children, if any, with their targets,
         * as closed in the event.
         */
        public void close(final Event<D> event) {
            // Only the event is updated here; children are not detached from this node.
            changedForDebug = true;
            event.addClosedNode(this);
            if (!_children.isEmpty()) {
                for (final Iterator<Node<D>> i = _children.iterator(); i.hasNext(); ) {
                    i.next().close(event);
                }
            }
        }
    }

    private Map<Matcher, Node<D>>   _nodeMap = new HashMap<Matcher, Node<D>>();
    private Set<Node<D>>            _rootSet = new HashSet<Node<D>>();
    
    /**
     * Creates a new node with the given parent node, matcher and initial data.
     *
     * @param parent the parent of the created Node, or null for a root node
     * @param newMatcher the matcher to associate with the created Node
     */
    protected abstract Node<D> newNode(Node<D> parent, Matcher newMatcher, final D initialData, final Event<D> event);

    /**
     * Finds the deepest node, starting at parent, whose matcher is a superset
     * of childMatcher.  If more than one child matches, the first one found
     * is used.
     *
     * @param parent the start node to look for matches
     * @param childMatcher a childMatcher
     * @return the deepest matching node, or null if not found
     */
    protected Node<D> findDeepestParent(final Node<D> parent,
                                        final Matcher childMatcher) {
        // A subtree is searched only when its root's matcher is a superset. The first child in set
        // order that matches wins, so the choice among equal candidates is not fixed.
        if (!childMatcher.isMatchSubsetOf(parent.getMatcher())) {
            return null;
        }
        for (final Iterator<? extends Node<D>> i = parent.getChildren().iterator(); i.hasNext(); )  {
            final Node<D> deeperParent = findDeepestParent(i.next(), childMatcher);
            if (deeperParent != null) {
                return deeperParent;
            }
        }
        return parent;
    }

    /**
     * Creates a target point for the given data.
     * @param targetKey the key by which to index this target
     * @param targetData the data to associate with the target
     */
    public Target<D> createTarget(final Matcher targetKey,
                                  final D targetData,
                                  final Event<D> event) {
        // Nodes are keyed by matcher equality, so an equal matcher adds a target to the existing
        // node instead of creating a new one.
        Node<D> existingNode = _nodeMap.get(targetKey);
        if (existingNode != null) {
            return existingNode.createTarget(targetData, event);
        }
        Node<D> baseParent = null;
        // Roots are tried in hash set order; the first root containing a superset decides the
        // parent. If none matches, the new node becomes a root.
        for (final Iterator<Node<D>> i = _rootSet.iterator(); i.hasNext(); ) {
            baseParent = findDeepestParent(i.next(), targetKey);
            if (baseParent != null) {
                break;
            }
        }
        // newNode must place targetData as the node's first target; the returned target is read
        // from index 0.
        final Node<D> newNode = newNode(baseParent, targetKey, targetData, event);
        final Target<D> returnTarget = newNode.getTargets().get(0);

        // The node is attached only after it is built, so findDeepestParent never sees a
        // half-created node.
        _nodeMap.put(targetKey, newNode);
        if (baseParent != null) {
            baseParent.addChild(newNode);
        } else {
            _rootSet.add(newNode);
        }
        return returnTarget;
    }

    /**
     *  Closes the given target, then closes its node and any ancestors
     *  that are left with neither targets nor children.
     * 
     *  @param target the target to close; this matches the return from
     *               createTarget().
     */
    public void closeTarget(final Target<D> target,
                            final Event<D> event) {
        final Node<D> targetOwner = target.getOwner();
        targetOwner.closeTarget(target, event);
        // If this was the node's last target and it has no children, the node and any emptied
        // ancestors are closed.
        checkUseCount(targetOwner, event);
    }

    /**
     * Records the given node and its children as closed in the event,
     * and detaches the node from this MatcherHierarchy.
     */
    public void closeNode(final Node<D> closingNode,
                          final Event<D> event) {
        // The whole subtree is recorded as closed, but only this node leaves the map and its
        // parent's child set or the root set.
        closingNode.close(event);
        _nodeMap.remove(closingNode.getMatcher());

        final Node<D> closingParent = closingNode.getParent();
        if (closingParent != null) {
            closingParent.removeChild(closingNode);
        } else {
            _rootSet.remove(closingNode);
        }
    }

    protected void checkUseCount(Node<D> cursor,
                                 final Event<D> event) {
        // closeNode has already removed the cursor from its parent, so the parent's child count
        // reflects that before the loop tests it. For example, a parent with no targets and one
        // child is closed next.
        while (cursor != null &&
               (cursor.getTargets().size() + cursor.getChildren().size()) == 0) {
            closeNode(cursor, event);

            final Node<D> cursorParent = cursor.getParent();
            cursor = cursorParent;
        }
    }
}
