/*
 * Reads and writes "fpm_report" records for the report domain model, turning rows into Report
 * objects through ReportPoConverter and TemplatePOConverter and back again. A full report load
 * takes three lookups: the report head row, its template backup row (found by "templatebak.id" in
 * "fpm_template_bak") and its fund system row (found by "bodysys.id" in "fpm_bodysysmanage").
 * Batch loaders run each lookup once for all IDs and match the results through ID maps. Writes
 * either run platform operations such as "save", "submitop" or "audit" through
 * TmcOperateServiceHelper, or save DynamicObjects directly. Query methods turn the set fields of a
 * ReportQDTO into QFilter conditions and pass the matching IDs on to loadReport or
 * loadSimpleReport.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.property.ReportProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * 报表仓储实现
 *
 */
public class ReportRepository implements IReportRepository {
    private static final Log LOGGER = LogFactory.getLog(ReportRepository.class);

    @Override
    public Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditionList) {
        Map<ReportUniqueCondition, Boolean> result = new LinkedHashMap<>();

        // Conditions are queried in chunks of at most 500. For example, 1200 conditions give the
        // ranges [0,500), [500,1000) and [1000,1200), which means three queries. An empty list
        // still runs one query with empty ID lists, and then stops because endIndex equals size.
        int size = conditionList.size();
        int startIndex = 0;
        int endIndex = Math.min(size, 500);
        List<DynamicObject> findBdDataList = new ArrayList<>(size);
        while (true) {
            List<Object> orgIdList = new ArrayList<>(16);
            List<Object> tplIdList = new ArrayList<>(16);
            List<Object> periodIdList = new ArrayList<>(16);
            // Each chunk collects the three IDs of every condition into separate lists. A list may
            // hold the same ID more than once.
            conditionList.subList(startIndex, endIndex)
                    .stream().forEach(item -> {
                        orgIdList.add(item.getReportOrgId());
                        tplIdList.add(item.getTemplateId());
                        periodIdList.add(item.getReportPeriodId());
                    });
            // The three IN lists are independent, so a row can match even when its org, template
            // and period come from different conditions in the chunk. The exact match per
            // condition happens later through the string key.
            QFilter qFilter = new QFilter("reportorg.id", "in", orgIdList);
            qFilter.and("template.id", "in", tplIdList);
            qFilter.and("reportperiod.id", "in", periodIdList);

            // Only the ID fields are loaded, because the rows are used just to build keys and test
            // whether they exist.
            DynamicObject[] findBdDataArr = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "reportorg","template","reportperiod","parenttemplate"), new QFilter[]{qFilter});
            findBdDataList.addAll(Arrays.asList(findBdDataArr));
            if (endIndex == size) {
                break;
            }
            startIndex = endIndex;
            endIndex += 500;
            // Caps endIndex at size, so the final chunk is shorter and the loop's break test
            // becomes true.
            endIndex = size > endIndex ? endIndex : size;
        }

        // Groups every loaded row by its key in the form "org#period#template", with "#parent"
        // appended when the row has a parent template. For example, org 1, period 2, template 3
        // and parent 4 give "1#2#3#4". A row without a parent template gives "1#2#3".
        Map<String, List<DynamicObject>> groupDataMap = findBdDataList.stream()
                .collect(Collectors.groupingBy(item -> {
                    String key = String.join("#",
                            item.getString("reportorg.id"),
                            item.getString("reportperiod.id"),
                            item.getString("template.id"));
                    if(item.get("parenttemplate") != null){
                        //存在父模板时，键中追加父模板ID
                        key = String.join("#", key,  item.getString("parenttemplate.id"));
                    }
                    return key;
                }));
        // The condition key has org, period and template ID segments, with the parent template ID
        // appended as a fourth segment when it is set. The result map keeps the order of
        // conditionList because it is a LinkedHashMap.
        for(ReportUniqueCondition reportUniqueCondition:conditionList){
            // Builds the key in the same segment order as the row keys. A condition without a
            // parent template ID therefore gives "1#2#3", which does not match a row stored with a
            // parent template.
            String key = String.join("#",
                    reportUniqueCondition.getReportOrgId().toString(),
                    reportUniqueCondition.getReportPeriodId().toString());
            if(reportUniqueCondition.getParentTemplateId() != null){
                key = String.join("#",key, reportUniqueCondition.getTemplateId().toString(), reportUniqueCondition.getParentTemplateId().toString());
            }else{
                key = String.join("#",key, reportUniqueCondition.getTemplateId().toString());
            }
            // Any group with that key, holding one row or several, counts as existing.
            result.put(reportUniqueCondition , groupDataMap.get(key) != null);
        }
        return result;
    }

    @Override
    public ReportPrepare loadReportPrepare(Long prepareId) {
        DynamicObject reportPrepare = TmcDataServiceHelper.loadSingle(prepareId,
                EntityMetadataCache.getDataEntityType("fpm_reportpreparation"));
        return ReportPoConverter.convertToReportPrepare(reportPrepare);
    }

    /**
     * 加载报表
     *
     * @param reportId 报表ID
     * @return 表 dto
     */

    @Override
    public Report loadReport(long reportId) {
        // The trace span covers the three loads and the conversion. Try-with-resources closes it
        // even when a load throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportRepository.class.getSimpleName())) {
            span.addTag("Load Report DynamicObject");
            // Loads only the head properties listed by ReportProp. The template backup ID and the
            // fund system ID read next come from this row.
            DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{
                    new QFilter("id", "=", reportId)});
            // The report is built from its stored template backup, found by "templatebak.id", not
            // from the template that "template" points to.
            DynamicObject templatebak = TmcDataServiceHelper.loadSingle(reportDy.getLong("templatebak.id"), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
            span.addTag("Convert template-convertToTemplate");
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templatebak);

            span.addTag("Load FundSystem DynamicObject");
            // The fund system row is loaded with the full "fpm_bodysysmanage" entity type and
            // passed to the converter together with the template.
            DynamicObject fundSystemDy = TmcDataServiceHelper.loadSingle(reportDy.getLong("bodysys.id"), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));

            span.addTag("Convert Report-convertToReport");
            return ReportPoConverter.convertToReport(reportDy, template, fundSystemDy);
        }
    }

    @Override
    public Report loadReportWithAllDimension(long reportId){
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{
                new QFilter("id", "=", reportId)});
        DynamicObject templatebak = TmcDataServiceHelper.loadSingle(reportDy.getLong("templatebak.id"), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        ReportTemplate template = TemplatePOConverter.convertToTemplate(templatebak);
        // Keeps the real template use so that it can be restored once the conversion is done.
        TemplateUseType templateUse = template.getTemplateUse();
        //特殊处理，模板用途统一成汇总，取所有数据
        template.setTemplateUse(TemplateUseType.SUMMARY);
        DynamicObject fundSystemDy = TmcDataServiceHelper.loadSingle(reportDy.getLong("bodysys.id"), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        Report report =  ReportPoConverter.convertToReport(reportDy, template, fundSystemDy);
        // Restores the use after the conversion, so the template held by the returned report shows
        // its real use and not SUMMARY.
        template.setTemplateUse(templateUse);
        return report;
    }

    @Override
    public List<Report>  loadReportWithAllDimension(Set<Long> reportIdS) {
        List<Report> result = new ArrayList<>(reportIdS.size());

        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{
                new QFilter("id", "in", reportIdS)});
        // Several reports can share one template backup, so this list may repeat IDs. The toMap
        // merge function below keeps the first row for each ID, so duplicates do not throw.
        List<Long> templateIdList = Arrays.stream(load).map(item -> item.getLong("templatebak.id")).collect(Collectors.toList());
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        List<Long> bodySystemIds = Arrays.stream(load).map(item -> item.getLong("bodysys.id")).collect(Collectors.toList());
        DynamicObject[] fundSystemDyArr = TmcDataServiceHelper.load(bodySystemIds.toArray(new Long[0])
                ,MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        Map<Long, DynamicObject> fundSystemDyMap = Arrays.stream(fundSystemDyArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));


        // Each report's use is switched to SUMMARY and restored one by one. Output order follows
        // the rows returned by the head load, not the order of the input set.
        for (DynamicObject reportDy : load) {
            DynamicObject templateBak = templateMap.get(reportDy.getLong("templatebak.id"));
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templateBak);
            TemplateUseType templateUse = template.getTemplateUse();
            //特殊处理，模板用途统一成汇总，取所有数据
            template.setTemplateUse(TemplateUseType.SUMMARY);
            DynamicObject fundSystemDy = fundSystemDyMap.get(reportDy.getLong("bodysys.id"));
            Report report = ReportPoConverter.convertToReport(reportDy, template, fundSystemDy);
            template.setTemplateUse(templateUse);
            result.add(report);
        }
        return result;
    }

    /**
     * 批量加载报表
     *
     * @param reportIdS 报表 Id
     * @return 表 dto
     */
    @Override
    public List<Report> loadReport(Set<Long> reportIdS) {
        List<Report> result = new ArrayList<>(reportIdS.size());

        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{
                new QFilter("id", "in", reportIdS)});
        // Template backup IDs can repeat across reports. The merge function in the next toMap
        // keeps the first loaded row for each ID.
        List<Long> templateIdList = Arrays.stream(load).map(item -> item.getLong("templatebak.id")).collect(Collectors.toList());
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        List<Long> bodySystemIds = Arrays.stream(load).map(item -> item.getLong("bodysys.id")).collect(Collectors.toList());
        DynamicObject[] fundSystemDyArr = TmcDataServiceHelper.load(bodySystemIds.toArray(new Long[0])
                ,MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        Map<Long, DynamicObject> fundSystemDyMap = Arrays.stream(fundSystemDyArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));


        // Output order follows the rows returned by the head load. IDs that match no row produce
        // no entry in the result.
        for (DynamicObject reportDy : load) {
            DynamicObject templateBak = templateMap.get(reportDy.getLong("templatebak.id"));
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templateBak);
            DynamicObject fundSystemDy = fundSystemDyMap.get(reportDy.getLong("bodysys.id"));
            Report report = ReportPoConverter.convertToReport(reportDy, template, fundSystemDy);
            result.add(report);
        }
        return result;
    }

    @Override
    public Map<Long, String> loadReportNumber(Set<Long> reportIdS) {
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "billno"), new QFilter[]{
                new QFilter("id", "in", reportIdS)});
        Map<Long, String> result = new HashMap<>(32);
        for (DynamicObject reportDy :load) {
            result.put(reportDy.getLong("id"), reportDy.getString("billno"));
        }
        return result;
    }

    /**
     * 根据报表 Id 加载简单的报表对象
     *
     * @param reportIdS 报表 Id
     * @param needProp  需要填充的属性
     * @return 报表 dto 列表
     */
    @Override
    public List<Report> loadSimpleReport(Set<Long> reportIdS, ReportNeedPropDTO needProp) {
        List<Report> result = new ArrayList<>(reportIdS.size());

        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{
                new QFilter("id", "in", reportIdS)});
        List<Long> templateIdList = Arrays.stream(load).map((item) -> {
            return item.getLong(String.join(".", "templatebak", "id"));
        }).collect(Collectors.toList());
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray()
                ,EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));

        for (DynamicObject reportDy : load) {
            DynamicObject templateBak = templateMap.get(reportDy.getDynamicObject("templatebak").getLong("id"));
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templateBak);
            Report report = ReportPoConverter.convertToSimpleReport(reportDy, template, needProp);
            // When the report has a parent template, this sets the parent template ID on the
            // report and replaces the template's amount unit with the parent template's
            // "amountunit". Both happen after conversion, so convertToSimpleReport sees the backup
            // template's own unit.
            if(reportDy.get("parenttemplate") != null){
                report.setParentTemplateId(reportDy.getLong("parenttemplate.id"));
                template.setAmountUnit(AmountUnit.getByNumber(reportDy.getString("parenttemplate.amountunit")));
            }
            result.add(report);
        }
        return result;
    }


    @Override
    public List<Report> loadSimpleReport(Set<Long> reportIdS, Consumer<ReportNeedPropDTO> needProp) {
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if (Objects.nonNull(needProp)) {
            needProp.accept(reportNeedPropDTO);
        }

        return loadSimpleReport(reportIdS, reportNeedPropDTO);
    }

    @Override
    public List<Report> loadSimpleReport(ReportQDTO reportQDTO, Consumer<ReportNeedPropDTO> needProp) {
        Set<Long> reportIdSet = queryReportIdSet(reportQDTO);

        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if (Objects.nonNull(needProp)) {
            needProp.accept(reportNeedPropDTO);
        }

        return loadSimpleReport(reportIdSet, reportNeedPropDTO);
    }

    /**
     * 按是否分表保存报表，当前未实现，返回 null
     *
     * @param report  报表
     * @param isSplit 是否分表
     * @return null
     */
    @Override
    public Report saveReport(Report report, boolean isSplit) {
        return  null;
    }

    // 保存报表，更新跟报表相关的内容，不考虑分表和拆分
    @Override
    public Report saveReport(Report report) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportRepository.class.getSimpleName())) {
            long reportId = report.getId();
            DynamicObject reportPO;

            // If a row with this ID exists, it is loaded with the full entity, so the converter
            // writes onto the stored data. Otherwise a new "fpm_report" object is created.
            if (TmcDataServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "=", reportId)})) {
                span.addTag("repo-saveReport-loadDB");
                reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
            } else {
                span.addTag("repo-saveReport-newObj");
                reportPO = TmcDataServiceHelper.newDynamicObject("fpm_report");
            }

            span.addTag("repo-saveReport-convertToReportPo");
            ReportPoConverter.convertToReportPo(report, reportPO);

            span.addTag("repo-saveReport-save");
            // Runs the "save" operation with default options. The OperationResult is not examined
            // here.
            TmcOperateServiceHelper.execOperate("save", "fpm_report", new DynamicObject[]{reportPO}, OperateOption.create());
        }


        // Returns the same Report instance that was passed in.
        return report;


    }

    @Override
    public void updateReport(List<? extends Report> reportList, boolean isSplit) {

    }

    /**
     * 保存报表数据对象
     */
    @Override
    public void save(DynamicObject report){
        FpmAssertUtil.isNotNull(report, "report is null");
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    @Override
    public void updateReport(List<? extends Report> reportList) {
        List<Long> idList = reportList.stream().map(Report::getId).collect(Collectors.toList());

        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray()
                ,MetadataServiceHelper.getDataEntityType("fpm_report"));

        for (DynamicObject dbData : dbDataArr) {
            // Finds the domain report whose ID equals the row's primary key. When the list holds
            // the same ID twice, the first report wins.
            Report report = reportList.stream()
                    .filter(item -> dbData.getPkValue().equals(item.getId()))
                    .findFirst().get();
            ReportPoConverter.convertToReportPo(report,dbData);
        }
        SaveServiceHelper.save(dbDataArr);
    }

    @Override
    public void submit(long reportId)  {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("submitop", "fpm_report", new Object[]{reportId}, operateOption);
    }

    @Override
    public void audit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("audit", "fpm_report", new Object[]{reportId}, operateOption);
    }

    @Override
    public void unAudit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unaudit", "fpm_report", new Object[]{reportId}, operateOption);
    }

    @Override
    public void unSubmit(long reportId){
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unsubmit", "fpm_report", new Object[]{reportId}, operateOption);
    }

    /**
     * 按是否分表批量保存 report 基础信息，当前未实现，返回 null
     *
     * @param reportList 报告列表
     * @param isSplit    是否分表
     * @return null
     */
    @Override
    public List<Long> saveReportWithoutData(List<Report> reportList, boolean isSplit) {
        return null;
    }



    // 批量保存 report 基础信息，更新跟报表相关的内容，不考虑分表和拆分
    @Override
    public List<Long> saveReportWithoutData(List<Report> reportList) {

        List<DynamicObject> saveDataList = new ArrayList<DynamicObject>(reportList.size());
        // Links each domain report to its new object, so that the batch converter can fill all of
        // them in one call.
        Map<Report, DynamicObject> reportMap = new HashMap<>(reportList.size());
        for (Report report : reportList) {
            DynamicObject reportDO = TmcDataServiceHelper.newDynamicObject("fpm_report");
            // 保存 DynamicObject 和领域对象复制关系
            saveDataList.add(reportDO);
            reportMap.put(report,reportDO);
        }
        // 批量填充 dyo 信息
        ReportPoConverter.batchConvertToReportPo(reportMap);
        //填充状态字段
        for (DynamicObject reportDO :saveDataList) {

            // Set after the batch conversion, so every new row starts in bill status SAVE and plan
            // status INEFFECTIVE, whatever the converter wrote.
            reportDO.set("billstatus", BillStatusEnum.SAVE.getValue());

            reportDO.set("planstatus", ReportPlanStatusEnum.INEFFECTIVE.getValue());


        }


        OperateOption operateOption = OperateOption.create();
        // Passes the variable "isGenTime" with the value "1" to the save operation.
        operateOption.setVariableValue("isGenTime", "1");
        OperationResult save = TmcOperateServiceHelper.execOperate("save", "fpm_report", saveDataList.toArray(new DynamicObject[0]), operateOption);

        // Only rows that saved successfully are returned, cast to Long. The list can therefore be
        // shorter than reportList, and its order follows the operation result.
        List<Object> successPkIds = save.getSuccessPkIds();
        List<Long> result =  successPkIds.stream().map(item -> (Long)item).collect(Collectors.toList());

        return result;
    }

    /**
     * 根据机构、期间、模板查询报表
     *
     * @param reportOrgId    报告组织Id
     * @param reportPeriodId 报表周期Id
     * @param templateId     模板ID
     * @return {@link Report}
     */
    @Override
    public Report queryParentReport(Long reportOrgId, Long reportPeriodId, Long templateId) {
        List<QFilter> qFilterList = new ArrayList<QFilter>(3);
        qFilterList.add(new QFilter("reportorg.id", "=", reportOrgId));
        qFilterList.add(new QFilter("reportperiod.id", "=", reportPeriodId));
        qFilterList.add(new QFilter("template.id", "=", templateId));
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
        // Returns null when there are no matches and also when there are several; only a single
        // match is loaded.
        if(ids.length != 1){
            return null;
        }
        return loadReport(ids[0].getLong("id"));
    }

    /**
     * 查询父报表Id
     *
     * @param reportId 当前报告Id
     * @return {@link Long}
     */
    @Override
    public Long queryParentReportId(Long reportId) {
        // Reads the three reference IDs through a plain query instead of loading the entity.
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report", "reportorg.id,parenttemplate.id,reportperiod.id", new QFilter[]{new QFilter("id", "=", reportId)});
        List<QFilter> qFilterList = new ArrayList<QFilter>(3);
        qFilterList.add(new QFilter("reportorg.id", "=", currReportObj.get("reportorg.id")));
        qFilterList.add(new QFilter("reportperiod.id", "=", currReportObj.get("reportperiod.id")));
        qFilterList.add(new QFilter("template.id", "=", currReportObj.get("parenttemplate.id")));
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
        // Gives null unless exactly one report matches, so both an empty result and an ambiguous
        // one return null.
        if(ids.length != 1){
            return null;
        }
        return ids[0].getLong("id");
    }

    /**
     * 查询下级报表
     *
     * @param reportId 报告Id
     * @return {@link Report}
     */
    @Override
    public List<Report> querySubReport(Long reportId) {
        //1. 获取当前报表信息
        Report report = this.loadReport(reportId.longValue());

        ReportTemplate template = report.getTemplate();
        // Child reports store the template copy ID as their "parenttemplate", so the copy ID is
        // used here and not the backup's own ID.
        long templateId = template.getCopyId();

        List<OrgMember> companyMemberList = report.getCompanyMemberList();

        List<PeriodMember> periodMemberList = report.getPeriodMemberList();


        // Uses the first period member and the first company member of the loaded report, so both
        // lists must be non-empty.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{
                new QFilter("parenttemplate.id", "=", templateId),
                new QFilter("reportperiod", "=", periodMemberList.get(0).getId()),
                new QFilter("reportorg", "=", companyMemberList.get(0).getId())
        });
        Set<Long> idSet = Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toSet());

        // The child IDs are loaded in one batch through loadReport(Set).
        return  loadReport(idSet);
    }

    /**
     * 查询下级报表ID
     *
     * @param reportId 报表Id
     * @return {@link List}<{@link Long}>
     */
    @Override
    public List<Long> querySubReportId(Long reportId) {

        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report", "reportorg.id,templatebak.templateid,reportperiod.id", new QFilter[]{new QFilter("id", "=", reportId)});

        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{
                new QFilter("parenttemplate.id", "=", currReportObj.get("templatebak.templateid")),
                new QFilter("reportperiod", "=", currReportObj.get("reportperiod.id")),
                new QFilter("reportorg", "=", currReportObj.get("reportorg.id"))
        });

       return Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 批量查询下级报表ID
     *
     * @param reportIds 报告ID
     * @return {@link List}<{@link Long}>
     */
    @Override
    public List<Long> querySubReportId(List<Long> reportIds) {
        // An empty or null ID list returns an empty list and runs no query.
        if(EmptyUtil.isEmpty(reportIds)){
            return new ArrayList<Long>(0);
        }
        // Collects the backup template ID, period and org of every given report. These become the
        // parent template, period and org conditions for the children.
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",  "reportorg.id,templatebak.templateid,reportperiod.id", new QFilter[]{
                new QFilter("id", "in", reportIds)
        });
        List<Long> parentTemplateIds = new ArrayList<>(reportDyColl.size());
        List<Long> reportPeriodIds= new ArrayList<>(reportDyColl.size());
        List<Long> reportOrgIds= new ArrayList<>(reportDyColl.size());
        reportDyColl.forEach(dy -> {
            parentTemplateIds.add(dy.getLong("templatebak.templateid"));
            reportPeriodIds.add(dy.getLong(String.join(".", "reportperiod", "id")));
            reportOrgIds.add(dy.getLong(String.join(".", "reportorg", "id")));
        });

        // Each of the three conditions is its own IN list built from all the input reports.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{
                new QFilter("parenttemplate.id", "in", parentTemplateIds),
                new QFilter("reportperiod", "in", reportPeriodIds),
                new QFilter("reportorg", "in", reportOrgIds)
        });

        return Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toList());

    }

    @Override
    public void updateBaseInfo(List<ReportUpdateDTO> updateDTOList){
        List<String> queryPropList = new ArrayList<>(16);
        queryPropList.add("id");

        // A null or empty list returns before any query runs.
        if(CollectionUtils.isEmpty(updateDTOList)){
            return ;
        }
        //变更状态
        {
            queryPropList.add("changestatus");

            // When two DTOs share an ID, toMap keeps the first one.
            Map<Long, ReportUpdateDTO> updateDTOMap = updateDTOList
                    .stream().collect(Collectors.toMap(ReportUpdateDTO::getId, Function.identity(), (a, b) -> a));

            DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_report", String.join(",", queryPropList), new QFilter[]{
                    new QFilter("id", "in", updateDTOMap.keySet())});

            for (DynamicObject dbData : dbDataArr) {

                ReportUpdateDTO updateDTO = updateDTOMap.get(dbData.getLong("id"));

                // A null change status leaves the stored value as it is.
                if(updateDTO.getChangeStatus() != null){
                    // Converts by constant name, so the DTO's enum and ReportPlanChangeStatusEnum
                    // must share constant names; otherwise valueOf throws
                    // IllegalArgumentException.
                    dbData.set("changestatus", ReportPlanChangeStatusEnum.valueOf(updateDTO.getChangeStatus().name()).getValue());
                }
            }
            // Saves all loaded rows, including those whose status was left unchanged.
            TmcDataServiceHelper.save(dbDataArr);
        }
    }

    /**
     * @param qDto
     * @return : java.util.List<Report>
     * @Description : 根据条件全查
     */
    @Override
    public List<Report> loadReport(ReportQDTO qDto) {
        List<QFilter> qFilterList = new ArrayList<QFilter>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
        }
        // Both the single period ID and the period ID list can be set. They become two separate
        // conditions.
        if(!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())){
            qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
        }
        if(qDto.getReportOrgId() != null){
            qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
        }
        if (qDto.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", "=", qDto.getReportPlanType().getNumber()));
        }
        if (qDto.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", "=", qDto.getReportStatus().getVal()));
        }
        if (qDto.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", "=", qDto.getProcessStatus().getValue()));
        }
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
        Set<Long> idSet = Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toSet());
        return loadReport(idSet);
    }


    @Override
    public List<Report> loadReport(Long reportOrgId, Long reportPeriodId, Consumer<ReportQDTO> consumer) {
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(reportOrgId);
        reportQDTO.setReportPeriodId(reportPeriodId);
        if (Objects.nonNull(consumer)) {
            consumer.accept(reportQDTO);
        }
        return loadReport(reportQDTO);
    }

    /**
     * @param systemId       体系ID
     * @param templateId     模板ID
     * @param reportPeriodId 报告周期ID
     * @param reportOrgId    报告机构ID
     * @return : Report
     * @Description : 通过组织，周期，模版，体系id加载对应的报表
     */
    @Override
    public Report loadReport(Long systemId, Long templateId, Long reportPeriodId, Long reportOrgId) {
        // The template ID is matched against "templatebak", the template backup reference, not
        // against "template".
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        qFilter.and("templatebak", "=", templateId);
        qFilter.and("reportperiod", "=", reportPeriodId);
        qFilter.and("reportorg", "=", reportOrgId);

        // Loads only the ID of the single matching row and then does the full load by that ID.
        DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[]{qFilter});

        return loadReport(report.getLong("id"));
    }

    /**
     * 更新辅助列表 - 修改辅助类型和值
     *
     * @param report 报表对象
     */
    @Override
    public void saveAuxDataList(Report report) {
        // 加载数据库中的 DY 对象
        DynamicObject reportDO = TmcDataServiceHelper.loadSingle(report.getId(), "fpm_report");
        DynamicObjectCollection auxEntrys = reportDO.getDynamicObjectCollection("auxentry");

        // Only data rows flagged as auxiliary information take part.
        List<ReportData> auxDataList = report.getReportDataList().stream()
                .filter(ReportData::isAuxiliaryInfo)
                .collect(Collectors.toList());

        // reportDataId -- {auxBdType -- dy}
        Map<Long, Map<Long, DynamicObject>> auxReportDataMapMap = auxEntrys.stream()
                // 筛选出有基础辅助列才能匹配
                .filter(d -> d.getDynamicObject("aux_bdtype") != null)
                .collect(
                        Collectors.groupingBy(d -> d.getLong("aux_reportdataid"),
                                Collectors.toMap(
                                        d -> (Long) d.getDynamicObject("aux_bdtype").getPkValue(),
                                        Function.identity()
                                )
                        )
                );
        // When no existing auxiliary entry has a type, the whole report goes through saveReport,
        // so the auxiliary rows are written by the converter.
        if (auxReportDataMapMap == null || auxReportDataMapMap.isEmpty()) {
            // 没有已存在的辅助明细时，标记为生效并整体保存报表
            auxDataList.forEach(item -> item.setEffectFlag(true));
            saveReport(report);
        } else {
            // 更新或新增DY
            for (ReportData reportData : auxDataList) {
                // Entries are matched by the report data ID together with the auxiliary type ID,
                // which is the key of the auxiliary value map.
                Long reportDataId = reportData.getId();

                // 当前报表行明细 对应的 辅助明细
                Map<Long, DynamicObject> auxMap = auxReportDataMapMap.get(reportDataId);
                // A data row with an empty or null value map adds and changes nothing.
                if (!CollectionUtils.isEmpty(reportData.getAuxiliaryValMap())) {
                    reportData.getAuxiliaryValMap().forEach(
                            (k, v) -> {
                                // 按辅助类型ID匹配已有行，不存在则新增
                                DynamicObject auxDO;
                                if (CollectionUtils.isEmpty(auxMap) ||
                                        !auxMap.containsKey(k)) {
                                    auxDO = auxEntrys.addNew();
                                } else {
                                    auxDO = auxMap.get(k);
                                }
                                // All three fields are written on new entries and on matched ones
                                // alike, so a matched entry has its content replaced by v.
                                auxDO.set("aux_reportdataid", reportDataId);
                                auxDO.set("aux_bdtype", k);
                                auxDO.set("aux_content", v);
                            }
                    );
                }
            }
            // Only the report object is saved here, through SaveServiceHelper, without the
            // saveReport path.
            SaveServiceHelper.save(new DynamicObject[]{reportDO});
        }



    }

    @Override
    public void saveAuxiliaryReportDataList(List<ReportData> reportDataList) {
        List<Long> reportDataIds = reportDataList.stream().map(ReportData::getId).collect(Collectors.toList());
        QFilter qFilter = new QFilter("maindimentry.id", "in", reportDataIds);
        // First finds the reports that own the given main dimension entry IDs, loading only their
        // IDs. It then loads those reports again with the full entity so their entries can be
        // edited.
        DynamicObject[] reports = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{qFilter});
        reports = TmcDataServiceHelper.load(Arrays.stream(reports).map(c -> c.getLong("id") ).toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));

        // Groups the incoming data rows by ID. A list holds more than one row when the same ID
        // appears several times in the input.
        Map<Long, List<ReportData>> reDtaMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getId));
        List<DynamicObject> maindimens;
        List<ReportData> reportDatas;
        for (DynamicObject report : reports){
            DynamicObjectCollection maindimentrys = report.getDynamicObjectCollection("maindimentry");
            // Keeps only the main dimension entries of this report that appear in the input, so
            // entries of other reports are not touched.
            maindimens = maindimentrys.stream().filter(c -> EmptyUtil.isNoEmpty(reDtaMap.get(c.getLong("id")))).collect(Collectors.toList());
            DynamicObjectCollection auxEntrys = report.getDynamicObjectCollection("auxentry");
            // reportDataId -- {auxBdType -- dy}
            Map<Long, Map<Long, DynamicObject>> auxReportDataMapMap = auxEntrys.stream()
                    // 筛选出有基础辅助列才能匹配
                    .filter(d -> d.getDynamicObject("aux_bdtype") != null)
                    .collect(
                            Collectors.groupingBy(d -> d.getLong("aux_reportdataid"),
                                    Collectors.toMap(
                                            d -> (Long) d.getDynamicObject("aux_bdtype").getPkValue(),
                                            Function.identity()
                                    )
                            )
                    );
            for (DynamicObject maindimentry : maindimens){
                reportDatas = reDtaMap.get(maindimentry.getLong("id"));
                // 更新或新增DY
                for (ReportData reportData : reportDatas) {
                    Long reportDataId = reportData.getId();
                    // 当前报表行明细 对应的 辅助明细
                    Map<Long, DynamicObject> auxMap = auxReportDataMapMap.get(reportDataId);
                    if (!CollectionUtils.isEmpty(reportData.getAuxiliaryValMap())) {
                        reportData.getAuxiliaryValMap().forEach(
                                (k, v) -> {
                                    // 按辅助类型ID匹配已有行，不存在则新增
                                    DynamicObject auxDO;
                                    // A type that is not present for this data row adds a new
                                    // entry to this report's "auxentry" collection.
                                    if (CollectionUtils.isEmpty(auxMap) ||
                                            !auxMap.containsKey(k)) {
                                        auxDO = auxEntrys.addNew();
                                    } else {
                                        auxDO = auxMap.get(k);
                                    }
                                    auxDO.set("aux_reportdataid", reportDataId);
                                    auxDO.set("aux_bdtype", k);
                                    auxDO.set("aux_content", v);
                                }
                        );
                    }
                }
            }
        }
        // Saves every loaded report, including any whose entries were left unchanged.
        TmcDataServiceHelper.save(reports);
    }

    /**
     * 删除辅助列表
     *
     * @param report 报表对象
     */
    @Override
    public void deleteAuxDataList(Report report) {
        // 加载数据库中的 DY 对象
        DynamicObject reportDO = TmcDataServiceHelper.loadSingle(report.getId(), "fpm_report");
        // 删除用途为执行偏差分析的辅助列
        DynamicObjectCollection auxEntrys = reportDO.getDynamicObjectCollection("auxentry");
        // Selects only entries that have a type whose "usetype" maps to EXEC_DEVIATION_ANALYSIS.
        // Entries without a type and entries with any other use stay in place.
        List<DynamicObject> execDeviationAnalysisList = auxEntrys.stream().filter(d -> d.getDynamicObject("aux_bdtype") != null
                && ITypeEnum.getByNumber(d.getDynamicObject("aux_bdtype").getString("usetype"),AuxiliaryFieldsUseType.class)
                == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS).collect(Collectors.toList());

        // The entries are removed from the in-memory collection, and the save below writes the
        // removal to the database.
        auxEntrys.removeAll(execDeviationAnalysisList);

        SaveServiceHelper.save(new DynamicObject[]{reportDO});
    }

    /**
     * 获取存在的报告 ID
     *
     * @param consumer 成员
     * @return {@link Map}<{@link Long}, {@link Set}<{@link Long}>>
     */
    @Override
    public Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> consumer) {
        // A null consumer returns an immutable empty map without running a query.
        if (Objects.isNull(consumer)) {
            return Collections.emptyMap();
        }
        ReportQDTO qDto = new ReportQDTO();
        consumer.accept(qDto);

        // Builds the same filters as loadReport(ReportQDTO), and adds an org ID list and a
        // main-table flag on the template.
        List<QFilter> qFilterList = new ArrayList<QFilter>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
        }
        if(!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())){
            qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
        }
        if(qDto.getReportOrgId() != null){
            qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
        }
        if (EmptyUtil.isNoEmpty(qDto.getReportOrgIdList())) {
            qFilterList.add(new QFilter("reportorg", "in", qDto.getReportOrgIdList()));
        }
        if (qDto.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", "=", qDto.getReportPlanType().getNumber()));
        }
        if (qDto.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", "=", qDto.getReportStatus().getVal()));
        }
        if (qDto.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", "=", qDto.getProcessStatus().getValue()));
        }
        // The main-table condition is added only when the DTO's flag is non-null. Both true and
        // false are used as filters.
        if(Objects.nonNull(qDto.isMainTable())){
            qFilterList.add(new QFilter(String.join(".", "template", "ismaintable"), "=", qDto.isMainTable()));
        }
        final String reportOrgId = String.join(".", "reportorg", "id");
        String selectFields = String.join(",", "id", reportOrgId);
        // Queries only the ID and org ID of each report instead of loading entities.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report", selectFields, qFilterList.toArray(new QFilter[0]));
        // Groups report IDs by org ID. An org with no matching report does not appear as a key.
        Map<Long, Set<Long>> listMap = dynamicObjectCollection.stream()
                .collect(Collectors.groupingBy(dy ->
                                dy.getLong(reportOrgId),
                        Collectors.mapping(dy -> dy.getLong("id"),
                                Collectors.toSet())));
        return listMap;
    }

    /**
     *明细sourceid =》 fpm_reportdata 中间表的dataId
     *
     * @param reportId  报表id
     * @param sourceIds 来源 ID
     * @return {@link Map}<{@link Long}, {@link List}<{@link Long}>>
     */
    @Override
    public Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long reportId, Collection<Long> sourceIds) {
        // The filter finds the report only when at least one of its source entries has a source
        // document ID in sourceIds.
        QFilter qFilter = new QFilter("id", "=", reportId)
                .and("sourceidentry.sourcedocid", "in", sourceIds);
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_report",
                String.join(",",
                        "id",
                        "sourceidentry",
                        "sourceidentry.rdi_reportdataid",
                        "sourceidentry.sourcedocid"
                ), qFilter.toArray());
        // When no report matches, an empty mutable map is returned.
        if (EmptyUtil.isEmpty(load)) {
            return new HashMap<>(2);
        }
        DynamicObject reportDO = load[0];
        Map<Long, List<Long>> sourceIdToDataIdMap = new HashMap<>(8);
        DynamicObjectCollection sourceIdEntryColl = reportDO.getDynamicObjectCollection("sourceidentry");
        // Every entry on the loaded report is mapped. One source document can map to several data
        // IDs, which are kept in the order they were loaded.
        sourceIdEntryColl.stream().forEach(dy -> {
            Long sourceId = dy.getLong("sourcedocid");
            Long reportDataId = dy.getLong("rdi_reportdataid");
            List<Long> list = sourceIdToDataIdMap.computeIfAbsent(sourceId, val -> new LinkedList<>());
            list.add(reportDataId);
        });

        return sourceIdToDataIdMap;
    }

    /**
     * Builds the same set-field conditions as loadReport(ReportQDTO) and returns only the matching
     * IDs, so loadSimpleReport can load them its own way.
     */
    private Set<Long> queryReportIdSet(ReportQDTO reportQDTO) {
        List<QFilter> qFilterList = new ArrayList<QFilter>(10);
        if (reportQDTO.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", reportQDTO.getBodySysId()));
        }
        if (reportQDTO.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", reportQDTO.getReportPeriodId()));
        }
        if(!CollectionUtils.isEmpty(reportQDTO.getReportPeriodIdList())){
            qFilterList.add(new QFilter("reportperiod", "in", reportQDTO.getReportPeriodIdList()));
        }
        if(reportQDTO.getReportOrgId() != null){
            qFilterList.add(new QFilter("reportorg", "=", reportQDTO.getReportOrgId()));
        }
        if (reportQDTO.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", "=", reportQDTO.getReportPlanType().getNumber()));
        }
        if (reportQDTO.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", "=", reportQDTO.getReportStatus().getVal()));
        }
        if (reportQDTO.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", "=", reportQDTO.getProcessStatus().getValue()));
        }

        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
        return Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toSet());
    }

}
