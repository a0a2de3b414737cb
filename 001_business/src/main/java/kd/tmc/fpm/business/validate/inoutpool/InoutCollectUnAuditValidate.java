/*
 * Guards the un-audit operation on income and expense collection bills. A bill is rejected when
 * its approval status equals the approved code, and also when it has been abandoned.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

/**
 * @Description 收支计划反审核做校验：
 * 1.已报批的单据不支持进行反审核处理！
 * 2.已废弃的单据不支持进行反审核处理！
 */
public class InoutCollectUnAuditValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Only the two fields read in validate are requested.
        return Arrays.asList("approvalstatus", "abandonstatus");
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity inoutCollectInfo : extendedDataEntities) {
            DynamicObject dataEntity = inoutCollectInfo.getDataEntity();
            //已报批的单据不支持进行反审核处理！
            if (StringUtils.equals(dataEntity.getString("approvalstatus"), InoutCollectApprovalStatusEnum.APPROVED.getCode())) {
                addErrorMessage(inoutCollectInfo, ResManager.loadKDString("操作失败，已报批的单据不支持进行反审核处理！", "InoutCollectUnAuditValidate_0", "tmc-fpm-business"));
            }
            // This check is independent of the one above. A bill that is both approved and
            // abandoned receives two error messages.
            if (dataEntity.getBoolean("abandonstatus")) {
                addErrorMessage(inoutCollectInfo, ResManager.loadKDString("操作失败，已废弃的单据不支持进行反审核处理！", "InoutCollectUnAuditValidate_1", "tmc-fpm-business"));
            }
        }
    }


    @Override
    public boolean isAddBillNoForContent(){
        return true;
    }

}
