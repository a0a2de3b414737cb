/*
 * Checks the field mapping and sync strategy settings of a smart collection plan on save. validate
 * first walks entry_fieldmapping and requires a listened source field on every row that is both a
 * calculation formula and set to sync. It also records whether any row syncs at all. It then
 * rejects the plan when a strategy row names an operation key but no mapping row syncs. Errors are
 * added per row and per entity without stopping the loop.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

public class SmartCollectPlanSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("valtype");
        selectors.add("sync");
        selectors.add("syncprop");
        selectors.add("entry_syncopkey");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            // 计算公式类型，一定要配置：监听源单字段属性，必须勾选监听字段
            DynamicObjectCollection entryList = data.getDataEntity().getDynamicObjectCollection("entry_fieldmapping");
            boolean hasSyncProp = false;
            // The index loop supplies the 1-based row number for the message, so index 2 is
            // reported as row 3.
            for(int i = 0; i < entryList.size(); i++){
                DynamicObject dynamicObject = entryList.get(i);
                String valType = dynamicObject.getString("valtype");
                boolean isFormula = GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType);
                boolean sync = dynamicObject.getBoolean("sync");
                if(sync){
                    // Any syncing row counts here, whether or not it uses a formula.
                    hasSyncProp = true;
                }
                if(isFormula && sync){
                    String syncProp = dynamicObject.getString("syncprop");
                    if (EmptyUtil.isEmpty(syncProp)) {
                        addErrorMessage(data,
                                String.format(ResManager.loadKDString("字段映射单据体第%d行保存失败，请配置已开启源单字段值变化监听对应的【监听源单字段】值",
                                        "SmartCollectPlanSaveValidator_0",
                                        "tmc-fpm-business", new Object[0]), i + 1));
                    }
                }
            }

            DynamicObjectCollection strategyList = data.getDataEntity().getDynamicObjectCollection("entry_syncstrategy");
            // A strategy row counts when its operation key is non-empty.
            boolean hasSyncOp = strategyList.stream().anyMatch(o -> !EmptyUtil.isEmpty(o.getString("entry_syncopkey")));
            // For example, one strategy row with an operation key and sync turned off on every
            // mapping row fails; turning sync on for any mapping row makes it pass.
            if(hasSyncOp && !hasSyncProp){
                addErrorMessage(data,
                        ResManager.loadKDString("保存失败，启用数据自动更新监听操作后，请开启需要监听源单字段变化及监听源单字段范围，便于数据同步更新处理。",
                                "SmartCollectPlanSaveValidator_1",
                                "tmc-fpm-business", new Object[0]));
            }
        }
    }
}
