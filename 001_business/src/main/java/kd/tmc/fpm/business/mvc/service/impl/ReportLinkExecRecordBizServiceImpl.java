/*
 * Answers three drill-downs from a report cell, each starting from the cell's report data id.
 * loadLimitReportData is the shared base: it fetches the cell's data row plus the rows listed as
 * its sources, and every loader works on those ids. Limit records turn those rows into DTOs with
 * report number and name added. Execution records query fpm_executeplan rows on those ids and can
 * merge them per business bill. Detail records query all rows of one business bill, narrowed to
 * the cell when one is given. Each public loader runs its before-check first and returns any
 * failing result unchanged.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 报表单元格联查：额度记录（单元格对应的编制数据及其来源数据）、执行记录、执行明细记录
 */
public class ReportLinkExecRecordBizServiceImpl implements IReportLinkExecRecordBizService {

    /**
     * Both execution loaders query this entity. EXECUTE_PLAN_SELECT_FIELDS lists every column that
     * toExecRecord and the detail mapping read, so a field newly read there must also be added to
     * this list.
     */
    private static final String ENTITY_EXECUTE_PLAN = "fpm_executeplan";

    private static final String EXECUTE_PLAN_SELECT_FIELDS = String.join(",", "id", "billno", "bizbillid", "bizbillcode",
            "billbizetype", "reportdataid", "planexecuteop", "executeoperatorstatus", "executedate", "realamt", "bizbillamount", "deleteflag");

    private IReportRepository reportRepository = new ReportRepository();

    /**
     * 额度记录：单元格的编制数据，汇总数据时为其来源的下级编制数据
     */
    @Override
    public FpmOperateResult<List<LimitRecordDTO>> loadLimitRecords(LinkExecRecordParamDTO param) {
        // Fails when param or its report data id is empty; the error result, with its localized
        // message, is returned as is.
        FpmOperateResult<List<LimitRecordDTO>> checkResult = checkParam(param);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        List<ReportData> limitDataList = loadLimitReportData(param.getReportDataId());
        // A cell with no data row gives an empty success, not an error.
        if (limitDataList.isEmpty()) {
            return FpmOperateResult.success(new ArrayList<>(0));
        }
        // Report ids are collected once, so the number lookup and the name query each run a single
        // time for all rows. Null ids are dropped, and an empty set skips both lookups.
        Set<Long> reportIds = limitDataList.stream().map(ReportData::getReportId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, String> reportNumberMap = reportIds.isEmpty() ? Collections.emptyMap() : reportRepository.loadReportNumber(reportIds);
        Map<Long, String> reportNameMap = new LinkedHashMap<>(reportIds.size());
        if (!reportIds.isEmpty()) {
            // Names are read straight from fpm_report by id. A report missing there leaves its
            // name null in the DTO, and a missing number does the same.
            QueryServiceHelper.query("fpm_report", "id,name", new QFilter[]{new QFilter("id", "in", reportIds)})
                    .forEach(item -> reportNameMap.put(item.getLong("id"), item.getString("name")));
        }
        List<LimitRecordDTO> resultList = new ArrayList<>(limitDataList.size());
        // One DTO per row, in the order loadLimitReportData returns them: the cell's own data
        // first, then its source rows.
        for (ReportData reportData : limitDataList) {
            LimitRecordDTO limitRecord = new LimitRecordDTO();
            limitRecord.setReportId(reportData.getReportId());
            limitRecord.setReportNumber(reportNumberMap.get(reportData.getReportId()));
            limitRecord.setReportName(reportNameMap.get(reportData.getReportId()));
            limitRecord.setReportDataId(reportData.getId());
            limitRecord.setAmountUnit(reportData.getAmountUnit());
            limitRecord.setPlanAmt(reportData.getPlanAmt());
            limitRecord.setActAmt(reportData.getActAmt());
            limitRecord.setLockAmt(reportData.getLockAmt());
            limitRecord.setAvailableAmt(reportData.getAvailableAmt());
            resultList.add(limitRecord);
        }
        return FpmOperateResult.success(resultList);
    }

    @Override
    public FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO param) {
        // Only the report data id is checked; loadExecRecords does not use the returned empty list
        // as data.
        return checkParam(param);
    }

