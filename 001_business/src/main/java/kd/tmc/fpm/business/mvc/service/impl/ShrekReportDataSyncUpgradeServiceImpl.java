/*
 * Starts a copy of all report plan data into the Shrek multidimensional store when the
 * startmutilsync switch is on. The work is handed to ThreadPools.executeOnce under this class
 * name.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.olap.service.shrek.ShrekDataHandleService;
import kd.tmc.fpm.olap.service.shrek.impl.ShrekDataHandleServiceImpl;

/**
 * 同步多维数据到多维数据库
 */
public class ShrekReportDataSyncUpgradeServiceImpl implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(ShrekReportDataSyncUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[ShrekReportDataSyncUpgradeServiceImpl] >>>> 报表数据同步多维数据库开始... ");

        if (!FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
            logger.info("未启动多维同步功能，停止同步.");
            return;
        }

        //报表数据同步多维数据库
        ThreadPools.executeOnce("ShrekReportDataSyncUpgradeServiceImpl", () -> {
            ShrekDataHandleService dataHandleService = new ShrekDataHandleServiceImpl();
            dataHandleService.handleAllReportPlanToOlap(null);
        });

        logger.info("[ShrekReportDataSyncUpgradeServiceImpl] >>>> 报表数据同步多维数据库开始... ");
    }
}
