/*
 * Validates enabling of templates, applying its checks only to entities whose enable flag is
 * currently false. Before the loop it batch-loads the enabled main templates grouped by model and
 * the statistical-analysis templates the batch references. Inside the loop each disabled entity is
 * checked for disabled analysis templates and disabled sub-templates. A main template is also
 * checked through TemplateInfoHelper.uniqueValidator for a subject-plus-currency conflict with the
 * enabled main templates of its model. Each failure adds its own error, so one entity can collect
 * several.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 模板表启用校验器
 */
public class TemplateInfoEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads model, organisation, report types, subject and currency members, sub-template entries,
     * dimension settings and analysis template references. These fields are read in the loop or
     * passed along with the entity to TemplateInfoHelper.uniqueValidator.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ismaintable"); //主表模板
        selector.add("model");//模板所属模型
        selector.add("user");//模板所属组织
        selector.add("reporttype");//编报类型
        selector.add("subjectmember");//科目
        selector.add("currencymember");//主币别
        selector.add("subject");//科目树节点
        selector.add("subjecttentry");//子表模板分录
        selector.add("subjecttentry.subtemplate");//子表模板
        selector.add("dimsettingentry.dim");//维度设置分录-维度
        selector.add("dimsettingentry.plantemplatemember");//维度设置分录-维度成员
        selector.add("statanalysistemplate");//统计分析模板
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Only main templates contribute model ids, since only they go through the uniqueness
        // check later.
        List<Object> modelIdList = Stream.of(extendedDataEntities)
                .filter(e -> Boolean.TRUE.equals(e.getDataEntity().get("ismaintable")))
                .map(e -> e.getDataEntity().getDynamicObject("model").getPkValue())
                .collect(Collectors.toList());

        //查询所有已启用并关联到同一个模型下的主表模板
        DynamicObjectCollection templateColl = QueryServiceHelper.query("fpm_template",
                "id",
                new QFilter[]{new QFilter("enable", "=", "1"),
                        new QFilter("model.id", "in", modelIdList),
                        new QFilter("ismaintable", "=", "1")});

        // Stays null when no enabled main template exists in those models, and that null is what
        // later skips the uniqueness check.
        Map<Object, List<DynamicObject>> modelTemplateMap = null;
        if (templateColl.size() > 0) {
            //按模型分组同一个模型下的主表模板
            List<Object> templateIdList = templateColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            // The query returns only ids, so the full objects are loaded by id and grouped by
            // model.id, giving each model its list of enabled main templates.
            DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
            modelTemplateMap = Stream.of(templateArr).collect(Collectors.groupingBy(i -> i.get("model.id")));
        }

        //关联的统计分析模板
        Set<Object> statAnalysisTemplateIds = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObjectCollection("statanalysistemplate"))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        //加载关联的统计分析模板
        Map<Object, DynamicObject> statAnalysisTemplateMap = new HashMap<>(statAnalysisTemplateIds.size());
        // Analysis template ids are gathered across the whole batch into a set so one load covers
        // all of them. When none are referenced, the load is skipped and the map stays empty.
        if (EmptyUtil.isNoEmpty(statAnalysisTemplateIds)) {
            String selectFields = String.join(",", "id", "enable", "number", "name");
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_template", selectFields, new QFilter[]{new QFilter("id", "in", statAnalysisTemplateIds)});
            statAnalysisTemplateMap.putAll(Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity())));
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Entities that are already enabled pass through without any check.
            if (!dataEntity.getBoolean("enable")) {
                //校验未启用的统计分析模板
                DynamicObjectCollection statAnalysisTemplates = dataEntity.getDynamicObjectCollection("statanalysistemplate");
                // A template that references analysis templates is checked for disabled
                // analysis templates; the sub-template and uniqueness checks run in every case.
                if (EmptyUtil.isNoEmpty(statAnalysisTemplates)) {
                    // Each referenced analysis template is resolved through the preloaded map and
                    // kept only if disabled. For example, disabled templates numbered N1 and N2
                    // named A and B give "【N1 A】、【N2 B】".
                    String msg = statAnalysisTemplates.stream()
                            .map(dy -> dy.getDynamicObject("fbasedataid"))
                            .filter(Objects::nonNull)
                            .map(statAnalysisTemplate -> statAnalysisTemplateMap.get(statAnalysisTemplate.getPkValue()))
                            .filter(Objects::nonNull)
                            .filter(dy -> !dy.getBoolean("enable"))
                            .map(dy -> "【" + dy.getString("number") + " " + dy.getString("name") + "】")
                            .collect(Collectors.joining("、"));
                    // An empty joined string means every referenced analysis template is enabled
                    // or absent from the map, so no error is added.
                    if (EmptyUtil.isNoEmpty(msg)) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前模板关联的统计分析模板%1$s已禁用，请先启用关联的统计分析模板", "TemplateInfoEnableValidator_0", "tmc-fpm-business", new Object[0]), msg));
                    }
                }
                {
                    //校验子表模板
                    DynamicObjectCollection subjectEntry = dataEntity.getDynamicObjectCollection("subjecttentry");
                    // Entries without a sub-template are ignored; an entry counts only when its
                    // sub-template's enable flag is false.
                    List<DynamicObject> unEnableSubTemplate = subjectEntry.stream()
                            .filter(item -> item.getDynamicObject("subtemplate") != null && !item.getBoolean("subtemplate.enable"))
                            .map(item -> item.getDynamicObject("subtemplate"))
                            .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(unEnableSubTemplate)) {
                        List<String> name = unEnableSubTemplate.stream().map(item -> item.getString("name")).collect(Collectors.toList());
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前模板关联的子表模板%1$s已禁用，请先启用关联的子表模板%2$s", "TemplateInfoEnableValidator_1", "tmc-fpm-business", new Object[0]),
                                String.join(",", name), String.join(",", name)));
                    }

                    //校验同一个模型下主表模板的唯一性
                    if (Boolean.TRUE.equals(extendedDataEntity.getValue("ismaintable")) && modelTemplateMap != null) {
                        // The model's list comes from the preloaded map and may be null when this
                        // model has no enabled main template but other models do. The helper's
                        // Pair tells whether this template is unique and, if not, which template
                        // conflicts.
                        Object modelId = dataEntity.get("model.id");
                        List<DynamicObject> currModelTemplate = modelTemplateMap.get(modelId);

                        Pair<Boolean, DynamicObject> booleanDynamicObjectPair = TemplateInfoHelper.uniqueValidator(dataEntity, currModelTemplate);
                        if (!booleanDynamicObjectPair.getLeft()) {
                            // The conflicting template's name fills the message so the user can
                            // see which enabled main template clashes.
                            DynamicObject right = booleanDynamicObjectPair.getRight();
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前模板与%1$s模板的唯一性校验冲突，即同一个编报组织在同一个编报类型下可用状态下的主表模板“科目+币别”不唯一", "TemplateInfoEnableValidator_2", "tmc-fpm-business", new Object[0]), right.get("name")));
                        }
                    }
                }
            }
        }
    }
}