    /**
     * 执行记录：单元格额度数据上未删除的执行记录；按业务单据汇总展示时，同一业务单据的金额合并为一条
     */
    @Override
    public FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO param) {
        FpmOperateResult<List<ExecRecordVO>> checkResult = beforeLoadExecRecords(param);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        // The ids are the cell id plus its source ids, so a summary cell shows the execution
        // records booked on its lower-level data as well.
        List<Long> reportDataIds = loadLimitReportData(param.getReportDataId()).stream()
                .map(ReportData::getId).collect(Collectors.toList());
        if (reportDataIds.isEmpty()) {
            return FpmOperateResult.success(new ArrayList<>(0));
        }
        // The "0" deleteflag filter excludes deleted records. Newest execution date comes first,
        // which decides which record stands for each bill below.
        DynamicObjectCollection recordColl = QueryServiceHelper.query(ENTITY_EXECUTE_PLAN, EXECUTE_PLAN_SELECT_FIELDS, new QFilter[]{
                new QFilter("reportdataid", "in", reportDataIds),
                new QFilter("deleteflag", "=", "0")
        }, "executedate desc");
        List<ExecRecordVO> recordList = recordColl.stream().map(this::toExecRecord).collect(Collectors.toList());
        // Any other show type, including null, returns one entry per execution record.
        if (param.getShowType() != ExecRecordShowTypeEnum.BUSINESS_BILL_SUM) {
            return FpmOperateResult.success(recordList);
        }
        // Insertion order keeps bills in the order of their newest record.
        Map<String, ExecRecordVO> billSumMap = new LinkedHashMap<>(recordList.size());
        for (ExecRecordVO record : recordList) {
            // The key joins entity type and business bill id, so the same bill id under two entity
            // types stays in separate rows.
            String billKey = record.getEntityType() + "#" + record.getBizBillId();
            ExecRecordVO billSum = billSumMap.get(billKey);
            if (billSum == null) {
                // The first (newest) record itself becomes the bill's row and is changed
                // afterwards. Only actAmt is added up; every other field keeps that record's
                // values. Example: records A#1 with 100, A#1 with 50 and B#2 with 30 give two
                // rows, A#1 with 150 and B#2 with 30.
                billSumMap.put(billKey, record);
                continue;
            }
            // nullToZero makes a record with no real amount count as zero, so the add does not
            // fail.
            billSum.setActAmt(nullToZero(billSum.getActAmt()).add(nullToZero(record.getActAmt())));
        }
        return FpmOperateResult.success(new ArrayList<>(billSumMap.values()));
    }

    /**
     * 执行明细记录：须指定业务单据
     */
    @Override
    public FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO param) {
        // Unlike checkParam, this check needs only the business bill; the report data id is
        // optional for details.
        if (param == null || EmptyUtil.isEmpty(param.getBizBillId())) {
            return FpmOperateResult.error(ResManager.loadKDString("请选择需要联查明细的业务单据。", "ReportLinkExecRecordBizServiceImpl_1", "tmc-fpm-business"));
        }
        return FpmOperateResult.success(new ArrayList<>(0));
    }

    /**
     * 执行明细记录：业务单据在单元格额度数据上的全部执行记录（含已删除的），按执行日期排序
     */
    @Override
    public FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO param) {
        FpmOperateResult<List<ExecDetailRecordVO>> checkResult = beforeLoadExecDetailRecords(param);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        List<QFilter> filterList = new ArrayList<>(3);
        // No deleteflag filter is added, unlike the summary list, so deleted records appear and
        // are marked through setDeleted.
        filterList.add(new QFilter("bizbillid", "=", param.getBizBillId()));
        if (EmptyUtil.isNoEmpty(param.getEntityType())) {
            filterList.add(new QFilter("billbizetype", "=", param.getEntityType()));
        }
        // When the cell resolves to no data rows, the reportdataid filter is left out and the
        // query returns the bill's records on every cell.
        if (EmptyUtil.isNoEmpty(param.getReportDataId())) {
            List<Long> reportDataIds = loadLimitReportData(param.getReportDataId()).stream()
                    .map(ReportData::getId).collect(Collectors.toList());
            if (!reportDataIds.isEmpty()) {
                filterList.add(new QFilter("reportdataid", "in", reportDataIds));
            }
        }
        // Sorted by ascending execution date, oldest first, which is the reverse of the summary
        // list.
        DynamicObjectCollection recordColl = QueryServiceHelper.query(ENTITY_EXECUTE_PLAN, EXECUTE_PLAN_SELECT_FIELDS,
                filterList.toArray(new QFilter[0]), "executedate");
        List<ExecDetailRecordVO> detailList = new ArrayList<>(recordColl.size());
        for (DynamicObject recordDO : recordColl) {
            ExecDetailRecordVO detail = new ExecDetailRecordVO();
            detail.setId(recordDO.getLong("id"));
            detail.setRecordNumber(recordDO.getString("billno"));
            detail.setBizBillId(recordDO.getLong("bizbillid"));
            detail.setBizBillNo(recordDO.getString("bizbillcode"));
            detail.setReportDataId(recordDO.getLong("reportdataid"));
            detail.setOpType(PlanExecuteOpType.get(recordDO.getString("planexecuteop")));
            detail.setExecuteStatus(PlanExecuteStatus.getByNumber(recordDO.getString("executeoperatorstatus")));
            detail.setExecuteDate(recordDO.getDate("executedate"));
            detail.setActAmt(recordDO.getBigDecimal("realamt"));
            detail.setDeleted(recordDO.getBoolean("deleteflag"));
            detailList.add(detail);
        }
        return FpmOperateResult.success(detailList);
    }

    /**
     * Generic in T so the same check serves both the limit loader and the execution record loader.
     */
    private <T> FpmOperateResult<List<T>> checkParam(LinkExecRecordParamDTO param) {
        if (param == null || EmptyUtil.isEmpty(param.getReportDataId())) {
            return FpmOperateResult.error(ResManager.loadKDString("请选择有编制数据的单元格进行联查。", "ReportLinkExecRecordBizServiceImpl_0", "tmc-fpm-business"));
        }
        return FpmOperateResult.success(new ArrayList<>(0));
    }

    /**
     * 单元格的编制数据及其来源数据
     */
    private List<ReportData> loadLimitReportData(Long reportDataId) {
        // The query service is fetched from FpmServiceFactory on each call.
        IReportDataQueryService queryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(Collections.singletonList(reportDataId));
        List<ReportData> cellDataList = ReportHelper.convert(queryService.queryReportData(queryObject));
        // Only one level of sources is expanded; the source ids of source rows are not followed.
        // Rows without a source list are skipped. A LinkedHashSet drops ids shared by several cell
        // rows and keeps their first-seen order.
        Set<Long> sourceIds = cellDataList.stream()
                .map(ReportData::getSourceIdList)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // A cell with no sources returns after a single query.
        if (sourceIds.isEmpty()) {
            return cellDataList;
        }
        ReportDataQueryObject sourceQueryObject = new ReportDataQueryObject();
        sourceQueryObject.setIdList(new ArrayList<>(sourceIds));
        // A new list keeps the cell rows ahead of the source rows in the result.
        List<ReportData> result = new ArrayList<>(cellDataList);
        result.addAll(ReportHelper.convert(queryService.queryReportData(sourceQueryObject)));
        return result;
    }

    /**
     * Unlike the detail mapping, this carries entity type and business bill amount, which the bill
     * grouping uses, and leaves out the record number and deleted flag.
     */
    private ExecRecordVO toExecRecord(DynamicObject recordDO) {
        ExecRecordVO record = new ExecRecordVO();
        record.setId(recordDO.getLong("id"));
        record.setBizBillId(recordDO.getLong("bizbillid"));
        record.setBizBillNo(recordDO.getString("bizbillcode"));
        record.setEntityType(recordDO.getString("billbizetype"));
        record.setReportDataId(recordDO.getLong("reportdataid"));
        record.setOpType(PlanExecuteOpType.get(recordDO.getString("planexecuteop")));
        record.setExecuteStatus(PlanExecuteStatus.getByNumber(recordDO.getString("executeoperatorstatus")));
        record.setExecuteDate(recordDO.getDate("executedate"));
        record.setActAmt(recordDO.getBigDecimal("realamt"));
        record.setBizBillAmount(recordDO.getBigDecimal("bizbillamount"));
        return record;
    }

    private static BigDecimal nullToZero(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }
}
