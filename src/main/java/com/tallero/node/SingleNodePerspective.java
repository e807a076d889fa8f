package com.tallero.node;

/**
 * Implemented by classes viewed from the perspective of a single node.
 */
public interface SingleNodePerspective {

    /**
     * The single node from whose viewpoint the implementer is seen.
     */
    public NodePK getPerspectiveNode ();
}
