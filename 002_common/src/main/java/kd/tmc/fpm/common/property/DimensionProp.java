/*
 * Holds the keys of the dimension form, a sync operation key, and allSelectProp, a comma-joined
 * list of ten property names.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class DimensionProp extends TmcBaseDataProp {

    public static final String BTN_CONFIRM = "bar_confirm";

    public static final String HEAD_BODYSYSTEM = "bodysystem";
    public static final String HEAD_BASEDATA = "basedata";
    public static final String HEAD_MEMBER_FROM = "memberfrom";
    public static final String HEAD_RELBASEDATA = "relbasedata";
    public static final String HEAD_BASEDATA_BIZ = "basedatabiz";
    public static final String HEAD_DIMENSION_REL = "dimensionrel";

    public static final String HEAD_SHREK_SYNC_STATUS = "shreksyncstatus";
    public static final String HEAD_SHREK_SYNC_DATA_KEY = "shrekdatakey";

    /**  操作 **/
    public static final String OP_SYNC_DIM = "syncdim_mdd";
    /**
     * Joined once when the class loads, with no spaces, in this order:
     * id,number,basedata,basedatabiz,bodysystem,dimensionrel,memberfrom,relbasedata,shreksyncstatus,shrekdatakey.
     */
    public static String allSelectProp = String.join(",","id", "number", HEAD_BASEDATA, HEAD_BASEDATA_BIZ, HEAD_BODYSYSTEM, HEAD_DIMENSION_REL,HEAD_MEMBER_FROM, HEAD_RELBASEDATA,HEAD_SHREK_SYNC_STATUS,HEAD_SHREK_SYNC_DATA_KEY);
}
