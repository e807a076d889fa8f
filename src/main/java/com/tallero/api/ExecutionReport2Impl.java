package com.tallero.api;

import com.tallero.util.event.PassthroughEvent;

/** Extension of the original ExecutionReport implementation */
class ExecutionReport2Impl extends ExecutionReportImpl implements ExecutionReport2
{
    ExecutionReport2Impl(PassthroughEvent event)
    {
        // Adds no fields of its own; the superclass constructor handles the event.
        super(event);
    }

}
