/*
 * Serves the template editing page: creating, loading, saving and releasing report templates,
 * changing their dimension layout, and building a preview report model. Every method that needs a
 * plan system first loads it by the template's or base info's system id. Domain rules are
 * delegated to the template and report services, and persistence to the repositories. Failures
 * come back as FpmOperateResult errors, and a failed check stops release before anything is saved.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;

/**
 * 模板管理服务：新建、加载、保存、下达模板，按模板生成预览报表
 */
public class TemplateManageService implements ITemplateManageService {

    /**
     * Every collaborator is fetched from FpmServiceFactory once, when the service is constructed,
     * and is never reassigned.
     */
    private final ITemplateService templateService = FpmServiceFactory.getBizService(ITemplateService.class);

    private final IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);

    private final ITemplateRepository templateRepository = FpmServiceFactory.getBizService(ITemplateRepository.class);

    private final IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private final IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    private final ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);

    @Override
    public FpmOperateResult<ReportTemplate> createTemplate(TemplateBaseInfo baseInfo) {
        // baseInfo must be non-null, because its system id is read before the template service is
        // called.
        FundPlanSystem system = dimensionRepository.loadSystem(baseInfo.getSystemId());
        return templateService.newTemplate(system, baseInfo);
    }

    @Override
    public FpmOperateResult<ReportTemplate> loadTemplate(long templateId) {
        ReportTemplate template = templateRepository.loadTemplate(templateId);
        // A missing template becomes a localized error, so callers never receive a success that
        // holds null.
        if (template == null) {
            return FpmOperateResult.error(ResManager.loadKDString("模板不存在或已被删除。", "TemplateManageService_0", "tmc-fpm-business"));
        }
        return FpmOperateResult.success(template);
    }

    @Override
    public FpmOperateResult<ReportTemplate> saveTemplate(ReportTemplate template) {
        // The template returned by the repository is what gets wrapped, not the argument itself.
        return FpmOperateResult.success(templateRepository.saveTemplate(template));
    }

    @Override
    public FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long orgId) {
        // A null report id selects the pure template preview, with no saved report data.
        return refreshReport(template, orgId, null);
    }

    /**
     * 按模板为组织生成预览报表模型；reportId 为已生成的报表时，按该报表的数据预览
     */
    @Override
    public FpmOperateResult<ReportModel> refreshReport(ReportTemplate template, Long orgId, Long reportId) {
        // The preview report is always generated fresh from the template for the given
        // organization, even when a saved report id is supplied.
        FundPlanSystem system = dimensionRepository.loadSystem(template.getSystemId());
        FpmOperateResult<Report> reportResult = reportService.generateTemplatePreviewReport(system, template, orgId);
        if (!reportResult.isSuccess()) {
            return FpmOperateResult.error(reportResult.getMessageList());
        }
        Report report = reportResult.getData();
        // Null and 0 both mean "no saved report"; for example, reportId 0L skips this block and
        // previews the generated data.
        if (reportId != null && reportId != 0L) {
            // 按已生成报表的数据预览
            Report savedReport = reportRepository.loadReport(reportId.longValue());
            // The preview takes the saved report's id so that the resulting model refers to that
            // report.
            report.setId(reportId);
            // Only the data list is copied from the saved report; the layout stays the one
            // generated from the current template.
            report.setReportDataList(savedReport.getReportDataList());
            // The index tree is cleared after the data list is replaced, so it is not reused for
            // data that no longer belongs to the report.
            report.clearIndexTree();
        }
        return FpmOperateResult.success(ReportDataManagerFactory.createReportModelForTemplatePreview(system, report));
    }

    @Override
    public FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout destDimLayout) {
        return templateService.updateDimLayout(template, destDimLayout);
    }

    /**
     * 下达模板：检查通过后标记为已发布并保存
     */
    @Override
    public FpmOperateResult<ReportTemplate> releaseTemplate(ReportTemplate template) {
        FundPlanSystem system = dimensionRepository.loadSystem(template.getSystemId());
        // The check receives the system, the template, the system's summary-plan configurations
        // and the "releaseop" operation key.
        FpmOperateResult checkResult = templateService.checkTemplate(TemplateParamDTO.builder()
                .system(system)
                .template(template)
                .sumPlanParamConfigList(sumPlanRepository.loadSumConfigBySystem(system.getId()))
                .opKey("releaseop")
                .build());
        // When the check fails, its messages are returned and the template is neither flagged nor
        // saved.
        if (!checkResult.isSuccess()) {
            return FpmOperateResult.error(checkResult.getMessageList());
        }
        // The flag is set on the caller's object only after the check passes, and is then
        // persisted together with the rest of the template.
        template.setRelease(true);
        return FpmOperateResult.success(templateRepository.saveTemplate(template));
    }
}
