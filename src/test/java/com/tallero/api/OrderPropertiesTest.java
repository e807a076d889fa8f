package com.tallero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tallero.order.FIXOrderProperties;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class OrderPropertiesTest {

    @Test
    public void parsesNamesAndAliasesIntoTagsSendOrderReads() {
        FIXOrderProperties p = FIXOrderProperties.parse("ClOrdID=abc;TimeInForce=IOC;ExecInst=AON STRICT_LIMIT;MinQty=1000000;Foo=1");
        assertEquals("11=abc;18=G b;59=3;110=1000000;Foo=1", p.toDelimitedString(";"));
        assertEquals('I', p.getProcessingType());
        assertEquals(6, p.getFlags(0)); // all-or-none + strict limit
        assertEquals("Foo=1", p.getCustomOrderInfo()); // first-class tags travel as order fields
        assertEquals("[Unrecognized tag Foo, might be okay]", p.getPossibleProblems().toString());
        assertTrue(p.getDefiniteProblems().isEmpty());

        // SOH splits like ';', and FOK maps to the kill processing type
        assertEquals('K', FIXOrderProperties.parse("11=x\u000159=FOK").getProcessingType());

        assertEquals("[MinQty(110) must be positive]", FIXOrderProperties.parse("MinQty=-5").getDefiniteProblems().toString());
        assertEquals("[TimeInForce=6 (GTD) requires either ExpireDate or ExpireTime]",
                FIXOrderProperties.parse("TimeInForce=GTD").getDefiniteProblems().toString());

        // every averaging instruction is valid, and Q kills on disconnect while H survives
        p = FIXOrderProperties.parse("AveragingInst=AUTO_AGGREGATE;ExecInst=AON KILLED_ON_DISCONNECT");
        assertEquals("18=G Q;7763=A", p.toDelimitedString(";"));
        assertTrue(p.getPossibleProblems().isEmpty());
        assertEquals("G Q (ALL_OR_NONE+KILLED_ON_DISCONNECT)", p.prettyValue("18", "G Q"));
    }

    private static String removeLink(String customOrderInfo) {
        Matcher m = Pattern.compile("parent=([0-9.]+)").matcher(customOrderInfo);
        assertTrue(m.find());
        return FIXCompatibleProperties.removeMatchedSubstring(customOrderInfo, m, ";,|");
    }

    @Test
    public void removingALinkFromCustomOrderInfoKeepsTheOtherFields() {
        assertEquals("Foo=1;Bar=2", removeLink("Foo=1;parent=5;Bar=2"));
        assertEquals("Foo=1", removeLink("parent=5;Foo=1"));
        assertEquals("Foo=1", removeLink("Foo=1;parent=5"));
        assertEquals("Foo=1", removeLink("parent=5Foo=1"));
    }

    @Test
    public void sendOrderRejectsMistakesBeforeSending() throws Exception {
        Properties props = new Properties();
        props.setProperty(TalleroApi.USERNAME, "nobody");
        props.setProperty(TalleroApi.PASSWORD, "pw");
        TalleroApi api = TalleroApi.createInstance("http://localhost:1", props); // never connected
        try {
            try {
                api.sendOrder("EURUSD", "BUY", new BigDecimal("1000000"), new BigDecimal("1000000"), new BigDecimal("1.1"), null);
                fail("both quantities accepted");
            } catch (ApiUsageException e) {
                assertEquals("API USAGE ERROR: Exactly one of OrderQty or CashOrderQty may be specified (the other must be null)", e.getMessage());
            }
            try {
                api.sendOrder("EURUSD", "BUY", new BigDecimal("1000000"), null, new BigDecimal("1.1"), "TimeInForce=GTD");
                fail("GTD without expiry accepted");
            } catch (ApiUsageException e) {
                assertEquals("API USAGE ERROR: TimeInForce=6 (GTD) requires either ExpireDate or ExpireTime", e.getMessage());
            }
        } finally {
            api.dispose();
        }
    }
}
