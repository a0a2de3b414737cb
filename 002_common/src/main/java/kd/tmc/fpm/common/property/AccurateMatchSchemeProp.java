/*
 * Holds the key strings for the accurate match scheme form: its match entry rows, the parameters
 * passed between forms, and the confirm option.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
* @Description 精确匹配方案
*/
public class AccurateMatchSchemeProp extends TmcBaseDataProp {
    /**
     * Each row pairs our match field with the other side's field through a relation, plus a match
     * attribute and a correspondence-org flag.
     */
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRY_OUR_MATCH_FIELD = "entry_our_match_field";
    public static final String ENTRY_MATCH_RELATION = "entry_match_relation";
    public static final String ENTRY_OTHER_MATCH_FIELD = "entry_other_match_field";
    public static final String ENTRY_MATCH_ATTR = "entry_match_attr";
    public static final String ENTRY_IS_CORRESPONDENCE_ORG = "entry_correspondence_org";

    /**
     * Keys for parameters passed when opening the form, plus the confirm option key.
     */
    public static final String PASS_PARAM_ACCURATEMATCHSCHEME = "pass_param_accuratematchscheme";
    public static final String PASS_PARAM_SYSTEM = "pass_param_system";
    public static final String OPTION_CONFIRM = "confirm";
}
