/*
 * Serializes a TreeSet in reverse order with a Serializer and Deserializer that share one
 * IODictionary. It checks that the copy keeps both the element order and the comparator.
 */
package com.sydatro.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Test;

public class SerializationUtilTest {

    @Test
    public void treeSetKeepsItsComparator() throws Exception {
        // The dictionary is built from an array holding null and then the TreeSet class name.
        IODictionary dict = IOUtil.newDictionaryInstance(new String[] {null, "java.util.TreeSet"});
        TreeSet<String> set = new TreeSet<String>(Collections.reverseOrder());
        set.addAll(Arrays.asList("EUR", "GBP", "USD"));
        byte[] bytes = new Serializer(null, dict).serialize(set);
        TreeSet<?> read = (TreeSet<?>) new Deserializer(null, dict).deserialize(bytes, 0, bytes.length);
        // Reverse order gives USD, GBP, EUR; the comparator must equal Collections.reverseOrder,
        // not just sort the same way.
        assertEquals(Arrays.asList("USD", "GBP", "EUR"), Arrays.asList(read.toArray()));
        assertEquals(Collections.reverseOrder(), read.comparator());
    }
}
