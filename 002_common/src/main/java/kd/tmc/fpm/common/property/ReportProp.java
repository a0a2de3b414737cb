/*
 * Declares the keys of the report bill. These cover header fields, the main dimension entry with
 * its amount and source columns, the detail, sum, custom and source id entries, and dotted paths
 * such as maindimentry.planamt that reach entry fields from the bill. getBillHeadProp gathers some
 * of these keys, plus a few literal ones, into a single array of field paths. The private
 * constructor blocks instances, and every member is static.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * get report（FPM_REPORT）props.
 *
 *
 */
public class  ReportProp extends TmcBillDataProp {

	public static final String HEAD_ID = "id";
	public static final String HEAD_REPORTPERIOD = "reportperiod";
	public static final String HEAD_REPORTORG = "reportorg";
	/**
	 * 模板
	 */
	public static final String HEAD_TEMPLATE = "template";
	/**
	 * getBillHeadProp lists HEAD_TEMPLATE_BAK but not HEAD_TEMPLATE.
	 */
	public static final String HEAD_TEMPLATE_BAK = "templatebak";
	public static final String HEAD_BODYSYS = "bodysys";
	public static final String HEAD_BILLNO = "billno";
	public static final String HEAD_CURRENCYRANGE = "currencyrange";
	public static final String HEAD_DECLARESTARTDATE = "declarestartdate";
	public static final String HEAD_DECLAREDEADLINE = "declaredeadline";
	public static final String HEAD_PLANSTATUS = "planstatus";
	public static final String HEAD_CURRPROCESSOR = "currprocessor";
	public static final String HEAD_EXCHANGERATEDATE = "exchangeratedate";
	public static final String HEAD_ROLLNUM = "rollnum";
	public static final String HEAD_BILLSTATUS = "billstatus";
	public static final String HEAD_INITFLAG = "initflag";
	public static final String HEAD_PARENTTEMPLATE = "parenttemplate";
	/**
	 * 申报期间
	 */
	public static final String HEAD_PERIODLIST = "periodlist";
	public static final String HEAD_ATTACHINFO = "attachinfo";
	// 填报人
	public static final String HEAD_INFORMANT = "informant";
	//变更状态
	public static final String HEAD_CHANGESTATUS = "changestatus";
	/**
	 * 参照期间
	 */
	public static final String HEAD_REFERENCEPERIOD = "referenceperiod";
	/**
	 * 申报类型
	 */
	public static final String HEAD_REPORTPLANTYPE = "reportplantype";
	
	/**
	 * is inner offset 
	 */
	public static final String HEAD_ISINNEROFFSET = "isinneroffset";

	public static final String HEAD_ISEXECBIASANALYS = "isexecbiasanalys";
	
	
	/**
	 * 明细信息分录
	 */
	public static final String HEAD_MAINDIMENTRY = "maindimentry";

