/*
 * Checks analysis and statistic templates before release. Disabled or already released templates
 * are rejected, and a template referenced by an fpm_template record through its
 * statanalysistemplate field must have the analysis use. One query collects every referencing
 * record for the whole batch into a map from referenced id to quoted names, and the per-template
 * loop then reads that map. Templates with any other use are not checked.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板发布校验
 */
public class AnalysisTemplateReleaseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> selectors = super.getSelector();
        selectors.add("releasestatus");
        selectors.add("enable");
        selectors.add("id");
        selectors.add("model");
        selectors.add("templateuses");
        selectors.add("name");
        selectors.add("number");
        selectors.add("user");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Only the analysis and statistic uses are validated here; if no entity has either, the
        // method returns before any query is made.
        List<ExtendedDataEntity> filterList = Arrays.stream(extendedDataEntities)
                .filter(item -> TemplateUsesEnum.ANALYSIS.getValue().equals(item.getDataEntity().getString("templateuses")) || TemplateUsesEnum.STATISTIC.getValue().equals(item.getDataEntity().getString("templateuses")))
                .collect(Collectors.toList());
        if(CollectionUtils.isEmpty(filterList))
            return;
        List<Long> ids = filterList.stream().map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());

        // This path into the statanalysistemplate base data field serves both as the filter on the
        // batch ids and as a selected column, which is read back below as the referenced id.
        String statTemplate = String.join(".","statanalysistemplate","fbasedataid","id");
        QFilter qFilter = new QFilter(statTemplate, "in", ids);
        String fields = String.join(",", "id", "name", statTemplate);
        // 查询fpm_template中引用了当前模板的数据，一个模板可能被多个fpm_template数据引用
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
        // 被引用模板的id -> 引用它的汇总编制模板名称
        Map<Long,String> relateMap = new HashMap<>();
        query.forEach(dynamicObject ->{
            Long accId = dynamicObject.getLong(statTemplate);
            String mainTplName = dynamicObject.getString("name"); //汇总编制的名称
            // Names of several referencing records are joined with "、". For example, records named
            // A then B that both reference id 5 give 5 -> "【A】、【B】".
            if(relateMap.containsKey(accId)){
                String names = relateMap.get(accId);
                names = names + "、【"+mainTplName+"】";
                relateMap.put(accId,names);
            }else {
                relateMap.put(accId,"【"+mainTplName+"】");
            }
        });


        for (ExtendedDataEntity dataEntity : filterList) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 禁用的不能发布
            boolean isEnable = entity.getBoolean("enable");
            // The disabled and released checks each end with continue, so a template gets at most
            // one of these two errors and then skips the reference check.
            if(!isEnable){
                addErrorMessage(dataEntity, ResManager.loadKDString("禁用的模板不能发布。", "AnalysisTemplateReleaseValidator_0", "tmc-fpm-business", new Object[0]));
                continue;
            }
            // 已发布不能再发布
            boolean isRelease = entity.getBoolean("releasestatus");
            if(isRelease){
                addErrorMessage(dataEntity, ResManager.loadKDString("已发布的模板不能再发布。", "AnalysisTemplateReleaseValidator_1", "tmc-fpm-business", new Object[0]));
                continue;
            }

            // 跟汇总编制的关系
            Long id = (Long)entity.getPkValue();
            // Only analysis and statistic templates reach this loop, so this error fires for a
            // referenced statistic template, and the message lists the joined names from
            // relateMap.
            if(relateMap.containsKey(id) && !TemplateUsesEnum.ANALYSIS.getValue().equals(entity.getString("templateuses"))){
                addErrorMessage(dataEntity,String.format(ResManager.loadKDString("发布失败，由于当前模板【%1$s】与汇总编制模板%2$s存在关联引用关系，模板用途应包含“汇总编报附表”，请确认后再操作。", "AnalysisTemplateReleaseValidator_2", "tmc-fpm-business", new Object[0]),entity.getString("name"),relateMap.get(id)));
            }
        }
    }
}
