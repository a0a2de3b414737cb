/*
 * Link-search settings for approvals: never open a list, caption each form with the record's
 * billno, and show it as a bill.
 */
package kd.tmc.fpm.common.param;

import kd.bos.dataentity.entity.DynamicObject;

public class LinkSearchApprovalImpl implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return false;
    }

    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        return dataEntity.getString("billno");
    }

    @Override
    public BillModel showBillModel() {
        return BillModel.BILL;
    }
}
