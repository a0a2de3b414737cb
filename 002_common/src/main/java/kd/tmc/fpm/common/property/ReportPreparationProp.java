/*
 * Names the fields of the report preparation form fpm_reportpreparation. These cover the header
 * settings for declaration and stop-report dates, the sub-level and exchange-rate conversion
 * options, the execution log entry with its columns, and two generation operation codes. All
 * values are compile-time String constants, declared alongside those inherited from
 * TmcBaseDataProp.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class ReportPreparationProp extends TmcBaseDataProp{

    public static final String FPM_REPORTPREPARATION = "fpm_reportpreparation";

    public static final String HEAD_BODYSYSMANAGE = "bodysysmanage";

    public static final String HEAD_ORGREPORTTYPE = "orgreporttype";

    public static final String HEAD_DECLARESTARTDATE = "declarestartdate";

    public static final String HEAD_DECLAREDAYS = "declaredays";

    public static final String HEAD_STOPREPORTDATE = "stopreportdate";

    public static final String HEAD_STOPREPORTDAYS = "stopreportdays";

    public static final String HEAD_DEFAULTSTOPREPTIME = "defaultstopreptime";

    public static final String HEAD_ISACCREPORTSUBDEFINE = "isaccreportsubdefine";

    public static final String HEAD_REPORTSUBLEVEL = "reportsublevel";

    public static final String HEAD_CONTRLEVELSTOPREPTIME = "contrlevelstopreptime";

    public static final String HEAD_CONVEXRATETABLE = "convexratetable";

    public static final String HEAD_CONVEXRATEDATE = "convexratedate";

    public static final String ADVCONAP = "advconap";

    /**
     * entryentity names the execution log entry. The ENTRYENTITY_ keys after it hold bare field
     * names with no entryentity prefix.
     */
    public static final String ENTRYENTITY = "entryentity";

    public static final String ENTRYENTITY_EXECTIME = "exectime";

    public static final String ENTRYENTITY_EXECRESULT = "execresult";

    public static final String ENTRYENTITY_EXECRESULTDETAIL = "execresultdetail";

    public static final String ENTRYENTITY_VIEWDETAIL = "viewdetail";

    public static final String ENTRYENTITY_OPREATEUSER = "opreateuser";

    public static final String ENTRYENTITY_PLANREPORTBILLIDS_TAG = "planreportbillids_tag";

    public static final String OP_GENREPORTOP = "genreportop";

    /**
     * Both generation codes begin with genreportop, so a startsWith check would match either one.
     * Compare whole values to tell them apart.
     */
    public static final String OP_GENREPORTOP_NOMQ = "genreportopnonmq";
}
