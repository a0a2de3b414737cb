/*
 * Holds the detail plan field keys as header-level constants. They use the same texts as the entry
 * versions, except that the shown-name key's text is name rather than fieldshowname. The class
 * also adds a sort key and a base data type key.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class DetailPlanFieldsProp extends TmcBaseDataProp {

    public static final String ID = "id";

    /**
     * 体系
     */
    public static final String HEAD_BODYSYS = "bodysys";

    /**
     * 分录
     */
    public static final String HEAD_ENTRY_NAME = "entryentity";
    public static final String HEAD_FIELDNAME = "fieldname";
    public static final String HEAD_FIELDSHOWNAME = "name";
    public static final String HEAD_SYSSETPRE = "syssetpre";
    public static final String HEAD_SYSSETPRETEXT = "syssetpretext";
    public static final String HEAD_DATATYPE = "datatype";
    public static final String HEAD_OPTION = "option";
    public static final String HEAD_OPTIONDETAIL = "optiondetail";
    public static final String HEAD_ISSHOW = "isshow";
    public static final String HEAD_ISMUSTINPUT = "ismustinput";
    public static final String HEAD_DETAILDIMTYPE = "detaildimtype";
    /**
     * Among the detail plan field key classes, sort appears only in this one.
     */
    public static final String HEAD_SORT = "sort";
    //基础资料类型
    public static final String HEAD_BASE_DATA_TYPE = "basedatatype";
}
