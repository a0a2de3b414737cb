/*
 * Filters a list of control execution parameters in place, keeping those that pass the
 * reporting-organization date check and removing the rest. When a parameter fails, its unique id
 * is remembered. Any later parameter whose merge key equals a remembered id is then dropped
 * without being checked, so related parameters leave together.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IReportOrgCheckService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 编报主体启用日期校验，并清理不符合条件的对象
 */
public class ReportOrgEnableDatePostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ReportOrgEnableDatePostProcessor.class);

    /**
     * The check service is fetched from the service factory once, when the processor is created.
     */
    private IReportOrgCheckService reportOrgCheckService = FpmServiceFactory.getBizService(IReportOrgCheckService.class);

    /**
     * 校验编报主体启用日期，移除校验不通过的对象
     *
     * @param controlContext
     * @param controlExecuteParamList
     */
    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        logger.info("编报主体启用日期校验start：校验前大小{}", controlExecuteParamList.size());
        // Removal goes through the iterator, so the list passed in must support Iterator.remove.
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        // 被移除的合并键
        Set<String> removedMergeKeys = new HashSet<>(16);
        while (iterator.hasNext()) {
            ControlExecuteParam next = iterator.next();

            String mergeKey = next.getMergeKey();
            // Only parameters after the failing one in list order are caught here. For example, if
            // A fails with unique id "a1", a later B with merge key "a1" is removed, while one
            // placed before A was already checked on its own.
            if (removedMergeKeys.contains(mergeKey)) {
                // 该合并键已经被移除了，直接移除相关对象
                iterator.remove();
                continue;
            }
            if (reportOrgCheckService.check(controlContext, next)) {
                continue;
            }
            iterator.remove();
            removedMergeKeys.add(next.getUniqueId());
        }
        logger.info("编报主体启用日期校验end：校验后大小{}", controlExecuteParamList.size());
    }

    /**
     * 返回顺序
     *
     * @return
     */
    @Override
    public int getOrder() {
        return 0;
    }
}
