/*
 * Holds the string keys of the income and expense plan collection bill and builds field groups
 * once, when the class is initialized, for other code to look up by key. It inherits the head and
 * detail keys from InoutBaseProp and adds its own operation, head and entry keys. Each static
 * block fills a local set or map and then publishes it. The groups cover fields to disable per
 * data source, fields to clear on copy, reference (F7) fields, unique target props for field
 * mapping, and two plain membership sets, one of them used when building query filters.
 * SELECT_FIELDS joins head, detail and entryentity keys into one comma-separated select list,
 * reading reference fields as name.id.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * 收支计划汇总参数
 */
public class InOutPlanCollectProp extends InoutBaseProp {

    // 上查
    public static final String OPERATOR_UP_SEARCH = "upsearch";
    // 下查
    public static final String OPERATOR_DOWN_SEARCH = "downsearch";
    // 审批记录
    public static final String OPERATOR_APPROVAL_RECORD = "approvalrecord";
    // 智能收集
    public static final String OPERATOR_INTELLIGENT_COLLECT = "intelligentcollect";
    // 周期生成
    public static final String OPERATOR_CRON_GENERATE = "crongenerate";
    // 查看收集日志
    public static final String OPERATOR_VIEW_COLLECT_LOG = "viewcollectlog";
    // 提交审批
    public static final String OPERATOR_APPROVAL = "approval";
    // 放弃处理
    public static final String OPERATOR_ABANDON = "abandon";
    // 批量编辑
    public static final String OPERATOR_BATCH_EDIT = "batchedit";

    // 生成打开界面
    public static final String GENERATE_OPEN_VIEW = "GENERATE_OPEN_VIEW";
    // 放弃处理打开界面
    public static final String ABANDON_OPEN_VIEW = "ABANDON_OPEN_VIEW";
    // 复制
    public static final String FROM_COPY = "FROM_COPY";

    /**
     * Entry name of the collection bill; SELECT_FIELDS prefixes each entry column with it, as in
     * entryentity.entry_batchno, and the billlist keys below use the same prefix.
     */
    public static final String ENTRY_ENTITY = "entryentity";


