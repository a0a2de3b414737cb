/*
 * Keeps the calculation models of one report page in a distributed cache, one model per
 * combination of page dimension values, and tracks which model is current. saveReportCalcModel
 * gives each new combination the next index and writes page, row and column dimension lists, one
 * list per data row, and a list of those row keys; buildCurrReportCalcModel reads the same keys
 * back. Looking up or saving a model moves currIndex, and the getCurr*, updateReportCalcVal and
 * formula manager methods then act on that model. Template and fund plan system are stored once
 * per page, and every generated key is recorded so releaseCache can drop them together.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.FormulaManagerFactory;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 单据页面缓存仓库对象
 */
public class ReportPlanRepository implements Serializable, IReportPlanRepository {

    /* 影响单据页面缓存的关键必选元素 */
    private Long reportId;
    /**
     * Prefix of every cache key, so entries of different pages do not collide.
     */
    private String pageId;

    /**
     * Index of the calculation model that the "current" getters and saves use; it starts at -1
     * before any model is saved, and the first new page dimension combination gets index 0.
     */
    private Integer currIndex;
    /**
     * Maps the sorted, underscore-joined page dimension value ids to a model index; a new entry
     * gets the map's current size, so indexes run 0, 1, 2 in the order combinations are first
     * saved.
     */
    private Map<String, Integer> pageDimAndIndexMap;

    /**
     * Static, so one cache handle is shared by every instance rather than held per repository.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ReportPlanRepository");
    /**
     * Collects every key produced by getRedisKey, including keys that were only read, so
     * releaseCache can remove them in one call; it holds keys, not cached values.
     */
    private Set<String> allRedisKeys = new HashSet<>(10);
    /**
     * 日志输出对象
     */
    private static final Log logger = LogFactory.getLog(ReportPlanRepository.class);

    /**
     * Leaves currIndex and pageDimAndIndexMap null; they must be set through their setters before
     * any method that reads them.
     */
    public ReportPlanRepository() {
    }

    /**
     * Starts with no saved model (currIndex -1) and an empty index map.
     */
    public ReportPlanRepository(Long reportId, String pageId) {
        this.reportId = reportId;
        this.currIndex = -1;
        this.pageId = pageId;
        this.pageDimAndIndexMap = new HashMap<>();
    }

    /**
     * Looks up the model saved for a set of page dimension ids given in any order, e.g. [5,2] and
     * [2,5] both map to key "2_5"; a hit also makes that index current, so later getCurr* calls
     * read this model.
     */
    @Override
    public ReportCalcModel getReportCalcModelByPageDim(List<Long> pageDimS){
        String key = getDimCompStr(pageDimS);
        Integer index = this.pageDimAndIndexMap.get(key);
        if (index == null){
            //index 为空，表示缓存中不存在该维度的报表计算模型
            return null;
        }
        currIndex = index;
        ReportCalcModel reportCalcModel = buildCurrReportCalcModel(index);
        return reportCalcModel;
    }

