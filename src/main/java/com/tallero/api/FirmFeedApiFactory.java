/*
 * Creates firm feed APIs bound to a stream and an execution handler.
 */
package com.tallero.api;

public interface FirmFeedApiFactory extends FeedApiFactory
{
    FirmFeedApi createFirmFeedApi(String streamSymbol, int streamKey, ExecutionHandler executionHandler);
}
