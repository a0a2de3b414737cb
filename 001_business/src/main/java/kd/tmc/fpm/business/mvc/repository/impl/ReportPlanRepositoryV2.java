/*
 * Stores the report template, fund plan system and one formula manager for a page as serialized
 * strings through IFpmPageCacheService, each under a key built from the page id. There is no
 * per-dimension model index here, so every key is page level. The cache service field is
 * transient; getCacheService creates a FpmPageCacheService from pageId when the field is null, and
 * all reads and writes go through that getter.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.io.Serializable;

import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;
import kd.tmc.fpm.business.spread.formula.FormulaManagerFactory;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 单据页面缓存仓库对象
 */
public class ReportPlanRepositoryV2 implements Serializable, IReportPlanRepositoryV2 {

    /* 影响单据页面缓存的关键必选元素 */
    private Long reportId;
    private String pageId;

    /**
     * Not carried by Java serialization; set via setCacheService or built on demand by
     * getCacheService.
     */
    private transient IFpmPageCacheService cacheService;

    public ReportPlanRepositoryV2() {
    }

    /**
     * The page id is taken from the service, so the keys and the service refer to the same page.
     */
    public ReportPlanRepositoryV2(Long reportId, IFpmPageCacheService cacheService) {
        this.reportId = reportId;
        this.cacheService = cacheService;
        this.pageId = cacheService.getPageId();
    }

    @Override
    public IFormulaManagerV2 getFormulaManager(){
        String formulaManagerRedisKey = getRedisKey("formula.manager");
        String formulaManagerJson = getCacheService().get(formulaManagerRedisKey);
        // Rebuilt on each call; edits to the returned manager are kept only after
        // saveFormulaManger.
        IFormulaManagerV2 iFormulaManager = FormulaManagerFactory.fromSerializeStringV2(formulaManagerJson);
        return iFormulaManager;
    }

    @Override
    public ReportTemplate getReportTemplate(){
        String reportTempRedisKey = getRedisKey( "report.template");
        String reportTempJson = getCacheService().get(reportTempRedisKey);
        return FpmSerializeUtil.deserialize(reportTempJson, ReportTemplate.class);
    }

    @Override
    public FundPlanSystem getSystem(){
        String systemRedisKey = getRedisKey("fundplansystem");
        String fundSystemJson = getCacheService().get(systemRedisKey);
        return FpmSerializeUtil.deserialize(fundSystemJson, FundPlanSystem.class);
    }


    @Override
    public void saveFormulaManger(IFormulaManagerV2 manager){
        String formulaManagerRedisKey = getRedisKey("formula.manager");
        // Removes the old value before putting the new serialized one.
        getCacheService().remove(formulaManagerRedisKey);
        setRedisCache(formulaManagerRedisKey, manager.serialize(), "updateFormulaManger");
    }

    @Override
    public void saveReportTemplate(ReportTemplate template){
        String reportTempRedisKey = getRedisKey("report.template");
        getCacheService().remove(reportTempRedisKey);
        setRedisCache(reportTempRedisKey, FpmSerializeUtil.serialize(template), "saveReportTemplate");
    }

    @Override
    public void saveSystem(FundPlanSystem system){
        String sysRedisKey = getRedisKey( "fundplansystem");
        getCacheService().remove(sysRedisKey);
        setRedisCache(sysRedisKey, FpmSerializeUtil.serialize(system), "saveSystem");
    }

    @Override
    public IReportPlanRepositoryV2 deserialize(String jsonStr){
        return FpmSerializeUtil.deserialize(jsonStr, ReportPlanRepositoryV2.class);
    }

    @Override
    public void setCacheService(IFpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }

    public IFpmPageCacheService getCacheService() {
        // Creates and keeps a service for pageId when none is set, so a deserialized repository
        // works once pageId is present.
        this.cacheService = this.cacheService == null ? new FpmPageCacheService(pageId) : this.cacheService;
        return cacheService;
    }

    private String getRedisKey(String signMark){
        // e.g. pageId P and "fundplansystem" give "P.fundplansystem.cache".
        String redisKey = String.format("%s.%s.cache", pageId, signMark);
        return redisKey;
    }

    private void setRedisCache(String redisKey, String json, String opName) {
        getCacheService().put(redisKey, json);
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

}
