/*
 * String constants that name the header fields, sub-entry tables and sub-entry columns of a bill,
 * added to the keys inherited from TmcBillDataProp. Code reads and writes bill data through these
 * names instead of literal strings, so each value must match the field key in the entity model.
 * Header keys use the HEAD_ prefix. The ENTRY_, HOLD_ and WAIT_ groups name sub-entry tables and
 * the columns inside them. Each member is a static final String set from a literal, which makes it
 * a compile-time constant that Java inlines into callers; changing a value means recompiling the
 * code that uses it.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class ExecutePlanProp extends TmcBillDataProp {
    public static final String HEAD_RELATE_RECORD_ID = "relaterecordid";
    public static final String HEAD_ORIGINAL_RECORD_ID = "originalrecordid";
    public static final String HEAD_ACCURATE_MATCH = "accuratematch";
    public static final String HEAD_MATCHED_DIMENSIONS = "matcheddimensions";
    public static final String HEAD_MATCH_DETAIL_FIELDS = "matchdetailfields";
    /**
     * A comma kept next to the match keys for joining several values into one string field;
     * joining and splitting code that both use this constant stay in step if the character ever
     * changes.
     */
    public static final String HEAD_FIELD_SEPARATOR = ",";

    public static final String HEAD_BODYSYS = "bodysys";
    public static final String HEAD_DB_ROUTE_KEY = "dbroutekey";
    public static final String HEAD_PLANEXECUTEOP = "planexecuteop";
    public static final String HEAD_EXECUTEDATE = "executedate";
    public static final String HEAD_OLDEXECUTERECORDNUMBER = "oldexecuterecordnumber";
    public static final String HEAD_EXECUTEOPERATORSTATUS = "executeoperatorstatus";
    public static final String HEAD_BILLMATCHRULE = "billmatchrule";
    public static final String HEAD_BIZBILLID = "bizbillid";
    public static final String HEAD_VERSION = "version";
    public static final String HEAD_REPORTORG = "reportorg";
    public static final String HEAD_EXECTUEFAILREASON = "exectuefailreason";
    /**
     * Holds the same "bizinfoentry" value as ENTRY_NAME_BIZINFOENTRY, so both constants name one
     * sub-entry table.
     */
    public static final String HEAD_BIZINFOENTRY = "bizinfoentry";
    public static final String HEAD_DELETEFLAG = "deleteflag";
    public static final String HEAD_BILLBIZETYPE = "billbizetype";
    public static final String HEAD_REPORTDATAID = "reportdataid";
    public static final String HEAD_REPORTTYPE = "reporttype";
    public static final String HEAD_REPORTPERIOD = "reportperiod";
    public static final String HEAD_PERIODMEM = "periodmem";
    public static final String HEAD_ORGMEM = "orgmem";
    public static final String HEAD_CURRENCYMEM = "currencymem";
    public static final String HEAD_SUBJECTMEM = "subjectmem";
    public static final String HEAD_COMPANYMEM = "companymem";
    public static final String HEAD_SETTLETYPEMEM = "settletypemem";
    public static final String HEAD_REALAMT = "realamt";
    public static final String HEAD_RATEDATE = "ratedate";
    public static final String HEAD_RATE = "rate";
    public static final String HEAD_OPUSERTYPE = "opusertype";
    public static final String HEAD_OPUSERNAME = "opusername";
    public static final String HEAD_BANKCATE = "bankcate";
    public static final String HEAD_CONTRACTNO = "contractno";
    public static final String HEAD_CONTRACTNAME = "contractname";
    public static final String HEAD_BUSINESSPARTNER = "businesspartner";
    public static final String HEAD_PLANDATE = "plandate";
    /**
     * Numbered slots: three custom member keys, then eight detail extension keys, told apart only
     * by their position.
     */
    public static final String HEAD_CUSTOM_MEM_1 = "custommem1";
    public static final String HEAD_CUSTOM_MEM_2 = "custommem2";
    public static final String HEAD_CUSTOM_MEM_3 = "custommem3";
    public static final String HEAD_DETAILEXT1 = "detailext1";
    public static final String HEAD_DETAILEXT2 = "detailext2";
    public static final String HEAD_DETAILEXT3 = "detailext3";
    public static final String HEAD_DETAILEXT4 = "detailext4";
    public static final String HEAD_DETAILEXT5 = "detailext5";
    public static final String HEAD_DETAILEXT6 = "detailext6";
    public static final String HEAD_DETAILEXT7 = "detailext7";
    public static final String HEAD_DETAILEXT8 = "detailext8";
    public static final String HEAD_BIZBILLCODE = "bizbillcode";
    public static final String HEAD_ENTRYTYPENUMBER = "entrytypenumber";
    public static final String HEAD_ENTRYTYPENAME = "entrytypename";
    public static final String HEAD_ENTRYID = "entryid";
    public static final String HEAD_EXECUTEINFO = "executeinfo";
    /**
     * The constant name and its value differ here: this one holds "bizbillcurrencytext", while
     * "bizbillcurrency" is held by HEAD_BIZBILLCURRENCYBASE further down, so picking the wrong
     * constant reads the other field.
     */
    public static final String HEAD_BIZBILLCURRENCY = "bizbillcurrencytext";
    public static final String HEAD_BIZBILLAMOUNT = "bizbillamount";

    /**
     * Each row of this table carries the two column keys that follow.
     */
    public static final String ENTRY_NAME_BIZINFOENTRY = "bizinfoentry";
    public static final String ENTRY_BIZINFOENTRY_BIZPROP = "bizprop";
    public static final String ENTRY_BIZINFOENTRY_BIZVALUE = "bizvalue";

    public static final String HEAD_BIZORG = "bizorg";

    /**
     * Like HEAD_REALAMTBASE beside it, this names a field separate from the key without the BASE
     * suffix; keep the pairs apart when reading amounts or currencies.
     */
    public static final String HEAD_BIZBILLCURRENCYBASE = "bizbillcurrency";
    public static final String HEAD_REALAMTBASE = "realamtbase";
    public static final String HEAD_MATCHEDREPORTDATAIDS = "matchedreportdataids";

    public static final String HEAD_CONTROL_TRACE_ID = "controltraceid";

    public static final String HEAD_REQUEST_ID = "requestid";

    public static final String HEAD_RELEASED_AMT = "releasedamt";

    /**
     * Keys of the hold_entryentity sub-entry table; each column key repeats the table's hold_
     * prefix, which keeps it distinct from a similar header key such as HEAD_REPORTDATAID.
     */
    public static final String HOLD_ENTRY_ENTITY = "hold_entryentity";
    public static final String HOLD_REPORT_DATA_ID = "hold_reportdataid";
    public static final String HOLD_HOLD_LOCK_AMT = "hold_holdlockamt";
    public static final String HOLD_HOLD_ACT_AMT = "hold_holdactamt";

    /**
     * A second sub-entry table, whose only column key carries the wait_ prefix in the same way.
     */
    public static final String WAIT_ENTRY_ENTITY = "wait_entryentity";
    public static final String WAIT_RECORD_ID = "wait_recordid";
}
