/*
 * Holds the string keys used by the smart collection plan form. These cover header fields, the
 * field-mapping, sync-strategy and participating-organization entries with their columns,
 * operation keys, page-state and callback keys, and one cache-key template. The class has no
 * methods or state, and every member is a compile-time String constant. Java therefore inlines
 * these values into the classes that read them, so those classes must be recompiled when a value
 * changes. Header keys are lower case, while the page-state and callback keys further down are
 * upper case.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * Extends TmcBaseDataProp, so keys declared there can also be reached through this class.
 */
public class SmartCollectPlanProp extends TmcBaseDataProp {
    //目标单据
    public static final String TARGETBILL = "targetbill";
    //来源单据
    public static final String SOURCEBILL = "sourcebill";
    public static final String LINKENTITY = "linkentity";

    public static final String APPLYCONDITION = "applycondition";
    public static final String SAVEAPPLYCONDITION = "saveapplycondition";
    /**
     * Uses the _tag suffix the way this class does elsewhere, giving a second key beside the same
     * base name, as with getvaluesave and getvaluesave_tag.
     */
    public static final String SAVEAPPLYCONDITION_TAG = "saveapplycondition_tag";
    // 备注
    public static final String REMARK = "remark";

    // 调试
    public static final String DEBUGFIELD = "debugfield";
    public static final String DEBUGCONDDIS = "debugcondis";
    public static final String BATCHSIZE = "batchsize";

    //--------------------单据标识--------------------

    //字段映射
    public static final String ENTRY_FIELDMAPPING = "entry_fieldmapping";
    //目标单据字段描述
    public static final String ENTRY_FIELDMAPPING_TARGETFIELDDESC = "targetfielddesc";
    //目标单据字段标识
    public static final String ENTRY_FIELDMAPPING_TARGETFIELDPROP = "targetfieldprop";
    //取值方式
    public static final String ENTRY_FIELDMAPPING_VALTYPE = "valtype";
    //取值描述
    public static final String ENTRY_FIELDMAPPING_GETVALUEDESC = "getvaluedesc";
    //单据同步
    public static final String ENTRY_SYNC = "sync";
    public static final String ENTRY_SYNCPROP = "syncprop";
    //变更策略
    public static final String ENTRY_SYNCSTRATEGY = "entry_syncstrategy";
    //变更策略标识
    public static final String ENTRY_STRATEGY = "entry_strategy";
    //变更操作名称
    public static final String ENTRY_SYNCOPNAME = "entry_syncopname";
    //立即执行
    public static final String ENTRY_SYNCIMM = "entry_syncimm";
    //标识
    public static final String ENTRY_SYNCOPKEY = "entry_syncopkey";

    //取值公式
    public static final String ENTRY_FIELDMAPPING_GETVALUESAVE = "getvaluesave";
    public static final String ENTRY_FIELDMAPPING_GETVALUESAVE_TAG = "getvaluesave_tag";
    //来源单据字段描述
    public static final String ENTRY_FIELDMAPPING_SOURCEFIELDDESC = "sourcefielddesc";
    //来源单据字段标识
    public static final String ENTRY_FIELDMAPPING_SOURCEFIELDSAVE = "sourcefieldsave";
    //去重
    public static final String ENTRY_FIELDMAPPING_JUDGEUNIQUE = "judgeunique";
    //必填
    public static final String ENTRY_FIELDMAPPING_MUSTINPUT = "mustinput";
    //结束处理
    public static final String ENTRY_FIELDMAPPING_ISINTERCEPT = "isintercept";


    // 选择参与组织
    public static final String ENTRY_APPLYORG = "entry_applyorg";
    public static final String ENTRY_APPLYORG_ORGNO = "orgno";
    public static final String ENTRY_APPLYORG_ORG = "org";

    public static final String OP_ADDENTRY = "addentry";
    public static final String OP_DELENTRY = "delentry";
    public static final String OP_ENTRYUP = "entryup";
    public static final String OP_ENTRYDOWN = "entrydown";
    public static final String OP_ADDROW = "addrow";
    public static final String OP_DELROW = "delrow";
    public static final String OP_GENBILL = "genbill";
    public static final String OP_COLLECTLOG = "collectlog";

    public static final String OP_SAVE = "save";

    /**
     * 界面属性
     */
    public static final String FORM_TITLE = "FORM_TITLE";
    public static final String SHOW_ADVANCE_PANEL = "SHOW_ADVANCE_PANEL";
    public static final String SHOW_BASE_PANEL = "SHOW_BASE_PANEL";
    public static final String SHOW_OP_BTN = "SHOW_OP_BTN";
    /**
     * The constant name says selected, but the stored key is SELECTABLE_ENTRY_ENTITY, so any code
     * that writes or reads this key by literal must use that exact string.
     */
    public static final String SELECTED_ENTRY_ENTITIES = "SELECTABLE_ENTRY_ENTITY";
    public static final String CALLBACK_BYCONDITION = "CALLBACK_BYCONDITION";
    public static final String CALLBACK_SOURCEFIELDSELECT = "CALLBACK_SOURCEFIELDSELECT";
    public static final String CALLBACK_FORMULA = "CALLBACK_FORMULA";
    public static final String CALLBACK_OP = "CALLBACK_OP";

    /**
     * Format template with three %s slots joined by colons:
     * String.format(CACHE_SOURCE_BILL_SELECTABLE_FIELDS, "a", "b", "c") yields a:b:c, and passing
     * fewer than three arguments throws MissingFormatArgumentException.
     */
    public static final String CACHE_SOURCE_BILL_SELECTABLE_FIELDS = "%s:%s:%s";
}
