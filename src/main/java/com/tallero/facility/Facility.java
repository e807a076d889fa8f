package com.tallero.facility;

import com.tallero.node.BridgingRuleSet;
import com.sydatro.map.ImmutableSortedIntSet;
import com.sydatro.map.ImmutableSquareIntMatrix;

/**
 * Routing settings of one facility. Each compute method takes an original rule set or matrix and
 * returns a filtered result. Its boolean says whether the filtering is based on permission to
 * serve anonymous client orders.
 */
public interface Facility
//==================
{

    /**
     * Get name
     */
    public String getName();


    /**
     * Get allowed routing groups
     */
    public ImmutableSortedIntSet getAllowedRoutingGroups();


    /**
     * Get exclusive routing groups
     */
    public ImmutableSortedIntSet getExclusiveRoutingGroups();


    /**
     * Get locked routing groups
     */
    public ImmutableSortedIntSet getLockedRoutingGroups();

    /**
     * Get routing mask
     * @return routing mask matrix
     */
    public ImmutableSquareIntMatrix getRoutingMaskMatrix();


    /**
     * This has no parameter, unlike the compute methods, which take the anonymous-order permission
     * as an argument instead of reading it here.
     */
    public boolean isClientOrderAnonymous();

    /**
     * Compute filtered rule set
     * @param ruleSet original rule set
     * @param allowClientOrderAnonymous whether rule set should be based on permission to serve anonymous client order
     * @return filtered rule set
     */
    public BridgingRuleSet computeFilteredRuleSet(BridgingRuleSet ruleSet, boolean allowClientOrderAnonymous);

    /**
     * Compute filtered passthrough matrix
     * @param passthroughMatrix original passthrough matrix
     * @param allowClientOrderAnonymous whether rule set should be based on permission to serve anonymous client order
     * @return filtered passthrough matrix
     */
    public ImmutableSquareIntMatrix computeFilteredPassthroughMatrix(ImmutableSquareIntMatrix passthroughMatrix, boolean allowClientOrderAnonymous);

    /**
     * Compute filtered markup matrix
     * @param markupMatrix original markup matrix
     * @param allowClientOrderAnonymous whether rule set should be based on permission to serve anonymous client order
     * @return filtered markup matrix
     */
    public ImmutableSquareIntMatrix computeFilteredMarkupMatrix(ImmutableSquareIntMatrix markupMatrix, boolean allowClientOrderAnonymous);

}
