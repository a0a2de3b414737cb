/*
 * Defines the keys of the periodic internal collection template form. A static block also builds
 * three read-only tables once: a map of property names, most paired with an empty string; a set of
 * F7 field names; and a set of property names to skip. The skip set starts from a fixed list.
 * Reflection then adds every non-null field value declared on InoutBaseProp and on this class, so
 * a new constant added here also puts its text into IGNORE_PROP_NAME.
 */
package kd.tmc.fpm.common.property;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 周期性内部收款模板
 */
public class CronPlanTemplateProp extends InoutBaseProp {

    /**
     * 按钮属性
     */
    public static final String OPERATOR_BATCH_EDIT = "batchedit";
    public static final String OPERATOR_GENERATE_COLL_BILL = "generatecollbill";
    public static final String OPERATOR_VIEW_GENERATED_RECORD = "viewgeneratedrecord";

    /**
     * 工具类关键字常量
     */
    public static final String FIELD_SEPARATOR = ",";
    /**
     * Like every constant in this class, these separator texts, a dot and an underscore, also end
     * up in IGNORE_PROP_NAME through the reflective pass.
     */
    public static final String DATABASE_FIELD_SEPARATOR = ".";
    public static final String SPLIT_FIELD_SEPARATOR = "_";

    /**
     * 周期性内部收款模版生成内部收款面板
     */
    public static final String GENERATE_OPEN_VIEW = "GENERATE_OPEN_VIEW";
    public static final String GENERATE_OPERATOR_VARIABLE_DAYS = "GENERATE_OPERATOR_VARIABLE_DAYS";
    public static final String GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID = "GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID";
    public static final String GENERATE_COLLECT_PLAN_PARAM_APPLY_ORG = "APPLY_ORG";
    public static final String GENERATE_PAGE_APPLY_ORG_RANGE = "applyorgrange";
    public static final String GENERATE_PAGE_FUTURE_DAYS = "futuredays";

    /**
     * 基本信息
     */
    public static final String HEAD_ENABLE = "enable";
    public static final String CRON_ID = "cronid";
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String HEAD_INOUT_CYCLE = "inoutcycle"; // 内部收款时间
    public static final String HEAD_REPEAT_CYCLE = "repeatcycle"; // 重复周期
    public static final String HEAD_FIRST_EXPECT_DATE = "firstexpectdate"; // 最早预估入账日期
    public static final String HEAD_EXPIRE_DATE = "expiredate"; // 截止日期
    public static final String HEAD_FUTURE_THREE_EXPECT_DATE = "futurethreeexpectdate"; // 未来3次预估入账日期
    public static final String HEAD_OTHER_INFO = "otherinfo"; // 其他信息
    public static final String HEAD_RECENT_RECORD_EXPECT_DATE = "recentrecordexpectdate"; // 最近记录预估入账日期
    public static final String ENTRY_RELATE_BILL_ID = "entry_relatebillid"; // 关联内部收款单id
    public static final String ENTRY_RELATE_BILL_NO = "entry_relatebillno"; // 关联内部收款单编号
    public static final String ENTRY_CREATE_TIME = "entry_createtime"; // 生成时间
    
    /**
     * 要复制的基本属性
     */
    public static final Map<String,String> GENERATE_FILED_MAP;
    /**
     * Each element of this set is also a key of GENERATE_FILED_MAP.
     */
    public static final Set<String> F7_FIELDS;
    public static final Set<String> IGNORE_PROP_NAME;

    static {
        Map<String,String> fieldMap = new HashMap<>(32);
        fieldMap.put("businesstype","");
        fieldMap.put("applyorg","");
        fieldMap.put("applyuser","");
        fieldMap.put("createdate","");
        fieldMap.put("id","crontemplateid");
        fieldMap.put("fundorg","");
        fieldMap.put("inoutdirection","");
        fieldMap.put("fundpurpose","");
        fieldMap.put("feeproject","");
        fieldMap.put("settletype","");
        fieldMap.put("opusertype","");
        fieldMap.put("opusername","");
        fieldMap.put("currency","");
        fieldMap.put("currentplandate","currentplandate");
        fieldMap.put("expectcashamount","");
        fieldMap.put("currentplanamount","");
        fieldMap.put("corebillsumamount","");
        fieldMap.put("corebillremaincashamt","");
        fieldMap.put("contractno","");
        fieldMap.put("contractname","");
        fieldMap.put("project","");
        // Callers only get read-only views. A put or add on these static fields throws
        // UnsupportedOperationException.
        GENERATE_FILED_MAP = Collections.unmodifiableMap(fieldMap);


        Set<String> f7Fields = new HashSet<>(8);
        f7Fields.add("applyorg");
        f7Fields.add("fundorg");
        f7Fields.add("fundpurpose");
        f7Fields.add("feeproject");
        f7Fields.add("settletype");
        f7Fields.add("opusername");
        f7Fields.add("settletype");
        f7Fields.add("currency");
        f7Fields.add("project");
        F7_FIELDS = Collections.unmodifiableSet(f7Fields);

        // 生成内部收款单需要过滤的字段
        Set<String> ignoreProp = new HashSet<>(32);
        ignoreProp.add("id");
        ignoreProp.add("org");
        ignoreProp.add("company");
        ignoreProp.add("bizdate");
        ignoreProp.add("billno");
        ignoreProp.add("name");
        ignoreProp.add("billstatus");
        ignoreProp.add("createtime");
        ignoreProp.add("creator");
        ignoreProp.add("modifytime");
        ignoreProp.add("modifier");
        ignoreProp.add("auditdate");
        ignoreProp.add("auditor");
        ignoreProp.add("basecurrency");
        ignoreProp.add("standardcurrency");
        ignoreProp.add("currency");
        ignoreProp.add("exchangerate");
        ignoreProp.add("exratetable");
        ignoreProp.add("amount");
        ignoreProp.add("locamt");
        ignoreProp.add("description");
        ignoreProp.add("loanorg");
        // The order matters: the fixed names go in first, then the InoutBaseProp values, then this
        // class's own. At this point IGNORE_PROP_NAME is not yet assigned, so the isNull check
        // skips its null value instead of adding it.
        fillIgnoreFields(ignoreProp,InoutBaseProp.class.getDeclaredFields());
        fillIgnoreFields(ignoreProp,CronPlanTemplateProp.class.getDeclaredFields());
        IGNORE_PROP_NAME = Collections.unmodifiableSet(ignoreProp);
    }

    /**
     * Reads each field with a null receiver, which returns a static field's value, and adds the
     * value's toString() text. Null values are skipped. If a read fails, for example on a
     * non-static or inaccessible field, the empty catch swallows the exception and the loop stops
     * there. Names added before the failure stay in the set.
     */
    private static void fillIgnoreFields(Set<String> ignoreProp,Field[] declaredFields) {
        try {
            for (Field field : declaredFields) {
                Object o = field.get(null);
                if(Objects.isNull(o)){
                    continue;
                }
                ignoreProp.add(o.toString());
            }
        } catch (Exception e) {

        }
    }

}
