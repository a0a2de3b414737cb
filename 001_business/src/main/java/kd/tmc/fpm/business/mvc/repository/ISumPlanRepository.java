/*
 * Declares storage for summary plan work: parameter configs linking child and parent systems,
 * inner cancel rules and records, summary plan records with their counts, and approved amount
 * records with their detail lines. Many lookups come in single and batch overloads keyed by
 * system, org, period or summary plan IDs. saveApprovedAmountRecord reports its outcome through an
 * FpmOperateResult rather than an ID.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface ISumPlanRepository {

    /**
     * A single child and parent system pair yields one config. The overloads below return lists
     * for a parent system, optionally narrowed by org IDs and the queryUpChange flag.
     */
    SumPlanParamConfig loadSumConfigBySystem(Long childSystemId, Long parentSystemId);

    List<SumPlanParamConfig> loadSumConfigBySystem(Long parentSystemId);

    List<SumPlanParamConfig> loadSumConfigBySystem(Long parentSystemId, Collection<Long> orgIds, boolean queryUpChange);

    List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> parentSystemId, Collection<Long> orgIds, boolean queryUpChange);

    List<InnerCancelRule> loadInCancelRule(InnerCancelRuleParam innerCancelRuleParam);

    List<InnerCancelRule> loadInCancelRuleBySystem(Long systemId);

    Long saveSumPlanRecord(SumPlanRecord sumPlanRecord);

    List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecords);

    SumPlanRecord loadSumPlanRecord(Long id);

    /**
     * The overloads split by argument type: a collection of org IDs with a period returns a list,
     * a single org ID with a period returns one record, and a List of summary plan IDs returns a
     * list.
     */
    List<SumPlanRecord> loadSumPlanRecord(Collection<Long> reportOrgIds, Long reportPeriodId);

    SumPlanRecord loadSumPlanRecord(Long reportOrgId, Long reportPeriodId);

    List<SumPlanRecord> loadSumPlanRecord(List<Long> sumPlanIds);

    List<InnerCancelRecord> loadInCRecordBySumId(Long sumId);

    /**
     * Returns a boolean for one record, while the batch save below returns nothing.
     */
    boolean saveInnerCancelRecord(InnerCancelRecord innerCancelRecord);

    void batchSaveInnerCancleRecord(List<InnerCancelRecord> innerCancelRecords);

    /**
     * Other overloads find the record by system and business keys with a queryUpChange flag, or
     * return detail lines by approved ID and plan stage.
     */
    ApprovedAmountRecord loadApprovedAmtBySumId(Long sumId);

    List<ApprovedAmountAmtDetailInfo> loadDownOrgApprovedAmt(List<Long> sumIds, List<Long> periodIds);

    int deleteInnerCancleRecordBySumPlanId(Long sumIds);

    ApprovedAmountRecord loadApprovedAmtBySumId(Long systemId, List<Long> businessKey, boolean queryUpChange);

    /**
     * planStage is a boxed Boolean and so can be passed as null, unlike the primitive flags
     * elsewhere in this interface.
     */
    List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumId(Long approvedId, Long businessKey, Boolean planStage);

    List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(Collection<Long> approvedIds, Boolean planStage);

    FpmOperateResult saveApprovedAmountRecord(ApprovedAmountRecord approvedAmountRecord);

    Long save(SumPlanRecord planRecord);

    /**
     * Takes a parent ID rather than a record ID, while countSumPlan returns a count object for the
     * same parent.
     */
    SumPlanRecord load(Long parentId);

    SumPlanRecordCount countSumPlan(Long parentId);
}
