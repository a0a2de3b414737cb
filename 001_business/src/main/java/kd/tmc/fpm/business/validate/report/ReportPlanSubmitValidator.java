/*
 * Checks report plan bills before submission and records an error message per failing entity
 * instead of throwing. Each entity goes through several checks: a non-main report is blocked while
 * its main report's mutex is held elsewhere; a report past its declaration deadline is rejected; a
 * main report needs every matching sub-report audited; a detail report has each row's visible
 * required column dimensions checked; and, when a summary config exists, a report is rejected if a
 * configured ancestor org already has a committed report for the same period and plan type. System
 * and report type are taken from the first entity and reused for the whole batch.
 */
package kd.tmc.fpm.business.validate.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.opservice.report.ReportPlanAuditService;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportPlanSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields that validate reads through getDataEntity, so they are loaded on every
        // entity passed in.
        List<String> selector = super.getSelector();
        selector.add("informant");
        selector.add("initflag");
        selector.add("bodysys.id");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        selector.add("name");
        selector.add("declaredeadline");
        selector.add("template.templatetype");
        selector.add("template.ismaintable");
        selector.add("reportorg.id");
        selector.add("templatebak.templateid");
        selector.add("reportperiod.id");

        selector.add("reportplantype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Both tracer and span are closed by try-with-resources; print runs after the span closes
        // but while the tracer is still open.
        try (IFpmTracer tracer = IFpmTracer.getInstance()) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportPlanAuditService.class.getSimpleName(), "process"))) {

                span.addTag("submit-validator-vali");
                // Read from the first entity only, so the batch must share one body system and
                // report type; an empty array fails here.
                long systemId = extendedDataEntities[0].getDataEntity().getLong("bodysys.id");
                long reportTypeId = extendedDataEntities[0].getDataEntity().getLong("reportperiod.reporttype.id");
                // A null result means no summary configuration, which skips the ancestor-report
                // check further down.
                SumPlanParamConfig sumPlanParamConfig = new SumPlanRepository().loadSumConfigBySystem(systemId, reportTypeId);
                Map<Long, FundPlanSystem> systemMap = new HashMap<>();
                for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                    DynamicObject dy = dataEntity.getDataEntity();
                    boolean isMainTable = dy.getBoolean("template.ismaintable");
                    if (!isMainTable) {
                        // Resolves the single main report for this sub-report; null (no match or
                        // several) makes the lock check below pass.
                        Long parentId = queryParentReportId(Long.valueOf(dy.getPkValue().toString()));
                        if (mainReportLockValidator(parentId)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("【%1$s】所对应的主表正在编辑中，退出主表编辑方可提交本报表！", "ReportPlanSubmitValidator_0", "tmc-fpm-business", new Object[0]), dy.getString("name")));
                            // Only this failure skips the remaining checks for the entity; every
                            // later check can add its own message.
                            continue;
                        }
                    }
                    Date closeDate = dy.getDate("declaredeadline");
                    // Rejects only when the deadline is strictly before now, so a deadline equal
                    // to the current instant still passes.
                    if (closeDate.compareTo(new Date()) < 0) {
                        //已超过【1】的申报截止时间，暂不允许提交，请确认后再处理
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已超过【%1$s】的申报截止时间，暂不允许提交，请确认后再处理", "ReportPlanSubmitValidator_1", "tmc-fpm-business", new Object[0]), dy.getString("name")));
                    }

                    if(dy.getBoolean("template.ismaintable")){
                        // Sub-reports are matched by parent template equal to this report's
                        // backed-up template id, plus the same period and org.
                        DynamicObject[] subReportDYArr = TmcDataServiceHelper.load("fpm_report", "name,billstatus",
                                new QFilter[]{
                                        new QFilter("parenttemplate.id","=",dy.get("templatebak.templateid")),
                                        new QFilter("reportperiod","=",dy.get("reportperiod.id")),
                                        new QFilter("reportorg","=",dy.get("reportorg.id"))
                                        });
                        if(subReportDYArr.length > 0){
                            // Any status other than audited counts as blocking; all blocking names
                            // are joined with commas into one message.
                            List<DynamicObject> unAuditSubReportList = Arrays.stream(subReportDYArr).filter(item -> !item.getString("billstatus").equals(BillStatus.AUDITED.getNumber())).collect(Collectors.toList());
                            if(!CollectionUtils.isEmpty(unAuditSubReportList)){
                                List<String> subNameList = unAuditSubReportList.stream().map(subReport -> subReport.getString("name")).collect(Collectors.toList());
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("【%1$s】所对应的%2$s子表尚未审核，请确认所有子表均已审核后，方可提交本报表！", "ReportPlanSubmitValidator_2", "tmc-fpm-business", new Object[0]), dy.getString("name"),String.join(",",subNameList)));
                            }
                        }
                    }

                    //若为明细表，额外获取该系统对象值
                    if (dy.getString("template.templatetype").equals(TemplateTypeEnum.DETAIL.getValue()) && !systemMap.containsKey(systemId)) {
                        // The system is loaded at most once per batch, and always under the
                        // systemId read from the first entity.
                        systemMap.put(systemId, new DimensionRepository().loadSystem(systemId));
                    }
                    if (dy.getString("template.templatetype").equals(TemplateTypeEnum.DETAIL.getValue())) {
                        // Only the first failing cell in the report is reported, since the helper
                        // returns on the first error.
                        Pair<Boolean, String> detailResult = detailReportInputValidator(Long.valueOf(dy.getPkValue().toString()), systemMap.get(systemId));
                        if (!detailResult.getLeft()) {
                            addErrorMessage(dataEntity, detailResult.getRight());
                        }
                    }
                    if (sumPlanParamConfig != null) {
                        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
                        // Maps each configured org member id to whether it is a summary audit
                        // node; duplicate org member ids make toMap throw IllegalStateException.
                        Map<Long, Boolean> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
                        if (configInfoMap != null) {
                            Long reportOrgId = dy.getLong("reportorg.id");
                            // The member row gives the dimension id, so the whole org dimension
                            // can be loaded and the report org located in it to walk its
                            // ancestors.
                            DynamicObject reportOrgDy = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
                            OrgMember reportOrg = new DimensionRepository().loadDimension(reportOrgDy.getLong("dimension.id"), DimensionType.ORG).getDimMemberByDimId(OrgMember.class, reportOrgId);
                            List<DimMember> allParentMember = reportOrg.getAllParentMember();
                            // Keeps the ancestors of the report org that are configured as summary
                            // audit nodes; an ancestor missing from the config is left out.
                            List<Long> parentMemberIdList = allParentMember.stream().filter(item -> Boolean.TRUE.equals(configInfoMap.get(item.getId()))).map(DimMember::getId).collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(parentMemberIdList)) {
                                //查询汇总单据
                                DynamicObjectCollection sumPlanReportColl = QueryServiceHelper.query("fpm_report",
                                        "id,name",
                                        new QFilter[]{
                                                new QFilter("reportorg", "in", parentMemberIdList),
                                                new QFilter("reportperiod", "=", dy.getLong("reportperiod.id")),
                                                new QFilter("reportplantype", "=", dy.getString("reportplantype")),
                                                new QFilter("billstatus", "=", BillStatus.COMMITTED.getNumber())
                                        });
                                // One message per entity, however many committed ancestor reports
                                // are found.
                                if (!CollectionUtils.isEmpty(sumPlanReportColl)) {
                                    //上级汇总单据已提交，下级不允许提交。
                                    addErrorMessage(dataEntity, ResManager.loadKDString("上级汇总单据已提交，下级不允许提交。",
                                            "ReportPlanSubmitValidator_3", "tmc-fpm-business", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
            tracer.print();
        }
    }

    /**
     * Returns (true, null) when the report has no data or every row passes, otherwise (false,
     * message) for the first missing required value found while walking rows.
     */
    private Pair<Boolean, String> detailReportInputValidator(Long reportId, FundPlanSystem system) {

        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setReportIdS(Collections.singletonList(reportId));
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(reportDataQueryObject);
        List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
        if (CollectionUtils.isEmpty(reportDataList)) {
            return Pair.of(true, null);
        }
        List<Dimension> systemDimList = system.getDimList();
        Map<Long, Dimension> systemDimMap = systemDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // Cells are grouped by row index; the first cell of each row supplies the dimension list
        // and values used for the whole row.
        Map<Integer, List<ReportData>> rowRDList = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getRow));
        for (Map.Entry<Integer, List<ReportData>> next : rowRDList.entrySet()) {
            ReportData reportData = next.getValue().get(0);
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // Keeps only non-expanded column dimensions, ordered by sequence, so index i here
            // lines up with index i in colDimValList.
            List<TemplateDim> colDimList = dimList.stream().
                    filter(item -> DimLocation.COL == item.getLocation() && !item.isExpand())
                    .sorted(Comparator.comparingInt(TemplateDim::getSequence))
                    .collect(Collectors.toList());
            List<Object> colDimValList = new ArrayList<>(colDimList.size());
            for (TemplateDim templateDim : colDimList) {
                // Position in dimList is the position of the matching value in dimValList, since
                // the two lists are parallel.
                int index = dimList.indexOf(templateDim);
                colDimValList.add(dimValList.get(index));
            }
            //列维度值中是否存在非空值
            boolean haveAnyDimVal = colDimValList.stream().anyMatch(item -> item != null && StringUtils.isNotEmpty(item.toString()));

            //金额为空时置为0
            for (ReportData data : next.getValue()) {
                // Mutates the ReportData objects themselves, so a null amount becomes zero for any
                // later use of these cells.
                if (data.getPlanAmt() == null) {
                    data.setPlanAmt(BigDecimal.ZERO);
                }
            }

            // A row where every column value is null or empty has haveAnyDimVal false and is
            // skipped, so blank rows never fail.
            for (int i = 0; i < colDimList.size(); i++) {
                TemplateDim templateDim = colDimList.get(i);
                // Mandatory and member-type settings come from the system's dimension, while
                // visibility comes from the template dimension.
                Dimension dimension = systemDimMap.get(templateDim.getDimensionId());
                //维度必填 && 一行有值 && 维度可见 -> 校验
                if (dimension.isMustInput() && haveAnyDimVal && templateDim.isVisible()) {
                    Object val = colDimValList.get(i);
                    // Amount dimensions only need a non-null value, so 0 is accepted; for other
                    // types 0L also counts as unset. Example: val 0L passes for an amount
                    // dimension but fails for a member dimension.
                    if (dimension.getMemberType() == MemberType.AMOUNT) {
                        if (val == null) {
                            return errorInfo(reportData, dimension.getName());
                        }
                    } else {
                        if (val == null || val.equals(0L)) {
                            return errorInfo(reportData, dimension.getName());
                        }
                    }
                    //如果维度值为String类型的，判断长度是否为0
                    if (val instanceof String && StringUtils.isEmpty(val.toString())) {
                        // This branch reports the template dimension name, unlike the two branches
                        // above, which use the system dimension name.
                        return errorInfo(reportData, templateDim.getDimensionName());
                    }
                }
            }
        }
        return Pair.of(true, null);
    }

    private Pair<Boolean, String> errorInfo(ReportData reportData, String dimName) {
        // Rows are stored zero-based and shown one-based: row 0 appears as row 1 in the message.
        return Pair.of(false, String.format(ResManager.loadKDString("第%1$s行%2$s必录，请先录入数据再提交。",
                "ReportPlanSubmitValidator_4", "tmc-fpm-business", new Object[0]),
                reportData.getRow() + 1, dimName));
    }

    /**
     * Reads the current report's org, period and parent template, then looks for a report in the
     * same org and period whose template is that parent template. Returns its id only when exactly
     * one report matches, otherwise null.
     */
    public Long queryParentReportId(Long reportId) {
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report","reportorg.id,parenttemplate.id,reportperiod.id",
                new QFilter[]{
                        new QFilter("id", "=", reportId)
                });
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("reportorg.id", "=", currReportObj.get("reportorg.id")));
        qFilterList.add(new QFilter("reportperiod.id", "=", currReportObj.get("reportperiod.id")));
        qFilterList.add(new QFilter("template.id", "=", currReportObj.get("parenttemplate.id")));

        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report","id",qFilterList.toArray(new QFilter[0]));
        if(ids.length!=1){
            return null;
        }
        return ids[0].getLong("id");
    }

    /**
     * Tests whether the main report is being edited by trying to take the "lockMainReport" mutex
     * on it: a refused request means another holder exists and returns true. A null id returns
     * false without any mutex call.
     */
    private Boolean mainReportLockValidator(Long mainReportId){
        //无唯一主表时无需校验锁
        if (mainReportId == null) {
            return false;
        }
        List<String> reportIdS = new ArrayList<>(1);
        List<String> requestSuccessIds = new ArrayList<>(1);
        List<String> requestFailIds = new ArrayList<>(1);

        reportIdS.add(mainReportId.toString());

        try {
            // One id is requested, so the map holds at most one entry; true values are locks this
            // call now holds.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockMainReport");
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()){
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Any refusal counts as the main report being locked; the return still runs the
            // finally block first.
            if(requestFailIds.size() > 0){
                return true;
            }
        } finally {//释放锁
            // Releases only the locks this check acquired, even when the request throws, so the
            // probe never keeps the main report locked.
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockMainReport");
        }

        return false;
    }
}
