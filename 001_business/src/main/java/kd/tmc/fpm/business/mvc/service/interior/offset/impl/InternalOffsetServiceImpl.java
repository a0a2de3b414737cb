/*
 * Answers an internal-offset query in two stages: it builds a report data query from the caller's
 * dimension values and dimension ids, then adds each returned row's internal offset details.
 * queryInternalOffsetData validates the parameter, calls getReportDataQueryResults and maps the
 * rows with initInternalOffsetQResult. It then hands the list to setInnerCancelInfo, which must
 * run after mapping because it reads each result's id and report id. Offset details come from
 * fpm_innercancelrecord entries joined to fpm_reportplansum rows, grouped per report data id by
 * transferInnerCancelInfoMap. A KDBizException from any stage becomes an error result instead of
 * propagating.
 */
package kd.tmc.fpm.business.mvc.service.interior.offset.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.interior.offset.InnerCancelInfo;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQResult;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;

/**
 * @Description : 内部抵消查询数据
 */
public class InternalOffsetServiceImpl implements IInternalOffsetService {
    private static final Log logger = LogFactory.getLog(InternalOffsetServiceImpl.class);

    /**
     * Both services are fetched from FpmServiceFactory once, when each instance is created.
     */
    private final IDimensionRepository iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private final IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    @Override
    public FpmOperateResult<List<InternalOffsetQResult>> queryInternalOffsetData(InternalOffsetQueryParam queryParam) {
        // Only a missing parameter or system id is rejected here. Empty dimension lists pass and
        // fall through to the query.
        if (Objects.isNull(queryParam) || Objects.isNull(queryParam.getSystemId())) {
            // 参数不能为空
            return FpmOperateResult.error(ResManager.loadKDString("参数不能为空。", "InternalOffsetServiceImpl_0", "tmc-fpm-business", new Object[0]));
        }
        List<InternalOffsetQResult> internalOffsetQResults;
        // Only KDBizException is turned into an error result, with its message and its stack
        // logged. Other runtime exceptions leave the method.
        try {
            // 根据调用方传入的参数进行数据的查询
            List<ReportDataQueryResult> reportDataQueryResultList = getReportDataQueryResults(queryParam);
            internalOffsetQResults = reportDataQueryResultList.stream()
                    .map(this::initInternalOffsetQResult)
                    .collect(Collectors.toList());
            // 设置查询数据相关的内部抵消信息
            setInnerCancelInfo(internalOffsetQResults);
        } catch (KDBizException e) {
            logger.error(e.getMessage(), e);
            return FpmOperateResult.error(e.getMessage());
        }
        return FpmOperateResult.success(internalOffsetQResults);
    }

    /**
     * 根据调用方传入的参数进行数据的查询
     *
     * @param queryParam 入参对象
     * @return 数据查询结果集
     */
    private List<ReportDataQueryResult> getReportDataQueryResults(InternalOffsetQueryParam queryParam) {
        // 构造数据查询条件
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // 直接将维值信息放入查询条件中进行查询
        queryObject.setDimValList(queryParam.getDimValList());
        // 来源
        queryObject.setResource("openApi");
        queryObject.setQueryDetail(Boolean.FALSE);
        // 将调用方传入的参数构造为需要查询的维度信息
        List<ReportDataQParam.DimBaseInfo> dimIdList = queryParam.getDimIdList();
        // With no dimension ids, neither the type check nor the system load happens, and
        // setDimIdList is never called on the query object.
        if (EmptyUtil.isNoEmpty(dimIdList)) {
            // 检查是否存在不能进行查询的维度类型
            final Optional<ReportDataQParam.DimBaseInfo> illegalDim = dimIdList.stream()
                    .filter(item -> item.getDimType() != DimensionType.ORG)
                    .filter(item -> item.getDimType() != DimensionType.CURRENCY)
                    .filter(item -> item.getDimType() != DimensionType.PERIOD)
                    .filter(item -> item.getDimType() != DimensionType.SUBJECTS)
                    .filter(item -> item.getDimType() != DimensionType.SETTLEMENT_TYPE)
                    .filter(item -> item.getDimType() != DimensionType.COMPANY)
                    .filter(item -> item.getDimType() != DimensionType.CUSTOM).findAny();
            if (illegalDim.isPresent()) {
                throw new KDBizException((ResManager.loadKDString("非法参数",
                        "InternalOffsetServiceImpl_1", "tmc-fpm-business", new Object[0])));
            }
            // 传入的维度必须在体系下存在
            FundPlanSystem system = iDimensionRepository.loadSystem(queryParam.getSystemId());
            List<Dimension> systemDimList = system.getDimList();
            List<Dimension> dimensionList = new ArrayList<>(dimIdList.size());
            // Each requested entry is swapped for the system's own Dimension object, matched on
            // both type and id, so the list keeps the caller's order and length. Example: a
            // request for PERIOD with id 10 fails if the system's PERIOD dimension has id 11, and
            // a repeated entry yields a repeated Dimension.
            for (ReportDataQParam.DimBaseInfo dimension : dimIdList) {
                final Optional<Dimension> first = systemDimList.stream()
                        .filter(item -> item.getDimType() == dimension.getDimType() && item.getId().equals(dimension.getId()))
                        .findAny();
                if (!first.isPresent()) {
                    throw new KDBizException(ResManager.loadKDString("维度信息异常，体系中找不到对应的维度",
                            "InternalOffsetServiceImpl_2", "tmc-fpm-business", new Object[0]));
                }
                dimensionList.add(first.get());
            }
            queryObject.setDimIdList(dimensionList);
        }
        return iReportDataQueryService.queryReportData(queryObject);
    }

