/*
 * Sum status of a report, either "sum" or "cancel", exposed in lower case through getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

public enum SunReportSumStatus implements ITypeEnum {

    SUM("sum"),CANCEL("cancel");

    private String number;

    SunReportSumStatus(String _number) {
        this.number = _number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
