/*
 * Loads, builds and saves approval records for a summary plan. In these records each approval row
 * stands for one selected summary cell, and its detail rows hold the approved amounts of the
 * subordinate report data behind it. Summary plan records, approval records and parameter configs
 * come from the sum plan repository. Report data comes from the query service, converted by
 * ReportHelper, and reports and systems come from their repositories. The private helpers
 * queryReportData, getAccountSetting and buildResult are shared by the entry points, so every
 * result DTO gets its fill way, formula flag, child template and parent subject the same way. No
 * state is kept between calls beyond the repository and query service instances in the fields.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 金额核定业务服务：汇总计划中，对下级组织汇总上来的编制数据逐条核定金额
 */
public class EvaluateAmtBizServiceImpl implements IEvaluateAmtBizService {

    /**
     * Repositories and the query service are created once per service instance and are the only
     * state the methods share.
     */
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    private IReportRepository reportRepository = new ReportRepository();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    /**
     * 核定记录；按维度分组时，同一核定行下维度（groupDims 为维度类型编码）相同的下级数据的核定金额合并为一条
     */
    @Override
    public ApprovedAmountRecord load(Long entityId, List<String> groupDims, boolean groupByDim) {
        ApprovedAmountRecord record = sumPlanRepository.loadApprovedAmtBySumId(entityId);
        // Without grouping, or with no rows to group, the record is returned exactly as the
        // repository loaded it.
        if (record == null || !groupByDim || EmptyUtil.isEmpty(groupDims) || EmptyUtil.isEmpty(record.getAmountAmtInfoList())) {
            return record;
        }
        // Gathers the report data ids of every detail row across all approval rows, so the data is
        // queried once instead of once per row.
        Set<Long> detailDataIds = record.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ApprovedAmountAmtDetailInfo::getReportDataId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Duplicate ids keep the first entry; a detail whose data is not found later gets a key
        // made only of nulls.
        Map<Long, ReportData> detailDataMap = queryReportData(detailDataIds).stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        // Numbers that DimensionType does not recognise are dropped, so an unknown code does not
        // split groups; if none is recognised every key is empty and all details of a row merge
        // into one.
        Set<DimensionType> groupDimTypes = groupDims.stream()
                .map(DimensionType::getDimsionByNumber)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        for (ApprovedAmountAmtInfo amtInfo : record.getAmountAmtInfoList()) {
            if (EmptyUtil.isEmpty(amtInfo.getAmtDetailInfoList())) {
                continue;
            }
            // LinkedHashMap keeps each group's first detail in its original position, so the
            // merged list follows the order of first appearance.
            Map<List<Object>, ApprovedAmountAmtDetailInfo> groupMap = new LinkedHashMap<>(amtInfo.getAmtDetailInfoList().size());
            for (ApprovedAmountAmtDetailInfo detailInfo : amtInfo.getAmtDetailInfoList()) {
                ReportData reportData = detailDataMap.get(detailInfo.getReportDataId());
                // The key lists dimension values in the set's iteration order, which is the same
                // for every detail in this call, so equal values give equal keys.
                List<Object> groupKey = new ArrayList<>(groupDimTypes.size());
                for (DimensionType dimType : groupDimTypes) {
                    groupKey.add(reportData == null ? null : reportData.getDimValByDimType(dimType));
                }
                // The first detail of a group becomes its representative and is modified in place
                // by the later members of the group.
                ApprovedAmountAmtDetailInfo groupInfo = groupMap.get(groupKey);
                if (groupInfo == null) {
                    groupMap.put(groupKey, detailInfo);
                    continue;
                }
                // Null amounts count as zero: details of 100, null and 50 with the same key leave
                // one detail of 150; only the two amounts are summed, every other field keeps the
                // first detail's value.
                groupInfo.setApprovedAmt(nullToZero(groupInfo.getApprovedAmt()).add(nullToZero(detailInfo.getApprovedAmt())));
                groupInfo.setOriginalApprovedAmt(nullToZero(groupInfo.getOriginalApprovedAmt()).add(nullToZero(detailInfo.getOriginalApprovedAmt())));
            }
            // The loaded record's row is changed in place, so the returned record carries the
            // merged detail lists.
            amtInfo.setAmtDetailInfoList(new ArrayList<>(groupMap.values()));
        }
        return record;
    }