	public static final String RETURNCOMMENTS = "returncomments";
	/**
	 * 汇总维度明细信息分录实体
	 */
	public static final String MAINDIMENTRY_SYSTEM = "system";
	/**
	 * The MAINDIMENTRY_ keys are bare field names inside maindimentry. The MAINENTRY_ALL_ keys
	 * further down add the maindimentry prefix and a dot, but only for some fields: extmem1 has a
	 * dotted form, while orgmem does not.
	 */
	public static final String MAINDIMENTRY_ORGMEM = "orgmem";
	public static final String MAINDIMENTRY_CURRENCYMEM = "currencymem";
	public static final String MAINDIMENTRY_PERIODMEM = "periodmem";
	public static final String MAINDIMENTRY_SUBJECTMEM = "subjectmem";
	public static final String MAINDIMENTRY_COMPANYMEM = "companymem";
	public static final String MAINDIMENTRY_SETTLETYPEMEM = "settletypemem";
	public static final String MAINDIMENTRY_EXTMEM1 = "extmem1";
	public static final String MAINDIMENTRY_EXTMEM2 = "extmem2";
	public static final String MAINDIMENTRY_EXTMEM3 = "extmem3";
	/**
	 * orgplanamt, reportplanamt and planamt are three separate amount fields. Each one has its own
	 * dotted path further down.
	 */
	public static final String MAINDIMENTRY_ORGPLANAMT = "orgplanamt";
	public static final String MAINDIMENTRY_REPORTPLANAMT = "reportplanamt";
	// 申报计划金额
	public static final String MAINDIMENTRY_PLANAMT = "planamt";
	/**
	 * lockamt and realamt have dotted paths below. The hold variants that follow have none.
	 */
	public static final String MAINDIMENTRY_LOCKAMT = "lockamt";
	public static final String MAINDIMENTRY_REALAMT = "realamt";
	// 参照单据锁定金额
	public static final String MAINDIMENTRY_HOLD_LOCKAMT = "holdlockamt";
	// 参照单据已执行金额
	public static final String MAINDIMENTRY_HOLD_REALAMT = "holdrealamt";
	public static final String MAINDIMENTRY_VERSION = "version";
	// 业务表中的行
	public static final String MAINDIMENTRY_ORIGINDATAROW = "origindatarow";
	// 业务表中的列
	public static final String MAINDIMENTRY_ORIGINDATACOL = "origindatacol";
	// 是否有数据来源
	public static final String MAINDIMENTRY_EFFECTFLAG = "effectflag";
	// 录入报表期间
	public static final String MAINDIMENTRY_ENTRYREPORTPERIOD = "entryreportperiod";
	// 关联单据主表ID
	public static final String MAINDIMENTRY_ENTRYMAINTABLE = "maintable";
	// 填报单元金额单位
	public static final String MAINDIMENTRY_ENTRYAMOUNTUNIT = "amountunit";
	// 参照金额
	public static final String MAINDIMENTRY_PLANREFERENCEAMT = "planreferenceamt";
	// 数据来源单据ID
	public static final String MAINDIMENTRY_SOURCEID = "sourceid";
	// 数据来源单据ID文本
	public static final String MAINDIMENTRY_SOURCEID_TAG = "sourceid_tag";

	/**
	 * 是否智能填报
	 */
	public static final String MAINDIMENTRY_SMARTGELFLAG = "smartgelflag";
	
	// 收支资金计划主单明细信息分录标识
	public static final String HEAD_DETAILENTRY = "detailentry";
	/**
	 * The DETAILENTRY_ keys are bare field names in detailentry. Only remark has a dotted form,
	 * DETAILENTRY_ALL_REMARK.
	 */
	public static final String DETAILENTRY_MAINDIMDATAID = "maindimdataid";
	public static final String DETAILENTRY_OPUSERTYPE = "opusertype";
	public static final String DETAILENTRY_OPUSERNAME = "opusername";
	public static final String DETAILENTRY_BUSINESSPARTNER = "businesspartner";
	public static final String DETAILENTRY_BANKCATE = "bankcate";
	public static final String DETAILENTRY_CONTRACTNO = "contractno";
	public static final String DETAILENTRY_CONTRACTNAME = "contractname";
	public static final String DETAILENTRY_PLANDATE = "plandate";
	public static final String DETAILENTRY_BANKACCOUNT = "bankaccount";
	public static final String DETAILENTRY_DETAILEXT1 = "detailext1";
	public static final String DETAILENTRY_DETAILEXT2 = "detailext2";
	public static final String DETAILENTRY_DETAILEXT3 = "detailext3";
	public static final String DETAILENTRY_DETAILEXT4 = "detailext4";
	public static final String DETAILENTRY_DETAILEXT5 = "detailext5";
	public static final String DETAILENTRY_DETAILEXT6 = "detailext6";
	public static final String DETAILENTRY_DETAILEXT7 = "detailext7";
	public static final String DETAILENTRY_DETAILEXT8 = "detailext8";
	public static final String DETAILENTRY_REMARK = "remark";
	
