/*
 * Holds the string keys of the inspection configuration form: its buttons, header fields,
 * operations and two entries, one for budget pre-occupation and one for budget execution, together
 * with their per-row fields. Read-only lookup maps tie each entry to its own field keys, so shared
 * code can pick the right field from the entry key alone. For example, a lookup of
 * "entry_preocp_inspectpre" in OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP gives "entry_preoccupation".
 * That value then gives ENTRY_OPERATION_MAP its three inspect fields and ENTRY_MATCH_RULE_MAP its
 * match rule field. A new entry or field needs a matching row in every map below.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 巡检配置单
 *
 */
public class InspectionConfigProp extends TmcBaseDataProp {
    /**
     * 按钮
     * 查询执行时间
     */
    public static final String BTN_QUERY_EXEC_TIME = "btn_queryexectime";

    /**
     * 按钮
     * 新增预算预占联查
     * 删除预算预占联查
     * 新增预算执行联查
     * 删除预算执行联查
     */
    public static final String BTN_PRE_ADD = "pre_add";
    public static final String BTN_PRE_DELETE = "pre_del";
    public static final String BTN_ACT_ADD = "actual_add";
    public static final String BTN_ACT_DELETE = "actual_del";

    /**
     * 业务系统
     */
    public static final String BODY_SYSTEM = "bodysys";

    /**
     * 巡检类型
     */
    public static final String INSPECTION_TYPE = "inspectiontype";

    /**
     * 巡检范围
     */
    public static final String INSPECTION_SCOPE = "inspectionscope";

    /**
     * 处理方式
     */
    public static final String HANDLE_TYPE = "handletype";

    /**
     * 通知人员
     */
    public static final String NOTIFIED_STAFFS = "notifiedstaffs";

    /**
     * 巡检信息
     */
    public static final String INSPECTION_INFO = "inspectioninfo";

    /**
     * 是否系统内置
     */
    public static final String SYSTEM_PRESET = "systempreset";

    /**
     * 预算预占联查
     */
    public static final String ENTRY_PREOCP = "entry_preoccupation";
    /**
     * Business object field of the pre-occupation entry, reached from the entry key through
     * ENTRY_BUSINESS_OBJ_MAP and mapped back to the entry by OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.
     */
    public static final String ENTRY_PREOCP_OBJECT = "entry_preocp_obj";
    /**
     * This and the cancel and release fields below are the three inspect fields of the
     * pre-occupation entry. They form its set in ENTRY_OPERATION_MAP and are the keys of the TAG
     * and REAL maps.
     */
    public static final String ENTRY_PREOCP_INSPECT_PREOCCUPY = "entry_preocp_inspectpre";
    /**
     * Companion of the inspect field above, found from it through OPERATOR_NAME_REAL_MAP.
     */
    public static final String ENTRY_PREOCP_INSPECT_PREOCCUPY_REAL = "e_pocinspectprereal";
    /**
     * Each TAG key in this file is its REAL key followed by "_tag", found from the inspect field
     * through OPERATOR_NAME_TAG_MAP.
     */
    public static final String ENTRY_PREOCP_INSPECT_PREOCCUPY_TAG = "e_pocinspectprereal_tag";
    public static final String ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY = "entry_preocp_ispcnclpre";
    public static final String ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY_REAL = "e_pocispcnclprereal";
    public static final String ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY_TAG = "e_pocispcnclprereal_tag";
    public static final String ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY = "entry_preocp_isprlspre";
    public static final String ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY_REAL = "e_pocisprlsprereal";
    public static final String ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY_TAG = "e_pocisprlsprereal_tag";
    /**
     * Reached from the entry key through ENTRY_MATCH_RULE_MAP.
     */
    public static final String ENTRY_PREOCP_MATCH_RULE = "entry_preocp_matchrule";
    public static final String ENTRY_PREOCP_EXPECTION = "entry_preocp_exception";
    /**
     * Reached from the entry key through ENTRY_LINK_ENTITY_MAP.
     */
    public static final String ENTRY_PREOCP_LINK_ENTITY = "entry_preocp_linkentity_t";
    /**
     * Appears in none of the lookup maps below, so code that goes from an entry key through those
     * maps does not reach this field.
     */
    public static final String ENTRY_PREOCP_LINK_ACTUAL_BILL = "entry_preocp_linkactbill";

