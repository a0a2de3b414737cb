/*
 * Gives the entity identifiers the budget module uses to address its records. Every value carries
 * the fpm_ prefix except cas_fundflowitem and tmc_mq_record, which come from other modules. All
 * members are static final String literals, so they are compile-time constants that the compiler
 * copies into each caller. Changing a value therefore takes effect only after callers are rebuilt.
 * Several constants share one value, such as the deprecated member aliases and ENTITY_FPM_MEMBER.
 * A comparison on the text cannot tell which constant produced a given value. Matching on these
 * values is case-sensitive, so compare with equals.
 */
package kd.tmc.fpm.common.constant;

/**
 *	基础保存实体标识
 */
public class FpmEntityConst {
	
	/**
	 *	组织架构
	 */
	public static final String ENTITY_ORGREPORTTYPE = "fpm_orgreporttype";
	
	/**
	 *	维度体系管理
	 */
	public static final String ENTITY_BODYSYSMANAGE = "fpm_bodysysmanage";
	
	/**
	 *	维度成员模板
	 *	维度结构管理
	 * 	情景模板
	 */
	public static final String ENTITY_DIMENSIONMEMBER = "fpm_dimensionmember";
	
	/**
	 * Deprecated. Its value differs from ENTITY_DETAILPLANFIELDS only by the missing trailing s,
	 * so the two name different entities and must not be swapped.
	 */
	@Deprecated
	public static final String ENTITY_DETAILPLANFIELD = "fpm_detailplanfield";
	
	/**
	 * The value is a plain fpm_ key with no separator between custom and enum. Any text match must
	 * use it exactly as written.
	 */
	public static final String ENTITY_CUSTOMENUM = "fpm_customenum";
	
	/**
	 * Unlike most values here, this one keeps an underscore between period and batchadd. Code that
	 * builds or compares the key as text must include it.
	 */
	public static final String ENTITY_PERIOD_BATCHADD = "fpm_period_batchadd";
	
	/**
	 * Deprecated alias whose value equals ENTITY_FPM_MEMBER. ENTITY_PERIODMEMBER,
	 * ENTITY_SUBJECTMEMBER, ENTITY_SETLEMENTMEMBER and ENTITY_FPM_ORGMEMBER carry the same value
	 * too. All six constants therefore resolve to one entity, and a value comparison cannot tell
	 * them apart.
	 */
	@Deprecated
	public static final String ENTITY_MEMBERTEMPLETE = "fpm_member";
	
	/**
	 * Same value as ENTITY_FPM_MEMBER and marked deprecated. Referring to ENTITY_FPM_MEMBER gives
	 * an identical result.
	 */
	@Deprecated
	public static final String ENTITY_PERIODMEMBER = "fpm_member";
	
	/**
	 * Same value as ENTITY_FPM_MEMBER and marked deprecated. It names no entity of its own.
	 */
	@Deprecated
	public static final String ENTITY_SUBJECTMEMBER = "fpm_member";
	
	/**
	 * Same value as ENTITY_FPM_MEMBER and marked deprecated, like the three aliases above it.
	 */
	@Deprecated
	public static final String ENTITY_SETLEMENTMEMBER = "fpm_member";
	
	/**
	 * 现金流量项目
	 */
	public static final String ENTITY_FUNDFLOWITEM = "cas_fundflowitem";
	
	/**
	 * 预算维度
	 */
	public static final String ENTITY_FPM_DIMENSION = "fpm_dimension";
	/**
	 * 组织架构
	 */
	@Deprecated
	public static final String ENTITY_FPM_ORGMEMBER = "fpm_member";
	
	/**
	 * 科目公式设置
	 */
	public static final String ENTITY_FPM_SUBJECTFORMULA = "fpm_subjectformula";
	/**
	 * 模板基本信息
	 */
	public static final String ENTITY_FPM_TEMPLATEBASEINFO = "fpm_templatebaseinfo";
	
	/**
	 * 模板引用表
	 */
	public static final String ENTITY_FPM_TEMPLATE = "fpm_template";
	/**
	 * 模板引用表废弃处理。
	 */
	public static final String ENTITY_FPM_TEMPLATE_BAK = "fpm_template_bak";
	/**
	 * 币别组合管理
	 */
	public static final String ENTITY_FPM_CURRENCYMEMBER = "fpm_currencymember";
	
