/*
 * Collects the string keys of an internal-cancel rule form: three operation keys, header fields,
 * fields of the rule-detail entry and the apply-scope entry, a key whose value is its own name,
 * and a confirm button key. A static block groups some of these keys into two read-only
 * collections. Callers can then test membership in F7_FIELDS or walk F7_OPTIONAL_DIM instead of
 * naming each key.
 */
package kd.tmc.fpm.common.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class InternalCancelRuleProp extends TmcBaseDataProp {
    public static final String OPERATOR_SAVE = "save";

    public static final String OPERATOR_REFRESH = "refresh";

    public static final String OPERATOR_SUM_DELETE_ENTRY = "sumdeleteentry";

    //------------------------------------------表头字段------------------------------------
    public static final String NEED_LOCK = "needlock";

    /**
     * The value bodysys is the same string that MatchRuleProp.BODY_SYS and PlanExecuteProp.MODEL
     * hold, so the three constants are interchangeable wherever plain string equality decides.
     */
    public static final String HEAD_BODY_SYS = "bodysys";

    // 这个字段要删除
    @Deprecated
    public static final String HEAD_DIFF_PROCESS_MODE = "diffprocessmode";

    public static final String HEAD_APPLY_REPORT_TYPE = "applyreporttype";

    public static final String HEAD_APPLY_CURRENCY = "applycurrency";

    public static final String HEAD_APPLY_OPTIONAL_DIM = "applyoptionaldim";

    public static final String HEAD_APPLY_OPTIONAL_DIM1 = "applyoptionaldim1";

    public static final String HEAD_APPLY_OPTIONAL_DIM2 = "applyoptionaldim2";

    //----------------------------------------------规则明细分录------------------------------
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ENTRY_RULE_NAME = "entry_rulename";
    public static final String ENTRY_SEQ = "seq";
    public static final String ENTRY_IN_CONFIG = "entry_inconfig";
    /**
     * The real-tag keys end in _tag and pair with ENTRY_IN_CONFIG and ENTRY_OUT_CONFIG by name
     * only; nothing in this class links the pairs.
     */
    public static final String ENTRY_IN_CONFIG_REAL_TAG = "entry_inconfigreal_tag";
    public static final String ENTRY_OUT_CONFIG = "entry_outconfig";
    public static final String ENTRY_OUT_CONFIG_REAL_TAG = "entry_outconfigreal_tag";
    public static final String ENTRY_DIFF_PROCESS_MODE = "entry_diff_process_mode";

    /**
     * 精确匹配模式
     */
    public static final String ENTRY_ACCURATE_MATCH_MODE = "entry_accurate_match_mode";

    /**
     * 内部互抵方案
     */
    public static final String ENTRY_ACCURATE_OFFSET_SCHEME = "entry_offset_scheme";

    /**
     * 内部互抵方案保存标识
     */
    public static final String ENTRY_OFFSET_SCHEME_SAVE = "entry_offset_scheme_save_tag";

    //---------------------------------------------适用范围分录-------------------------------
    public static final String APPLY_ENTRY_ENTITY = "apply_entryentity";
    public static final String APPLY_REPORT_ORG = "apply_reportorg";

    /**
     * The value is the constant's own name spelled out in capitals, so it cannot collide with any
     * of the lower-case field keys above.
     */
    public static final String INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY = "INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY";

    public static final String BTN_OK = "confirm";

    /**
     * Starts as null and is replaced by the static block before class initialisation finishes, so
     * any code that reaches it through the class sees the filled set.
     */
    public static Set<String> F7_FIELDS = null;

    public static List<String> F7_OPTIONAL_DIM = null;

    static {
        // Capacity 8 for three keys keeps the set below its 0.75 load threshold of 6, so it never
        // resizes; the wrapped set rejects add and remove with UnsupportedOperationException.
        Set<String> f7Fields = new HashSet<>(8);
        f7Fields.add(HEAD_APPLY_REPORT_TYPE);
        f7Fields.add(HEAD_APPLY_CURRENCY);
        f7Fields.add(APPLY_REPORT_ORG);
        F7_FIELDS = Collections.unmodifiableSet(f7Fields);
        // Unlike the set, this list keeps insertion order, so indexes 0, 1 and 2 are
        // applyoptionaldim, applyoptionaldim1 and applyoptionaldim2; the read-only wrapper throws
        // on any change.
        List<String> f7OptionalDim = new ArrayList<>(8);
        f7OptionalDim.add(HEAD_APPLY_OPTIONAL_DIM);
        f7OptionalDim.add(HEAD_APPLY_OPTIONAL_DIM1);
        f7OptionalDim.add(HEAD_APPLY_OPTIONAL_DIM2);
        F7_OPTIONAL_DIM = Collections.unmodifiableList(f7OptionalDim);
    }
}
