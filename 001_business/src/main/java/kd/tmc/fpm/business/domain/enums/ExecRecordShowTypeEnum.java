/*
 * Lists the two ways budget execution records are shown, with lowercase numbers that
 * ITypeEnum.getByNumber matches exactly.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description: 预算执行记录呈现样式枚举类
 */
public enum ExecRecordShowTypeEnum implements ITypeEnum{

    BUSINESS_BILL_SUM("business_bill_sum"),

    EXEC_RECORD_DETAIL("exec_record_detail");

    private String number;

    ExecRecordShowTypeEnum(String number) {
        this.number = number;
    }

    @Override
    public String getNumber(){return number;}
}