	/**
	 * 模板基本信息（原先1.0模板）
	 */
	public static final String ENTITY_FPM_TEMPLATEBASE = "fpm_templatebase";
	/**
	 * 明细模板
	 */
	public static final String ENTITY_FPM_TEMPLATE_DETAIL = "fpm_template_detail";
	
	/**
	 * 模板维度布局
	 */
	public static final String ENTITY_FPM_DIMLAYOUT = "fpm_dimlayout";
	
	/**
	 * 固定模板
	 */
	public static final String ENTITY_FPM_TEMPLATE_FIXED = "fpm_template_fixed";
	
	/**
	 * 科目设置
	 */
	public static final String ENTITY_FPM_ACCOUNTPROPSETTING = "fpm_accountpropsetting";
	
	/**
	 * Plural form of the deprecated ENTITY_DETAILPLANFIELD value. ENTITY_DETAILPLANFIELDS_DB
	 * extends this same value with a _db suffix, and each of the three names a separate entity.
	 */
	public static final String ENTITY_DETAILPLANFIELDS = "fpm_detailplanfields";
	
	/**
	 * 预算编制-单据库维度关联设置
	 */
	public static final String ENTITY_DETAILPLANFIELDS_DB = "fpm_detailplanfields_db";
	
	/**
	 * The value ends in rpt with no trailing b. A text search must use fpm_templateassignrpt as
	 * written rather than the constant's suffix.
	 */
	public static final String ENTITY_FPM_TEMPLATEASSIGNRPTB = "fpm_templateassignrpt";
	
	/**
	 * 业务树数据选择
	 */
	public static final String ENTITY_FPM_TREEDATASELECT = "fpm_treedataselect";
	/**
	 * 表单模型
	 */
	public static final String ENTITY_FPM_REPORT = "fpm_report";
	
	/**
	 * 流程填报运行表
	 */
	public static final String ENTITY_FPM_REPORT_PROCESS = "fpm_report_process";
	
	/**
	 * 表单填报运行表
	 */
	public static final String ENTITY_FPM_REPORTPREPARATION = "fpm_reportpreparation";
	/**
	 * 单据填报表
	 */
	public static final String ENTITY_FPM_REPORTPLAN = "fpm_reportplan";
	/**
	 * 基础预算维度成员
	 */
	public static final String ENTITY_FPM_MEMBER = "fpm_member";
	
	/**
	 * 自定义预算维度科目类别
	 */
	public static final String ENTITY_FPM_MEMBERSUBJECT = "fpm_membersubject";
	
	/**
	 * 调整申报时间
	 */
	public static final String ENTITY_FPM_MODIFYDECLARETIME = "fpm_modifydeclaretime";
	
	/**
	 * 报表附件表
	 */
	public static final String ENTITY_FPM_REPORTATTACHMENT = "fpm_reportattachment";
	
	/**
	 * 匹配规则
	 */
	public static final String ENTITY_FPM_MATCHRULE = "fpm_matchrule";
	/**
	 * 方案执行列表
	 */
	public static final String ENTITY_FPM_EXECUTEPLAN = "fpm_executeplan";
	/**
	 * 预算控制异常数据表
	 */
	public static final String ENTITY_FPM_ABNORMAL_CONDITION = "fpm_abnormal_condition";
	/**
	 * 单据类型控制配置表（原单据节点控制配置表）
	 */
	public static final String ENTITY_FPM_CONTROL_WAY_CONFIG = "fpm_controlwayconfig";
	
	/**
	 * 批量设置
	 */
	public static final String ENTITY_FPM_BATCH_SET = "fpm_batchset";
	/**
	 * 单据操作控制配置表
	 */
	public static final String ENTITY_FPM_BILL_OPERATION = "fpm_billoperation";
	
	/**
	 * 执行时间表(方案执行)
	 */
	public static final String ENTITY_FPM_EXECUTETIME = "fpm_executetime";
	
