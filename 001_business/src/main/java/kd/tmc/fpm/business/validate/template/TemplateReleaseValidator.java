/*
 * Checks that fund-plan report templates can be released. Only templates whose use type is
 * planning or summary are checked. The stored template rows are reloaded. A single fund-plan
 * system and its summary-plan settings come from the first selected entity, and upstream and
 * downstream relation templates and sub-templates are gathered in batches. Each qualifying
 * template then goes to TemplateService.checkTemplate with the release operation key. Failed
 * checks become error messages, and templates whose stored release flag is already set are
 * rejected.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

public class TemplateReleaseValidator extends AbstractTmcBizOppValidator {

    private TemplateService service = new TemplateService();

    private DimensionRepository repository = new DimensionRepository();

    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    @Override
    public List<String> getSelector() {
        // Adds the fields this validator reads from the operation's data entities: use type for
        // filtering, model for the system id and the user collection for members.
        List<String> selectors = super.getSelector();
        selectors.add("releasestatus");
        selectors.add("model");
        selectors.add("templateuses");
        selectors.add("statanalysistemplate");
        selectors.add("ismaintable");
        selectors.add("name");
        selectors.add("number");
        selectors.add("user");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // This filtered list only drives the early return when no selected template is planning or
        // summary; the main loop repeats the same use-type test per entity.
        List<DynamicObject> objectList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(entity ->
                        Objects.equals(entity.getString("templateuses"), TemplateUseType.PLANING.getNumber())
                                || Objects.equals(entity.getString("templateuses"), TemplateUseType.SUMMARY.getNumber()))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(objectList)) {
            return;
        }

        // Ids are taken from every selected entity, not only the filtered ones, so all of them are
        // reloaded in one database call.
        List<Long> idList = Arrays.stream(extendedDataEntities)
                .map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Keyed by the loaded id; Collectors.toMap throws IllegalStateException if the same id
        // appears twice in the batch.
        Map<Object, DynamicObject> dbDataMap = Arrays.stream(
                        TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template")))
                .collect(Collectors.toMap(item -> item.get("id"), Function.identity()));

        // 按第一个模板的体系查询，只查询一次
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];

        // Other entities' model is never read, so a batch mixing systems is checked against the
        // first entity's system and configuration.
        long systemId = extendedDataEntity.getDataEntity().getLong("model.id");
        FundPlanSystem system = repository.loadSystem(systemId);
        // 汇总方案参数设置
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId);
        // 模板里面执行人员
        Map<Long, Set<Long>> tempMemberMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection("user");
            if (!EmptyUtil.isEmpty(dynamicObjectCollection)) {
                Long tempId = (Long) dataEntity.getBillPkId();
                Set<Long> memberIdSet = tempMemberMap.computeIfAbsent(tempId, key -> new HashSet<>(8));
                memberIdSet.addAll(dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                        .map(DataEntityBase::getPkValue)
                        .map(Long.class::cast)
                        .collect(Collectors.toSet()));
            }
        }

        // 查询上下游模板
        Map<Long, ReportTemplate> reportTemplateMap = dbDataMap.values().stream()
                .map(TemplatePOConverter::convertToTemplate)
                .collect(Collectors.toMap(ReportTemplate::getId, Function.identity()));
        // The last argument picks the direction: false fills the downstream map and true fills the
        // upstream map, both keyed by template id. A template with no entry gets null passed to
        // the builder.
        Map<Long, List<TemplateParamDTO.RelationTemplate>> downRelationTemplateMap = SumPlanRelationHelper.getRelationTemplateToMap(
                reportTemplateMap.values(), system, false);
        Map<Long, List<TemplateParamDTO.RelationTemplate>> upperRelationTemplateMap = SumPlanRelationHelper.getRelationTemplateToMap(
                reportTemplateMap.values(), system, true);

        // Gathers sub-template references from the subject entries of all reloaded templates; null
        // and 0 mean no sub-template and are dropped, so one batch load serves the whole loop.
        List<Object> subTemplateIdS = dbDataMap.values().stream()
                .map(item -> item.getDynamicObjectCollection("subjecttentry")).flatMap(Collection::stream)
                .map(o -> o.get("subtemplate.id"))
                .filter(o -> o != null && !o.equals(0L))
                .collect(Collectors.toList());
        Map<Object, DynamicObject> subTplDataMap = Arrays.stream(
                        TmcDataServiceHelper.load(subTemplateIdS.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template")))
                .collect(Collectors.toMap(item -> item.get("id"), Function.identity()));

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject template = dataEntity.getDataEntity();
            if (Objects.equals(template.getString("templateuses"), TemplateUseType.PLANING.getNumber())
                    || Objects.equals(template.getString("templateuses"), TemplateUseType.SUMMARY.getNumber())) {
                Long templateId = template.getLong("id");

                // Swaps the operation entity for the stored row, so subject entries and the
                // release flag below reflect persisted data.
                template = dbDataMap.get(templateId);
                DynamicObjectCollection subjectSetEntry = template.getDynamicObjectCollection("subjecttentry");
                // Keeps the subject-entry order, so the sub-template list passed to the check
                // follows the entry order; a sub-template used by several entries appears once per
                // entry.
                List<Long> subTplIdList = subjectSetEntry.stream()
                        .map(item -> item.getLong("subtemplate.id"))
                        .filter(o -> o != null && !o.equals(0L))
                        .collect(Collectors.toList());
                List<ReportTemplate> subTplList = new ArrayList<>(subTplIdList.size());
                for (Long subTplId : subTplIdList) {
                    DynamicObject subTpl = subTplDataMap.get(subTplId);
                    subTplList.add(TemplatePOConverter.convertToTemplate(subTpl));
                }
                ReportTemplate reportTemplate = reportTemplateMap.get(templateId);
                // Every parameter except the relation lists is shared or looked up per template,
                // and opKey tells the service which operation's rules to apply.
                FpmOperateResult fpmOperateResult = service.checkTemplate(TemplateParamDTO.builder()
                        .system(system)
                        .template(reportTemplate)
                        .subTemplateList(subTplList)
                        .sumPlanParamConfigList(sumPlanParamConfigList)
                        .upperRelationTemplates(upperRelationTemplateMap.get(templateId))
                        .downRelationTemplates(downRelationTemplateMap.get(templateId))
                        .opKey("releaseop")
                        .build());
                if (!fpmOperateResult.isSuccess()) {
                    // All failure messages from the service are joined with semicolons into one
                    // error for this entity.
                    addErrorMessage(dataEntity, String.join(";", fpmOperateResult.getMessageList()));
                } else {
                    // The release-status check runs only after checkTemplate succeeds, so an
                    // entity gets at most one error message from this loop. An entity whose stored
                    // flag is already set is refused even though its content is valid.
                    Boolean isRelease = template.getBoolean("releasestatus");
                    if (isRelease) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已发布的模板不能再发布。", "TemplateReleaseValidator_0", "tmc-fpm-business", new Object[0]));
                    }
                }
            }
        }


    }
}
