/*
 * Names the two form identifiers that a template dimension setting can point to, exposed as plain
 * strings through getValue.
 */
package kd.tmc.fpm.common.enums;

/**
 * fpm_dimension,详情计划设置fpm_detailplanfields
 * */

public enum TemplateDimBDTypeEnum {
    DIM("fpm_dimension"),//维度设置
    DETAILPLAN("fpm_detailplanfields");//详情计划设置

    private String value;
    TemplateDimBDTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
