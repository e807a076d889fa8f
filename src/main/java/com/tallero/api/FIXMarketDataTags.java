package com.tallero.api;

/** Provides FIX constants representing tags used in market data messages. */
public interface FIXMarketDataTags
{
    /** Standard Currency tag */
    String Currency_2 = "15";
    
    /** Standard MarketDepth tag */
    String MarketDepth = "264";
    
    /** Standard AggregatedBook tag */
    String AggregatedBook = "266";
    
    /** Standard MDEntrySize tag */
    String MDEntrySize = "271";
    
    /** Standard Scope tag */
    String Scope = "546";
    
    /** tag */
    String TestWaveformCycleTime = "7801"; 

    /** tag */
    String TestWaveformSampleTime = "7802"; 

    /** tag */
    String TestWaveformBase = "7803"; 

    /** tag */
    String TestWaveformSpread = "7804"; 

    /** tag */
    String TestWaveformSines = "7805"; 

    /** tag */
    String TestWaveformCosines = "7806"; 

    /** tag */
    String TestWaveformCrossSpreadInflate = "7807"; 

    /** tag */
    String TestWaveformTickSize = "7808"; 


    /** tag, the tenor of an outright */  
    String OutrightTenor = "7820";
    
    /** tag, a list of swap tenors */
    String SwapTenorList = "7821";
    
    /** tag, near date of a swap */
    String SwapNearDate = "7822";
    
    /** tag, far date of a swap */
    String SwapFarDate = "7823";
}