	/**
	 * 汇总表明细信息分录字段标识
	 */
	public static final String HEAD_SUMENTRY = "sumentry";
	/**
	 * 汇总主表id
	 */
	public static final String SUMENTRY_SUMORGREPORTID = "sumorgreportid";
	/**
	 * 汇总可见状态
	 */
	public static final String SUMENTRY_SUMSTATUS = "sumstatus";
	// 内部抵消金额
	public static final String MAINDIMENTRY_OFFSETAMT = "offsetamt";
	// 自定义表
	public static final String ENTRY_AUX = "auxentry";
	/**
	 * getBillHeadProp joins the aux entry and its fields with a dot itself, as in
	 * auxentry.aux_content. The main dimension entry instead uses prebuilt constants.
	 */
	public static final String ENTRY_AUX_REPORT_DATA_ID  = "aux_reportdataid";
	public static final String ENTRY_AUX_BASE_DATA_TYPE ="aux_bdtype";
	public static final String ENTRY_AUX_CONTENT ="aux_content";
	// 数据库字段
	public static final String MAINENTRY_ALL_PLANREFERENCEAMT = "maindimentry.planreferenceamt";
	/**
	 * Each path is the entry key, a dot and the field key, all written as literal text. Renaming a
	 * MAINDIMENTRY_ field key means editing its path as well. For example, planreferenceamt
	 * appears both in MAINDIMENTRY_PLANREFERENCEAMT and inside MAINENTRY_ALL_PLANREFERENCEAMT.
	 */
	public static final String MAINENTRY_ALL_REPORTPLANAMT = "maindimentry.reportplanamt";
	public static final String MAINENTRY_ALL_ORGPLANAMT = "maindimentry.orgplanamt";
	public static final String MAINENTRY_ALL_PLANAMT = "maindimentry.planamt";
	public static final String MAINENTRY_ALL_LOCKAMT = "maindimentry.lockamt";
	public static final String MAINENTRY_ALL_REALAMT = "maindimentry.realamt";
	public static final String MAINENTRY_ALL_OFFSETAMT = "maindimentry.offsetamt";
	public static final String MAINENTRY_ALL_VERSION = "maindimentry.version";
	public static final String MAINENTRY_ALL_SOURCEID = "maindimentry.sourceid";
	public static final String MAINENTRY_ALLSOURCEID_TAG = "maindimentry.sourceid_tag";
	public static final String MAINENTRY_ALL_ENTRYREPORTPERIOD = "maindimentry.entryreportperiod";
	public static final String MAINENTRY_ALL_MAINTABLE = "maindimentry.maintable";
	public static final String MAINENTRY_ALL_ORIGINDATAROW = "maindimentry.origindatarow";
	public static final String MAINENTRY_ALL_ORIGINDATACOL = "maindimentry.origindatacol";
	public static final String MAINENTRY_ALL_ID = "maindimentry.id";
	public static final String MAINENTRY_ALL_SYSTEM_ID = "maindimentry.system";
	public static final String MAINENTRY_ALL_EFFECTFLAG = "maindimentry.effectflag";
	/**
	 * This path pairs with MAINDIMENTRY_ENTRYAMOUNTUNIT, whose value is plain amountunit.
	 * getBillHeadProp uses the same bare key through parenttemplate instead, as
	 * parenttemplate.amountunit.
	 */
	public static final String MAINENTRY_ALL_AMOUNTUNIT = "maindimentry.amountunit";
    public static final String MAINENTRY_ALL_EXTMEM1 = "maindimentry.extmem1";
    public static final String MAINENTRY_ALL_EXTMEM2 = "maindimentry.extmem2";
    public static final String MAINENTRY_ALL_EXTMEM3 = "maindimentry.extmem3";
	/**
	 * String.join yields maindimentry.smartgelflag. Because the value comes from a method call, it
	 * is not a compile-time constant, so callers read it from this class at run time. The literal
	 * paths above are instead copied into callers when they compile.
	 */
	public static final String MAINENTRY_ALL_SMARTGELFLAG = String.join(".", HEAD_MAINDIMENTRY, MAINDIMENTRY_SMARTGELFLAG);
	
