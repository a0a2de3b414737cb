/*
 * Gives each bill status a single-letter code returned by getNumber, set as literals rather than
 * read from a shared enum.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 单据状态 A暂存，B提交，C审核
 */
public enum BillStatus implements ITypeEnum {
    STAGE("A"),
    COMMITTED("B"),
    AUDITED("C");

    private String number;

    BillStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
