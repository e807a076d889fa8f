/*
 * Each call looks up DecimalFormatSymbols for the current default locale, so a later
 * Locale.setDefault shows up in the next result.
 */
package com.sydatro.util;

import java.text.DecimalFormatSymbols;

/**
 * Number symbols of the default locale.
 */
public class LocaleUtil {

    private LocaleUtil() {}

    public static char getDecimalSeparator() {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    public static char getMinusSign() {
        return DecimalFormatSymbols.getInstance().getMinusSign();
    }

    /**
     * DecimalFormatSymbols has no plus sign, so this is always '+'.
     */
    public static char getPlusSign() {
        return '+';
    }

}
