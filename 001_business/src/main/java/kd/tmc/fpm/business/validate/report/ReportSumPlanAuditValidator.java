/*
 * Stops the audit of a summary plan bill while a summary node above its organization has already
 * moved its own summary plan bill out of staged status. For each bill it loads the summary
 * configuration for the body system and report type, plus the summary plan record. It then takes
 * the organization of the record's first report and walks that organization's parent members.
 * Parents that are flagged as summary audit nodes and have a summary-plan report for the same
 * period are collected. Their summary plan records are loaded, and any that are not staged are
 * named in a fatal error.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 汇总处理单-审核校验
 */
public class ReportSumPlanAuditValidator extends AbstractTmcBizOppValidator {


    /**
     * The repositories and the business service are created once per validator instance and are
     * shared by every entity checked in a validate call.
     */
    private ISumPlanRepository repository = new SumPlanRepository();
    private IReportRepository reportRepository = new ReportRepository();
    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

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
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject sumPlanDO = data.getDataEntity();
            // bodysys, reporttype and reportperiod come from the selector above. Each primary key
            // is cast to Long, so each must be a Long value.
            Long systemId = (Long) sumPlanDO.getDynamicObject("bodysys").getPkValue();
            Long reportType = (Long) sumPlanDO.getDynamicObject("reporttype").getPkValue();
            Long reportPeriodId = (Long) sumPlanDO.getDynamicObject("reportperiod").getPkValue();
            Long id = sumPlanDO.getLong("id");
            // 获取系统下的汇总节点配置
            SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(systemId, reportType);
            // 汇总处理
            SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(id);
            // Called with the record before its summary report list is read on the next line. The
            // two null arguments are passed as they stand.
            sumPlanBizService.getSumPlanReports(null,sumPlanRecord,null);
            List<Report> currReportList = sumPlanRecord.getSumPlanReportList().stream().map(item -> (Report) item)
                    .collect(Collectors.toList());
            // A record with no reports has nothing to check, so it passes.
            if (CollectionUtils.isEmpty(currReportList)) {
                continue;
            }
            // Only the first company member of the first report is used as the organization whose
            // parents are examined.
            OrgMember reportOrg = currReportList.get(0).getCompanyMemberList().get(0);
            List<DimMember> allParentMember = reportOrg.getAllParentMember();
            List<OrgMember> sumOrgMemberList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(allParentMember)) {
                List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
                // toMap keys the config entries by organization member id. Two entries with the
                // same id would make it throw IllegalStateException.
                Map<Long, Boolean> configInfoMap = configInfoList.stream()
                        .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
                for (DimMember currParentMember : allParentMember) {
                    // 在汇总配置中找到该组织是否为汇总节点，并且该上级汇总节点存在报表
                    if (Boolean.TRUE.equals(configInfoMap.get(currParentMember.getId()))) {
                        OrgMember sumOrgMember = (OrgMember) currParentMember;
                        ReportQDTO reportQDTO = new ReportQDTO();
                        reportQDTO.setReportOrgId(sumOrgMember.getId());
                        reportQDTO.setReportPeriodId(reportPeriodId);
                        reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                        List<Report> reportList = reportRepository.loadReport(reportQDTO);
                        if (CollectionUtils.isNotEmpty(reportList)) {
                            sumOrgMemberList.add(sumOrgMember);
                        }
                    }
                }
            }
            if (CollectionUtils.isEmpty(sumOrgMemberList)) {
                continue;
            }
            //【父】汇总处理单非暂存就报错
            Map<Long, String> orgMap = sumOrgMemberList.stream().collect(Collectors.toMap(DimMember::getId, DimMember::getName));
            List<SumPlanRecord> parentRecords = repository.loadSumPlanRecord(new ArrayList<>(orgMap.keySet()),reportPeriodId);
            // Only parent records whose status is not STAGE block the audit. If every parent
            // record is staged, the bill passes.
            List<Long> collect = parentRecords.stream().filter(record->record.getStatus()!= BillStatus.STAGE)
                    .map(SumPlanRecord::getOrgId)
                    .collect(Collectors.toList());
            if(CollectionUtils.isEmpty(collect)){
                continue;
            }
            // Names are joined with 】【 because the message wraps the list in one pair of brackets:
            // parents X and Y give 【X】【Y】. An id that is absent from orgMap adds no name but still
            // gets a separator.
            StringBuilder join=new StringBuilder();
            for(int i=0;i<collect.size();i++){
                Long orgId = collect.get(i);
                if(orgMap.containsKey(orgId)){
                    join.append(orgMap.get(orgId));
                }
                if(i<collect.size()-1){
                    join.append("】【");
                }
            }
            String errorMessage = String.format(ResManager.loadKDString("操作失败，汇总处理单【%1$s】所关联的上级汇总主体【%2$s】已提交审核其汇总处理单，故当前汇总节点暂无法进行审核处理。",
                    "ReportSumPlanAuditValidator_0", "tmc-fpm-business", new Object[0]), sumPlanRecord.getNumber(),join);
            addFatalErrorMessage(data, errorMessage);

        }
    }
}
