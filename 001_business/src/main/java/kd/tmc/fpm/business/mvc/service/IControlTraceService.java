package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * 预算跟踪业务接口
 */
public interface IControlTraceService {
    /**
     * 获取业务单据对应的占用/刷卡/预占用信息
     */
    List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long billId);

    /**
     * 获取业务单据对应的占用/刷卡/预占用信息
     *
     * @param billBizInfo 单据类型
     * @param billId      单据id
     * @param trackFilter 控制过滤器
     */
    List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long billId, Predicate<PlanExecuteRecord> trackFilter);

    /**
     * 获取最新的单据信息
     */
    ControlTraceInfo getLastBillControlTraceInfo(BillBizInfo billBizInfo);

    /**
     * 获取具体的预算跟踪执行记录详情
     */
    ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long billId);

    /**
     * 获取具体的预算跟踪执行记录详情
     * @param trackFilter 控制过滤器
     */
    ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Long billId, Predicate<PlanExecuteRecord> trackFilter);

    /**
     * 获取单据对应的跟踪记录id信息
     */
    ControlTraceIdInfo getControlTraceIds(List<BillBizInfo> billBizInfos);

}
