/*
 * Serves a spread report's calculation data through an IReportPlanRepository. Construction or
 * saveReportCalcModel stores each calculation model together with a DAG formula manager built for
 * it, and construction also stores the template and plan system; later reads are delegated to the
 * repository. The manager tracks a current calculation model, which is set to the last saved model
 * and switched by a successful page-dimension lookup. The default constructor leaves the
 * repository unset, so setRepository must come before any delegating call. destroy releases the
 * repository's cache.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepository;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;

/**
 *
 * 报表数据管理器
 *
 */
public class ReportDataManager implements IReportDataManager {


  private static final long serialVersionUID = 1L;
  private static final Log logger = LogFactory.getLog(ReportDataManager.class);

  /**
   * getReportId and getPageId cast this field to ReportPlanRepository, so any other implementation
   * set here makes those two calls throw ClassCastException.
   */
  private IReportPlanRepository repository;
  // 用来缓存最近一次更新的数据
  private transient Set<ReportCalcVal> lastUpdatedValList;

  /**
   * Both transient fields are skipped by Java serialization and are null after it;
   * initNeedUpdateData recreates the update set, while the current model must be set again.
   */
  private transient ReportCalcModel currCalcModel;

  public ReportDataManager() {
    this.lastUpdatedValList = new HashSet<>();
  }

  /**
   * 根据报表模型中的计算模型生成公式管理器并保存
   * @param reportModel
   * @param template
   * @param system
   */
  public ReportDataManager(Long reportId, String pageId,
                           ReportModel reportModel,
                           ReportTemplate template,
                           FundPlanSystem system){
      repository = new ReportPlanRepository(reportId,pageId);
      List<ReportCalcModel> calcModelList = reportModel.getReportCalcModelList();
      for(ReportCalcModel calcModel : calcModelList){

        // Here the formula manager is built with a null repository, whereas saveReportCalcModel
        // passes the repository.
        DAGFormulaManager formulaManager = new DAGFormulaManager(calcModel, null);
        repository.saveReportCalcModel(calcModel);
        repository.saveFormulaManger(formulaManager);
      }
      repository.saveReportTemplate(template);
      repository.saveSystem(system);
      // The list must not be empty because the last model is read by index; with three models, the
      // third becomes current.
      currCalcModel = calcModelList.get(calcModelList.size() -1 );

  }


  @Override
  public ReportCalcModel getReportCalcModelByPageDim(List<Long> pageDimS) {
    ReportCalcModel reportCalcModel = repository.getReportCalcModelByPageDim(pageDimS);
    // A lookup that finds nothing returns null and keeps the previous current model.
    if(reportCalcModel != null){
      currCalcModel = reportCalcModel;
    }
    return reportCalcModel;
  }

  @Override
  public void saveReportCalcModel(List<ReportCalcModel> reportCalcModelS) {

    for(ReportCalcModel reportCalcModel : reportCalcModelS){
      repository.saveReportCalcModel(reportCalcModel);
      IFormulaManager formulaManager = new DAGFormulaManager(reportCalcModel, repository);
      repository.saveFormulaManger(formulaManager);
    }
    // Same rule as the constructor: an empty list fails at index -1; otherwise the last saved
    // model becomes current.
    currCalcModel = reportCalcModelS.get(reportCalcModelS.size()-1);
  }

  @Override
  public List<ReportCalcVal> getCurrRowData(Set<Integer> rowS) {

    // Rows are gathered in a hash map and then flattened, so the result follows the map's
    // iteration order, not the order of rowS. Each row's list must be non-null, because addAll
    // rejects null. An empty set yields an empty list.
    Map<Integer, List<ReportCalcVal>> rowDataMap = new HashMap<>(rowS.size());
    for(Integer row : rowS){
      List<ReportCalcVal> currRowData = repository.getCurrRowData(row);
      rowDataMap.put(row, currRowData);
    }

    List<ReportCalcVal> result = new ArrayList<>(16);
    Collection<List<ReportCalcVal>> values = rowDataMap.values();
    for(List<ReportCalcVal> value : values){
      result.addAll(value);
    }
    return result;
  }

  @Override
  public List<ReportCalcVal> getCurrColDimValList(){
    return repository.getCurrColDimData();
  }

  @Override
  public List<ReportCalcVal> getCurrRowDimValList() {
    return repository.getCurrRowDimData();
  }

  @Override
  public List<ReportCalcVal> getCurrPageDimValList() {
    return repository.getCurrPageDimData();
  }

  @Override
  public ReportCalcVal getCurrData(int row, int col) {
    return repository.getCurrRowColData(row,col);
  }

  @Override
  public ReportTemplate getReportTemplate() {
    return repository.getReportTemplate();
  }

  @Override
  public FundPlanSystem getSystem() {
    return repository.getSystem();
  }

  @Override
  public Long getReportId() {
    return ((ReportPlanRepository)repository).getReportId();
  }

  @Override
  public String getPageId() {
    return ((ReportPlanRepository)repository).getPageId();
  }

  /**
   * 最近更新数据集合为空时进行初始化
   */
  private void initNeedUpdateData() {
    // The five-argument constructor does not create this set and the field is transient, so it can
    // be null here.
    if (this.lastUpdatedValList == null) {
      this.lastUpdatedValList = new HashSet<>(10);
    }
  }

  /**
   * 获取需要更新的数据
   */
  @Override
  public List<ReportCalcVal> getNeedUpdateValList() {
    initNeedUpdateData();
    // Returns a copy, so callers can change it without touching the cached set. Each value appears
    // at most once, as judged by ReportCalcVal's equals and hashCode.
    return new ArrayList<>(this.lastUpdatedValList);
  }

  @Override
  public void destroy(){
    // Frees the cache held by the repository; reads made after this call depend on what the
    // repository keeps.
    repository.releaseCache();
  }

  public ReportCalcModel getCurrCalcModel() {
    return currCalcModel;
  }

  public void setCurrCalcModel(ReportCalcModel currCalcModel) {
    this.currCalcModel = currCalcModel;
  }

  public IReportPlanRepository getRepository() {
    return repository;
  }

  public void setRepository(IReportPlanRepository repository) {
    this.repository = repository;
  }
}