    /**
     * 预算执行联查
     */
    public static final String ENTRY_ACTOCP = "entry_actualoccupation";
    /**
     * The execution entry repeats the pre-occupation layout field for field, and the same maps
     * cover both. This entry has no counterpart to the linked actual bill field.
     */
    public static final String ENTRY_ACTOCP_OBJECT = "entry_actocp_obj";
    public static final String ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY = "entry_actocp_inspectact";
    public static final String ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY_REAL = "e_aocinspectactreal";
    public static final String ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY_TAG = "e_aocinspectactreal_tag";
    public static final String ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY = "entry_actocp_ispcnclact";
    public static final String ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY_REAL = "e_aocispcnclactreal";
    public static final String ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY_TAG = "e_aocispcnclactreal_tag";
    public static final String ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY = "entry_actocp_isprlsact";
    /**
     * The REAL and TAG keys of the release field start with "e_aocp", unlike the "e_aoc" of the
     * two fields above, so callers should use these constants and not build the key from a prefix.
     */
    public static final String ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY_REAL = "e_aocpisprlsactreal";
    public static final String ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY_TAG = "e_aocpisprlsactreal_tag";
    public static final String ENTRY_ACTOCP_MATCH_RULE = "entry_actocp_matchrule";
    public static final String ENTRY_ACTOCP_EXPECTION = "entry_actocp_exception";
    public static final String ENTRY_ACTOCP_LINK_ENTITY = "entry_actocp_linkentity_t";


    /**
     * 巡检配置单模型cache key
     */
    public static final String INSPECTION_CONFIG_MODEL_CACHE_KEY = "INSPECTION_CONFIG_MODEL_CACHE_KEY";

    /*********操作**************/

    /**
     * 执行巡检
     */
    public static final String OP_EXEC_INSPECTION = "execinspection";

    /**
     * 执行日志
     */
    public static final String OP_INSPECTION_LOG = "inspectionlog";

    /**
     * 保存
     */
    public static final String OP_SAVE = "save";

    /**
     * 查询执行时间
     */
    public static final String OP_QUERY_EXEC_TIME = "queryexectime";

    /**
     * Maps each entry key to the set of its three inspect fields. The outer map is wrapped
     * read-only, so put or remove on it throws UnsupportedOperationException. Because the sets are
     * HashSets, their iteration order is not defined.
     */
    public static final Map<String, Set<String>> ENTRY_OPERATION_MAP = Collections.unmodifiableMap(new HashMap<String, Set<String>>(2) {
        {
            put(ENTRY_PREOCP, new HashSet<String>(3) {
                {
                    add(ENTRY_PREOCP_INSPECT_PREOCCUPY);
                    add(ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY);
                    add(ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY);
                }
            });
            put(ENTRY_ACTOCP, new HashSet<String>(3) {
                {
                    add(ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY);
                    add(ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY);
                    add(ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY);
                }
            });
        }
    });

    /**
     * Maps each of the six inspect fields to its TAG companion. Any other key, such as an object
     * field, gives null.
     */
    public static final Map<String, String> OPERATOR_NAME_TAG_MAP = Collections.unmodifiableMap(new HashMap<String, String>(6) {
        {
            put(ENTRY_PREOCP_INSPECT_PREOCCUPY, ENTRY_PREOCP_INSPECT_PREOCCUPY_TAG);
            put(ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY, ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY_TAG);
            put(ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY, ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY_TAG);
            put(ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY, ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY_TAG);
            put(ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY, ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY_TAG);
            put(ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY, ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY_TAG);
        }
    });

