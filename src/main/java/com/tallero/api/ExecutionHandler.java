package com.tallero.api;

/** Interface for objects that wish to handle execution reports. */
public interface ExecutionHandler
{
    /**
     * Called when an execution occurs.
     *
     * @param api           Feed API that handled the execution
     * @param execution     Execution report
     * @param participation If true, we participated in this execution
     */
    public void onExecution(FeedApi api, ExecutionReport execution, boolean participation);
}
