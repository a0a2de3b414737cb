/*
 * Recounts each submitted summary plan's subordinate plans and then submits the subordinate
 * reports it summarises. The whole run sits inside one trace span, and the span tags mark each
 * stage. For each plan with a non-empty "originalreportids", it cancels inner amounts, finds the
 * child org members in the matching summary config, and queries their reports and summary plans.
 * It then stores four counts on the plan. After all plans are saved, one query loads every
 * collected report, and those with billstatus "A" are updated to the committed status in one
 * batch.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

public class ReportSumPlanSubmitService extends AbstractTmcBizOppService {

    private ISumPlanBizService bizService = new SumPlanBizServiceImpl();
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    private IDataSaveService dataSaveService = new DataSaveServiceImpl();

    /**
     * Adds the fields that process reads or writes, so the loaded plans carry the source ids,
     * dimension references and the four count fields.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("originalreportids");
        selector.add("bodysys");
        selector.add("reporttype");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("subplannum");
        selector.add("subsumplannum");
        selector.add("reportedplannum");
        selector.add("unreportedplannum");
        return selector;
    }

    @Override
    public void process(final DynamicObject[] dynamicObjects) throws KDException {

        // An empty or null input returns before any query, cancel or save, so nothing is traced
        // past the first tag.
        CommonUtils.trace(ReportSumPlanSubmitService.class.getSimpleName(), span -> {
            if (EmptyUtil.isEmpty(dynamicObjects)) {
                return null;
            }
            span.addTag("query sumPlanParamConfig");

            // Keys have the form "systemId_reportTypeId", built the same way in process and in
            // getSumPlanParamConfigs, so a lookup only hits when both use the same ids.
            Map<String, SumPlanParamConfig> sumPlanParamConfigMap = getSumPlanParamConfigs(dynamicObjects);
            // 所有汇总计划的下级报告主键
            List<Long> reportPkIds = new ArrayList<>(2);

            // 一个计划中的下级计划
            for (DynamicObject dynamicObject : dynamicObjects) {
                String originalreportids = dynamicObject.getString("originalreportids");
                // 判空
                if (!EmptyUtil.isEmpty(originalreportids)) {
                    // Example: "101,102" becomes [101L, 102L]. A blank piece such as the one in
                    // "101,,102" makes Long.valueOf throw, which aborts the whole operation.
                    String[] reportIds = originalreportids.split(",");

                    Long[] reports = new Long[reportIds.length];
                    for (int i = 0; i < reportIds.length; i++) {
                        reports[i] = Long.valueOf(reportIds[i]);
                    }
                    span.addTag("execute innerCancelAmt");
                    // Runs once per plan that has source reports, before any counting or saving,
                    // whether or not a summary config is found for it.
                    bizService.innerCancelAmt((Long) dynamicObject.getPkValue());
                    reportPkIds.addAll(Arrays.asList(reports));

                    String systemId = dynamicObject.getDynamicObject("bodysys").getPkValue().toString();
                    String reportTypeId = dynamicObject.getDynamicObject("reporttype").getPkValue().toString();
                    // Plans with no config under this key keep their stored counts unchanged, but
                    // their report ids are still submitted below.
                    String key = String.join("_", systemId, reportTypeId);
                    // 获取下级单据
                    if (sumPlanParamConfigMap.containsKey(key)) {
                        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigMap.get(key);
                        Long reportOrgId = (Long) dynamicObject.getDynamicObject("reportorg").getPkValue();

                        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();

                        Set<Long> orgSubPlan = new HashSet<>(2);
                        Set<Long> orgSubSumPlan = new HashSet<>(2);
                        // 获取子节点上报对象
                        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                            // Only config nodes for this plan's report org count. All their
                            // descendants are split: sum-audit nodes feed the summary-plan set and
                            // all others feed the plain-plan set. Repeated org ids collapse in the
                            // sets.
                            if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) continue;
                            List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                            for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                                if (paramConfigInfo.isSumAuditNode()) {
                                    orgSubSumPlan.add(paramConfigInfo.getOrgMemberId());
                                    continue;
                                }
                                orgSubPlan.add(paramConfigInfo.getOrgMemberId());
                            }
                        }


                        // Subordinate summary plans are matched by org, period and system only. An
                        // org-free config leaves both sets empty, so both queries filter on an
                        // empty "in".
                        QFilter sumQFilter = new QFilter("reportorg", "in", orgSubSumPlan);
                        sumQFilter.and("reportperiod", "=", dynamicObject.getDynamicObject("reportperiod").getLong("id"));
                        sumQFilter.and("bodysys", "=", dynamicObject.getDynamicObject("bodysys").getLong("id"));


                        span.addTag("query down level report sum count");
                        DynamicObjectCollection subSumPlans = QueryServiceHelper.query("fpm_reportplansum", "id,planstatus,billno", new QFilter[]{sumQFilter});

                        span.addTag("query down level report plan count");
                        DynamicObjectCollection subReports = getSubReports(dynamicObject, orgSubPlan);

                        // A subordinate counts as reported when its planstatus is REPORTING or
                        // EFFECTIVE. Example: 3 sub reports (2 reported) plus 2 sub summaries (1
                        // reported) give reported 3 and unreported 5 - 3 = 2.
                        long reportPlanCount = subReports.stream().filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus")) ||
                                ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus"))).count();
                        long reportLLSumCount = subSumPlans.stream().filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus")) ||
                                ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus"))).count();
                        int totalReport = (int) reportPlanCount + (int) reportLLSumCount;
                        int totalUnReport = subReports.size() + subSumPlans.size() - totalReport;

                        // 下级计划数、下级汇总计划数、已上报计划数、未上报计划数
                        dynamicObject.set("subplannum", subReports.size());
                        dynamicObject.set("subsumplannum", subSumPlans.size());
                        dynamicObject.set("reportedplannum", totalReport);
                        dynamicObject.set("unreportedplannum", totalUnReport);
                    }
                }
            }

            span.addTag("save sumRecords");
            // Saves every plan passed in, including those whose counts were not touched, before
            // any report status is changed.
            TmcDataServiceHelper.save(dynamicObjects);

            OperateOption operateOption = OperateOption.create();
            // 服务类型的操作
            operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
            String selectFields = String.join(",", "billstatus", "id");
            span.addTag("load report plan");
            // reportPkIds holds the source ids of all plans together, so the reports are read with
            // a single query.
            DynamicObjectCollection reportPO = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{new QFilter("id", "in", reportPkIds)});
            List<Object> updateIdList = new ArrayList<>(reportPO.size());
            for (DynamicObject report : reportPO) {
                // Reports in any other billstatus are left as they are.
                if ("A".equals(report.getString("billstatus"))) {
                    updateIdList.add(report.get("id"));
                }
            }
            if (EmptyUtil.isNoEmpty(updateIdList)) {
                span.addTag("submit report plan");
                // For each id, the binder adds the committed status number first and the id
                // second.
                dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUBMIT_STATUS_UPDATE, updateIdList, (t, d) -> {
                    d.add(BillStatus.COMMITTED.getNumber());
                    d.add(t);
                });
            }
            return null;
        });
    }


    // 获取子节点上报对象
    public DynamicObjectCollection getSubReports(DynamicObject load, Set<Long> orgSubordinate) {
        // Reads only report-plan type reports under the given plan's system and period whose org
        // is in the given set, and returns just id and planstatus.
        QFilter qFilter = new QFilter("bodysys", "=", load.getLong("bodysys.id"));
        qFilter.and("reportperiod", "=", load.getLong("reportperiod.id"));
        qFilter.and("reportorg", "in", orgSubordinate);
        qFilter.and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber());

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_report", "id,planstatus", new QFilter[]{qFilter});
        return dynamicObjects;
    }


    private Map<String, SumPlanParamConfig> getSumPlanParamConfigs(DynamicObject[] sumPlans) {

        if (EmptyUtil.isEmpty(sumPlans)) {
            return Collections.emptyMap();
        }

        // The system id comes from the first plan only and is used for every plan's config lookup.
        Long systemId = (Long) sumPlans[0].getDynamicObject("bodysys").getPkValue();

        Set<Long> reportTypeIds = Arrays.stream(sumPlans)
                .map(dy -> dy.getDynamicObject("reporttype"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());

        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeIds, true);
        Map<String, SumPlanParamConfig> sumPlanParamConfigMap = new HashMap<>(sumPlanParamConfigList.size());

        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {

            List<Long> reportPeriodTypeIdS = sumPlanParamConfig.getReportPeriodTypeIdS();

            // The key uses the config's report period type ids. When two configs share a key,
            // putIfAbsent keeps the one listed first by the repository.
            for (Long reportTypeId : reportPeriodTypeIdS) {
                String key = String.join("_", String.valueOf(systemId), String.valueOf(reportTypeId));
                sumPlanParamConfigMap.putIfAbsent(key, sumPlanParamConfig);
            }
        }

        return sumPlanParamConfigMap;

    }
}
