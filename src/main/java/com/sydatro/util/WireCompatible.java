package com.sydatro.util;

import java.io.Serializable;

/**
 * Marker interface for Serializable classes that are wire compatible.
 */
public interface WireCompatible
extends Serializable
{
    // no methods
}
