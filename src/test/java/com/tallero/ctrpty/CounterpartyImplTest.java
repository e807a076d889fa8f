package com.tallero.ctrpty;

import static org.junit.Assert.assertEquals;

import com.tallero.node.RoutingRole;

import org.junit.Test;

public class CounterpartyImplTest
{
	@Test
	public void setRoutingGroupCreatesTheListWhenThereIsNone()
	{
		CounterpartyImpl ctrpty = new CounterpartyImpl();
		ctrpty.setRoutingGroup(RoutingRole.SELL_SIDE_FEED, 2);
		assertEquals(2, ctrpty.getRoutingGroup(RoutingRole.SELL_SIDE_FEED));
		// the other roles keep the "no group" they had with no list
		assertEquals(-1, ctrpty.getRoutingGroup(RoutingRole.BUY_SIDE_AUTOMATED));
		assertEquals(-1, ctrpty.getRoutingGroup(RoutingRole.SELL_SIDE_SALES));
	}
}
