/*
 * Round-trips a ReplaceOcoOrderCmd through XML. Its first order is given only by the command task
 * that creates it and its second by its key, and the test checks that both references survive
 * decoding.
 */
package com.tallero.oco.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tallero.oco.OcoDelta;
import com.tallero.order.OrderPK;
import com.tallero.order.cmds.CreateOrderCmd;
import com.sydatro.client.CommandTask;
import com.sydatro.log.LoggingContext;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.XMLUtil;

import java.io.StringReader;

import org.junit.Test;

public class ReplaceOcoOrderCmdTest
{
    @Test
    public void orderGivenByItsExecutingTaskEncodesAndDecodesAsXml() throws Exception
    {
        // The first order is null and is given instead by a CommandTask wrapping a CreateOrderCmd;
        // the second order is key 7.
        ReplaceOcoOrderCmd cmd = new ReplaceOcoOrderCmd(null, new CommandTask(new CreateOrderCmd()), OrderPK.get(7), null, OcoDelta.NO_CHANGE);
        ReplaceOcoOrderCmd again = (ReplaceOcoOrderCmd) DOMDecoder.decode(
            XMLUtil.parseDocument(new StringReader(XMLUtil.getXMLFragment(cmd)), LoggingContext.INFO));
        assertNull(again.getFirstOrder());
        // With no first order to compare, the executing-command slot is what must survive the
        // round trip.
        assertEquals(cmd.getFirstExecutingCommandSlot(), again.getFirstExecutingCommandSlot());
        assertEquals(OrderPK.get(7), again.getSecondOrder());
    }
}