    /**
     * Rebuilds every saved model in ascending index order, i.e. the order their combinations were
     * first saved; returns null rather than an empty list when nothing has been saved.
     */
    @Override
    public List<ReportCalcModel> getAllCalcModel(){
        List<Integer> indexs = pageDimAndIndexMap.entrySet().stream().filter(Objects::nonNull)
                .map(o -> o.getValue()).sorted().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(indexs)){
            return null;
        }
        List<ReportCalcModel> reportCalcModelList = new ArrayList<>(indexs.size());
        for (Integer index : indexs) {
            ReportCalcModel reportCalcModel = buildCurrReportCalcModel(index);
            reportCalcModelList.add(reportCalcModel);
        }
        return reportCalcModelList;
    }

    @Override
    public List<ReportCalcVal> getCurrRowData(int row){
        // The row key contains currIndex, so the result depends on the last lookup or save; a row
        // never cached gives an empty list.
        String redisKeyOfCurrRow = getRedisKey(String.format("datadim.%srow", row), currIndex, false);
        return getDimDataFormCache(redisKeyOfCurrRow);
    }

    @Override
    public ReportCalcVal getCurrRowColData(int row, int col){
        // Scans the row's cached values for the first one whose column equals col; gives null when
        // the row or column is absent.
        List<ReportCalcVal> currRowDataLst = getCurrRowData(row);
        ReportCalcVal reportCalcVal = currRowDataLst.stream().filter(Objects::nonNull)
                .filter(calcVal -> calcVal.getCol() == col)
                .findFirst().orElseGet(() -> null);
        return reportCalcVal;
    }

    @Override
    public IFormulaManager getFormulaManager(){
        // Each model index keeps its own formula manager, rebuilt from its serialized string on
        // every call, so changes to the returned object reach the cache only through
        // saveFormulaManger.
        String formulaManagerRedisKey = getRedisKey("formula.manager", currIndex, false);
        String formulaManagerJson = cache.get(formulaManagerRedisKey);
        IFormulaManager iFormulaManager = FormulaManagerFactory.fromSerializeString(formulaManagerJson);
        return iFormulaManager;
    }

    @Override
    public ReportTemplate getReportTemplate(){
        // Page-level key without an index: one template per page, shared by all models.
        String reportTempRedisKey = getRedisKey("report.template", null, true);
        String reportTempJson = cache.get(reportTempRedisKey);
        return FpmSerializeUtil.deserialize(reportTempJson, ReportTemplate.class);
    }

    @Override
    public FundPlanSystem getSystem(){
        String systemRedisKey = getRedisKey("fundplansystem", null, true);
        String fundSystemJson = cache.get(systemRedisKey);
        return FpmSerializeUtil.deserialize(fundSystemJson, FundPlanSystem.class);
    }

    @Override
    public void saveReportCalcModel(ReportCalcModel reportCalcModel){
        // Page dimension values are turned into Long ids through their value's string form, so
        // each value must print as a number or Long.valueOf throws NumberFormatException.
        List<Long> dimValList = reportCalcModel.getPageDimValList().stream().filter(Objects::nonNull)
                .map(o1 -> Long.valueOf(o1.getValue().toString()))
                .collect(Collectors.toList());
        String key = getDimCompStr(dimValList);
        Integer index = pageDimAndIndexMap.get(key);
        // A combination not yet saved gets the next index, equal to the map size; e.g. with two
        // combinations saved the new one gets index 2, while a known combination rewrites the keys
        // of its own index.
        if (index == null){
            currIndex = pageDimAndIndexMap.size();
        } else {
            currIndex = index;
        }
        //pageDim缓存至redis
        String pageRedisKey = getRedisKey("pagedim", currIndex, false);
        List<String> pageDimJsons = reportCalcModel.getPageDimValList().stream().filter(Objects::nonNull)
                .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
        // Removing the key before writing means the list holds only this save's values instead of
        // stacking onto an earlier save; if the list is empty, setRedisCacheOfList writes nothing
        // and the key stays absent.
        cache.remove(pageRedisKey);
        setRedisCacheOfList(pageRedisKey, "saveReportCalcModel-pageDim", pageDimJsons.toArray(new String[0]));

        //rowDim缓存至redis
        String rowRedisKey = getRedisKey("rowdim", currIndex, false);
        List<String> rowDimJsons = reportCalcModel.getRowDimValList().stream().filter(Objects::nonNull)
                .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
        cache.remove(rowRedisKey);
        setRedisCacheOfList(rowRedisKey, "saveReportCalcModel-rowDim", rowDimJsons.toArray(new String[0]));

        //colDim缓存至redis
        String colRedisKey = getRedisKey("coldim", currIndex, false);
        List<String> colDimJsons = reportCalcModel.getColDimValList().stream().filter(Objects::nonNull)
                .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
        cache.remove(colRedisKey);
        setRedisCacheOfList(colRedisKey, "saveReportCalcModel-colDim", colDimJsons.toArray(new String[0]));

        //rowData缓存至redis，每一行缓存一个列表
        List<ReportCalcVal> dataCalcValLst = reportCalcModel.getDataValList();
        // Data values are grouped by row and each row is stored under its own key, so
        // updateReportCalcVal can rewrite one row without touching the others.
        Map<Integer, List<ReportCalcVal>> reportCalcValsByRow = dataCalcValLst.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o1 -> o1.getRow()));
        Set<Map.Entry<Integer, List<ReportCalcVal>>> reportCalcValsByRowSet = reportCalcValsByRow.entrySet();
        List<String> cacheOfRowDataCacheKeys = new ArrayList<>(reportCalcValsByRowSet.size());
        for (Map.Entry<Integer, List<ReportCalcVal>> reportCalcValsEntry : reportCalcValsByRowSet) {
            Integer row = reportCalcValsEntry.getKey();
            List<ReportCalcVal> reportCalcValsOfRow = reportCalcValsEntry.getValue();

            String redisKeyOfCurrRow = getRedisKey(String.format("datadim.%srow", row), currIndex, false);
            cacheOfRowDataCacheKeys.add(redisKeyOfCurrRow);
            List<String> cacheDatas = reportCalcValsOfRow.stream().filter(Objects::nonNull)
                    .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
            cache.remove(redisKeyOfCurrRow);
            setRedisCacheOfList(redisKeyOfCurrRow, "saveReportCalcModel", cacheDatas.toArray(new String[0]));
        }
        // Stores the list of row keys just written; buildCurrReportCalcModel reads this list to
        // find all data rows of the model.
        String allRowKey = getRedisKey("allrowkey", currIndex, false);
        cache.remove(allRowKey);
        setRedisCacheOfList(allRowKey, "saveReportCalcModel", cacheOfRowDataCacheKeys.toArray(new String[0]));

        //记录页面维度与计算模型下标的关系
        String dimCompStr = getDimCompStr(dimValList);
        // Registers the combination under the chosen index, making it visible to
        // getReportCalcModelByPageDim, getAllCalcModel and releaseCache.
        pageDimAndIndexMap.put(dimCompStr, currIndex);
    }

    /**
     * Merges values into the current model's rows; grouping by row means each row list is read,
     * merged and rewritten once per call.
     */
    @Override
    public void updateReportCalcVal(List<ReportCalcVal> reportCalcValList){
        if (EmptyUtil.isEmpty(reportCalcValList)){
            return;
        }
        Map<Integer, List<ReportCalcVal>> calcValByRow = reportCalcValList.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getRow()));
        Set<Map.Entry<Integer, List<ReportCalcVal>>> calcValByRowEntries = calcValByRow.entrySet();

        for (Map.Entry<Integer, List<ReportCalcVal>> entry : calcValByRowEntries) {
            int row = entry.getKey();
            List<ReportCalcVal> needUpdateCalcVal = entry.getValue();
            String redisKey = getRedisKey(String.format("datadim.%srow", row), currIndex, false);

            List<ReportCalcVal> cachedCalcVals = getDimDataFormCache(redisKey);
            // A row with nothing cached yet has its key added to the model's row-key list, so
            // buildCurrReportCalcModel will include it.
            if (cachedCalcVals.isEmpty()){
                setRedisCacheOfList(getRedisKey("allrowkey", currIndex, false), "updateReportCalcVal", redisKey);
            }
            Set<ReportCalcVal> clacValsForCache = new HashSet<>(cachedCalcVals);
            // A value equal to a cached one (by ReportCalcVal's equals and hashCode) replaces it:
            // the failed add leads to removing the old one, and addAll then inserts the new one; a
            // value with no equal is added directly. The rewritten row follows HashSet order, not
            // input order.
            for (ReportCalcVal calcVal : needUpdateCalcVal) {
                if (!clacValsForCache.add(calcVal)){
                    //已存在相等的值时先移除旧值，再由 addAll 放入新值
                    clacValsForCache.remove(calcVal);
                }
            }
            clacValsForCache.addAll(needUpdateCalcVal);
            List<String> datas = clacValsForCache.stream().filter(Objects::nonNull)
                    .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
            // Clearing the key before writing keeps the row list from holding both the old and the
            // merged values.
            removeCacheField(redisKey);
            setRedisCacheOfList(redisKey, "updateReportCalcVal", datas.toArray(new String[0]));
        }
    }

    /**
     * 移除缓存键
     */
    private void removeCacheField(String redisKey){
        cache.remove(redisKey);
    }

    @Override
    public void saveFormulaManger(IFormulaManager manager){
        // Stored under the current index, so each model keeps its own formula manager;
        // getFormulaManager reads the same key.
        String formulaManagerRedisKey = getRedisKey("formula.manager", currIndex, false);
        cache.remove(formulaManagerRedisKey);
        setRedisCache(formulaManagerRedisKey, manager.serialize(), "updateFormulaManger");
    }

    @Override
    public void saveReportTemplate(ReportTemplate template){
        String reportTempRedisKey = getRedisKey("report.template", null, true);
        cache.remove(reportTempRedisKey);
        setRedisCache(reportTempRedisKey, FpmSerializeUtil.serialize(template), "saveReportTemplate");
    }

    @Override
    public void saveSystem(FundPlanSystem system){
        String sysRedisKey = getRedisKey("fundplansystem", null, true);
        cache.remove(sysRedisKey);
        setRedisCache(sysRedisKey, FpmSerializeUtil.serialize(system), "saveSystem");
    }

    /**
     * Serializes this repository object; the cached models stay in the distributed cache and are
     * found again through pageId and the index map.
     */
    @Override
    public String serialize(){
        return FpmSerializeUtil.serialize(this);
    }

    @Override
    public IReportPlanRepository deserialize(String jsonStr){
        return FpmSerializeUtil.deserialize(jsonStr, ReportPlanRepository.class);
    }

    @Override
    public void releaseCache(){
        // Assumes indexes run from 0 to size-1 with no gaps, which holds because a new index is
        // always the current size of pageDimAndIndexMap.
        for (int i = this.pageDimAndIndexMap.size()-1; i >= 0; i--) {
            // Each saved model's formula manager is rebuilt from the cache and destroyed before
            // the keys are removed, since after removal it can no longer be read.
            IFormulaManager formulaManagerByIndex = getFormulaManagerByIndex(i);
            formulaManagerByIndex.destroy();
        }
        // Removes every key this instance has generated in one call; allRedisKeys itself is not
        // cleared.
        cache.remove(allRedisKeys.toArray(new String[0]));
    }

    /**
     * These three getters read the dimension lists of the model at currIndex, giving an empty list
     * when none is cached.
     */
    @Override
    public List<ReportCalcVal> getCurrColDimData(){
        return getDimDataFormCache(getRedisKey("coldim", currIndex, false));
    }

    @Override
    public List<ReportCalcVal> getCurrPageDimData(){
        return getDimDataFormCache(getRedisKey("pagedim", currIndex, false));
    }

    @Override
    public List<ReportCalcVal> getCurrRowDimData(){
        return getDimDataFormCache(getRedisKey("rowdim", currIndex, false));
    }

    /**
     * 构建当前报表计算&查看方案的计算模型
     * @param index 该计算模型下标
     * @return 计算模型
     */
    private ReportCalcModel buildCurrReportCalcModel(Integer index) {
        ReportCalcModel reportCalcModel = new ReportCalcModel();
        //PageDimData
        String pageDimRedisKey = getRedisKey("pagedim", index, false);
        reportCalcModel.setPageDimValList(getDimDataFormCache(pageDimRedisKey));
        //RowDim
        String rowDimRedisKey = getRedisKey("rowdim", index, false);
        reportCalcModel.setRowDimValList(getDimDataFormCache(rowDimRedisKey));
        //ColDim
        String colDimRedisKey = getRedisKey("coldim", index, false);
        reportCalcModel.setColDimValList(getDimDataFormCache(colDimRedisKey));
        //DataDim 按行缓存的键
        String allDataDimsRedisKey = getRedisKey("allrowkey", index, false);
        // Each entry is the key of one data row; the rows' values are concatenated in list order.
        String[] allDataDimsRedisKeys = cache.getList(allDataDimsRedisKey);
        List<ReportCalcVal> dataDimLst = new ArrayList<>(10);
        for (String dataDimRedisKeyOfRow : allDataDimsRedisKeys) {
            dataDimLst.addAll(getDimDataFormCache(dataDimRedisKeyOfRow));
        }
        reportCalcModel.setDataValList(dataDimLst);
        return reportCalcModel;
    }

    private List<ReportCalcVal> getDimDataFormCache(String redisKey) {
        String[] dimDataJSONs = cache.getList(redisKey);
        // Missing or empty lists give a new empty list, so callers get a list rather than null.
        if (EmptyUtil.isEmpty(dimDataJSONs)) return new ArrayList<>(0);

        List<ReportCalcVal> reportCalcVals = Arrays.stream(dimDataJSONs).filter(Objects::nonNull)
                .map(s -> FpmSerializeUtil.deserialize(s, ReportCalcVal.class)).collect(Collectors.toList());
        return reportCalcVals;
    }

    private String getDimCompStr(List<Long> dimValList) {
        // Sorting makes the key independent of input order, e.g. [30,10,20] becomes "10_20_30".
        dimValList = dimValList.stream().sorted().collect(Collectors.toList());
        return dimValList.stream().map(o -> o.toString()).collect(Collectors.joining("_"));
    }

    /**
     * 生成 redis 缓存键, 并保留在 allRedisKeys 当中
     */
    private String getRedisKey(String signMark, Integer index, boolean isIndependCalcModel){
        // Page-level keys look like "P.report.template.cache"; model keys add the index, e.g.
        // "P.2.rowdim.cache" for pageId P and index 2. Model keys call index.toString(), so index
        // must be non-null when isIndependCalcModel is false.
        String redisKey = String.format("%s.%s.cache", pageId, signMark);
        if (!isIndependCalcModel){
            redisKey = String.format("%s.%s.%s.cache", pageId, index.toString(), signMark);
        }
        // Registered here, so releaseCache also removes keys that were only read.
        allRedisKeys.add(redisKey);
        return redisKey;
    }

    private void setRedisCache(String redisKey, String json, String opName) {
        // Entries expire after the page cache timeout given by CacheKeyUtil.
        cache.put(redisKey, json, CacheKeyUtil.getPageCacheKeyTimeout());
    }

    private void setRedisCacheOfList(String redisKey, String opName, String... datas) {
        // An empty array writes nothing, leaving a just-removed key absent.
        if (EmptyUtil.isNoEmpty(datas)){
            cache.addList(redisKey, datas, CacheKeyUtil.getPageCacheKeyTimeout());
        }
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

    public Integer getCurrIndex() {
        return currIndex;
    }

    public void setCurrIndex(Integer currIndex) {
        this.currIndex = currIndex;
    }

    public Map<String, Integer> getPageDimAndIndexMap() {
        return pageDimAndIndexMap;
    }

    public void setPageDimAndIndexMap(Map<String, Integer> pageDimAndIndexMap) {
        this.pageDimAndIndexMap = pageDimAndIndexMap;
    }

    public Set<String> getAllRedisKeys() {
        return allRedisKeys;
    }

    public void setAllRedisKeys(Set<String> allRedisKeys) {
        this.allRedisKeys = allRedisKeys;
    }

    /**
     * 按下标获取公式管理器, 用于释放缓存
     * */
    private IFormulaManager getFormulaManagerByIndex(int index){
        // Same key as getFormulaManager but for an explicit index, letting releaseCache reach
        // every model without changing currIndex.
        String formulaManagerRedisKey = getRedisKey("formula.manager", index, false);
        String formulaManagerJson = cache.get(formulaManagerRedisKey);
        IFormulaManager iFormulaManager = FormulaManagerFactory.fromSerializeString(formulaManagerJson);
        return iFormulaManager;
    }
}
