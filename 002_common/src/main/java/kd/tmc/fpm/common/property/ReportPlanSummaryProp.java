/*
 * Collects the sign keys of the report plan summary views. These include the dimension and system
 * filters, the org list and org edit mode fields, the display currency, amount unit, exchange rate
 * and version, the filter panel, the toolbar items, the custom members and the empty-row
 * operations. The class has no parent type and only static String constants, so it acts purely as
 * a namespace.
 */
package kd.tmc.fpm.common.property;

/**
 * get reportPlan summary props.
 * <br/>
 */
public class ReportPlanSummaryProp  {
	
	/**
	 * 体系维度签名
	 */
	public static final String SIGN_BODYSYSTEM = "bodysystem";
	/**
	 * Several signs reuse values found in ReportPlanProp. For example, SIGN_REPORTTYPE holds
	 * reporttype, the same string as ReportPlanProp.HEAD_REPORTTYPE.
	 */
	public static final String SIGN_DIMTYPE = "dimtype";
	public static final String SIGN_REPORTTYPE = "reporttype";
	public static final String SIGN_PERIOD = "period";
	public static final String SIGN_CONTAINDETAILREPORTTYPE = "containdetailreporttype";

	/**
	 * 组织列表模式签名
	 */
	public static final String SIGN_ORG = "org";
	public static final String SIGN_FLOW = "flow";
	public static final String SIGN_SUBJECTS = "subjects";
	public static final String SIGN_CURRENCY = "currency";

	/**
	 * sign: 申报币种
	 */
	public static final String SIGN_REPORTCURRENCY = "reportcurrency";

	/**
	 * 组织编辑模式签名
	 */
	public static final String SIGN_COMPANY = "company";
	public static final String SIGN_SETTLEMENTMETHOD = "settlementmethod";

	/**
	 * 报表列表汇总签名：展示币种
	 */
	public static final String SIGN_DISPLAYCURRENCY = "displaycurrency";

	/**
	 * 报表列表汇总签名：金额单位
	 */
	public static final String SIGN_AMOUNTUNIT = "amountunit";

	/**
	 * 报表列表汇总签名：汇率表
	 */
	public static final String SIGN_EXRATETABLE = "exratetable";

	/**
	 * 报表列表汇总签名：汇率日期
	 */
	public static final String SIGN_EXCHANGERATEDATE = "exchangeratedate";

	/**
	 * 报表列表汇总签名：版本
	 */
	public static final String SIGN_PLANNVERSION = "plannversion";
	
	/**
	 * 报表列表汇总的gel flexpanelap
	 */
	public static final String SIGN_FLEXPANELAP = "flexpanelap";
	
	/**
	 * 报表列表汇总模式下的过滤面板签名
	 */
	public static final String SIGN_REPORTFILTERAP = "reportfilterap";

	/**
	 * The export and refresh signs hold exportexcel and refresh, the same strings as the matching
	 * operation codes in ReportPlanProp.
	 */
	public static final String SIGN_EXPORTEXCEL = "exportexcel";
	public static final String SIGN_REFRESH = "refresh";
	public static final String SIGN_PRINT = "print";

	/**
	 * 自定义维度申报项目 1
	 */
	public static final String SIGN_CUSTOMMEMBER_1 = "custommember1";

	/**
	 * 自定义维度申报项目 2
	 */
	public static final String SIGN_CUSTOMMEMBER_2 = "custommember2";

	/**
	 * 自定义维度申报项目 3
	 */
	public static final String SIGN_CUSTOMMEMBER_3 = "custommember3";

	/**
	 * op
	 */
	public static final String OP_SHOWEMPTYROW = "showemptyrow";
	/**
	 * This value and OP_SHOWEMPTYROW above are identical to the empty-row codes in ReportPlanProp.
	 */
	public static final String OP_HIDEEMPTYROW = "hideemptyrow";

}
