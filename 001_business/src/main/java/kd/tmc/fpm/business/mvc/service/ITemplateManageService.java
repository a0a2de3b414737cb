package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Creates, edits and releases report templates and builds report models from them.
 */
public interface ITemplateManageService {

    /**
     * create template
     *
     * @param baseInfo 模板基础信息
     * @return 报表模板
     */
    FpmOperateResult<ReportTemplate> createTemplate(TemplateBaseInfo baseInfo);

    /**
     * load template info
     *
     * @param templateId 模板ID
     * @return FpmOperateResult<ReportTemplate> 报表模板
     */
    FpmOperateResult<ReportTemplate> loadTemplate(long templateId);

    /**
     * save template
     *
     * @param template 报表模板
     * @return FpmOperateResult<ReportTemplate>
     */
    FpmOperateResult<ReportTemplate> saveTemplate(ReportTemplate template);

    /**
     * according to template refresh report model
     *
     * @param template 报表模板
     * @param orgId 业务组织ID
     * @return ReportModel 报表模型
     */
    FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long orgId);

    /**
     * according to template refresh report model
     *
     * @param template 报表模板
     * @param orgId 业务组织ID
     * @param ReportId 报表ID
     * @return ReportModel 报表模型
     */
    FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long orgId, Long ReportId);

    /**
     * 从左侧恢复，同时拖拽到viewer中的维度
     *
     * @param template 模板对象
     * @param destDimLayout viewer中的维度
     */
    FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout destDimLayout);

    /**
     * 基于模板生成配置类报表
     *
     * @param template 报表模板
     */
    FpmOperateResult<ReportTemplate> releaseTemplate(ReportTemplate template);
}
