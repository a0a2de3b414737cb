/*
 * Declares a report plan store that holds an IFormulaManagerV2 formula manager, a report template
 * and a fund plan system, each with a getter and a save method. deserialize takes a String named
 * ids and returns an IReportPlanRepositoryV2. setCacheService supplies the IFpmPageCacheService
 * the store works with.
 */
package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;

/**
 * @Description: 报表计划-处理聚合仓储接口
 */
public interface IReportPlanRepositoryV2 {

    IFormulaManagerV2 getFormulaManager();

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    void saveFormulaManger(IFormulaManagerV2 formulaManager);

    void saveReportTemplate(ReportTemplate reportTemplate);

    void saveSystem(FundPlanSystem system);

    IReportPlanRepositoryV2 deserialize(String ids);

    void setCacheService(IFpmPageCacheService tabPageFpmSessionCacheId);
}
