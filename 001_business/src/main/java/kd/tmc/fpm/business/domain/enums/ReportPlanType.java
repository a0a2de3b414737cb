/*
 * Tells a report plan from a summary plan by the numbers "reportplan" and "sumplan", exposed
 * through ITypeEnum.getNumber.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPlanType implements ITypeEnum {

    REPORTPLAN("reportplan"),

    SUMPLAN("sumplan")

    ;
    private String number;
    ReportPlanType(String number){
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
