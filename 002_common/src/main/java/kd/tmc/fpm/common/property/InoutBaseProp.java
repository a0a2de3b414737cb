/*
 * Declares the keys shared by the income and expense bills: operation keys, header keys and the
 * detail fields of a plan line. InOutPlanCollectProp extends this class and uses these keys in its
 * field sets and select list. Further keys come from TmcBillDataProp.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 收支类通用参数
 */
public class InoutBaseProp extends TmcBillDataProp {

    /**
     * Operation keys; InOutPlanCollectProp declares its own operations alongside these.
     */
    public static final String OPERATOR_DELETE = "delete";
    public static final String OPERATOR_SAVE = "save";
    public static final String OPERATOR_DISABLE = "disable";
    public static final String OPERATOR_ENABLE = "enable";
    public static final String OPERATOR_COPY = "copy";
    public static final String OPERATOR_MODIFY = "modify";
    public static final String OPERATOR_SUBMIT = "submit";
    public static final String OPERATOR_AUDIT = "audit";
    public static final String OPERATOR_UN_AUDIT = "unaudit";
    public static final String OPERATOR_REFRESH = "refresh";

    public static final String BTN_BARITEMAP = "baritemap";

    public static final String HEAD_BUSINESS_TYPE = "businesstype";
    public static final String HEAD_APPLY_ORG = "applyorg";
    public static final String HEAD_APPLY_USER = "applyuser";
    public static final String HEAD_CREATE_DATE = "createdate";
    public static final String HEAD_REMARK = "remark";

    /**
     * Detail keys; the reference fields among them are selected as name.id in
     * InOutPlanCollectProp.SELECT_FIELDS.
     */
    public static final String DETAIL_INFO_FUND_ORG = "fundorg";
    public static final String DETAIL_INFO_INOUT_DIRECTION = "inoutdirection";
    public static final String DETAIL_INFO_FUND_PURPOSE = "fundpurpose";
    public static final String DETAIL_INFO_FEE_PROJECT = "feeproject";
    public static final String DETAIL_INFO_SETTLE_TYPE = "settletype";
    public static final String DETAIL_INFO_OP_USER_TYPE = "opusertype";
    public static final String DETAIL_INFO_OP_USER_NAME = "opusername";
    public static final String DETAIL_INFO_CURRENCY = "currency";
    public static final String DETAIL_INFO_EXPECT_DATE = "expectdate";
    /**
     * expectenddate is the one detail key that InOutPlanCollectProp.SELECT_FIELDS does not
     * include.
     */
    public static final String DETAIL_INFO_EXPECT_END_DATE = "expectenddate";
    public static final String DETAIL_INFO_CURRENT_PLAN_DATE = "currentplandate";
    public static final String DETAIL_INFO_EXPECT_CASH_AMOUNT = "expectcashamount";
    public static final String DETAIL_INFO_CURRENT_PLAN_AMOUNT = "currentplanamount";
    public static final String DETAIL_INFO_CORE_BILL_SUM_AMOUNT = "corebillsumamount";
    public static final String DETAIL_INFO_CORE_BILL_REMAIN_CASH_AMT = "corebillremaincashamt";

    public static final String DETAIL_INFO_CONTRACT_NO = "contractno";
    public static final String DETAIL_INFO_CONTRACT_NAME = "contractname";
    public static final String DETAIL_INFO_PROJECT = "project";

    /**
     * Entry column key, selected as entryentity.entry_batchno; the header batch number in
     * InOutPlanCollectProp uses the separate key batchno.
     */
    public static final String ENTRY_BATCH_NO = "entry_batchno";

}
