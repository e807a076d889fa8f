/*
 * Checks how QueryUtil collects room primary keys from a query tree that combines isEqual, isIn,
 * and, and or.
 */
package com.sydatro.client;

import static org.junit.Assert.assertEquals;

import com.tallero.room.RoomPK;
import com.tallero.room.RoomQuery;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class QueryUtilTest {

    @Test
    public void orKeepsLeftKeysWhenRightIsAnd() {
        Query and = RoomQuery.PK().isIn(Arrays.asList(RoomPK.get(2), RoomPK.get(3)))
                .and(RoomQuery.PK().isEqual(RoomPK.get(2)));
        Query q = RoomQuery.PK().isEqual(RoomPK.get(1)).or(and);
        // The and branch intersects {2, 3} with {2}, leaving {2}. The or with the left key 1 then
        // gives {1, 2}, and 3 must not appear.
        assertEquals(new HashSet<RoomPK>(Arrays.asList(RoomPK.get(1), RoomPK.get(2))),
                QueryUtil.getInstance().getPrimaryKeysFromQuery(q));
    }
}
