/*
 * Before a pre-occupy or a cancel-occupy is validated, builds extra summed plan rows for
 * parameters that matched detail dimensions under a strategy that is not DETAIL_PERIOD_CONTROL,
 * then hands over to the wrapped strategy. detailCurrentControlDataFillIfNeed selects those
 * parameters and gathers, into one shared DimValueListInfo, their detail values, system and
 * optional members, and every child period of the report period. doQueryAndFill runs one query
 * from that and, per parameter, adds the matching child-period rows into a new row keyed by the
 * report period. The new rows go into each parameter's detail bitmap and data lists before
 * super.validate() runs.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 按明细维度控并且按当期的执行策略
 *
 */
public class DetailCurrentControlDataFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    /**
     * Read once when the object is built; field initializers run after the superclass constructor
     * returns, so controlContext must already be set by then, and a later replacement of this
     * object in the context is not seen here.
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();

    public DetailCurrentControlDataFillControlExecuteStrategy(AbstractControlExecuteStrategy abstractControlExecuteService) {
        super(abstractControlExecuteService);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        // Only pre-occupy and cancel-occupy get the extra rows; every other operation goes
        // straight to the wrapped validation. The fill must run first so the rows it adds exist
        // when super.validate() runs.
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        if (planExecuteOpType.isOccupy() || planExecuteOpType.isOccupyCancel()) {
            detailCurrentControlDataFillIfNeed();
        }
        return super.validate();
    }

    private void detailCurrentControlDataFillIfNeed() {
        logger.info("预占或取消预占，如果匹配到了明细表中的明细维度，并且控制策略按当期控，填充当期数据。。。。");

        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // Indexes every dimension of every plan system by id; when two systems list the same id,
        // the first one met is kept instead of failing on the duplicate key.
        Map<Long, Dimension> dimensionMap = controlContext.getAllFundPlanSystem()
                .stream()
                .map(FundPlanSystem::getDimList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        // 为了根据id快速查找到期间维度
        Set<Long> reportPeriodIds = controlExecuteParamList.stream()
                .map(ControlExecuteParam::getReportData)
                .map(ReportData::getReportPeriodId)
                .collect(Collectors.toSet());
        // Keeps only period members that some parameter reports on, cast to PeriodMember so their
        // child periods can be read; doQueryAndFill reuses this map.
        Map<Long, PeriodMember> periodMemberMap = dimensionMap.values().stream()
                .filter(dimension -> dimension.getDimType().isPeriodDim())
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(dimMember -> reportPeriodIds.contains(dimMember.getId()))
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // Shared by all selected parameters: one query is built from the union of their values,
        // and the per-system index built later separates the rows again.
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        Set<Long> reportIds = new HashSet<>(10);
        List<ControlExecuteParam> needQueryList = new ArrayList<>(controlExecuteParamList.size());
        // 先筛选出需要按明细维度控的策略
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 没有匹配到明细维度，不控
            if (!controlExecuteParam.matchedDetail() || !controlExecuteParam.isAccurateMatch()) {
                continue;
            }
            // To be selected a parameter must pass every check: a configured strategy that is not
            // detail-period control, detail dims for its subject, a detail-table hit on them, and
            // a report period with child periods.
            Long reportOrgId = controlExecuteParam.getReportOrgId();
            Long reportTypeId = controlExecuteParam.getReportTypeId();
            ControlStrategy controlStrategy = controlContext.getControlStrategy(controlExecuteParam.getSystemId(), reportTypeId, reportOrgId);
            // 可能没配置控制策略
            if (Objects.isNull(controlStrategy)) {
                continue;
            }
            PeriodControlStrategyType periodControlStrategyType = controlStrategy.getPeriodControlStrategyType();
            if (periodControlStrategyType == PeriodControlStrategyType.DETAIL_PERIOD_CONTROL) {
                continue;
            }
            ReportData reportData = controlExecuteParam.getReportData();
            Long subjectId = controlExecuteParam.getSubjectId();
            DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);
            if (EmptyUtil.isEmpty(detailControlInfo)) {
                continue;
            }
            Set<Long> detailControlDimIds = detailControlInfo.getDetailDimIds(subjectId);
            if (EmptyUtil.isEmpty(detailControlDimIds)) {
                continue;
            }
            BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
            // findOne yields a row id only if the detail table holds a row under these detail
            // dims; an empty result means there is nothing to sum.
            Long one = detailDimBitMap.findOne(detailControlDimIds);
            // 未在明细表中找到按明细维度控的数据
            if (EmptyUtil.isEmpty(one)) {
                continue;
            }
            PeriodMember periodMember = periodMemberMap.get(reportData.getReportPeriodId());
            List<DimMember> children = periodMember.getChildren();
            if (EmptyUtil.isEmpty(children)) {
                continue;
            }
            // 明细字段匹配到的具体值，包括系统内置和自定义的
            Map<TemplateDim, Object> detailMatchInfo = controlExecuteParam.getDetailMatchInfo();
            Map<Long, Object> detailValueMap = detailMatchInfo.entrySet().stream()
                    .collect(Collectors.toMap(entry -> entry.getKey().getDimensionId(), Map.Entry::getValue));
            // Extra-field detail values are added as strings; other detail dims keep the matched
            // value as it is.
            detailControlDimIds.forEach(detailDimId -> dimValueListInfo.addDimensionValue(dimensionMap.get(detailDimId), dimensionMap.get(detailDimId).getDetailDimType().isExtraField() ? StringHelper.getStringValue(detailValueMap.get(detailDimId)) : detailValueMap.get(detailDimId)));

            DimensionInfoBean dimensionInfoBean = controlExecuteParam.getDimensionInfoBean();
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(subjectId);
            // dimensionIdList and memberIdList are parallel, so index i pairs a dimension with its
            // member. The period dim is widened to all child periods, system and optional dims
            // keep the matched member, and any other dim is left out so it does not narrow the
            // query.
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Dimension dimension = dimensionMap.get(dimensionIdList.get(i));
                DimensionType dimType = dimension.getDimType();
                if (dimType.isPeriodDim()) {
                    dimValueListInfo.addDimensionListValue(dimension, children.stream().map(DimMember::getId).collect(Collectors.toList()));
                } else if (dimType.isSystemDim()) {
                    dimValueListInfo.addDimensionValue(dimension, memberIdList.get(i));
                } else if (optionalDimIds.contains(dimension.getId())) {
                    dimValueListInfo.addDimensionValue(dimension, memberIdList.get(i));
                }
            }
            // If no parameter gets here, nothing is added to dimValueListInfo and doQueryAndFill
            // stops at its isEmpty check.
            needQueryList.add(controlExecuteParam);
            reportIds.add(reportData.getReportId());
        }
        doQueryAndFill(needQueryList, reportIds, dimValueListInfo, periodMemberMap);
        logger.info("填充当期数据完毕....");
    }

    private void doQueryAndFill(List<ControlExecuteParam> needQueryList, Set<Long> reportIds, DimValueListInfo dimValueListInfo, Map<Long, PeriodMember> periodMemberMap) {
        if (dimValueListInfo.isEmpty()) {
            return;
        }
        IReportDataQueryService bizService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        // One query covers every selected parameter, limited to their report ids and the collected
        // dimension values.
        List<ReportData> reportDataList = bizService.queryReportDataForAllSystem(t -> {
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setReportIdS(new ArrayList<>(reportIds));
        });
        logger.info("存在按明细维度控，并且按当期控的数据，查询到的所有当期数据条数：{}", reportDataList.size());
        Map<Long, List<ReportData>> systemReportDataMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getSystemId));
        // 每个体系生成一份索引
        Map<Long, QueryIndexInfo<Long, ReportData>> queryIndexInfoMap = new HashMap<>(systemReportDataMap.size());
        // One generated id per selected parameter, polled in loop order; ids of parameters skipped
        // below are left unused.
        Deque<Long> idDeque = CommonUtils.batchGenerateIds(needQueryList.size());
        for (ControlExecuteParam controlExecuteParam : needQueryList) {
            Long systemId = controlExecuteParam.getSystemId();
            List<ReportData> systemReportDataList = systemReportDataMap.get(systemId);
            if (EmptyUtil.isEmpty(systemReportDataList)) {
                continue;
            }
            // Works on a copy so that removing dims and swapping period values does not change the
            // parameter's own DimensionInfoBean, which is logged below as matched.
            DimensionInfoBean dimensionInfoBean = controlExecuteParam.getDimensionInfoBean().copy();
            // 根据当前期间维度的值查询到所有的当期数据
            ReportData reportData = controlExecuteParam.getReportData();
            PeriodMember periodMember = periodMemberMap.get(reportData.getReportPeriodId());
            // The period dimension stays in the key because each child period is put into it one
            // at a time in the loop below; a copy without it decides which dims are pruned.
            DimensionInfoBean noPeriodDimensionInfoBean = dimensionInfoBean.copy();
            noPeriodDimensionInfoBean.removeDimensionInfo(periodMember.getDimensionId());
            DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);
            Long subjectId = controlExecuteParam.getSubjectId();
            Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(subjectId);
            List<Long> dimensionIdList = noPeriodDimensionInfoBean.getDimensionIdList();
            // Pruning ignores the period dim: of the remaining dims the first four are always
            // kept, and any later dim not in the optional set is removed from the lookup key. E.g.
            // [A,B,C,D,E,F] with optional {F} removes E, so rows differing only in E all match.
            if (dimensionIdList.size() > 4) {
                List<Long> waitDelete = dimensionIdList.subList(4, dimensionIdList.size())
                        .stream()
                        .filter(id -> !optionalDimIds.contains(id))
                        .collect(Collectors.toList());
                waitDelete.forEach(dimensionInfoBean::removeDimensionInfo);
            }
            // A system's index is built on first use and reused by later parameters of the same
            // system.
            QueryIndexInfo<Long, ReportData> queryIndexInfo = queryIndexInfoMap.computeIfAbsent(systemId, k ->
                    QueryIndexInfoMapGenerator.buildReportDataIndex(systemReportDataList, controlContext.getSystem(systemId)));
            List<DimMember> children = periodMember.getChildren();
            // Starts from a copy of the parameter's row with amounts cleared and a new id, so the
            // sum is kept apart from the source row.
            ReportData result = new ReportData(reportData);
            result.clearAmt();
            result.setId(idDeque.poll());
            int count = 0;
            for (DimMember dimMember : children) {
                // Puts this child period into the key in place of the report period.
                dimensionInfoBean.replaceValueIfContains(dimMember.getDimensionId(), dimMember.getId());
                // The key now holds this child period, so only rows of that child period are
                // found.
                List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(list)) {
                    continue;
                }
                // Rows must also carry the same detail-dim values as the parameter's own row; the
                // index key does not check detail fields.
                Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, detailControlInfo.getDetailDimIds(subjectId));
                // 匹配对应的明细维度
                Predicate<ReportData> predicate = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
                List<ReportData> dataList = list.stream().filter(predicate).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                count += dataList.size();
                // Each matching row is added to result, whose amounts were cleared above; count is
                // the number of rows added over all child periods.
                dataList.forEach(result::add);
                // 这里使用生成的ID，需要记录来源ID，且去重
                result.setSourceIdList(dataList.stream().map(ReportData::getId).distinct().collect(Collectors.toList()));
            }
            logger.info("业务单据：{}，体系：{}，匹配到的维度组合：{}，按明细维度：{}控，生成的大期间数据id：{}，计划额度总金额：{}，符合条件的总记录：{}",
                    controlExecuteParam.getBillBizInfo().getBillNo(),
                    controlContext.getSystem(systemId).getName(),
                    controlExecuteParam.getDimensionInfoBean(),
                    result.getId(),
                    result.getPlanAmt(),
                    count);
            List<TemplateDim> dimList = result.getDimList();
            //替换期间维度的值
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.getDimType().isPeriodDim()) {
                    // Sets the first period dim's value to the report period id, so the summed row
                    // is keyed by the report period rather than a child period.
                    result.getDimValList().set(i, result.getReportPeriodId());
                    break;
                }
            }
            //该数据也需要记录在明细表中
            BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
            // The new row is filed under the same detail dims as the parameter's own row, so
            // lookups by those dims also find it.
            Set<Long> detailDimIds = detailDimBitMap.getKeys(reportData.getId());
            detailDimBitMap.addValue(detailDimIds, result.getId());
            // 将大期间数据添加到可能需要的数据列表中
            controlExecuteParam.getOptionalMaybeNeedReportDataList().add(result);
            // 删除预占时，大期间数据也加入关联数据列表
            if(controlContext.getPlanExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_DELETE){
                // Only on pre-occupy delete is the summed row also added as related data;
                // otherwise it is only in the possibly-needed list.
                controlExecuteParam.getRelateReportDataList().add(result);
            }
        }
    }
}
