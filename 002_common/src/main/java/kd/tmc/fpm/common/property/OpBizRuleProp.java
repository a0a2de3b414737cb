/*
 * Pairs the entity key bos_opbizruleset and two database table names with the field keys of a
 * business-process rule set and its entry rows, so code can reach the set either through the
 * entity or by table.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * HEAD_ENABLE holds enabled, not enable as in MatchRuleProp, so the two keys are not
 * interchangeable.
 */
public class OpBizRuleProp extends TmcBaseDataProp {

    /**
     * 业务流程标识-实体
     */
    public static final String ENTITY_OPBIZRULESET = "bos_opbizruleset";

    /**
     * 业务流程配置子实体-表
     */
    public static final String TB_OPBIZRULE_ENTRY = "t_meta_opbizrulesetentry";

    /**
     * 业务流程集-表
     */
    public static final String TB_OPBIZRULESET = "t_meta_opbizruleset";

    /**
     * 业务流程集
     */
    public static final String HEAD_OPBIZRULE = "opbizrule";

    /**
     * 业务对象
     */
    public final static String HEAD_OBJECTTYPE = "objecttype";

    /************************** 明细列表 ************************/
    /**
     * 业务流程配置
     */
    public final static String ENTRYENTITY = "entryentity";

    /**
     * 业务操作
     */
    public final static String HEAD_OPERATIONKEY = "operationkey";

    /**
     * 操作ID
     */
    public final static String HEAD_ENTRYID = "entryid";

    /**
     * 序号
     */
    public final static String HEAD_SEQ = "seq";

    /**
     * 是否启用
     */
    public final static String HEAD_ENABLE = "enabled";

}
