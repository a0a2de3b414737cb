/*
 * Reads and writes summary plan data through the platform's data, query, operation and delete
 * helpers, converting database objects to domain models with ConverterUtils and back. Summary
 * configs and internal cancel rules are loaded by system with optional filters. Summary plan
 * records, internal cancel records and approved-amount records are each saved through a "save"
 * operation on their own entity. countSumPlan chains several of these reads: it loads one summary
 * record, resolves its config, splits the child organizations into summary nodes and reporting
 * nodes, and counts their bills by status. Apart from the logger and the repository field, the
 * class holds no state, and each method queries on its own.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountDynamic;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.InnerCancelRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.property.SumPlanRecordProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.lang3.StringUtils;

public class SumPlanRepository implements ISumPlanRepository {

    private static Log logger = LogFactory.getLog(SumPlanRepository.class);
    private ReportRepository reportRepository = new ReportRepository();

    /**
     * 使用系统和汇总类型加载汇总配置
     *
     * @param systemId     系统ID
     * @param reportTypeId 汇总类型ID
     * @return {@link SumPlanParamConfig}
     */
    @Override
    public SumPlanParamConfig loadSumConfigBySystem(Long systemId, Long reportTypeId) {
        // Wraps the single report type in a singleton set and keeps only enabled configs. Because
        // the list method sorts enabled configs first, taking element 0 picks an enabled config
        // when one exists. The result is null when nothing matches.
        List<SumPlanParamConfig> sumPlanParamConfigList = this.loadSumConfigBySystem(systemId, Collections.singleton(reportTypeId), true);
        return EmptyUtil.isEmpty(sumPlanParamConfigList) ? null : sumPlanParamConfigList.get(0);
    }

    /**
     * 使用系统加载汇总配置
     *
     * @param systemId     系统ID
     * @return {@link List}<{@link SumPlanParamConfig}>
     */
    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId) {
        // A null report type collection adds no report type condition, so every enabled config of
        // the system is returned.
        return loadSumConfigBySystem(systemId, null, true);
    }

    /**
     * 使用系统和汇总类型加载汇总配置
     *
     * @param systemId     系统ID
     * @param filterDisabled 是否过滤不启用的方案
     * @param reportTypeId   汇总类型ID
     * @return {@link List}<{@link SumPlanParamConfig}>
     */
    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystem(Long systemId, Collection<Long> reportTypeId, boolean filterDisabled) {
        // Delegates to the multi-system variant with a one-element system list, so all filtering
        // and sorting rules live in one place.
        return loadSumConfigBySystems(Collections.singletonList(systemId), reportTypeId, filterDisabled);
    }

    @Override
    public List<SumPlanParamConfig> loadSumConfigBySystems(Collection<Long> systemIds, Collection<Long> reportTypeId, boolean filterDisabled) {
        // Path to the id inside the multi-select report type field "sumreporttype". It is used for
        // an "in" match, so a config matches if any of its selected report types is in the given
        // set.
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", "in", systemIds);
        // A null or empty reportTypeId collection leaves the report type unrestricted rather than
        // matching nothing.
        if (EmptyUtil.isNoEmpty(reportTypeId)) {
            qFilter = qFilter.and(reportTypeProp, "in", reportTypeId);
        }
        if (filterDisabled) {
            qFilter = qFilter.and("enable", "=", "1");
        }
        DynamicObject[] loads = TmcDataServiceHelper.load("fpm_summaryconfig", "id", new QFilter[]{qFilter});
        // The comparator reverses Boolean's natural order (false before true), so enabled configs
        // come first. The sort is stable, so configs with equal flags keep their load order. When
        // filterDisabled is true, every result is already enabled and the order is unchanged.
        return ConverterUtils.convert(SumPlanParamConfig.class, Arrays.asList(loads), true)
                .stream().sorted(Collections.reverseOrder(Comparator.comparing(SumPlanParamConfig::isEnable)))
                .collect(Collectors.toList());
    }

    @Override
    public List<InnerCancelRule> loadInCancelRule(InnerCancelRuleParam innerCancelRuleParam) {
        // The system condition is always applied; each optional list below narrows the result
        // further only when it is non-empty.
        QFilter qFilter = new QFilter("bodysys", "=", innerCancelRuleParam.getSystemId());

        List<Long> orgIdList = innerCancelRuleParam.getOrgIdList();
        if (!CollectionUtils.isEmpty(orgIdList)) {
            // Matches against the report org column of the "apply_entryentity" entry rows, so a
            // rule matches if any of its rows has one of the listed orgs.
            qFilter = qFilter.and(String.join(".", "apply_entryentity", "apply_reportorg"), "in", orgIdList);
        }
        List<Long> reportTypeIdList = innerCancelRuleParam.getReportTypeIdList();
        if (!CollectionUtils.isEmpty(reportTypeIdList)) {
            String reportTypeProp = String.join(".", "applyreporttype", "fbasedataid", "id");
            qFilter = qFilter.and(reportTypeProp, "in", reportTypeIdList);
        }
        List<Long> currencyIdList = innerCancelRuleParam.getCurrencyIdList();
        if (!CollectionUtils.isEmpty(currencyIdList)) {
            String currencyProp = String.join(".", "applycurrency", "fbasedataid", "id");
            qFilter = qFilter.and(currencyProp, "in", currencyIdList);
        }
        List<Long> optionalDimMemIdList = innerCancelRuleParam.getOptionalDimMemIdList();
        if (!CollectionUtils.isEmpty(optionalDimMemIdList)) {
            String optionalDimProp = String.join(".", "applyoptionaldim", "fbasedataid", "id");
            qFilter = qFilter.and(optionalDimProp, "in", optionalDimMemIdList);
        }
        // With filterDisabled false, disabled rules are returned together with enabled ones.
        if (innerCancelRuleParam.isFilterDisabled()) {
            qFilter = qFilter.and("enable", "=", "1");
        }
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_internalcancelrule", "id", new QFilter[]{qFilter});
        return ConverterUtils.convert(InnerCancelRule.class, Arrays.asList(load), true);
    }


    @Override
    public List<InnerCancelRule> loadInCancelRuleBySystem(Long systemId) {
        // Shortcut equivalent to loadInCancelRule with only a system id and filterDisabled set,
        // returning every enabled rule of that system.
        QFilter qFilter = new QFilter("bodysys", "=", systemId).and("enable", "=", "1");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_internalcancelrule", "id", new QFilter[]{qFilter});
        return ConverterUtils.convert(InnerCancelRule.class, Arrays.asList(load), true);
    }

    @Override
    public Long saveSumPlanRecord(SumPlanRecord sumPlanRecord) {
        // A null record yields a null id without any database call.
        if (sumPlanRecord == null) {
            return null;
        }
        DynamicObject convert = ConverterUtils.convert(DynamicObject.class, sumPlanRecord);

        OperationResult save = TmcOperateServiceHelper.execOperate("save",
                "fpm_reportplansum", new DynamicObject[]{convert}, OperateOption.create());

        // Returns the first success primary key of the single-object save, cast directly to Long.
        List<Object> successPkIds = save.getSuccessPkIds();
        return (Long) successPkIds.get(0);
    }

    @Override
    public List<Long> saveSumPlanRecord(List<SumPlanRecord> sumPlanRecords) {
        // Returns null, not an empty list, for null or empty input.
        if (EmptyUtil.isEmpty(sumPlanRecords)) {
            return null;
        }
        List<Long> idList = new ArrayList<>(sumPlanRecords.size());
        // Each record is saved through its own operation, so the ids line up with the input order,
        // and a null element contributes a null id at its position.
        for (SumPlanRecord sumPlanRecord : sumPlanRecords) {
            idList.add(saveSumPlanRecord(sumPlanRecord));
        }
        return idList;
    }

    @Override
    public SumPlanRecord loadSumPlanRecord(Long id) {
        // Loads the full entity by primary key, unlike the overloads below that select only the
        // head fields.
        DynamicObject dy = TmcDataServiceHelper.loadSingle(id, "fpm_reportplansum");
        return ConverterUtils.convert(SumPlanRecord.class, dy);
    }

    @Override
    public List<SumPlanRecord> loadSumPlanRecord(Collection<Long> reportOrgIds, Long reportPeriodId) {
        // Matches any of the given orgs in one period; the select list is restricted to
        // SumPlanRecordProp.HEAD_SELECT_FIELDS, so entry data is not filled in.
        QFilter qFilter = new QFilter("reportorg", "in", reportOrgIds)
                .and("reportperiod", "=", reportPeriodId);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", SumPlanRecordProp.HEAD_SELECT_FIELDS,
                new QFilter[]{qFilter});
        return ConverterUtils.convert(SumPlanRecord.class, Arrays.asList(load));
    }

    @Override
    public SumPlanRecord loadSumPlanRecord(Long reportOrgId, Long reportPeriodId) {
        // When several records match, only the first one returned is used.
        List<Long> ids = Collections.singletonList(reportOrgId);
        // Reuses the multi-org query with a single org id.
        List<SumPlanRecord> sumPlanRecords = loadSumPlanRecord(ids, reportPeriodId);
        if (sumPlanRecords.size() > 0) {
            return sumPlanRecords.get(0);
        }
        return null;
    }

    @Override
    public List<SumPlanRecord> loadSumPlanRecord(List<Long> ids) {
        // Loads by primary keys against the full "fpm_reportplansum" entity type, so all fields
        // are populated; ids are passed as an Object array.
        DynamicObject[] load = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
        return ConverterUtils.convert(SumPlanRecord.class, Arrays.asList(load));
    }

    @Override
    public List<InnerCancelRecord> loadInCRecordBySumId(Long sumPlanRecordId) {
        // Collects every internal cancel record linked to one summary plan record; the list is
        // empty when none exist.
        QFilter qFilter = new QFilter("sumplanrecordid", "=", sumPlanRecordId);
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_innercancelrecord", "id",
                new QFilter[]{qFilter});
        List<InnerCancelRecord> result = new ArrayList<>(dbDataArr.length);
        for (DynamicObject dbData : dbDataArr) {
            result.add(ConverterUtils.convert(InnerCancelRecord.class, dbData, true));
        }
        return result;
    }


    @Override
    public boolean saveInnerCancelRecord(InnerCancelRecord record) {
        // A null record is rejected with false before any timing or database work starts.
        if (record == null) {
            return false;
        }
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
        stopWatch.start();
        Long recordId = record.getId();
        // The existence check decides between updating the stored object and creating a new one,
        // so a record whose id is already in the database is updated in place instead of inserted
        // again.
        boolean exists = TmcDataServiceHelper.exists("fpm_innercancelrecord", new QFilter[]{new QFilter("id", "=", recordId)});
        DynamicObject recordPO;
        if (exists) {
            // Each nextStep call closes the previous timed phase and opens a named one;
            // printSummary at the end reports the time spent in the load or new-object, convert
            // and save phases.
            stopWatch.nextStep("repo-saveInnerCancelRecord-loadDB");
            recordPO = TmcDataServiceHelper.loadSingle(recordId, "fpm_innercancelrecord");
        } else {
            stopWatch.nextStep("repo-saveInnerCancelRecord-newObj");
            recordPO = TmcDataServiceHelper.newDynamicObject("fpm_innercancelrecord");
        }
        stopWatch.nextStep("repo-saveInnerCancelRecord-convert");
        // The converter writes the domain values into recordPO, which is either the loaded row or
        // a new empty object.
        InnerCancelRecordDynamicConverter.convert(record, recordPO);
        stopWatch.nextStep("repo-saveInnerCancelRecord-save");
        TmcOperateServiceHelper.execOperate("save", "fpm_innercancelrecord",
                new DynamicObject[]{recordPO}, OperateOption.create());
        stopWatch.printSummary();
        // The returned true only shows that the record was non-null; the OperationResult from the
        // save is not inspected.
        return true;
    }

    @Override
    public void batchSaveInnerCancleRecord(List<InnerCancelRecord> records) {
        if(EmptyUtil.isEmpty(records)){
            return;
        }
        List<DynamicObject> waitInnerCancleRecords = new ArrayList<>(records.size());
        for (InnerCancelRecord record : records) {
            DynamicObject innerCanckeRecirdDy = TmcDataServiceHelper.newDynamicObject("fpm_innercancelrecord");
            InnerCancelRecordDynamicConverter.convert(record, innerCanckeRecirdDy);
            waitInnerCancleRecords.add(innerCanckeRecirdDy);
        }
        TmcOperateServiceHelper.execOperate("save", "fpm_innercancelrecord",
                waitInnerCancleRecords.toArray(new DynamicObject[0]), OperateOption.create());
    }

    @Override
    public int deleteInnerCancleRecordBySumPlanId(Long sumPlanId){
       // A null id deletes nothing and reports zero rows.
       if(EmptyUtil.isEmpty(sumPlanId)){
           return 0;
       }
       // Removes every internal cancel record tied to the summary plan and returns the number of
       // rows the delete helper reports.
       int size = DeleteServiceHelper.delete("fpm_innercancelrecord",new QFilter[]{new QFilter("sumplanrecordid", "=", sumPlanId)});
       return size;
    }

    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanRecordId) {
        // Loads the approved amount with no report data restriction and with detail rows included.
        return loadApprovedAmtBySumId(sumPlanRecordId, null, true);
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> loadDownOrgApprovedAmt(List<Long> downSumPlanRecordIds, List<Long> downReportDataIds) {
        // Both lists must be non-empty; if either is null or empty, the result is an empty list
        // without a query.
        if(EmptyUtil.isEmpty(downSumPlanRecordIds) || EmptyUtil.isEmpty(downReportDataIds)){
            return Collections.emptyList();
        }
        // The select reaches down to the detail entry ("dentryentity") nested under
        // "mentryentity", so each returned row is one detail line with its parent ids.
        String select = "id,mentryentity.id,mentryentity.dentryentity.id,mentryentity.dentryentity.dmonetary,mentryentity.dentryentity.eval_reportid,mentryentity.dentryentity.eval_reportdataid,mentryentity.dentryentity.eval_evaladjustreason,mentryentity.dentryentity.eval_detail,mentryentity.dentryentity.eval_planreportnumber,mentryentity.dentryentity.eval_filluser,mentryentity.dentryentity.eval_originalapprovalamt,mentryentity";
        // A row must belong to one of the lower-level summary records and carry one of the given
        // report data ids on its detail line.
        QFilter qFilter = new QFilter("reportid", "in", downSumPlanRecordIds)
                .and("mentryentity.dentryentity.eval_reportdataid", "in", downReportDataIds);
        DynamicObjectCollection query =
                QueryServiceHelper.query("fpm_approvedplanquota", select, new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(query)) {
            return Collections.emptyList();
        }
        // 转换为ApprovedAmountAmtDetailInfo对象
        return ConverterUtils.convert(ApprovedAmountAmtDetailInfo.class, query);
    }

    @Override
    public ApprovedAmountRecord loadApprovedAmtBySumId(Long sumPlanRecordId, List<Long> reportDataIds, boolean needSubEntry) {
        ApprovedAmountDynamic approvedAmountDynamic = new ApprovedAmountDynamic();
        // Head fields plus master entry fields are always read; detail entry fields are appended
        // only when needSubEntry is true.
        String select = "number,systemid,summaryt,member,orgreporttype,orgreportperiod,exratetable,exratedate,amountunit,reportid,mentryentity,mentryentity.monetary,mentryentity.entry_reportdataid,mentryentity.entry_sumreportdataids";
        QFilter qFilter = new QFilter("reportid", "=", sumPlanRecordId);
        if (needSubEntry) {
            select = select + ",dentryentity.dmonetary,dentryentity.eval_reportdataid,dentryentity.eval_reportid,dentryentity.eval_evaladjustreason,dentryentity.eval_detail,dentryentity.eval_planreportnumber,dentryentity.eval_filluser,dentryentity.eval_originalapprovalamt,dentryentity";
        }
        // Only a non-null, non-empty reportDataIds list brings in the master entry report data
        // condition.
        if(null != reportDataIds && reportDataIds.size() > 0){
            qFilter.and(new QFilter("mentryentity.entry_reportdataid", "in", reportDataIds));
        }
        DynamicObject[] dynamicObject = TmcDataServiceHelper.load("fpm_approvedplanquota",
                select, new QFilter[]{qFilter});
        // Returns null when no approved amount exists for the summary record; otherwise only the
        // first loaded object is converted.
        if (dynamicObject.length == 0) {
            return null;
        }
        approvedAmountDynamic.setApprovedAmount(dynamicObject[0]);
        // The flag travels with the loaded object so the conversion to ApprovedAmountRecord knows
        // whether detail fields were selected.
        approvedAmountDynamic.setNeedSubEntry(needSubEntry);
        // 转换为ApprovedAmountRecord对象
        return ConverterUtils.convert(ApprovedAmountRecord.class, approvedAmountDynamic);
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumId(Long sumPlanRecordId, Long approvalReportDataId, Boolean isDetail) {
        String select = "id,mentryentity.id,mentryentity.dentryentity.id,mentryentity.dentryentity.dmonetary,mentryentity.dentryentity.eval_reportid,mentryentity.dentryentity.eval_reportdataid,mentryentity.dentryentity.eval_evaladjustreason,mentryentity.dentryentity.eval_detail,mentryentity.dentryentity.eval_planreportnumber,mentryentity.dentryentity.eval_filluser,mentryentity.dentryentity.eval_originalapprovalamt,mentryentity";
        QFilter filter = new QFilter("reportid", "=", sumPlanRecordId);
        // A null approvalReportDataId leaves the master entry unrestricted.
        if(EmptyUtil.isNoEmpty(approvalReportDataId)){
            filter.and(new QFilter("mentryentity.entry_reportdataid", "=", approvalReportDataId));
        }
        // A null isDetail skips the detail flag condition, so both detail and non-detail lines are
        // returned.
        if(Objects.nonNull(isDetail)){
            filter.and(new QFilter("dentryentity.eval_detail","=",isDetail));
        }
        DynamicObjectCollection query =
                QueryServiceHelper.query("fpm_approvedplanquota", select, new QFilter[]{filter});
        if(query.size() == 0){
            return Collections.emptyList();
        }
        // 转换为ApprovedAmountAmtDetailInfo对象
        return ConverterUtils.convert(ApprovedAmountAmtDetailInfo.class, query);
    }

    @Override
    public List<ApprovedAmountAmtDetailInfo> loadApprovedAmtBySumIds(Collection<Long> sumPlanRecordIds, Boolean isDetail){
        String select = "id,mentryentity.id,mentryentity.dentryentity.id,mentryentity.dentryentity.dmonetary,mentryentity.dentryentity.eval_reportid,mentryentity.dentryentity.eval_reportdataid,mentryentity.dentryentity.eval_evaladjustreason,mentryentity.dentryentity.eval_detail,mentryentity.dentryentity.eval_planreportnumber,mentryentity.dentryentity.eval_filluser,mentryentity.dentryentity.eval_originalapprovalamt,mentryentity";
        // Same detail line projection as the single-id variant, but across many summary records;
        // the detail condition is applied only for a non-null isDetail.
        QFilter filter = new QFilter("reportid", "in", sumPlanRecordIds);
        if(Objects.nonNull(isDetail)){
            filter.and(new QFilter("mentryentity.dentryentity.eval_detail","=",isDetail));
        }
        DynamicObjectCollection query =
                QueryServiceHelper.query("fpm_approvedplanquota", select, new QFilter[]{filter});
        // An empty query gives an immutable empty list.
        if(query.size() == 0){
            return Collections.emptyList();
        }
        // 转换为ApprovedAmountAmtDetailInfo对象
        return ConverterUtils.convert(ApprovedAmountAmtDetailInfo.class, query);
    }


    /**
     * 保存下级审批额
     * @param record  下级审批额
     * @return  {@link FpmOperateResult}
     */
    @Override
    public FpmOperateResult saveApprovedAmountRecord(ApprovedAmountRecord record) {
        // Any exception from conversion or the save call is logged and returned as an error result
        // carrying its message instead of being rethrown.
        try {
            DynamicObject convert = ConverterUtils.convert(DynamicObject.class, record);
            TmcOperateServiceHelper.execOperate("save", "fpm_approvedplanquota",
                    new DynamicObject[]{convert}, OperateOption.create());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return FpmOperateResult.error(e.getMessage());
        }
        return FpmOperateResult.success();
    }

    @Override
    public Long save(SumPlanRecord sumPlanRecord) {
        // Timing covers two phases, conversion and save, reported together by printSummary after
        // the save.
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
        stopWatch.start();
        stopWatch.nextStep("repo-saveReport-convertToSumPlanRecordDynamicObject");

        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, sumPlanRecord);

        stopWatch.nextStep("repo-saveChangeReport-save");
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "fpm_reportplansum",
                new DynamicObject[] {dynamicObject}, OperateOption.create());

        List<Object> successPkIds = operationResult.getSuccessPkIds();
        stopWatch.printSummary();

        // Gives 0L when the save returns no success id. Otherwise the id is parsed from its string
        // form, so a numeric primary key of any boxed type is turned into a Long.
        Long id  = org.apache.commons.collections.CollectionUtils.isEmpty(successPkIds) ? 0L : Long.parseLong(successPkIds.get(0).toString());
        return id;
    }

    @Override
    public SumPlanRecord load(Long id) {
        // Reads only the head fields, like the org and period query above, rather than the full
        // record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fpm_reportplansum",
                SumPlanRecordProp.HEAD_SELECT_FIELDS);
        return ConverterUtils.convert(SumPlanRecord.class, dynamicObject);
    }

    @Override
    public SumPlanRecordCount countSumPlan(Long sumRecordId) {
        // The trace span is opened with try-with-resources, so it is closed on every return path,
        // including the early empty result.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {
            span.addTag("countSumPlan step1: loadSumPlanRecord");

            String sumOrgIdProp = String.join(".", "reportorg", "id");
            String bodySysIdProp = String.join(".", "bodysys", "id");
            String reportTypeIdProp = String.join(".", "reporttype", "id");
            String reportPeriodIdProp = String.join(".", "reportperiod", "id");
            // Only the report type, org, system, period and bill number are read from the summary
            // record; these drive the config lookup and the child queries below.
            String sumRecordSelectFields = String.join(",", reportTypeIdProp, sumOrgIdProp, bodySysIdProp, reportPeriodIdProp, "billno");
            DynamicObject sumPlanRecord = QueryServiceHelper.queryOne("fpm_reportplansum",
                    sumRecordSelectFields, new QFilter[]{new QFilter("id", "=", sumRecordId)});
            span.addTag("countSumPlan step2: loadSumConfigBySystem");


            Long systemId = sumPlanRecord.getLong(bodySysIdProp);

            Long reportTypeId = sumPlanRecord.getLong(reportTypeIdProp);
            // Resolves the enabled summary config for this system and report type; without one
            // there is no org tree to count, and an empty count is returned.
            SumPlanParamConfig sumPlanParamConfig = loadSumConfigBySystem(systemId, reportTypeId);

            if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
                return SumPlanRecordCount.builder().build();
            }
            Long reportOrgId = sumPlanRecord.getLong(sumOrgIdProp);

            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();

            span.addTag("countSumPlan step3: loadData");
            Set<Long> subSumPlanOrgIds = new HashSet<>(2);
            Set<Long> subReportOrgIds = new HashSet<>(2);
            // Only config nodes whose org equals the summary record's org are expanded. All their
            // descendants are split into summary audit nodes, whose own summary bills are counted,
            // and plain reporting nodes, whose report plans are counted. The sets drop duplicate
            // orgs.
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                List<SumPlanParamConfigInfo> paramConfigInfos = sumPlanParamConfigInfo.getAllChildren();
                for (SumPlanParamConfigInfo paramConfigInfo : paramConfigInfos) {
                    if (paramConfigInfo.isSumAuditNode()) {
                        subSumPlanOrgIds.add(paramConfigInfo.getOrgMemberId());
                    } else {
                        subReportOrgIds.add(paramConfigInfo.getOrgMemberId());
                    }
                }
            }

            // Lower-level summary bills must share the period and system of this record.
            QFilter qFilter = new QFilter("reportorg", "in", subSumPlanOrgIds);
            Long reportPeriodId = sumPlanRecord.getLong(reportPeriodIdProp);
            qFilter.and("reportperiod", "=", reportPeriodId);

            qFilter.and("bodysys", "=", systemId);
            DynamicObjectCollection subSumPlanBills = QueryServiceHelper.query("fpm_reportplansum",
                    "id,planstatus,reportperiod,reportorg.id,billno",
                    new QFilter[] {qFilter});

            // Report plan bills of the plain reporting orgs in the same period and system.
            List<Long> reportIds = getReportId(systemId, reportPeriodId, subReportOrgIds);

            String reportOrgIdProp = String.join(".", "reportorg", "id");
            String selectFields = String.join(",", "id", "billno", "planstatus", reportOrgIdProp);
            DynamicObjectCollection subReports = QueryServiceHelper.query("fpm_report",
                    selectFields, new QFilter[] {new QFilter("id", "in", reportIds)});

            // Bill numbers are gathered only for the info log that lists the lower-level bills.
            List<String> subReportBillNos = subReports.stream().map(b -> b.getString("billno")).collect(Collectors.toList());
            List<String> subSumPlanBillNos = subSumPlanBills.stream().map(b -> b.getString("billno")).collect(Collectors.toList());

            String sumRecordNumber = sumPlanRecord.getString("billno");
            logger.info("汇总计划编制单据{}详情中，下级计划编制单据：{}，下级汇总编制单据：{}", sumRecordNumber, subReportBillNos, subSumPlanBillNos);

            span.addTag("countSumPlan step4: dataCount");

            // Status buckets: INEFFECTIVE or BEBACK count as not reported, REPORTING or EFFECTIVE
            // count as reported. A bill in any other status falls into neither list.
            List<String> noReportPlanBillIds = subReports.stream().filter(c -> ReportPlanStatusEnum.INEFFECTIVE.getValue().equals(c.getString("planstatus")) ||
                            ReportPlanStatusEnum.BEBACK.getValue().equals(c.getString("planstatus")))
                    .map(b -> b.getString("id")).collect(Collectors.toList());
            List<String> reportPlanBillIds = subReports.stream().filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus")) ||
                            ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus")))
                    .map(b -> b.getString("id")).collect(Collectors.toList());

            List<String> noReportLLSumBillIds = subSumPlanBills.stream().filter(c -> ReportPlanStatusEnum.INEFFECTIVE.getValue().equals(c.getString("planstatus")) ||
                            ReportPlanStatusEnum.BEBACK.getValue().equals(c.getString("planstatus")))
                    .map(b -> b.getString("id")).collect(Collectors.toList());
            List<String> reportLLSumBillIds = subSumPlanBills.stream().filter(c -> ReportPlanStatusEnum.REPORTING.getValue().equals(c.getString("planstatus")) ||
                            ReportPlanStatusEnum.EFFECTIVE.getValue().equals(c.getString("planstatus")))
                    .map(b -> b.getString("id")).collect(Collectors.toList());

            // The org property is read with the reportorg.id key, which matches the select lists of
            // subReports and subSumPlanBills.
            Map<Object, List<DynamicObject>> subReportOrgMap = subReports.stream().collect(Collectors.groupingBy(c -> c.getLong(reportOrgIdProp)));
            // Grouping by org id makes each map's size the number of distinct orgs with at least
            // one bill; noSumPlanOrgCnt adds the two sizes.
            Map<Object, List<DynamicObject>> subSumPlanOrgMap = subSumPlanBills.stream().collect(Collectors.groupingBy(c -> c.getLong(reportOrgIdProp)));


            // Example: 3 report plans (2 REPORTING, 1 BEBACK) and 2 summary bills (1 EFFECTIVE, 1
            // in another status) give totalReport 2 + 1 = 3 and totalUnReport (3 + 2) - 3 = 2.
            // Unreported is therefore derived, so bills outside both buckets are counted as
            // unreported.
            int totalReport = reportPlanBillIds.size() + reportLLSumBillIds.size();
            int totalUnReport = (subReports.size() + subSumPlanBills.size()) - totalReport;

            // Id lists are passed on as comma-joined strings next to their counts; an empty list
            // joins to an empty string.
            return SumPlanRecordCount.builder()
                    .noSumPlanOrgCnt(subReportOrgMap.size() + subSumPlanOrgMap.size())
                    .noReportPlanBillCnt(noReportPlanBillIds.size())
                    .noReportPlanBillIds(StringUtils.join(noReportPlanBillIds, ","))
                    .reportPlanBillIds(StringUtils.join(reportPlanBillIds, ","))
                    .noReportLLSumBillIds(StringUtils.join(noReportLLSumBillIds, ","))
                    .reportLLSumBillIds(StringUtils.join(reportLLSumBillIds, ","))
                    .noReportLLSumBillCnt(noReportLLSumBillIds.size())
                    .reportPlanBillCnt(reportPlanBillIds.size())
                    .reportLLSumBillCnt(reportLLSumBillIds.size())
                    .subPlanNum(subReports.size())
                    .subSumPlanNum(subSumPlanBills.size())
                    .reportedPlanNum(totalReport)
                    .unReportedPlanNum(totalUnReport)
                    .build();
        }
    }

    private List<Long> getReportId(Long systemId, Long reportPeriodId, Set<Long> subReportOrgIds) {
        // Restricts to bills whose reportplantype is the REPORTPLAN number, so other plan types of
        // the same orgs and period are left out of the counts.
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        qFilter.and("reportperiod", "=", reportPeriodId);
        qFilter.and("reportorg", "in", subReportOrgIds);
        qFilter.and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber());
        DynamicObjectCollection ids = QueryServiceHelper.query("fpm_report",
                "id", new QFilter[]{qFilter});
        return ids.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }
}
