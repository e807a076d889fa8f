/*
 * Builds report snapshots on demand for two report IDs by querying one trade day's deal events
 * through a session. downloadReport fills in a trade filter and picks an anonymous
 * BlockingReportUpdate whose call() builds the matching model. It then blocks until that callable
 * finishes or the timeout expires. The inner class's setup creates the trade model and valuation
 * that call() reads, so setup must run before call.
 */
package com.tallero.api.reports;

import com.tallero.api.ApiUsageException;
import com.tallero.util.FedG5Valuation;
import com.tallero.util.TradeModel;
import com.tallero.util.TradeQueryModel;
import com.tallero.util.event.AggregationEvent;
import com.tallero.util.event.EndpointDealEvent;
import com.tallero.util.event.ExternalSpotFwdEvent;
import com.tallero.util.event.PassthroughDealEvent;
import com.sydatro.client.BlockingSessionCallable;
import com.sydatro.client.Session;
import com.sydatro.gui.Disposable;
import com.sydatro.gui.Perishable;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.Day;

public
class ReportTracker implements Disposable
{
    public
    ReportTracker(Session session) { _session = session; }

    @Override
    public void
    dispose() { }

    private final LoggingContext log
        = LoggingContext.Factory.create(getClass());

    public Report
    downloadReport(String reportId, Day tradeDay, int downloadReportTimeout)
        throws ApiUsageException
    {

        if (log.isDebugEnabled()) {

            log.debugCall("downloadReport", reportId, tradeDay);
        }

        // Any other ID, including null, fails with an unchecked exception before any query is
        // built.
        if (! "TR1000".equals(reportId) && ! "TR2000".equals(reportId)) {

            throw new UnsupportedOperationException(
                "Report "+reportId+" not available via TalleroApi");
        }

        // trades of the given day, restricted to the deal event types
        TradeQueryModel tradeFilter = new TradeQueryModel();

        // Equal min and max bound the query to exactly one trade day.
        tradeFilter.setMinTradeDay(tradeDay);
        tradeFilter.setMaxTradeDay(tradeDay);

        // Only the four event types switched on below are returned; unmapped types are excluded.
        tradeFilter.setIncludingUnmappedTypes(false);

        tradeFilter.setIncluding(EndpointDealEvent.class, true);
        tradeFilter.setIncluding(PassthroughDealEvent.class, true);
        tradeFilter.setIncluding(AggregationEvent.class, true);
        tradeFilter.setIncluding(ExternalSpotFwdEvent.class, true);

        BlockingSessionCallable<Report> downloadReport = null;

        // The two branches differ only in which model class they fill from the same trade model
        // and valuation.
        if ("TR1000".equals(reportId)) {

            downloadReport = new BlockingReportUpdate(
                _session, tradeFilter, downloadReportTimeout)
                {
                    @Override public Report
                    call()
                    {

                        TR1000Model result = new TR1000Model();

                        result.update(_tradeModel, _g5);

                        return result;
                    }
                };
        }
        else {

            downloadReport = new BlockingReportUpdate(
                _session, tradeFilter, downloadReportTimeout)
                {
                    @Override public Report
                    call()
                    {

                        TR2000Model result = new TR2000Model();

                        result.update(_tradeModel, _g5);

                        return result;
                    }
                };
        }

        // The same timeout value is also passed to the callable's constructor, where it is used
        // only in the timeout log message.
        return downloadReport.blockingCall(downloadReportTimeout);
    }

    public void
    addReportListener(String reportId, ReportListener reportListener)
    {
        // listeners are not supported; no-op
    }

    public void
    removeReportListener(String reportId, ReportListener reportListener)
    {
        // listeners are not supported; no-op
    }

    private final Session _session;

    private
    abstract
    class BlockingReportUpdate extends BlockingSessionCallable<Report>
    {
        BlockingReportUpdate(
            Session session, TradeQueryModel filter, int downloadReportTimeout)
        {

            super(session);

            _filter = filter;
            _downloadReportTimeout = downloadReportTimeout;
        }

        /**
         * Creates the state that call() reads and hands both objects to the perishables group
         * supplied by the base class.
         */
        @Override protected void
        setup(Session session, Perishable.Group perishables)
        {

            _tradeModel = TradeModel.newInstance(session, _filter);

            _g5 = FedG5Valuation.getInstance(session);

            perishables.addAll(_tradeModel, _g5);
        }

        /**
         * Logs the configured limit and yields null as the report result for a timed-out download.
         */
        @Override protected Report
        timeout()
        {

            log.error("downloadReport: tallero.downloadReport.timeout="
                +_downloadReportTimeout+" was reached");

            return null;
        }

        private final TradeQueryModel _filter;
        private final int _downloadReportTimeout;

        protected TradeModel _tradeModel;
        protected FedG5Valuation _g5;
    }

}
