/*
 * Column identifiers in declaration order. When this enum is the column type of an AbstractReport,
 * each name() becomes a header and getColumns returns the constants in this order, so renaming or
 * reordering them changes the output.
 */
package com.tallero.api.reports;

public
enum TR2000Columns
{
    DEAL_ID,
    TIMESTAMP,
    SYMBOL,
    PRODUCT,
    TRADE_DATE,
    SPOT_DATE,
    FORWARD_DATE,
    SWAP_NEAR_DATE,
    SWAP_FAR_DATE,
    BASE_CURRENCY,
    COUNTER_CURRENCY,
    AGGRESSOR,
    PAID_GIVEN,
    SIDE,
    BASE_AMOUNT,
    BASE_MARKUP,
    COUNTER_AMOUNT,
    COUNTER_MARKUP,
    FAR_BASE_AMOUNT,
    FAR_COUNTER_AMOUNT,
    USD_EQUIVALENT_AMOUNT,
    USD_EQUIVALENT_MARKUP,
    PRICE,
    LINKED_SPOT_PRICE,
    FAR_SWAP_RATE,
    NEAR_SWAP_RATE,
    BASE_USD_VALUATION,
    COUNTER_USD_VALUATION,
    ORDER_ID,
    END_USER_ID,
    END_USER_NAME,
    END_NODE_ID,
    END_NODE_NAME,
    PB_ID,
    PB_NAME,
    STATUS_END,
    STATUS_PB,
    STATUS_PB_VS_HUB,
    STATUS_HUB,
    VOLUME_DAY_USER,
    VOLUME_DAY_NODE,
    VOLUME_MONTH_USER,
    VOLUME_MONTH_NODE,
    FEES_USD,
    SALES_CODE
    ;
}
