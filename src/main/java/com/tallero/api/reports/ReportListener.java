/*
 * Callback that receives the API and a copied report change event.
 */
package com.tallero.api.reports;

import com.tallero.api.TalleroApi;

public
interface ReportListener
{
    public void
    reportChanged(TalleroApi api, ReportEvent event);

}