    /**
     * 汇总计划下核定行的核定明细
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> load(Long sumPlanId, Long recordId, Boolean isHistory) {
        // Delegates to the repository, passing the history flag through unchanged.
        return sumPlanRepository.loadApprovedAmtBySumId(sumPlanId, recordId, isHistory);
    }

    /**
     * 核定界面数据：选中的汇总单元格、已有的核定记录（没有时按单元格新建），以及汇总参数、下级组织、币别映射
     */
    @Override
    public ApprovedAmountRecordMore load(EvalLoadParamDTO evalLoadParamDTO) {
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(evalLoadParamDTO.getSumRecordId());
        // Returns null, not an empty result, when the summary plan record is missing or no cell is
        // selected.
        if (sumPlanRecord == null || EmptyUtil.isEmpty(evalLoadParamDTO.getReportDataIdList())) {
            return null;
        }
        // Blank id strings are skipped; a non-numeric string makes Long.valueOf throw
        // NumberFormatException.
        List<Long> reportDataIds = evalLoadParamDTO.getReportDataIdList().stream()
                .filter(EmptyUtil::isNoEmpty)
                .map(Long::valueOf)
                .collect(Collectors.toList());
        List<ReportData> cellDataList = queryReportData(reportDataIds);
        if (cellDataList.isEmpty()) {
            return null;
        }
        // System, report type and summary org each prefer the request value and fall back to the
        // summary plan record, so a partial request still resolves all three.
        Long systemId = EmptyUtil.isNoEmpty(evalLoadParamDTO.getSystemId()) ? evalLoadParamDTO.getSystemId() : sumPlanRecord.getSystemId();
        Long reportTypeId = EmptyUtil.isNoEmpty(evalLoadParamDTO.getReportTypeId()) ? evalLoadParamDTO.getReportTypeId() : sumPlanRecord.getReportPeriodTypeId();
        Long sumOrgId = EmptyUtil.isNoEmpty(evalLoadParamDTO.getSumOrgId()) ? evalLoadParamDTO.getSumOrgId() : sumPlanRecord.getOrgId();
        FundPlanSystem system = dimensionRepository.loadSystem(systemId);

        // When no approval record exists for these cells, a new one is seeded from the summary
        // plan header with an empty row list sized for the cells.
        ApprovedAmountRecord record = sumPlanRepository.loadApprovedAmtBySumId(sumPlanRecord.getId(), reportDataIds, true);
        if (record == null) {
            record = new ApprovedAmountRecord();
            record.setSystemId(systemId);
            record.setSumPlanRecordId(sumPlanRecord.getId());
            record.setSummaryt(sumPlanRecord.getSumPlanSumType());
            record.setMember(sumOrgId);
            record.setOrgReportType(reportTypeId);
            record.setOrgReportPeriod(sumPlanRecord.getReportPeriodId());
            record.setExRateTable(sumPlanRecord.getExchangeRateTableId());
            record.setExRateDate(sumPlanRecord.getRateDate());
            record.setAmountAmtInfoList(new ArrayList<>(cellDataList.size()));
        }
        // The amount unit from the request wins over the summary plan's and is applied even to an
        // existing record.
        record.setAmountUnit(Optional.ofNullable(evalLoadParamDTO.getAmountUnit()).orElse(sumPlanRecord.getAmountUnit()));
        // Cells that already have a row are skipped; each other selected cell gets one new row
        // whose approved amount starts at the cell's plan amount, with no details.
        Set<Long> recordCellIds = record.getAmountAmtInfoList().stream().map(ApprovedAmountAmtInfo::getReportDataId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        for (ReportData cellData : cellDataList) {
            if (recordCellIds.contains(cellData.getId())) {
                continue;
            }
            ApprovedAmountAmtInfo amtInfo = new ApprovedAmountAmtInfo();
            amtInfo.setReportDataId(cellData.getId());
            amtInfo.setReportDataIdStr(String.valueOf(cellData.getId()));
            amtInfo.setApprovedAmt(cellData.getPlanAmt());
            amtInfo.setAmtDetailInfoList(new ArrayList<>(0));
            record.getAmountAmtInfoList().add(amtInfo);
        }

        ApprovedAmountRecordMore recordMore = new ApprovedAmountRecordMore();
        recordMore.setRecord(record);
        recordMore.setFundPlanSystem(system);
        List<EvalReportData> evalDataList = new ArrayList<>(cellDataList.size());
        // Each cell is wrapped as EvalReportData and its id is copied onto the wrapper explicitly.
        for (ReportData cellData : cellDataList) {
            EvalReportData evalReportData = new EvalReportData(cellData);
            evalReportData.setId(cellData.getId());
            evalDataList.add(evalReportData);
        }
        recordMore.setReportDataList(evalDataList);

        ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();
        // Called for its effect on sumPlanRecord, whose report list is read next; the first report
        // with a main-table template becomes the summary report, and none is set when there is no
        // main table.
        sumPlanBizService.getSumPlanReports(sumPlanRecord.getId(), sumPlanRecord, null);
        sumPlanRecord.getSumPlanReportList().stream()
                .filter(item -> item.getTemplate().isMainTable())
                .findFirst()
                .ifPresent(recordMore::setSumPlanReport);

        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
        recordMore.setSumPlanParamConfig(sumPlanParamConfig);
        Map<Long, List<Long>> currencyListMap = new HashMap<>(4);
        List<Long> allSubOrgIds = new ArrayList<>(16);
        // The summary org's node in the parameter config supplies both the subordinate orgs and
        // the currency mapping; with no config or no matching node both stay empty.
        Optional<SumPlanParamConfigInfo> sumNode = sumPlanParamConfig == null || sumPlanParamConfig.getConfigInfoList() == null
                ? Optional.empty()
                : sumPlanParamConfig.getConfigInfoList().stream().filter(item -> Objects.equals(item.getOrgMemberId(), sumOrgId)).findFirst();
        if (sumNode.isPresent()) {
            // All descendants are collected, not only direct children, with repeated org member
            // ids removed.
            sumNode.get().getAllChildren().stream().map(SumPlanParamConfigInfo::getOrgMemberId).distinct().forEach(allSubOrgIds::add);
            SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumNode.get().getCurrencyMapCase();
            if (currencyMapCase != null && currencyMapCase.getCurrencyMapCaseInfoList() != null) {
                for (SumPlanParamConfigInfo.CurrencyMapCaseInfo caseInfo : currencyMapCase.getCurrencyMapCaseInfoList()) {
                    // Each summary currency maps to a copy of its subordinate report currency
                    // list; a repeated summary currency keeps the last mapping read.
                    currencyListMap.put(caseInfo.getSumCurrencyId(), new ArrayList<>(caseInfo.getSubOrgReportCurrencyId()));
                }
            }
        }
        recordMore.setCurrencyListMap(currencyListMap);
        recordMore.setAllSubOrgIds(allSubOrgIds);
        // True only when the summary plan status is ENABLE.
        recordMore.setEnable(sumPlanRecord.getReportStatus() == ReportStatus.ENABLE);
        ICustomDimSeqService customDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        recordMore.setCustomDimSeqMap(customDimSeqService.loadCustomDimSeqMap(systemId));
        return recordMore;
    }

    /**
     * 保存核定记录：核定金额不能为空
     */
    @Override
    public FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord) {
        // A null record is rejected before any check or save.
        if (approvedAmountRecord == null) {
            return FpmOperateResult.error(ResManager.loadKDString("核定记录不能为空。", "EvaluateAmtBizServiceImpl_0", "tmc-fpm-business"));
        }
        // A missing row list is treated as empty, so the record goes straight to the repository.
        List<ApprovedAmountAmtInfo> amtInfoList = Optional.ofNullable(approvedAmountRecord.getAmountAmtInfoList()).orElse(Collections.emptyList());
        for (ApprovedAmountAmtInfo amtInfo : amtInfoList) {
            // Rows without a detail list keep the approved amount they came with.
            if (amtInfo.getAmtDetailInfoList() == null) {
                continue;
            }
            // One null detail amount rejects the whole save before the repository is called; rows
            // checked earlier may already have had their amounts recomputed on the passed record.
            boolean hasEmptyAmt = amtInfo.getAmtDetailInfoList().stream().anyMatch(detail -> detail.getApprovedAmt() == null);
            if (hasEmptyAmt) {
                return FpmOperateResult.error(ResManager.loadKDString("核定金额不能为空。", "EvaluateAmtBizServiceImpl_1", "tmc-fpm-business"));
            }
            // 核定行金额为其明细（非下级明细行）核定金额之和
            if (!amtInfo.getAmtDetailInfoList().isEmpty()) {
                // For example details of 100, 30 (evalDetail true) and 20 give a row amount of
                // 120; a row whose detail list is empty keeps its own amount.
                amtInfo.setApprovedAmt(amtInfo.getAmtDetailInfoList().stream()
                        .filter(detail -> !Boolean.TRUE.equals(detail.getEvalDetail()))
                        .map(ApprovedAmountAmtDetailInfo::getApprovedAmt)
                        .reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
        // The repository's result is returned as it is.
        return sumPlanRepository.saveApprovedAmountRecord(approvedAmountRecord);
    }

    /**
     * 待核定的下级数据：选中汇总单元格的来源数据（已生效的汇总计划为已核定过的数据），按下级组织、币别过滤；
     * 汇总科目的数据带出其下级科目的数据
     */
    @Override
    public List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        // Insertion order is kept so results follow the order in which source ids were given or
        // found.
        Set<Long> sourceIds = new LinkedHashSet<>(16);
        // For an enabled plan the caller's list of all report data ids is used directly; otherwise
        // the selected cells are queried and their source id lists are expanded into the set.
        if (waitApprovedAmountAmtDTO.isEnable() && EmptyUtil.isNoEmpty(waitApprovedAmountAmtDTO.getAllReportDataIds())) {
            sourceIds.addAll(waitApprovedAmountAmtDTO.getAllReportDataIds());
        } else {
            Set<Long> cellIds = parseIds(waitApprovedAmountAmtDTO.getReportDataIdStr());
            // When no cell id string is given, the approval id is used as the single cell id.
            if (cellIds.isEmpty() && EmptyUtil.isNoEmpty(waitApprovedAmountAmtDTO.getApprovalId())) {
                cellIds.add(waitApprovedAmountAmtDTO.getApprovalId());
            }
            queryReportData(cellIds).stream()
                    .map(ReportData::getSourceIdList)
                    .filter(Objects::nonNull)
                    .flatMap(List::stream)
                    .forEach(sourceIds::add);
        }
        // Nothing to look up means an empty result without further queries.
        if (sourceIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The list and the single currency id are merged; an empty set means no currency filter,
        // just as an empty sub-org set means no org filter.
        Set<Long> currencyIds = new HashSet<>(4);
        if (EmptyUtil.isNoEmpty(waitApprovedAmountAmtDTO.getCurrencyIds())) {
            currencyIds.addAll(waitApprovedAmountAmtDTO.getCurrencyIds());
        }
        if (EmptyUtil.isNoEmpty(waitApprovedAmountAmtDTO.getCurrencyId())) {
            currencyIds.add(waitApprovedAmountAmtDTO.getCurrencyId());
        }
        Set<Long> subOrgIds = waitApprovedAmountAmtDTO.getAllSubOrgId();
        // Auxiliary info rows never reach the result.
        List<ReportData> sourceDataList = queryReportData(sourceIds).stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> EmptyUtil.isEmpty(subOrgIds) || subOrgIds.contains(rd.getDimValByDimType(DimensionType.ORG)))
                .filter(rd -> currencyIds.isEmpty() || currencyIds.contains(rd.getDimValByDimType(DimensionType.CURRENCY)))
                .collect(Collectors.toList());
        if (sourceDataList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Reports are loaded with templates because getAccountSetting reads the template's account
        // settings.
        Map<Long, Report> reportMap = loadReports(sourceDataList);
        // Caches systems by system id so each system is loaded at most once per call.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(2);

        List<WaitApprovedAmountAmtInfoResultDTO> resultList = new ArrayList<>(sourceDataList.size());
        Set<Long> childDataIds = new HashSet<>(16);
        for (ReportData sourceData : sourceDataList) {
            Report report = reportMap.get(sourceData.getReportId());
            // Data whose report was not found gets null report and system, so it has no fill way,
            // parent subject or children.
            FundPlanSystem system = report == null ? null : systemMap.computeIfAbsent(report.getSystemId(), dimensionRepository::loadSystem);
            WaitApprovedAmountAmtInfoResultDTO resultDTO = buildResult(sourceData, report, system, 1);
            // 汇总科目：带出同一报表中下级科目的数据
            TemplateAccountSetting accountSetting = getAccountSetting(report, sourceData);
            // Only a summary-input subject whose setting has children brings in child rows, built
            // at level 2 under the source row.
            if (report != null && accountSetting != null && accountSetting.getInputType() == ReportInputType.SUMMARY
                    && EmptyUtil.isNoEmpty(accountSetting.getChildren())) {
                List<ReportData> childDataList = findChildSubjectData(sourceData, accountSetting);
                for (ReportData childData : childDataList) {
                    childDataIds.add(childData.getId());
                    resultDTO.getChildren().add(buildResult(childData, report, system, 2));
                }
            }
            resultList.add(resultDTO);
        }
        if (!childDataIds.isEmpty()) {
            // Child ids are added to the DTO's existing set, or to a new set when it has none, so
            // the caller can read back which rows came in as children.
            Set<Long> allChildIds = Optional.ofNullable(waitApprovedAmountAmtDTO.getAllChildReportDataIds()).orElse(new HashSet<>(childDataIds.size()));
            allChildIds.addAll(childDataIds);
            waitApprovedAmountAmtDTO.setAllChildReportDataIds(allChildIds);
        }
        return resultList;
    }

    /**
     * 下级汇总计划中对这些数据的核定明细：下级汇总组织同期间的汇总计划中的核定记录
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> queryDirectionDownLevel(Long sumPlanId, List<Long> ids) {
        // Each missing input or lookup below ends in an empty list rather than null.
        if (EmptyUtil.isEmpty(ids)) {
            return new ArrayList<>(0);
        }
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumPlanId);
        if (sumPlanRecord == null) {
            return new ArrayList<>(0);
        }
        SumPlanParamConfig config = sumPlanRepository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodTypeId());
        if (config == null || config.getConfigInfoList() == null) {
            return new ArrayList<>(0);
        }
        Optional<SumPlanParamConfigInfo> sumNode = config.getConfigInfoList().stream()
                .filter(item -> Objects.equals(item.getOrgMemberId(), sumPlanRecord.getOrgId()))
                .findFirst();
        if (!sumNode.isPresent()) {
            return new ArrayList<>(0);
        }
        // Only descendants flagged as summary audit nodes count as lower summary orgs.
        List<Long> subSumOrgIds = sumNode.get().getAllChildren().stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .distinct()
                .collect(Collectors.toList());
        if (subSumOrgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Lower summary plans are those of these orgs in the same report period as this summary
        // plan.
        List<Long> downSumPlanRecordIds = sumPlanRepository.loadSumPlanRecord(subSumOrgIds, sumPlanRecord.getReportPeriodId()).stream()
                .map(SumPlanRecord::getId)
                .collect(Collectors.toList());
        // The repository result is copied into a new list.
        return new ArrayList<>(sumPlanRepository.loadDownOrgApprovedAmt(downSumPlanRecordIds, ids));
    }

    /**
     * 明细录入科目的明细：下级编制数据所在组织、期间下，子表模板生成的子表中维度相同的数据
     */
    @Override
    public List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountDetailInfo(List<EvalDetailParamDTO> waitApprovedAmountDetailDTOS, boolean isSumPlan) {
        List<WaitApprovedAmountAmtInfoResultDTO> resultList = new ArrayList<>(16);
        if (EmptyUtil.isEmpty(waitApprovedAmountDetailDTOS)) {
            return resultList;
        }
        // Main data for all params is queried in one call and indexed by id, keeping the first
        // entry for a duplicate id.
        Set<Long> mainDataIds = waitApprovedAmountDetailDTOS.stream().map(EvalDetailParamDTO::getReportDataId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, ReportData> mainDataMap = queryReportData(mainDataIds).stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(2);
        for (EvalDetailParamDTO detailParam : waitApprovedAmountDetailDTOS) {
            ReportData mainData = mainDataMap.get(detailParam.getReportDataId());
            // Params whose main data is not found or that carry no child template add nothing.
            if (mainData == null || EmptyUtil.isEmpty(detailParam.getChildTemplateId())) {
                continue;
            }
            Object orgId = mainData.getDimValByDimType(DimensionType.ORG);
            // The org value must be a Long id and the period must be present to locate the sub
            // report.
            if (!(orgId instanceof Long) || mainData.getReportPeriodId() == null) {
                continue;
            }
            // The report is looked up by the main data's org, its period and the child template;
            // only that report's data is scanned.
            Report subReport = reportRepository.queryParentReport((Long) orgId, mainData.getReportPeriodId(), detailParam.getChildTemplateId());
            if (subReport == null || EmptyUtil.isEmpty(subReport.getReportDataList())) {
                continue;
            }
            FundPlanSystem system = systemMap.computeIfAbsent(subReport.getSystemId(), dimensionRepository::loadSystem);
            // Detail dimensions and metrics are left out of the comparison.
            Set<Long> mainDimIds = mainData.getDimList().stream()
                    .filter(Objects::nonNull)
                    .filter(td -> td.getDimType() != DimensionType.DETAILDIM && td.getDimType() != DimensionType.METRIC)
                    .map(TemplateDim::getDimensionId)
                    .collect(Collectors.toSet());
            for (ReportData subData : subReport.getReportDataList()) {
                // Auxiliary rows are skipped; for a summary plan only rows with the effect flag
                // set count.
                if (subData.isAuxiliaryInfo() || (isSumPlan && !subData.isEffectFlag())) {
                    continue;
                }
                // A sub row matches when each compared dimension is absent on it or equal to the
                // main row's value: main org A, subject S, currency C matches a sub row with org
                // A, subject S and no currency.
                boolean sameDims = mainDimIds.stream().allMatch(dimId -> {
                    Object subVal = subData.getDimValByDimensionId(dimId);
                    return subVal == null || Objects.equals(subVal, mainData.getDimValByDimensionId(dimId));
                });
                if (!sameDims) {
                    continue;
                }
                WaitApprovedAmountAmtInfoResultDTO resultDTO = buildResult(subData, subReport, system, 1);
                // Overrides any child template that buildResult took from the account setting with
                // the one from the request.
                resultDTO.setChildTemplateId(detailParam.getChildTemplateId());
                resultList.add(resultDTO);
            }
        }
        return resultList;
    }

    /**
     * 按主表分组下级报表；核定记录有编报期间时，只取该期间的分组
     */
    @Override
    public List<MainSubReport> groupMainSubReport(List<Report> subReports, ApprovedAmountRecord evalReport) {
        if (EmptyUtil.isEmpty(subReports)) {
            return new ArrayList<>(0);
        }
        // The grouping itself is done by ReportDataSaveService.
        List<MainSubReport> mainSubReportList = new ReportDataSaveService().groupMainSubReport(subReports);
        Long periodId = evalReport == null ? null : evalReport.getOrgReportPeriod();
        if (periodId == null) {
            return mainSubReportList;
        }
        // Keeps groups whose main report's first period member equals the record's period; groups
        // with no main report or no period are dropped.
        return mainSubReportList.stream()
                .filter(item -> item.getMainReport() != null && EmptyUtil.isNoEmpty(item.getMainReport().getPeriodMemberList())
                        && Objects.equals(item.getMainReport().getPeriodMemberList().get(0).getId(), periodId))
                .collect(Collectors.toList());
    }

    // ============================================== 私有方法 ==============================================

    private List<ReportData> queryReportData(Collection<Long> reportDataIds) {
        // An empty id collection returns an empty list without calling the query service.
        if (EmptyUtil.isEmpty(reportDataIds)) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(new ArrayList<>(reportDataIds));
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
    }

    private Map<Long, Report> loadReports(List<ReportData> reportDataList) {
        // Null report ids are skipped and duplicate report ids keep the first report loaded.
        Set<Long> reportIds = reportDataList.stream().map(ReportData::getReportId).filter(Objects::nonNull).collect(Collectors.toSet());
        if (reportIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return reportRepository.loadSimpleReport(reportIds, t -> t.setNeedTemplate(true)).stream()
                .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));
    }

    private Set<Long> parseIds(String idStr) {
        // Splits on commas, trims and skips blanks: " 12, ,34" gives {12, 34}; a non-numeric part
        // throws NumberFormatException.
        Set<Long> ids = new LinkedHashSet<>(4);
        if (EmptyUtil.isEmpty(idStr)) {
            return ids;
        }
        for (String id : idStr.split(",")) {
            if (EmptyUtil.isNoEmpty(id.trim())) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    /**
     * 数据科目在其报表模板中的科目设置
     */
    private TemplateAccountSetting getAccountSetting(Report report, ReportData reportData) {
        // Settings are nested, so the tree is flattened and the first setting whose account member
        // equals the data's subject wins.
        if (report == null || report.getTemplate() == null) {
            return null;
        }
        Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
        List<TemplateAccountSetting> allSettings = new ArrayList<>(16);
        collectAccountSettings(report.getTemplate().getAccountSettings(), allSettings);
        return allSettings.stream().filter(setting -> Objects.equals(setting.getAccountMemId(), subjectId)).findFirst().orElse(null);
    }

    /**
     * Pre-order walk: each setting is added before its children, and null entries are skipped.
     */
    private void collectAccountSettings(List<TemplateAccountSetting> settings, List<TemplateAccountSetting> result) {
        if (EmptyUtil.isEmpty(settings)) {
            return;
        }
        for (TemplateAccountSetting setting : settings) {
            if (setting == null) {
                continue;
            }
            result.add(setting);
            collectAccountSettings(setting.getChildren(), result);
        }
    }

    /**
     * Level 1 marks top rows and level 2 child subject rows; evaluate amounts start at the data's
     * plan and original plan amounts.
     */
    private WaitApprovedAmountAmtInfoResultDTO buildResult(ReportData reportData, Report report, FundPlanSystem system, int level) {
        WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
        resultDTO.setReportData(reportData);
        resultDTO.setReport(report);
        resultDTO.setLevel(level);
        resultDTO.setEvaluateAmt(reportData.getPlanAmt());
        resultDTO.setOriginalEvaluateAmt(reportData.getOriginalPlanAmt());
        TemplateAccountSetting accountSetting = getAccountSetting(report, reportData);
        // Fill way, formula flag and child template are set only when a setting with an input type
        // is found.
        if (accountSetting != null && accountSetting.getInputType() != null) {
            resultDTO.setFillWay(accountSetting.getInputType().getNumber());
            resultDTO.setSubFormula(accountSetting.getInputType() == ReportInputType.FORMULA);
            resultDTO.setChildTemplateId(accountSetting.getChildTemplateId());
        }
        Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
        // The parent subject comes from the system's subject dimension and is set only for a Long
        // subject value whose member exists.
        if (system != null && subjectId instanceof Long) {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            DimMember subjectMember = subjectDim == null ? null : subjectDim.getDimMemberById((Long) subjectId);
            if (subjectMember != null) {
                resultDTO.setParentSubjectId(subjectMember.getParentId());
            }
        }
        return resultDTO;
    }

    /**
     * 同一报表中，维度相同、科目为汇总科目下级科目的数据
     */
    private List<ReportData> findChildSubjectData(ReportData parentData, TemplateAccountSetting accountSetting) {
        // Only direct children of the summary subject's setting are matched.
        Set<Long> childSubjectIds = accountSetting.getChildren().stream()
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        // Reads every main-table row of the same report and filters in memory.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportIdS(Collections.singletonList(parentData.getReportId()));
        queryObject.setMainTable(true);
        List<ReportData> sameReportDataList = ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
        // When the parent has no subject dimension this is null and no dimension is excluded by
        // id.
        Long subjectDimId = parentData.getDimList().stream()
                .filter(td -> td != null && td.getDimType() == DimensionType.SUBJECTS)
                .map(TemplateDim::getDimensionId)
                .findFirst().orElse(null);
        // A child row must match the parent on every dimension except subject and detail
        // dimensions.
        return sameReportDataList.stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> childSubjectIds.contains(rd.getDimValByDimType(DimensionType.SUBJECTS)))
                .filter(rd -> parentData.getDimList().stream()
                        .filter(td -> td != null && !Objects.equals(td.getDimensionId(), subjectDimId)
                                && td.getDimType() != DimensionType.DETAILDIM)
                        .allMatch(td -> Objects.equals(rd.getDimValByDimensionId(td.getDimensionId()),
                                parentData.getDimValByDimensionId(td.getDimensionId()))))
                .collect(Collectors.toList());
    }

    private static BigDecimal nullToZero(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }
}
