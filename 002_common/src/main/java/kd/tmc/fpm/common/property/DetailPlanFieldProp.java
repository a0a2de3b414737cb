/*
 * Holds an id key, the body-system header key and the entry column keys for the detail plan field
 * configuration. All are plain strings whose texts match those in the sibling key classes.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 预算明细字段配置
 * @deprecated
 * <br> 已废弃</br>
 */
@Deprecated
public class DetailPlanFieldProp extends TmcBaseDataProp {

    public static final String ID = "id";

    /**
     * 体系
     */
    public static final String HEAD_BODYSYS = "bodysys";

    /**
     * 分录
     */
    public static final String HEAD_ENTRY_NAME = "entryentity";
    public static final String ENTRY_FIELDNAME = "fieldname";
    public static final String ENTRY_FIELDSHOWNAME = "fieldshowname";
    public static final String ENTRY_SYSSETPRE = "syssetpre";
    public static final String ENTRY_SYSSETPRETEXT = "syssetpretext";
    public static final String ENTRY_DATATYPE = "datatype";
    public static final String ENTRY_OPTION = "option";
    /**
     * optiondetail appears here and in DetailPlanFieldsProp, but not in DetailPlanFieldDyBillProp.
     */
    public static final String ENTRY_OPTIONDETAIL = "optiondetail";
    public static final String ENTRY_ISSHOW = "isshow";
    public static final String ENTRY_ISMUSTINPUT = "ismustinput";
    public static final String ENTRY_DETAILDIMTYPE = "detaildimtype";
}
