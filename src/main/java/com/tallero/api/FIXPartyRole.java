/*
 * Enumerates FIX party roles, each holding its numeric role ID and that ID as a decimal string;
 * ExecutionReport.getParties keys its map by these constants.
 */
package com.tallero.api;

/**
 * FIX party roles, each with its numeric role ID.
 */
public enum FIXPartyRole
{
    EnteringFirm(7),
    OrderOriginationTrader(11),
    OrderOriginationFirm(13),
    ContraFirm(17),
    EnteringTrader(36),
    ContraTrader(37),
    RoutingGroup(701),
    RoutingGroupName(702),
    EnteringFirmCustomData(703),
    EnteringTraderCustomData(704),
    ContraFirmCustomData(705),
    ContraTraderCustomData(706),
    EncodedTraderID(707);

    private final int _num;
    private final String _numStr;


    FIXPartyRole(int num)
    {
        this._num = num;
        // The string form is built once here, so getNumStr formats nothing per call; for example,
        // RoutingGroup gives "701".
        this._numStr = String.valueOf(num);
    }   
    
    /** Returns number */
    public int getNum()
    {
        return _num;
    }


    /** Returns num as String */
    public String getNumStr()
    {
        return _numStr;
    }

}