	public static final String DETAILENTRY_ALL_REMARK = "detailentry.remark";

	/**
	 * With only a private constructor, nothing outside this class can create an instance or extend
	 * it.
	 */
	private ReportProp() {
	}

	/**
	 * sourceidentry is listed by getBillHeadProp together with its fields rdi_reportdataid and
	 * sourcedocid. The SOURCEIDENTRY_ALL_ constants below spell the same two joined paths as
	 * literals.
	 */
	public static final String ENTRY_SOURCEID = "sourceidentry";


	public static final String ENTRY_RDI_REPORTDATAID = "rdi_reportdataid";
	public static final String ENTRY_SOURCEDOCID = "sourcedocid";

	public static final String SOURCEIDENTRY_ALL_RDI_REPORTDATAID = "sourceidentry.rdi_reportdataid";
	public static final String SOURCEIDENTRY_ALL_SOURCEDOCID = "sourceidentry.sourcedocid";


	/**
	 * Builds a new array on every call, so a caller can change it without affecting other callers.
	 * The list mixes constants, the literal keys name, exratetable and auditor, and paths joined
	 * with dots. For example, reportperiod plus reporttype gives reportperiod.reporttype, and
	 * currencyrange reaches three levels deep in currencyrange.fbasedataid.sourceid. Each of the
	 * sum, aux and source id entries is listed by its own key and then by each field path, as in
	 * sumentry followed by sumentry.sumorgreportid and sumentry.sumstatus.
	 */
	public static String[] getBillHeadProp() {
		return new String[]{HEAD_ID, "name", HEAD_BILLNO, HEAD_BODYSYS, "exratetable", HEAD_EXCHANGERATEDATE,
			    HEAD_ATTACHINFO, HEAD_REPORTPERIOD, HEAD_REPORTPERIOD+"."+"reporttype", HEAD_DECLARESTARTDATE, HEAD_DECLAREDEADLINE, HEAD_INITFLAG,
			    HEAD_PLANSTATUS, HEAD_BILLSTATUS, HEAD_PARENTTEMPLATE, HEAD_REFERENCEPERIOD, HEAD_PARENTTEMPLATE+"."+"amountunit",
			    "auditor", HEAD_REPORTORG, HEAD_PERIODLIST, HEAD_TEMPLATE_BAK,
			    HEAD_PERIODLIST+"."+"fbasedataid", HEAD_CURRENCYRANGE,
			    HEAD_CURRENCYRANGE+"."+"fbasedataid", HEAD_CURRENCYRANGE+"."+"fbasedataid"+"."+"sourceid",
			    HEAD_CURRENCYRANGE+"."+"fbasedataid"+"."+"id",HEAD_INFORMANT,
			    HEAD_REPORTPLANTYPE,HEAD_ISINNEROFFSET,HEAD_SUMENTRY,HEAD_SUMENTRY+"."+SUMENTRY_SUMORGREPORTID,HEAD_SUMENTRY+"."+SUMENTRY_SUMSTATUS,
			    ENTRY_AUX,ENTRY_AUX+"."+ENTRY_AUX_REPORT_DATA_ID,ENTRY_AUX+"."+ENTRY_AUX_BASE_DATA_TYPE,ENTRY_AUX+"."+ENTRY_AUX_CONTENT, ENTRY_SOURCEID,
			    ENTRY_SOURCEID+"."+ENTRY_RDI_REPORTDATAID,ENTRY_SOURCEID+"."+ENTRY_SOURCEDOCID,
			    };
	}

}
