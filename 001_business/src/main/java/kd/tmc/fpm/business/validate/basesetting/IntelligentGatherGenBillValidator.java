/*
 * Rejects each selected gather scheme whose enable flag is false, one error per such entity, so
 * bills are generated only from enabled schemes; getSelector adds the enable field so that
 * validate can read the flag.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @description: 执行智能采集生成单据对方案校验
 */
public class IntelligentGatherGenBillValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> seletor =  super.getSelector();
        seletor.add("enable");
        return seletor;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Every disabled entity in the batch gets its own message; the loop does not stop at
            // the first one.
            if (!dataEntity.getBoolean("enable")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择一条“可用”状态采集方案记录执行智能采集生成单据。", "IntelligentGatherGenBillValidator_0", "tmc-fpm-business", new Object[0]));
            }
        }
    }

}
