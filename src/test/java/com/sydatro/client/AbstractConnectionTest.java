/*
 * Checks that a multi-command acknowledgement built from a set of slots survives a round trip
 * through DOMEncoder and DOMDecoder with its slot and slot set unchanged.
 */
package com.sydatro.client;

import static org.junit.Assert.assertEquals;

import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class AbstractConnectionTest {

    @Test
    public void multiCommandAcknowledgementDecodesFromXml() {
        AbstractConnection.MultiCommandAcknowledgementImpl ack =
                new AbstractConnection.MultiCommandAcknowledgementImpl(new TreeSet<Integer>(Arrays.asList(3, 4, 7)));
        AbstractConnection.MultiCommandAcknowledgementImpl decoded = (AbstractConnection.MultiCommandAcknowledgementImpl)
                DOMDecoder.decode(DOMEncoder.encodeToDocument(ack));
        // The expected single slot is 3, the smallest of {3, 4, 7}, and the decoded set must equal
        // the original.
        assertEquals(3, decoded.getSlot());
        assertEquals(ack.getSlotSet(), decoded.getSlotSet());
    }
}
