/*
 * Holds the keys of the dimension layout form: a confirm operation and the template type, template
 * use and main-table header fields. The entry columns for each dimension cover whether it is open
 * or hidden, its expanded members and their text, its level, its total flag, its member scope and
 * its filter dimension.
 */
package kd.tmc.fpm.common.property;

public class DimLayoutProp {

    /**
     * 头部
     */
    public static final String HEAD_OP_KEY_CONFIRMOP = "confirmop";
    public static final String HEAD_TEMPLATETYPE = "templatetype";
    /**
     * 分录
     */
    public static final String ENTRY_DIM = "dim";
    public static final String ENTRY_DIMTYPE = "dimtype";
    public static final String ENTRY_ISOPEN = "isopen";
    public static final String ENTRY_EXPANDMEMBERTEXT = "expandmembertext";
    public static final String ENTRY_EXPANDMEMBER = "expandmember";
    public static final String ENTRY_ISHIDE = "ishide";
    public static final String ENTRY_DIMLEVEL = "dimlevel";
    public static final String ENTRY_ISCONTAINTOTAL = "iscontaintotal";
    public static final String HEAD_TEMPLATE_USES = "templateuses";
    public static final String ENTRY_MEMBER_SCOPE = "memberscope";
    public static final String ENTRY_FILTER_DIM = "filterdim";
    //主模板
    public static final String HEAD_MAIN_TABLE = "maintable";
}
