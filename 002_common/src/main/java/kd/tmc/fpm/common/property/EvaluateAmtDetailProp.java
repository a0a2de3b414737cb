/*
 * Collects the string keys that the evaluate-amount detail page uses for its operations, header
 * fields, main entry grid and detail entry grid, and builds three lookup maps from them once in
 * the static initializer. Two maps turn a dimension type code into the field key of the matching
 * grid column: codes come from DimsionEnums numbers, from the custom dimension number plus "_"
 * plus an index 1 to 3, and, on the detail side only, from DetailDimTypeEnum values. The third map
 * pairs each optional main-grid dimension field with its detail-grid counterpart. All three are
 * wrapped with Collections.unmodifiableMap, so a put through them throws
 * UnsupportedOperationException.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * @description 评估金额明细页面常量
 */
public class EvaluateAmtDetailProp {

    // 操作
    public static final String OPERATION_SAVE = "save";
    public static final String OPERATION_REFRESH = "refresh";

    /**
     * 表头实体字段
     */
    // 上传记录id（卖出方）
    public static final String HEAD_SUM_RECORD_ID = "sumreportid";
    // 上传记录id（买入方）
    public static final String HEAD_SUM_APPROVAL_ID = "sumapprovalid";
    // 上传数据id（卖出方，支持多选）
    public static final String HEAD_SUM_REPORT_DATA_IDS = "sumreportdataids";
    public static final String HEAD_SYSTEM_ID = "systemid";
    public static final String HEAD_CURRENCY = "currency";
    // 折算表
    public static final String HEAD_RATE_TABLE = "ratetable";
    public static final String HEAD_RATE_DATE = "ratedate";
    public static final String HEAD_AMT_UNIT = "amtunit";
    // 评估折算金额
    public static final String HEAD_EVAL_AMT = "evalamt";


    /**
     * 过账明细、上传数据主界面
     */
    public static final String ENTRY_NAME_MAIN_ENTRY_ENTITY = "main_entryentity";
    // 上传数据id
    public static final String MAIN_REPORT_DATA_ID = "main_reportdataid";
    // 计划上传报表单号
    public static final String MAIN_PLAN_REPORT_NUMBER = "main_planreportnumber";
    // 计划上传报表
    public static final String MAIN_PLAN_REPORT_ID = "main_planreportid";
    // 分录curtable编码（上传数据分录对应的childtemplateid）
    public static final String MAIN_CHILD_TEMPLATE_ID = "childtemplateid";
    // 维度界面字段
    public static final String MAIN_REPORT_ORG = "main_reportorg";
    /**
     * Main-grid dimension columns; each of these except MAIN_PERIOD is a value in
     * MAIN_ENTRY_DIM_TYPE_FIELD_MAP, so a field key read from that map names one of these columns
     * or the report org column.
     */
    public static final String MAIN_SUBJECT = "main_subject";
    public static final String MAIN_CURRENCY = "main_currency";
    public static final String MAIN_PERIOD = "main_period";
    public static final String MAIN_COMPANY = "main_company";
    public static final String MAIN_SETTLE_TYPE = "main_settletype";
    public static final String MAIN_EXT_MEM1_ID = "main_extmem1id";
    public static final String MAIN_EXT_MEM2_ID = "main_extmem2id";
    public static final String MAIN_EXT_MEM3_ID = "main_extmem3id";

    /**
     * The main-grid amount columns are not in any of the lookup maps below, so code can reach them
     * only through these constants.
     */
    public static final String MAIN_REPORT_AMT = "main_reportamt";
    // 本期评估金额
    public static final String MAIN_EVAL_AMT = "main_evalamt";
    // 本期初始评估金额
    public static final String MAIN_ORIGINAL_APPROVAL_AMT = "main_originalapprovalamt";

    /**
     * 明细
     */
    public static final String ENTRY_NAME_DETAIL_ENTRY_ENTITY = "detail_entryentity";
    // 明细id
    public static final String DETAIL_DATA_ID = "detail_dataid";
    // 维度界面字段
    public static final String DETAIL_REPORT_ORG = "detail_reportorg";
    /**
     * Detail-grid dimension columns; all of them except DETAIL_AMT_UNIT are values in
     * DETAIL_ENTRY_DIM_TYPE_FIELD_MAP, and DETAIL_AMT_UNIT appears in no map.
     */
    public static final String DETAIL_SUBJECT = "detail_subject";
    public static final String DETAIL_CURRENCY = "detail_currency";
    public static final String DETAIL_AMT_UNIT = "detail_amtunit";
    public static final String DETAIL_PERIOD = "detail_period";
    public static final String DETAIL_COMPANY = "detail_company";
    public static final String DETAIL_SETTLE_TYPE = "detail_settletype";
    public static final String DETAIL_EXT_MEM1_ID = "detail_extmem1id";
    public static final String DETAIL_EXT_MEM2_ID = "detail_extmem2id";
    public static final String DETAIL_EXT_MEM3_ID = "detail_extmem3id";

