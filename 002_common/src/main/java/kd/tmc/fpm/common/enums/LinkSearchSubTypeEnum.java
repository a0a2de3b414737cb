/*
 * Maps each link-search sub-parameter implementation class to one prebuilt instance, so a caller
 * holding only a fully qualified class name can get a ready LinkSearchSubParam. Lookup goes by the
 * class name and falls back to the generic default rather than returning null. The instance handed
 * out is the one the constant holds.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.common.param.DefaultBillLinkSearchSubParamImpl;
import kd.tmc.fpm.common.param.DefaultLinkSearchSubParamImpl;
import kd.tmc.fpm.common.param.LinkSearchApprovalImpl;
import kd.tmc.fpm.common.param.LinkSearchGatherLoggerSearchImpl;
import kd.tmc.fpm.common.param.LinkSearchInOutCollectImpl;
import kd.tmc.fpm.common.param.LinkSearchInnerCancelRecordImpl;
import kd.tmc.fpm.common.param.LinkSearchInoutRecordImpl;
import kd.tmc.fpm.common.param.LinkSearchInoutUpSearchImpl;
import kd.tmc.fpm.common.param.LinkSearchReportChangeParamImpl;
import kd.tmc.fpm.common.param.LinkSearchReportPlanImpl;
import kd.tmc.fpm.common.param.LinkSearchReportPlanListImpl;
import kd.tmc.fpm.common.param.LinkSearchSubParam;
import kd.tmc.fpm.common.param.LinkSearchSubReportParamImpl;
import kd.tmc.fpm.common.param.LinkSearchSumPlanRecordImpl;

/**
 * 穿透查询子参数实例枚举
 */
public enum LinkSearchSubTypeEnum {

	// 默认实现
	DEFAULT_IMPL(DefaultLinkSearchSubParamImpl.class, new DefaultLinkSearchSubParamImpl()),

	// 穿透查询重编报表
	LINK_SEARCH_SUB_REPORT(LinkSearchSubReportParamImpl.class, new LinkSearchSubReportParamImpl()),

	// 穿透查询变更记录
	LINK_SEARCH_REPORT_CHANGE(LinkSearchReportChangeParamImpl.class, new LinkSearchReportChangeParamImpl()),

	// 穿透查询出入账明细
	LINK_SEARCH_INOUT_RECORD(LinkSearchInoutRecordImpl.class, new LinkSearchInoutRecordImpl()),

	// 穿透查询额度已使用弹框查看
	LINK_SEARCH_REPORT_PLAN(LinkSearchReportPlanImpl.class, new LinkSearchReportPlanImpl()),

	// 穿透审批流程
	LINK_SEARCH_APPROVAL(LinkSearchApprovalImpl.class, new LinkSearchApprovalImpl()),

	// 穿透出入账明细 到上级单据查询
	LINK_SEARCH_INOUT_UP_SEARCH(LinkSearchInoutUpSearchImpl.class, new LinkSearchInoutUpSearchImpl()),

	// 穿透归集流水查询
	LINK_SEARCH_GATHER_LOGGER_SEARCH(LinkSearchGatherLoggerSearchImpl.class, new LinkSearchGatherLoggerSearchImpl()),

	// 穿透报表查询
	LINK_SEARCH_REPORT_PLAN_SEARCH(LinkSearchReportPlanListImpl.class, new LinkSearchReportPlanListImpl()),

	// 穿透内部抵消流水单查询
	LINK_SEARCH_INNER_CANCEL_RECORD(LinkSearchInnerCancelRecordImpl.class, new LinkSearchInnerCancelRecordImpl()),

	// 穿透汇总计划查询
	LINK_SEARCH_SUM_PLAN_RECORD(LinkSearchSumPlanRecordImpl.class, new LinkSearchSumPlanRecordImpl()),

	// 穿透出入账明细中的汇总查询
	LINK_SEARCH_IN_OUT_COLLECT(LinkSearchInOutCollectImpl.class, new LinkSearchInOutCollectImpl()),

	// 穿透回关业务单据默认实现
	DEFAULT_BILL_IMPL(DefaultBillLinkSearchSubParamImpl.class, new DefaultBillLinkSearchSubParamImpl());

	// 类型
	private Class<? extends LinkSearchSubParam> type;

	// 实例
	private LinkSearchSubParam instance;

	/**
	 * The constructor does not check that the instance belongs to the given type. Each constant
	 * passes a matching pair, and lookup by type relies on that pairing to return the right
	 * object.
	 */
	LinkSearchSubTypeEnum(Class<? extends LinkSearchSubParam> type, LinkSearchSubParam instance) {
		this.type = type;
		this.instance = instance;
	}

	public Class<? extends LinkSearchSubParam> getType() {
		return type;
	}

	/**
	 * Returns the same object on every call. It is created once, when the enum is initialized, so
	 * all callers share it.
	 */
	public LinkSearchSubParam getInstance() {
		return instance;
	}

	/**
	 * 根据类型全名称获取对象实现
	 *
	 * @param className 类型全名称
	 * @return 对象实现
	 */
	public static LinkSearchSubTypeEnum getLinkSearchSubTypeEnum(String className) {
		LinkSearchSubTypeEnum[] linkSearchSubTypeEnums = LinkSearchSubTypeEnum.values();
		for (LinkSearchSubTypeEnum linkSearchSubTypeEnum : linkSearchSubTypeEnums) {
			// Compares Class.getName(), the fully qualified name, so a simple name such as
			// "LinkSearchApprovalImpl" does not match;
			// "kd.tmc.fpm.common.param.LinkSearchApprovalImpl" returns LINK_SEARCH_APPROVAL.
			if (StringUtils.equals(linkSearchSubTypeEnum.getType().getName(), className)) {
				return linkSearchSubTypeEnum;
			}
		}
		// An unmatched name falls back to DEFAULT_IMPL, never to DEFAULT_BILL_IMPL, so callers
		// always receive a constant.
		return DEFAULT_IMPL;
	}
}
