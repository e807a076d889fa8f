/*
 * Checked exception that carries a message together with two currencies supplied by the thrower,
 * which callers read back through getCcy1 and getCcy2.
 */
package com.tallero.limit;

import com.sydatro.util.Currency;

public class ValuationMissingException extends Exception
{
    private final Currency _ccy1, _ccy2;

    public ValuationMissingException(String message, Currency ccy1, Currency ccy2)
    {
        super(message);
        _ccy1 = ccy1;
        _ccy2 = ccy2;
    }

    public Currency getCcy1()
    {
        return _ccy1;
    }

    public Currency getCcy2()
    {
        return _ccy2;
    }
}