    /**
     * Maps each of the six inspect fields to its REAL companion. It has the same key set as the
     * TAG map, so the two must change together.
     */
    public static final Map<String, String> OPERATOR_NAME_REAL_MAP = Collections.unmodifiableMap(new HashMap<String, String>(6) {
        {
            put(ENTRY_PREOCP_INSPECT_PREOCCUPY, ENTRY_PREOCP_INSPECT_PREOCCUPY_REAL);
            put(ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY, ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY_REAL);
            put(ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY, ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY_REAL);
            put(ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY, ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY_REAL);
            put(ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY, ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY_REAL);
            put(ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY, ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY_REAL);
        }
    });

    /**
     * Maps each entry key to its business object field. For example, "entry_actualoccupation"
     * gives "entry_actocp_obj".
     */
    public static final Map<String, String> ENTRY_BUSINESS_OBJ_MAP = Collections.unmodifiableMap(new HashMap<String, String>(2) {
        {
            put(ENTRY_PREOCP, ENTRY_PREOCP_OBJECT);
            put(ENTRY_ACTOCP, ENTRY_ACTOCP_OBJECT);
        }
    });

    /**
     * Maps each entry key to its match rule field.
     */
    public static final Map<String, String> ENTRY_MATCH_RULE_MAP = Collections.unmodifiableMap(new HashMap<String, String>(2) {
        {
            put(ENTRY_PREOCP, ENTRY_PREOCP_MATCH_RULE);
            put(ENTRY_ACTOCP, ENTRY_ACTOCP_MATCH_RULE);
        }
    });

    /**
     * Maps each entry key to its link entity field.
     */
    public static final Map<String, String> ENTRY_LINK_ENTITY_MAP = Collections.unmodifiableMap(new HashMap<String, String>(2) {
        {
            put(ENTRY_PREOCP, ENTRY_PREOCP_LINK_ENTITY);
            put(ENTRY_ACTOCP, ENTRY_ACTOCP_LINK_ENTITY);
        }
    });

    /**
     * Reverse lookup from a field to the entry that owns it. It covers the six inspect fields and
     * the two object fields, eight keys in all, so a caller can find the entry whichever of these
     * fields fired. Fields outside these eight give null.
     */
    public static final Map<String, String> OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(new HashMap<String, String>(6) {
        {
            put(ENTRY_PREOCP_INSPECT_PREOCCUPY, ENTRY_PREOCP);
            put(ENTRY_PREOCP_INSPECT_CANCEL_PREOCCUPY, ENTRY_PREOCP);
            put(ENTRY_PREOCP_INSPECT_RELEASE_PREOCCUPY, ENTRY_PREOCP);
            put(ENTRY_ACTOCP_INSPECT_ACTUAL_OCCUPY, ENTRY_ACTOCP);
            put(ENTRY_ACTOCP_INSPECT_CANCEL_ACTUAL_OCCUPY, ENTRY_ACTOCP);
            put(ENTRY_ACTOCP_INSPECT_RELEASE_ACTUAL_OCCUPY, ENTRY_ACTOCP);
            put(ENTRY_ACTOCP_OBJECT, ENTRY_ACTOCP);
            put(ENTRY_PREOCP_OBJECT, ENTRY_PREOCP);
        }
    });

    /**
     * Maps each configuration entry to the key of the entry that holds its execution times. Those
     * keys are plain literals, not constants of this class, so they must be kept in step with the
     * form by hand.
     */
    public static final Map<String, String> INSPECTION_EXECTIME_ENTRY_MAP = Collections.unmodifiableMap(new HashMap<String, String>(2) {
        {
            put(ENTRY_PREOCP, "entryentity");
            put(ENTRY_ACTOCP, "entryentity_actual");
        }
    });


    /**********系统参数**************/

    /**
     * 巡检日期范围 - 后
     * 反向日期
     */
    public static final String TASK_PARAM_DAY_SCOPE = "day_scope";
}
