/*
 * Declares read and write access to plan-control data: bill match rules, plan execute records,
 * control strategies, control times and the control trace IDs tied to records. Lookups come in
 * single-ID, List and Collection overloads, and several narrow the result by bill number,
 * operation type or a set of system IDs. Strategy and time queries take a controlSwitch flag
 * together with the system IDs.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

public interface IControlRepository {

    /**
     * Takes a primitive long, so auto-unboxing a null Long system ID here throws a
     * NullPointerException. The List overload is the batch form.
     */
    BillMatchRule loadBillMatchRule(long systemId);
    List<BillMatchRule> loadControlMatchRule(String billNumber);
    /**
     * Matches on both a bill number and a plan system ID and returns one rule, whereas
     * loadControlMatchRule returns a list for a bill number alone.
     */
    BillMatchRule loadPlanMatchRule(String billNumber, Long planSystemId);
    List<BillMatchRule> loadBillMatchRule(List<Long> billMatchRuleIds);
    /**
     * 装载计划执行详情
     */
    PlanExecuteRecord loadPlanExecuteRecord(Long planExecuteRecordIds);

    List<PlanExecuteRecord> loadPlanExecuteRecords(Collection<Long> recordIds);

    /**
     * Returns a Set, so a trace ID shared by several records appears only once in the result.
     */
    Set<Long> loadControlTraceIdsByRecordIds(List<Long> recordIds);

    List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> planExecuteRecordIds, String billNumber);
    /**
     * Adds an operation-type string filter to the bill-number overload above it.
     */
    List<PlanExecuteRecord> loadPlanExecuteRecord(List<Long> planExecuteRecordIds, String billNumber, String OpType);
    /**
     * Filters by one bill number and a set of system IDs. The next overload widens the bill filter
     * to a collection of bill numbers and accepts any Collection of record numbers.
     */
    List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(List<Long> planExecuteRecordNumbers,
                                                          String billNumber, Set<Long> systemIds);
    List<PlanExecuteRecord> loadPlanExecuteRecordBySystem(Collection<Long> planExecuteRecordNumbers,
                                                          Collection<String> billNumbers,
                                                          Set<Long> systemIds);

    /**
     * 通过计划执行单据查询原始单据的controlTraceId
     */
    Long loadControlTraceIdByBillInfo(Collection<Long> billIds, Collection<String> bizBillNumbers);

    /**
     * 删除计划执行详情
     * @param planExecuteRecordIds 删除计划执行详情ID
     */
    int[] deletePlanExecuteRecord(List<Long> planExecuteRecordIds);

    /**
     * 写日志
     */
    List<Long> savePlanExecuteRecord(List<PlanExecuteRecord> records);

    /**
     * 时间段规则
     */
    List<Long> writeControlExecTimeService(List<ControlExecTimeRule> ControlExecTimeRules);

    /**
     * 查询管控策略
     * @param controlSwitch 管控开关
     */
    List<ControlStrategy> loadStrategy(Long systemId, boolean controlSwitch);

    /**
     * Batch form of loadStrategy, taking a set of system IDs with the same controlSwitch flag.
     */
    List<ControlStrategy> loadStrategy(Set<Long> systemIds, boolean controlSwitch);

    /**
     * Narrows to one strategy for a single system, member and scheme combination instead of a
     * list.
     */
    ControlStrategy loadStrategy(Long systemId, Long memberId, Long schemeId, boolean controlSwitch);

    List<ControlTime> loadControlTime(Long systemId, boolean controlSwitch);

    /**
     * Collection overload of loadControlTime, taking many system IDs at once.
     */
    List<ControlTime> loadControlTimes(Collection<Long> systemIds, boolean controlSwitch);

    /**
     * 查询关联的原始单ID，通过计划执行详情
     */
    List<PlanExecuteRecord> loadRelatePlanExecuteRecord(List<Long> planExecuteRecordIds);

    /**
     * Keyed by source bill IDs, not record IDs, yet it shares its name with the Collection<Long>
     * overload that takes record IDs. Java overload resolution sends any List<Long> argument to
     * this method and a Set to the Collection one, so check which ID kind a call passes.
     */
    List<PlanExecuteRecord> loadPlanExecuteRecords(List<Long> sourceBillIds);
}
