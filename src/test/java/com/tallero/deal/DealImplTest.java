/*
 * Checks that a DealImpl's aggressor and non-aggressor info follow its encoded IDs, both when set
 * directly and after copyFrom.
 */
package com.tallero.deal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DealImplTest
{
	@Test
	public void participantInfoFollowsTheEncodedIDsAfterCopyFrom()
	{
		DealImpl deal = new DealImpl();
		deal.setEncodedAggressorID("11-21-?");
		deal.setEncodedNonAggressorID("12-22-?");
		assertEquals("11-21-?", deal.getAggressorInfo().toString());
		assertEquals("12-22-?", deal.getNonAggressorInfo().toString());

		DealImpl update = new DealImpl();
		update.setEncodedAggressorID("13-23-?");
		update.setEncodedNonAggressorID("11-21-?");
		// The update moves 11-21-? from the aggressor side to the non-aggressor side, so each
		// getter must reflect the copied ID rather than the earlier one.
		deal.copyFrom(update);
		assertEquals("13-23-?", deal.getAggressorInfo().toString());
		assertEquals("11-21-?", deal.getNonAggressorInfo().toString());
	}
}
