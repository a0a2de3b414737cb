/*
 * Holds the string keys of the control-way configuration form: its operation buttons, basic
 * information fields, the subject tree entry and the warning-object entry, plus a cache key and
 * the field id used for multi-value references. The only logic is the static block. It builds
 * COPY_PROP_MAP once, when the class loads, and wraps it read-only, so callers can read which
 * properties are copied but cannot change that choice.
 */
package kd.tmc.fpm.common.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 参数配置
 */
public class ControlWayConfigProp extends TmcBaseDataProp {

    /**
     * Two delimiter constants, a comma and a hash, for callers to use. Nothing in this class joins
     * or splits text with them.
     */
    public static final String FIELD_SEPARATOR = ",";
    public static final String VALUE_SEPARATOR = "#";

    /**
     * 操作按钮
     */
    public static final String OPERATOR_SAVE = "save"; // 保存
    public static final String EXPAND_ALL = "expandall"; // 全部展开
    public static final String CLOSE_ALL = "closeall"; // 全部折叠
    public static final String EXPAND_ALL_DES = "expandalldes"; // 展开所有非预算科目
    public static final String CLOSE_ALL_DES = "closealldes"; // 关闭所有非预算科目

    /**
     * 基本信息
     */
    public static final String BODY_SYS = "bodysys"; // 体系
    public static final String REPORT_TYPE = "reporttype"; // 默认显示表类
    public static final String PERIOD_STRATEGY = "periodstrategy"; // 期间策略
    /**
     * Unlike the three keys that follow it, this key is not among the properties listed in
     * COPY_PROP_MAP.
     */
    public static final String IS_UNAVAILABLE_WARN = "isunavailablewarn"; // 预警单据尚未生效的可用余额
    public static final String UNAVAILABLE_WARN = "unavailablewarn"; // 生效预警漏斗
    public static final String CONTROL_WARN_NODE = "controlwarnnode"; // 可用预警节点

    /**
     * 维度要素
     */
    public static final String TREE_ENTRY_ENTITY = "treeentryentity"; // 科目分录
    public static final String ENTRY_TOOLBAR_BATCH_SET = "batchset"; // 批量设置
    public static final String ENTRY_TOOLBAR_CLEAN = "clean"; // 清空
    public static final String ENTRY_ID = "id"; // 科目id
    public static final String ENTRY_PID = "pid"; // 父级科目id
    /**
     * Of the subject entry fields, only the four from control intensity to control basis are
     * copied. Number, name, level and flow are not.
     */
    public static final String ENTRY_SUBJECT_NUMBER = "entry_subjectnumber"; // 科目代码
    public static final String ENTRY_SUBJECT_NAME = "entry_subjectname"; // 科目名称
    public static final String ENTRY_SUBJECT_LEVEL = "entry_subjectlevel"; // 科目级别
    public static final String ENTRY_SUBJECT_FLOW = "entry_subjectflow"; // 流程
    public static final String ENTRY_CONTROL_INTENSITY = "entry_controlintensity"; // 控制强度
    public static final String ENTRY_CONTROL_COEFFICIENT = "entry_controlcoefficient"; // 控制系数
    public static final String ENTRY_DETAIL_CONTROL = "entry_detailcontrol"; // 控制明细
    public static final String ENTRY_DETAIL_CONTROL_BASIS = "entry_detailcontrolbasis"; // 控制依据

    /**
     * 可用预警对象
     */
    public static final String ENTRY_TOOLBAR_ADD_ROW = "btn_add"; // 插一行
    public static final String ENTRY_TOOLBAR_DELETE_ROW = "btn_del"; // 删除行
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ENTRY_REPORT_ORG = "entry_reportorg"; // 报表组织
    public static final String ENTRY_REPORT_ORG_NAME = "entry_reportorgname"; // 组织名称
    public static final String ENTRY_REPORT_ORG_RANGE = "entry_reportorgrange"; // 组织范围


    /**
     * 体系获取之后存入的缓存数据key值
     */
    public static final String CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY = "CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY";

    /**
     * 多特征引用时,使用的字段id
     */
    public static final String MULTI_BASE_DATA_FIELD_ID = "fbasedataid";

    public static final String COPY_ID = "COPY_ID";

    /**
     * Maps a key to the list of property names copied under it. An empty-string key holds five
     * properties, including a literal comment key that has no constant here. The TREE_ENTRY_ENTITY
     * key holds the four control settings of each subject row.
     */
    public static final Map<String, List<String>> COPY_PROP_MAP;

    static {
        Map<String, List<String>> map = new HashMap<>(4);
        List<String> billProp = new ArrayList<>(8);
        billProp.add(REPORT_TYPE);
        billProp.add(PERIOD_STRATEGY);
        billProp.add(UNAVAILABLE_WARN);
        billProp.add(CONTROL_WARN_NODE);
        billProp.add("comment");
        // The empty string is a key of its own, separate from TREE_ENTRY_ENTITY. A get with any
        // other key returns null.
        map.put("", billProp);
        List<String> subjectEntryProp = new ArrayList<>(8);
        subjectEntryProp.add(ENTRY_CONTROL_INTENSITY);
        subjectEntryProp.add(ENTRY_CONTROL_COEFFICIENT);
        subjectEntryProp.add(ENTRY_DETAIL_CONTROL);
        subjectEntryProp.add(ENTRY_DETAIL_CONTROL_BASIS);
        map.put(TREE_ENTRY_ENTITY, subjectEntryProp);

        // The local map is never exposed, so this view is the only reference to it. A put, remove
        // or clear through COPY_PROP_MAP throws UnsupportedOperationException.
        COPY_PROP_MAP = Collections.unmodifiableMap(map);
    }
}
