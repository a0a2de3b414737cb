/*
 * Names the fields of a balance query page and of its detail popup. Every key is built from one of
 * two prefixes, entry_ for the main grid and detail_ for the popup. The same base name therefore
 * yields two distinct keys, for example planamt gives entry_planamt and detail_planamt. The main
 * grid carries ids, dimension members, control settings, four amounts and a unit. The popup
 * carries detail members, counterpart and contract data, eight extension fields and the same four
 * amounts.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class QueryBalanceProp extends TmcBaseDataProp {

    /**
     * Shares the value refresh with InternalCancelRuleProp.OPERATOR_REFRESH, though this one names
     * a toolbar item.
     */
    public static final String TOOL_BAR_REFRESH_KEY = "refresh";
    /**
     * Because the prefixes are constant variables, each concatenation below is a compile-time
     * constant. Its value is inlined into callers and can serve as a switch case label, so
     * changing a prefix takes effect only in code that is recompiled.
     */
    public static final String ENTRY_PREFIX = "entry_";
    public static final String DETAIL_PREFIX = "detail_";

    //主界面
    public static final String ENTRY_ENTITY = ENTRY_PREFIX + "entryentity";
    /**
     * Example: ENTRY_PREFIX plus dataid gives entry_dataid, while DETAIL_DATA_ID below gives
     * detail_dataid from the same base.
     */
    public static final String ENTRY_DATA_ID = ENTRY_PREFIX + "dataid";
    public static final String ENTRY_REPORT_ID = ENTRY_PREFIX + "reportid";
    public static final String ENTRY_BODY_SYS = ENTRY_PREFIX + "bodysys";
    public static final String ENTRY_ORG_MEM = ENTRY_PREFIX + "orgmem";
    public static final String ENTRY_SUBJECT_MEM = ENTRY_PREFIX + "subjectmem";
    public static final String ENTRY_CURRENCY_MEM = ENTRY_PREFIX + "currencymem";
    public static final String ENTRY_PERIOD_MEM = ENTRY_PREFIX + "periodmem";
    public static final String ENTRY_PERIOD_STRATEGY = ENTRY_PREFIX + "periodstrategy";
    public static final String ENTRY_CONTROL_INTENSITY = ENTRY_PREFIX + "controlintensity";
    public static final String ENTRY_CONTROL_COEFFICIENT = ENTRY_PREFIX + "controlcoefficient";
    public static final String ENTRY_DETAIL_CONTROL_BASIS = ENTRY_PREFIX + "detailcontrolbasis";
    /**
     * The four amount columns, plan, lock, real and available, have detail_ twins at the end of
     * this class.
     */
    public static final String ENTRY_PLAN_AMT = ENTRY_PREFIX + "planamt";
    public static final String ENTRY_LOCK_AMT = ENTRY_PREFIX + "lockamt";
    public static final String ENTRY_REAL_AMT = ENTRY_PREFIX + "realamt";
    public static final String ENTRY_AVAILABLE_AMT = ENTRY_PREFIX + "availableamt";
    public static final String ENTRY_AMT_UNIT = ENTRY_PREFIX + "amtunit";

    //详情弹窗
    public static final String DETAIL_ENTRY_ENTITY = DETAIL_PREFIX + "entryentity";
    public static final String DETAIL_REPORT_ID = DETAIL_PREFIX + "reportid";
    public static final String DETAIL_DATA_ID = DETAIL_PREFIX + "dataid";
    public static final String DETAIL_SUBJECT_MEM = DETAIL_PREFIX + "subjectmem";
    public static final String DETAIL_COMPANY_MEM = DETAIL_PREFIX + "companymem";
    public static final String DETAIL_SETTLE_TYPE_MEM = DETAIL_PREFIX + "settletypemem";
    public static final String DETAIL_EXT_MEM1 = DETAIL_PREFIX + "extmem1";
    public static final String DETAIL_EXT_MEM2 = DETAIL_PREFIX + "extmem2";
    public static final String DETAIL_EXT_MEM3 = DETAIL_PREFIX + "extmem3";
    public static final String DETAIL_OP_USER_TYPE = DETAIL_PREFIX + "opusertype";
    public static final String DETAIL_OP_USERNAME = DETAIL_PREFIX + "opusername";
    public static final String DETAIL_BANK_CATE = DETAIL_PREFIX + "bankcate";
    public static final String DETAIL_BUSINESS_PARTNER = DETAIL_PREFIX + "businesspartner";
    public static final String DETAIL_CONTRACT_NO = DETAIL_PREFIX + "contractno";
    public static final String DETAIL_CONTRACT_NAME = DETAIL_PREFIX + "contractname";
    public static final String DETAIL_PLAN_DATE = DETAIL_PREFIX + "plandate";
    public static final String DETAIL_BANK_ACCOUNT = DETAIL_PREFIX + "bankaccount";
    public static final String DETAIL_DETAIL_EXT1 = DETAIL_PREFIX + "detailext1";
    public static final String DETAIL_DETAIL_EXT2 = DETAIL_PREFIX + "detailext2";
    public static final String DETAIL_DETAIL_EXT3 = DETAIL_PREFIX + "detailext3";
    public static final String DETAIL_DETAIL_EXT4 = DETAIL_PREFIX + "detailext4";
    public static final String DETAIL_DETAIL_EXT5 = DETAIL_PREFIX + "detailext5";
    public static final String DETAIL_DETAIL_EXT6 = DETAIL_PREFIX + "detailext6";
    public static final String DETAIL_DETAIL_EXT7 = DETAIL_PREFIX + "detailext7";
    public static final String DETAIL_DETAIL_EXT8 = DETAIL_PREFIX + "detailext8";
    /**
     * Evaluates to detail_detailext, so appending a number from 1 to 8 rebuilds one of the keys
     * above: DETAIL_DETAIL_EXT_PREFIX + 3 equals DETAIL_DETAIL_EXT3, which is detail_detailext3.
     */
    public static final String DETAIL_DETAIL_EXT_PREFIX = DETAIL_PREFIX + "detailext";
    public static final String DETAIL_PLAN_AMT = DETAIL_PREFIX + "planamt";
    public static final String DETAIL_LOCK_AMT = DETAIL_PREFIX + "lockamt";
    public static final String DETAIL_REAL_AMT = DETAIL_PREFIX + "realamt";
    public static final String DETAIL_AVAILABLE_AMT = DETAIL_PREFIX + "availableamt";
}
