/*
 * Answers report-data queries by turning a query object into ORM filters on the fpm_report header,
 * its main-dimension entry and its detail entry, then returning one result per joined main/detail
 * row. queryReportData first loads the matching reports' templates and the detail dimensions of
 * their systems. It then reads main-entry rows into a DataSet, maps each entry id to its template
 * and detail dimensions, joins the detail entries on their main-entry link, and hands the joined
 * rows to convert. convert fills amounts, version and position fields itself and has the
 * main-dimension helper append before the detail-dimension helper, so dimension and value lists
 * stay paired. queryRelationData reuses queryReportData with only report ids set.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

/**
 * Holds no instance state: every method works on its arguments and the static path maps, so a
 * single instance can serve repeated calls.
 */
public class ControlDataQueryService implements IControlDataQueryService {

    /**
     * Maps a main dimension type number to its field path under maindimentry; the CUSTOM type maps
     * to a comma-joined list of three extension paths instead of a single path.
     */
    private final static Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();

    /**
     * Maps a detail dimension type number to its field path under detailentry;
     * dealDimMemberDataOfDetailDim walks this map to decide which detail columns of a row to read.
     */
    private final static Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();

    private final static Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();

    private static Log logger;

    static {
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(), String.join(".", "maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), String.join(".", "maindimentry", "currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), String.join(".", "maindimentry", "periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), String.join(".", "maindimentry", "subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), String.join(".", "maindimentry", "companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), String.join(".", "maindimentry", "settletypemem"));
        // The three custom-member paths are joined with "," so that this one value can name all
        // three columns.
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CUSTOM.getNumber(), String.join(",", String.join(".", "maindimentry", "extmem1"), String.join(".", "maindimentry", "extmem2"), String.join(".", "maindimentry", "extmem3")));

        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), String.join(".", "detailentry", "opusertype"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), String.join(".", "detailentry", "opusername"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_CATE.getNumber(), String.join(".", "detailentry", "bankcate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NO.getNumber(), String.join(".", "detailentry", "contractno"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NAME.getNumber(), String.join(".", "detailentry", "contractname"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.PLAN_DATE.getNumber(), String.join(".", "detailentry", "plandate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_ACCOUNT.getNumber(), String.join(".", "detailentry", "bankaccount"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BUSINESS_PARTNER.getNumber(), String.join(".", "detailentry", "businesspartner"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_1.getNumber(), String.join(".", "detailentry", "detailext1"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_2.getNumber(), String.join(".", "detailentry", "detailext2"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_3.getNumber(), String.join(".", "detailentry", "detailext3"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_4.getNumber(), String.join(".", "detailentry", "detailext4"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_5.getNumber(), String.join(".", "detailentry", "detailext5"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_6.getNumber(), String.join(".", "detailentry", "detailext6"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_7.getNumber(), String.join(".", "detailentry", "detailext7"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_8.getNumber(), String.join(".", "detailentry", "detailext8"));

        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        logger = LogFactory.getLog(ReportDataQueryService.class);
    }

    /**
     * Builds an AND list of filters from every query-object field that is set, so an empty query
     * object adds no filter at all and matches every fpm_report.
     */
    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject) {
        // 添加埋点
        StopWatchWithSummary.createUnstarted();
        List<Dimension> dimList = queryObject.getDimIdList();
        List<List<Object>> dimValList = queryObject.getDimValList();
        List<QFilter> qFilterList = new ArrayList<>(10);
        // The i-th dimension is paired with the i-th value list, so both lists must be in the same
        // order, and dimValList needs at least as many entries as dimList or get(i) throws
        // IndexOutOfBoundsException.
        if (!CollectionUtils.isEmpty(dimList) && !CollectionUtils.isEmpty(dimValList)){
            for(int i = 0;i<dimList.size();i++){
                Dimension templateDim = dimList.get(i);
                DimensionType dimType = templateDim.getDimType();
                if(DimensionType.DETAILDIM != dimType){
                    // The property name comes from ReportHelper's map and is prefixed with the
                    // entry name here; a dimension type that has no mapping adds no filter and is
                    // skipped without error.
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(dimType.getNumber());
                    if(EmptyUtil.isNoEmpty(propName)){
                        qFilterList.add(new QFilter(String.join(".", "maindimentry", propName), "in", dimValList.get(i)));
                    }
                } else {
                    // Detail dimensions are keyed by their detail type rather than DETAILDIM
                    // itself, because every detail dimension shares that one dimension type.
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(detailDimType.getNumber());
                    if(EmptyUtil.isNoEmpty(propName)){
                        qFilterList.add(new QFilter(String.join(".", "detailentry", propName), "in", dimValList.get(i)));
                    }
                }
            }
        }

        // 查询条件id字段
        List<Long> idList = queryObject.getIdList();
        if(!CollectionUtils.isEmpty(idList)){
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "id"), "in", idList));
        }

        // 查询条件版本
        List<Integer> versionList = queryObject.getVersionList();
        if (!CollectionUtils.isEmpty(versionList)) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "version"), "in", versionList));
        }

        // 查询条件体系模版id
        Long templateId=queryObject.getTemplateId();
        if(templateId!=null){
            // The system template is matched through templatebak, while the organisation template
            // id below is matched through template.
            qFilterList.add(new QFilter(String.join(".","templatebak","id"),"=", templateId));
        }

        // 查询条件 组织模版id
        Long orgTemplateId = queryObject.getOrgTemplateId();
        if(orgTemplateId!=null){
            qFilterList.add(new QFilter(String.join(".","template","id"),"=", orgTemplateId));
        }

        //查询条件 组织id
        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId!=null){
            qFilterList.add(new QFilter(String.join(".","reportorg","id"),"=",reportOrgId));
        }

        //查询条件 组织id列表
        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if(!CollectionUtils.isEmpty(reportOrgIds)){
            qFilterList.add(new QFilter(String.join(".","reportorg","id"),"in",reportOrgIds));
        }

        //查询条件 期间id
        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId!=null){
            qFilterList.add(new QFilter(String.join(".","reportperiod","id"),"=",reportPeriodId));
        }

