/*
 * Resolves trace ids for a batch. It removes duplicate bills, gets each bill's current trace id
 * info from the trace service, and hands the same list and info object to each added strategy in
 * the order they were added. Strategies remove bills from that list and change the info, so a bill
 * dropped by one strategy is not seen by the ones after it. The changed info is returned.
 */
package kd.tmc.fpm.business.mvc.service.control.trace.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.trace.IBillTraceIdManager;
import kd.tmc.fpm.business.mvc.service.control.trace.IControlTraceStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * @Description 默认的控制链路id管理者，进行查询及策略处理
 */
public class DefaultBillTraceIdManager implements IBillTraceIdManager {

    protected static final Log logger = LogFactory.getLog(DefaultBillTraceIdManager.class);

    protected IControlTraceService controlTraceService = FpmServiceFactory.getBizService(IControlTraceService.class);

    protected List<IControlTraceStrategy> controlTraceStrategyList = new ArrayList<>(8);

    protected ControlContext controlContext;

    public DefaultBillTraceIdManager(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    /**
     * Ignores a strategy already in the list, judged by equals, and returns this so calls can be
     * chained.
     */
    public DefaultBillTraceIdManager addControlTraceStrategy(IControlTraceStrategy controlTraceStrategy) {
        if (controlTraceStrategyList.contains(controlTraceStrategy)) {
            return this;
        }
        this.controlTraceStrategyList.add(controlTraceStrategy);
        return this;
    }

    /**
     * 获取单据控制链路id，并依次执行各链路策略进行断链或生成新的控制链路id
     */
    @Override
    public ControlTraceIdInfo getControlTraceIdInfo(List<BillBizInfo> billBizInfoList) {
        // 这里是本批次的去重
        billBizInfoList = billBizInfoList.stream().distinct().collect(Collectors.toList());
        // 获取单据当前控制链路id信息
        ControlTraceIdInfo controlTraceIds = controlTraceService.getControlTraceIds(billBizInfoList);
        if (EmptyUtil.isEmpty(controlTraceStrategyList)) {
            return controlTraceIds;
        }
        // The list is not sorted, so getOrder has no effect here.
        for (IControlTraceStrategy controlTraceStrategy : controlTraceStrategyList) {
            // The deduplicated list is a new list, so removals here leave the caller's list
            // untouched.
            controlTraceStrategy.processControlTraceIds(billBizInfoList, controlTraceIds);
        }
        return controlTraceIds;
    }
}
