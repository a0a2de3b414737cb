/*
 * Holds the shared flow for calculating a report. A fund plan system and a list of formula
 * generation strategies are set first. calculateReport then checks the report, runs every strategy
 * in the order added, joins their formulas, and hands them to a subclass's executeCalculate.
 * addSystem must come before calculateReport, because the check asserts the system is not null.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 全量计算
 *
 */
public abstract class AbstractCalculateService implements ReportCalculateService {

    private static final Log LOGGER = LogFactory.getLog(AbstractCalculateService.class);

    /**
     * Strategies run in insertion order; the same strategy added twice runs twice.
     */
    private List<FormulaGenerateStrategy> formulaGenerateStrategyList;

    private FundPlanSystem system;

    public AbstractCalculateService() {
        formulaGenerateStrategyList = new ArrayList<>(8);
    }

    

    public void addSystem(FundPlanSystem system) {
        this.system = system;
    }

    public void addStrategy(FormulaGenerateStrategy strategy) {
        this.formulaGenerateStrategyList.add(strategy);
    }

    /**
     * 校验数据;
     * @param report
     */
    private boolean checkParam(Report report) {
        // A true result means "skip calculation", not "valid"; the null asserts run before the
        // template is read.
        FpmAssertUtil.isNotNull(this.system, "system is null");
        FpmAssertUtil.isNotNull(report, "report is null");
        FpmAssertUtil.isNotNull(report.getIndexTree(this.system), "report indexTree is null");
        ReportTemplate template = report.getTemplate();
        // 明细表，不需要计算;
        if(template.getTemplateType() == TemplateType.DETAIL) {
            return true;
        }

        // 数据为空;
        if (CollectionUtils.isEmpty(report.getReportDataList())) {
            return true;
        }
        return false;
    }


    /**
     * 获取不同的处理策略处理
     * @param report 需要计算的报表
     * @return 返回需要计算的相应的数据；
     */
    @Override
    public List<ReportData> calculateReport(Report report) {
        // Detail templates and reports with no data rows stop here with an immutable empty list,
        // and no strategy is called.
        if(checkParam(report)){
            return Collections.emptyList();
        }

        // The size is only a starting capacity guessed from the data row count; each strategy's
        // formulas are appended, so formulas from different strategies are all kept.
        List<ReportDataFormula> formulaResult = new ArrayList<>(report.getReportDataList().size());
        formulaGenerateStrategyList.forEach(item -> {
            List<ReportDataFormula> list = item.generateFormula(report, this.system);
            formulaResult.addAll(list);
        });
        // If every strategy produced nothing, a new mutable empty list is returned and
        // executeCalculate is not called.
        if(CollectionUtils.isEmpty(formulaResult)){
            LOGGER.warn("AbstractCalculateService.calculateReport stop calc, init formula is empty.");
            return Lists.newArrayList();
        }

        return executeCalculate(this.system, report, formulaResult);
    }

    /**
     * 根据公式，执行不同的计算逻辑
     * @param formulaResult
     */
    protected abstract List<ReportData> executeCalculate(FundPlanSystem system, Report report, List<ReportDataFormula> formulaResult);

}
