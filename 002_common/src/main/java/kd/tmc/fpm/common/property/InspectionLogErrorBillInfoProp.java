package kd.tmc.fpm.common.property;

/**
 * 业务错单信息 实体
 *
 */
public class InspectionLogErrorBillInfoProp {
    /**********操作**************/

    /**
     * 修复单据
     */
    public static final String OP_DO_REPAIR = "dorepair";

    /**********查询字段**************/

    /**
     * 巡检日志
     */
    public static final String INSPECTION_LOG_ID = "inspectlogid";

    /**
     * 巡检配置
     */
    public static final String INSPECTION_CONFIG_ID = "inspectconfigid";

    /**
     * 巡检类型
     */
    public static final String INSPECTION_TYPE = "inspecttype";

    /**
     * 巡检范围
     */
    public static final String INSPECTION_SCOPE = "inspectscope";

    /**
     * 巡检结果明细
     */
    public static final String ENTRY_DETAIL_ENTRY_ID = "resultdetailentryid";

    /**
     * 单据分录
     */
    public static final String ENTRY = "entryentity";

    /**
     * 业务单据
     */
    public static final String ENTRY_BIZ_BILL = "bizbill";

    /**
     * 巡检目标
     */
    public static final String ENTRY_INSPECTION_TARGET = "inspectiontarget";

    /**
     * 单据编号
     */
    public static final String ENTRY_BILL_NO = "bizbillno";

    /**
     * 单据id
     */
    public static final String ENTRY_BILL_ID = "bizbillid";

    /**
     * 单据状态
     */
    public static final String ENTRY_BILL_STATUS = "billstatus";

    /**
     * 业务单据责任组织
     */
    public static final String ENTRY_BILL_DUTY_ORG = "bizdutyorg";

    /**
     * 源分录
     */
    public static final String ENTRY_ORIGIN_ENTRY_ID = "originentryid";

    /**
     * 修复结果
     */
    public static final String ENTRY_REPAIR_RESULT = "repairresult";
}
