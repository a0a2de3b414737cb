/*
 * Holds the keys of the summary configuration form: header fields, the tree entry with its sum_
 * prefixed columns, the batch-set dialog's unprefixed fields, operation keys and sync parameters.
 * Two static blocks fill a set of F7 source fields and a map of batch-set fields for leaf rows,
 * and each is wrapped as unmodifiable once built. Grid column keys are the batch-set keys with
 * ENTRY_PREFIX in front, which ties the two groups together.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class SummaryConfigProp extends TmcBaseDataProp {

    public static final String EXPAND_ALL = "expandall";
    public static final String CLOSE_ALL = "closeall";
    public static final String EXPAND_ALL_DES = "expandalldes";
    public static final String CLOSE_ALL_DES = "closealldes";
    public static final String NEED_LOCK = "needlock";
    //保存
    public static final String OPERATOR_SAVE = "save";
    //刷新
    public static final String OPERATOR_REFRESH = "refresh";
    //同步
    public static final String OPERATOR_SYNC = "sync";
    // =================================单据======================================
    //预算体系
    public static final String HEAD_BODY_SYS = "bodysys";
    //汇总报表类型
    public static final String HEAD_SUM_REPORT_TYPE = "sumreporttype";
    //汇总报表排挤方式
    public static final String HEAD_SUM_REPULSE_STATUS = "sumrepulsestatus";
    // =================================表格=====================================
    //树形指标分录
    public static final String TREE_ENTRY_ENTITY = "treeentryentity";
    //工具条-批量设置
    public static final String ENTRY_TOOLBAR_BATCH_SET = "batchset";
    //表格字段名
    // 汇总报表填报组织
    public static final String SUM_REPORT_ORG = "sum_reportorg";
    //是否汇总审批
    public static final String SUM_IS_SUM_AUDIT = "sum_issumaudit";
    //是否支持汇总调整
    public static final String SUM_IS_ADJUST_SUM_AUDIT = "sum_isadjustsumaudit";
    //是否需要占用预算控制
    public static final String SUM_IS_CHECK_SUB_LIMIT = "sum_ischecksublimit";
    //明细父子组织对应币别转换
    public static final String SUM_CURRENCY_MAP_CASE = "sum_currencymapcase";
    //明细父子组织对应币别转换,用于获取实际值
    public static final String SUM_CURRENCY_MAP_CASE_REAL_TAG = "sum_currencymapcasereal_tag";
    /**
     * Equals ENTRY_PREFIX plus BATCH_SET_SUB_MAIN_CONTROL_MODE; likewise sum_ plus issumaudit
     * gives sum_issumaudit, the value of SUM_IS_SUM_AUDIT.
     */
    public static final String SUM_SUB_MAIN_CONTROL_MODE = "sum_submaincontrolmode";
    //表格字段名-批量设置内使用的字段名（直接 = 前缀 + 批量设置标志字段即可）
    //批量设置界面确认按钮
    public static final String BATCH_SET_BTN_OK = "confirm";
    /**
     * Has no sum_ column counterpart among the grid keys above.
     */
    public static final String BATCH_SET_BODY_SYS_ID = "bodysysid";
    //是否汇总审批
    public static final String BATCH_SET_IS_SUM_AUDIT = "issumaudit";
    //是否支持汇总调整
    public static final String BATCH_SET_IS_ADJUST_SUM_AUDIT = "isadjustsumaudit";
    //是否需要占用预算控制
    public static final String BATCH_SET_IS_CHECK_SUB_LIMIT = "ischecksublimit";
    //明细父子组织对应币别转换
    public static final String BATCH_SET_CURRENCY_MAP_CASE = "currencymapcase";
    //明细父子组织对应币别转换,用于保存实际值
    public static final String BATCH_SET_CURRENCY_MAP_CASE_REAL_TAG = "currencymapcasereal_tag";
    //父子组织管控模式
    public static final String BATCH_SET_SUB_MAIN_CONTROL_MODE = "submaincontrolmode";
    //汇总配置体系id缓存键
    public static final String SUMMARY_CONFIG_BODY_SYS_ID_KEY = "SUMMARY_CONFIG_BODY_SYS_ID_KEY";

    public static final String ENTRY_PREFIX = "sum_";
    /**
     * 业务静态常量
     */
    //F7来源字段集合
    public static Set<String> F7_FIELDS;
    static {
        // Holds one entry, well within the initial capacity of 8.
        Set<String> tmpFields = new HashSet<>(8);
        //汇总报表类型
        tmpFields.add(HEAD_SUM_REPORT_TYPE);
        // After wrapping, add or remove on F7_FIELDS throws UnsupportedOperationException, so
        // callers can only test membership, such as contains("sumreporttype").
        F7_FIELDS = Collections.unmodifiableSet(tmpFields);
    }

    //批量设置字段集合
    public static Map<String, Boolean> BATCH_SET_FIELDS_FOR_LEAF;
    static {
        // Every value is true. BATCH_SET_IS_ADJUST_SUM_AUDIT and BATCH_SET_SUB_MAIN_CONTROL_MODE
        // are not keys, so get on them returns null rather than false.
        Map<String, Boolean> tmpFields = new HashMap<>(8);
        //是否汇总审批
        tmpFields.put(BATCH_SET_IS_SUM_AUDIT, true);
        //是否需要占用预算控制
        tmpFields.put(BATCH_SET_IS_CHECK_SUB_LIMIT, true);
        //明细父子组织对应币别转换
        tmpFields.put(BATCH_SET_CURRENCY_MAP_CASE, true);
        //明细父子组织对应币别转换
        tmpFields.put(BATCH_SET_CURRENCY_MAP_CASE_REAL_TAG, true);
        // The unmodifiable view rejects put and remove the same way.
        BATCH_SET_FIELDS_FOR_LEAF = Collections.unmodifiableMap(tmpFields);
    }

    /**
     * SyncSumConfig参数项
     */
    public static final String SYNC_SUM_CONFIG_PARAM_CURRENT_ID = "currentId";
    /**
     * These parameter names are camel case, currentId and systemId, unlike the lower-case field
     * keys.
     */
    public static final String SYNC_SUM_CONFIG_PARAM_SYSTEM_ID = "systemId";
}
