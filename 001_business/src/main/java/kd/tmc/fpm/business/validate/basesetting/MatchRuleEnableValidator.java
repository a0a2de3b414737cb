/*
 * Rejects enabling a fund plan execution fetch rule (fpm_matchrule) when another rule with the
 * same body system and business bill is already enabled, either in storage or earlier in the same
 * batch. validate reloads the selected rules by primary key, queries all enabled rules in their
 * systems once, and groups those by a system-and-bill key. Each selected rule is then looked up by
 * that key. A rule that passes is remembered, so later rules in the batch with the same key fail
 * against it.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 资金计划执行取数规则启用校验
 */
public class MatchRuleEnableValidator extends AbstractTmcBizOppValidator {

    private static final String ID = "id";

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        if (Objects.isNull(extendedDataEntities) || extendedDataEntities.length == 0) {
            return;
        }
        List<Object> idList = Stream.of(extendedDataEntities).map(e -> e.getBillPkId()).
                collect(Collectors.toList());
        // Reloads the full stored records, so the enable flag, body system and business bill come
        // from the database rather than from the operation's data entities.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
        Set<Object> bodySysIdSet = new HashSet<>(extendedDataEntities.length);
        // The map step also gathers each record's body system id for the query below. toMap then
        // keys the records by primary key for lookup in the loop.
        Map<Object, DynamicObject> dynamicObjectMap = Stream.of(dbDataArr).map(dynamicObject -> {
            bodySysIdSet.add(dynamicObject.getDynamicObject("bodysys").getPkValue());
            return dynamicObject;
        }).collect(Collectors.toMap(e -> e.getPkValue(), Function.identity()));
        // Holds the rules accepted in this batch, by key. Example: two disabled rules for system S
        // and bill B in one batch, with none enabled in storage. The first is stored here and
        // passes; the second finds it and fails.
        Map<String, DynamicObject> enabled = new HashMap<>(extendedDataEntities.length);
        StringBuilder sb = new StringBuilder();
        String selectFields = String.join(",", ID, "bodysys",
                "businessbill", "name", "number");
        QFilter qFilter = new QFilter("bodysys", "in", bodySysIdSet).and("enable", "=", "1");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_matchrule", selectFields, new QFilter[]{qFilter});
        // Groups stored enabled rules by body system value, underscore, business bill value. The
        // loop builds its key from the body system id and the bill number, and a rule matches only
        // when the two spellings agree.
        Map<String, List<DynamicObject>> existsEnabled = dynamicObjectCollection.stream().collect(Collectors.groupingBy(o -> {
            return o.getString("bodysys") + "_" + o.getString("businessbill");
        }));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject enabledDynamicObject = null;
            Object id = extendedDataEntity.getBillPkId();
            DynamicObject dbData = dynamicObjectMap.get(id);
            // A rule that is already enabled is neither checked nor added to the batch map.
            if (dbData.getBoolean("enable")) {
                continue;
            }
            Object bodySys = dbData.get("bodysys.id");
            DynamicObject businessBillObj = (DynamicObject) dbData.get("businessbill");
            String businessBill = businessBillObj.getString("number");
            // The builder is shared across iterations and is cleared right after each key is
            // built.
            String key = sb.append(bodySys).append("_").append(businessBill).toString();
            sb.delete(0, sb.length());
            List<DynamicObject> dynamicObjectList = existsEnabled.get(key);
            if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
                enabledDynamicObject = dynamicObjectList.get(0);
            }
            // A stored enabled rule takes priority in the message; the batch map is consulted only
            // when no stored one exists.
            if (Objects.isNull(enabledDynamicObject)) {
                enabledDynamicObject = enabled.get(key);
            }
            if (Objects.nonNull(enabledDynamicObject)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("启用失败，系统已存在“可用”状态下的 %1$s 资金计划执行取数规则【%2$s %3$s】；请确认后再操作",
                        "MatchRuleEnableValidator_0", "tmc-fpm-business"),
                        businessBillObj.getString("name"), enabledDynamicObject.getString("number"),
                        enabledDynamicObject.getString("name")));
            } else if (!enabled.containsKey(key)) {
                enabled.put(key, dbData);
            }
        }

    }
}