	/**
	 * 关联子报表
	 */
	public static final String ENTITY_FPM_LINKSUBREPORT = "fpm_linksubreport";
	/**
	 * 查询余额
	 */
	public static final String ENTITY_FPM_QUERYBALANCE = "fpm_querybalance";
	
	/**
	 * 预算调整
	 */
	public static final String ENTITY_FPM_REPORTPLAN_ADJUST = "fpm_reportplan_adjust";
	
	/**
	 * 导出进度
	 */
	public static final String ENTITY_FPM_EXPORTPROGRESS = "fpm_exportprogress";
	
	/**
	 * 内资归集
	 */
	public static final String ENTITY_FPM_INOUTCOLLECT = "fpm_inoutcollect";
	
	/**
	 * 内资归集基本信息
	 */
	public static final String ENTITY_FPM_INOUTBASEINFO = "fpm_inoutbaseinfo";
	
	/**
	 * 智能归集
	 */
	public static final String ENTITY_FPM_INTELLIGENTCOLLECT = "fpm_intelligentcollect";
	
	/**
	 * 定时方案生成
	 */
	public static final String ENTITY_FPM_CRONPLANGENERATE = "fpm_cronplangenerate";
	
	/**
	 * 定时方案维护
	 */
	public static final String ENTITY_FPM_CRONPLANMAINTAIN = "fpm_cronplanmaintain";
	
	/**
	 * 弃审原因
	 */
	public static final String ENTITY_FPM_ABANDONREASON = "fpm_abandonreason";
	
	/**
	 * 审批处理
	 */
	public static final String ENTITY_FPM_APPROVALDISPOSE = "fpm_approvaldispose";

	/**
	 * 资金计划归集方案
	 */
	public static final String ENTITY_FPM_SMARTCOLLECT = "fpm_smartcollect";
	
	/**
	 * 归集执行方案
	 */
	public static final String ENTITY_FPM_EXECSMARTCOLLECT = "fpm_execsmartcollect";

    /**
     * 归集日志详情
     */
    public static final String ENTITY_FPM_COLLECTLOG = "fpm_collectlog";

	/**
	 * 科目内部抵消规则配置
	 */
	public static final String ENTITY_FPM_SUBJECTCANCELCONFIG = "fpm_subjectcancelconfig";

	/**
	 * 内部抵消规则配置
	 */
	public static final String ENTITY_FPM_INTERNALCANCELRULE = "fpm_internalcancelrule";
	/**
	 * 内部抵消记录实体
	 */
	public static final String ENTITY_FPM_INTERNALCANCELRECORD = "fpm_innercancelrecord";
	/**
	 * 审批通过总计划额度
	 */
	public static final String ENTITY_FPM_APPROVEDPLANQUOTA = "fpm_approvedplanquota";
	/**
	 *审批通过总计划执行统计
	 */
	public static final String ENTITY_FPM_REPORTPLANSUM = "fpm_reportplansum";

	/**
	 * 汇总配置
	 */
	public static final String ENTITY_FPM_SUMMARYCONFIG = "fpm_summaryconfig";
    /**
     * 汇总配置-批量设置
     */
	public static final String ENTITY_FPM_SUMMARYCONFIGBATCHSET = "fpm_summaryconfigbatchset";
	/**
	 * 货币映射设置
	 */
	public static final String ENTITY_FPM_CURRENCYMAPCONFIG = "fpm_currencymapconfig";

	/**
	 * tmc基础消息列表实体
	 */
	public static final String ENTITY_TMC_MQ_RECORD = "tmc_mq_record";

	/**
	 * 单据租户申请定额评估
	 */
	public static final String ENTITY_FPM_FIXAMTEVALUATE = "fpm_fixamtevaluate";
	/**
	 * 单据关联申请明细评估
	 */
	public static final String ENTITY_FPM_DETAILAMTEVALUATE = "fpm_detailamtevaluate";
	/**
	 * 消息通知
	 */
	public static final String ENTITY_FPM_MESSAGEINFORM = "fpm_messageinform";
	/**
	 * 评估驳回意见表
	 */
	public static final String ENTITY_FPM_REPULSEOPINION = "fpm_repulseopinion";
	/**
	 * 模板报送关联信息
	 */
	public static final String ENTITY_FPM_TEMPLATE_ANALYSIS = "fpm_template_analysis";
	/**
	 * 报表校验规则
	 */
	public static final String ENTITY_FPM_REPORT_CHECK_RULE = "fpm_reportcheckrule";
	/**
	 * 辅助要素
	 */
	public static final String ENTITY_FPM_AUXILIARY_FIELDS = "fpm_auxiliaryfields";
	/**
	 * 正式发布模型成员
	 */
	public static final String ENTITY_FPM_METRIC_MEMBER = "fpm_metric_member";

