/*
 * Builds a fixed numbering of packers that writer and reader share. Four fixed slots hold null,
 * Serializable, type-only and DOMRecreatable packers; after them comes one slot per built-in
 * class, numbered from 4 in class-name order. Each class slot holds a recipe naming a public
 * static field, and that packer is loaded by reflection the first time its slot is requested.
 * GenericPacker writes slot numbers as a single byte, so both ends need this same table for a
 * decoded slot to mean the same packer.
 */
package com.sydatro.nio;

import com.sydatro.util.Day;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Maps classes to their built-in packers, for the {@link GenericPacker}.
 * <p>
 * TimeZone classes are recorded only by their TimeZonePacker.
 */
public class GenericBuiltIns {
    /**
     * The only instance, because the constructor is private.
     */
    public static final GenericBuiltIns INSTANCE = new GenericBuiltIns();
    public static final int NULL_PACKER_SLOT = 0;
    public static final int SERIALIZABLE_PACKER_SLOT = 1;
    public static final int TYPE_ONLY_PACKER_SLOT = 2;
    public static final int DOM_RECREATABLE_PACKER_SLOT = 3;
    /**
     * Class slots begin here, so the class whose name sorts first gets slot 4.
     */
    private static final int NUM_NON_CLASS_SLOTS = 4;

    /**
     * The four fixed slots are filled in the constructor; class slots start null and are filled
     * lazily by getPacker.
     */
    private final Packer[] _packers;
    /**
     * Indexed like _packers; entries 0 to 3 stay null because those slots already hold packers.
     */
    private final String[] _recipes;
    /**
     * Keys are exact runtime classes, so a subclass of a registered class has no slot.
     */
    private final Map<Class,Integer> _slotByClass;
    private GenericBuiltIns() {
        // use TreeMap before we get to the slot stuff so we have a deterministic
        // order
        Map<Class,String> recipesByClass = new TreeMap(new Comparator<Class>() {
                // this comparator makes it so the hashcodes of the classes don't matter
                public int compare(Class c1, Class c2) {
                    // Plain string order of names; array class names such as "[Z" start with '[',
                    // which sorts before the lowercase 'c' and 'j' that begin package names, so
                    // the array classes get the lowest class slots.
                    return c1.getName().compareTo(c2.getName());
                }
            });

        final String P = "com.sydatro.nio.";
        final String I = ".INSTANCE";
        final String G = ".GENERIC";
        final String S = ".STRING_ARRAY";

        recipesByClass.put(ArrayList.class,P + "ArrayListPacker" + G);
        // The empty and singleton lists have runtime classes of their own, separate from
        // ArrayList, so each is keyed by its own class; they share one recipe but take separate
        // slots.
        recipesByClass.put(Collections.EMPTY_LIST.getClass(),P + "ArrayListPacker" + G);
        recipesByClass.put(Collections.singletonList(null).getClass(),P + "ArrayListPacker" + G);

        recipesByClass.put(BigDecimal.class, P + "BigDecimalPacker" + I);
        recipesByClass.put(BigInteger.class, P + "BigIntegerPacker" + I);

        recipesByClass.put(boolean[].class,P + "BooleanArrayPacker" + I);
        recipesByClass.put(byte[].class,P + "ByteArrayPacker" + I);

        recipesByClass.put(Class.class,P + "ClassPacker" + I);

        recipesByClass.put(HashMap.class,P + "HashMapPacker" + G);

        recipesByClass.put(Collections.EMPTY_MAP.getClass(), P + "HashMapPacker" + G);
        recipesByClass.put(Collections.singletonMap(null,null).getClass(), P + "HashMapPacker" + G);

        recipesByClass.put(HashSet.class,P + "HashSetPacker" + G);

        recipesByClass.put(Collections.EMPTY_SET.getClass(), P + "HashSetPacker" + G);
        recipesByClass.put(Collections.singleton(null).getClass(), P + "HashSetPacker" + G);
 
        recipesByClass.put(int[].class,P + "IntArrayPacker" + I);

        recipesByClass.put(LinkedList.class,P + "LinkedListPacker" + G);

        recipesByClass.put(long[].class,P + "LongArrayPacker" + I);

        recipesByClass.put(Object[].class,P + "ObjectArrayPacker" + G);
        recipesByClass.put(String[].class,P + "ObjectArrayPacker" + S);

        recipesByClass.put(Boolean.class,P + "PrimitiveWrapperPacker.BOOLEAN_PACKER");
        recipesByClass.put(Byte.class,P + "PrimitiveWrapperPacker.BYTE_PACKER");
        recipesByClass.put(Short.class,P + "PrimitiveWrapperPacker.SHORT_PACKER");
        recipesByClass.put(Character.class,P + "PrimitiveWrapperPacker.CHARACTER_PACKER");
        recipesByClass.put(Integer.class,P + "PrimitiveWrapperPacker.INTEGER_PACKER");
        recipesByClass.put(Float.class,P + "PrimitiveWrapperPacker.FLOAT_PACKER");
        recipesByClass.put(Long.class,P + "PrimitiveWrapperPacker.LONG_PACKER");
        recipesByClass.put(Double.class,P + "PrimitiveWrapperPacker.DOUBLE_PACKER");

        recipesByClass.put(short[].class,P + "ShortArrayPacker" + I);

        recipesByClass.put(String.class,P + "StringPacker" + I);

        // Keyed by the runtime classes of Day's zone objects; if both are the same class, the
        // second put replaces the first and only one slot is used.
        recipesByClass.put(Day.TZ_NEWYORK.getClass(), P + "TimeZonePacker" + I);
        recipesByClass.put(Day.TZ_UTC.getClass(), P + "TimeZonePacker" + I);
        
        recipesByClass.put(TreeMap.class,P + "TreeMapPacker" + G);
        recipesByClass.put(TreeSet.class,P + "TreeSetPacker" + G);

        // Sized after all the puts, so a key that was replaced does not leave an empty slot.
        _packers = new Packer[recipesByClass.size() + NUM_NON_CLASS_SLOTS];
        _recipes = new String[_packers.length];
        _packers[NULL_PACKER_SLOT] = NullPacker.INSTANCE;
        _packers[SERIALIZABLE_PACKER_SLOT] = SerializablePacker.INSTANCE;
        _packers[TYPE_ONLY_PACKER_SLOT] = TypeOnlyPacker.INSTANCE;
        _packers[DOM_RECREATABLE_PACKER_SLOT] = DOMRecreatablePacker.INSTANCE;

        _slotByClass = new HashMap<Class,Integer>(recipesByClass.size());
        int slot = NUM_NON_CLASS_SLOTS;
        // The TreeMap iterates in name order, so the same class always gets the same slot
        // regardless of hash codes.
        for (Map.Entry<Class,String> entry : recipesByClass.entrySet()) {
            Class c = entry.getKey();
            String recipe = entry.getValue();
            _recipes[slot] = recipe;
            _slotByClass.put(c,Integer.valueOf(slot));
            slot++;
        }
    }