        //查询条件 期间id列表
        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if(!CollectionUtils.isEmpty(reportPeriodIds)){
            qFilterList.add(new QFilter(String.join(".","reportperiod","id"),"in",reportPeriodIds));
        }

        //查询条件 计划类型
        ReportPlanType reportPlanType = queryObject.getReportPlanType();
        // A null plan type adds no filter; otherwise the filter compares against the enum's
        // number.
        if (!EmptyUtil.isEmpty(reportPlanType)){
            qFilterList.add(new QFilter( "reportplantype", "=", reportPlanType.getNumber()));
        }

        //查询条件 是否当前使用数据
        Boolean effectFlag = queryObject.getEffectFlag();
        if(effectFlag!=null){
            // The flag is stored as a "1"/"0" string, so TRUE filters on "1" and FALSE on "0";
            // null leaves effective and non-effective rows both in.
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "effectflag"), "=", effectFlag?"1":"0"));
        }

        //查询条件，reportIdS
        List<Long> reportIdS = queryObject.getReportIdS();
        if (!CollectionUtils.isEmpty(reportIdS)){
            // Filters on the report header id, which is the only condition queryRelationData sets.
            qFilterList.add(new QFilter("id","in",reportIdS));
        }

        //查询条件，主表数据类型
        queryObject.getMainTable();
        Boolean mainTable = queryObject.getMainTable();
        if(mainTable != null){
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "maintable"), "=", mainTable?"1":"0"));
        }

        // 获取所有报表数据
        DynamicObject[] simpleInfoArr = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "template", "bodysys"), qFilterList.toArray(new QFilter[0]));
        // key-报表id value-模版id
        Map<Long, Long> reportIdAndTemplateMap = Arrays.stream(simpleInfoArr)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("template.id")));

        Map<Long, Long> reportIdAndBodySysMap = Arrays.stream(simpleInfoArr)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("bodysys.id")));

        // Several reports can share a template, so the same template id may occur more than once
        // in the values passed to load.
        DynamicObject[] templateArr = TmcDataServiceHelper.load(reportIdAndTemplateMap.values().toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        // 模版信息Map key-模版id value-模版
        Map<Long, ReportTemplate> templateMap = new HashMap<>(templateArr.length);
        for (DynamicObject templateObj : templateArr) {
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(templateObj);
            templateMap.put(reportTemplate.getId(), reportTemplate);
        }

        // Finds the ids of the detail-plan fields of every system used by the matched reports; the
        // full objects are loaded in the next step only when any exist.
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields", "id", new QFilter[]{new QFilter("bodysys", "in", reportIdAndBodySysMap.values().toArray())});
        // 体系的明细维度信息 key-体系id value-维度
        Map<Long, List<Dimension>> planDetailMap = new HashMap<>(detailDimColl.size());
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator;
        if(detailDimColl.size()>0){
            List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            // Groups the detail-plan fields by system id, so each system's detail dimensions are
            // converted together in one call.
            Map<Long, List<DynamicObject>> planDetailDataMap = Arrays.stream(detailDimPO).collect(Collectors.groupingBy(item -> item.getLong("bodysys.id")));
            iterator = planDetailDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> next = iterator.next();
                Long bodySysId = next.getKey();
                List<DynamicObject> detailDataList = next.getValue();
                planDetailMap.put(bodySysId, DimensionPOConverter.convertToDetailDimension(detailDataList.toArray(new DynamicObject[0])));
            }
        }

        // 主维度分录属性
        Set<String> entryPropertySet = getEntryPropertyS("fpm_report", "maindimentry");

        // 主维度分录id的属性
        String idProp = String.join(".", "maindimentry", "id");
        // 报表的体系属性
        String mainEntryBodySysProp = String.join(".", "maindimentry", "system");
        // Adds the entry id, the header id and planstatus to the selected columns; convert reads
        // the two ids to look up the template and to set the result ids.
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        entryPropertySet.add("planstatus");
        // Reuses the same filter array, so the main-entry rows match exactly the reports loaded
        // above; no ordering is requested.
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", String.join(",", entryPropertySet), qFilterList.toArray(new QFilter[0]), "");

        // The id scan below iterates a copy, leaving mainEntryDataSet available for the join
        // further down.
        DataSet copyData = mainEntryDataSet.copy();

        // key-分录id value-模版
        Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        // key-分录id value-详细维度
        Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        // For each main entry, the header id leads to the template id and then the template, while
        // the entry's own system id leads to the detail dimensions; a system with no detail-plan
        // fields stores null.
        DataSet mainEntryIdDS = copyData.select(new String[]{idProp, "id", mainEntryBodySysProp});
        while (mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long reportId = next.getLong("id");
            Long currTemplateId = reportIdAndTemplateMap.get(reportId);
            entryIdAndTemplateMap.put(next.getLong(idProp), templateMap.get(currTemplateId));
            entryIdAndDetailPlanMap.put(next.getLong(idProp), planDetailMap.get(next.getLong(mainEntryBodySysProp)));
        }

        // Selects every top-level detailentry field, which includes the maindimdataid link column
        // used in the filter and the join.
        Set<String> detailEntryPropertySet = getEntryPropertyS("fpm_report", "detailentry");

        String mainEntryId = String.join(".", "detailentry", "maindimdataid");
        // Detail rows are filtered only by their link to the main entries found above, since the
        // query object's other conditions have already been applied to those entries.
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report"
                , String.join(",", detailEntryPropertySet)
                , new QFilter[]{new QFilter(mainEntryId, "in", entryIdAndTemplateMap.keySet())}, "");
        List<Object> allFiledList = new ArrayList<>(entryPropertySet);
        allFiledList.addAll(detailEntryPropertySet);
        // Joins each main entry to its detail rows by matching maindimentry.id with
        // detailentry.maindimdataid and keeps the columns of both sides.
        DataSet reportDataDataSet = mainEntryDataSet.join(detailEntryDataSet).on(idProp, mainEntryId).select(allFiledList.toArray(new String[]{})).finish();
        List<ReportDataQueryResult> convert = convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap);
        return convert;
    }



    /**
     * 根据关联id进行关联数据查询
     * @param reportId
     * @return
     */
    @Override
    public List<ReportDataQueryResult> queryRelationData(Long reportId) {

        // Gathers the report, its sub-reports and, when present, its parent, then runs a normal
        // report query limited to those header ids.
        ReportRepository reportRepository = new ReportRepository();

        List<Long> subReportIdS = reportRepository.querySubReportId(reportId);

        logger.info("查找关联数据-子表id，{}",subReportIdS);

        // The report itself is added after the sub-report lookup, so it is queried even when it
        // has no sub-reports.
        subReportIdS.add(reportId);
        Long parentId = reportRepository.queryParentReportId(reportId);

        logger.info("查找关联数据-父表id，{}",parentId);

        if(parentId != null){
            subReportIdS.add(parentId);
        }

        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setReportIdS(subReportIdS);
        return this.queryReportData(reportDataQueryObject);
    }

    /**
     * Collects the top-level field paths under one entry of an entity, cut to the first segment.
     * For example, a field named orgmem.number under maindimentry yields "maindimentry.orgmem",
     * and the Set stores it only once however many sub-fields it has.
     */
    private Set<String> getEntryPropertyS(String entryName,String entry) {
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (Iterator transFieldIterator = transFields.iterator(); transFieldIterator.hasNext(); ) {
            FilterField transField = (FilterField) transFieldIterator.next();
            // This is a plain prefix test on the full field name, so the entry argument must be
            // the entry's full key.
            if (transField.getFullFieldName().startsWith(entry)) {
                String fieldName = transField.getFieldName();
                dateFields.add(String.format("%s.%s", entry, fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName));
            }
        }
        return dateFields;
    }

    /**
     * dataSet转VO对象
     *
     * @param reportDataDataSet
     * @param entryIdAndTemplateMap
     * @param entryIdAndDetailPlanMap
     * @return
     */
    private List<ReportDataQueryResult> convert(DataSet reportDataDataSet, Map<Long, ReportTemplate> entryIdAndTemplateMap, Map<Long, List<Dimension>> entryIdAndDetailPlanMap) {
        // Produces one result per joined row; the dimension lists are built fresh for every row,
        // and only dimMap is carried over from one row to the next.
        List<ReportDataQueryResult> resultList = new ArrayList<>(16);
        // dimMap is filled from a SUMMARY-template row and reloaded when a later SUMMARY row's
        // template has another system id.
        Map<String, Long> dimMap = new HashMap<>(16);
        // Remembers which system dimMap was loaded for. For example, SUMMARY rows with systems A,
        // A, B, A query fpm_dimension three times: for the first A, for B, and again for the last
        // A.
        Long dimMapSystemId = null;
        while (reportDataDataSet.hasNext()) {
            Row rowData = reportDataDataSet.next();
            ReportTemplate reportTemplate = entryIdAndTemplateMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
            reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "orgplanamt")));
            reportDataQueryResult.setPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planamt")));
            reportDataQueryResult.setActAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "realamt")));
            reportDataQueryResult.setLockAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "lockamt")));
            reportDataQueryResult.setVersion(rowData.getInteger(String.join(".", "maindimentry", "version")));
            reportDataQueryResult.setSystemId(rowData.getLong(String.join(".", "maindimentry", "system")));

            List<Long> dimIdList = new ArrayList<>(16);
            List<TemplateDim> dimList = new ArrayList<>(16);
            List<Object> dimValList = new ArrayList<>(16);

            // Only SUMMARY templates reload the map; rows with other templates pass on whatever
            // map is current, which is still empty if no SUMMARY row has come before.
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY && (dimMap.isEmpty() || !Objects.equals(dimMapSystemId, reportTemplate.getSystemId()))) {
                dimMapSystemId = reportTemplate.getSystemId();
                DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension", "id,basedata", new QFilter[]{new QFilter("bodysystem", "=", reportTemplate.getSystemId())});
                // Keys fpm_dimension ids by their basedata string; a basedata value repeated
                // within one system makes toMap throw IllegalStateException.
                dimMap = dimColl.stream().collect(Collectors.toMap(item -> item.getString("basedata"), item -> item.getLong("id")));
            }

            // Main dimensions are appended before detail ones, which keeps dimList and dimValList
            // aligned by index; dimIdList is filled only by the detail call, because the main call
            // does not receive it.
            dealDimMemberDataOfMainDim(rowData, dimList, dimValList, dimMap,reportTemplate);
            dealDimMemberDataOfDetailDim(rowData, dimList, dimIdList, dimValList, reportTemplate, detailDimensions);
            reportDataQueryResult.setDimValList(dimValList);

            String amountUnitStr = rowData.getString(String.join(".", "maindimentry", "amountunit"));
            // The amount unit stays unset when the column is empty; otherwise it is resolved from
            // its number.
            if (!StringUtils.isEmpty(amountUnitStr)) {
                reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
            }
            reportDataQueryResult.setDimIdList(dimIdList);
            reportDataQueryResult.setDimList(dimList);
            reportDataQueryResult.setId(rowData.getLong(String.join(".", "maindimentry", "id")));
            reportDataQueryResult.setReportId(rowData.getLong("id"));
            reportDataQueryResult.setReportPeriodId(rowData.getLong(String.join(".", "maindimentry", "entryreportperiod")));
            // Row, col and the main-table flag come from the same main-entry row that supplied the
            // amounts above.
            reportDataQueryResult.setMainTable(rowData.getBoolean(String.join(".", "maindimentry", "maintable")));
            reportDataQueryResult.setRow(rowData.getInteger(String.join(".", "maindimentry", "origindatarow")));
            reportDataQueryResult.setCol(rowData.getInteger(String.join(".", "maindimentry", "origindatacol")));

            resultList.add(reportDataQueryResult);

        }

        return resultList;
    }

    /**
     * 处理主维度的维度和维度值，dimList、dimValList
     *
     * @param rowData
     * @param dimList
     * @param dimValList
     * @param dimMap
     */
    private void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, List<Object> dimValList, Map<String, Long> dimMap,ReportTemplate reportTemplate) {

        // Keeps the template's non-detail dimensions, grouped by dimension type number, for the
        // converter to match against this row's main-entry columns.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));

        // 按模板的主维度分组处理维度和维度值
        ReportPoConverter.dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate);
    }

    /**
     * 处理详细维度的维度和维度值
     *
     * @param rowData
     * @param dimList
     * @param dimIdList
     * @param dimValList
     * @param reportTemplate
     * @param detailDimList
     */
    private void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList, List<Long> dimIdList, List<Object> dimValList, ReportTemplate reportTemplate, List<Dimension> detailDimList) {
        // Iterates a HashMap, so detail dimensions are appended in its iteration order and not in
        // the order the entries are put into the map.
        Set<Map.Entry<String, String>> detailDimEntrySet = DETAILDIM_ENTRY_MAPPING_MAP.entrySet();

        for (Map.Entry<String, String> detailDimEntry : detailDimEntrySet) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            // The map values are full "detailentry.xxx" paths and match the column names selected
            // by the join.
            Object value = rowData.get(widgetSign);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims = allTemplateDim.stream().filter(Objects::nonNull).filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(key)).collect(Collectors.toList());

            // Only the first template dimension of each detail type is used; a detail type that is
            // absent from the template is skipped and adds nothing to the three lists.
            TemplateDim templateDim = (dims != null && dims.size() != 0) ? dims.get(0) : null;
            if (templateDim == null) {
                continue;
            }

            // 取出维度
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(templateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();

            // 扩展明细维度按成员类型转换值
            if (DetailDimType.isExtraCode(key) && value!=null && !StringUtils.isEmpty(value.toString()) ) {
                // 处理日期类型的数据
                if (MemberType.DATE == memberType) {
                    // A DATE member is stored as a millisecond count, so the text is parsed as a
                    // long and wrapped in a Date; text that is not a number throws
                    // NumberFormatException.
                    value = new Date(Long.parseLong(value.toString()));
                } else if(MemberType.BASE_DATA == memberType){ // 处理基础资料
                    // A BASE_DATA member holds an id in text form; for example, "42" becomes 42L.
                    value = Long.valueOf(value.toString());
                }
            }

            // All three lists are appended together, so within the detail part each dimension, its
            // id and its value share the same position.
            dimList.add(templateDim);
            dimIdList.add(templateDim.getDimensionId());
            dimValList.add(value);
        }
    }
}