	/**
	 * 执行偏差分析规则设置
	 */
	public static final String ENTITY_FPM_EXECBIASANALYS = "fpm_execbiasanalys";
	
	/**
	 * 预算维度批量设置
	 */
	public static final String ENTITY_FPM_BATCHSETTING = "fpm_batchsetting";
	
	/**
	 * 精细匹配方案
	 */
	public static final String ENTITY_FPM_ACCURATEMATCHSCHEME="fpm_accuratematchscheme";
	
	/**
	 * 计划数据汇总关联子报表实体
	 */
	public static final String ENTITY_FPM_PLAN_SUM_SUB_REPORT="fpm_plansumsubreport";
	
	/**
	 * 预算数据同步OLAP日志实体
	 */
	public static final String ENTITY_FPM_OLAP_SYNCLOG="fpm_olapsynclog";
	
	/**
	 * 预算-单据审批关联表单
	 */
	public static final String ENTITY_FPM_REPORT_BAK="fpm_report_bak";
	/**
	 * 预算系统参数配置
	 */
	public static final String ENTITY_FPM_GLOBAL_CONFIG="fpm_global_config";
	/**
	 * 权益、资金计划汇总表实体
	 */
	public static final String ENTITY_PLAN_SUMMARY = "fpm_plansummary";
	/**
	 * 资金头寸关联表
	 */
	public static final String ENTITY_FUND_POSITION = "fpm_fundpositiontable";
	/**
	 * 计划执行分析
	 * 计划执行分析查询
	 */
	public static final String ENTITY_EXEC_ANALYSIS = "fpm_planexecanalys";
	/**
	 * 综合查询
	 */
	public static final String ENTITY_SYNTHESIS_ANALYSIS = "fpm_synthesisquery";

	/**
	 * 联查执行记录
	 */
	public static final String ENTITY_FPM_LINK_EXEC_RECORD = "fpm_linkexecrecord";

	/**
	 * 管控修复更新日志
	 */
	public static final String ENTITY_FPM_CONTROL_UPDATE_INFO = "fpm_controlupdateinfo";
	/**
	 * 管控修复追溯日志
	 */
	public static final String ENTITY_FPM_CONTROL_TRACE_INFO = "fpm_controltraceinfo";

	/**
	 * 预算实时余额模型:实际发生额度实际字段配置
	 */
	public static final String ENTITY_FPM_ACTUAL_AMOUNT_FIELD = "fpm_actualamountfield";
	/**
	 * 预算管控检视记录
	 */
	public static final String ENTITY_FPM_EXEC_INSPECTION = "fpm_exec_inspection";
	/**
	 * 预算管控检视结果日志记录
	 */
	public static final String ENTITY_FPM_INSPECTION_LOG = "fpm_inspection_log";
	/**
	 * 预算管控检视检视结果配置表
	 */
	public static final String ENTITY_FPM_INSPECTION_CONFIG = "fpm_inspection_config";
	/**
	 * 错误单据信息表
	 */
	public static final String ENTITY_FPM_ERROR_BILL_INFO = "fpm_error_bill_info";
	/**
	 * 错误单据执行记录表
	 */
	public static final String ENTITY_FPM_ERROR_EXEC_RECORD = "fpm_error_execrecord";
    /**
     * 预算业务单据执行映射关系表
     */
    public static final String ENTITY_FPM_EXECUTE_PLAN_INFO = "fpm_executeplaninfo";

    /**
     * 预算业务单据信息表
     */
    public static final String FPM_BUSINESS_BILL_INFO = "fpm_businessbillinfo";

}
