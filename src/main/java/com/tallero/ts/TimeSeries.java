/*
 * Declares a time-series business object as get/set pairs: a TimeSeriesPK key, three long time
 * fields, a symbol, a series name, a raw data string, a long age bracket and a NodePKSet of
 * allowed viewing nodes, plus a clone typed to return a TimeSeries. The four string constants are
 * the series names that getSeriesName's documentation points to.
 */
package com.tallero.ts;

import com.tallero.node.NodePKSet;
import com.sydatro.cbo.BusinessObject;

public interface TimeSeries extends BusinessObject
{
    /************************************************************************/

    public static final String I6s = "I6s";
    public static final String Bar1m = "Bar1m";
    public static final String Bar1d = "Bar1d";
    public static final String FedG5 = "FedG5";

    /************************************************************************/

    public TimeSeries clone();

    /************************************************************************/

    public TimeSeriesPK getPK();

    public void setPK( TimeSeriesPK anAutoIncrementedKey );

    /************************************************************************/

    public long getTime0();

    public void setTime0( long aMillisUTC );

    public long getTime1();

    public void setTime1( long aMillisUTC );

    public long getTime2();

    public void setTime2( long aMillisUTC );

    /************************************************************************/

    public String getSymbol();

    public void setSymbol( String aSymbol );

    /**
     * @see #I6s
     * @see #Bar1m
     * @see #Bar1d
     * @see #FedG5
     */
    public String getSeriesName();

    /**
     * Nothing in the signature limits the name to the four constants; any String can be passed.
     */
    public void setSeriesName( String aSeriesName );

    /************************************************************************/

    public String getRawData();

    public void setRawData( String raw );

    /************************************************************************/

    public long getAgeBracket();

    public void setAgeBracket( long aDeltaDT );

    /************************************************************************/

    public NodePKSet getAllowedViewingNodes();

    /**
     * Takes a whole NodePKSet; whether it is copied or kept is left to the implementing class.
     */
    public void setAllowedViewingNodes( NodePKSet someHttpNodes );

}
