/*
 * Reads and writes report templates, converting between the "fpm_template" live entity, its
 * "fpm_template_bak" backup entity and the ReportTemplate domain model through
 * TemplatePOConverter. Loads go by id, by name, by system and period type, or through the backup
 * linked to each report. Saving inserts or updates a live template and returns it reloaded from
 * storage. Backing up first copies the child templates, then copies the main templates with their
 * account settings repointed at the new child copies. Both sets are saved in one new transaction
 * and then read back.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

public class TemplateRepository implements ITemplateRepository {

    @Override
    public ReportTemplate loadTemplate(long templateId) {
        // The loaded object goes to the converter without a null check, so the converter decides
        // what an unknown id yields.
        DynamicObject template = TmcDataServiceHelper.loadSingle(templateId, EntityMetadataCache.getDataEntityType("fpm_template"));
        return TemplatePOConverter.convertToTemplate(template);
    }

    @Override
    public List<ReportTemplate> backupTemplateList(List<Long> templateIdList) {
        List<ReportTemplate> reportTemplates = loadTemplate(templateIdList);
        // Main templates are held back for a second pass, because their account settings need the
        // new ids of the child copies.
        List<ReportTemplate> unBakTemplates = new ArrayList<>(10);
        // Maps each original child template id to the id of its backup copy; it is filled in the
        // first loop and read when the main templates are remapped.
        Map<Long, Long> subTemplateIdMap = new HashMap<>();
        List<DynamicObject> needSaveDataList = new ArrayList<>(reportTemplates.size());
        // Each ReportTemplate object is changed in place: its id becomes the backup id.
        for (ReportTemplate reportTemplate : reportTemplates) {
            //先保存子模板备份
            if (!reportTemplate.isMainTable()) {
                DynamicObject templateDO = TmcDataServiceHelper.newDynamicObject("fpm_template_bak");
                long id = DB.genLongId("fpm_template_bak");
                subTemplateIdMap.put(reportTemplate.getId(), id);
                // copyId is set before the id is overwritten, so that copyId keeps the original
                // template id.
                reportTemplate.setCopyId(reportTemplate.getId());
                reportTemplate.setId(id);
                TemplatePOConverter.convertIntoTemplatePO(templateDO, reportTemplate);
                needSaveDataList.add(templateDO);
                continue;
            }
            unBakTemplates.add(reportTemplate);
        }
        // The backup runs in its own new transaction; any exception marks it for rollback and is
        // rethrown, so the child and main copies are kept or dropped together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // The child copies are saved first, and their saved objects start the result list.
                DynamicObject[] bakDataArr = (DynamicObject[]) SaveServiceHelper.save(needSaveDataList.toArray(new DynamicObject[]{}));
                List<DynamicObject> resultList = new ArrayList<>(Arrays.asList(bakDataArr));
                // The list is reused to collect the main template copies.
                needSaveDataList = new ArrayList<>(unBakTemplates.size());
                for (ReportTemplate reportTemplate : unBakTemplates) {
                    List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
                    for (TemplateAccountSetting accountSetting : accountSettings) {
                        Long childTemplateId = accountSetting.getChildTemplateId();
                        // For example, if child 100 was copied as 501, a setting that pointed to
                        // 100 now points to 501. A child id not copied in this call gets null from
                        // the map.
                        accountSetting.setChildTemplateId(subTemplateIdMap.get(childTemplateId));
                    }
                    DynamicObject templateDO = TmcDataServiceHelper.newDynamicObject("fpm_template_bak");
                    long id = DB.genLongId("fpm_template_bak");
                    reportTemplate.setCopyId(reportTemplate.getId());
                    reportTemplate.setId(id);
                    TemplatePOConverter.convertIntoTemplatePO(templateDO, reportTemplate);
                    needSaveDataList.add(templateDO);
                }
                DynamicObject[] bakMainDataArr = (DynamicObject[]) SaveServiceHelper.save(
                        needSaveDataList.toArray(new DynamicObject[]{}));
                resultList.addAll(new ArrayList<>(Arrays.asList(bakMainDataArr)));
                // The saved backups are reloaded by primary key, so the returned templates reflect
                // what was stored rather than the objects built in memory.
                List<Object> idList = resultList.stream().map(DynamicObject::getPkValue)
                        .collect(Collectors.toList());
                DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(),
                        MetadataServiceHelper.getDataEntityType("fpm_template_bak"));
                List<ReportTemplate> result = new ArrayList<>(resultList.size());
                for (DynamicObject bakData : dbDataArr) {
                    ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(bakData);
                    result.add(reportTemplate);
                }
                // The commit happens only after the reload succeeds.
                h.commit();
                return result;
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }


    @Override
    public ReportTemplate saveTemplate(ReportTemplate template) {
        DynamicObject templatePO;
        long templateId = template.getId();
        // Insert-or-update: an existing id loads the stored row so it can be overwritten, and
        // otherwise a new object is created.
        boolean templateExists = TmcDataServiceHelper.exists("fpm_template", new QFilter[]{new QFilter("id", "=", templateId)});
        if (templateExists) {
            templatePO = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
        } else {
            templatePO = TmcDataServiceHelper.newDynamicObject("fpm_template");
        }

        TemplatePOConverter.convertIntoTemplatePO(templatePO, template);
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save"
                , "fpm_template", new DynamicObject[]{templatePO}, OperateOption.create());

        // Takes the first successful primary key, since only one object is saved. If the save
        // fails, the list is empty and get(0) throws.
        templateId = (long) saveResult.getSuccessPkIds().get(0);
        // Reloads after saving so the returned template carries the values the save operation
        // stored.
        templatePO = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
        return TemplatePOConverter.convertToTemplate(templatePO);
    }


    @Override
    public List<ReportTemplate> loadTemplateByPeriodType(long systemId, long periodTypeId) {
        List<ReportTemplate> result = new ArrayList<>(10);
        // Matches templates of the given model whose period type appears either in the
        // "reporttype" multi-value field or in the "reporttypeentry" entry rows.
        DynamicObjectCollection templateColl = QueryServiceHelper.query("fpm_template", "id"
                , new QFilter[]{new QFilter("model", "=", systemId),
                        new QFilter(String.join(".", "reporttype", "fbasedataid", "id"), "in", periodTypeId).or(new QFilter(String.join(".", "reporttypeentry", "e_reporttype", "id"), "in", periodTypeId))});
        // The query returns only ids; the full objects are then loaded so the converter gets
        // complete data.
        List<Object> pkList = templateColl.stream().map(item -> item.get("id")).collect(Collectors.toList());
        DynamicObject[] templateArr = TmcDataServiceHelper.load(pkList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        for (DynamicObject templateObj : templateArr) {
            result.add(TemplatePOConverter.convertToTemplate(templateObj));
        }
        return result;
    }

    @Override
    public List<ReportTemplate> loadTemplate(List<Long> templateIdList) {
        List<ReportTemplate> result = new ArrayList<>(templateIdList.size());
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_template"));
        // An empty load leaves the result empty rather than null.
        if (templateArr.length > 0) {
            for (DynamicObject template : templateArr) {
                result.add(TemplatePOConverter.convertToTemplate(template));
            }
        }
        return result;
    }

    @Override
    public List<ReportTemplate> loadTemplateBak(Collection<Long> templateBakIdList) {
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateBakIdList.toArray()
                , EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        // No matching backups gives an immutable empty list.
        if (EmptyUtil.isEmpty(templateArr)) {
            return Collections.emptyList();
        }
        return Arrays.stream(templateArr)
                .map(TemplatePOConverter::convertToTemplate)
                .collect(Collectors.toList());
    }

    @Override
    public ReportTemplate loadTemplateBak(Long templateBakId) {
        // Same as the live-template load, but against the backup entity.
        DynamicObject templateBak = TmcDataServiceHelper.loadSingle(templateBakId, EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        return TemplatePOConverter.convertToTemplate(templateBak);
    }

    @Override
    public ReportTemplate loadTemplate(String templateName) {
        // One name filter is applied to both entities. A backup match is returned first, then a
        // live template match, and null when neither exists.
        QFilter qFilter = new QFilter("name", "=", templateName);
        DynamicObject templateBak = FpmDataServiceHelper.loadSingle("fpm_template_bak",
                new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(templateBak)) {
            return TemplatePOConverter.convertToTemplate(templateBak);
        }
        DynamicObject template = FpmDataServiceHelper.loadSingle("fpm_template",
                new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(template)) {
            return TemplatePOConverter.convertToTemplate(template);
        }
        return null;
    }

    @Override
    public Map<Long, ReportTemplate> loadTemplateBakByReportIds(Collection<Long> reportIds) {
        // Path to the id of the backup template referenced by the report.
        final String templateBakId = String.join(".", "templatebak", "id");
        //fpm_report select id,templatebak,templatebak.id
        final String selectFields = String.join(",", "id", "templatebak", templateBakId);
        // Reads one row per requested report.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report", selectFields,
                new QFilter[]{new QFilter("id", "in", reportIds)});
        // No matching reports gives an empty immutable map.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyMap();
        }
        //templateBakId : reportId 一个报告只有一个版本的模板备份，但是一个版本对应可能多个报告，一对多
        Map<Long, List<Long>> templateBakIdReportIdMap = dynamicObjectCollection.stream().collect(
                Collectors.groupingBy(dy -> dy.getLong(templateBakId)
                        , Collectors.mapping(dy -> dy.getLong("id"), Collectors.toList()))
        );

        // Reports are grouped by backup id; for example, reports 1 and 2 on backup 9 give {9: [1,
        // 2]}. Each distinct backup is then loaded once.
        Collection<Long> templateBakIds = templateBakIdReportIdMap.keySet();
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(templateBakIds.toArray(),
                EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return Collections.emptyMap();
        }
        // The result is keyed by report id.
        Map<Long, ReportTemplate> reportTemplateMap = new HashMap<>(reportIds.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object templateId = dynamicObject.getPkValue();
            List<Long> reportIdList = templateBakIdReportIdMap.get(templateId);
            // A loaded backup with no listed report is skipped.
            if (!EmptyUtil.isEmpty(reportIdList)) {
                // One converted template is shared by every report that uses the same backup.
                ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(dynamicObject);
                for (Long reportId : reportIdList) {
                    reportTemplateMap.put(reportId, reportTemplate);
                }
            }
        }
        return reportTemplateMap;
    }

}
