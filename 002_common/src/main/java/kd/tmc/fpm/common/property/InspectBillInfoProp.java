/*
 * Holds the keys for a bill information check: the entry name, two camelCase parameter names, and
 * the entry columns for entity type, business bill number and id, status and duty org.
 */
package kd.tmc.fpm.common.property;

/**
 * 单据信息检查
 */
public class InspectBillInfoProp {

    // 标识
    public static final String ENTRY_ENTITY = "entryentity";
    // 参数：单据信息
    public static final String PARAM_BILL_INFO = "billInfo";
    // 体系id
    public static final String PARAM_SYSTEM_ID = "systemId";

    public static final String ENTITY_TYPE = "entitytype";

    public static final String BIZ_BILL_NO = "bizbillno";

    public static final String BIZ_BILL_ID = "bizbillid";

    public static final String BILL_STATUS = "billstatus";

    public static final String BIZ_DUTY_ORG = "bizdutyorg";


}
