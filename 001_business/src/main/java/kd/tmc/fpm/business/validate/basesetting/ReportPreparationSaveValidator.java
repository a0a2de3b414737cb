/*
 * Checks on save that the controlled-level stop time does not exceed the default stop time, adding
 * an error for each failing entity.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 编报准备保存校验器
 */
public class ReportPreparationSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        List<String> selector = super.getSelector();
        selector.add("contrlevelstopreptime");
        selector.add("defaultstopreptime");
        selector.add("isaccreportsubdefine");
        return  selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dyObj = entity.getDataEntity();
            // getInt gives both times as whole numbers, so they can be compared directly.
            int defaultStopRepTime = dyObj.getInt("defaultstopreptime");
            int contrLevelStopRepTime = dyObj.getInt("contrlevelstopreptime");
            dyObj.getBoolean("isaccreportsubdefine");

            // Equal values pass: a default of 5 with a controlled value of 7 fails, while 5 and 5
            // or 5 and 3 pass.
            if (defaultStopRepTime < contrLevelStopRepTime) {
                this.addErrorMessage(entity, ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间", "ReportPreparationSaveValidator_0", "tmc-fpm-business",
                        new Object[0]));
            }

        }

    }
}
