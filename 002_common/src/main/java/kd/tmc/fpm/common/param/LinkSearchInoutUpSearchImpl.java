/*
 * Link-search settings for upward searches. They never open a list, caption each form by billno,
 * show it as a bill, and open forms in VIEW status.
 */
package kd.tmc.fpm.common.param;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class LinkSearchInoutUpSearchImpl implements LinkSearchSubParam {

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

    @Override
    public void customFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setStatus(OperationStatus.VIEW);
    }
}
