/*
 * Builds a callback that takes a matched report data row and an amount. It walks the chain of
 * parent subjects that the control strategy defines for the row's subject. At each ancestor it
 * updates lock amounts in a ControlAmountCache for the rows of the same report under that subject.
 * Strategy details are indexed by subject id once, when the callback is built, and that index is
 * shared by every call.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.impl.ControlStrategyDelegate;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ControlHelper {

    /**
     * 获取递归上级 可用余额 封装lambda 第一位:余额缓存器 第二位:控制策略 第三位:索引数据 第四位:策略代理类
     */
    public static BiConsumer<ReportData, BigDecimal> getUpperSubjectOccupyAmtConsumer(final ControlAmountCache copy, final ControlStrategy controlStrategy, final QueryIndexInfo<Long, ReportData> dataQueryIndexInfo, final ControlStrategyDelegate controlStrategyDelegate) {
        // If two details share a subject id, the first one is kept.
        Map<Long, ControlStrategyDetail> controlStrategyDetailMap = controlStrategy.getControlStrategyDetails()
                .stream()
                .collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity(), (a, b) -> a));
        return (matchedReportData, waitReleaseAmt) -> {
            Object subjectId = matchedReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            ControlStrategyDetail controlStrategyDetail = controlStrategyDetailMap.get(subjectId);
            // Rows whose subject has no detail in the strategy are left untouched.
            if (Objects.isNull(controlStrategyDetail)) {
                return;
            }
            Report report = controlStrategyDelegate.getReportById(matchedReportData.getReportId());
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(matchedReportData,
                    report.getTemplate());
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // 获取科目的位置
            int subjectIndex = memberIdList.indexOf(subjectId);
            // 正常 不应该触发此逻辑 此处返回即可
            if (subjectIndex == -1) {
                return;
            }
            // 解析科目id 按照科目id设置
            Long parentId = controlStrategyDetail.getParentId();
            ControlStrategyDetail parentControlStrategyDetail;
            // The walk stops at the first parent id with no strategy detail; e.g. subject C with
            // parent B, and B with parent A, updates the rows for B and then A.
            while (Objects.nonNull(parentControlStrategyDetail = controlStrategyDetailMap.get(parentId))) {
                // Each step works on a fresh copy, so only the subject slot changes and the
                // original dimension info keeps the matched subject.
                DimensionInfoBean copyInfo = dimensionInfoBean.copy();
                copyInfo.getMemberIdList()
                        .set(subjectIndex, parentId);
                List<ReportData> relateUpperReportDataList = dataQueryIndexInfo.findList(copyInfo);
                // Index lookups can return rows of other reports, so only rows of the matched
                // row's report are kept.
                relateUpperReportDataList = relateUpperReportDataList.stream()
                        .filter(rd ->
                                Objects.equals(matchedReportData.getReportId(), rd.getReportId()))
                        .collect(Collectors.toList());
                // init is called with these rows for the strategy's system before each row's lock
                // amount is updated with the value getReportActAmount derives from waitReleaseAmt.
                copy.init(relateUpperReportDataList, controlStrategy.getSystemId());
                relateUpperReportDataList.forEach(rd -> copy.updateLockAmount(rd.getId(), rd.getReportActAmount(waitReleaseAmt)));
                // 移动 继续往上查找
                parentId = parentControlStrategyDetail.getParentId();
            }
        };
    }
}
