/*
 * Holds the keys of the dimension member form. The header fields cover the body system, the
 * business base data, the dimension and optional assist base data. The entry columns pair business
 * and assist detail values with their codes and ids, next to a dimension member. Tree fields and a
 * few filter keys follow.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class DimensionMemberProp extends TmcBaseDataProp {

    /**
     * 头部
     */
    public static final String HEAD_BODYSYSMANAGE = "bodysysmanage";
    public static final String HEAD_BIZBASEDATA = "bizbasedata";
    public static final String HEAD_DIMENSION = "dimension";
    /**
     * The assist keys mirror the business ones: one header key, plus a detail, code and id triple
     * in the entry.
     */
    public static final String HEAD_USEASSISTBASEDATA = "useassistbasedata";
    public static final String HEAD_ASSISTBIZBASEDATA = "assistbizbasedata";

    /**
     * 分录
     */
    public static final String HEAD_ENTRY_NAME = "entryentity";
    public static final String ENTRY_BIZBASEDATADETAIL = "bizbasedatadetail";
    public static final String ENTRY_BIZBASEDATADETAILCODE = "bizbasedatadetailcode";
    public static final String ENTRY_BIZBASEDATADETAILID = "bizbasedatadetailid";
    public static final String ENTRY_BIZBDRANGE = "bizbdrange";
    public static final String ENTRY_ASSISTBASEDATADETAIL = "assistbasedatadetail";
    public static final String ENTRY_ASSISTBASEDATADETAILCODE = "assistbasedatadetailcode";
    public static final String ENTRY_ASSISTBASEDATADETAILID = "assistbasedatadetailid";
    public static final String ENTRY_DIMMEMBER = "dimmember";

    public static final String HEAD_LEVEL = "level";
    public static final String HEAD_DIMTYPE = "dimtype";
    public static final String HEAD_MODEL = "model";
    public static final String HEAD_PARENT = "parent";
    public static final String HEAD_ISLEAF = "isleaf";

    public static final String NOTDIMTYPE = "notdimtype";
    public static final String TREE_ID_IN = "treeidin";
    public static final String ISCONTAINNOW = "iscontainnow";
    /**
     * Unlike the other keys, this text is mixed case, initQFilter, and string keys compare
     * case-sensitively.
     */
    public static final String INITQFILTER = "initQFilter";

    public static final String RELCAPORG = "relcaporg";
}