    // 对手类型
    public static final String DETAIL_OP_USERTYPE = "detail_opusertype";
    // 对手
    public static final String DETAIL_OP_USERNAME = "detail_opusername";
    // 银行类别
    public static final String DETAIL_BANK_CATE = "detail_bankcate";
    // 业务伙伴
    public static final String DETAIL_BUSINESS_PARTNER = "detail_businesspartner";
    // 合同号
    public static final String DETAIL_CONTRACT_NO = "detail_contractno";
    // 合同合同名称
    public static final String DETAIL_CONTRACT_NAME = "detail_contractname";
    // 计划日期
    public static final String DETAIL_PLAN_DATE = "detail_plandate";
    // 收款方银行账号
    public static final String DETAIL_BANK_ACCOUNT = "detail_bankaccount";
    // 附加维度1~8
    public static final String DETAIL_DETAIL_EXT1 = "detail_detailext1";
    public static final String DETAIL_DETAIL_EXT2 = "detail_detailext2";
    public static final String DETAIL_DETAIL_EXT3 = "detail_detailext3";
    public static final String DETAIL_DETAIL_EXT4 = "detail_detailext4";
    public static final String DETAIL_DETAIL_EXT5 = "detail_detailext5";
    public static final String DETAIL_DETAIL_EXT6 = "detail_detailext6";
    public static final String DETAIL_DETAIL_EXT7 = "detail_detailext7";
    public static final String DETAIL_DETAIL_EXT8 = "detail_detailext8";
    /**
     * Shared prefix of the eight extra-dimension keys above: appending an index rebuilds a key,
     * e.g. DETAIL_DETAIL_EXT_PREFIX + 3 gives "detail_detailext3", equal to DETAIL_DETAIL_EXT3; an
     * index outside 1 to 8 yields a key that no constant here defines.
     */
    public static final String DETAIL_DETAIL_EXT_PREFIX = "detail_detailext";

    // 明细金额
    public static final String DETAIL_REPORT_AMT = "detail_reportamt";
    // 本期评估金额
    public static final String DETAIL_EVAL_AMT = "detail_evalamt";
    // 初始评估金额
    public static final String DETAIL_ORIGINAL_EVAL_AMT = "detail_originalevalamt";
    // 本期评估金额调整理由
    public static final String DETAIL_EVAL_ADJUST_REASON = "detail_evaladjustreason";
    // 计划上传报表单号
    public static final String DETAIL_PLAN_REPORT_NUMBER = "detail_planreportnumber";
    // 计划上传报表
    public static final String DETAIL_PLAN_REPORT_ID = "detail_planreportid";
    // 填报人员
    public static final String DETAIL_FILL_USER = "detail_filluser";


    // 主界面和明细界面可用维度key value
    public static final Map<String, String> MAIN_ENTRY_DIM_TYPE_FIELD_MAP;
    /**
     * Keyed both by DimsionEnums numbers and by DetailDimTypeEnum values, so it resolves the
     * counterparty, contract, date, account and extra dimensions that the main-grid map has no
     * entries for.
     */
    public static final Map<String, String> DETAIL_ENTRY_DIM_TYPE_FIELD_MAP;
    // 主界面和明细界面可修改的optionalDim的key value
    public static final Map<String, String> MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP;

