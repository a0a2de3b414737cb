/*
 * Field keys for template base information. The class stands alone rather than extending
 * TemplateBaseProp, though most of its names and values repeat there.
 */
package kd.tmc.fpm.common.property;

public class TemplateBaseInfoProp {
    public static final String HEAD_MODEL = "model";
    public static final String HEAD_TEMPLATETYPE = "templatetype";
    public static final String HEAD_STARTCELL = "startcell";
    public static final String HEAD_MAXNUM = "maxnum";
    public static final String HEAD_AMOUNTUNIT = "amountunit";
    public static final String HEAD_ISMAINTABLE = "ismaintable";
    public static final String HEAD_ISINCLUDESUM = "isincludesum";
    public static final String HEAD_SMARTGETVALSET = "smartgetvalset";
    public static final String HEAD_ENTRYNAME_REPORTTYPE = "reporttypeentry";
    /**
     * Same constant name as TemplateBaseProp.ENTRY_REPORTTYPE but a different value, reporttype
     * against e_reporttype, so the two classes cannot be swapped for this key.
     */
    public static final String ENTRY_REPORTTYPE = "reporttype";
    /**
     * Likewise, refrenceorg here differs from e_refrenceorg in TemplateBaseProp.
     */
    public static final String ENTRY_REFRENCEORG = "refrenceorg";
    public static final String ENTRY_PERIODNUM = "periodnum";
    /**
     * Marked deprecated; newreferencepos, declared next, is the undeprecated key kept beside it.
     */
    @Deprecated
    public static final String ENTRY_REFRENCEPOS = "refrencepos";
    public static final String ENTRY_NEW_REFERENCE_POS = "newreferencepos";
    //辅助资料受控标识
    public static final String ENTRY_AUXILIARY_FIELD = "auxiliaryfield";
    //表样配置受控标识
    public static final String ENTRY_CONSULT_SEAT = "consultseat";
    public static final String HEAD_TEMPLATEUSES = "templateuses";
    public static final String HEAD_STAT_ANALYSIS_TEMPLATE = "statanalysistemplate";
    public static final String HEAD_EFFECTIVE_DATE = "effectivedate";

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String COMMENT = "comment";
    public static final String ENABLE = "enable";
    public static final String ID = "id";
}
