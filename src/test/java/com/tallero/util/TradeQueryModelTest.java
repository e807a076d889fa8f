/*
 * Checks two persistence paths of TradeQueryModel. A model with unmapped types excluded keeps that
 * setting, and stays equal, through DOM encoding and decoding. A model restored by Java
 * serialization still accepts a new sliding-window setting.
 */
package com.tallero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class TradeQueryModelTest {

    @Test
    public void savedModelStillExcludesUnmappedTypes() {
        TradeQueryModel model = new TradeQueryModel();
        model.setIncludingUnmappedTypes(false);

        TradeQueryModel decoded = (TradeQueryModel) new DOMDecoder().decode(
            DOMEncoder.encodeToDocument(model).getDocumentElement());

        assertFalse(decoded.isIncludingUnmappedTypes());
        assertEquals(model, decoded);
    }

    @Test
    public void deserializedModelTakesNewSettings() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new TradeQueryModel());
        out.close();
        TradeQueryModel model = (TradeQueryModel) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The model is set only after it is read back, so the test checks that a restored instance
        // can still be changed, not that the setting survives the round trip.
        model.setSlidingWindowMillis(300000L);

        // getSlidingWindowMillis returns a Long object, hence the boxed expected value, which
        // makes assertEquals compare objects.
        assertEquals(Long.valueOf(300000L), model.getSlidingWindowMillis());
    }
}
