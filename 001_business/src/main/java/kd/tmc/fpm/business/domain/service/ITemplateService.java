/*
 * Declares the template operations: creating a template for a system, two checks on template
 * parameters, and rebuilding a template from a new dimension layout. checkForReleaseOrAssign
 * reports its outcome as a String, not as an FpmOperateResult.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

public interface ITemplateService {

    /**
     * Takes the system and base info and returns the new ReportTemplate wrapped in an
     * FpmOperateResult.
     */
    FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem system, TemplateBaseInfo templateBaseInfo);
    /**
     * 下达时检查
     * @param param
     * @return
     */
    FpmOperateResult checkTemplate(TemplateParamDTO param);

    /**
     * 根据 新的维度布局，返回最新的模板
     * @param old
     * @param layout
     * @return
     */
    FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate old, TemplateLayout layout);

    /**
     * 帆软制定下达和分配检查
     * @param param
     * @return
     */
    String checkForReleaseOrAssign(TemplateParamDTO param);
}
