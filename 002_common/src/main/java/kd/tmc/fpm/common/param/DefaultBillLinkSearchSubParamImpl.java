/*
 * Link-search settings that open a list only when more than one record matches, and show each
 * record as a bill.
 */
package kd.tmc.fpm.common.param;

public class DefaultBillLinkSearchSubParamImpl implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return size > 1;
    }

    @Override
    public BillModel showBillModel() {
        return BillModel.BILL;
    }
}
