/*
 * Field keys for a log bill with header fields and one entry table whose rows point to a source
 * bill and carry an execution detail and result. HEAD_PROP packs a selection of these keys into
 * one comma-joined string.
 */
package kd.tmc.fpm.common.property;

import java.io.Serializable;

/**
 * Implements Serializable but declares no instance fields, so only the static keys carry meaning.
 */
public class GatherLoggerProp implements Serializable{

    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String AUDITOR = "auditor";
    public static final String AUDITDATE = "auditdate";
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATETIME = "createtime";
    public static final String EXECUTEDETAIL = "executedetail";
    public static final String SOURCEBILL = "sourcebill";
    public static final String COLLECTCASE = "collectcase";
    public static final String GATHERCOUNT = "gathercount";
    public static final String ERRORINFO = "errorinfo";
    /**
     * Each TAG key is the base key with a _tag suffix, kept as a separate field next to it;
     * ENTRY_EXECDETAIL_TAG follows the same pattern.
     */
    public static final String ERRORINFO_TAG = "errorinfo_tag";
    public static final String APPLYORG = "applyorg";

    public static final String ENTRYENTITY = "entryentity";

    public static final String ENTRY_SOURCEBILLID = "sourcebillid";
    public static final String ENTRY_SOURCEBILLNUMBER = "sourcebillnumber";
    public static final String ENTRY_SOURCEBILLEID = "sourcebilleid";
    public static final String ENTRY_EXECDETAIL = "execdetail";
    public static final String ENTRY_EXECDETAIL_TAG = "execdetail_tag";
    public static final String ENTRY_EXECUTERESULT = "executeresult";

    /**
     * Evaluated once at class load to "id,billno,gathercount,execdetail,createtime". It mixes
     * header keys with the entry key ENTRY_EXECDETAIL. The field is not final, so a reassignment
     * would be seen by every later reader.
     */
    public static String HEAD_PROP = String.join(",", ID, BILLNO, GATHERCOUNT, ENTRY_EXECDETAIL, CREATETIME);
}
