/*
 * Converts per-currency report data into one report-currency figure. After the inherited build it
 * does nothing for detail templates, or when no report-currency virtual member is set. Otherwise
 * it puts that member at the front of the currency template dimension's scope. Each leaf whose
 * dimension info contains the member and has no data gets one new ReportData summing the matching
 * original-currency leaves at the report's exchange rates. Leaf data is then written back into the
 * report. When the header hides currencies, original-currency rows are cleared and the scope keeps
 * only the report currency.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class AnalysisReportDataRebuildService extends AbstractAnalysisReportDataBuildService {

    public AnalysisReportDataRebuildService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    @Override
    protected void rebuildData() {
        super.rebuildData();

        // 明细模板不需要考虑币别换算
        if (analysisTemplate.getTemplateType().isDetail()) {
            return;
        }

        // 找到币别模板维度
        TemplateDim currencyDim =
                analysisTemplate.getAllTemplateDim().stream().filter(td -> td.getDimType().isCurrencyDim()).findFirst().get();
        List<Long> memberScope = currencyDim.getMemberScope();

        // Without a report-currency member, amounts stay in their original currencies and the
        // currency scope is left as it was.
        if (EmptyUtil.isEmpty(reportCurrencyVirtualMemberId)) { // 按照原币
            return;
        }

        // The original currencies are copied before the virtual member is added, so the loop in
        // the consumer visits only the currencies the template already listed.
        Set<Long> originalScope = new HashSet<>(memberScope); // 保存原始币别信息
        memberScope.remove(reportCurrencyVirtualMemberId);
        // Removing the member first avoids a second entry when it was already in the scope once.
        memberScope.add(0, reportCurrencyVirtualMemberId); // 本位币成员放在首位
        // 遍历树汇总至本位币
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
        List<TreeNode> leafList = indexTree.getLeafList();
        Consumer<TreeNode> treeNodeConsumer = getTreeNodeConsumer(currencyDim, originalScope, indexTree);

        // 挑选出所有本位币维度,进行汇总
        leafList.stream()
                .filter(td -> td.getDimInfoBean().containsMemberId(reportCurrencyVirtualMemberId))
                .forEach(treeNodeConsumer::accept);
        // 赋值回报表
        List<ReportData> reportDataList = leafList.stream()
                .map(TreeNode::getDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ReportData.class::cast)
                .collect(Collectors.toList());
        analysisReport.setReportDataList(reportDataList);

        // The scope is trimmed only after the data is built, so the conversion loop above still
        // saw every original currency.
        boolean displaycurrency = header.isDisplaycurrency();
        // 不展示币别时，只保留本位币成员
        if (!displaycurrency) {
            memberScope.removeIf(memberId -> !Objects.equals(memberId, reportCurrencyVirtualMemberId));
        }
    }

    private Consumer<TreeNode> getTreeNodeConsumer(TemplateDim currencyDim, Set<Long> originalScope, DimensionIndexTree indexTree) {
        Long currencyDimDimensionId = currencyDim.getDimensionId();
        Dimension currencyDimension = system.getMainDimensionByDimensionId(currencyDimDimensionId);
        // When currency member ids repeat, the first member is kept, so toMap does not throw.
        Map<Long, DimMember> currencyMemberMap =
                currencyDimension.getAllDimMemberList()
                        .stream()
                        .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // The node's own DimensionInfoBean is mutated to look up sibling currency nodes; after the
        // loop it is set back to the report currency.
        return reportCurrencyTreeNode -> {
            List<Object> reportCurrencyTreeNodeDataList = reportCurrencyTreeNode.getDataList();
            if (EmptyUtil.isNoEmpty(reportCurrencyTreeNodeDataList)) { // 本位币节点已有数据，不再汇总
                return;
            }

            DimensionInfoBean dimensionInfoBean = reportCurrencyTreeNode.getDimInfoBean();
            ReportData reportCurrencyRd = null;
            // 遍历各原币对应的树节点
            for (Long currency : originalScope) {
                dimensionInfoBean.replaceValueIfContains(currencyDimDimensionId, currency);
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                if (Objects.isNull(treeNode)) {
                    continue;
                }
                List<Object> dataList = treeNode.getDataList();
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                // 按汇率计算，并且累加在一起
                for (Object data : dataList) {
                    if (!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData reportData = (ReportData) data;
                    // The first usable row is cloned with its currency swapped for the virtual
                    // member; rows from every other currency add onto it, giving at most one
                    // report-currency row per leaf.
                    reportCurrencyRd = createReportCurrencyRdIfNeed(currency, reportCurrencyRd, reportData);
                    if (reportCurrencyRd == null) { // 维度值中找不到该币别时跳过该条数据
                        continue;
                    }
                    // The exchange-rate key is the currency member's source id, not its member id,
                    // and the member must be in currencyMemberMap.
                    addAmount2ReportCurrency(reportCurrencyRd, reportData, currencyMemberMap.get(currency).getSourceId());
                }

                // 不展示币别时，清除原币数据
                if (!header.isDisplaycurrency()) {
                    // This leaf's original-currency list is emptied in place, so its rows are not
                    // gathered into the report when currencies are hidden.
                    dataList.clear();
                }
            }
            dimensionInfoBean.replaceValueIfContains(currencyDimDimensionId, reportCurrencyVirtualMemberId);
            // A null list is replaced by an attached empty one so that the converted row stays on
            // the leaf.
            if (reportCurrencyTreeNodeDataList == null) {
                reportCurrencyTreeNodeDataList = new ArrayList<>(2);
                reportCurrencyTreeNode.setDataList(reportCurrencyTreeNodeDataList);
            }
            if (reportCurrencyRd != null) {
                reportCurrencyTreeNodeDataList.add(reportCurrencyRd);
            }
        };
    }

    // 不断地累加金额
    private void addAmount2ReportCurrency(ReportData reportCurrencyRd, ReportData reportData, Long currencyId) {
        reportCurrencyRd.addPlanAmt(calculateAmt(reportData.getPlanAmt(), currencyId));
        reportCurrencyRd.addLockAmt(calculateAmt(reportData.getLockAmt(), currencyId));
        reportCurrencyRd.addActAmt(calculateAmt(reportData.getActAmt(), currencyId));
        reportCurrencyRd.addReportPlanAmt(calculateAmt(reportData.getReportPlanAmt(), currencyId));
        reportCurrencyRd.addOriginalPlanAmt(calculateAmt(reportData.getOriginalPlanAmt(), currencyId));
        reportCurrencyRd.addPlanReferenceAmt(calculateAmt(reportData.getPlanReferenceAmt(), currencyId));
    }

    // 按汇率把原币金额折算为本位币金额
    private BigDecimal calculateAmt(BigDecimal originalAmt, Long currencyId) {
        // An empty amount adds zero.
        if (EmptyUtil.isEmpty(originalAmt)) {
            return BigDecimal.ZERO;
        }
        // A currency with no rate in the report's map counts at rate 1.
        BigDecimal rate = analysisReport.getExchangeRateMap().getOrDefault(currencyId, BigDecimal.ONE);
        // 保留两位小数，四舍五入
        return originalAmt.multiply(rate).divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP);
    }

    /**
     * Returns the existing report-currency row; otherwise it clones the row, puts the virtual
     * member in place of the original currency and zeroes the amounts. It returns null when the
     * currency is not among the clone's dimension values.
     */
    private ReportData createReportCurrencyRdIfNeed(Long currency, ReportData reportCurrencyRd, ReportData reportData) {
        if (reportCurrencyRd == null) {
            // 不存在则克隆一份
            reportCurrencyRd = new ReportData(reportData);
            int index = reportCurrencyRd.getDimValList().indexOf(currency);
            if (index == -1) {
                return null;
            }
            // 把原来的原币成员替换为本位币成员
            reportCurrencyRd.getDimValList().set(index, reportCurrencyVirtualMemberId);
            reportCurrencyRd.clearAmt();
        }
        return reportCurrencyRd;
    }
}