    // 头 字段
    public static final String HEAD_ABANDON_VALUE_YES = "1";                                         // 放弃处理单据头的值
    /**
     * Control key for the submit approval item, kept apart from the operation key
     * OPERATOR_APPROVAL, whose value is approval.
     */
    public static final String BAR_APPROVAL = "bar_approval";                             //提交审批
    public static final String BATCH_OP_BATCH_SIZE = "batchop_batchsize";              //批操作批次大小
    public static final String HEAD_APPROVAL_STATUS = "approvalstatus";               // 审批状态
    public static final String HEAD_APPLY_STATUS = "applystatus";                     // 申请状态
    public static final String HEAD_DATASOURCE = "datasource";                        // 数据来源
    /**
     * Unlike the other source keys, sourceapp is not in CLEAN_FIELD_FROM_COPY, so a copied bill
     * keeps its value.
     */
    public static final String HEAD_SOURCE_APP = "sourceapp";                         // 来源应用
    public static final String HEAD_SOURCE_BILL = "sourcebill";                       // 来源单据
    /**
     * sourcebillid and sourcebillentryid together make up
     * DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS.
     */
    public static final String HEAD_SOURCE_BILL_ID = "sourcebillid";                  // 来源单据主键
    public static final String HEAD_SOURCE_BILL_NUMBER = "sourcebillnumber";          // 来源单据编号
    public static final String HEAD_SOURCE_BILL_ENTRY_ID = "sourcebillentryid";       // 来源单据分录id
    public static final String HEAD_ABANDON_STATUS = "abandonstatus";                 // 放弃处理状态
    /**
     * discard and version appear in no group except CONST_VAL_PROPS.
     */
    public static final String HEAD_DISCARD = "discard";                              // 废弃
    public static final String HEAD_VERSION = "version";                              // 版本
    /**
     * The stored key is synctime, so any filter or read that goes through this constant uses the
     * synctime field.
     */
    public static final String HEAD_COLLECT_TIME = "synctime";                            // 收集时间
    public static final String HEAD_ABANDON_REASON = "abandonreason";                 // 放弃理由
    public static final String HEAD_BATCH_NO = "batchno";                             // 批次号
    public static final String HEAD_APPROVAL_BILL_NO = "approvalbillno";              // 引入单据编号
    public static final String HEAD_APPROVAL_BILL_ID = "approvalbillid";              // 引入单据主键
    public static final String HEAD_CRON_TEMPLATE_ID = "crontemplateid";              // 周期模板id
    public static final String HEAD_REPEATCOLLECT = "repeatcollect";                  // 收集规则重复收集状态：是：true 否：false
    public static final String ENTRY_RELATE_PLAN_REPORT = "entry_relateplanreport";   // 关联预算报告
    /**
     * Read in SELECT_FIELDS as entryentity.entry_relateplanreportid, the same path
     * BILLLIST_ENTRY_RELATEPLANR_EPORTID spells out.
     */
    public static final String ENTRY_RELATE_PLAN_REPORT_ID = "entry_relateplanreportid";   // 关联预算报告id
    public static final String ENTRY_RELATE_PLAN_REPORT_NO = "entry_relatereportno";          // 关联报告单编号
    public static final String ENTRY_RELATE_PLAN_REPORT_PERIOD = "entry_relatereportperiod";  // 关联报告单期间
    public static final String ENTRY_BODY_SYS = "entry_bodysys";                        // 体系
    public static final String ENTRY_REPORT_TYPE = "entry_reporttype";                  // 报告类型
    public static final String ENTRY_REPORT_ORG = "entry_reportorg";                    //填报组织
    public static final String ENTRY_REPORT_PERIOD = "entry_reportperiod";              // 期间
    public static final String ENTRY_REFER_PLAN_DATE = "entry_referplandate";           // 参考计划时间
    public static final String ENTRY_REFER_PLAN_AMOUNT = "entry_referplanamount";       // 参考计划金额

    public static final String BILL_LIST = "billlistap";                                // 单据列表

    /**
     * Equals ENTRY_ENTITY joined to ENTRY_RELATE_PLAN_REPORT_ID with a dot, written as a single
     * literal for use against the bill list.
     */
    public static final String BILLLIST_ENTRY_RELATEPLANR_EPORTID = "entryentity.entry_relateplanreportid";     // 列表：关联预算报告id
    public static final String BILLLIST_ENTRY_RELPERIOD = "entryentity.list_relperiod";

    /**
     * 数据来源编码 -> 业务字段不为空时需要禁用的字段
     */
    public static Map<String, Set<String>> DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP;

    static {
        // Keyed by data source code. Each computeIfAbsent returns the set for its code and creates
        // it on first use, so the adds that follow land in that set. Intelligent collection gets
        // ten fields, cron plan four and manual new two, and each smaller set is a subset of the
        // one before it.
        Map<String, Set<String>> tmpMap = new HashMap<>(8);
        Set<String> set = tmpMap.computeIfAbsent(InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode(), key -> new HashSet<>(16));
        set.add(HEAD_BUSINESS_TYPE);
        set.add(HEAD_APPLY_ORG);
        set.add(DETAIL_INFO_INOUT_DIRECTION);
        set.add(DETAIL_INFO_OP_USER_TYPE);
        set.add(DETAIL_INFO_OP_USER_NAME);
        set.add(DETAIL_INFO_CURRENCY);
        set.add(DETAIL_INFO_EXPECT_DATE);
        set.add(DETAIL_INFO_EXPECT_CASH_AMOUNT);
        set.add(DETAIL_INFO_CORE_BILL_SUM_AMOUNT);
        set.add(DETAIL_INFO_CORE_BILL_REMAIN_CASH_AMT);
        set = tmpMap.computeIfAbsent(InoutCollectDataSourceEnum.CRON_PLAN.getCode(), key -> new HashSet<>(8));
        set.add(HEAD_BUSINESS_TYPE);
        set.add(HEAD_APPLY_ORG);
        set.add(DETAIL_INFO_EXPECT_DATE);
        set.add(DETAIL_INFO_EXPECT_CASH_AMOUNT);
        set = tmpMap.computeIfAbsent(InoutCollectDataSourceEnum.HAND_NEW.getCode(), key -> new HashSet<>(8));
        set.add(HEAD_BUSINESS_TYPE);
        set.add(HEAD_APPLY_ORG);

        // Only the outer map is wrapped read-only; the sets inside are the HashSets filled above,
        // and get returns null for a code that has no entry.
        DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP = Collections.unmodifiableMap(tmpMap);
    }

