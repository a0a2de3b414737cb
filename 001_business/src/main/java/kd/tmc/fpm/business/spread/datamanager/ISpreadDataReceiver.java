/*
 * Receives a fund plan system's report data from a CellDataSource;
 * IReportDataManagerV2.reverseDataToReportDataReceiver takes one as its target.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public interface ISpreadDataReceiver {

    void receiveReportData(FundPlanSystem system, CellDataSource cellDataSource);

}
