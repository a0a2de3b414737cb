/*
 * Synchronizes report plans to multidimensional data through the sync service, but only when the
 * global configuration switch startmutilsync is on. getSelector adds reportorg, reportperiod and
 * bodysys to the base fields; process checks the switch first and then hands every entity id to
 * syncReport in one call.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataServiceImpl;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

/**
 * @Description 填报计划主体表_同步多维数据
 */
public class ReportPlanSyncMddService extends AbstractTmcBizOppService {
    private ISyncShrekReportDataService shrekReportDataService = new SyncShrekReportDataServiceImpl();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("bodysys");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // The switch is checked before any id is collected, so when it is off the whole operation
        // fails with the localized message and nothing is synced.
        if (!FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            throw new KDBizException(ResManager.loadKDString("未开启多维同步参数，请先开启再进行同步.", "ReportPlanSyncMddService_0", "tmc-fpm-business"));
        }

        // Ids are neither deduplicated nor split into batches here, unlike the submit service.
        List<Long> reportIds = Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).collect(Collectors.toList());
        shrekReportDataService.syncReport(reportIds);
    }
}