    /**
     * 复制单据需要清理的字段
     */
    public static Set<String> CLEAN_FIELD_FROM_COPY;
    static {
        // Fourteen keys: create date, approval and apply status, data source, the four source bill
        // keys, abandon status and reason, batch number, the two approval bill keys and the cron
        // template id.
        Set<String> set = new HashSet<>(8);
        set.add(HEAD_CREATE_DATE);
        set.add(HEAD_APPROVAL_STATUS);
        set.add(HEAD_APPLY_STATUS);
        set.add(HEAD_DATASOURCE);
        set.add(HEAD_SOURCE_BILL);
        set.add(HEAD_SOURCE_BILL_ID);
        set.add(HEAD_SOURCE_BILL_ENTRY_ID);
        set.add(HEAD_SOURCE_BILL_NUMBER);
        set.add(HEAD_ABANDON_STATUS);
        set.add(HEAD_ABANDON_REASON);
        set.add(HEAD_BATCH_NO);
        set.add(HEAD_APPROVAL_BILL_NO);
        set.add(HEAD_APPROVAL_BILL_ID);
        set.add(HEAD_CRON_TEMPLATE_ID);

        CLEAN_FIELD_FROM_COPY = Collections.unmodifiableSet(set);
    }

    /**
     * F7 类型的字段
     */
    public static Set<String> F7_FIELDS;
    static {
        // Each of these names is also selected in SELECT_FIELDS as name.id, for example
        // applyorg.id and currency.id.
        Set<String> set = new HashSet<>(8);
        set.add(HEAD_APPLY_ORG);
        set.add(DETAIL_INFO_FUND_ORG);
        set.add(DETAIL_INFO_FUND_PURPOSE);
        set.add(DETAIL_INFO_FEE_PROJECT);
        set.add(DETAIL_INFO_SETTLE_TYPE);

        set.add(DETAIL_INFO_OP_USER_NAME);
        set.add(DETAIL_INFO_SETTLE_TYPE);
        set.add(DETAIL_INFO_CURRENCY);
        set.add(DETAIL_INFO_PROJECT);

        F7_FIELDS = Collections.unmodifiableSet(set);
    }

    // 收集预算指标单 字段映射 匹配规则顺序时，用于判断是否是唯一的目标属性
    public static final Set<String> DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS;
    static {
        // An initial capacity of 2 with a load factor of 1.0 gives a resize threshold of 2, so
        // both keys fit without rehashing.
        Set<String> set = new HashSet<>(2, 1.0F);

        set.add(HEAD_SOURCE_BILL_ID);
        set.add(HEAD_SOURCE_BILL_ENTRY_ID);

        DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS = Collections.unmodifiableSet(set);
    }