    /**
     * The number of built-in types this instance understands.  Always greater
     * than or equal to 4.
     *
     * @return the number of built-in types
     */
    public int size() {return _packers.length;}

    /**
     * Returns the slot of the packer to use to write an instance of the given
     * class, or <tt>-1</tt> if this class has no packer for it.
     *
     * @param o an object to be packed
     * @return the built-in slot number, or <tt>-1</tt>
     */
    public int getSlotForInstance(Object o) {
        // o must not be null, because getClass on null throws NullPointerException; GenericPacker
        // handles null before calling this.
        Integer i = _slotByClass.get(o.getClass());
        return (i == null) ? -1 : i.intValue();
    }

    /**
     * Returns the packer in the given slot, creating it from its recipe on
     * first use.
     *
     * @param slot the built-in slot number
     * @return the packer for that slot
     */
    public Packer getPacker(int slot) {
        // A slot outside 0 to size()-1 throws ArrayIndexOutOfBoundsException here.
        Packer p = _packers[slot];
        if (p == null) {
            // Only class slots reach this, since slots 0 to 3 were filled in the constructor;
            // later calls return the cached packer.
            p = createPacker(_recipes[slot]);
            _packers[slot] = p;
        }
        return p;
    }

    // a recipe names a public static field holding the packer, as "class.field"
    private Packer createPacker(String recipe) {
        try {
            // Splits at the last dot; for example, "com.sydatro.nio.StringPacker.INSTANCE" gives
            // class "com.sydatro.nio.StringPacker" and field "INSTANCE".
            int colon = recipe.lastIndexOf('.');
            String fieldClassName = recipe.substring(0,colon);
            String fieldName = recipe.substring(colon+1);
            Class fieldClass = Class.forName(fieldClassName);
            Field field = fieldClass.getField(fieldName);
            // The target is null because the field is static; the cast fails if the field does not
            // hold a Packer.
            return (Packer)field.get(null);
        } catch (Exception e) {
            // Any reflective failure, such as a missing class, a missing field or the wrong type,
            // becomes unchecked, with the recipe in the message.
            throw new RuntimeException("unable to follow Packer recipe \""+recipe+"\"",e);
        }
    }
}
