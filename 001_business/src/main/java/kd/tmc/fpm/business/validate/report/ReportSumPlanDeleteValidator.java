/*
 * Rejects deletion of any summary plan bill whose billstatus does not equal the staged status
 * number. Each such bill gets one error message that shows its bill number.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.BillStatus;

import org.apache.commons.lang.StringUtils;

public class ReportSumPlanDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) {

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject sumPlan = data.getDataEntity();
            // StringUtils.equals accepts null, so a bill with an empty status value cannot throw
            // here and still goes through the comparison.
            if (!StringUtils.equals(BillStatus.STAGE.getNumber(), sumPlan.getString("billstatus"))) {
                String errorMsg = String.format(ResManager.loadKDString("操作失败，单据【%1$s】非暂存状态，不允许删除。",
                        "ReportSumPlanDeleteValidator_0", "tmc-fpm-business", new Object[0]), sumPlan.get("billno"));
                addErrorMessage(data, errorMsg);
            }
        }

    }
}
