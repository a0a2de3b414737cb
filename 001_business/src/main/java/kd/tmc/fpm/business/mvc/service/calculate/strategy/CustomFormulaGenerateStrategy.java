/*
 * Builds spreadsheet formulas for report cells whose account is set to formula input in the report
 * template. generateFormula picks those cells, reads the account's formula text of bracketed
 * account ids joined by plus and minus, and passes it to convertToExcelFunc. That method swaps
 * each bracketed id for the ids of the cells found in the report's dimension index tree. Those
 * cells share the current cell's coordinates but carry the referenced account;
 * getDimensionInfoBean builds the lookup key and findAcctReportData reads the tree node. Cells
 * whose formula text is empty, or whose referenced accounts cannot all be resolved, get no
 * formula.
 */
package kd.tmc.fpm.business.mvc.service.calculate.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import org.apache.commons.lang3.StringUtils;

/**
 * 自定义公式
 */
public class CustomFormulaGenerateStrategy implements FormulaGenerateStrategy {

    private static final Log LOGGER = LogFactory.getLog(CustomFormulaGenerateStrategy.class);

    @Override
    public List<ReportDataFormula> generateFormula(Report report, FundPlanSystem system) {
        // 1、获取表页中科目的填报类型
        ReportTemplate template = report.getTemplate();
        // Null entries are dropped before getInputType is called, and only settings whose input
        // type is FORMULA are kept.
        List<TemplateAccountSetting> summaryAcctSettings = template.getAccountSettings().stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toList());
        // Keyed by account member id. Collectors.toMap throws IllegalStateException if two formula
        // settings share an account, so each account may appear only once.
        Map<Long, TemplateAccountSetting> accountSettingMap = summaryAcctSettings.stream()
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
        // 2、遍历所有reportData中科目为公式填报时
        Set<Long> accountSettingsId = accountSettingMap.keySet();
        DimensionIndexTree indexTree = report.getIndexTree();
        List<ReportData> reportDataList = report.getReportDataList();
        List<ReportDataFormula> result = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            // Auxiliary-info cells never receive a formula.
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Cells without a subject value cannot be matched to an account setting; the later
            // casts assume the value is a Long.
            if (Objects.isNull(accountId)) {
                continue;
            }

            // 公式填报时
            if(!accountSettingsId.contains((Long) accountId)) {
                // 非公式填报就跳过
                continue;
            }
            // 3、获取模板科目设置里中的公式(如：[科目id]+[科目id])
            String formulaStr = accountSettingMap.get((Long) accountId).getFormula();
            // A formula setting with blank text produces nothing for the cell.
            if (StringUtils.isEmpty(formulaStr)) {
                continue;
            }
            // 4、将公式转换为系统公式(如：(id1+id2)-(id3))
            String excelFunc = convertToExcelFunc(indexTree, formulaStr, reportData, reportDataList);
            // convertToExcelFunc returns an empty string when any referenced account has no
            // matching cell, so the cell gets no formula rather than a partial one.
            if (StringUtils.isEmpty(excelFunc)) {
                continue;
            }

            // 5、通过系统公式获取公式实例
            Formula formula = FormulaHelper.getFormula(excelFunc, reportData);
            // 6、将公式实例封装成ReportDataFormula对象
            ReportDataFormula reportDataFormula = new ReportDataFormula();
            // The formula is tied to its target cell by id, and the result order follows
            // reportDataList.
            reportDataFormula.setReportDataId(reportData.getId());
            reportDataFormula.setFormula(formula);
            result.add(reportDataFormula);
        }

        return result;
    }

    /**
     * 将公式字符串转换为excel公式，比如：([科目id1]+[科目id2])-[科目id3]，
     * 任一科目找不到数据时返回空字符串
     */
    private String convertToExcelFunc(DimensionIndexTree indexTree, String formula, ReportData reportData, List<ReportData> reportDataList) {
        // 1、去除所有括号
        formula = FormulaHelper.removeBrackets(formula);
        // 2、根据符号拆分
        String regEx = "\\+|\\-";
        // Operands are split on plus and minus. The operators stay in the formula string, which is
        // rewritten token by token below.
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(formula);

        String[] excelPostArr = p.split(formula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        int count = 0;
        while (count < excelPostArr.length) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
            count += 1;
        }
        // Only tokens made wholly of digits in square brackets are treated as account ids, and
        // other tokens are left as they are. Example: if [101] resolves to cells 5 and 6 and [102]
        // to cell 7, then "[101]-[102]" becomes "(5+6)-(7)".
        for (int i = 0; i < excelPostArr.length; i++) {
            String item = excelPostArr[i];
            // 科目item
            if (item.matches("^(\\[)[0-9]+(])$")) {
                Long subjectId = Long.valueOf(item.replace("[", "").replace("]", ""));
                // The key is this cell's coordinates with the account swapped for the referenced
                // id. This call sits outside the try, so its exceptions propagate out of
                // generateFormula.
                DimensionInfoBean dimensionInfoBean = this.getDimensionInfoBean(reportData, subjectId);
                List<ReportData> result = Lists.newArrayList();
                try {
                    result = findAcctReportData(indexTree, reportData, dimensionInfoBean);
                } catch (Exception e) {
                    // A failed lookup is logged and treated like a missing cell.
                    LOGGER.warn("reportData:{}，childSubjectId:{}", reportData.getId(), subjectId, e);
                }
                // One unresolved account empties the whole formula and stops the loop.
                if (CollectionUtils.isEmpty(result)) {
                    formula = "";
                    break;
                }
                String reportDataId = "%s";
                StringBuilder ids = new StringBuilder();
                ids.append("(");
                for(ReportData data:result){
                    ids.append(data.getId().toString()).append("+");
                }
                // Drops the trailing plus. The list is non-empty here, so at least one id remains
                // inside the parentheses.
                ids.deleteCharAt(ids.length()-1);
                ids.append(")");
                // String.replace rewrites every occurrence of the token, so an account used twice
                // is handled in one pass. The square brackets keep [1] from matching inside [11].
                formula = formula.replace(item, String.format(reportDataId, ids));
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("convertToExcelFunc formula:{}", formula);
        }
        return formula;
    }

    /**
     * Returns the cells stored on the index node that matches the key. The result is an empty list
     * when the node is missing (which is logged) or holds no data; node entries are cast to
     * ReportData.
     */
    private List<ReportData> findAcctReportData(DimensionIndexTree indexTree,
                                                ReportData reportData,
                                                DimensionInfoBean dimensionInfoBean) {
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
     * there is none. The key is built from the cell's own coordinates, and only that dimension's
     * member is changed to childAcctMemId.
     */
    private DimensionInfoBean getDimensionInfoBean(ReportData reportData, Long childAcctMemId) {
        List<TemplateDim> dimList = reportData.getDimList();
        TemplateDim templateDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();

        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, templateDim.getDimensionId(), childAcctMemId);
        return dimensionInfoBean;
    }
}
