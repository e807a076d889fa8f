/*
 * Compiles a postfix limit program into an expression tree that yields Limit[], and evaluates it
 * for each Room into an immutable limit list. Instances come only from compile; equality and
 * hashing use the tree's cached string form.
 */
package com.tallero.limit;

import com.tallero.room.Room;
import com.sydatro.map.ImmutableList;

/** Generic utility class for converting limit expression into actual limit */
public class RoomLimitGenerator {

    public static RoomLimitGenerator compile(String programText, boolean originClient) {

        if (originClient) {
            // Substring check, so allow-all is rejected even inside a longer token.
            if (programText.indexOf("allow-all") >= 0) {
                throw new IllegalArgumentException("allow-all not allowed in host specified limit rule "
                        + "(the program must return a bounded limit or allow-none)");
            }
        }

        // The top-level token must bind to a context assignable to Limit[]; leftover tokens throw
        // IllegalArgumentException.
        PostfixParser.DynamicValue limitGenerator =
                RoomLimitGeneratorParser.getInstance().compile(programText, Limit[].class);
        return new RoomLimitGenerator(limitGenerator);
    }

    private RoomLimitGenerator(PostfixParser.DynamicValue limitGenerator) {
        _value = limitGenerator;
    }

    /** Applies limit generator and returns result; null if any limit matches all types */
    public ImmutableList<Limit> getLimitsForRoom(Room room) {
        Limit[] limits = (Limit[]) _value.evaluate(room);
        if (limits == null) {
            throw new RuntimeException("Limit program returned null");
        }

        for (Limit limit : limits) {
            // One limit whose mask has all 32 bits set makes the whole result null, whatever the
            // other limits are.
            if (limit.getTypeMask() == 0xFFFFFFFF) {
                return null;
            }
        }

        return new ImmutableList<Limit>(limits);
    }

    @Override
    public String toString() {
        // Cached lazily; the tree field is final, so the string is computed once.
        if (_strRep == null) {
            _strRep = _value.toString();
        }
        return _strRep;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Any object with an equal string form counts as equal.
        return other == this
                || (other != null && toString().equals(other.toString()));
    }

    private final PostfixParser.DynamicValue _value;
    private String _strRep;

}
