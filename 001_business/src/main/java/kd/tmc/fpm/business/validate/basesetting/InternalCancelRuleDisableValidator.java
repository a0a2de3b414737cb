/*
 * Refuses to disable internal cancel rules that are still used by summary report plans not yet
 * effective. It loads the id and bill number of every non-effective plan in the systems of the
 * selected rules. It then loads the inner cancel records limited to those plans, systems and
 * rules, grouped by rule id into sets of plan ids. Each selected rule with a non-empty set gets an
 * error naming its number, its name and the bill numbers of the plans using it. Rules referenced
 * only by effective plans pass, and an empty result from either query adds no errors.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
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
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * @description: 禁用内部抵消规则校验器
 */
public class InternalCancelRuleDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // bodysys feeds the system id filter; number and name go into the error message.
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("number");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 获取禁用的抵消规则信息
        Set<Object> innerCancelRuleIdSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // 获取系统id
        Set<Object> systemIdSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObject("bodysys"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());

        // 查询系统下所有的汇总编报记录,这里只需要查询在途的数据
        String selectFields = String.join(",", "id", "billno");
        // Plans in the effective status are excluded, so only in-progress plans block disabling.
        QFilter qFilter = new QFilter("bodysys", "in", systemIdSet)
                .and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue());
        // billno is loaded as well because the error message lists the bill numbers of the
        // blocking plans.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_reportplansum", selectFields, new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(load)) {
            return;
        }
        // 以id分组方便后续根据id获取编号
        Map<Object, DynamicObject> sumPlanMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 查询这些数据产生的内部抵消记录
        QFilter innerCancelFilter = new QFilter("sumplanrecordid", "in", sumPlanMap.keySet())
                .and("systemid", "in", systemIdSet)
                .and("cancelruleid", "in", innerCancelRuleIdSet);
        String select = String.join(",", "sumplanrecordid", "cancelruleid");
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_innercancelrecord", select, new QFilter[]{innerCancelFilter});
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
            // Example: a rule used by plans 10 and 11 with bill numbers B1 and B2 gets the list
            // "B1,B2", joined in the iteration order of the HashMap that toMap builds, not sorted.
            Set<Object> sumRecordIds = innerCancelSumRecordMap.get(pkValue);
            if (EmptyUtil.isEmpty(sumRecordIds)) {
                continue;
            }
            // 当前抵消规则被内部抵消记录使用，不允许进行禁用
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("禁用失败，所选抵消规则【%1$s %2$s】已被在途的汇总编报单据【%3$s】关联使用，暂不允许进行禁用操作。", "InternalCancelRuleDisableValidator_0", "tmc-fpm-business", new Object[0]),
                    innerCancelRule.getString("number"), innerCancelRule.getString("name"),
                    sumPlanMap.values().stream().filter(dy -> sumRecordIds.contains(dy.getPkValue())).map(dy -> dy.getString("billno")).collect(Collectors.joining(","))));
        }
    }
}
