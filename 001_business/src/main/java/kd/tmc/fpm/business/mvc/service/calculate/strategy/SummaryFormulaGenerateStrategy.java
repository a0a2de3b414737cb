/*
 * Builds summary formulas that make a report cell the sum of the cells of its child accounts.
 * generateFormula keeps the template account settings whose input type is SUMMARY, and calls
 * findChildReportData for each non-auxiliary cell on such an account. That method walks the
 * setting's children and builds a lookup key for each child: the cell's coordinates with the
 * account swapped for the child's. It then collects the cells found in the report's dimension
 * index tree. Cells whose children resolve to no data get no formula.
 */
package kd.tmc.fpm.business.mvc.service.calculate.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.mvc.service.calculate.FormulaGenerateStrategy;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 汇总公式
 */
public class SummaryFormulaGenerateStrategy implements FormulaGenerateStrategy {

    private static final Log LOGGER = LogFactory.getLog(SummaryFormulaGenerateStrategy.class);

    @Override
    public List<ReportDataFormula> generateFormula(Report report, FundPlanSystem system) {
        // 1、获取表页中科目的填报类型
        ReportTemplate template = report.getTemplate();
        // Null settings are dropped before the input type is read.
        List<TemplateAccountSetting> summaryAcctSettings = template.getAccountSettings().stream()
                .filter(Objects::nonNull).filter(item -> ReportInputType.SUMMARY == item.getInputType())
                .collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two summary settings share an account
        // member id.
        Map<Long, TemplateAccountSetting> accountSettingMap = summaryAcctSettings.stream()
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));

        // 2、遍历所有reportData中科目为汇总填报时
        DimensionIndexTree indexTree = report.getIndexTree();
        List<ReportData> reportDataList = report.getReportDataList();
        List<ReportDataFormula> result = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            if (Objects.isNull(accountId)) {
                continue;
            }
            // Cells on accounts without a summary setting are not summed.
            TemplateAccountSetting templateAccountSetting = accountSettingMap.get((Long) accountId);
            if (Objects.isNull(templateAccountSetting)) {
                continue;
            }

            // 3、获取模板科目设置里中的子科目
            List<ReportData> coords = findChildReportData(reportData, templateAccountSetting, indexTree);
            // An empty list means there was no child setting or no child cell, so there is nothing
            // to sum.
            if (EmptyUtil.isEmpty(coords)) {
                continue;
            }

            // 4、自己，变成自己 = sum(子科目)
            Formula formula = FormulaHelper.getFormula(reportData, coords);

            // 5、将公式实例封装成ReportDataFormula对象
            ReportDataFormula reportDataFormula = new ReportDataFormula();
            reportDataFormula.setReportDataId(reportData.getId());
            reportDataFormula.setFormula(formula);
            result.add(reportDataFormula);
        }

        return result;
    }

    /**
     * Unlike the custom-formula strategy, a child with no cells is only logged and skipped, so the
     * sum covers whichever children were found. Example: for children A and B, where A matches
     * cells 5 and 6 and B matches none, the result is [5, 6].
     */
    private List<ReportData> findChildReportData(ReportData reportData, TemplateAccountSetting acctSetting, DimensionIndexTree indexTree) {
        List<TemplateAccountSetting> children = acctSetting.getChildren();
        // Null or empty children return an immutable empty list.
        if (children == null || children.size() == 0) {
            return Collections.emptyList();
        }

        List<ReportData> coords = new ArrayList<>(children.size());
        for (TemplateAccountSetting childAcctSetting : children) {
            Long childAcctMemId = childAcctSetting.getAccountMemId();
            List<ReportData> result = Lists.newArrayList();
            DimensionInfoBean dimensionInfoBean = getDimensionInfoBean(reportData, childAcctMemId);
            try {
                // A failed lookup is logged and treated as no cells.
                result = findAcctReportData(indexTree, reportData, dimensionInfoBean);
            } catch (Exception e) {
                LOGGER.warn("reportData:{}，childSubjectId:{}", reportData.getId(), childAcctMemId, e);
            }
            if (CollectionUtils.isEmpty(result)) {
                LOGGER.info("计划编制id：{},计划科目id：{}", reportData.getId(), childAcctMemId);
            }
            // Order follows the children list, then the node's data order within each child.
            coords.addAll(result);
        }

        return coords;
    }

    /**
     * Returns the cells on the matching index node. The result is an empty list when the node is
     * missing (which is logged) or holds no data.
     */
    private List<ReportData> findAcctReportData(DimensionIndexTree indexTree, ReportData reportData, DimensionInfoBean dimensionInfoBean) {
        List<ReportData> result = Lists.newArrayList();
        TreeNode treeNode = indexTree.find(dimensionInfoBean);

        if (treeNode != null) {
            List<Object> dataList = treeNode.getDataList();
            if (CollectionUtils.isNotEmpty(dataList)) {
                result = dataList.stream().map(item -> (ReportData) item).collect(Collectors.toList());
            }
        } else {
            LOGGER.warn("ReportService findAcctReportData tree node is null, reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
        }

        return result;
    }

    /**
     * Uses the first SUBJECTS dimension of the cell; Optional.get throws NoSuchElementException if
     * there is none. Because findChildReportData calls this outside its try, that exception
     * reaches generateFormula.
     */
    private DimensionInfoBean getDimensionInfoBean(ReportData reportData, Long childAcctMemId) {
        List<TemplateDim> dimList = reportData.getDimList();
        TemplateDim templateDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, templateDim.getDimensionId(), childAcctMemId);
        return dimensionInfoBean;
    }
}
