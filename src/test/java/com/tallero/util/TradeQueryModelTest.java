package com.tallero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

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
}
