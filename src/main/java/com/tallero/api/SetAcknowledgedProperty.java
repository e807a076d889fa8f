/*
 * Records when an execution report was received, then sends two deal-property commands on the
 * session thread: first the receive time, then the acknowledge time. If run is called on another
 * thread, the task re-queues itself to that thread.
 */
package com.tallero.api;

import com.tallero.deal.DealPK;
import com.tallero.deal.DealProperty;
import com.tallero.deal.cmds.SetDealPropertyCmd;
import com.sydatro.client.CommandTask;
import com.sydatro.client.Session;

class SetAcknowledgedProperty implements Runnable {
	private final Session _session;
	private final DealPK  _deal;
	private final boolean _aggressor;
	private final boolean _nonAggressor;
	private final long _clientReceivedTime;

	SetAcknowledgedProperty(
			Session session, DealPK deal, boolean aggressor, boolean nonAggressor)
	{
		// Taken at construction, not in run, so the receive time does not include any delay before
		// run is called.
		_clientReceivedTime = System.currentTimeMillis();

		_session = session;
		_deal = deal;
		_aggressor = aggressor;
		_nonAggressor = nonAggressor;
	}

	public void run() {
		// Off the session thread, the same object is handed to invokeLater and run returns; the
		// commands are sent when it runs again on that thread.
		if (!_session.getThreadModel().isInThreadModel()) {
			_session.invokeLater(this);
			return;
		}

		SetDealPropertyCmd cmd = new SetDealPropertyCmd(
				_deal,
				DealProperty.EXECUTION_REPORT_RECEIVED_TIME.name(),
				null,
				String.valueOf(_clientReceivedTime),
				false,
				_aggressor,
				_nonAggressor,
				null);
		// The received time goes first, so its command is submitted before the acknowledged time
		// is stamped.
		_session.execute(new CommandTask(cmd), Integer.MAX_VALUE);

		cmd = new SetDealPropertyCmd(
				_deal,
				DealProperty.EXECUTION_REPORT_ACKNOWLEDGED_TIME.name(),
				null,
				String.valueOf(System.currentTimeMillis()),
				false,
				_aggressor,
				_nonAggressor,
				null);
		_session.execute(new CommandTask(cmd), Integer.MAX_VALUE);
	}
}
