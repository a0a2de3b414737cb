/*
 * Guards the approval-submission operation on income and expense collection bills. A bill that has
 * been voided is rejected outright. Any other bill passes only if its approval status equals the
 * not-yet-approved code.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 收支归集报批操作校验
 */
public class InoutCollectApprovalValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // These fields are loaded for the validated entities. Only "abandonstatus" and
        // "approvalstatus" are read below.
        return Arrays.asList("id", "billno", "applyorg", "businesstype", "inoutdirection", "approvalstatus", "abandonstatus");
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity inoutCollectInfo : extendedDataEntities) {
            DynamicObject dataEntity = inoutCollectInfo.getDataEntity();
            boolean abandonStatus = dataEntity.getBoolean("abandonstatus");
            // A voided bill gets only this message. The approval status is not checked for it.
            if (abandonStatus) {
                addErrorMessage(inoutCollectInfo, ResManager.loadKDString("报批失败，已作废单据不能执行报批操作", "InoutCollectApprovalValidate_0", "tmc-fpm-business", new Object[0]));
            } else {
                String approvalStatus = dataEntity.getString("approvalstatus");
                // StringUtils.equals is null-safe. A null status differs from the code, so it is
                // rejected.
                if (!StringUtils.equals(approvalStatus, InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode())) {
                    addErrorMessage(inoutCollectInfo, ResManager.loadKDString("报批失败，只有未报批的单据才可以执行报批操作", "InoutCollectApprovalValidate_1", "tmc-fpm-business", new Object[0]));
                }
            }
        }

    }

    @Override
    public boolean isAddBillNoForContent(){
        return true;
    }
}
