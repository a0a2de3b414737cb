package kd.bos.entity;

/**
 * Stand-in for the host platform's bill entity type: a main entity with a bill number and a bill
 * status field.
 */
public class BillEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private String billNo = "billno";
    private String billStatus = "billstatus";

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
