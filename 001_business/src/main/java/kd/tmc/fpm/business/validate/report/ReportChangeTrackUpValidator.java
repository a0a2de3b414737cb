/*
 * Rejects a linked query over plan change bills when more than one entity is selected; zero or one
 * entity passes.
 */
package kd.tmc.fpm.business.validate.report;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 计划调整联查校验器，只支持单条记录
 */
public class ReportChangeTrackUpValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Throwing aborts the whole operation instead of marking single entities with messages.
        if(extendedDataEntities.length > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持多笔联查，请选择一条记录。",
                    "ReportChangeTrackUpValidator_0", "tmc-fpm-business", new Object[0]));
        }
    }
}