    /**
     * 初始化方案数据查询结果信息返回值对象
     *
     * @param reportData 方案数据查询结果对象
     * @return 初始化后的返回值对象
     */
    private InternalOffsetQResult initInternalOffsetQResult(ReportDataQueryResult reportData) {
        // Only identity and dimension fields are copied. The offset list is filled later by
        // setInnerCancelInfo.
        InternalOffsetQResult internalOffsetQResult = new InternalOffsetQResult();
        internalOffsetQResult.setId(reportData.getId());
        internalOffsetQResult.setReportId(reportData.getReportId());
        internalOffsetQResult.setDimIdList(reportData.getDimIdList());
        internalOffsetQResult.setDimList(reportData.getDimList());
        internalOffsetQResult.setDimValList(reportData.getDimValList());
        return internalOffsetQResult;
    }

    /**
     * 查询数据的相关内部抵消信息设置到返回值对象的对应属性中
     *
     * @param internalOffsetQResults 待设置的返回值对象
     */
    private void setInnerCancelInfo(List<InternalOffsetQResult> internalOffsetQResults) {
        // An empty result list skips both database queries.
        if (EmptyUtil.isEmpty(internalOffsetQResults)) {
            return;
        }
        // 查询ids即为需要设置抵消信息的保存数据id
        List<Long> reportDataIds = internalOffsetQResults.stream()
                .map(InternalOffsetQResult::getId).collect(Collectors.toList());
        // Held as a set, because many report data rows can share one report.
        Set<Long> reportIds = internalOffsetQResults.stream()
                .map(InternalOffsetQResult::getReportId)
                .collect(Collectors.toSet());
        // The entry's report data id path is built once and reused in both the filter and the
        // selected fields. transferInnerCancelInfoMap reads rows back by the same dotted name.
        String cancelEntryReportDataIdProperty = String.join(".",
                "entryentity", "reportdataid");
        // 内部抵消记录分录的编制方案和方案数据都要在查询结果中
        QFilter qFilter = new QFilter(String.join(".",
                "entryentity",
                "reportid")
                , "in", reportIds)
                .and(cancelEntryReportDataIdProperty, "in", reportDataIds);
        // 查询内部抵消记录需要的字段信息
        List<String> innerCancelDetailProperties = new ArrayList<>(5);
        // These five fields are the ones transferInnerCancelInfoMap reads back, alongside
        // reportorg and amountunit from the join. id and sumplanrecordid sit on the record itself;
        // the dotted ones sit on its entry.
        Collections.addAll(innerCancelDetailProperties, "id",
                "sumplanrecordid",
                cancelEntryReportDataIdProperty,
                String.join(".", "entryentity", "id"),
                String.join(".", "entryentity", "cancelamt"));
        // Each query gets its own algo key, made from the class simple name and a step label.
        String algoKey = String.join(".", this.getClass().getSimpleName(), "queryInnerCancelDetail");
        DataSet cancelDetailEntryDataSet = QueryServiceHelper.queryDataSet(algoKey,
                "fpm_innercancelrecord", String.join(",", innerCancelDetailProperties),
                qFilter.toArray(), "");
        // The ids are read by iterating a copy, which leaves cancelDetailEntryDataSet unread for
        // the join below.
        DataSet cancelDetailEntryDataSetCopy = cancelDetailEntryDataSet.copy();
        // 获取内部抵消记录关联的汇总方案记录id
        DataSet sumPlanRecordIdDataSet = cancelDetailEntryDataSetCopy.select("sumplanrecordid");
        Set<Long> sumPlanRecordIdSet = new HashSet<>(16);
        while (sumPlanRecordIdDataSet.hasNext()) {
            Row sumPlanRecordIdRow = sumPlanRecordIdDataSet.next();
            sumPlanRecordIdSet.add(sumPlanRecordIdRow.getLong("sumplanrecordid"));
        }
        // No sumplanrecordid means no matching offset entries. Both data sets are closed, and the
        // results keep the state initInternalOffsetQResult gave them, with no offset list set.
        if (EmptyUtil.isEmpty(sumPlanRecordIdSet)) {
            // 没有相关的内部抵消记录直接结束
            DataSetUtil.closeDataSet(cancelDetailEntryDataSet, cancelDetailEntryDataSetCopy);
            return;
        }
        String sumPlanRecordAlgoKey = String.join(".", this.getClass().getSimpleName(), "querySumPlanRecord");
        // Only id, reportorg and amountunit are needed from the plan summary records. They are
        // loaded for the distinct ids collected above.
        DataSet sumPlanRecordDataSet = QueryServiceHelper.queryDataSet(sumPlanRecordAlgoKey, "fpm_reportplansum",
                String.join(",", "id", "reportorg", "amountunit"),
                new QFilter[]{new QFilter("id", "in", sumPlanRecordIdSet)}, "");
        // 内部抵消记录按sumplanrecordid与汇总方案记录的id关联
        List<Object> innerCancelInfoProperties = new ArrayList<>(6);
        innerCancelInfoProperties.addAll(innerCancelDetailProperties);
        // 汇总方案记录上的组织和金额单位
        innerCancelInfoProperties.add("reportorg");
        innerCancelInfoProperties.add("amountunit");
        // Rows pair on sumplanrecordid = id. The select keeps the five detail fields plus the
        // summary's reportorg and amountunit, the seven names transferInnerCancelInfoMap expects.
        DataSet resultDataSet = cancelDetailEntryDataSet.join(sumPlanRecordDataSet)
                .on("sumplanrecordid", "id")
                .select(innerCancelInfoProperties.toArray(new String[0])).finish();
        Map<Long, List<InnerCancelInfo>> innerCancelInfoMap = transferInnerCancelInfoMap(resultDataSet);
        // Results without any offset rows get an empty list, so every result has a non-null list
        // once this path is taken.
        internalOffsetQResults.forEach(qResult -> qResult.setInnerCancelInfoList(innerCancelInfoMap.getOrDefault(qResult.getId(), new ArrayList<>(0))));
        // All four data sets, including the copy, are closed together after the map is built.
        DataSetUtil.closeDataSet(cancelDetailEntryDataSet, cancelDetailEntryDataSetCopy, sumPlanRecordDataSet, resultDataSet);
    }

