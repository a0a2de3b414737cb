/*
 * String keys for query parameters, a control key, two type values and a separator.
 */
package kd.tmc.fpm.common.property;

public class TemplateAssignQueryProp {
    public static final String QUERY_SYSTEM = "system";
    public static final String QUERY_TYPE = "type";
    public static final String QUERY_ID = "id";
    public static final String QUERY_COMPANY = "company";
    public static final String QUERY_ENABLE = "enable";
    /**
     * A single hyphen; a value joined with it splits back unambiguously only if its parts hold no
     * hyphen.
     */
    public static final String SPLIT_KEY = "-";
    public static final String CONTRL_KEY_REPORTFILTERAP = "reportfilterap";
    public static final String TYPE_ENUM_TYPE_TEMPLATE = "type_template";
    public static final String TYPE_ENUM_TYPE_ORG = "type_org";
}
