/*
 * Marks objects that can supply the Packer used to serialize them.
 */
package com.sydatro.nio;

public interface Packable
{
    public abstract Packer getPacker();
}