    /**
     * 内部抵消信息结果集转换为方案数据id对应抵消信息的映射
     *
     * @param innerCancelInfoDataSet 内部抵消详情信息结果集
     * @return 方案数据id对应抵消信息的映射
     */
    private Map<Long, List<InnerCancelInfo>> transferInnerCancelInfoMap(DataSet innerCancelInfoDataSet) {
        // Groups one InnerCancelInfo per joined row under its entry's report data id. Example: two
        // entries both pointing at report data 100 give 100 → a two-element list, in row order.
        Map<Long, List<InnerCancelInfo>> cancelInfoMap = new HashMap<>(16);
        while (innerCancelInfoDataSet.hasNext()) {
            Row innerCancelInfoRow = innerCancelInfoDataSet.next();
            String cancelEntryReportDataIdProperty = String.join(".",
                    "entryentity", "reportdataid");
            Long reportDataId = innerCancelInfoRow.getLong(cancelEntryReportDataIdProperty);
            InnerCancelInfo innerCancelInfo = new InnerCancelInfo();
            innerCancelInfo.setSumPlanRecordId(innerCancelInfoRow.getLong("sumplanrecordid"));
            // The organisation and the amount unit below come from the plan summary record, not
            // the offset entry, so all entries under one summary share them.
            innerCancelInfo.setSumOrgMemberId(innerCancelInfoRow.getLong("reportorg"));
            innerCancelInfo.setInnerCancelRecordId(innerCancelInfoRow.getLong("id"));
            innerCancelInfo.setInnerCancelDetailId(innerCancelInfoRow.getLong(String.join(".",
                    "entryentity", "id")));
            innerCancelInfo.setOffsetAmt(innerCancelInfoRow.getBigDecimal(String.join(".",
                    "entryentity", "cancelamt")));
            innerCancelInfo.setAmountUnit(AmountUnit.getByNumber(innerCancelInfoRow.getString("amountunit")));
            // computeIfAbsent creates the list on the first row for each report data id, and later
            // rows with that id append to it.
            List<InnerCancelInfo> innerCancelInfoList = cancelInfoMap.computeIfAbsent(reportDataId, key -> new ArrayList<>(5));
            innerCancelInfoList.add(innerCancelInfo);
        }
        return cancelInfoMap;
    }
}
