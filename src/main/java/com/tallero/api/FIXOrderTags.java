package com.tallero.api;

/** Provides FIX constants representing tags used in order messages. */
public interface FIXOrderTags
{
    /** Standard ClOrdID tag */
    String ClOrdID = "11";
    
    /** Standard Currency tag */
    String Currency_2 = "15";
    
    /** Standard ExecInst tag */
    String ExecInst = "18";
    
    /** Standard SenderCompID tag */
    String SenderCompID = "49";
    
    /** Standard SenderSubID tag */
    String SenderSubID = "50";
    
    /** Standard Text tag */
    String Text = "58";
    
    /** Standard TimeInForce tag */
    String TimeInForce = "59";
    
    /** Standard StopPx tag */
    String StopPx = "99";
    
    /** Standard MinQty tag */
    String MinQty = "110";
    
    /** Standard MaxFloor tag */
    String MaxFloor = "111";
    
    /** Standard ExpireTime tag */
    String ExpireTime = "126";
    
    /** Standard PegOffsetValue tag */
    String PegOffsetValue = "211";
    
    /** Standard ExpireDate tag */
    String ExpireDate = "432";
    
    /** Standard PegOffsetType tag */
    String PegOffsetType = "836";
    
    /** Standard PegRoundDirection tag */
    String PegRoundDirection = "838";
    
    /** Standard PegScope tag */
    String PegScope = "840";
    
    /** Standard ManualOrderIndicator tag */
    String ManualOrderIndicator = "1028";
    
    /** MatchIncrement */
    String MatchIncrement = "1089";
    
    /** MaxPriceLevels */
    String MaxPriceLevels = "1090";
    
    /** Standard PegPriceType tag */
    String PegPriceType = "1094";
    
    /** Standard trigger price type tag */
    String TriggerPriceType = "1107";
    
    /** Standard DisplayQty tag */
    String DisplayQty = "1138";
    
    /** AllocationStrategy */
    String AllocationStrategy = "7727";
    
    /** TargetNodes */
    String TargetNodes = "7728";
    
    /** RoutingGroupMask */
    String RoutingGroupMask = "7729";
    
    /** AutoTPClOrdID */
    String AutoTPClOrdID = "7730";
    
    /** AutoTPPrice */
    String AutoTPPrice = "7731";
    
    /** AutoTPOffsetValue */
    String AutoTPOffsetValue = "7732";
    
    /** AutoTPOffsetType */
    String AutoTPOffsetType = "7733";
    
    /** AutoSLClOrdID */
    String AutoSLClOrdID = "7740";
    
    /** AutoSLPrice */
    String AutoSLPrice = "7741";
    
    /** AutoSLOffsetValue */
    String AutoSLOffsetValue = "7742";
    
    /** AutoSLOffsetType */
    String AutoSLOffsetType = "7743";
    
    /** OcoClOrdID */
    String OcoClOrdID = "7750";
    
    /** OcoStopPx */
    String OcoStopPx = "7751";
    
    /** OcoStopLimitPx */
    String OcoStopLimitPx = "7752";
    
    /** OcoStopTriggerPriceType */
    String OcoStopTriggerPriceType = "7753";
    
    /** PegOffsetNegatedIfSelling */
    String PegOffsetNegatedIfSelling = "7761";
    
    /** AvgPxLimit */
    String AvgPxLimit = "7762";
    
    /** AveragingInst */
    String AveragingInst = "7763"; 

    /** Throttle details */
    String ThrottleSeparation = "7771";
    /**
     * Like every constant here, the tag is a String, so it can be compared directly with field map
     * keys and with canonicalTag results. The throttle tags, like the others from 7727 up, fall in
     * the FIX user-defined range. "15" also appears as Currency_2 in FIXMarketDataTags.
     */
    String ThrottleGroup = "7772";
    
}
