/*
 * Always opens the list for gathered-log link searches, whatever the match count, and shows
 * records as bills.
 */
package kd.tmc.fpm.common.param;

/**
 * 汇总日志快查
 */
public class LinkSearchGatherLoggerSearchImpl implements LinkSearchSubParam {

    @Override
    public boolean showFormList(int size) {
        return true;
    }

    @Override
    public BillModel showBillModel() {
        return BillModel.BILL;
    }
}