    static {
        // Initial capacity 8 with load factor 1 gives a resize threshold of 8, and at most eight
        // entries go in below, so this table never resizes.
        Map<String, String> dimTypeFieldMap = new HashMap<>(8, 1f);
        // Period is left out of the main-grid map, so a lookup with the period code returns null
        // here; only the detail map below maps it to a column.
        dimTypeFieldMap.put(DimsionEnums.ORG.getNumber(), MAIN_REPORT_ORG);
        dimTypeFieldMap.put(DimsionEnums.SUBJECT.getNumber(), MAIN_SUBJECT);
        dimTypeFieldMap.put(DimsionEnums.CURRENCY.getNumber(), MAIN_CURRENCY);
        dimTypeFieldMap.put(DimsionEnums.COMPANY.getNumber(), MAIN_COMPANY);
        dimTypeFieldMap.put(DimsionEnums.SETLTMENT.getNumber(), MAIN_SETTLE_TYPE);
        // Custom dimensions share one enum number, so the key gets "_" and the index 1, 2 or 3 to
        // pick the first, second or third extension column; a caller must build its lookup key in
        // exactly this form.
        dimTypeFieldMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 1, MAIN_EXT_MEM1_ID);
        dimTypeFieldMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 2, MAIN_EXT_MEM2_ID);
        dimTypeFieldMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 3, MAIN_EXT_MEM3_ID);
        MAIN_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(dimTypeFieldMap);

        // This map uses the default load factor, so 8 is only a starting size: up to 25 entries go
        // in below (9 dimension codes, 8 detail types, 8 extras), and the table grows as they are
        // added.
        Map<String, String> detailDimTypeEntryMap = new HashMap<>(8);
        detailDimTypeEntryMap.put(DimsionEnums.ORG.getNumber(), DETAIL_REPORT_ORG);
        detailDimTypeEntryMap.put(DimsionEnums.SUBJECT.getNumber(), DETAIL_SUBJECT);
        detailDimTypeEntryMap.put(DimsionEnums.CURRENCY.getNumber(), DETAIL_CURRENCY);
        detailDimTypeEntryMap.put(DimsionEnums.PERIOD.getNumber(), DETAIL_PERIOD);
        detailDimTypeEntryMap.put(DimsionEnums.COMPANY.getNumber(), DETAIL_COMPANY);
        detailDimTypeEntryMap.put(DimsionEnums.SETLTMENT.getNumber(), DETAIL_SETTLE_TYPE);
        detailDimTypeEntryMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 1, DETAIL_EXT_MEM1_ID);
        detailDimTypeEntryMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 2, DETAIL_EXT_MEM2_ID);
        detailDimTypeEntryMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 3, DETAIL_EXT_MEM3_ID);
        // 对手类型、对手、银行类别、业务伙伴、合同号、合同合同名称、计划日期、收款方银行账号、
        detailDimTypeEntryMap.put(DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue(), DETAIL_OP_USERTYPE);
        // DetailDimTypeEnum values share one key space with the DimsionEnums numbers above; should
        // any value equal one of them, the later put replaces the earlier field key.
        detailDimTypeEntryMap.put(DetailDimTypeEnum.COUNTERPARTY_NAME.getValue(), DETAIL_OP_USERNAME);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.BANK_CATE.getValue(), DETAIL_BANK_CATE);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.BUSINESS_PARTNER.getValue(), DETAIL_BUSINESS_PARTNER);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.CONTRACT_NO.getValue(), DETAIL_CONTRACT_NO);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.CONTRACT_NAME.getValue(), DETAIL_CONTRACT_NAME);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.PLAN_DATE.getValue(), DETAIL_PLAN_DATE);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.BANK_ACCOUNT.getValue(), DETAIL_BANK_ACCOUNT);

        // EXTRA_1 to EXTRA_8 map in order to DETAIL_DETAIL_EXT1 to DETAIL_DETAIL_EXT8, so EXTRA_n
        // pairs with DETAIL_DETAIL_EXT_PREFIX + n.
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_1.getValue(), DETAIL_DETAIL_EXT1);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_2.getValue(), DETAIL_DETAIL_EXT2);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_3.getValue(), DETAIL_DETAIL_EXT3);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_4.getValue(), DETAIL_DETAIL_EXT4);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_5.getValue(), DETAIL_DETAIL_EXT5);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_6.getValue(), DETAIL_DETAIL_EXT6);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_7.getValue(), DETAIL_DETAIL_EXT7);
        detailDimTypeEntryMap.put(DetailDimTypeEnum.EXTRA_8.getValue(), DETAIL_DETAIL_EXT8);
        DETAIL_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(detailDimTypeEntryMap);


        // Seven main-to-detail pairs go in, under the threshold of 8 set by capacity 8 and load
        // factor 1, so no resize occurs.
        Map<String, String> mainDetailEntryDimFieldMap = new HashMap<>(8, 1f);
        // Subject and period have no pair here; only organization, currency, settlement type,
        // company and the three extension columns have a detail counterpart in this map.
        mainDetailEntryDimFieldMap.put(MAIN_REPORT_ORG, DETAIL_REPORT_ORG);
        mainDetailEntryDimFieldMap.put(MAIN_CURRENCY, DETAIL_CURRENCY);
        mainDetailEntryDimFieldMap.put(MAIN_SETTLE_TYPE, DETAIL_SETTLE_TYPE);
        mainDetailEntryDimFieldMap.put(MAIN_COMPANY, DETAIL_COMPANY);
        mainDetailEntryDimFieldMap.put(MAIN_EXT_MEM1_ID, DETAIL_EXT_MEM1_ID);
        mainDetailEntryDimFieldMap.put(MAIN_EXT_MEM2_ID, DETAIL_EXT_MEM2_ID);
        mainDetailEntryDimFieldMap.put(MAIN_EXT_MEM3_ID, DETAIL_EXT_MEM3_ID);
        MAIN_DETAIL_ENTRY_OPTIONAL_DIM_FIELD_MAP = Collections.unmodifiableMap(mainDetailEntryDimFieldMap);
    }


}
