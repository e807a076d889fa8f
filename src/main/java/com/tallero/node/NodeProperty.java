/*
 * Names the node properties as eight constants, with no fields or methods.
 */
package com.tallero.node;

/**
 * Enumeration of node properties.
 */
public enum NodeProperty {
    
    MEMORIALIZE,
    
    SALES_CODE,
        
    TRML, 
    
    TRML_PB_NAME, 
    
    TRML_CLIENT_NAME,
    
    TRML_BANK_NAME,
    
    TRML_ECN_NAME,
    
    SECONDS_TO_ALLOCATE
}