    // 查询操作的字段
    public static final String SELECT_FIELDS =
            String.join(",", "id", "billno",
                    HEAD_BUSINESS_TYPE, String.join(".", HEAD_APPLY_ORG, "id"), String.join(".", HEAD_APPLY_USER, "id"), HEAD_CREATE_DATE,
                    "billstatus", HEAD_APPROVAL_STATUS, HEAD_APPLY_STATUS,
                    HEAD_REMARK, String.join(".", "creator", "id"), "createtime",

                    HEAD_DATASOURCE, String.join(".", HEAD_SOURCE_BILL, "id"), HEAD_SOURCE_BILL_NUMBER, HEAD_SOURCE_BILL_ID,
                    HEAD_SOURCE_BILL_ENTRY_ID, HEAD_ABANDON_STATUS, HEAD_ABANDON_REASON, HEAD_BATCH_NO,

                    String.join(".", DETAIL_INFO_FUND_ORG, "id"), DETAIL_INFO_INOUT_DIRECTION,
                    String.join(".", DETAIL_INFO_FUND_PURPOSE, "id"), String.join(".", DETAIL_INFO_FEE_PROJECT, "id"),
                    String.join(".", DETAIL_INFO_SETTLE_TYPE, "id"), DETAIL_INFO_OP_USER_TYPE,
                    String.join(".", DETAIL_INFO_OP_USER_NAME, "id"),
                    String.join(".", DETAIL_INFO_CURRENCY, "id"), DETAIL_INFO_EXPECT_DATE,
                    DETAIL_INFO_CURRENT_PLAN_DATE, DETAIL_INFO_EXPECT_CASH_AMOUNT, DETAIL_INFO_CURRENT_PLAN_AMOUNT,
                    DETAIL_INFO_CORE_BILL_SUM_AMOUNT, DETAIL_INFO_CORE_BILL_REMAIN_CASH_AMT, DETAIL_INFO_CONTRACT_NO, DETAIL_INFO_CONTRACT_NAME,
                    String.join(".", DETAIL_INFO_PROJECT, "id"),

                    String.join(".", ENTRY_ENTITY, ENTRY_BATCH_NO),
                    String.join(".", ENTRY_ENTITY, ENTRY_RELATE_PLAN_REPORT),
                    String.join(".", ENTRY_ENTITY, ENTRY_BODY_SYS),
                    String.join(".", ENTRY_ENTITY, ENTRY_RELATE_PLAN_REPORT_ID),
                    String.join(".", ENTRY_ENTITY, ENTRY_REPORT_TYPE),
                    String.join(".", ENTRY_ENTITY, ENTRY_REPORT_ORG),
                    String.join(".", ENTRY_ENTITY, ENTRY_REPORT_PERIOD),
                    String.join(".", ENTRY_ENTITY, ENTRY_REFER_PLAN_DATE),
                    String.join(".", ENTRY_ENTITY, ENTRY_REFER_PLAN_AMOUNT)
            );

    /**
     * 查询过滤时，放入过滤条件的字段属性，用以判断常量值的数据是否也放入过滤条件
     */
    public static final Set<String> CONST_VAL_PROPS = new HashSet<String>(){{
        // Filled by an anonymous HashSet subclass whose instance initializer runs these adds when
        // the field is initialized; the set ends up holding eleven keys.
        add(HEAD_CREATE_DATE);

        add(HEAD_ABANDON_STATUS);

        add(HEAD_APPROVAL_STATUS);
        add(HEAD_APPLY_STATUS);

        add(HEAD_APPLY_USER);
        // billno and name are given as literals rather than as constants.
        add("billno");
        add("name");

        add(HEAD_COLLECT_TIME);
        add(HEAD_VERSION);

        add(HEAD_REPEATCOLLECT);
        add(HEAD_DISCARD);
    }};

    /**
     * Holds four keys: business type, current plan date, current plan amount and bill status. None
     * of them is in CONST_VAL_PROPS, so a key belongs to at most one of the two sets.
     */
    public static final Set<String> LINK_VAL_PROP = new HashSet<String>(){{
        add(HEAD_BUSINESS_TYPE);

        add(DETAIL_INFO_CURRENT_PLAN_DATE);
        add(DETAIL_INFO_CURRENT_PLAN_AMOUNT);

        add("billstatus");
    }};
}
