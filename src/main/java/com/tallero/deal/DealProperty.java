/*
 * Enumerates nineteen deal properties with no fields or behaviour, so ordinal() and valueOf depend
 * only on this order and spelling.
 */
package com.tallero.deal;

public enum DealProperty {
    BASE_USD_VALUATION,
    COUNTER_USD_VALUATION,

    BASE_MARKUP,
    COUNTER_MARKUP,
    
    BASE_MARKUP_1,
    BASE_MARKUP_2,  
    
    COUNTER_MARKUP_1, 
    COUNTER_MARKUP_2, 
    
    STATUS_OVERALL,
    
    STATUS_END_1,
           
    STATUS_END_2, 
    
    STATUS_PB_1,
    
    STATUS_PB_2,
    
    STATUS_PB_VS_HUB_1,
    
    STATUS_PB_VS_HUB_2,
    
    STATUS_HUB_1,
    
    STATUS_HUB_2,
    
    EXECUTION_REPORT_RECEIVED_TIME,
    
    EXECUTION_REPORT_ACKNOWLEDGED_TIME
    
}
