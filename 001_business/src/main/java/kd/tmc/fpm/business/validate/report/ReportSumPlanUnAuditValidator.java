/*
 * Decides for each summary-plan bill in a batch whether it may be un-audited, and records failures
 * as fatal errors on the bill rather than throwing. It derives the balance-type subject members
 * from the first bill's plan system and asks the distributed-transaction checker once for all bill
 * ids. For each bill it loads the sum-plan record and its reports, skips bills with none, and
 * flags a transaction lock. It then rejects the bill at the first failure among: nonzero actual or
 * locked amounts on non-balance subjects, subordinate org reports under plan change this period,
 * non-staged parent summary records, and approved quotas under those parents.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ReportSumPlanUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * The repositories and the service are created per validator instance and are all used inside
     * validate for each bill.
     */
    private ISumPlanRepository repository = new SumPlanRepository();
    private IReportRepository reportRepository = new ReportRepository();

    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * validate reads bodysys, id, reporttype and reportperiod through these names, so they must
     * stay in the selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("id");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("reporttype");
        selector.add("originalreportids");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Without this guard the next line would index past the end of an empty array.
        if (extendedDataEntities.length == 0) return;
        // The plan system, its subject dimension and the balance-subject set are built once from
        // the first bill and reused for every bill in the batch.
        Long systemId = (Long) extendedDataEntities[0].getDataEntity().getDynamicObject("bodysys").getPkValue();
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(systemId);
        Dimension subject = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Collects ids of subject members whose flow type is BALANCE; members with a null flow
        // type are left out.
        Set<Long> periodBeginningSet = subject.getAllDimMemberList().stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getFlowType()) && accountMember.getFlowType() == FlowType.BALANCE)
                .map(DimMember::getId).collect(Collectors.toSet());

        // The transaction-lock lookup is made once for the whole batch before the loop.
        Set<String> positiveTxLockedBillIdSet = this.loadPositiveTxLockedBillIdSet(extendedDataEntities);
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject sumPlanDO = data.getDataEntity();

            Long reportType = (Long) sumPlanDO.getDynamicObject("reporttype").getPkValue();
            Long reportPeriodId = (Long) sumPlanDO.getDynamicObject("reportperiod").getPkValue();
            Long id = sumPlanDO.getLong("id");

            SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(systemId, reportType);
            SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(id);
            // The return value is ignored; the next line reads the report list from the record
            // after this call, so the two must stay in this order.
            this.sumPlanBizService.getSumPlanReports(null, sumPlanRecord, null);
            List<Report> currReportList = sumPlanRecord.getSumPlanReportList().stream().map(item -> ((Report) item)).collect(Collectors.toList());
            //如果已经反审核了，不做处理
            if (CollectionUtils.isEmpty(currReportList)) continue;

            // 校验当前汇总单据是否被分布式事务锁定
            if (positiveTxLockedBillIdSet.contains(String.valueOf(id))) {
                // No continue follows, so a locked bill still runs the later checks and can
                // collect more than one error.
                String errorMessage = String.format(ResManager.loadKDString("操作失败，汇总处理单【%1$s】还在分布式事务中，不能操作。",
                        "ReportSumPlanUnAuditValidator_4", "tmc-fpm-business"),
                        sumPlanRecord.getNumber());
                this.addFatalErrorMessage(data, errorMessage);
            }

            // Only the first report and its first company member are used for the amount and org
            // checks below.
            OrgMember reportOrg = currReportList.get(0).getCompanyMemberList().get(0);
            // Each kept row adds |actAmt| + |lockAmt| truncated by longValue. For example, act -50
            // and lock 20 give 70, while 0.4 and 0.3 give 0. Balance-subject rows are skipped
            // through isBeginningSubject.
            long sum = currReportList.get(0).getReportDataList().stream()
                    .filter(rd -> isBeginningSubject(rd, periodBeginningSet))
                    .mapToLong(reportData -> (reportData.getActAmt().abs().add(reportData.getLockAmt().abs())).longValue())
                    .sum();
            if (sum != 0) {
                String errorMessage = ResManager.loadKDString("操作失败，当前报表已有实际数/预占数记录，不允许操作反审核，请确认。",
                        "ReportSumPlanUnAuditValidator_0", "tmc-fpm-business");
                this.addFatalErrorMessage(data, errorMessage);
                continue;
            }

            // Config entries are keyed by org member id; a duplicate id keeps the first entry.
            Map<Long, SumPlanParamConfigInfo> configMap = sumPlanParamConfig.getConfigInfoList().stream()
                    .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, v -> v, (k1, k2) -> k1));
            // Takes every entry returned by getAllChildren of the report org's config entry, then
            // drops summary-audit nodes, leaving the subordinate reporting orgs.
            List<SumPlanParamConfigInfo> subPlanOrgList = configMap.get(reportOrg.getId()).getAllChildren().stream()
                    //不包含汇总审核节点
                    .filter(item -> !item.isSumAuditNode()).collect(Collectors.toList());
            List<Long> idList = subPlanOrgList.stream().map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
            // Counts report-plan bills of those subordinate orgs in the same period whose change
            // status is CHANGING or CHANGED; the nested QFilter keeps the or inside the
            // changestatus condition.
            QFilter qFilter = new QFilter("reportperiod", "=", reportPeriodId)
                    .and("reportorg", "in", idList)
                    .and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())
                    .and(new QFilter("changestatus", "=", ReportPlanChangeStatusEnum.CHANGING.getValue())
                            .or("changestatus", "=", ReportPlanChangeStatusEnum.CHANGED.getValue()));
            int count = TmcDataServiceHelper.count("fpm_report", new QFilter[]{qFilter});
            if (count > 0) {
                String errorMessage = ResManager.loadKDString("操作失败，下级编报主体本期已产生计划调整记录，不允许操作反审核，请确认。",
                        "ReportSumPlanUnAuditValidator_1", "tmc-fpm-business");
                this.addFatalErrorMessage(data, errorMessage);
                continue;
            }

            //如果有汇总单关联了当前单据，且当前单据汇总单据状态 非暂存 也不允许反审核
            //反审核的这张汇总单 上级是否有下级单据参与核定，有就提示。
            List<DimMember> allParentMember = reportOrg.getAllParentMember();

            List<OrgMember> sumOrgMemberList = new ArrayList<>();

            if (CollectionUtils.isNotEmpty(allParentMember)) {
                List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
                // Unlike configMap above, this toMap has no merge function, so two config entries
                // with the same org member id throw IllegalStateException.
                Map<Long, Boolean> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));

                for (DimMember currParentMember : allParentMember) {
                    // A parent org with no config entry is skipped. Only parents marked as
                    // summary-audit nodes that already have a summary report this period are kept.
                    if (!Boolean.TRUE.equals(configInfoMap.get(currParentMember.getId()))) continue;
                    OrgMember sumOrgMember = (OrgMember) currParentMember;
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(reportPeriodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    // The query combines org, period and the SUMPLAN plan type set on the DTO
                    // above.
                    List<Report> reportList = this.reportRepository.loadReport(reportQDTO);
                    if (CollectionUtils.isNotEmpty(reportList)) {
                        sumOrgMemberList.add(sumOrgMember);
                    }
                }
            }
            // With no qualifying parent there is nothing above this bill to conflict with, so it
            // passes.
            if (CollectionUtils.isEmpty(sumOrgMemberList)) continue;
            List<Long> orgIdList = sumOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList());

            // Loads the sum-plan records of those parent orgs for the same period; both remaining
            // checks use this list.
            List<SumPlanRecord> parentRecords = repository.loadSumPlanRecord(orgIdList, reportPeriodId);

            //校验当前汇总单上级单据是否存在非暂存的，存在就提示
            List<String> collect = parentRecords.stream().filter(record -> record.getStatus() != BillStatus.STAGE)
                    .map(SumPlanRecord::getNumber).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                // With numbers S1 and S2 the join gives "S1】【S2", which the 【%2$s】 in the message
                // turns into 【S1】【S2】.
                String join = String.join("】【", collect);
                String errorMessage = String.format(ResManager.loadKDString("操作失败，汇总处理单【%1$s】所关联的上级汇总单据【%2$s】存在非暂存状态，暂不允许进行反审核操作。",
                        "ReportSumPlanUnAuditValidator_2", "tmc-fpm-business"),
                        sumPlanRecord.getNumber(), join);
                this.addFatalErrorMessage(data, errorMessage);
                continue;
            }

            //校验当前单据的上级单据是否有核定计划额度的数据（有就不允许反审核）
            List<Long> recordIds = parentRecords.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
            // Any approved-quota row referencing one of the parent record ids blocks the un-audit.
            QFilter approvedFilter = new QFilter("reportid", "in", recordIds);
            int approvedCount = TmcDataServiceHelper.count("fpm_approvedplanquota", new QFilter[]{approvedFilter});
            if (approvedCount > 0) {
                String errorMessage = ResManager.loadKDString("反审核失败，上级汇总编报主体本期已进行了下级计划额度的核定修改，暂不支持反审核处理，请确认。其中，若需要调整上报额度，可在上级汇总层级进行直接核定修改。",
                        "ReportSumPlanUnAuditValidator_3", "tmc-fpm-business");
                // This is the last check, so no continue is needed.
                this.addFatalErrorMessage(data, errorMessage);
            }
        }
    }

    /**
     * Returns true for rows that belong in the amount sum: every row when no balance subject
     * exists, otherwise only rows whose subject member is not in the balance set.
     */
    private boolean isBeginningSubject(ReportData rd, Set<Long> periodBeginningSet) {
        if (CollectionUtils.isEmpty(periodBeginningSet)) {
            return true;
        }
        // The subject value is cast to Long so it can be looked up in the set of member ids.
        Long subjectMem = (Long) rd.getDimValByDimType(DimensionType.SUBJECTS, null);
        return !periodBeginningSet.contains(subjectMem);
    }

    /**
     * Converts bill ids to strings for TxCheckUtil.getLocked and returns the locked ids as a new
     * HashSet. When nothing is locked it returns an empty one, so the caller can use contains
     * without a null check.
     */
    private Set<String> loadPositiveTxLockedBillIdSet(ExtendedDataEntity[] extendedDataEntities) {
        List<String> businessIdList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id"))
                .map(String::valueOf)
                .collect(Collectors.toList());
        if (businessIdList.isEmpty()) {
            return new HashSet<>(2);
        }

        List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIdList);
        if (!lockBusinessIds.isEmpty()) {
            return new HashSet<>(lockBusinessIds);
        }
        return new HashSet<>(2);
    }
}
