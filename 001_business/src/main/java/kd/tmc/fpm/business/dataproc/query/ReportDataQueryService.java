/*
 * Reads fund-plan report data in two ways: as relational rows of the fpm_report entity, and as
 * aggregated cells from the Shrek multidimensional cube. On the relational path, queryReportData
 * turns a ReportDataQueryObject into QFilters and loads the templates and detail-plan dimensions
 * of the matching reports. It then reads the main entry rows, left-joins the auxiliary entries,
 * optionally joins the detail entries, and convert turns each main entry into one
 * ReportDataQueryResult before source document ids are attached. The multi-system entry points
 * split the dimension lists by system id and run queryReportData once per system. On the Shrek
 * path, queryReportDataByShrek builds cube filters, maps each returned cell back to template
 * dimensions and merges cells with the same coordinates and period. The static maps link dimension
 * type numbers to entry property paths, and convert keeps the custom-dimension map in a
 * thread-local that it always clears.
 */
package kd.tmc.fpm.business.dataproc.query;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.RelationDimensionShrekDimMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.CustomDimThreadLocalHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.ShrekModelConverter;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.model.ShrekReportData;
import kd.tmc.fpm.olap.service.helper.ShrekQueryServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * @description: 编制数据查询服务
 */
public class ReportDataQueryService implements IReportDataQueryService {
    /**
     * Keys are DimensionType numbers and values are dotted property paths under maindimentry;
     * queryReportData uses them to place a dimension filter on the right column.
     */
    public static final Map<String,String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    /**
     * Keys are DetailDimType numbers and values are detailentry paths;
     * dealDimMemberDataOfDetailDim walks every entry of this map and reads that column from the
     * joined row.
     */
    public static final Map<String,String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    /**
     * Union of the two maps above, looked up by dimension type number when building filters;
     * because the detail map is added second, a detail number equal to a main number would win.
     */
    public static final Map<String,String> TYPE_MAPPING_MAP = new HashMap<>();
    private static Log logger;
    static {
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(), String.join(".", "maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), String.join(".", "maindimentry", "currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), String.join(".", "maindimentry", "periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), String.join(".", "maindimentry", "subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), String.join(".", "maindimentry", "companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), String.join(".", "maindimentry", "settletypemem"));
        // CUSTOM maps to three comma-joined paths,
        // maindimentry.extmem1,maindimentry.extmem2,maindimentry.extmem3; queryReportData never
        // uses this entry for filters, because custom dimensions are routed to
        // handleCustomDimQFilter, which picks one column by sequence.
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CUSTOM.getNumber(), String.join(",", String.join(".", "maindimentry", "extmem1"),
                String.join(".", "maindimentry", "extmem2"), String.join(".", "maindimentry", "extmem3")));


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

        // Main mappings go in first and detail mappings second, so detail paths overwrite main
        // ones on a shared key.
        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        logger = LogFactory.getLog(ReportDataQueryService.class);
    }


