/*
 * Refuses to delete internal cancel rules that inner cancel records already point to. The whole
 * batch is handled with two queries: first the ids of all summary report plans in the systems of
 * the selected rules, then the inner cancel records limited to those plans, systems and rules.
 * Records are grouped by rule id into the set of plan ids that use each rule, and every selected
 * rule found in that grouping gets an error with its number and name. When either query finds
 * nothing, no error is added.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 删除内部抵消规则校验器
 */
public class InternalCancelRuleDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // bodysys supplies the system ids for both queries; number and name are read only for the
        // error message.
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("number");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 获取删除的抵消规则信息
        Set<Object> innerCancelRuleIdSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // 获取系统id
        Set<Object> systemIdSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(dy->dy.getDynamicObject("bodysys"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // 查询系统下所有的汇总编报记录
        QFilter qFilter = new QFilter("bodysys", "in", systemIdSet);
        // Only ids are loaded, since they serve solely as a filter; no plan in these systems means
        // no record can reference the rules.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", "id", new QFilter[] {qFilter});
        if (EmptyUtil.isEmpty(load)) {
            return;
        }

        // 查询这些数据产生的内部抵消记录
        QFilter innerCancelFilter = new QFilter("sumplanrecordid", "in", Arrays.stream(load).map(
                DataEntityBase::getPkValue).collect(Collectors.toSet()))
                .and("systemid", "in", systemIdSet)
                .and("cancelruleid", "in", innerCancelRuleIdSet);
        // Just the two reference fields are loaded because the grouping below needs nothing else.
        String select = String.join(",", "sumplanrecordid", "cancelruleid");
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_innercancelrecord", select, new QFilter[] {innerCancelFilter});
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return;
        }
        // 抵消规则id与关联的汇总编报记录id
        Map<Object, Set<Object>> innerCancelSumRecordMap = Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(
                dy -> dy.getDynamicObject("cancelruleid").getPkValue(),
                Collectors.mapping(dy -> dy.getDynamicObject("sumplanrecordid").getPkValue(),
                Collectors.toSet())
        ));

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject innerCancelRule = extendedDataEntity.getDataEntity();
            Object pkValue = innerCancelRule.getPkValue();
            // Example: records linking rule R to plans 1 and 2 give R the set {1, 2}, so R gets an
            // error; a rule with no record gets null and passes.
            Set<Object> sumRecordIds = innerCancelSumRecordMap.get(pkValue);
            if (EmptyUtil.isEmpty(sumRecordIds)) {
                continue;
            }
            // 当前抵消规则被内部抵消记录使用，不允许进行删除
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("删除失败，所选抵消规则【%1$s %2$s】已被汇总编报单据关联使用，不允许进行删除操作。", "InternalCancelRuleDeleteValidator_0", "tmc-fpm-business", new Object[0]),
                    innerCancelRule.getString("number"), innerCancelRule.getString("name")));
        }
    }
}
