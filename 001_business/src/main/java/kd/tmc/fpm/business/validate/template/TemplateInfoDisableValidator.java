/*
 * Rejects disabling a template in three cases, each reported separately. The first is a non-main
 * template attached as a sub-template to an enabled main template. The second is a template still
 * used by an unaudited report for one of its report types. The third is an enabled
 * statistical-analysis template referenced by an enabled template. Sub-template and analysis
 * references are loaded once for the whole batch before the per-entity loop, while the report
 * lookup runs one query per entity.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板表禁用校验器
 */
public class TemplateInfoDisableValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds main-table flag, report types, template use and id to the loaded fields; validate reads
     * all four from each data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ismaintable"); //主表模板
        selector.add("reporttype"); //编报类型
        selector.add("templateuses"); //模板用途
        selector.add("id"); //模板标识
        return selector;
    }

    /**
     * Builds the analysis reference map and the sub-template map before the loop, then evaluates
     * all three checks for every entity, so one entity can receive up to three errors.
     */
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        //查询编制模板参数 通过统计分析模板
        List<Long> analysisIds = Arrays.stream(extendedDataEntities)
                .filter(item -> TemplateUsesEnum.ANALYSIS.getValue().equals(item.getDataEntity().getString("templateuses")))
                .filter(item -> "1".equals(item.getDataEntity().getString("enable")))
                .map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        //编制信息（统计分析模板：关联编制模板）
        Map<Long, String> analysisRelateMap = getAnalysisRelateMap(analysisIds);

        //非主表且用途不为统计分析的模板id
        List<Object> idList = Stream.of(extendedDataEntities)
                .filter(e -> Boolean.FALSE.equals(e.getDataEntity().getBoolean("ismaintable")))
                .filter(item -> !TemplateUsesEnum.ANALYSIS.getValue().equals(item.getDataEntity().getString("templateuses")))
                .map(e -> e.getBillPkId())
                .collect(Collectors.toList());
        //查询所有已设置子模板的主表模板信息
        DynamicObject[] subTemplateColl = TmcDataServiceHelper.load("fpm_template",
                "id,name,subjecttentry.subtemplate",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("subjecttentry.subtemplate.id", "in", idList)});

        // Maps each sub-template id found in a matching main template's subjecttentry to that main
        // template. If one sub-template sits in several main templates, the last one loaded wins
        // and only its name is reported.
        Map<Object, DynamicObject> subTemplateMap = new HashMap<>(1);
        if (subTemplateColl.length > 0) {
            for (DynamicObject subTemplate : subTemplateColl) {
                DynamicObjectCollection subjectEntry = subTemplate.getDynamicObjectCollection("subjecttentry");
                for (DynamicObject subjectDY : subjectEntry) {
                    subTemplateMap.put(subjectDY.get("subtemplate.id"), subTemplate);
                }
            }
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object billPkId = extendedDataEntity.getBillPkId();
            Long id = (Long) dataEntity.getPkValue();
            String name = dataEntity.getString("name");
            extendedDataEntity.getValue("ismaintable");
            //子模板不允许单独禁用，排除模板用途为统计分析的模板
            if (!Boolean.TRUE.equals(extendedDataEntity.getValue("ismaintable")) && subTemplateMap != null && subTemplateMap.get(billPkId) != null) {
                DynamicObject relMainDY = subTemplateMap.get(billPkId);
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("禁用失败，请先解除当前模板与%1$s模板的主子表关联关系后再操作。", "TemplateInfoDisableValidator_0", "tmc-fpm-business", new Object[0]), relMainDY.get("name")));
            }

            //查询条件：编报类型匹配、未审核且使用该模板的编报
            DynamicObjectCollection reportType = (DynamicObjectCollection) extendedDataEntity.getValue("reporttype");
            // Report types are a multi-valued base-data field, so each row's fbasedataid is
            // unwrapped to its id and the resulting list feeds an in-filter.
            List<Long> reportTypeIdS = reportType.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("reportperiod.reporttype.id", "in", reportTypeIdS);
            // Every report status except audited counts as still in progress and blocks the
            // disable.
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            qFilter.and(new QFilter("template", "=", id));
            DynamicObject[] reportArr = TmcDataServiceHelper.load("fpm_report", "id,name,reportperiod", new QFilter[]{qFilter});
            // Sets remove repeated names: three open reports in the same period and report type
            // yield one type name and one period name, and each set is then comma-joined into the
            // message.
            if (reportArr.length > 0) {
                Set<String> reportTypeNames = new HashSet<>(reportArr.length);
                Set<String> reportPeriodNames = new HashSet<>(reportArr.length);
                Arrays.stream(reportArr).forEach(o -> {
                    DynamicObject reportperiod = o.getDynamicObject("reportperiod");
                    reportPeriodNames.add(reportperiod.getString("name"));
                    DynamicObject reporttype = reportperiod.getDynamicObject("reporttype");
                    reportTypeNames.add(reporttype.getString("name"));
                });
                String reportTypeName = reportTypeNames.stream().collect(Collectors.joining(","));
                String reportPeriodName = reportPeriodNames.stream().collect(Collectors.joining(","));
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("禁用失败，%1$s模板所关联的 %2$s 编报类型， 在编报期间 %3$s处于申报状态，暂不可进行禁用操作。", "TemplateInfoDisableValidator_1", "tmc-fpm-business", new Object[0]), name, reportTypeName, reportPeriodName));
            }

            // analysisRelateMap only holds ids of enabled analysis-use templates from this batch,
            // so the check applies only to those entities.
            if (analysisRelateMap.containsKey(id)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("禁用失败，模板【%1$s（%2$s）】已被“可用”状态下的主表模板%3$s关联引用，暂不允许禁用。", "TemplateInfoDisableValidator_2", "tmc-fpm-business", new Object[0]), dataEntity.getString("number"), name, analysisRelateMap.get(id)));
            }

        }
    }

    /**
     * 获取编制信息（统计分析模板：关联编制模板）
     *
     * @param analysisIds 统计分析模板id
     * @return 统计分析模板id与关联的可用主表模板名称
     */
    private Map<Long, String> getAnalysisRelateMap(List<Long> analysisIds) {
        // An empty id list returns an empty map without querying, so the caller can use
        // containsKey without a null check.
        if (CollectionUtils.isEmpty(analysisIds)) return new HashMap<>(0);
        String statTemplate = String.join(".", "statanalysistemplate", "fbasedataid", "id");
        // Only enabled referencing templates count here, whereas the delete check counts
        // references from any template.
        QFilter qFilter = new QFilter(statTemplate, "in", analysisIds)
                .and("enable", "=", "1");
        String fields = String.join(",", "id", "name", "number", statTemplate);
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
        Map<Long, String> relateMap = new HashMap<>(query.size());
        query.forEach(dynamicObject -> {
            long analysisId = dynamicObject.getLong(statTemplate);
            // Labels use number(name). For example, numbers T1 and T2 referencing id 7 with names
            // A and B produce 7 → "【T1(A)】、【T2(B)】".
            String tplName = dynamicObject.getString("number") + "(" + dynamicObject.getString("name") + ")";
            if (relateMap.containsKey(analysisId)) {
                String names = relateMap.get(analysisId);
                names += "、【" + tplName + "】";
                relateMap.put(analysisId, names);
            } else {
                relateMap.put(analysisId, "【" + tplName + "】");
            }
        });

        return relateMap;
    }
}
