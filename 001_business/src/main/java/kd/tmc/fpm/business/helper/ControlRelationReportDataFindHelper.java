/*
 * Finds, in a prebuilt index of report data, the rows that one control strategy detail controls
 * for a given report data row. It copies the row's system-dimension values into a
 * DimensionInfoBean. It may swap the period value for the current or parent period, and it swaps
 * the subject value for the detail's subject. Optional detail-basis dimensions are added before
 * the index lookup, and detail-field values filter the result afterwards. The only state is the
 * ControlContext, used to resolve the fund plan system from the strategy's system id, and
 * getInstance builds a fresh helper on each call.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 按控制策略或者控制策略明细项查询条件，在编制数据列表中获取已控制数据
 */
public class ControlRelationReportDataFindHelper {

    private static final Log logger = LogFactory.getLog(ControlRelationReportDataFindHelper.class);

    private ControlContext controlContext;

    public static ControlRelationReportDataFindHelper getInstance(ControlContext controlContext){
        return new ControlRelationReportDataFindHelper(controlContext);
    }

    private ControlRelationReportDataFindHelper(ControlContext controlContext){
        this.controlContext = controlContext;
    }

    /**
     * An empty index short-circuits to a new empty list. Precondition: the system's report types
     * must include one whose report period id equals currPeriodMember's period type id, or the
     * lookup below throws NoSuchElementException.
     */
    public List<ReportData> getControlReportDataList(QueryIndexInfo<Long, ReportData> relateReportDataQueryIndex,
                                                     ControlStrategyDetail controlStrategyDetail, ReportData reportData, ControlStrategy controlStrategy,
                                                     PeriodMember currPeriodMember) {
        if (EmptyUtil.isEmpty(relateReportDataQueryIndex)) {
            return new ArrayList<>(2);
        }
        // 判断按明细控制还是按当期控制，按当期控制要找到明细项的维度信息的维度，也需要根据控制类型，筛选不同维度范围的维度信息
        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = controlStrategyDetail
            .getDetailControlBasisList();
        // Only dimensions whose type is in the system dimension type list are copied from
        // reportData; this bean is then changed in place by every later step and used as the index
        // query.
        DimensionInfoBean dimensionInfoBean =
                DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, t -> DimensionType.getSystemDimensionTypeList().contains(t.getDimType()));
        Long systemId = controlStrategy.getSystemId();
        FundPlanSystem system = controlContext.getSystem(systemId);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 判断主要计划适用的期间类型中是否存在明细适用期间，如果存在才存在按明细控制的维度，否则使用期间维度的上级期间查找控制数据
        List<ReportPeriodType> reportTypeList = system.getReportTypeList();
        ReportPeriodType reportPeriodType =
            reportTypeList.stream().filter(rt -> Objects.equals(rt.getReportPeriodId(), currPeriodMember.getPeriodTypeId())).findFirst().get();
        logger.info("编制数据：{}，原始维度信息:{}", reportData.getId(), dimensionInfoBean);
        // The period is swapped only when the report period type has a detail period type and the
        // strategy controls by current period. If reportData's period equals currPeriodMember, the
        // current id is kept; otherwise the parent id is used, so control data is looked up at the
        // upper period.
        if (Objects.nonNull(reportPeriodType.getDetailPeriodType())
            && controlStrategy.getPeriodControlStrategyType() == PeriodControlStrategyType.CURRENT_CONTROL) {
            logger.info("控制策略：{}为按当期控制", controlStrategy.getName());
            // 如果被是被当期控制的，搜索控制数据时，需要使用当前期间的同级期间或父级期间来做为查询条件
            dimensionInfoBean.replaceValueIfContains(currPeriodMember.getDimensionId(),
                Objects.equals(reportData.getReportPeriodId(), currPeriodMember.getId()) ? currPeriodMember.getId()
                    : currPeriodMember.getParentId());
        }
        // Querying with the detail's subject instead of the row's own subject finds data booked
        // under the subject that the strategy detail controls.
        dimensionInfoBean.replaceValueIfContains(subjectDim.getId(), controlStrategyDetail.getSubjectId());
        logger.info("编制数据：{}处理控制方式是按明细项控还是按当期控后的维度信息：{}", reportData.getId(), dimensionInfoBean);
        // With no detail control basis, the subject and period query alone decides the result.
        if (EmptyUtil.isEmpty(detailControlBasisList)){
            return relateReportDataQueryIndex.findList(dimensionInfoBean);
        }
        // Each non-DETAILDIM basis becomes an extra query dimension, holding the value that
        // reportData itself has for that dimension. This narrows the index lookup to rows that
        // share those optional dimension values.
        detailControlBasisList.stream().filter(detailControlBasis -> detailControlBasis.getDimensionType() != DimensionType.DETAILDIM)
            .forEach(detailControlBasis -> dimensionInfoBean.addDimensionInfo(detailControlBasis.getDimensionId(), reportData.getDimValByDimensionId(detailControlBasis.getDimensionId())));
        logger.info("编制数据：{}，对应的控制策略：{}，明细控制项：{}存在按明细项控，处理可选可选维度后的维度信息：{}", reportData.getId(), controlStrategy.getName(), controlStrategyDetail.getSubjectName(),
                dimensionInfoBean);
        // 再去找设置了明要求的字段，进行二次筛选即可
        List<ReportData> reportDataList = relateReportDataQueryIndex.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(reportDataList)) {
            return reportDataList;
        }
        // DETAILDIM bases are not index keys. Their dimension ids are collected here and matched
        // against detail-field values after the lookup.
        Set<Long> detailControlBaseDimensionIds = detailControlBasisList.stream().filter(detailControlBasis -> detailControlBasis.getDimensionType() == DimensionType.DETAILDIM)
                .map(ControlStrategyDetail.DetailControlBasis::getDimensionId).collect(Collectors.toSet());
        logger.info("编制数据：{}，对应的控制策略：{}，明细控制项：{}存在按明细字段控：{}", reportData.getId(), controlStrategy.getName(),
            controlStrategyDetail.getSubjectName(), detailControlBaseDimensionIds);
        // When no basis is DETAILDIM, the index result is already final.
        if (EmptyUtil.isEmpty(detailControlBaseDimensionIds)){
            return reportDataList;
        }
        // 找到编制数据的明细字段值
        Map<Long, Object> detailDimValueMap =
            DimensionInfoHelper.getDetailDimValueMap(reportData, detailControlBaseDimensionIds);
        logger.info("编制数据:{}对应的明细字段值信息：{}", reportData.getId(), detailDimValueMap);
        Predicate<ReportData> predicate = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
        // Keeps only rows whose detail-field values satisfy the predicate built from reportData's
        // own detail values for the collected dimension ids.
        return reportDataList.stream().filter(predicate::test).collect(Collectors.toList());
    }
}
