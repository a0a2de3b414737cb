/*
 * Extends the base inspection log with a list of per-bill inspection details, which starts empty
 * with room for 16.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     Description: 单据稽查执行日志
 * </pre>
 **/
public class BillInspectionLog extends BaseLog {

    /**
     * 稽查明细
     */
    private List<BillInspectionDetail> billInspectionDetailList = new ArrayList<>(16);

    public List<BillInspectionDetail> getBillInspectionDetailList() {
        return billInspectionDetailList;
    }

    public void setBillInspectionDetailList(List<BillInspectionDetail> billInspectionDetailList) {
        this.billInspectionDetailList = billInspectionDetailList;
    }

    /**
     * Adds each detail in turn through addBillInspectionDetail; a null list throws
     * NullPointerException, and null elements are added as they are.
     */
    public void addBillInspectionDetailList(List<BillInspectionDetail> billInspectionDetailList) {
        billInspectionDetailList.forEach(this::addBillInspectionDetail);
    }

    public void addBillInspectionDetail(BillInspectionDetail billInspectionDetail) {
        this.billInspectionDetailList.add(billInspectionDetail);
    }
}