    /**
     * @description: 查询编制数据，支持单据查询
     * 查询条件：
     * 1、维度值，必要时可查询详细信息
     * 2、编制的详细字段
     * 3、单据状态信息
     */
    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject) {
        // dimList and dimValList are parallel: element i of dimValList holds the member values
        // filtered for dimension i, so both lists must have the same order and length.
        List<Dimension> dimList = queryObject.getDimIdList();
        List<List<Object>> dimValList = queryObject.getDimValList();

        List<QFilter> filters = new ArrayList<>(10);
        // Dimension filters are added only when both lists are non-empty; otherwise the query
        // rests on the id, report, period and status criteria below.
        if (!CollectionUtils.isEmpty(dimList) && !CollectionUtils.isEmpty(dimValList)) {
            //获取自定义维度id对应的编制表单字段
            Map<Long, Integer> customDimSeqMap = getCustomDimSeqMap(dimList);
            // Each dimension adds an "in" filter on its column, and all filters are ANDed, so a
            // row must match every listed dimension.
            for (int i = 0; i < dimList.size(); i++) {
                Dimension templateDim = dimList.get(i);
                DimensionType dimType = templateDim.getDimType();
                // Detail dimensions are resolved through their detail type number, such as the
                // counterparty name type mapping to detailentry.opusername.
                if(DimensionType.DETAILDIM == dimType) {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propName = TYPE_MAPPING_MAP.get(detailDimType.getNumber());
                    filters.add(new QFilter(propName,QCP.in,dimValList.get(i)));
                    if(EmptyUtil.isNoEmpty(propName)) {
                        filters.add(new QFilter(propName,QCP.in,dimValList.get(i)));
                    }
                }else {
                    // Main dimensions other than custom ones use the fixed column from the
                    // mapping; a type with no mapping adds no filter.
                    if(DimensionType.CUSTOM != dimType) {
                        String propName = TYPE_MAPPING_MAP.get(dimType.getNumber());
                        if(EmptyUtil.isNoEmpty(propName)) {
                            filters.add(new QFilter(propName,QCP.in,dimValList.get(i)));
                        }
                    }
                    // Called for every main dimension but acts only on CUSTOM, where the column
                    // depends on the dimension's sequence number.
                    handleCustomDimQFilter(templateDim.getId(), dimValList.get(i),filters,dimType, customDimSeqMap);
                }
            }
        }

        // Single entry id and entry id list are independent; when both are set, both filters
        // apply.
        Long id = queryObject.getId();
        if(null != id) {
            filters.add(new QFilter(String.join(".","maindimentry","id"), QCP.equals, id));
        }

        List<Long> idList = queryObject.getIdList();
        if(EmptyUtil.isNoEmpty(idList)) {
            filters.add(new QFilter(String.join(".","maindimentry","id"), QCP.in, idList));
        }


        // Unprefixed "id" is the report header id, unlike maindimentry.id, which is a data row id.
        List<Long> reportIdS = queryObject.getReportIdS();
        if(!CollectionUtils.isEmpty(reportIdS)) {
            filters.add(new QFilter("id", QCP.in, reportIdS));
        }

        List<Integer> versionList = queryObject.getVersionList();
        if(!CollectionUtils.isEmpty(versionList)) {
            filters.add(new QFilter(String.join(".","maindimentry","version"), QCP.in, versionList));
        }


        Long templateId = queryObject.getTemplateId();
        if(templateId != null){
            // templateId filters the templatebak reference, while orgTemplateId below filters the
            // template reference.
            filters.add(new QFilter(String.join(".", "templatebak","id"), QCP.equals, templateId));
        }

        Long orgTemplateId = queryObject.getOrgTemplateId();
        if(orgTemplateId != null){
            filters.add(new QFilter(String.join(".", "template","id"), QCP.equals, orgTemplateId));
        }


        ReportPlanType reportPlanType = queryObject.getReportPlanType();
        if (!EmptyUtil.isEmpty(reportPlanType)) {
            filters.add(new QFilter("reportplantype", QCP.equals, reportPlanType.getNumber()));
        }
        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId != null) {
            filters.add(new QFilter(String.join(".", "reportorg", "id"), QCP.equals, reportOrgId));
        }
        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if(!CollectionUtils.isEmpty(reportOrgIds)) {
            filters.add(new QFilter(String.join(".", "reportorg","id"), QCP.in, reportOrgIds));
        }
        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            filters.add(new QFilter(String.join(".", "reportperiod", "id"), QCP.equals, reportPeriodId));
        }

        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if(!CollectionUtils.isEmpty(reportPeriodIds)) {
            filters.add(new QFilter(String.join(".", "reportperiod", "id"), QCP.in, reportPeriodIds));
        }

        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag !=null) {
            // Boolean flags are stored as the strings "1" and "0", so true is compared with "1".
            filters.add(new QFilter(String.join(".","maindimentry","effectflag"), QCP.equals, effectFlag?"1":"0"));
        }

        // 状态
        ReportStatus reportStatus = queryObject.getReportStatus();
        if(EmptyUtil.isNoEmpty(reportStatus)) {
            filters.add(new QFilter("planstatus", QCP.equals, reportStatus.getVal()));
        }

        // 报表模板类型
        TemplateType templateType = queryObject.getTemplateType();
        if (EmptyUtil.isNoEmpty(templateType)) {
            filters.add(new QFilter("template.templatetype", QCP.equals, templateType.getNumber()));
        }
        // 状态
        List<ReportStatus> reportStatusList = queryObject.getReportStatuss();
        if(EmptyUtil.isNoEmpty(reportStatusList)) {
            // Status values are collected into a set, so duplicate statuses in the list give one
            // filter value.
            filters.add(new QFilter("planstatus",QCP.in, reportStatusList.stream().map(ReportStatus::getVal).collect(Collectors.toSet())));
        }


        // 单据状态
        List<BillState> billStateList = queryObject.getBillStateList();
        if (EmptyUtil.isNoEmpty(billStateList)) {
            filters.add(new QFilter("billstatus",QCP.in,billStateList.stream().map(BillState::getNumber).collect(Collectors.toSet())));
        }

        Boolean maintable = queryObject.getMainTable();
        if(maintable != null) {
            filters.add(new QFilter(String.join(".","maindimentry", "maintable"), QCP.equals, maintable?"1":"0"));
        }

        //加载编制表的模板和体系信息
        DynamicObject[] simpleInfoArr = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "template","bodysys"), filters.toArray(new QFilter[0]));
        // Both maps are keyed by report header id; the template ids feed the template load and the
        // body-system ids feed the detail-plan query.
        Map<Long, Long> reportIdAndTemplateMap = Arrays.stream(simpleInfoArr).collect(Collectors.toMap(obj -> obj.getLong("id"),obj -> obj.getLong(String.join(".","template","id"))));
        Map<Long, Long> reportIdAndBodySysMap = Arrays.stream(simpleInfoArr).collect(Collectors.toMap(obj -> obj.getLong("id"),obj -> obj.getLong(String.join(".","bodysys","id"))));

        // Each referenced template is converted once into a ReportTemplate and kept by its id for
        // later lookup per entry.
        DynamicObject[] templateArr = TmcDataServiceHelper.load(reportIdAndTemplateMap.values().toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        Map<Long, ReportTemplate> templateMap = new HashMap<>(templateArr.length);
        for(DynamicObject templateObj : templateArr) {
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(templateObj);
            templateMap.put(reportTemplate.getId(), reportTemplate);
        }

        // Only ids are queried here; the full detail-plan field objects are loaded afterwards by
        // those ids.
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields", "id"
                ,new QFilter[]{new QFilter("bodysys",QCP.in,reportIdAndBodySysMap.values().toArray())});

        Map<Long,List<Dimension>> planDetailMap = new HashMap<>(detailDimColl.size());
        // With no detail-plan fields, planDetailMap stays empty and every entry later maps to a
        // null detail list.
        if (detailDimColl.size() > 0) {
            List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            // Field objects are grouped by their body system, and each group is converted into the
            // list of detail dimensions for that system.
            Map<Long, List<DynamicObject>> planDetailDataMap = Arrays.stream(detailDimPO).collect(Collectors.groupingBy(item -> item.getLong(String.join(".", "bodysys", "id"))));
            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = planDetailDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<DynamicObject>> next = iterator.next();
                Long bodySysId = next.getKey();
                List<DynamicObject> detailDataList = next.getValue();
                planDetailMap.put(bodySysId, DimensionPOConverter.convertToDetailDimension(detailDataList.toArray(new DynamicObject[0])));
            }
        }
        // Every top-level field of the main entry is selected, plus the entry id, the header id,
        // planstatus and sourceid_tag, which convert and later steps read.
        Set<String> entryPropertySet = getEntryPropertyS("fpm_report", "maindimentry");
        String idProp = String.join(".","maindimentry","id");
        String mainEntryBodySysProp = String.join(".", "maindimentry", "system");
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        entryPropertySet.add("planstatus");
        entryPropertySet.add("maindimentry.sourceid_tag");

        //主数据查询
        DataSet mainEntryDataSet;
        // An idTopSize of zero or less means no row limit; a positive value is passed to the query
        // as the maximum row count.
        if (queryObject.getIdTopSize() <= 0){
            mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData","fpm_report",  String.join(",", entryPropertySet),filters.toArray(new QFilter[0]),"");
        }else{
            mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData","fpm_report",  String.join(",", entryPropertySet),filters.toArray(new QFilter[0]),"",queryObject.getIdTopSize());
        }
        // A DataSet can be read through only once, so the copy is iterated here and
        // mainEntryDataSet stays unread for the join below.
        DataSet copyData = mainEntryDataSet.copy();

        //主表内码和模板映射
        Map<Long,ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        //主表内码和详细规划映射
        Map<Long,List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        // For each main entry, the template comes from the row's report header, while the detail
        // dimensions are found through the entry's own system field.
        DataSet mainEntryIdDS = copyData.select(new String[]{idProp,"id",mainEntryBodySysProp});
        while(mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long reportId = next.getLong("id");
            Long currTemplateId = reportIdAndTemplateMap.get(reportId);
            entryIdAndTemplateMap.put(next.getLong(idProp),templateMap.get(currTemplateId));
            entryIdAndDetailPlanMap.put(next.getLong(idProp),planDetailMap.get(next.getLong(mainEntryBodySysProp)));
        }
        //辅助数据查询
        Set<String> auxEntryPropertySet = getEntryPropertyS("fpm_report", "auxentry");
        // Auxiliary rows point back to their main entry through aux_reportdataid, so the filter
        // below keeps only rows of the entries found above.
        String mainDataEntryId = String.join(".","auxentry","aux_reportdataid");
        DataSet auxEntryDataSet = QueryServiceHelper.queryDataSet("report.queryAuxData","fpm_report"
                ,String.join(",", auxEntryPropertySet),new QFilter[]{new QFilter(mainDataEntryId, QCP.in, entryIdAndTemplateMap.keySet())},"");
        List<Object> allFileds = new ArrayList<>(entryPropertySet);
        allFileds.addAll(auxEntryPropertySet);
        // A left join keeps main entries that have no auxiliary row; an entry with several
        // auxiliary rows appears several times, and convert folds those rows back into one result.
        DataSet resultDataSet = mainEntryDataSet.leftJoin(auxEntryDataSet).on(idProp,mainDataEntryId).select(allFileds.toArray(new String[0])).finish();

        DataSet reportDataDataSet = resultDataSet;
        // Detail entries are joined unless the call comes from openApi with queryDetail off; for
        // example, an internal call always joins them, and openApi with queryDetail true does too.
        if (!("openApi".equals(queryObject.getResource()) && !queryObject.isQueryDetail())) {
            //详细字段查询
            Set<String> detailEntryPropertySet = getEntryPropertyS("fpm_report", "detailentry");
            String mainEntryId = String.join(".", "detailentry", "maindimdataid");
            DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData", "fpm_report"
                    , String.join(",", detailEntryPropertySet), new QFilter[]{new QFilter(mainEntryId, QCP.in, entryIdAndTemplateMap.keySet())}, "");
            Set<Object> allFiledList = new HashSet<>(entryPropertySet);
            allFiledList.addAll(auxEntryPropertySet);
            allFiledList.addAll(detailEntryPropertySet);
            // This uses join, unlike the leftJoin used for auxiliary entries; the HashSet removes
            // fields that appear in more than one property set before selection.
            reportDataDataSet = resultDataSet.join(detailEntryDataSet).on(idProp,mainEntryId).select(allFiledList.toArray(new String[0])).finish();
        }


        //处理查询结果
        List<ReportDataQueryResult> convertResult = convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap, queryObject);
        // Source document ids are attached afterwards in one query keyed by all entry ids, instead
        // of being read row by row.
        this.fillIntoSourceIdEntry(entryIdAndTemplateMap.keySet(), convertResult);

        DataSetUtil.closeDataSet(reportDataDataSet);
        return convertResult;
    }


    /**
     * Groups the requested dimensions by system and runs queryReportData once per system with that
     * system's dimensions and values, then concatenates the results; toMap throws if two requested
     * dimensions share an id.
     */
    private List<ReportDataQueryResult> queryReportDataForAllSystemContainsCustomDim(ReportDataQueryObject queryObject) {

        List<List<Object>> dimValList = queryObject.getDimValList();
        List<Dimension> dimIdList = queryObject.getDimIdList();
        Map<Long, Integer> dimensionIndexMap = IntStream.range(0, dimIdList.size()).boxed()
                .collect(Collectors.toMap(i -> dimIdList.get(i).getId(), Function.identity()));
        Map<Long, List<Dimension>> systemDimensionMap = dimIdList.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
        // With one system or none, the original query object is passed on unchanged and no
        // per-system split is made.
        if (systemDimensionMap.size() <= 1) {
            // 如果只有一个体系，直接使用
            return queryReportData(queryObject);
        }
        List<ReportDataQueryResult> reportDataQueryResults = new ArrayList<>(1024);
        for (Map.Entry<Long, List<Dimension>> entry : systemDimensionMap.entrySet()) {
            // 按体系含有自定义维度分组
            List<Dimension> systemDimensionList = entry.getValue();

            List<List<Object>> systemDimValList = new ArrayList<>(systemDimensionList.size());
            // Values are found by the dimension's original index and copied into new lists, so the
            // per-system query object does not share inner lists with the caller.
            systemDimensionList.forEach(dimension -> systemDimValList.add(new ArrayList<>(dimValList.get(dimensionIndexMap.get(dimension.getId())))));
            // The copy keeps the remaining criteria of queryObject and only replaces the two
            // dimension lists.
            ReportDataQueryObject copy = queryObject.copy(t -> {
                t.setDimIdList(systemDimensionList);
                t.setDimValList(systemDimValList);
            });
            List<Long> dimensionIds = systemDimensionList.stream().map(Dimension::getId).collect(Collectors.toList());
            List<ReportDataQueryResult> resultList = queryReportData(copy);
            reportDataQueryResults.addAll(resultList);
            logger.info("体系：{}，查询维度：{}，{}，查询到的编制数据数量：{}", entry.getKey(), dimensionIds, systemDimValList, resultList.size());
        }

        return reportDataQueryResults;
    }


    /**
     * Any custom dimension sends the query to the custom-aware split; otherwise every system, even
     * a single one, gets its own queryReportData call, and the results are appended in map
     * iteration order.
     */
    @Override
    public List<ReportDataQueryResult> queryReportDataForAllSystem(ReportDataQueryObject queryObject) {
         List<Dimension> dimIdList = queryObject.getDimIdList();
        Optional<Dimension> any = dimIdList.stream().filter(dimension1 -> dimension1.getDimType().isCustomDim()).findAny();
        if (any.isPresent()) {
            //包含自定义维度时按体系分组查询
            return queryReportDataForAllSystemContainsCustomDim(queryObject);
        }

        // Maps each dimension id to its position in dimIdList, so a system's values can be taken
        // from the parallel dimValList.
        Map<Long, Integer> dimensionIndexMap = IntStream.range(0, dimIdList.size()).boxed()
                .collect(Collectors.toMap(i -> dimIdList.get(i).getId(), Function.identity()));
        Map<Long, List<Dimension>> systemDimensionListMap = dimIdList.stream()
                .collect(Collectors.groupingBy(Dimension::getSystemId));
        List<List<Object>> dimValList = queryObject.getDimValList();
        // 按体系分别查询
        List<ReportDataQueryResult> resultListAll = new ArrayList<>(2048);
        for(Map.Entry<Long, List<Dimension>> entry : systemDimensionListMap.entrySet()) {
            List<Dimension> value = entry.getValue();
            if(EmptyUtil.isEmpty(value)){
                continue;
            }
            List<Dimension> systemDimIdList = new ArrayList<>(8);
            List<List<Object>> systemDimValList = new ArrayList<>(8);
            for (Dimension dimension : value) {
                systemDimIdList.add(dimension);
                systemDimValList.add(new ArrayList<>(dimValList.get(dimensionIndexMap.get(dimension.getId()))));
            }
            // Each per-system copy gets only that system's dimensions and their copied value
            // lists; other criteria are kept.
            ReportDataQueryObject copy = queryObject.copy((t) -> {
                t.setDimIdList(systemDimIdList);
                t.setDimValList(systemDimValList);
            });

            // 调用下层的方法进行查询维度体系中的编制报表数据
            List<ReportDataQueryResult> resultList = this.queryReportData(copy);
            logger.info("体系：{}，查询到的记录条数：{}，查询条件: {}", entry.getKey(), resultList.size(), copy.searchCondition());
            resultListAll.addAll(resultList);
        }
        return resultListAll;
    }

    /**
     * Fills a fresh query object through the consumer, runs the multi-system query and converts
     * the results into ReportData.
     */
    @Override
    public List<ReportData> queryReportDataForAllSystem(QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        consumer.accept(reportDataQueryObject);
        List<ReportDataQueryResult> reportDataQueryResults = this.queryReportDataForAllSystem(reportDataQueryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }

    /**
     * Looks up the source entry rows of all given data row ids in one query and sets, on each
     * result, the list of source document ids found for its id.
     */
    private void fillIntoSourceIdEntry(Set<Long> reportDataId, List<ReportDataQueryResult> convertResult) {
        // With no results there is nothing to fill, so the query is skipped.
        if (CollectionUtils.isEmpty(convertResult)) {
            return;
        }
        Set<String> sourceIdEntryPropSet = this.getEntryPropertyS("fpm_report", "sourceidentry");
        String sourceIdEntryId = String.join(".","sourceidentry","rdi_reportdataid");
        String sourceId = String.join(".","sourceidentry","sourcedocid");

        DynamicObjectCollection sourceEntryResult = QueryServiceHelper.query("fpm_report", String.join(",", sourceIdEntryPropSet)
                , new QFilter[]{new QFilter(sourceIdEntryId, QCP.in, reportDataId)});
        // When no source rows exist, results keep whatever source id list they already had.
        if (CollectionUtils.isEmpty(sourceEntryResult)) {
            return;
        }
        // Source rows are grouped by the data row id they point to, so one data row can get
        // several source document ids.
        Map<Object, List<DynamicObject>> sourceIdMap = sourceEntryResult.stream().collect(Collectors.groupingBy(k -> k.get(sourceIdEntryId)));
        for (ReportDataQueryResult queryResult : convertResult) {
            List<DynamicObject> sourceIdList = sourceIdMap.get(queryResult.getId());
            if (CollectionUtils.isEmpty(sourceIdList)) {
                continue;
            }
            List<Long> idList = sourceIdList.stream().map(item -> item.getLong(sourceId)).collect(Collectors.toList());
            queryResult.setSourceIdList(idList);
        }
    }


    /**
     * 获取最大版本的数据
     *
     * @param queryObject 查询对象
     * @return 最大版本的数据
     */
    @Override
    public List<ReportDataQueryResult> queryMaxVersionReportData(ReportDataQueryObject queryObject) {

        // 数据转化
        List<ReportDataQueryResult> resultList = this.queryReportData(queryObject);
        // A set is used because every result in a group selects the same winner, and the set keeps
        // that winner only once.
        Set<ReportDataQueryResult> result = new HashSet<>(10);

        // 获取期间ID信息
        Set<Long> reportPeriodIdS = resultList.stream()
                .map(ReportDataQueryResult::getReportPeriodId)
                .collect(Collectors.toSet());

        // 查询期间成员，获取开始日期和结束日期

        DynamicObjectCollection reportPeriodColl = QueryServiceHelper.query("fpm_member",
                "id,startdate,enddate",
                new QFilter[]{new QFilter("id", QCP.in, reportPeriodIdS)});

        // If a period id appears twice, the first row is kept.
        Map<Long, DynamicObject> reportPeriodMap = reportPeriodColl.stream()
                .collect(Collectors.toMap(
                        item -> item.getLong("id"),
                        Function.identity()
                        , (k1, k2) -> k1));

        // 转成 [维度ID列表,[维度取值列表,列表数据]]
        Map<List<Long>, Map<List<Object>, List<ReportDataQueryResult>>> resultListMap = resultList.stream()
                .collect(
                        Collectors.groupingBy(
                                ReportDataQueryResult::getDimIdList,
                                Collectors.groupingBy(ReportDataQueryResult::getDimValList)
                        )
                );

        // The winner of a group is worked out again for each of its members; the set then removes
        // the repeats.
        for (ReportDataQueryResult reportDataQueryResult : resultList) {
            List<Long> dimIdList = reportDataQueryResult.getDimIdList();
            List<Object> dimValList = reportDataQueryResult.getDimValList();

            Map<List<Object>, List<ReportDataQueryResult>> listListMap = resultListMap.get(dimIdList);
            List<ReportDataQueryResult> currDimResultList = listListMap.get(dimValList);
            // Sorting by start date in descending order puts the latest period first; for example,
            // if period A starts before period B, the result of period B is kept.
            result.add(currDimResultList.stream().sorted((o1, o2) -> {

                DynamicObject currPeriod = reportPeriodMap.get(o1.getReportPeriodId());
                Date o1StartDate = currPeriod.getDate("startdate");

                currPeriod = reportPeriodMap.get(o2.getReportPeriodId());
                Date o2StartDate = currPeriod.getDate("startdate");

                return o2StartDate.compareTo(o1StartDate);

            }).findFirst().get());

        }

        // Output order follows the HashSet, not the order returned by queryReportData.
        return new ArrayList<>(result);
    }

    /**
     * 通过Shrek查询引擎查询编制报表的合计值
     *
     * @param queryDTO 查询条件
     * @return 编制报表的合计值
     */
    @Override
    public List<ReportDataQueryResult> queryReportDataByShrek(ShrekReportDataQueryDTO queryDTO) {
        if (!check(queryDTO)) {
            return Collections.emptyList();
        }
        FundPlanSystem system = queryDTO.getSystem();
        RelationDimensionShrekDimMap dimensionShrekDimMap = RelationDimensionShrekDimMap.getInstance(system);

        List<ShrekDimension> shrekQueryFilter = getShrekQueryFilter(queryDTO, dimensionShrekDimMap);
        if (EmptyUtil.isEmpty(shrekQueryFilter)) {
            throw new KDBizException(ResManager.loadKDString("将维度查询条件转换成多维查询条件后查询条件为空，可能是维度或维度成员未完全同步",
                    "ReportDataQueryService_0", "tmc-fpm-business"));
        }
        logger.info(String.format("MultiDimension Query Filter:[%s]", shrekQueryFilter));
        // 调用Shrek接口获取查询结果
        List<ShrekReportData> shrekReportData = ShrekQueryServiceHelper.queryDataSet(dimensionShrekDimMap.getCubName(), shrekQueryFilter, queryDTO.isDynamicCalculate());

        // The merge cache is sized to the number of cells, the most results it can hold.
        DataMetricMergeCache<Long, ReportDataQueryResult> dataMetricMergeCache = new DataMetricMergeCache<>(shrekReportData.size());
        for (ShrekReportData rowData : shrekReportData) {
            // Cells with the offsetMetric code are skipped inside the conversion.
            getReportDataQueryResult(dimensionShrekDimMap, rowData, dataMetricMergeCache);
        }

        return dataMetricMergeCache.getAllData();
    }


    /**
     * An empty dimension list or value list returns false, so callers give back an empty result; a
     * null system throws. The empty check comes first, so a null system with no dimensions returns
     * false rather than throwing.
     */
    private boolean check(ShrekReportDataQueryDTO queryDTO) {
        List<Dimension> dimList = queryDTO.getDimIdList();
        List<List<Object>> dimValIdList = queryDTO.getDimValIdList();
        if (CollectionUtils.isEmpty(dimList) || CollectionUtils.isEmpty(dimValIdList)) {
            logger.info("查询的维度为空...");
            return false;
        }
        if (Objects.isNull(queryDTO.getSystem())) {
            logger.info("传入的体系为空...");
            throw new KDBizException(ResManager.loadKDString("传入的体系为空", "ReportDataQueryService_1", "tmc-fpm-business"));
        }
        return true;
    }

    /**
     * Builds the cube filter: one entry per requested non-detail dimension, one per remaining
     * non-virtual system dimension, then the flag, amount unit and report period filters.
     */
    private List<ShrekDimension> getShrekQueryFilter(ShrekReportDataQueryDTO queryDTO, RelationDimensionShrekDimMap dimensionShrekDimMap) {
        if (!check(queryDTO)) {
            return Collections.emptyList();
        }
        String cubeName = dimensionShrekDimMap.getCubName();
        List<Dimension> dimList = queryDTO.getDimIdList();
        // All value lists are flattened and each value is cast to Long and resolved to a member,
        // so members are grouped by their own dimension id, not by list position; unknown ids are
        // dropped.
        Map<Long, List<DimMember>> dimMemberIdGroupMap = queryDTO.getDimValIdList().stream()
                .flatMap(Collection::stream)
                .map(Long.class::cast)
                .map(dimensionShrekDimMap::getDimMember)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(DimMember::getDimensionId));
        // 获取当前体系的所有维度。
        Map<Long, Dimension> copyDimensionMap = dimensionShrekDimMap.copyDimensionMap();

        List<ShrekDimension> shrekQueryFilter = new ArrayList<>(dimList.size());
        Set<Long> queryAllDimensionIds = queryDTO.getQueryAllDimensionIds();
        for (Dimension dimension : dimList) {
            DimensionType dimType = dimension.getDimType();
            // Detail dimensions are skipped before the removal step, so they are not taken out of
            // copyDimensionMap here.
            if (dimType.isDetailDim()) {
                // 明细维度不参与查询
                continue;
            }

            // Only members whose class matches the dimension type's member type are kept, and each
            // is passed through DimMember::copy before being attached.
            List<DimMember> dimMembers = dimMemberIdGroupMap.getOrDefault(dimension.getId(), Collections.emptyList()).stream()
                    .filter(dimType.getMemberTypeByDimensionType()::isInstance)
                    .map(DimMember::copy)
                    .collect(Collectors.toList());
            // The member list is set on a copy of the dimension rather than on the caller's
            // object.
            Dimension copyDimension = dimension.copy();
            copyDimension.setMemberList(dimMembers);
            // 需要动态增加补齐哪个维度全选成员
            shrekQueryFilter.add(convertAndAddNoneMemberIfNeed(cubeName, copyDimension, queryAllDimensionIds));
            copyDimensionMap.remove(dimension.getId());

        }

        // 获取隐藏的表身维度。
        if (EmptyUtil.isNoEmpty(copyDimensionMap)) {
            for (Map.Entry<Long, Dimension> hideEntry : copyDimensionMap.entrySet()) {
                Dimension hideDimension = hideEntry.getValue();

                if (hideDimension.getDimType().isVirtualDim()) {
                    // 虚拟维度不需要添加
                    continue;
                }

                // Without queryAllDimData, a dimension the caller did not name is filtered to its
                // root member; with it, the None member is used instead.
                if (!queryDTO.isQueryAllDimData()) {
                    // 通过根成员进行查询
                    shrekQueryFilter.add(convertRootMember(cubeName, hideDimension));
                } else {
                    // 使用 none 成员进行过滤。
                    shrekQueryFilter.add(convertNone(cubeName, hideDimension));
                }

            }
        }

        // A single effect flag takes precedence; the list of flags is used only when the single
        // flag is null.
        Boolean effectFlag = queryDTO.getEffectFlag();
        if (effectFlag != null) {
            shrekQueryFilter.add(createShrekFilter("effectflag", effectFlag ? "1" : "0"));
        } else if (EmptyUtil.isNoEmpty(queryDTO.getEffectFlags())) {
            // 支持同时查询有效和无效
            shrekQueryFilter.add(createShrekFilter("effectflag", queryDTO.getEffectFlags()));
        }

        Boolean mainTable = queryDTO.getMainTable();
        if (mainTable != null) {
            shrekQueryFilter.add(createShrekFilter("maintable", mainTable ? "1" : "0"));
        }

        if (EmptyUtil.isNoEmpty(queryDTO.getAmountUnitList())) {
            shrekQueryFilter.add(createShrekFilter("amountunit", queryDTO.getAmountUnitList()));
        }


        // 按编制期间过滤
        Long reportPeriodId = queryDTO.getReportPeriodId();
        // A single report period id takes precedence over the report period list.
        if (EmptyUtil.isNoEmpty(reportPeriodId)) {
            shrekQueryFilter.add(createShrekFilter("ReportPeriodDim"
                    , dimensionShrekDimMap.getMultiDimMemberKey(reportPeriodId)));
        } else if (EmptyUtil.isNoEmpty(queryDTO.getReportPeriodList())) {
            shrekQueryFilter.add(createShrekFilter("ReportPeriodDim"
                    , queryDTO.getReportPeriodList(), dimensionShrekDimMap));
        }

        return shrekQueryFilter;
    }

    /**
     * Converts the dimension and, only for a non-system dimension whose id is in
     * queryAllDimensionIds, adds a member named after the dimension number with spaces removed
     * plus "None"; for example, "Cash Flow" gives "CashFlowNone".
     */
    private ShrekDimension convertAndAddNoneMemberIfNeed(String cubeName, Dimension copyDimension, Set<Long> queryAllDimensionIds) {
        ShrekDimension convert = ShrekModelConverter.convert(cubeName, copyDimension);
        if (copyDimension.getDimType().isSystemDim()) {
            // 体系维度不补充none成员
            return convert;
        }
        if (EmptyUtil.isEmpty(queryAllDimensionIds)) {
            return convert;
        }

        if (!queryAllDimensionIds.contains(copyDimension.getId())) {
            return convert;
        }

        // 需要增加none成员
        ShrekMember noneMember = new ShrekMember();
        noneMember.setNumber(copyDimension.getNumber().replace(" ", "") + "None");
        noneMember.setCubeNumber(cubeName);
        noneMember.setDimNumber(convert.getNumber());
        convert.getDimMembers().add(noneMember);

        return convert;
    }

    /**
     * Like convertAndAddNoneMemberIfNeed, but always adds the None member, whatever the dimension
     * type.
     */
    private ShrekDimension convertNone(String cubeName, Dimension copyDimension) {
        ShrekDimension convert = ShrekModelConverter.convert(cubeName, copyDimension);
        // 需要增加none成员
        ShrekMember noneMember = new ShrekMember();
        noneMember.setNumber(copyDimension.getNumber().replace(" ", "") + "None");
        noneMember.setCubeNumber(cubeName);
        noneMember.setDimNumber(convert.getNumber());
        convert.getDimMembers().add(noneMember);

        return convert;
    }

    /**
     * Built by hand instead of through ShrekModelConverter: the only member is the dimension
     * number with spaces removed plus "Root", while the dimension number itself keeps its spaces.
     */
    private ShrekDimension convertRootMember(String cubeName, Dimension hideDimension) {
        ShrekDimension shrekDimension = new ShrekDimension();
        shrekDimension.setNumber(hideDimension.getNumber());
        shrekDimension.setCubeNumber(cubeName);

        ShrekMember rootMember = new ShrekMember();
        rootMember.setNumber(hideDimension.getNumber().replace(" ", "") + "Root");
        rootMember.setCubeNumber(cubeName);
        rootMember.setDimNumber(hideDimension.getNumber());
        shrekDimension.setDimMembers(Collections.singletonList(rootMember));

        return shrekDimension;
    }

    /**
     * Turns one cube cell into a result: the parallel dimension and member lists are read in step;
     * the version, main-table, amount-unit and report-period dimensions fill fields; metric
     * members fill amount fields; other mapped dimensions become the result's coordinates.
     */
    private void getReportDataQueryResult(RelationDimensionShrekDimMap dimensionShrekDimMap,
                                          ShrekReportData rowData, DataMetricMergeCache<Long, ReportDataQueryResult> dataMetricMergeCache) {
        String metricCode = rowData.getMetricCode();
        if ("offsetMetric".equals(metricCode)) {
            return;
        }

        ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
        reportDataQueryResult.setValue(rowData.getMetricValue());
        reportDataQueryResult.setSystemId(dimensionShrekDimMap.getSystemId());
        List<String> multiDimensions = rowData.getDimensions();

        // members.get(i) is the member of dimensions.get(i), so both lists must have the same
        // length.
        List<String> members = rowData.getMembers();
        List<TemplateDim> templateDimList = new ArrayList<>(multiDimensions.size());
        List<Object> memberIds = new ArrayList<>(multiDimensions.size());

        Dimension periodDim = dimensionShrekDimMap.getSystem().getMainDimensionByDimType(DimensionType.PERIOD);

        // 用于缓存key的维度信息
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        for (int i = 0; i < multiDimensions.size(); i++) {
            String multiDimension = multiDimensions.get(i);
            String memberShrekKey = members.get(i);
            if (RelationDimensionShrekDimMap.isMultiCustomAddReportVersionDim(multiDimension)) {
                // The version member key must be numeric text, because it is parsed as an int.
                reportDataQueryResult.setVersion(Integer.parseInt(memberShrekKey));
            } else if (RelationDimensionShrekDimMap.isMultiCustomAddReportMainTableDim(multiDimension)) {
                // Main table is true only when the member key is exactly "1".
                reportDataQueryResult.setMainTable(Objects.equals("1", memberShrekKey));
            } else if (RelationDimensionShrekDimMap.isMultiCustomAddReportAmountUnitDim(multiDimension)) {
                reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(memberShrekKey));
            } else if (RelationDimensionShrekDimMap.isMultiCustomAddReportPeriodDim(multiDimension)) {
                reportDataQueryResult.setReportPeriodId(
                        dimensionShrekDimMap.getRelationDimMemberId(
                                periodDim.getId(), memberShrekKey));

            } else {
                // A cube dimension with no template dimension is skipped, and only that dimension
                // is lost.
                TemplateDim templateDimension = dimensionShrekDimMap.getRelationTemplateDimension(multiDimension);
                if (Objects.isNull(templateDimension)) {
                    // 未能映射上，直接跳过。
                    continue;
                }
                Long relationDimMemberId = dimensionShrekDimMap.getRelationDimMemberId(templateDimension.getDimensionId(), memberShrekKey);
                if (templateDimension.getDimType().isMetric()) {
                    // If a metric member cannot be resolved, the whole cell is dropped, because
                    // this returns instead of continuing.
                    MetricMember metricDimMember = (MetricMember) dimensionShrekDimMap.getRelationDimMember(templateDimension.getDimensionId(), memberShrekKey);
                    if (Objects.isNull(metricDimMember)) {
                        return;
                    }
                    // The cell value goes into the amount field chosen by the metric type and into
                    // the metric map under the member id.
                    MetricValueUtils.setMetricValue(metricDimMember.getTemplateMetricType(), reportDataQueryResult, rowData.getMetricValue());
                    reportDataQueryResult.putMetricVal(metricDimMember.getId(), rowData.getMetricValue());

                } else {
                    templateDimList.add(templateDimension);
                    memberIds.add(relationDimMemberId);

                    // Only non-metric dimensions enter the cache key, so cells that differ only in
                    // metric share one key.
                    dimensionInfoBean.addDimensionInfo(templateDimension.getDimensionId(), relationDimMemberId);
                }
            }

        }
        reportDataQueryResult.setDimList(templateDimList);
        reportDataQueryResult.setDimIdList(templateDimList.stream()
                .map(TemplateDim::getDimensionId).collect(Collectors.toList()));
        reportDataQueryResult.setDimValList(memberIds);
        // 未返回版本时默认为1
        if (Objects.isNull(reportDataQueryResult.getVersion())) {
            reportDataQueryResult.setVersion(1);
        }

        // The key is the dimension info plus the report period; for example, a planned-amount cell
        // and an actual-amount cell of the same organization, subject and period merge into one
        // result.
        ReportDataQueryResult reportDataQResult = dataMetricMergeCache.get(dimensionInfoBean, reportDataQueryResult.getReportPeriodId());
        if (Objects.isNull(reportDataQResult)) {
            dataMetricMergeCache.addCache(dimensionInfoBean, reportDataQueryResult, reportDataQueryResult::getReportPeriodId);
            return;
        }

        // 合并期间数据
        reportDataQResult.merge(reportDataQueryResult);
    }


    /**
     * Filter with one member whose number is the given value, used for the flag filters.
     */
    private static ShrekDimension createShrekFilter(String dim, String mem) {
        ShrekDimension dimension = new ShrekDimension();
        dimension.setNumber(dim);
        ShrekMember shrekMember = new ShrekMember();
        shrekMember.setNumber(mem);
        dimension.setDimMembers(Lists.newArrayList(shrekMember));
        return dimension;
    }

    /**
     * Translates each member id into its cube member key before building the filter, used for
     * report periods.
     */
    private static ShrekDimension createShrekFilter(String dim, List<Long> memberIdList, RelationDimensionShrekDimMap dimensionShrekDimMap) {
        ShrekDimension dimension = new ShrekDimension();
        dimension.setNumber(dim);
        List<ShrekMember> dimMembers = new ArrayList<>(memberIdList.size());
        for(Long memberId: memberIdList) {
            String multiDimMemberKey = dimensionShrekDimMap.getMultiDimMemberKey(memberId);
            ShrekMember shrekMember = new ShrekMember();
            shrekMember.setNumber(multiDimMemberKey);
            dimMembers.add(shrekMember);
        }
        dimension.setDimMembers(dimMembers);
        return dimension;
    }
    /**
     * Filter with one member per raw string, used for effect flags and amount units.
     */
    private static ShrekDimension createShrekFilter(String dim, List<String> valueList) {
        ShrekDimension dimension = new ShrekDimension();
        dimension.setNumber(dim);
        List<ShrekMember> dimMembers = new ArrayList<>(valueList.size());
        for(String value : valueList){
            ShrekMember shrekMember = new ShrekMember();
            shrekMember.setNumber(value);
            dimMembers.add(shrekMember);
        }
        dimension.setDimMembers(dimMembers);
        return dimension;
    }


    /**
     * Open API entry: copies the parameter into a query object marked "openApi", checks each
     * requested dimension against the system, runs queryReportData and copies a subset of fields
     * into the API result.
     */
    @Override
    public FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam qParam) {
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimValList(qParam.getDimValList());
        queryObject.setReportOrgIds(qParam.getReportOrgIds());
        queryObject.setReportPeriodId(qParam.getReportPeriodId());
        queryObject.setCurrencyIds(qParam.getCurrencyIds());
        queryObject.setSubjectIds(qParam.getSubjectIds());
        queryObject.setQueryDetail(qParam.isQueryDetail());
        queryObject.setResource("openApi");
        // Sets queryDetail again with a null default of false; this second call decides the value
        // that is used.
        queryObject.setQueryDetail(Optional.ofNullable(qParam.isQueryDetail()).orElse(Boolean.FALSE));

        DimensionRepository dimRep = new DimensionRepository();
        // The system is loaded so that the caller's dimension references can be replaced by the
        // system's own Dimension objects.
        FundPlanSystem system = dimRep.loadSystem(qParam.getSystemId());
        List<Dimension> systemDimList = system.getDimList();
        List<ReportDataQParam.DimBaseInfo> dimIdList = qParam.getDimIdList();
        if (EmptyUtil.isNoEmpty(dimIdList)) {
            //按维度类型和维度ID在体系中定位维度
            List<Dimension> dimensionList = new ArrayList<>(dimIdList.size());
            for (ReportDataQParam.DimBaseInfo dimension : dimIdList) {
                // A dimension matches only when both its type and its id agree; the first miss
                // returns an error result and no query runs.
                Optional<Dimension> first = systemDimList.stream()
                        .filter(item -> item.getDimType() == dimension.getDimType()
                                && item.getId().equals(dimension.getId()))
                        .findFirst();
                if (!first.isPresent()) {
                    return FpmOperateResult.error(ResManager.loadKDString("维度信息异常，体系中找不到对应的维度",
                            "ReportDataQueryService_2", "tmc-fpm-business"));
                }
                dimensionList.add(first.get());
            }
            queryObject.setDimIdList(dimensionList);
        }

        // Dimension ids, values and amounts are taken from the internal result; other fields, such
        // as offset amounts, are not copied.
        List<ReportDataQueryResult> reportDataQueryResults = this.queryReportData(queryObject);
        List<ReportDataQResult> resultList = new ArrayList<>(reportDataQueryResults.size());

        for (ReportDataQueryResult reportDataQueryResult : reportDataQueryResults) {
            ReportDataQResult reportDataQResult = new ReportDataQResult();
            reportDataQResult.setId(reportDataQueryResult.getId());
            reportDataQResult.setReportId(reportDataQueryResult.getReportId());
            reportDataQResult.setDimIdList(reportDataQueryResult.getDimIdList());
            reportDataQResult.setDimValList(reportDataQueryResult.getDimValList());
            reportDataQResult.setApplyPlanAmt(reportDataQueryResult.getApplyPlanAmt());
            reportDataQResult.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportDataQResult.setLockAmt(reportDataQueryResult.getLockAmt());
            reportDataQResult.setActAmt(reportDataQueryResult.getActAmt());
            reportDataQResult.setMainTable(reportDataQueryResult.isMainTable());
            reportDataQResult.setAmountUnit(reportDataQueryResult.getAmountUnit());
            resultList.add(reportDataQResult);
        }
        return FpmOperateResult.success(resultList);
    }

    /**
     * Collects the filter fields of the entity whose full name starts with the entry prefix and
     * cuts each field name at its first dot; for example, a field orgmem.number under maindimentry
     * gives maindimentry.orgmem. The set removes duplicates.
     */
    private Set<String> getEntryPropertyS(String entryName,String entry){
        Set<String> dateFields = new HashSet<>();
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            if (transField.getFullFieldName().startsWith(entry)) {
                String fieldName = transField.getFieldName();
                dateFields.add(String.format("%s.%s", entry,fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")): fieldName));
            }
        }
        return dateFields;
    }

    /**
     * Builds one result per main entry id from the joined rows; later rows of the same entry only
     * add auxiliary values. When split is requested, each result is then expanded into one row per
     * auxiliary value and per metric member. The custom-dimension thread-local is always cleared.
     */
    private List<ReportDataQueryResult> convert(DataSet reportDataDataSet, Map<Long, ReportTemplate> entryIdAndTemplateMap,
                                                Map<Long, List<Dimension>> entryIdAndDetailPlanMap,ReportDataQueryObject queryObject){
        List<ReportDataQueryResult> resultList = new ArrayList<>(16);
        // dimMap is reused across rows and reloaded only when a summary template with another
        // system appears.
        Map<String,Long> dimMap = new HashMap<>(2);
        Long dimMapSystemId = null;
        Map<Long,Map<Long, String>> reportDataAuxMap = new HashMap<>();
        // Holds the result already built for each entry id, so repeated rows from the joins are
        // folded into it.
        Map<Long, ReportDataQueryResult> reportDataQueryResultMap = new HashMap<>(2);
        int count = 1;
        try {
            while (reportDataDataSet.hasNext()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("reportDataDataSet-forI,%s", count++));
                }
                Row rowData = reportDataDataSet.next();
                Long entryId = rowData.getLong(String.join(".", "maindimentry","id"));
                // Rows without a positive entry id are ignored.
                if (entryId != null && entryId > 0) {
                    ReportDataQueryResult reportDataQuery = reportDataQueryResultMap.get(entryId);
                    // A repeated entry id means an extra joined row, which may carry another
                    // auxiliary value, so only the auxiliary map is updated.
                    if (EmptyUtil.isNoEmpty(reportDataQuery)) {
                        Map<Long, String> auxiliaryValMap = getAuxiliaryValMap(reportDataAuxMap, rowData);
                        reportDataQuery.setAuxiliaryValMap(auxiliaryValMap);
                        continue;
                    }
                    ReportTemplate reportTemplate = entryIdAndTemplateMap.get(entryId);
                    List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(entryId);
                    ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
                    reportDataQueryResult.setReportStatus(ReportStatus.getByVal(rowData.getString("planstatus")));
                    // orgplanamt is read into both the apply plan amount and, below, the original
                    // plan amount.
                    reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "orgplanamt")));
                    reportDataQueryResult.setPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planamt")));
                    reportDataQueryResult.setOffsetAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "offsetamt")));
                    reportDataQueryResult.setActAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "realamt")));
                    reportDataQueryResult.setLockAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "lockamt")));
                    reportDataQueryResult.setHoldActAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "holdrealamt")));
                    reportDataQueryResult.setHoldLockAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "holdlockamt")));
                    reportDataQueryResult.setReportPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "reportplanamt")));
                    reportDataQueryResult.setOriginalPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "orgplanamt")));
                    reportDataQueryResult.setPlanReferenceAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planreferenceamt")));
                    reportDataQueryResult.setVersion(rowData.getInteger(String.join(".", "maindimentry", "version")));
                    reportDataQueryResult.setReportId(rowData.getLong("id"));
                    reportDataQueryResult.setReportPeriodId(rowData.getLong(String.join(".", "maindimentry", "entryreportperiod")));
                    reportDataQueryResult.setMainTable(rowData.getBoolean(String.join(".", "maindimentry", "maintable")));
                    reportDataQueryResult.setRow(rowData.getInteger(String.join(".", "maindimentry", "origindatarow")));
                    reportDataQueryResult.setCol(rowData.getInteger(String.join(".", "maindimentry", "origindatacol")));
                    reportDataQueryResult.setId(rowData.getLong(String.join(".", "maindimentry", "id")));
                    reportDataQueryResult.setReportPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "reportplanamt")));
                    reportDataQueryResult.setSystemId(rowData.getLong(String.join(".", "maindimentry", "system")));
                    reportDataQueryResult.setSmartGelFlag(rowData.getBoolean(String.join(".", "maindimentry", "smartgelflag")));
                    List<TemplateDim> dimList = new ArrayList<>(16);
                    List<Object> dimValList = new ArrayList<>(16);

                    // 需要有值维度时，临时将模板使用类型设为汇总模板
                    TemplateUseType templateUse = reportTemplate.getTemplateUse();
                    if(queryObject.isNeedDimIfValueIsNotEmpty() ){
                        reportTemplate.setTemplateUse(TemplateUseType.SUMMARY);
                    }

                    // The dimension map is loaded from the summary template's system, and reloaded
                    // when a later summary template has another system; the custom dimension map
                    // goes into a thread-local.
                    if(reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY && (dimMap.isEmpty() || !Objects.equals(dimMapSystemId, reportTemplate.getSystemId()))){
                        dimMapSystemId = reportTemplate.getSystemId();
                        DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension", "id,number,basedata"
                                , new QFilter[]{new QFilter("bodysystem", QCP.equals, reportTemplate.getSystemId())});
                        dimMap = dimColl.stream().collect(Collectors.toMap(item -> item.getString("number"),item -> item.getLong("id")));
                        Map<String, Long> customNumberIdMap = dimColl.stream()
                                .filter(dy -> Objects.equals(dy.getString("basedata"), DimensionType.CUSTOM.getNumber()))
                                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
                        CustomDimThreadLocalHelper.set(customNumberIdMap);
                    }

                    // Fills dimList and dimValList from the main entry columns and marks whether
                    // the row carries auxiliary information.
                    dealDimMemberDataOfMainDim(rowData, dimList, dimValList,dimMap, reportTemplate, reportDataQueryResult);

                    // 恢复模板的使用类型
                    if(queryObject.isNeedDimIfValueIsNotEmpty()){
                        reportTemplate.setTemplateUse(templateUse);
                    }

                    // The empty branch is chosen for openApi without queryDetail, or when the
                    // entry has no detail dimensions.
                    if (("openApi".equals(queryObject.getResource()) && !queryObject.isQueryDetail())
                            || CollectionUtils.isEmpty(detailDimensions)) {
                        // openApi默认不查询明细维度
                    } else {
                        dealDimMemberDataOfDetailDim(rowData, dimList, dimValList, reportTemplate, detailDimensions);
                    }
                    reportDataQueryResult.setDimValList(dimValList);
                    // The amount unit is set only when the column has text; otherwise the result
                    // keeps its default.
                    String amountUnitStr = rowData.getString(String.join(".", "maindimentry", "amountunit"));
                    if (!StringUtils.isEmpty(amountUnitStr)) {
                        reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
                    }
                    Map<Long, String> auxiliaryValMap = getAuxiliaryValMap(reportDataAuxMap, rowData);

                    reportDataQueryResult.setAuxiliaryValMap(auxiliaryValMap);
                    reportDataQueryResult.setDimList(dimList);
                    reportDataQueryResult.setDimIdList(dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()));
                    // The metric value map is limited to the members in the query's metric member
                    // scope.
                    MetricValueUtils.fillMetricValMap(reportDataQueryResult, reportTemplate,queryObject.getMetricMemberScope());
                    resultList.add(reportDataQueryResult);
                    // Registered by entry id so that later rows of this entry take the branch
                    // above.
                    reportDataQueryResultMap.put(rowData.getLong(String.join(".", "maindimentry", "id")), reportDataQueryResult);
                }
            }

            // 处理指标维度&辅助信息维度成员
            if(queryObject.isSplit() && !CollectionUtils.isEmpty(queryObject.getMetricMemberScope())){
                DynamicObject[] metricDOS = TmcDataServiceHelper.load("fpm_member", "id,metricpresettype", new QFilter[]{
                        new QFilter("id", QCP.in,queryObject.getMetricMemberScope())
                });
                // Keyed by member primary key; on a duplicate key the first type is kept.
                Map<Object, String> metricMap = Arrays.stream(metricDOS)
                        .collect(Collectors.toMap(DataEntityBase::getPkValue
                                , v -> v.getString("metricpresettype")
                                , (k1,k2)-> k1));

                List<ReportDataQueryResult> newQueryResult = new ArrayList<>();
                for(ReportDataQueryResult originResult : resultList){
                    // entryIdAndTemplateMap is keyed by entry id, which is also the result id.
                    ReportTemplate reportTemplate = entryIdAndTemplateMap.get(originResult.getId());
                    TemplateDim metricTplDim = reportTemplate.getMetricTplDim();
                    // If the template has no metric dimension, the row is kept as it is, unsplit.
                    if (metricTplDim == null) {
                        newQueryResult.add(originResult);
                        continue;
                    }
                    if(EmptyUtil.isEmpty(metricTplDim) || MapUtils.isNotEmpty(originResult.getAuxiliaryValMap())){
                        // 拆分辅助维度
                        Map<Long, String> auxiliaryValMap = originResult.getAuxiliaryValMap();
                        if(MapUtils.isNotEmpty(auxiliaryValMap)){
                            for (Map.Entry<Long, String> auxiliaryValEntry : auxiliaryValMap.entrySet() ){
                                ReportDataQueryResult currResult = new ReportDataQueryResult(originResult);
                                newQueryResult.add(currResult);
                                // 在表身金额里写入每行具体辅助信息类型对应的值
                                currResult.setValue(auxiliaryValEntry.getValue());
                                // 将指标维度添加到每一行
                                currResult.getDimList().add(metricTplDim);
                                // 写入每条记录对应的辅助信息类型
                                currResult.getDimValList().add(auxiliaryValEntry.getKey());
                                // 写入每条记录对应的指标维度
                                currResult.getDimIdList().add(metricTplDim.getDimensionId());
                            }
                        }
                    }

                    // 拆分指标维度
                    for(Map.Entry<Object, String> entry : metricMap.entrySet()){
                        ReportDataQueryResult currResult = new ReportDataQueryResult(originResult);
                        newQueryResult.add(currResult);
                        // 获取指标成员枚举值
                        TemplateMetricType type = ITypeEnum.getByNumber(entry.getValue(), TemplateMetricType.class);
                        // 在表身金额写入指标枚举值对应的值
                        currResult.setValue(getMetricValue(type, currResult));
                        // 将指标维度更新到每一行
                        currResult.getDimList().add(metricTplDim);
                        //写入每一行明细指标成员的值
                        currResult.getDimValList().add(entry.getKey());
                        // 写入指标维度ID
                        currResult.getDimIdList().add(metricTplDim.getDimensionId());
                    }
                }

                // For templates with a metric dimension, only the split rows are kept and the
                // original result is dropped.
                resultList = newQueryResult;

            }
        } finally {
            // Clearing in finally stops the custom-dimension map from staying on the thread after
            // an exception.
            CustomDimThreadLocalHelper.clean();
        }

        return resultList;
    }

    /**
     * Maps a metric preset type to the matching amount field; null and unlisted types give zero.
     */
    private static Object getMetricValue(TemplateMetricType type, ReportDataQueryResult result){
        if(type == null){
            return BigDecimal.ZERO;
        }
        switch(type){
            case PLANAMT: return result.getPlanAmt();
            case ORIGINALPLANAMT: return result.getOriginalPlanAmt();
            case REPORTPLANAMT: return result.getReportPlanAmt();
            case ACTMAT: return result.getActAmt();
            case LOCKAMT: return result.getLockAmt();
            default: return BigDecimal.ZERO;
        }
    }

    /**
     * Keeps one auxiliary map per entry id across rows, adds the current row's aux type and
     * content to it and returns that same map, so every row of an entry adds to one map.
     */
    private Map<Long, String> getAuxiliaryValMap(Map<Long, Map<Long, String>> reportDataAuxMap,
                                                 Row rowData){
        Map<Long, String> auxiliaryValMap = reportDataAuxMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
        if(auxiliaryValMap == null){
            auxiliaryValMap = new HashMap<>(1);
        }
        dealDimMemberDataOfAuxDim(rowData, auxiliaryValMap);
        reportDataAuxMap.put(rowData.getLong(String.join(".", "maindimentry", "id")),auxiliaryValMap);
        return auxiliaryValMap;
    }
    /**
     * An entry is added when the type or the content is non-empty; the type must be a Long and the
     * content a String for the casts.
     */
    private void dealDimMemberDataOfAuxDim(Row rowData, Map<Long, String> auxiliaryValMap) {
        Object auxBdtype = rowData.get(String.join(".", "auxentry", "aux_bdtype"));
        Object auxContent = rowData.get(String.join(".", "auxentry", "aux_content"));
        if(EmptyUtil.isNoEmpty(auxBdtype) || EmptyUtil.isNoEmpty(auxContent)){
            auxiliaryValMap.put((Long) auxBdtype, (String) auxContent);
        }
    }

    /**
     * Groups the template's non-detail dimensions by type number so the converter can match row
     * columns to template dimensions.
     */
    private void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, List<Object> dimValList, Map<String, Long> dimMap, ReportTemplate reportTemplate
            , ReportDataQueryResult reportDataQueryResult) {

        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));


        ReportPoConverter.dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate);
        boolean isAuxiliaryInfo = ReportHelper.isAuxiliaryInfo(dimList, allTemplateDim);
        reportDataQueryResult.setAuxiliaryInfo(isAuxiliaryInfo);
    }

    /**
     * For each detail column mapping, finds the first template dimension of that detail type,
     * skips the mapping when the template has none, converts the raw value by the dimension's
     * member type and appends both to the lists. The order follows the iteration of
     * DETAILDIM_ENTRY_MAPPING_MAP.
     */
    private void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList, List<Object> dimValList
            , ReportTemplate reportTemplate, List<Dimension> detailDimList) {
        Set<Map.Entry<String, String>> detailDimEntrySet = DETAILDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> detailDimEntry : detailDimEntrySet) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            List<TemplateDim> dims = allTemplateDim.stream().filter(Objects::nonNull).filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(key)).collect(Collectors.toList());
            TemplateDim templateDim = dims.size() == 0 ? null : dims.get(0);
            if (templateDim == null) {
                continue;
            }
            // The template dimension's id must be present in the system's detail dimension list.
            Dimension dimension = detailDimList.stream().filter(item->item.getId().equals(templateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();
            value = detailColumnHandleDefaultValue(key, value, memberType);
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * Only the extra detail columns are converted: DATE text is read as epoch milliseconds,
     * BASE_DATA text becomes a Long, and an empty AMOUNT becomes zero; for example, "42" of
     * BASE_DATA type becomes 42L.
     */
    private Object detailColumnHandleDefaultValue(String key, Object value, MemberType memberType) {
        if (DetailDimType.isExtraCode(key)) {
            if (value != null && !StringUtils.isEmpty(value.toString())) {
                if (MemberType.DATE == memberType) {
                    value = new java.util.Date(Long.parseLong(value.toString()));
                }else if(MemberType.BASE_DATA == memberType){
                    value = Long.valueOf(value.toString());
                }
            }
            if (MemberType.AMOUNT == memberType) {
                if (StringUtils.isEmpty(value)) {
                    value = BigDecimal.ZERO;
                }
            }
        }
        return value;
    }



    /**
     * Fills a fresh query object through the consumer, runs the single query and converts the
     * results into ReportData.
     */
    @Override
    public List<ReportData> queryReportData(QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        consumer.accept(reportDataQueryObject);
        List<ReportDataQueryResult> reportDataQueryResults = this.queryReportData(reportDataQueryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }

    /**
     * Loads the sequence number of each custom dimension in the list, keyed by dimension id,
     * through the service factory.
     */
    private Map<Long,Integer> getCustomDimSeqMap(List<Dimension> dimList){
        List<Long> customDimIds = dimList.stream().filter(dim -> DimensionType.CUSTOM == dim.getDimType())
                .map(Dimension::getId).collect(Collectors.toList());
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        return iCustomDimSeqService.loadCustomDimSeqMapByIds(customDimIds);
    }

    /**
     * Translates the custom dimension's sequence number into its report column and adds an "in"
     * filter on maindimentry plus that column; other dimension types return at once.
     */
    private void handleCustomDimQFilter(Long dimId, List<Object> dimValList, List<QFilter> qFilterList
            , DimensionType dimType, Map<Long,Integer> customDimSeqMap) {
        if(DimensionType.CUSTOM != dimType) {
            return;
        }
        Integer seq = customDimSeqMap.get(dimId);
        String customProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(seq);
        qFilterList.add(new QFilter("maindimentry." + customProperty,QCP.in, dimValList));
    }


}
