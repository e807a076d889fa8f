/*
 * Declares eighteen plain enum constants with no fields or behaviour; ordinal() and values()
 * follow declaration order, so inserting a constant mid-list shifts every later ordinal.
 */
package com.tallero.fee;

public enum FeeProperty {
    FACTOR,
    DESCRIPTION,
    SALES_CODE,
    
    SHARE_OF_ROUNDING,
    
    MATCH_TAKER_ONLY,
    MATCH_MAKER_ONLY,
    MATCH_SYMBOL,
    MATCH_CCY1,
    MATCH_CCY2,
    
    MATCH_LOGIN,
    
    MATCH_NODE_DAY_VOLUME_MAX,
    MATCH_NODE_DAY_VOLUME_MIN,
    MATCH_NODE_MONTH_VOLUME_MAX,
    MATCH_NODE_MONTH_VOLUME_MIN,
    
    MATCH_USER_DAY_VOLUME_MAX,
    MATCH_USER_DAY_VOLUME_MIN,
    MATCH_USER_MONTH_VOLUME_MAX,
    MATCH_USER_MONTH_VOLUME_MIN
}
