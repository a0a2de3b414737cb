/*
 * Creates RelateReportDataManager instances over a list of source report data, with or without a
 * ControlContext. getUpdateRelateReportDataManager extends an existing manager: it reuses it when
 * it already covers the requested report data ids, and otherwise builds a new one over the merged
 * sources deduplicated by id, carrying over the old manager's context when it can read it.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * description:关联报表管理工厂
 */
public class RelateReportDataManagerFactory {

    public static IRelateReportDataManager getRelateReportDataManager(List<ReportData> sourceReportDataList) {
        // Passes a null context, so the manager is built without any ControlContext.
        return getRelateReportDataManager(sourceReportDataList, null);
    }

    public static IRelateReportDataManager getRelateReportDataManager(List<ReportData> sourceReportDataList, ControlContext controlContext) {
        return new RelateReportDataManager(sourceReportDataList, controlContext);
    }

    public static IRelateReportDataManager getRelateReportDataManagerInstance(List<ReportData> sourceReportDataList, FundPlanSystem system) {
        // A new ControlContext is created and the given plan system is added to it.
        ControlContext controlContext = new ControlContext();
        controlContext.addSystem(system);
        return getRelateReportDataManager(sourceReportDataList, controlContext);
    }



    /**
     * 获取包含给定源报表数据的关联报表管理器，已包含时直接返回原管理器
     */
    public static IRelateReportDataManager getUpdateRelateReportDataManager(List<ReportData> sourceReportDataList, IRelateReportDataManager relateReportDataManager) {
        // With no existing manager this is the same as building with a null context.
        if (relateReportDataManager == null) {
            return getRelateReportDataManager(sourceReportDataList);
        }

        Set<Long> sourceReportDataIds = sourceReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        Set<Long> originalSourceReportDataIds = relateReportDataManager.getSourceReportDataIds();
        //存在包含，不需要重新计算
        if (originalSourceReportDataIds.containsAll(sourceReportDataIds)) {
            return relateReportDataManager;
        }
        List<ReportData> newSourceReportData = new ArrayList<>(sourceReportDataList);
        newSourceReportData.addAll(relateReportDataManager.getSourceReportData());
        ControlContext controlContext = null;
        // The context can only be read from the concrete RelateReportDataManager; any other
        // implementation yields a new manager with a null context.
        if (relateReportDataManager instanceof RelateReportDataManager) {
            controlContext = ((RelateReportDataManager)relateReportDataManager).getControlContext();
        }
        return getRelateReportDataManager(CommonUtils.getDistinctList(newSourceReportData, ReportData::getId), controlContext);
    }
}
