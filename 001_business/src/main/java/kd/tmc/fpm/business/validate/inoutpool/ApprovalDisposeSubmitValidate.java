/*
 * Blocks the submit operation for any approval-dispose record whose "entryentity" collection of
 * declared income and expense plan lines is empty. Each such record gets an error and the other
 * records are left alone.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 对【提交】按钮进行校验
 */
public class ApprovalDisposeSubmitValidate extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Each entity is judged on its own. An error marks only that entity, and the loop goes on
        // to the next one.
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject approvalDisposeObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = approvalDisposeObj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，收支计划申报信息不能为空！", "ApprovalDisposeSubmitValidate_0", "tmc-fpm-business", new Object[0]));
            }
        }
    }
}
