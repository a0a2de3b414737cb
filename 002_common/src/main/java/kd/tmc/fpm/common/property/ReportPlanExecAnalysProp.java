/*
 * Holds the string keys of the plan execution analysis report page: filter fields, the keys of the
 * spread table and filter panel, toolbar operations, and the operations that show or hide empty
 * rows. These are constants only, with no state or behaviour, and each value is matched as an
 * exact string against the element or operation it names.
 */
package kd.tmc.fpm.common.property;

/**
 * Several keys have the same text in ReportLinkExecRecordProp, such as bodysystem, reporttype,
 * period, org and amountunit. Settlement and custom dimensions are spelled differently:
 * settlementmethod and custommember1 here against settlement and custom1 there.
 */
public class ReportPlanExecAnalysProp {

    /**
     * 体系
     */
    public static final String SIGN_BODYSYSTEM = "bodysystem";

    /**
     * 报表类型
     */
    public static final String SIGN_REPORTTYPE = "reporttype";

    /**
     * 汇报期间
     */
    public static final String SIGN_PERIOD = "period";

    /**
     * 包含汇报明细版
     */
    public static final String SIGN_CONTAINDETAILREPORTTYPE = "containdetailreporttype";


    /**
     * 汇报组织
     */
    public static final String SIGN_ORG = "org";

    /**
     * 流向
     */
    public static final String SIGN_FLOW = "flow";

    /**
     * 科目
     */
    public static final String SIGN_SUBJECTS = "subjects";

    /**
     * 币种
     */
    public static final String SIGN_CURRENCY = "currency";


    /**
     * 汇报币种
     */
    public static final String SIGN_REPORTCURRENCY = "reportcurrency";


    /**
     * 公司
     */
    public static final String SIGN_COMPANY = "company";

    /**
     * 结算方式
     */
    public static final String SIGN_SETTLEMENTMETHOD = "settlementmethod";


    /**
     * 计划版本
     */
    public static final String SIGN_PLANNVERSION = "plannversion";

    /**
     * 展示币种
     */
    public static final String SIGN_DISPLAYCURRENCY = "displaycurrency";


    /**
     * 金额单位
     */
    public static final String SIGN_AMOUNTUNIT = "amountunit";

    /**
     * 汇率表
     */
    public static final String SIGN_EXRATETABLE = "exratetable";


    /**
     * 汇率截止日期
     */
    public static final String SIGN_EXCHANGERATEDATE = "exchangeratedate";

    /**
     * This panel key has no number suffix, while the drill-through page uses flexpanelap2 and
     * flexpanelap3 for its own panels.
     */
    public static final String SIGN_FLEXPANELAP = "flexpanelap";

    /**
     * spreadap表格key
     */
    public static final String SIGN_SPREADKEY = "spreadap";

    /**
     * 层次控制面板key
     */
    public static final String SIGN_REPORTFILTERAP = "reportfilterap";

    /**
     * 导出Excel
     */
    public static final String SIGN_EXPORTEXCEL = "exportexcel";

    /**
     * 刷新
     */
    public static final String SIGN_REFRESH = "refresh";

    /**
     * 分析指标
     */
    public static final String SIGN_ANALYSISINDEX = "analysisindex";

    /**
     * 量度成员
     */
    public static final String SIGN_METRIC_MEMBER = "metricmember";

    /**
     * 打印
     */
    public static final String SIGN_PRINT = "print";

    /**
     * 自定义维度1
     */
    public static final String SIGN_CUSTOMMEMBER_1 = "custommember1";

    /**
     * 自定义维度2
     */
    public static final String SIGN_CUSTOMMEMBER_2 = "custommember2";

    /**
     * The third custom dimension key follows the numbering of custommember1 and custommember2.
     */
    public static final String SIGN_CUSTOMMEMBER_3 = "custommember3";

    /**
     * 显示空行
     */
    public static final String OP_SHOWEMPTYROW = "showemptyrow";

    /**
     * 隐藏空行
     */
    public static final String OP_HIDEEMPTYROW = "hideemptyrow";
}
