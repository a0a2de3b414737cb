/*
 * Controller for the analysis-report form. Each public method wraps a service or repository call
 * in an anonymous AbstractFpmFormOperate passed to the inherited doFormOperate; the data is loaded
 * in doOperate and the view is updated in onOperateSuccess. Report loads turn the first
 * ReportCalcModel of the returned ReportModel into a spreadsheet Book and refresh the view with
 * it. Two of them also cache cell metadata for the data area under the page id. The sum-plan load
 * picks a fixed or detail model from the template type and from a serialized ReportDataManagerV2
 * found in the page cache.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.AnalysisCustomService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.AnalysisReportManagerService;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 报表管理控制层实现类
 *
 **/
public class AnalysisReportManageController extends BaseManageController implements IAnalysisReportManageController {

    private static final Log logger = LogFactory.getLog(AnalysisReportManageController.class);

    private IAnalysisReportManageView view;

    private IAnalysisReportManageService service;

    private ITemplateRepository templateRepository;

    /**
     * The service and template repository are created here for each controller, so every instance
     * works against its own view.
     */
    public AnalysisReportManageController(IAnalysisReportManageView view) {
        this.view = view;
        this.service = new AnalysisReportManagerService();
        this.templateRepository = new TemplateRepository();
    }

    @Override
    public void loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader headerInfo) {
        // The report type is written into the caller's header object before delegating without a
        // custom service, so headerInfo is mutated.
        headerInfo.setAnalysisReportType(reportType);
        loadAnalysisReport(headerInfo, null);
    }

    @Override
    public void loadAnalysisReport(AnalysisHeader headerInfo, AnalysisCustomService analysisCustomService) {
        // The two-argument constructor gives this operation default success/failure texts built
        // from the "加载报表" resource and turns success display on.
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view, ResManager.loadKDString("加载报表", "AnalysisReportManageController_0", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {
                return service.loadAnalysisReport(headerInfo, analysisCustomService);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                // The super call shows the success message before the Book is built and shown.
                super.onOperateSuccess(result);
                ReportModel data = result.getData();

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();

                // Only the first calc model is rendered; an empty list would make get(0) throw
                // IndexOutOfBoundsException.
                Book book = spreadDataGenerator.generate(data.getReportCalcModelList().get(0));
                //缓存计算模型及数据区（行列偏移之后）的单元格元数据
                ReportCalcModel calcModel = data.getReportCalcModelList().get(0);
                // Keeps only cells at or beyond both offsets, i.e. the data area. With colOffset 2
                // and rowOffset 3, cell (row 3, col 2) is kept but (row 2, col 5) is dropped as
                // header.
                List<Cell> needCacheCellList = book.getSheet().getCellList().stream()
                        .filter(item -> item.getCol() >= calcModel.getColOffset() && item.getRow() >= calcModel.getRowOffset())
                        .collect(Collectors.toList());
                // Metadata is stored in the cell data source for this page id, together with the
                // calc model and the fixed-report property list.
                CellDataSource ds = getCellDataSource(view.getPageId());
                ds.saveMeta(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel);

                view.refreshBook(book);
            }
        });
    }

    @Override
    public void loadSumPlanAnalysisReport(Long templateId, AnalysisHeader headerInfo) {
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view, ResManager.loadKDString("加载报表", "AnalysisReportManageController_1", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {
                // The presence of this cache entry decides the path: with it, the template type
                // chooses the model; without it, the fixed loader is always used.
                String managerJson = view.getCache().get("sumplanbill_reportdata_manager_cache");
                if (StringUtils.isNotEmpty(managerJson)) {
                    // Only one id is requested, and the first returned template is taken as the
                    // analysis template.
                    List<ReportTemplate> reportTemplateList = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
                    ReportTemplate analysisTemplate = reportTemplateList.get(0);
                    // For a FIXED template, the report types come from the cached data manager and
                    // replace those of the freshly loaded template.
                    if (TemplateType.FIXED == analysisTemplate.getTemplateType()) {
                        ReportDataManagerV2 reportDataManager = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
                        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
                        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                        for (TemplateReportType templateReportType : reportTypeList) {
                            // Auxiliary fields are cleared on the deserialized copy before its
                            // report types are handed to the analysis template, so the analysis
                            // model is built without them.
                            templateReportType.setAuxiliaryFieldList(Collections.emptyList());
                        }
                        analysisTemplate.setReportTypeList(reportTemplate.getReportTypeList());
                        return service.loadSumPlanAnalysisReportModel(analysisTemplate, headerInfo);
                    } else {
                        // Non-fixed templates use the detail model, and the cached manager is not
                        // deserialized at all.
                        return service.loadSumPlanDetailAnalysisReportModel(analysisTemplate, headerInfo);
                    }
                } else {
                    // Without the cache entry, the template type is not checked and the
                    // fixed-model loader is used.
                    List<ReportTemplate> reportTemplateList = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
                    return service.loadSumPlanAnalysisReportModel(reportTemplateList.get(0), headerInfo);
                }
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                super.onOperateSuccess(result);
                ReportModel data = result.getData();

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();

                // Unlike the other report loads, no cell metadata is cached here; the Book is only
                // displayed.
                Book book = spreadDataGenerator.generate(data.getReportCalcModelList().get(0));

                view.refreshBook(book);
            }
        });
    }

    @Override
    public void loadAnalysisTemplate(Long templateId) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view, ResManager.loadKDString("加载模板", "AnalysisReportManageController_2", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.loadAnalysisTemplate(templateId);
            }

            // super is not called, so no success message is shown even though the constructor
            // enabled one.
            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                ReportTemplate template = result.getData();

                view.initAnalysisTpl(template);
            }
        });
    }

    @Override
    public void loadSumPlanSubReport(AnalysisHeader headerInfo) {
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view, ResManager.loadKDString("加载报表", "AnalysisReportManageController_3", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {
                // Every entry of the view's page cache is copied into an FpmPageCacheService for
                // the same page id before the service runs, so the service sees the current page
                // state.
                IFpmPageCacheService cacheService = new FpmPageCacheService(view.getCache().getPageId());
                view.getCache().getAll().forEach((k, v) -> cacheService.put(k, v));
                return service.loadSumPlanSubReportReport(headerInfo, cacheService);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                super.onOperateSuccess(result);
                ReportModel data = result.getData();

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();

                // Same rendering and metadata caching as loadAnalysisReport: first calc model
                // only, data-area cells saved under the page id.
                Book book = spreadDataGenerator.generate(data.getReportCalcModelList().get(0));
                //缓存计算模型及数据区（行列偏移之后）的单元格元数据
                ReportCalcModel calcModel = data.getReportCalcModelList().get(0);
                List<Cell> needCacheCellList = book.getSheet().getCellList().stream()
                        .filter(item -> item.getCol() >= calcModel.getColOffset() && item.getRow() >= calcModel.getRowOffset())
                        .collect(Collectors.toList());
                CellDataSource ds = getCellDataSource(view.getPageId());
                ds.saveMeta(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel);

                view.refreshBook(book);
            }
        });
    }

}
