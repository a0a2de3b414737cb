/*
 * Blocks enabling an internal cancel rule while its body system still has summary plans
 * (fpm_reportplansum) that are past the staging status but not yet effective, for report types and
 * orgs the rule covers. getSelector adds the rule fields that validate reads. validate loads every
 * such plan for all selected rules' systems in one query and indexes them by report type, then by
 * org. It then checks each rule against that index, first by its report types and then by its
 * applicable orgs, adding at most one error per rule.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * <p>内部单据抵销规则--启用操作校验器</p>
 */
public class InternalCancelRuleEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the rule's system, number, name, applicable orgs and report types to the selected
     * fields; validate reads each of these from the data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();

        selector.add("bodysys");
        selector.add("number");
        selector.add("name");
        selector.add("apply_reportorg");
        selector.add("applyreporttype");

        return selector;
    }

    /**
     * A rule fails when some blocking plan shares one of its report types and sits under one of
     * its applicable orgs, or under any org when the rule lists no applicable orgs.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // 抵销规则所属体系
        final Set<Object> systemIdSet = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObject("bodysys"))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        // reporttype and reportorg drive the grouping below, while the reportorg and reportperiod
        // names fill the error text.
        final String selectFields = String.join(",",
                "id",
                "billno",
                "reportorg",
                "reporttype",
                "reportperiod");

        // 存在非暂存状态且未生效的汇总处理单
        QFilter qFilter = new QFilter("bodysys", "in", systemIdSet)
                .and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue())
                .and("billstatus", "!=", BillStatusEnum.STAGE.getCode());

        // One query serves every selected rule. The body system narrows only this query, and the
        // grouping below keys by report type and org alone.
        final DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", selectFields, new QFilter[]{qFilter});

        // With no blocking plan in any selected system, no rule can fail, so the per-rule loop is
        // skipped entirely.
        if (EmptyUtil.isEmpty(load)) {
            return;
        }

        // 结构： key=汇总处理单的编报类型
        //        value=Map(K, V):  key=汇总处理单的编报主体 value=汇总处理单列表
        Map<Object, Map<Object, List<DynamicObject>>> sumPlanMap = Arrays.stream(load)
                .collect(Collectors.groupingBy(dy -> dy.getDynamicObject("reporttype").getPkValue(),
                        Collectors.groupingBy(dy -> dy.getDynamicObject("reportorg").getPkValue())));

        // 遍历规则，判断
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject innerCancelRule = extendedDataEntity.getDataEntity();

            // 获取内部单据抵销规则的行上的编报类型
            Set<Object> reportTypes = innerCancelRule.getDynamicObjectCollection("applyreporttype").stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());

            // 汇总处理单的编报类型在内部单据抵销规则的编报类型范围内, 才进行后续判断
            Set<Object> sumReportTypes = new HashSet<>(sumPlanMap.keySet());
            // Example: rule types {T1, T2} and plan types {T1, T3} leave {T1}. An empty result
            // means no blocking plan shares a report type, so the rule passes.
            sumReportTypes.retainAll(reportTypes);

            if (EmptyUtil.isEmpty(sumReportTypes)) {
                continue;
            }

            // Plans of every matching report type are grouped by org, so one error per rule at most.
            // 结构： key=编报主体 value=汇总处理单列表
            Map<Object, List<DynamicObject>> sumOrgMap = sumReportTypes.stream()
                    .flatMap(type -> sumPlanMap.getOrDefault(type, Collections.emptyMap()).values().stream())
                    .flatMap(List::stream)
                    .collect(Collectors.groupingBy(dy -> dy.getDynamicObject("reportorg").getPkValue()));

            if (CollectionUtils.isEmpty(sumOrgMap)) {
                continue;
            }

            // 获取内部单据抵销规则的适用主体
            DynamicObjectCollection dynamicObjectCollection = innerCancelRule.getDynamicObjectCollection("apply_entryentity");

            // A rule with no applicable-org rows is treated as covering every org, so any blocking
            // plan under the matched report types fails it, reported by the first org found.
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                // groupingBy gives no ordering guarantee, so which org is named does not follow
                // plan order. The first plan of that org supplies the org and period names.
                List<DynamicObject> value = sumOrgMap.entrySet().iterator().next().getValue();
                DynamicObject sumPlan = value.get(0);
                // 提示相关内容
                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                        "启用操作失败，所选抵销规则【%1$s %2$s】适用汇总编报主体【%3$s】【%4$s】下存在非暂存状态且未生效的汇总处理单，暂不允许进行启用操作。",
                        "InternalCancelRuleEnableValidator_0", "tmc-fpm-business", new Object[0]),
                        innerCancelRule.getString("number"),
                        innerCancelRule.getString("name"),
                        sumPlan.getDynamicObject("reportorg").getString("name"),
                        sumPlan.getDynamicObject("reportperiod").getString("name")
                        ));
                // Skipping here keeps the applicable-org check below from adding a second error
                // for a rule that has already failed.
                continue;
            }

            // Collects the org id from each applicable-org row; an org repeated across rows
            // collapses to one entry in the set.
            Set<Object> applyOrgIdSet = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("apply_reportorg"))
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());

            Set<Object> sumReportOrgIds = new HashSet<>(sumOrgMap.keySet());
            // Keeps only orgs that both have a blocking plan and are applicable to the rule.
            // Example: plan orgs {O1, O2} and applicable orgs {O2, O3} leave {O2}, so the rule
            // fails naming O2. Applicable orgs {O3} alone leave an empty set, and the rule passes.
            sumReportOrgIds.retainAll(applyOrgIdSet);

            if (EmptyUtil.isEmpty(sumReportOrgIds)) {
                continue;
            }

            // Only the first shared org is reported, with its first plan
            // supplying the org and period names.
            Object orgId = sumReportOrgIds.iterator().next();
            List<DynamicObject> dynamicObjects = sumOrgMap.get(orgId);

            if (EmptyUtil.isEmpty(dynamicObjects)) {
                continue;
            }

            DynamicObject dynamicObject = dynamicObjects.get(0);

            // Uses the resource key ending in _1, which is separate from the _0 key used above for
            // the same message text.
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                    "启用操作失败，所选抵销规则【%1$s %2$s】适用汇总编报主体【%3$s】【%4$s】下存在非暂存状态且未生效的汇总处理单，暂不允许进行启用操作。",
                    "InternalCancelRuleEnableValidator_1", "tmc-fpm-business", new Object[0]),
                    innerCancelRule.getString("number"),
                    innerCancelRule.getString("name"),
                    dynamicObject.getDynamicObject("reportorg").getString("name"),
                    dynamicObject.getDynamicObject("reportperiod").getString("name")
            ));
        }

    }
}
