/*
 * Key names for a report form: filter fields such as body system, report type, period, org,
 * subjects and currencies, display options such as amount unit and exchange rate table, the panel,
 * spread and report filter controls, and the export, refresh and print actions.
 */
package kd.tmc.fpm.common.property;

/**
 * Holds only constants and, unlike the neighbouring property classes, extends no base key class.
 */
public class FundPositionTableProp {
    public static final String SIGN_BODYSYSTEM = "bodysystem";
    public static final String SIGN_REPORTTYPE = "reporttype";
    public static final String SIGN_PERIOD = "period";
    public static final String SIGN_CONTAINDETAILREPORTTYPE = "containdetailreporttype";
    public static final String SIGN_ORG = "org";
    public static final String SIGN_FLOW = "flow";
    public static final String SIGN_SUBJECTS = "subjects";
    public static final String SIGN_CURRENCY = "currency";
    public static final String SIGN_REPORTCURRENCY = "reportcurrency";
    public static final String SIGN_COMPANY = "company";
    public static final String SIGN_SETTLEMENTMETHOD = "settlementmethod";
    public static final String SIGN_FUNDPOSITIONACCT = "fundpositionacct";
    public static final String SIGN_DISPLAYCURRENCY = "displaycurrency";
    public static final String SIGN_AMOUNTUNIT = "amountunit";
    public static final String SIGN_EXRATETABLE = "exratetable";
    public static final String SIGN_EXCHANGERATEDATE = "exchangeratedate";
    public static final String SIGN_FLEXPANELAP = "flexpanelap";
    /**
     * The constant is named SPREADKEY but holds "spreadap", in line with the other control keys
     * that end in ap.
     */
    public static final String SIGN_SPREADKEY = "spreadap";
    public static final String SIGN_REPORTFILTERAP = "reportfilterap";
    public static final String SIGN_EXPORTEXCEL = "exportexcel";
    public static final String SIGN_REFRESH = "refresh";
    public static final String SIGN_PRINT = "print";
    /**
     * Three numbered custom member keys, told apart only by their position.
     */
    public static final String SIGN_CUSTOMMEMBER_1 = "custommember1";
    public static final String SIGN_CUSTOMMEMBER_2 = "custommember2";
    public static final String SIGN_CUSTOMMEMBER_3 = "custommember3";
}
