/*
 * Numbered slots for serialized classes: a class name maps to a slot, and a slot maps back to a
 * class name, a Class and an optional custom marshaller. Provider and ProtocolVersionProvider let
 * an object stream expose its dictionary and protocol version, as DelegatingObjectInputStream in
 * Deserializer does.
 */
package com.sydatro.util;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A table that maps serialized objects to slots for quicker
 * marshalling and demarshalling.
 */
public interface IODictionary
{
    /**
     * Highest slot number in use, which bounds the indexes passed to the slot accessors.
     */
    int getMaxSlot();
    Integer getSlotForClassName(String className);
    String getClassNameAt(int i);
    Class getClassAt(int i)
        throws InvalidClassException, ClassNotFoundException;
    CustomMarshaller getCustomMarshallerAt(int i);

    public interface Provider
    {
        IODictionary getIODictionary();
    }

    public interface ProtocolVersionProvider
    {
        String getProtocolVersion();
    }

    /**
     * Marshaller that uses custom code to serialize and deserialize 
     * objects in place of the default serialization and deserialization.
     */
    public interface CustomMarshaller
    {
        /**
         * Serialize the given object.  Must be exactly inverse from call to 
         * {@link #readObject(ObjectInput)}
         *
         * @param   out the stream to serialize the object to
         * @param   obj a non-null object whose class matches the registered 
         *              class
         */
        void writeObject(ObjectOutput out, Object obj) throws IOException;

        /**
         * Deserialize the given object.  Must be exactly inverse from call to 
         * {@link #writeObject(ObjectOutput, Object)}
         *
         * @param   in  the stream to deserialize the object from
         */
        Object readObject(ObjectInput in)
            throws IOException, ClassNotFoundException;
    }
}
