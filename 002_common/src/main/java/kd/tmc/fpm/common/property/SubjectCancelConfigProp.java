/*
 * Holds the field and page-cache keys of the subject cancel configuration form, with no methods,
 * state or parent class.
 */
package kd.tmc.fpm.common.property;

/**
 * @description: 指标字段关联配置单prop
 */
public class SubjectCancelConfigProp {

    public static final String BODY_SYS_ID = "bodysysid";
    public static final String FLOW = "flow";
    public static final String SUBJECT_ID = "subjectid";
    public static final String SUBJECT_CANCEL_CONFIG = "SUBJECT_CANCEL_CONFIG";
    public static final String ENTRY_ENTITY = "entryentity";
}
