/*
 * Aggregate root for a summary plan. It carries the plan's identity, system, summarising org,
 * summary type, reporting period and currencies, inner-transaction exclusion, exchange-rate table
 * and date, amount unit, attachment templates, statuses, declaration window and summary reports.
 * The summary report list starts as an empty list, while the other lists stay null until set. For
 * the boolean isInnerCancel, Lombok generates isInnerCancel() and setInnerCancel(). The last three
 * fields are not model fields; they are filled while summarising to hold report ids, period member
 * ids and currency rates, so the same queries need not run again.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import lombok.Getter;
import lombok.Setter;

/**
 * 汇总方案聚合根
 */
@Getter
@Setter
public class SumPlanRecord implements Serializable {

    /**
     * 汇总方案内码
     */
    private Long id;

    /**
     * 汇总方案编码
     */
    private String number;

    /**
     * 汇总方案名称
     */
    private String name;

    /**
     * 体系
     */
    private Long systemId;

    /**
     * 汇总组织
     */
    private Long reportOrg;

    /**
     * 汇总方式
     */
    private Long reportType;

    /**
     * 汇总频率ID
     */
    private Long reportPeriod;

    /**
     * 汇总类型：平行、分级
     */
    private SumPlanSumType sumPlanSumType;

    /**
     * 业务组织内码
     */
    private Long orgId;

    /**
     * 汇报频率
     */
    private Long reportPeriodTypeId;

    /**
     * 汇报期间
     */
    private Long reportPeriodId;

    /**
     * 汇报币种
     */
    private List<Long> currencyIdList;

    /**
     * 纳入范围
     */
    private int reportCount;

    /**
     * 汇总人
     */
    private Long sumUser;

    /**
     * 是否排除内部交易
     */
    private boolean isInnerCancel;

    /**
     * 汇率表
     */
    private Long exchangeRateTableId;

    /**
     * 指定日期
     */
    private Date rateDate;

    /**
     * 金额单位
     */
    private AmountUnit amountUnit;

    /**
     * 备注
     */
    private String remark;

    /**
     * 关联附件模板
     */
    private List<Long> attachtplIdList;

    /**
     * 汇总方案状态：草稿、上一次汇总异常、汇总中
     */
    private ReportStatus reportStatus;

    /**
     * Unlike the other ids here, the creator id is held as a String.
     */
    private String creatorId;

    /**
     * Bill status, kept apart from reportStatus, which tracks the state of the summary run.
     */
    private BillStatus status;

    /**
     * 开始日期
     */
    private Date declareStartDate;

    /**
     * 结束日期
     */
    private Date declareEndDate;

    /**
     * 汇总汇报单集合
     */
    private List<SumPlanReport> sumPlanReportList = new ArrayList<>(4);

    /**
     * 原始汇报单id
     */
    private List<Long> originalReportIdList;

    /**
     * 单据的主实体id
     */
    private Long mainReportId;

    /**
     * 非模型字段
     */
    //1、汇总时使用，减少查询次数。
    private List<Long> sumPlanReportIdList;
    //2、汇总时使用，减少查询次数。
    private List<Long> periodMemberIdList;
    //3、汇总时使用，减少查询次数。
    private Map<Long, Map<Long, BigDecimal>> currencyRateMap;
}
