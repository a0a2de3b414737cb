/*
 * Runs the report lifecycle of the fund plan: it generates plan reports from a preparation record,
 * loads them with rolled-forward and reference-period data, submits and saves them, fetches values
 * from matched business bills, and audits or un-audits them. Generation narrows the period
 * members, templates and org members, holds mutex locks on the template ids, and groups the work
 * into ReportGenerateInfo entries per org, period member and root template. It then lets
 * reportService build the reports and saves them, with any summary-plan records, in a new
 * transaction. Loading calls loadRollReportData, loadReferencePeriodReportData,
 * mergeDetailInputReportData and trySplitReportData in that order. Saving and submitting
 * recalculate through reportService and push a child table's data into its parent main table
 * before writing, while audit and un-audit change rows with batch SQL, carry amounts into or out
 * of the summary node's plan report, and rewrite the apply status of linked in/out pool records.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy.DimMemberMappingStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @see IReportBizService
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);
    /**
     * Collaborators are looked up from FpmServiceFactory once for each instance, either here or in
     * the constructor, and no method in this class reassigns them afterwards.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private ITemplateRepository tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    private IReportDataSaveService reportDataSaveService;
    private IInoutCollectRepository inoutCollectRep = FpmServiceFactory.getBizService(IInoutCollectRepository.class);
    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);
    private IDataSaveService dataSaveService;
    private ISyncShrekReportDataService shrekReportDataService;

    /**
     * Looks up the three save and sync services that have no field initialiser, so that every
     * collaborator is set before any method runs.
     */
    public ReportBizService() {
        reportDataSaveService = FpmServiceFactory.getBizService(IReportDataSaveService.class);
        dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        shrekReportDataService = FpmServiceFactory.getBizService(ISyncShrekReportDataService.class);
    }

    /**
     * Generates the plan reports that a preparation record allows for today. It resolves the
     * preparable period members, filters templates and org members, locks the template ids, finds
     * which org/period/template combinations have no report yet, computes start, close and rate
     * dates for each, and saves the generated reports and summary records. Problems found before
     * the lock, and the lock failing, come back as error messages in the result. Exceptions after
     * the lock is requested are rethrown as KDBizException, except save failures, which roll back
     * and return an error result.
     */
    @Override
    public FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId) {
        logger.info("Start Generating Report ...");
        FpmOperateResult<List<Long>> result = new FpmOperateResult<>();
        // The preparation record supplies the system id, the report period type id, the start and
        // close day rules, the close times and the exchange-rate settings used throughout this
        // method.
        ReportPrepare prepare = reportRepo.loadReportPrepare(prepareId);
        Long reportPeriodId = prepare.getReportPeriodId();
        Map<Long, ReportWorkCalendar> reportWorkCalendarMap = new HashMap<>(8);
        FundPlanSystem system = dimRepo.loadSystem(prepare.getSystemId());
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<DimMember> orgMemberList = orgDim.getAllDimMemberList();
        // The duty org is the org dimension member whose source id equals the system's org id. It
        // serves as the fallback work calendar owner, and get() throws NoSuchElementException if
        // no member matches.
        DimMember dutyOrg = orgMemberList.stream().filter(dimMember -> dimMember.getSourceId().equals(system.getOrgId())).findFirst().get();
        if (!system.isEnable()) {
            result.addErrMessage(ResManager.loadKDString("当前体系已被禁用，无法生成报表。", "ReportBizService_0", "tmc-fpm-business"));
            return result;
        }
        // The report period id of the preparation identifies one period type of the system, such
        // as month or week. It decides which child period members are collected below.
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        //获取这个期间类型的期间集合
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodMemberList = periodDim.getMemberList(PeriodMember.class);
        if (CollectionUtils.isEmpty(periodMemberList)) {
            result.addErrMessage(ResManager.loadKDString("编报类型未查询到期间成员", "ReportBizService_1", "tmc-fpm-business"));
            return result;
        }
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // Each top-level period member contributes its descendants that have this period type and
        // report period id. For MONTH_WEEK types, the YEAR_WEEK children are also collected, so
        // both kinds of week members are candidates.
        for (PeriodMember periodMember : periodMemberList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(), reportPeriodId));
            if (PeriodType.MONTH_WEEK == periodType.getPeriodType()) {
                reportPeriodMemList.addAll(periodMember
                        .getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodId));
            }
        }
        if (CollectionUtils.isEmpty(reportPeriodMemList)) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员", "ReportBizService_2", "tmc-fpm-business"));
            return result;
        }

        // 按开始日期提前n天过滤可编制期间
        Date nowDate = new Date();
        Date startDateEnd = new Date();

        // For PERIOD_START_BEFORE, a period may be prepared startDateDay calendar days before it
        // begins. With today as 10 March and startDateDay 5, startDateEnd is 15 March, so a period
        // starting on 15 March qualifies and one starting on 16 March does not.
        if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
            startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
        } else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {
            // The walk starts from midnight because Set.contains compares exact Date instants, and
            // an entry in the calendar set can only match a stepped date that has the same time of
            // day.
            startDateEnd = WorkCalenderLoadUtils.getMidnightDateTime();
            Date nextYear = DateUtils.getNextYear(nowDate, 1);
            ReportWorkCalendar workCalendar = getWorkCalendar(new HashMap<>(1), dutyOrg, nowDate, nextYear);
            // With no calendar, or one without a start date or without any dates, the lead falls
            // back to plain calendar days, exactly as in PERIOD_START_BEFORE.
            if (workCalendar == null || workCalendar.getStartDate() == null || workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
                startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
            } else {
                Set<Date> calendarSet = workCalendar.getCalendarSet();
                int index = 0;
                // Moves forward one day at a time and counts only the days found in the calendar
                // set, stopping after startDateDay working days. With startDateDay 2 and a weekend
                // in between, Friday's run reaches Tuesday, because only Monday and Tuesday are
                // counted.
                while (index < prepare.getStartDateDay()) {
                    // Once the walk passes the one-year bound of the loaded calendar, the
                    // remaining count is added as calendar days in one step and the loop ends, so
                    // a short calendar cannot cause an endless loop.
                    if (startDateEnd.compareTo(nextYear) > 0) {
                        startDateEnd = DateUtils.getNextDay(startDateEnd, prepare.getStartDateDay() - index - 1);
                        break;
                    }
                    startDateEnd = DateUtils.getNextDay(startDateEnd, 1);
                    if (calendarSet.size() > 0 && calendarSet.contains(startDateEnd)) {
                        index++;
                    }
                }
            }
        }

        // 期间开始日期不早于当前月的第一天
        Date currMonthFirstDay = DateUtils.getFirstDayOfCurMonth();

        Date finalStartDateEnd = startDateEnd;
        // Keeps periods that start between the first day of the current month and startDateEnd,
        // both ends inclusive. With today as 10 March and startDateEnd as 15 March, a period
        // starting on 1 March or 15 March stays, while one starting on 28 February or 1 April is
        // dropped.
        reportPeriodMemList = reportPeriodMemList.stream()
                .filter(periodItem -> currMonthFirstDay.compareTo(periodItem.getStartDate()) <= 0 &&
                        finalStartDateEnd.compareTo(periodItem.getStartDate()) >= 0
                )
                .collect(Collectors.toList());

        // 过滤可用期间成员
        List<PeriodMember> unEnableList = reportPeriodMemList.stream()
                .filter(periodMember -> !periodMember.isEnable()).collect(Collectors.toList());
        // Disabled periods produce a tip, not an error, and generation continues with the enabled
        // ones. An error is returned only when none remain.
        if (!CollectionUtils.isEmpty(unEnableList)) {
            List<String> nameList = unEnableList.stream().map(DimMember::getName).collect(Collectors.toList());
            result.addTipsMessage(String.format(
                    ResManager.loadKDString("期间【%1$s】被禁用，数据生成已跳过。", "ReportBizService_3", "tmc-fpm-business"), String.join(",", nameList)
            ));
        }
        reportPeriodMemList = reportPeriodMemList.stream()
                .filter(DimMember::isEnable).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(reportPeriodMemList)) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员", "ReportBizService_4", "tmc-fpm-business"));
            return result;
        }
        // The final copy is needed because later lambdas and nested loops read the period list
        // after the variable has been reassigned.
        final List<PeriodMember> finalReportPeriodMemList = reportPeriodMemList;

        List<ReportTemplate> templateList = tempRepo.loadTemplateByPeriodType(prepare.getSystemId(), reportPeriodId);
        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板", "ReportBizService_5", "tmc-fpm-business"));
            return result;
        }

        // 过滤可用的模板
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(prepare.getSystemId(), reportPeriodId);
        Map<Long, Boolean> orgAndSumMapTep = null;
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            orgAndSumMapTep = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
        }
        final Map<Long, Boolean> orgAndSumMap = orgAndSumMapTep;
        // A template qualifies when it is released, enabled and a main table, and has at least one
        // assigned org. Planning templates always qualify this way, while summary templates need a
        // summary config for this report type.
        templateList = templateList.stream()
                .filter(item -> item.isRelease() && item.isEnable() && item.isMainTable()
                        && !CollectionUtils.isEmpty(item.getUserIdList())
                        && (item.getTemplateUse() == TemplateUseType.PLANING || (item.getTemplateUse() == TemplateUseType.SUMMARY && orgAndSumMap != null)))
                .collect(Collectors.toList());
        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板", "ReportBizService_6", "tmc-fpm-business"));
            return result;
        }
        // Collectors.toMap without a merge function throws IllegalStateException if two templates
        // share an id.
        Map<Long, ReportTemplate> templateMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, Function.identity()));

        Dimension dimensionOfOrg = system.getMainDimensionByDimType(DimensionType.ORG);
        List<Long> enableOrgIds = dimensionOfOrg.getAllDimMemberList().stream()
                .filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());

        // The template's user id list is compared with org dimension member ids, so only the ids
        // of enabled org members remain. A template whose orgs are all disabled keeps an empty
        // list here, and it still gets no reports later.
        Map<Long, List<Long>> templateUserMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, obj -> {
            return obj.getUserIdList().stream().filter(userid -> !CollectionUtils.isEmpty(enableOrgIds) && enableOrgIds.contains(userid)).collect(Collectors.toList());
        }, (o1, o2) -> o1));

        // Summary templates keep only the orgs marked as sum audit nodes. A summary template left
        // with no org is removed from templateList, though it remains a key of templateMap and
        // templateUserMap. Every later loop walks templateList, so it is not generated.
        for (Map.Entry<Long, List<Long>> next : templateUserMap.entrySet()) {
            Long tplId = next.getKey();
            ReportTemplate template = templateMap.get(tplId);
            if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
                List<Long> orgIdS = templateUserMap.get(tplId);

                List<Long> needRemove = new ArrayList<>(orgIdS.size());
                for (Long orgId : orgIdS) {
                    // Orgs that are not sum audit nodes are removed from summary templates. A
                    // missing org id counts as not a sum audit node.
                    if (orgAndSumMap != null && !Boolean.TRUE.equals(orgAndSumMap.get(orgId))) {
                        needRemove.add(orgId);
                    }
                }
                // orgIdS is the list stored in templateUserMap, so removeAll changes the map entry
                // that the condition loop reads later.
                orgIdS.removeAll(needRemove);
                if (orgIdS.size() == 0) {
                    templateList.remove(template);
                }
            }
        }

        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板", "ReportBizService_7", "tmc-fpm-business"));
            return result;
        }

        // Each root template is mapped to the child template ids named in its account settings,
        // such as subordinate or analysis tables. These children are generated with the root and
        // must be locked with it.
        Map<Long, List<Long>> templateAndSubMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, item -> {
            return item.getAccountSettings().stream().filter(accountItem -> accountItem.getChildTemplateId() != null).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toList());
        }, (k1, k2) -> k1));
        List<String> requestIds = new ArrayList<>(10);
        List<String> requestSuccessIds = new ArrayList<>(10);
        List<String> requestFailIds = new ArrayList<>(5);
        requestIds.addAll(templateAndSubMap.keySet().stream().map(item -> item.toString()).collect(Collectors.toList()));
        List<String> subValues = templateAndSubMap.values().stream().flatMap(Collection::stream).map(item -> item.toString()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(subValues)) {
            requestIds.addAll(subValues);
        }
        // Requests the genReport mutex under fpm_template for every root and child template id at
        // once. The result maps each id string to whether its lock was obtained.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, "fpm_template", "genReport");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if(entry.getValue()){
                    requestSuccessIds.add(key);
                }else{
                    requestFailIds.add(key);
                }
            }
            // If any template is locked elsewhere, the whole run is refused. The finally block
            // still releases the ids that were obtained, so a partial acquisition is not left
            // behind.
            if(requestFailIds.size() > 0){
                result.addErrMessage(ResManager.loadKDString("数据正在处理中，请稍后重试","ReportBizService_8","tmc-fpm-business"));
                return result;
            }

            // Builds one condition for each template, enabled period and org of the template, and
            // more conditions for each child template with the same org and period. For example, 2
            // templates, 3 periods and 4 orgs give 24 root conditions, plus 12 more for each child
            // template of each root template.
            List<ReportUniqueCondition> conditionList = new ArrayList<>();
            for (ReportTemplate template : templateList) {
                for (PeriodMember periodMemberItem : finalReportPeriodMemList) {
                    // A period that starts before the template's effective date is skipped for
                    // that template. A null effective date means every period qualifies.
                    if (template.getEffectiveDate() != null && template.getEffectiveDate().compareTo(periodMemberItem.getStartDate()) > 0) {
                        continue;
                    }
                    // The list is never null, because templateUserMap was built from these same
                    // templates. An empty list is only logged and produces no conditions.
                    List<Long> reportOrgIds = templateUserMap.get(template.getId());
                    if (CollectionUtils.isEmpty(reportOrgIds)) {
                        logger.info("No enable reportOrg of Template:{}", template.getId());
                    }
                    for (Long reportOrgId : reportOrgIds) {
                        ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();
                        reportUniqueCondition.setReportOrgId(reportOrgId);
                        reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
                        reportUniqueCondition.setTemplateId(template.getId());
                        conditionList.add(reportUniqueCondition);
                    }
                    //子模板的拆分
                    List<Long> subTemplateIds = templateAndSubMap.get(template.getId());
                    if (!CollectionUtils.isEmpty(subTemplateIds)) {
                        for (Long subTemplateId : subTemplateIds) {
                            for (Long reportOrgId : reportOrgIds) {
                                ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();
                                reportUniqueCondition.setReportOrgId(reportOrgId);
                                reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
                                reportUniqueCondition.setTemplateId(subTemplateId);
                                // The parent template id makes the child share its root's
                                // ReportGenerateInfo key in the loop below, so both are generated
                                // as one report set.
                                reportUniqueCondition.setParentTemplateId(template.getId());
                                //从属||分析模板直接挂载到根模板后面
                                conditionList.add(reportUniqueCondition);
                            }
                        }
                    }
                }
            }

            // Batch Query exist
            Map<ReportUniqueCondition, Boolean> existResult = reportRepo.loadReportGenInfo(conditionList);
            boolean hasNotExistRecord = existResult.containsValue(false);

            if (!hasNotExistRecord) {
                result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成", "ReportBizService_9", "tmc-fpm-business"));
                return result;
            }
            // Only the combinations without a report go forward. needBackupTemplateIdList holds
            // one entry per condition, so a template id repeats once for each org and period.
            List<ReportUniqueCondition> unGenInfoList = existResult.entrySet().stream()
                    .filter(item -> !item.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
            List<Long> needBackupTemplateIdList = unGenInfoList.stream().map(ReportUniqueCondition::getTemplateId).collect(Collectors.toList());

            // Statistical analysis templates of the root templates being generated are backed up
            // as well, so that buildSumPlanRecord can later find their backup copies.
            List<Long> anaysisTplIdS = templateList.stream()
                    .filter(item -> needBackupTemplateIdList.contains(item.getId()) && item.getStatAnalysisTemplateList() != null)
                    .map(ReportTemplate::getStatAnalysisTemplateList).flatMap(Collection::stream)
                    .map(ReportTemplate::getId).collect(Collectors.toList());
            needBackupTemplateIdList.addAll(anaysisTplIdS);

            // 批量进行备份
            List<ReportTemplate> backupTemplateList = tempRepo.backupTemplateList(needBackupTemplateIdList);

            List<ReportGenerateInfo> reportGenerateInfoList = new ArrayList<>(5);
            /**
             * key:${reportOrgId}#{periodMemberId}#{parentTemplateId}
             */
            Map<String, ReportGenerateInfo> reportGenerateInfoMap = reportGenerateInfoList.stream().collect(Collectors.toMap(item -> {
                String keyStr = String.join("#",
                        item.getReportOrgId() + "",
                        item.getPeriodMemberId() + "",
                        item.getParentTemplateId() + "");
                return keyStr;
            }, Function.identity(), (k1, k2) -> k1));

            Map<Long, DimMember> orgMap = orgMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1, k2) -> k1));
            Map<Long, PeriodMember> periodMap = finalReportPeriodMemList.stream().collect(Collectors.toMap(PeriodMember::getId, Function.identity(), (k1, k2) -> k1));
            // Backup copies are keyed by getCopyId, the id of the template they were copied from.
            // A condition's template id therefore leads straight to the copy to attach.
            Map<Long, ReportTemplate> backTemplateMap = backupTemplateList.stream().collect(Collectors.toMap(ReportTemplate::getCopyId, Function.identity(), (k1, k2) -> k1));

            // Caches the computed start, close and rate dates for each pair of period member and
            // org. Other templates of the same pair then reuse them and need no new calendar
            // lookups.
            Map<Set<Long>, JSONObject> createdDateMap = new HashMap<>(16);
            // Calendars for the backward working-day walk are loaded from 365 days before the
            // current month's first day up to startDateEnd, which limits how far back that walk
            // can use real working days.
            Date dateFrom = DateUtils.getLastDay(currMonthFirstDay, 365);
            for (ReportUniqueCondition reportUniqueCondition : unGenInfoList) {
                Long currPeriodMemId = reportUniqueCondition.getReportPeriodId();
                Long currReportOrgId = reportUniqueCondition.getReportOrgId();
                Set<Long> periodOrgKey = new HashSet<>();
                periodOrgKey.add(currPeriodMemId);
                periodOrgKey.add(currReportOrgId);

                // Root conditions use their own template id, and child conditions use their
                // parent's id, so both form the same key.
                Long parentTemplateId = reportUniqueCondition.getParentTemplateId() == null ?
                        reportUniqueCondition.getTemplateId() : reportUniqueCondition.getParentTemplateId();

                String reportGenerateInfoKey = String.format("%s#%s#%s",
                        currReportOrgId + "", currPeriodMemId + "", parentTemplateId + "");
                ReportGenerateInfo reportGenerateInfo = reportGenerateInfoMap.get(reportGenerateInfoKey);
                //还没有生成对应数据
                if (reportGenerateInfo == null) {
                    reportGenerateInfo = new ReportGenerateInfo();
                    OrgMember orgMember = (OrgMember) orgMap.get(currReportOrgId);
                    //判断期间日期是否覆盖主体的启用日期
                    PeriodMember periodMemberItem = periodMap.get(currPeriodMemId);
                    // The org is skipped for this period when it is enabled only after the period
                    // ends, or disabled before the period starts. This check is made only when an
                    // enable date is set, and a skipped condition adds no template.
                    if (orgMember.getEnableDate() != null && (orgMember.getEnableDate().compareTo(periodMemberItem.getEndDate()) > 0 || (orgMember.getDisableDate() != null && orgMember.getDisableDate().compareTo(periodMemberItem.getStartDate()) < 0))) {
                        continue;
                    }

                    JSONObject dataInfo = createdDateMap.get(periodOrgKey);
                    if (dataInfo == null) {
                        Date periodStartDate = periodMemberItem.getStartDate();
                        // 修正起始日期
                        Date startDate = periodStartDate;
                        // Moves the start date back by startDateDay calendar days. A period
                        // starting on 1 April with startDateDay 3 gets a start date of 29 March.
                        if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
                            startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
                        } else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {
                            // The working-day rule tries the report org's own calendar first and
                            // falls back to the duty org's. Both are cached in
                            // reportWorkCalendarMap by org source id.
                            ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap, orgMember, dateFrom, finalStartDateEnd);
                            if (workCalendar == null) {
                                workCalendar = getWorkCalendar(reportWorkCalendarMap, dutyOrg, dateFrom, finalStartDateEnd);
                            }
                            if (workCalendar == null || workCalendar.getStartDate() == null || workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
                                startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
                            } else {
                                Set<Date> calendarSet = workCalendar.getCalendarSet();
                                int index = 0;
                                // Moves back one day at a time and counts only the days in the
                                // calendar set. Once the date falls before the calendar's first
                                // day, the remaining count is taken as calendar days in one step.
                                while (index < prepare.getStartDateDay()) {
                                    if (startDate.compareTo(workCalendar.getStartDate()) < 0) {
                                        startDate = DateUtils.getLastDay(startDate, prepare.getStartDateDay() - index - 1);
                                        break;
                                    }
                                    startDate = DateUtils.getLastDay(startDate, 1);
                                    if (calendarSet.size() > 0 && calendarSet.contains(startDate)) {
                                        index++;
                                    }
                                }
                            }
                        }
                        // 修正截止日期
                        Date endDate = periodMemberItem.getEndDate();
                        // A close type of PERIOD_START_BEFORE puts the close day closeDateDay days
                        // before the period start, while PERIOD_END_BEFORE counts back from the
                        // period end. Any other type closes on the period end date.
                        if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_START_BEFORE) {
                            endDate = DateUtils.getLastDay(periodStartDate, prepare.getCloseDateDay());
                        } else if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_END_BEFORE) {
                            endDate = DateUtils.getLastDay(endDate, prepare.getCloseDateDay());
                        }
                        LocalTime closeTime = prepare.getCloseTime();
                        // 判断下级组织截止时间是否生效
                        if (prepare.isCtrOrgLevel() &&
                                ((prepare.getReportPreSubLevel() == ReportPreSubLevel.SIX_AND_BELOW && orgMember.getLevel() >= 6)
                                        || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FIVE_AND_BELOW && orgMember.getLevel() >= 5)
                                        || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FOUR_AND_BELOW && orgMember.getLevel() >= 4)
                                        || (prepare.getReportPreSubLevel() == ReportPreSubLevel.THREE_AND_BELOW && orgMember.getLevel() >= 3)
                                        || (prepare.getReportPreSubLevel() == ReportPreSubLevel.TWO_AND_BELOW && orgMember.getLevel() >= 2))) {
                            closeTime = prepare.getSubCloseTime();
                        }
                        //Date类型转化成LocalDate类型
                        Instant instant = endDate.toInstant();
                        ZoneId zoneId = ZoneId.systemDefault();
                        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                        LocalDateTime localDateTime = LocalDateTime.of(localDate, closeTime);
                        endDate = Date.from(localDateTime.atZone(zoneId).toInstant());

                        // 修正汇率日期
                        ReportPreRateDateType rateDateType = prepare.getRateDateType();
                        Date rateDate = null;
                        // REPORT_START_CUR uses the computed start date, and PERIOD_STARTDAY_CUR
                        // uses the period's own start. PERIOD_LASTMONTH_END uses the last day of
                        // the month before the start date, so a March start date gives the last
                        // day of February. PERIOD_MONTHFIRST_FIRST uses the first day of the
                        // period's month, and any other type leaves the rate date null.
                        if (ReportPreRateDateType.REPORT_START_CUR == rateDateType) {
                            rateDate = startDate;
                        } else if (ReportPreRateDateType.PERIOD_LASTMONTH_END == rateDateType) {
                            Date lastMonth = DateUtils.getLastMonth(startDate, 1);
                            rateDate = DateUtils.getLastDayOfMonth(lastMonth);
                        } else if (ReportPreRateDateType.PERIOD_STARTDAY_CUR == rateDateType) {
                            rateDate = periodStartDate;
                        } else if (ReportPreRateDateType.PERIOD_MONTHFIRST_FIRST == rateDateType) {
                            rateDate = DateUtils.getFirstDayOfMonth(periodStartDate);
                        }

                        dataInfo = new JSONObject();
                        dataInfo.put("startDate", startDate);
                        dataInfo.put("endDate", endDate);
                        dataInfo.put("rateDate", rateDate);
                        createdDateMap.put(periodOrgKey, dataInfo);
                    }
                    Date startDate = dataInfo.getDate("startDate");
                    Date endDate = dataInfo.getDate("endDate");
                    Date rateDate = dataInfo.getDate("rateDate");
                    reportGenerateInfo.setSystemId(prepare.getSystemId());
                    reportGenerateInfo.setCloseDate(endDate);
                    reportGenerateInfo.setExchangeRateDate(rateDate);
                    reportGenerateInfo.setExchangeRateTableId(prepare.getExchangeRateTableId());
                    reportGenerateInfo.setReportOrgId(currReportOrgId);
                    // The report period id here is the period type id of the preparation, while
                    // periodMemberId is the concrete period member being generated.
                    reportGenerateInfo.setReportPeriodId(prepare.getReportPeriodId());
                    reportGenerateInfo.setPeriodMemberId(currPeriodMemId);
                    reportGenerateInfo.setParentTemplateId(parentTemplateId);
                    reportGenerateInfo.setStartDate(startDate);
                    reportGenerateInfoList.add(reportGenerateInfo);
                    reportGenerateInfoMap.put(reportGenerateInfoKey, reportGenerateInfo);
                }
                // Each root or child template that reaches this point adds its backup copy to the
                // entry's template list. One ReportGenerateInfo thus carries the root template and
                // its children for one org and period member.
                List<ReportTemplate> reportTemplates = reportGenerateInfo.getTemplateList();
                reportTemplates = reportTemplates == null ? new ArrayList<>(5) : reportTemplates;
                reportGenerateInfo.setTemplateList(reportTemplates);
                ReportTemplate reportTemplate = backTemplateMap.get(reportUniqueCondition.getTemplateId());
                reportTemplates.add(reportTemplate);
            }
            // The list can be empty even when missing conditions existed, because every one of
            // them may have been skipped by the org's enable and disable dates.
            if (CollectionUtils.isEmpty(reportGenerateInfoList)) {
                result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成", "ReportBizService_10", "tmc-fpm-business"));
                return result;
            }

            FpmOperateResult<List<Report>> genResult = reportService.generateReport(system, reportGenerateInfoList);
            List<Report> allReportList = genResult.getData();
            // Runs before saving because it gives the summary-plan reports their database ids,
            // which the records must refer to.
            List<SumPlanRecord> sumPlanRecords = buildSumPlanRecord(allReportList, system, backTemplateMap);
            // Reports and summary records are written in their own new transaction. A failure
            // rolls back both and returns an error result instead of throwing.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    logger.info("Generated Report, Saving {} Reports into DB ", allReportList.size());
                    List<Long> ids = reportRepo.saveReportWithoutData(allReportList);
                    List<Long> sumPlanRecordIdList = null;
                    if (!CollectionUtils.isEmpty(sumPlanRecords)) {
                        logger.info("Generated Sumplan Record, Saving {} Records into DB ", sumPlanRecords.size());
                        sumPlanRecordIdList = sumPlanRepository.saveSumPlanRecord(sumPlanRecords);
                    }

                    result.setData(ids);
                    // The message carries the saved summary-record ids. It is sent only when
                    // records were saved and, like the saves, inside the transaction block.
                    if (!CollectionUtils.isEmpty(sumPlanRecordIdList)) {
                        //发送消息通知进行异步汇总
                        TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
                        TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
                        tmcmqSendDTO.setAppId("fpm");
                        tmcmqSendDTO.setBusinessType(MQBusinessTypeEnum.FPM_SUMPLAN_SUM);
                        tmcmqSendDTO.setMsgContent(sumPlanRecordIdList);
                        tmcmqSendDTO.setTopicName("fpm.sum_plan_sum");
                        tmcmqPublisher.sendMsg(tmcmqSendDTO);
                    }
                    logger.info("Finish Generating Report ...");
                } catch (Exception e) {
                    h.markRollback();
                    logger.error("生成报表-报表入库异常", e);
                    return FpmOperateResult.error(String.format(ResManager.loadKDString("生成报表-报表入库异常：%1$s", "ReportBizService_11", "tmc-fpm-business"), e.getMessage()));
                }
            }
        } catch (Exception ex) {
            // Any other failure is logged and rethrown with the exception serialised to JSON as
            // the message.
            logger.error(ex);
            throw new KDBizException(JSONObject.toJSONString(ex));
        } finally {
            //释放互斥锁
            MutexServiceHelper.batchRelease(requestSuccessIds,"fpm_template","genReport");
        }
        return result;
    }

    /**
     * Returns the work calendar of the org's source id and caches it in the caller's map. It
     * returns null for a null org or an org without a calendar, and these misses are not cached,
     * so existCalendar is checked again on each call. A calendar cached by an earlier call is
     * returned even when the date range asked for now is different.
     */
    private ReportWorkCalendar getWorkCalendar(Map<Long, ReportWorkCalendar> reportWorkCalendarMap, DimMember orgMember,
                                               Date dateFrom, Date dateTo) {
        if (orgMember == null) {
            return null;
        }
        Long sourceId = orgMember.getSourceId();
        if (reportWorkCalendarMap.containsKey(sourceId)) {
            return reportWorkCalendarMap.get(sourceId);
        }

        if (!WorkCalenderLoadUtils.existCalendar(sourceId)) {
            return null;
        }
        ReportWorkCalendar reportWorkCalendar = WorkCalenderLoadUtils.loadWorkCalendar(orgMember, dateFrom, dateTo);
        reportWorkCalendarMap.put(orgMember.getSourceId(), reportWorkCalendar);
        return reportWorkCalendar;
    }

    /**
     * 构建汇总参数记录
     *
     * @param reportList      报表
     * @param system          体系
     * @param backTemplateMap 备份模板
     * @return 汇总记录
     */
    private List<SumPlanRecord> buildSumPlanRecord(List<Report> reportList, FundPlanSystem system, Map<Long, ReportTemplate> backTemplateMap) {
        // Builds one summary record for each summary-plan main report. The record lists that
        // report together with the child summary reports generated for the same org, first period
        // member and root template. The count also includes the analysis templates, whose backup
        // ids are stored for attachment.
        List<Report> sumPlanReportList = reportList.stream()
                .filter(item -> item.getReportPlanType() == ReportPlanType.SUMPLAN).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sumPlanReportList)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // 批量生成id
        long[] newIdS = DB.genLongIds("fpm_report", sumPlanReportList.size());
        for (int i = 0; i < sumPlanReportList.size(); i++) {
            Report report = sumPlanReportList.get(i);
            report.setId(newIdS[i]);
        }
        List<Report> mainReportList = sumPlanReportList.stream()
                .filter(item -> item.getTemplate().isMainTable()).collect(Collectors.toList());
        List<SumPlanRecord> sumPlanRecordList = new ArrayList<>(mainReportList.size());
        for (Report report : mainReportList) {
            List<Report> currSameReportList = new ArrayList<>(16);
            currSameReportList.add(report);

            ReportTemplate template = report.getTemplate();
            // Every summary main template is expected to have a currency dimension, and get()
            // throws NoSuchElementException if it does not. The currency scope becomes the
            // record's currency list.
            TemplateDim currencyTplDim = template.getAllTemplateDim().stream()
                    .filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
            List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();

            // The analysis templates are looked up in backTemplateMap, which is keyed by the
            // original template id, to reach the ids of their backup copies.
            List<Long> anaBakTplIdList = statAnalysisTemplateList == null ? new ArrayList<>(0) : statAnalysisTemplateList.stream()
                    .map(item -> backTemplateMap.get(item.getId()).getId()).collect(Collectors.toList());
            int analysisSize = anaBakTplIdList.size();

            List<OrgMember> companyMemberList = report.getCompanyMemberList();
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            Long reportPeriodId = periodMemberList.get(0).getId();
            Long reportOrgId = companyMemberList.get(0).getId();

            logger.info("当前汇总主表：id:{}，reportOrgId:{}，reportPeriodId:{}", report.getId(), reportOrgId, reportPeriodId);

            // Child reports belong to this main report when their parent template id equals the
            // main template's copy id, that is the original root template id, and their org and
            // first period member match.
            currSameReportList.addAll(sumPlanReportList.stream()
                    .filter(item -> {
                        if (item.getParentTemplateId() == null) {
                            return false;
                        }
                        return item.getParentTemplateId().equals(template.getCopyId()) &&
                                item.getCompanyMemberList().get(0).getId().equals(reportOrgId)
                                && item.getPeriodMemberList().get(0).getId().equals(reportPeriodId);
                    }).collect(Collectors.toList())
            );

            logger.info("当前汇总主表+子表数量：{}", currSameReportList.size());

            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            sumPlanRecord.setSumPlanReportIdList(report.getPeriodMemberList().stream()
                    .map(DimMember::getId).collect(Collectors.toList()));
            sumPlanRecord.setSystemId(report.getSystemId());
            sumPlanRecord.setName(report.getName());
            sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
            sumPlanRecord.setReportOrg(reportOrgId);
            sumPlanRecord.setReportType(periodMemberList.get(0).getPeriodTypeId());
            sumPlanRecord.setReportPeriod(reportPeriodId);
            sumPlanRecord.setOriginalReportIdList(currSameReportList.stream().map(Report::getId).collect(Collectors.toList()));
            sumPlanRecord.setSumPlanSumType(SumPlanSumType.REPORTPLAN);
            sumPlanRecord.setOrgId(reportOrgId);
            sumPlanRecord.setReportPeriodTypeId(report.getReportPeriodType().getReportPeriodId());
            sumPlanRecord.setReportPeriodId(reportPeriodId);
            sumPlanRecord.setCurrencyIdList(currencyTplDim.getMemberScope());
            // The report count adds the main report, its child reports and the analysis templates.
            // One main report, two children and one analysis template give 4.
            sumPlanRecord.setReportCount(currSameReportList.size() + analysisSize);
            sumPlanRecord.setExchangeRateTableId(report.getExchangeRateTableId());
            sumPlanRecord.setRateDate(report.getExchangeRateDate());
            sumPlanRecord.setAmountUnit(template.getAmountUnit());
            //关联被汇总的计划编制
            sumPlanRecord.setSumPlanReportIdList(currSameReportList.stream().map(Report::getId).collect(Collectors.toList()));
            sumPlanRecord.setAttachtplIdList(anaBakTplIdList);
            sumPlanRecord.setDeclareStartDate(report.getStartDate());
            sumPlanRecord.setDeclareEndDate(report.getCloseDate());
            sumPlanRecord.setPeriodMemberIdList(report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            sumPlanRecordList.add(sumPlanRecord);
        }
        return sumPlanRecordList;
    }

    /**
     * Loads a report with roll data and reference-period data, loading the system itself.
     */
    @Override
    public FpmOperateResult<Report> loadReport(final Long reportId) {
        return this.loadReport(reportId,true,null);
    }

    /**
     * Same as the private loadReport, with the caller's system and the caller's choice about
     * reference-period data.
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system, final boolean isQueryRefData) {
        return this.loadReport(reportId,isQueryRefData,system);
    }

    @Override
    public FpmOperateResult<Report> loadReportContainRefData(Long reportId, FundPlanSystem system) {
        return this.loadReport(reportId,true,system);
    }

    /**
     * Loads a report for display. Reports not yet initialised get their roll data from the
     * previous period, and reference-period data is added when asked for and a reference period
     * exists. Detail-input rows are then merged, and metrics are split if the report needs it. A
     * KDBizException becomes an error result, and other exceptions propagate.
     */
    private FpmOperateResult<Report> loadReport(final Long reportId, final boolean isQueryRefData, FundPlanSystem system) {
        try {
            Report report = reportRepo.loadReport(reportId);
            if (system == null){
                system = dimRepo.loadSystem(report.getSystemId());
            }
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // An initialised report already holds its own rows, so roll data is only added before
            // the first initialisation.
            if (!report.getInitFlag()) {
                FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
                report.getReportDataList().addAll(rollDataResult.getData());
            }
            PeriodMember referencePeriodMember = report.getReferencePeriodMember();
            boolean queryRefData = isQueryRefData && referencePeriodMember != null;
            if (queryRefData) {
                List<ReportData> reportData = loadReferencePeriodReportData(system, report);
                report.getReportDataList().addAll(reportData);
            }
            // Merging runs after roll and reference rows are added, so it works on the combined
            // list. Splitting runs last, on the merged rows.
            mergeDetailInputReportData(system,report);
            trySplitReportData(report,queryRefData);
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    /**
     * Splits metric columns for reports that need it and keeps auxiliary rows out of the split.
     * With reference data, the current-period rows are split by the report's own rules and the
     * reference-period rows by the metric ids in the template's reference positions for this
     * report type. The two results are then joined, and the auxiliary rows collected at the start
     * are appended last.
     */
    private void trySplitReportData(Report report,boolean queryRefData) {
        if (report.needSplit()) {
            ReportTemplate template = report.getTemplate();
            List<ReportData> reportDataList = new ArrayList<>(report.getReportDataList());
            List<ReportData> auxiliaryReportData = reportDataList.stream().filter(ReportData::isAuxiliaryInfo).collect(Collectors.toList());
            List<ReportData> reportData = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            if (queryRefData) {
                // With reference data, the report temporarily holds only rows whose period is not
                // the reference period, so that splitMetric(report) does not treat reference rows
                // as current data.
                List<ReportData> currentPeriodReportData = reportData.stream().filter(item -> !item.getDimValByDimType(DimensionType.PERIOD, null).equals(report.getReferencePeriodMember().getId())).collect(Collectors.toList());
                report.setReportDataList(currentPeriodReportData);
            }
            MetricValueUtils.splitMetric(report);
            if (queryRefData) {
                List<ReportData> refReportData = reportData.stream().filter(item -> item.getDimValByDimType(DimensionType.PERIOD, null).equals(report.getReferencePeriodMember().getId())).collect(Collectors.toList());
                List<Long> metricIdList = template.getReportTypeList().stream().filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId())).map(TemplateReportType::getReferencePosList).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                List<ReportData> newReportDataList = MetricValueUtils.splitMetric(refReportData, report.getTemplate(), metricIdList);
                report.getReportDataList().addAll(newReportDataList);
            }

            report.getReportDataList().addAll(auxiliaryReportData);
        }
    }

    /**
     * 将主表中明细录入科目的数据按维度合并为一条数据
     *
     */
    private void mergeDetailInputReportData(FundPlanSystem system,Report report) {
        // Collapses main-table rows of DETAIL_INPUT subjects so that each dimension combination
        // has one row. The index tree groups the rows, the amounts of each group are summed into a
        // copy of its first row, and the originals are removed from the list. Three rows at one
        // position with plan amounts 100, 200 and 50 become one row of 350.
        if (!report.getTemplate().isMainTable()) {
            return;
        }
        List<ReportData> resultReportData = new ArrayList<>(report.getReportDataList());
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        DimensionIndexTree indexTree = report.getIndexTree(system);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Subjects that the template marks as DETAIL_INPUT are the only ones merged. Other
        // subjects keep their individual rows.
        Set<Long> detailInputSubjects = accountSettings.stream()
                .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        List<ReportData> detailInputRdList = report.getReportDataList().stream().
                filter(item -> !item.isAuxiliaryInfo()).
                filter(item -> {
                    Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
                    if (subjectMemId == null) {
                        return false;
                    } else {
                        return detailInputSubjects.contains((Long) subjectMemId);
                    }
                }).collect(Collectors.toList());

        // The dimension beans are collected into a set, so each tree node is summed once even when
        // many of its rows were found.
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream().map(rd -> {
            return DimensionInfoHelper.getDimensionInfoBean(rd, template);
        }).collect(Collectors.toSet());
        for (DimensionInfoBean dimensionInfoBean : dimBeanList) {
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            if (treeNode == null) {
                logger.info("ReportBizService treeNode is null");
                continue;
            }
            List<Object> dataList = treeNode.getDataList();
            if (CollectionUtils.isEmpty(dataList)) {
                logger.info("ReportBizService treeNode dataList is empty");
                continue;
            }
            //进行归并后再塞进结果集中
            ReportData sumReportData = new ReportData((ReportData) dataList.get(0));
            // The copy starts with cleared amounts, so adding every row of the node, the first one
            // included, counts each amount exactly once.
            sumReportData.clearAmt();
            dataList.forEach(item -> {
                ReportData reportData = ((ReportData) item);
                sumReportData.addPlanAmt(reportData.getPlanAmt());
                sumReportData.addActAmt(reportData.getActAmt());
                sumReportData.addLockAmt(reportData.getLockAmt());
                sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                // Removes the original row from the result list, so only the merged copy stays for
                // that position.
                resultReportData.remove(reportData);
            });
            resultReportData.add(sumReportData);
        }
        report.setReportDataList(resultReportData);
        // The index tree was built over the rows before merging, so it is cleared for later
        // lookups to rebuild it from the new list.
        report.clearIndexTree();
    }

    /**
     * Loads effective data of the reference period for the same org and system. A main table reads
     * every main-table report of that period. A subordinate table reads the first subordinate
     * report whose subject scope covers all of this template's subjects. Rows with equal dimension
     * values are summed into one, begin-of-term rows are derived, and auxiliary rows are appended.
     * It returns an empty list when nothing matches.
     */
    private List<ReportData> loadReferencePeriodReportData(FundPlanSystem system, Report report) {
        ReportTemplate template = report.getTemplate();
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        //查询对应的编报数据进行处理
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
        reportQDTO.setBodySysId(system.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());
        List<Report> reports = reportRepo.loadSimpleReport(reportQDTO, prop -> prop.setNeedTemplate(true));
        if (CollectionUtils.isEmpty(reports)) {
            return Lists.newArrayListWithCapacity(0);
        }
        List<Long> reportIds = null;
        if (!report.getTemplate().isMainTable()) {
            //如果是从属表，需要根据科目维度进行过滤
            List<TemplateDim> subjectDim = report.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).collect(Collectors.toList());
            Set<Long> subjectMemIds = subjectDim.stream().map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toSet());
            for (Report refReport : reports) {
                //主表跳过
                if (refReport.getTemplate().isMainTable()) {
                    continue;
                }
                Optional<TemplateDim> subjectDimOp = refReport.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
                if (!subjectDimOp.isPresent()) {
                    continue;
                }
                TemplateDim templateDim = subjectDimOp.get();
                // The reference report qualifies only if its subject scope contains every subject
                // of the current template. The first one that does is used, and the search stops.
                boolean containsAll = templateDim.getMemberScope().containsAll(subjectMemIds);
                if (containsAll) {
                    reportIds = Lists.newArrayList(refReport.getId());
                    break;
                }
            }
        } else {
            reportIds = reports.stream().filter(item -> item.getTemplate().isMainTable()).map(Report::getId).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(reportIds)) {
            return Lists.newArrayListWithCapacity(0);
        }

        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setReportIdS(reportIds);
        queryDTO.setEffectFlag(true);
        queryDTO.setMainTable(report.getTemplate().isMainTable());
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Capacities assume one template dimension, the period, is left out of the loop below.
        List<Dimension> dimIdList = new ArrayList<>(allTemplateDim.size() - 1);
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size() - 1);
        //除外期间，其余维度收集
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getDimType() != DimensionType.PERIOD) {
                // Despite the name, periodDim holds the main dimension of whatever type
                // templateDim has.
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            }
        }
        //期间维度固定为参照期间成员
        dimIdList.add(system.getMainDimensionByDimType(DimensionType.PERIOD));
        List<Object> periodValList = new ArrayList<>(1);
        periodValList.add(referencePeriodMember.getId());
        dimValList.add(periodValList);
        addCustomMemberIfNeed(dimIdList, dimValList);
        queryDTO.setReportPeriodId(referencePeriodMember.getId());
        queryDTO.setDimIdList(dimIdList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setNeedDimIfValueIsNotEmpty(true);
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
        if (CollectionUtils.isEmpty(resultList)) {
            return Lists.newArrayListWithCapacity(0);
        }

        List<ReportData> reportDataList = ReportHelper.convert(resultList);

        // Rows with the same dimension combination are grouped and summed into one copy with row
        // and column 0. Two rows with plan amounts 100 and 40 become one row of 140. Null amounts
        // are skipped in each sum.
        Map<EvalDimensionCombination, List<ReportData>> dimValMap = reportDataList.stream()
                .collect(Collectors.groupingBy(EvalDimensionCombination::getEvalDimensionCombinationByReportData));
        List<ReportData> finalAddReportDataList = new ArrayList<>(reportDataList.size());
        Collection<List<ReportData>> values = dimValMap.values();
        for (List<ReportData> currReportDataList : values) {
            ReportData needCopyData = currReportDataList.get(0);
            BigDecimal reduce = currReportDataList.stream()
                    .map(ReportData::getPlanAmt).filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal actAmt = currReportDataList.stream()
                    .map(ReportData::getActAmt).filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal lockAmt = currReportDataList.stream()
                    .map(ReportData::getLockAmt).filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal reportPlanAmt = currReportDataList.stream()
                    .map(ReportData::getReportPlanAmt).filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            //原始计划编制
            BigDecimal originalPlanAmt =currReportDataList.stream().map(ReportData::getOriginalPlanAmt).filter(Objects::nonNull)
                    .reduce(BigDecimal.ZERO,BigDecimal::add);
            ReportData reportData = new ReportData(needCopyData);
            reportData.setId(needCopyData.getId());
            reportData.setRow(0);
            reportData.setCol(0);
            reportData.setPlanAmt(reduce);
            reportData.setLockAmt(lockAmt);
            reportData.setActAmt(actAmt);
            reportData.setReportPlanAmt(reportPlanAmt);
            reportData.setOriginalPlanAmt(originalPlanAmt);
            finalAddReportDataList.add(reportData);
        }
        // Begin-of-term rows are written into the report's own data list, not into the returned
        // list.
        obtainBeginOfTermData(report, finalAddReportDataList, system);
        // Auxiliary fields configured for this report type need the reference period's auxiliary
        // rows. These are added both to the report's data list and to the returned list.
        List<Long> auxIdList = template.getReportTypeList().stream().filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId())).map(TemplateReportType::getAuxiliaryFieldList).flatMap(Collection::stream).map(AuxiliaryField::getId).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(auxIdList)) {
            List<ReportData> refAuxDataList = queryRefAuxData(template, system, referencePeriodMember);
            report.getReportDataList().addAll(refAuxDataList);
            finalAddReportDataList.addAll(refAuxDataList);
        }
        return finalAddReportDataList;
    }

    /**
     * Gives every custom dimension the union of the members of all custom dimensions, and all of
     * them share one list. With custom dimension A holding [1, 2] and B holding [3], both end up
     * with [1, 2, 3]. Non-custom entries are left unchanged.
     */
    protected void addCustomMemberIfNeed(List<Dimension> dimensionList, List<List<Object>> dimValList) {
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                allCusMemberId.addAll(dimValList.get(i));
            }
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                dimValList.set(i, allCusMemberId);
            }
        }
    }

    /**
     * Fills begin-of-term plan amounts in an uninitialised planning report from the reference
     * period's end-of-term actuals. Each end-of-term subject with a period direction and an
     * associated account is mapped to that account. The reference row's subject is swapped for the
     * associated account and its period for the report's earliest period, and the matching report
     * row gets the actual as its plan amount, or a new row is added.
     */
    private void obtainBeginOfTermData(Report report, List<ReportData> finalAddReportDataList, FundPlanSystem system) {
        //仅未初始化的计划编报需要处理
        if (report.getInitFlag() || report.getReportPlanType() != ReportPlanType.REPORTPLAN){
            return;
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        Map<Long, Long> endToBeginOfTermMap = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(DimMember::getId, accountMember -> accountMember.getAssociateAccount().getId(), (k1, k2) -> k1));
        if(endToBeginOfTermMap.isEmpty()) return;
        List<ReportData> endOfTermDataList = finalAddReportDataList.stream().filter(reportData1 ->
                endToBeginOfTermMap.containsKey((Long) reportData1.getDimValByDimType(DimensionType.SUBJECTS, null))).collect(Collectors.toList());
        // The earliest period is found by sorting on start date, and get(0) throws if the report
        // has no current period members.
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        for (ReportData reportData : endOfTermDataList) {
            // Reference rows with no actual amount give no begin-of-term value.
            if(reportData.getActAmt() == null ) continue;
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            List<Object> targetDimValList = new ArrayList<>(dimValList);
            // The subject and period values are replaced at the same positions in a copy of the
            // dimension values, so the copy can be compared with the report's rows position by
            // position.
            int accountIndex = dimList.indexOf(dimList.stream().filter(item-> item.getDimType() == DimensionType.SUBJECTS).findFirst().get());
            Long removeId = (Long) targetDimValList.remove(accountIndex);
            targetDimValList.add(accountIndex, endToBeginOfTermMap.get(removeId));
            int periodIndex = dimList.indexOf(dimList.stream().filter(item-> item.getDimType() == DimensionType.PERIOD).findFirst().get());
            targetDimValList.remove(periodIndex);
            targetDimValList.add(periodIndex, firstPeriodMember.getId());
            // Matching ignores order: a row matches when it has the same number of values and
            // contains all target values. A target of [org 1, subject 20, period 5] matches a row
            // holding [period 5, org 1, subject 20].
            Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList)).findFirst();
            if (first.isPresent()){
                ReportData targetReportData = first.get();
                targetReportData.setPlanAmt(reportData.getActAmt());
            }else {
                // A new row has every amount zero except the plan amount, which is the reference
                // actual. It takes the report's first period and the template's amount unit and
                // main-table flag.
                ReportData newReportData = new ReportData();
                newReportData.setActAmt(BigDecimal.ZERO);
                newReportData.setPlanAmt(reportData.getActAmt());
                newReportData.setLockAmt(BigDecimal.ZERO);
                newReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                newReportData.setOffsetAmt(BigDecimal.ZERO);
                newReportData.setReportPlanAmt(BigDecimal.ZERO);
                newReportData.setVersion(1);
                newReportData.setDimValList(targetDimValList);
                newReportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                newReportData.setAmountUnit(report.getTemplate().getAmountUnit());
                newReportData.setMainTable(report.getTemplate().isMainTable());
                newReportData.setCol(0);
                newReportData.setRow(0);
                newReportData.setDimList(dimList);
                report.getReportDataList().add(newReportData);
            }
        }
    }

    /**
     * Queries the reference period's effective rows over every template dimension that is not a
     * column dimension, each limited to the template's member scope. Only auxiliary-info results
     * are kept and converted to report data.
     */
    @Override
    public List<ReportData> queryRefAuxData(ReportTemplate template, FundPlanSystem system, PeriodMember referencePeriodMember) {
        ReportDataQueryObject auxDataQueryDTO = new ReportDataQueryObject();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The capacity is the number of non-column dimensions, the count the loop below adds.
        int size = allTemplateDim.size() - template.getColDimList().size();
        List<Dimension> dimIdList = new ArrayList<>(size);
        List<List<Object>> dimValList = new ArrayList<>(size);
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getLocation() != DimLocation.COL) {
                Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                dimIdList.add(periodDim);
                dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            }
        }
        auxDataQueryDTO.setReportPeriodId(referencePeriodMember.getId());
        auxDataQueryDTO.setMainTable(template.isMainTable());
        auxDataQueryDTO.setDimIdList(dimIdList);
        auxDataQueryDTO.setDimValList(dimValList);
        auxDataQueryDTO.setEffectFlag(true);
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(auxDataQueryDTO);
        resultList.removeIf(result -> {
            return !result.isAuxiliaryInfo();
        });

        return ReportHelper.convert(resultList);
    }

    /**
     * Loads a report without reference-period data and without splitting metrics.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(final Long reportId, MetricHeader metricHeader) {
        return loadReportNotContRefData(reportId,false,metricHeader);
    }
    /**
     * Like loadReport without reference data. The system is always loaded from the report's system
     * id, roll data is added to uninitialised reports, detail-input rows are merged, and metrics
     * are split only when isSplit is true.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(final Long reportId,boolean isSplit, MetricHeader metricHeader) {
        try {
            Report report = reportRepo.loadReport(reportId);
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            if (!report.getInitFlag()) {
                FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
                report.getReportDataList().addAll(rollDataResult.getData());
            }
            mergeDetailInputReportData(system,report);
            if (isSplit){
                MetricValueUtils.splitMetric(report);
            }
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }
    /**
     * Loads roll data without split metric values.
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(final Report report, final FundPlanSystem system) {
        return this.loadRollReportData(report, system, false);
    }
    /**
     * Builds this report's copy of the previous period's effective data for rolling planning
     * reports, and returns an empty list for other report types or templates. It finds the latest
     * period member that starts before the report's first period and queries the data of the
     * report filed from the same original template for this org in that period. Each result
     * becomes a new ReportData with version plus one, and positions already holding data in a
     * fixed template are skipped.
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(final Report report, final FundPlanSystem system, boolean isSplit) {
        List<ReportData> reportDataList = new ArrayList<>(16);

        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        ReportTemplate template = report.getTemplate();

        logger.info("计划编制滚动编报-是否滚动数据查询，{}|{}", reportPeriodType.isRoll(), (template.getTemplateUse() == TemplateUseType.PLANING));
        if (reportPeriodType.isRoll() && (template.getTemplateUse() == TemplateUseType.PLANING)) {
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            PeriodMember currPeriod = periodMemberList.get(0);
            List<PeriodMember> periodDimMemberList = periodDim.getMemberList(PeriodMember.class);
            PeriodType periodType = reportPeriodType.getPeriodType();
            //获取这个期间类型的期间集合
            List<PeriodMember> reportPeriodMemList = new ArrayList<>(8);
            for (PeriodMember periodMember : periodDimMemberList) {
                // Collects every period member of the report's period type, including YEAR_WEEK
                // members for MONTH_WEEK types, so that the previous period can be found among
                // them.
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
                if (PeriodType.MONTH_WEEK == periodType) {
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
                }
            }
            // The previous period is the member with the latest start date before the current
            // first period. With monthly periods and a current period of April, that is March.
            Optional<PeriodMember> prePeriodOp = reportPeriodMemList.stream()
                    .filter(item -> item.getStartDate().compareTo(currPeriod.getStartDate()) < 0)
                    .max(Comparator.comparing(PeriodMember::getStartDate));
            logger.info("存在上一期间，则需要查询滚动数据，{}", prePeriodOp.isPresent());
            if (prePeriodOp.isPresent()) {
                DimensionIndexTree indexTree = report.getIndexTree(system);

                ReportDataQueryObject queryDTO = new ReportDataQueryObject();
                queryDTO.setEffectFlag(true);
                PeriodMember prePeriodMember = prePeriodOp.get();

                // The copy id is the template the backup was taken from, so the query finds the
                // earlier report even though it uses a different backup copy.
                queryDTO.setOrgTemplateId(template.getCopyId());
                queryDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
                queryDTO.setReportPeriodId(prePeriodMember.getId());
                queryDTO.setSplit(isSplit);
                TemplateDim metricTplDim = template.getMetricTplDim();
                if (EmptyUtil.isNoEmpty(metricTplDim)) {
                    queryDTO.setMetricMemberScope(metricTplDim.getMemberScope());
                }
                List<Dimension> dimIdList = new ArrayList<>(1);
                dimIdList.add(periodDim);
                // Fixed templates also limit the query to the template's subjects, and the subject
                // values are added to the value list at the same position as the dimension.
                if (template.getTemplateType() == TemplateType.FIXED) {
                    dimIdList.add(subjectDim);
                }
                queryDTO.setDimIdList(dimIdList);
                List<List<Object>> dimValList = new ArrayList<>(1);

                // 按当前报表的期间组装期间维度取值
                ReportPeriodType reportType = report.getReportPeriodType();
                List<Object> periDimValList;
                // Which periods are read depends on the layout. With a detail period type and no
                // rolling of detail periods, every period member except the first is queried. With
                // rolling of detail periods, every child member of every period member is queried.
                // Without a detail period type, all period members of the report are used.
                if (Objects.nonNull(reportType.getDetailPeriodType())) {
                    if (!report.isRollContainsDetail()) {
                        periDimValList = periodMemberList.subList(1, periodMemberList.size())
                                .stream().map(DimMember::getId)
                                .collect(Collectors.toList());
                    } else {
                        periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember)
                                .flatMap(Collection::stream).map(DimMember::getId)
                                .collect(Collectors.toList());

                    }
                } else {
                    periDimValList = periodMemberList.stream().map(DimMember::getId)
                            .collect(Collectors.toList());
                }
                dimValList.add(periDimValList);
                if (template.getTemplateType() == TemplateType.FIXED) {
                    List<Object> accountIdList = template.getAccountSettings().stream()
                            .map(item -> item.getAccountMemId())
                            .collect(Collectors.toList());
                    dimValList.add(accountIdList);
                }
                queryDTO.setDimValList(dimValList);
                List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
                // Rows whose plan amount equals zero are not rolled forward.
                resultList = resultList.stream()
                        .filter(item -> !NumberUtils.equals(item.getPlanAmt(), BigDecimal.ZERO))
                        .collect(Collectors.toList());

                List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
                List<TemplateAccountSetting> accountSettings = template.getAccountSettings();

                Set<Long> detailInputSubjectIds = accountSettings.stream()
                        .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                        .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());

                // 主表中明细录入科目的数据不滚动
                if (template.isMainTable() && !CollectionUtils.isEmpty(detailInputSubjectIds)) {
                    // A row is dropped when any of its non-null dimension values equals a
                    // detail-input subject id, because those subjects are filled by detail tables
                    // and must not be copied into the main table.
                    resultList = resultList.stream().filter(item -> item.getDimValList().stream()
                            .filter(Objects::nonNull).noneMatch(detailInputSubjectIds::contains)).collect(Collectors.toList());
                }

                for (ReportDataQueryResult reportDataQueryResult : resultList) {
                    List<Object> currDimValList = reportDataQueryResult.getDimValList();

                    if (EmptyUtil.isNoEmpty(metricTplDim)) {
                        // The metric template dimension is added to allTemplateDim so that the
                        // lookup below can resolve a metric dimension id. The addition happens
                        // once for each query result.
                        allTemplateDim.add(metricTplDim);
                    }
                    List<TemplateDim> dimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
                    for (Long dimId : reportDataQueryResult.getDimIdList()) {
                        // Every dimension id in the result must match a template dimension, and
                        // get() throws NoSuchElementException if one does not.
                        TemplateDim templateDim = allTemplateDim.stream()
                                .filter(item -> dimId.equals(item.getDimensionId()))
                                .findFirst().get();
                        dimList.add(templateDim);
                    }
                    if (template.getTemplateType() == TemplateType.FIXED) {
                        // Fixed templates skip a rolled row when the index tree already has data
                        // at that position. The metric dimension is ignored in this match unless
                        // split values were asked for.
                        TreeNode treeNode = indexTree.find(
                                DimensionInfoHelper.getDimensionInfoBean(dimList, currDimValList, td -> {
                                    if (isSplit) {
                                        return true;
                                    }
                                    return td.getDimType() != DimensionType.METRIC;
                                }));
                        // 有现成数据，则跳过
                        if (Objects.nonNull(treeNode) && !CollectionUtils.isEmpty(treeNode.getDataList())) {
                            continue;
                        }
                    }

                    ReportData reportData = new ReportData();
                    reportData.setActAmt(reportDataQueryResult.getActAmt());
                    reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
                    reportData.setLockAmt(reportDataQueryResult.getLockAmt());
                    reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
                    reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
                    reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
                    // The new row's version is one above the previous period's row. It is placed
                    // in the report's first period, whatever period the query returned.
                    reportData.setVersion(reportDataQueryResult.getVersion() + 1);
                    reportData.setBigDecimalValueOrDefault(reportDataQueryResult.getBigDecimalValue());
                    reportData.setDimValList(currDimValList);
                    reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                    reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
                    reportData.setMainTable(template.isMainTable());
                    reportData.setCol(reportDataQueryResult.getCol());
                    reportData.setRow(reportDataQueryResult.getRow());
                    reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
                    reportData.setDimList(dimList);
                    reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
                    reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
                    reportData.setAuxiliaryInfo(!CollectionUtils.isEmpty(reportDataQueryResult.getAuxiliaryValMap()));
                    reportDataList.add(reportData);
                }
                // The index tree was built before the rolled rows existed, so it is cleared for
                // the next lookup to rebuild it.
                report.clearIndexTree();
            }
            if (template.getTemplateType() == TemplateType.DETAIL) {
                // Detail templates copy row numbers from the previous report, so the rows are
                // renumbered to close gaps.
                rollDataResetPosition(reportDataList, template, reportPeriodType.getDetailPeriodType() != null);
            }
        }
        return FpmOperateResult.success(reportDataList);
    }

    /**
     * 滚动数据重新设置行列号
     *
     * @param reportDataList
     * @param template
     * @param hasDetailPeriod
     */
    private void rollDataResetPosition(List<ReportData> reportDataList, ReportTemplate template, boolean hasDetailPeriod) {
        // For each combination of page dimension values, the rows of a detail template are
        // renumbered so that the first data row starts at the template's data start row plus its
        // total row. Rows are taken in ascending order. A row above the running position moves
        // down to it, a row at or below it keeps its number, and the position then advances by
        // one.
        Report tempReport = new Report();
        tempReport.setReportDataList(reportDataList);
        int dataStartRow = template.getDataStartRow(hasDetailPeriod);
        dataStartRow += template.getTotalRow();

        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
        List<Long> pageDimList = pageDimAndValGroup.getLeft();
        List<List<Long>> right = pageDimAndValGroup.getRight();

        for (List<Long> pageDimIdList : right) {

            List<Object> pageDimValList = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
            List<ReportData> currPageDataList = tempReport.getReportDataByDimInfo(pageDimList, pageDimValList);
            // With a start position of 5 and existing rows 3, 8 and 12, row 3 stays, row 8 becomes
            // 6 and row 12 becomes 7.
            int currPageMinRow = dataStartRow;
            Map<Integer, List<ReportData>> rowAndDataMap = currPageDataList.stream()
                    .collect(Collectors.groupingBy(ReportData::getRow,
                            TreeMap::new, Collectors.toList()));
            Iterator<Map.Entry<Integer, List<ReportData>>> iterator = rowAndDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<ReportData>> next = iterator.next();
                Integer row = next.getKey();
                List<ReportData> currRowDataList = next.getValue();
                if (row > currPageMinRow) {
                    for (ReportData reportData : currRowDataList) {
                        reportData.setRow(currPageMinRow);
                    }
                }
                currPageMinRow++;
            }
        }
    }

    /**
     * Submits several reports in the background and initialises the ones not yet initialised. The
     * system of the first loaded report is used for all of them. Detail tables get their roll data
     * with amounts cleared, which is summed into the parent table. Other tables get roll and empty
     * rows, are calculated, rebuilt and summed into the parent. Each is marked initialised, given
     * an informant and saved, and reports already initialised are skipped.
     */
    @Override
    public void batchSubmitReport(final Set<Long> reportIds) {
        FpmAssertUtil.isNotEmpty(reportIds, "reportIds is empty");
        List<Report> reports = reportRepo.loadReport(reportIds);
        if (CollectionUtils.isEmpty(reports)) {
            return;
        }
        FundPlanSystem system = dimRepo.loadSystem(reports.get(0).getSystemId());
        //处理后台提交明细表的情况
        List<Report> detailReport = reports.stream()
                .filter(item -> item.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toList());
        //明细表，由于没法生成空数据，因此需要手动生成一份
        if (!CollectionUtils.isEmpty(detailReport)) {
            detailReport.forEach(item -> {
                if (item.getInitFlag()) {
                    return;
                }
                // Detail tables cannot generate empty rows, so the cleared roll rows stand in for
                // them when summing into the parent table.
                FpmOperateResult<List<ReportData>> operateResult = loadRollReportData(item, system);
                List<ReportData> dataList = operateResult.getData();
                //滚动数据中的金额全部清空，用作明细表初始数据
                if (!CollectionUtils.isEmpty(dataList)) {
                    dataList.forEach(ReportData::clearAmt);
                    item.setReportDataList(dataList);
                    sumDataToParent(item, system);
                }
                item.setInitFlag(Boolean.TRUE);
                item.setInformantErId(RequestContext.get().getCurrUserId());
                item.setInformanStr(RequestContext.get().getUserName());
                // The data list is emptied before saving, so the cleared roll rows serve only for
                // the parent summation above.
                item.setReportDataList(Lists.newArrayList());
                reportDataSaveService.saveReportData(item);
            });
        }

        List<Report> reportList = reports.stream()
                .filter(item -> !item.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportList)) {
            return;
        }
        for (Report report : reportList) {
            if (report.getInitFlag()) {
                continue;
            }
            createReportData(report, system);
            reportService.calculateReport(report, system);
            reportService.reBuildReportData(report, system);
            sumDataToParent(report, system);
            // An existing informant is kept. Only reports without one take the current user.
            if (EmptyUtil.isEmpty(report.getInformantErId())) {
                report.setInformantErId(RequestContext.get().getCurrUserId());
                report.setInformanStr(RequestContext.get().getUserName());
            }
            report.setInitFlag(Boolean.TRUE);
            reportDataSaveService.saveReportData(report);
        }
    }

    /**
     * Adds the roll rows before genEmptyReportData runs, so that call sees them in the report's
     * data list.
     */
    private void createReportData(Report report, FundPlanSystem system) {
        FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
        report.getReportDataList().addAll(rollDataResult.getData());
        reportService.genEmptyReportData(report, system);
    }

    /**
     * Saves a report inside the current or a new transaction. The main table's detail-input rows
     * are first replaced with stored values. The report is then calculated, rebuilt and checked,
     * its data is pushed into the parent table when it is a child, and it is saved. Any exception
     * marks the transaction for rollback and returns an error result with the message.
     */
    @Override
    public FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem system) {
        logger.info(String.format("报表保存，%s", report.getId()));
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(
                String.format("%s-%s", ReportBizService.class.getSimpleName(), "saveReport"))) {
            try (TXHandle tx = TX.required()) {
                try {
                    span.addTag("replaceMainTableData");
                    this.replaceMainTableData(report, system);
                    span.addTag("calculateReport");
                    reportService.calculateReport(report, system);
                    span.addTag("reBuildReportData");
                    reportService.reBuildReportData(report, system);
                    ReportHelper.checkReportDataAmt(report);
                    //向父表进行汇总
                    span.addTag("sumToParent-saveCurrReport");
                    this.sumDataToParent(report, system);
                    return reportDataSaveService.saveReportData(report);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    tx.markRollback();
                    return FpmOperateResult.error(e.getMessage());
                }
            }

        }
    }

    /**
     * 向主表中进行汇总
     *
     * @param report
     */
    private void sumDataToParent(Report report, FundPlanSystem system) {
        // Pushes a child table's rows into its parent main table and saves the parent's data. A
        // main table is left unchanged. When the child holds no rows in memory, its saved rows are
        // loaded with amounts cleared and used for the summation, and the child's list is emptied
        // again afterwards.
        if (!report.getTemplate().isMainTable()) {
            Long parentReportId = reportRepo.queryParentReportId(report.getId());
            ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
            Set<Long> reportIdSet = new TreeSet<>();
            reportIdSet.add(parentReportId);
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
            // The parent report is loaded only with its template, org and period members. get(0)
            // throws if no parent report is found.
            Report parentReport = reportRepo.loadSimpleReport(reportIdSet, propDTO).get(0);
            boolean subDataEmpty = CollectionUtils.isEmpty(report.getReportDataList());
            if (subDataEmpty) {
                // An empty child list is treated as cleared data. Its stored positions are summed
                // with zero amounts, so the parent loses what this child had contributed.
                ReportDataQueryObject queryObject = new ReportDataQueryObject();
                queryObject.setReportIdS(Lists.newArrayList(report.getId()));
                queryObject.setMainTable(false);
                List<ReportDataQueryResult> subReportDataResults = reportDataQueryService.queryReportData(queryObject);
                if (!CollectionUtils.isEmpty(subReportDataResults)) {
                    List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                    subReportDataList.forEach(ReportData::clearAmt);
                    report.setReportDataList(subReportDataList);
                    logger.info("summarySubData2Main 子表数据清空，清空主表数据");
                }
            }
            reportService.sumToParent(parentReport, report, system);
            if (subDataEmpty) {
                report.setReportDataList(new ArrayList<>(0));
            }
            ReportHelper.checkReportDataAmt(parentReport);
            reportDataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
        }
    }

    /**
     * Main tables with DETAIL_INPUT subjects take those subjects' plan-amount rows from the
     * database, not from what the report holds in memory. In-memory rows at the same tree nodes
     * are dropped, the stored rows are mounted in their place, and formulas that depend on these
     * nodes are recomputed.
     */
    private void replaceMainTableData(Report report, FundPlanSystem system) {
        if (report.getTemplate().isMainTable()) {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            ReportTemplate template = report.getTemplate();
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<List<Object>> dimValList = new ArrayList<>();
            List<Object> subjectIds = accountSettings.stream()
                    .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(subjectIds)) {
                return;
            }
            dimValList.add(subjectIds);
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(Lists.newArrayList(report.getId()));
            queryObject.setDimIdList(Lists.newArrayList(subjectDim));
            queryObject.setDimValList(dimValList);
            queryObject.setMainTable(true);
            queryObject.setSplit(true);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            TemplateDim metricTplDim = template.getMetricTplDim();
            if (EmptyUtil.isNoEmpty(metricTplDim)) {
                queryObject.setMetricMemberScope(metricTplDim.getMemberScope());
            }

            List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryObject);
            if (CollectionUtils.isEmpty(reportDataQueryResults)) {
                return;
            }
            // Builds the index tree before the node lookup below, which depends on it.
            report.getIndexTree(system);
            List<ReportData> dbRDList = ReportHelper.convert(reportDataQueryResults);
            //只保留计划金额指标的非辅助数据
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            // Only the plan-amount metric is kept. get() throws if the metric dimension has no
            // PLANAMT member.
            MetricMember metricMember = metricDim.getAllDimMemberList().stream().map(item -> (MetricMember) item)
                    .filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType())
                    .findFirst().get();
            dbRDList = dbRDList.stream().filter(item -> item.getDimValList().contains(metricMember.getId()))
                    .filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            // Rows in memory at the same tree positions as the stored rows are found by id and
            // dropped, so each position keeps only the stored row.
            List<ReportData> treeNodeDataList = report.getTreeNodeDataList(dbRDList);
            Set<Long> treeNodeDataIdSet = treeNodeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
            List<ReportData> filterReportData = report.getReportDataList().stream()
                    .filter(item -> !treeNodeDataIdSet.contains(item.getId())).collect(Collectors.toList());

            report.clearTreeNodeData(dbRDList);
            report.mountReportData(dbRDList);
            filterReportData.addAll(dbRDList);
            report.setReportDataList(filterReportData);

            //公式重新计算
            ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system);
            formulaManager.updateData(report.getTreeNodeList(dbRDList));
        }
    }

    /**
     * Fills a report from business bills matched by a rule. A query is built from the rule's
     * mappings and the template's member scopes, the bills are fetched, and each bill's amount is
     * placed in a report row. The in/out pool records are relinked to this report, formulas are
     * recalculated, and the report and pool records are saved in one transaction. A save failure
     * rolls back and returns an error.
     */
    @Override
    public FpmOperateResult<Report> smartGetVal(BillMatchRule matchRule, Report report,
                                                FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt) {
        logger.info("计划编制-智能取值");

        Long reportId = report.getId();
        TemplateDim subjectTplDim = tplDimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        List<Long> subjectMemberScope = subjectTplDim.getMemberScope();
        ReportTemplate template = report.getTemplate();
        // Fixed templates only take values for MANUAL_INPUT subjects. When the subject scope has
        // none of them, the report comes back unchanged with an info message.
        if (template.getTemplateType() == TemplateType.FIXED) {
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream()
                    .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            subjectMemberScope = subjectMemberScope.stream()
                    .filter(item -> inputMemIdList.contains(item)).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(subjectMemberScope)) {
            FpmOperateResult<Report> success = FpmOperateResult.success(report);
            success.setSuccessMessage(ResManager.loadKDString("执行成功，对应计划编制表没有需要手工填报的计划科目。", "ReportBizService_12", "tmc-fpm-business"));
            return success;
        }

        //组装 matchRuleBizBillQParam
        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        Map<String, List<Object>> bizPropNameAndVal = new HashMap<>(16);
        Map<String, MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        // Both maps use initial capacity 8 with load factor 1, so they resize only after more than
        // 8 entries.
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8, 1));
        //辅助字段
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8, 1));

        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);

        List<Dimension> dimList = system.getDimList();
        Map<Long, Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, TemplateDim> tplDimMap = tplDimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));

        List<MatchMapping> mappings = matchRule.getMappings();
        mappings = mappings.stream()
                .filter(item -> StringUtils.isNoneEmpty(item.getBizProp()))
                .collect(Collectors.toList());
        // Mappings without a business property were removed above. Both maps throw
        // IllegalStateException if two mappings share a dimension or a business property.
        Map<Long, String> dimAndPropMap = mappings.stream()
                .collect(Collectors.toMap(MatchMapping::getDimId, MatchMapping::getBizProp));
        Map<String, Long> propAndDimMap = mappings.stream()
                .collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
        //计划金额关联字段
        String amtFiled = "";
        for (MatchMapping mapping : mappings) {
            //获取模板关联的维度
            Dimension currDim = dimMap.get(mapping.getDimId());
            // The plan-amount dimension adds no filter, only a queried field whose value becomes
            // the amount placed into the report.
            if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            }
            TemplateDim templateDim = tplDimMap.get(mapping.getDimId());
            //如果没有对应的模板，则直接忽略
            if (templateDim == null) {
                continue;
            }
            String bizProp = mapping.getBizProp();
            List<Long> memberScopeTemp = templateDim.getMemberScope();
            //如果是科目维度，则使用filter后的科目集合
            if (currDim.getDimType() == DimensionType.SUBJECTS) {
                memberScopeTemp = subjectMemberScope;
            }
            List<Long> memberScope = memberScopeTemp;
            List<Object> memberObjScope = memberScope.stream().map(item -> (Object) item).collect(Collectors.toList());
            //非明细维度按成员范围组装查询条件，明细维度仅作为查询字段
            if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                // Period filters depend on the bill field's type. A date field gets a two-element
                // range from the earliest start to the latest end of the scoped periods, a text
                // field gets their names, and a base-data field gets their numbers. Another field
                // type keeps the member ids.
                if (currDim.getDimType() == DimensionType.PERIOD) {
                    IDataEntityProperty property = new MatchRuleHelper().getFieldType(mapping.getBizProp(), matchRule.getEntityType());
                    List<PeriodMember> periodMemberList = currDim.getAllDimMemberList().stream()
                            .filter(item -> memberScope.contains(item.getId()))
                            .map(item -> (PeriodMember) item)
                            .collect(Collectors.toList());
                    //如果是期间维度+日期字段，则期间的开始/结束日期作为查询区间
                    if (property instanceof DateProp) {
                        Date startDate = periodMemberList.stream().map(PeriodMember::getStartDate).min(Date::compareTo).get();
                        Date endDate = periodMemberList.stream().map(PeriodMember::getEndDate).max(Date::compareTo).get();
                        memberObjScope = new ArrayList<>(2);
                        memberObjScope.add(startDate);
                        memberObjScope.add(endDate);
                    } else if (property instanceof TextProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getName).collect(Collectors.toList());
                    } else if (property instanceof BasedataProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getNumber).collect(Collectors.toList());
                    }
                } else {
                    // Other dimensions send member names or numbers as the match type says, or
                    // member ids for any other match type.
                    if (mapping.getMatchPropType() == MatchPropType.NAME) {
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId()))
                                .map(DimMember::getName).collect(Collectors.toList());
                    } else if (mapping.getMatchPropType() == MatchPropType.NUMBER) {
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId()))
                                .map(DimMember::getNumber).collect(Collectors.toList());
                    }
                }
                bizPropNameAndVal.put(bizProp, memberObjScope);
                bizPropAndPropType.put(bizProp, mapping.getMatchPropType());
                // A mapping's dimension-member mapping and its assisting property are passed on
                // only when present, for use when the query maps values to members.
                Optional.ofNullable(mapping.getDimMapping()).ifPresent(dimMemberMapping -> matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp, dimMemberMapping));
                if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                    matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp, mapping.getAssistBizProp());
                }
            } else {
                // Detail dimensions add no filter. Their field is only read back, so it can fill
                // the detail column.
                otherQueryPropS.add(bizProp);
            }

        }
        logger.info("计划编制-智能取值-查询业务单据信息");
        IMatchRuleBizBillQueryService matchRuleBizBillQueryService = new MatchRuleBizBillQueryService();
        List<BillBizInfo> billBizInfoS = matchRuleBizBillQueryService.queryBillBizInfoS(matchRuleBizBillQParam);
        Map<Long, List<ReportData>> bizBillAndRDMap = new HashMap<>();
        logger.info("计划编制-智能取值-业务单据数量：{}", CollectionUtils.isEmpty(billBizInfoS) ? 0 : billBizInfoS.size());
        if (!CollectionUtils.isEmpty(billBizInfoS)) {
            // The base-data provider is built once from all bills, so that the base-data names in
            // detail columns are resolved in batches instead of per bill.
            BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfoS, dimMap, propAndDimMap);
            bizBillInReport(baseDataByNameProvider, report, mappings, dimList, tplDimList,
                    dimAndPropMap, bizBillAndRDMap, template, dimMap, billBizInfoS, amtFiled, isSyncPlanAmt);
        }

        // 清除出入池记录中与当前报表的关联
        Set<InoutCollect> needUpdateColl = new HashSet<>(16);
        Set<Long> reportIdSet = new HashSet<>(1);
        reportIdSet.add(reportId);
        // Each pool record linked to this report loses that link first. A record left with no
        // links goes back to NOT_APPLY, and this run then re-adds links only for the bills it
        // matched.
        List<InoutCollect> needCleanColl = inoutCollectRep.loadByReportId(reportIdSet);
        Map<Long, InoutCollect> needCleanMap = needCleanColl.stream().collect(Collectors.toMap(InoutCollect::getId, Function.identity()));
        if (!CollectionUtils.isEmpty(needCleanColl)) {
            for (InoutCollect inoutCollect : needCleanColl) {
                List<InoutCollect.InoutReportRelation> resultList = inoutCollect.getInoutReportRelationList()
                        .stream()
                        .filter(item -> !item.getPlanReportId().equals(reportId))
                        .collect(Collectors.toList());
                inoutCollect.setInoutReportRelationList(resultList);
                if (CollectionUtils.isEmpty(resultList)) {
                    inoutCollect.setApplyStatus(ApplyStatus.NOT_APPLY);
                }
                needUpdateColl.add(inoutCollect);
            }
        }

        //业务单据需要反写应用状态
        if (!CollectionUtils.isEmpty(bizBillAndRDMap.keySet())) {
            List<InoutCollect> inoutCollectList = inoutCollectRep.load(new ArrayList<>(bizBillAndRDMap.keySet()));
            Long systemId = report.getSystemId();

            for (InoutCollect currInOutData : inoutCollectList) {
                Long id = currInOutData.getId();
                // The copy from needCleanMap is reused when present, so the relation list filtered
                // above is the one extended here, not a freshly loaded copy.
                InoutCollect inOutData = needCleanMap.getOrDefault(id, currInOutData);
                needUpdateColl.add(inOutData);

                List<ReportData> reportDataList = bizBillAndRDMap.get(id);
                // The org and period of the link come from the first report row that this bill
                // reached.
                Object orgId = reportDataList.get(0).getDimValByDimType(DimensionType.ORG, null);
                Object periodId = reportDataList.get(0).getDimValByDimType(DimensionType.PERIOD, null);
                inOutData.setApplyStatus(ApplyStatus.APPLYING);

                //添加一个非重复性的计划编报单据
                List<InoutCollect.InoutReportRelation> inoutReportRelationList
                        = inOutData.getInoutReportRelationList();
                // Any earlier link to this report is removed before the new one is added, so a
                // record keeps one link per report.
                List<InoutCollect.InoutReportRelation> collect = inoutReportRelationList.stream()
                        .filter(item -> item.getPlanReportId().equals(reportId))
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(collect)) {
                    inoutReportRelationList.removeAll(collect);
                }

                InoutCollect.InoutReportRelation relationInfo = new InoutCollect.InoutReportRelation();
                relationInfo.setBodySysId(systemId);
                relationInfo.setBatchNo(inOutData.getBatchNo());
                relationInfo.setPlanReport(report.getName());
                relationInfo.setPlanReportId(reportId);
                relationInfo.setReportTypeId(report.getReportPeriodType().getReportPeriodId());
                relationInfo.setReportOrgId((Long) orgId);
                relationInfo.setReportPeriodId((Long) periodId);
                relationInfo.setReferPlanDate(inOutData.getCurrentPlanDate());
                relationInfo.setReferPlanAmount(inOutData.getCurrentPlanAmount());
                inoutReportRelationList.add(relationInfo);
            }
        } else {
            // When no bill reached a row, rows filled by earlier runs still have to be zeroed or
            // removed, so the clean-up runs with an empty set.
            afterSmartGelReportData(report, Collections.EMPTY_SET, isSyncPlanAmt);
        }

        //重建索引树并重新计算公式
        report.rebuildTree(system);
        reportService.calcFormulaData(report, system);
        try (TXHandle h = TX.required()) {
            try {
                report = reportRepo.saveReport(report);
                if (!CollectionUtils.isEmpty(needUpdateColl)) {
                    inoutCollectRep.save(new ArrayList<>(needUpdateColl));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("智能取值异常异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }

        return FpmOperateResult.success(report);
    }

    /**
     * 将业务单据的取值写入报表数据
     *
     * @param baseDataByNameProvider 基础资料提供者
     * @param report
     * @param mappings               明细维度映射
     * @param dimList                维度
     * @param tplDimList             模板维度
     * @param dimAndPropMap          维度+模板维度属性直接的映射
     * @param bizBillAndRDMap        业务id+计划数据
     * @param template
     * @param billBizInfoS
     * @param amtFiled
     * @param isSyncPlanAmt
     */
    private void bizBillInReport(BaseDataByNameProvider baseDataByNameProvider, Report report, List<MatchMapping> mappings,
                                 List<Dimension> dimList, List<TemplateDim> tplDimList, Map<Long, String> dimAndPropMap,
                                 Map<Long, List<ReportData>> bizBillAndRDMap, ReportTemplate template, Map<Long, Dimension> dimMap,
                                 List<BillBizInfo> billBizInfoS, String amtFiled, boolean isSyncPlanAmt) {
        // Turns each bill into a report row. Each template dimension is resolved to a member or
        // detail value, the row is found or created, the bill id is added to its sources, and the
        // converted amount is set. A bill that misses a required dimension member is skipped. When
        // several bills reach the same row in one run, their amounts are added together.
        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
        //取到当前报表取数据最新的一行
        Map<String, Integer> maxRowMap = Maps.newHashMapWithExpectedSize(8);
        List<Long> pageDimList = getPageDimList(report, template, maxRowMap);
        //明细表的列维度数值
        Pair<TemplateDim, Map<Long, Integer>> detailColMap = getTemplateDimMapPairByDetail(report, template, dimMap);

        Map<Long, MatchMapping> dimMappingMap = mappings.stream()
                .collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));
        Optional<Dimension> opTypeOptional = dimList.stream()
                .filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType())
                .findFirst();
        Dimension opTypeDim = opTypeOptional.orElse(null);
        String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());
        //去重
        Set<ReportData> reportDataSet = new HashSet<>(billBizInfoS.size());
        billLoop:
        for (BillBizInfo billBizInfo : billBizInfoS) {
            List<BizProps> bizProps = billBizInfo.getBizProps();
            Map<String, Object> bizValMap = bizProps.stream()
                    .collect(HashMap::new, (m, v) -> m.put(v.getBizProp(), v.getValue()), HashMap::putAll);
            // The counterparty type value of the bill decides which base-data entity a
            // counterparty name is looked up in.
            Object opTypeVal = opTypeProp != null ? bizValMap.get(opTypeProp) : null;
            List<Object> targetDimValList = new ArrayList<>(tplDimList.size());
            for (TemplateDim templateDim : tplDimList) {
                String bizProp = dimAndPropMap.get(templateDim.getDimensionId());
                Object bizVal = bizValMap.get(bizProp);
                //设置维度集合
                Dimension currDim = dimMap.get(templateDim.getDimensionId());
                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    // The metric position is always the PLANAMT member, or the first member of the
                    // template scope when the dimension has none.
                    if (currDim.getDimType() == DimensionType.METRIC) {
                        //这里指定固化为计划金额
                        Optional<MetricMember> first = currDim.getMemberList().stream()
                                .map(MetricMember.class::cast)
                                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT)
                                .findFirst();
                        if (first.isPresent()) {
                            targetDimValList.add(first.get().getId());
                        } else {
                            targetDimValList.add(templateDim.getMemberScope().get(0));
                        }
                    } else {
                        MatchMapping matchMapping = dimMappingMap.get(templateDim.getDimensionId());
                        // A dimension without a mapping adds no value for this bill, and the loop
                        // moves to the next dimension.
                        if (Objects.isNull(matchMapping)) {
                            continue;
                        }
                        MatchPropType matchPropType = matchMapping.getMatchPropType();
                        List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
                        List<Long> currMemberScope = templateDim.getMemberScope();
                        Optional<DimMember> first;
                        if (templateDim.getDimType() == DimensionType.PERIOD) {
                            //匹配到的期间仅在当前报表期间的所有子期间中。
                            List<Long> finalCurrMemberScope = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId).collect(Collectors.toList());
                            // A period matches only among the report's own period members. A
                            // string value must equal the member's name or number, and any other
                            // value is parsed as a yyyy-MM-dd date that falls within the member's
                            // start and end, both inclusive. A null value matches nothing.
                            first = allDimMemberList.stream()
                                    .filter(item -> {
                                        if (finalCurrMemberScope.contains(item.getId())) {
                                            PeriodMember periodMember = (PeriodMember) item;
                                            if (bizVal == null) return false;
                                            //意味着业务单据期间是字符串，直接使用string进行兼容
                                            if (bizVal instanceof String) {
                                                return periodMember.getName().equals(bizVal.toString()) ||
                                                        periodMember.getNumber().equals(bizVal.toString());
                                            }
                                            Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
                                            return periodMember.getStartDate().compareTo(date) <= 0 &&
                                                    periodMember.getEndDate().compareTo(date) >= 0;
                                        }
                                        return false;
                                    }).findFirst();
                        } else {
                            //优先走维度映射，如果没有命中再使用，名称或者代码进行匹配
                            first = mappingDimMember(matchMapping, billBizInfo, currMemberScope, allDimMemberList);
                            first = first.isPresent() ? first : allDimMemberList.stream()
                                    .filter(item -> {
                                        if (currMemberScope.contains(item.getId())) {
                                            if (matchPropType == MatchPropType.NUMBER) {
                                                return item.getNumber().equals(bizVal);
                                            } else {
                                                return item.getName().equals(bizVal);
                                            }
                                        }
                                        return false;
                                    }).findFirst();
                        }
                        if (!first.isPresent()) {
                            //如果一个维度没有命中，则直接跳过当前业务单据
                            continue billLoop;
                        }
                        DimMember dimMember = first.get();
                        targetDimValList.add(dimMember.getId());
                    }
                } else {
                    //单独处理明细维度的取值，计划金额维度不加入维度值
                    Pair<Boolean, Object> transferResult
                            = transferDetailDimVal4SmartGel(currDim, bizVal, opTypeVal, baseDataByNameProvider);
                    // A false result, which the plan-amount detail column gives, adds no value, so
                    // the column stays out of the value list.
                    if (!transferResult.getLeft()) {
                        continue;
                    }
                    Object finalBizVal = transferResult.getRight();
                    targetDimValList.add(finalBizVal);
                }
            }
            Object amtObj = bizValMap.get(amtFiled);
            // The amount is read from the plan-amount field and parsed from its string form. A
            // missing field gives zero, and a non-numeric string throws NumberFormatException.
            BigDecimal amt = amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO;
            List<TemplateDim> finalTplDimList = tplDimList.stream()
                    .filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType())
                    .collect(Collectors.toList());
            // Plan-amount dimensions are left out, so dimIdList lines up with the values collected
            // above. The two lists are read pairwise by getReportDataByDimInfo and by the page
            // lookup below.
            List<Long> dimIdList = finalTplDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            ReportData reportData = null;
            if (template.getTemplateType() == TemplateType.FIXED) {
                // A fixed-template row is reused only when exactly one existing row has these
                // dimension values. Zero or several matches create a new row.
                List<ReportData> dbDataList = report.getReportDataByDimInfo(dimIdList, targetDimValList);
                if (dbDataList.size() == 1) {
                    reportData = dbDataList.get(0);
                }
            } else {
                //明细表按来源业务单据查找已有数据，避免重复取值时新增重复行
                Optional<ReportData> first = report.getReportDataList().stream().filter(item -> {
                    if (item.getSourceIdList() == null) {
                        return false;
                    }
                    return item.getSourceIdList().contains(billBizInfo.getBillId());
                }).findFirst();
                if (first.isPresent()) {
                    reportData = first.get();
                    reportData.setDimList(finalTplDimList);
                    reportData.setDimValList(targetDimValList);
                }
            }
            if (reportData == null) {
                reportData = new ReportData();
                reportData.setReportId(report.getId());
                reportData.setDimList(finalTplDimList);
                reportData.setDimValList(targetDimValList);
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setMainTable(template.isMainTable());
                reportData.setAmountUnit(template.getAmountUnit());
                if (template.getTemplateType() == TemplateType.DETAIL) {
                    //如果是明细表，则独立处理行/列的逻辑,行、列必须处于取数后的编制数据的最下方(行)、列表范围内
                    List<String> dimMemIdStrList = new ArrayList<>(pageDimList.size());
                    for (Long pageDimId : pageDimList) {
                        // The key of the page group is the bill's value for each page dimension,
                        // found at that dimension's position in dimIdList and joined with '#', as
                        // in getPageDimList.
                        dimMemIdStrList.add(targetDimValList.get(dimIdList.indexOf(pageDimId)).toString());
                    }
                    boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
                    // A new detail row goes after the last row of its page group, and never above
                    // the template's data area. With a data start row of 4 and a total row of 1,
                    // the floor is 4, and a group whose last row is 6 gets row 7. When the last
                    // row exceeds the template's maximum line count plus that floor, the bill is
                    // skipped.
                    int templateDataStartRow = template.getDataStartRow(hasDetailPeriod) - 1;
                    int totalRow = template.getTotalRow() + templateDataStartRow;
                    int currMaxRow = Math.max(maxRowMap.getOrDefault(String.join("#", dimMemIdStrList), 0), totalRow);
                    if (currMaxRow > template.getMaxLineCount() + totalRow) {
                        //超出模板最大行数，跳过当前业务单据
                        continue;
                    }
                    currMaxRow += 1;
                    reportData.setRow(currMaxRow);
                    if (detailColMap != null) {
                        TemplateDim left = detailColMap.getLeft();
                        // With a plan-amount column, the row takes its fixed column. With an
                        // expanded dimension, the column is looked up from the row's value for
                        // that dimension, and the row keeps its current column if the value has
                        // none.
                        if (left.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                            reportData.setCol(detailColMap.getRight().get(left.getDimensionId()));
                        } else {
                            Object dimValByDimType = reportData.getDimValByDimType(left.getDimType(), null);
                            Integer colNum = detailColMap.getRight().get((Long) dimValByDimType);
                            int col = Objects.nonNull(colNum) ? colNum : reportData.getCol();
                            reportData.setCol(col);
                        }
                    }
                    maxRowMap.put(String.join("#", dimMemIdStrList), currMaxRow);
                }
                report.getReportDataList().add(reportData);
            }
            List<Long> sourceIdList = reportData.getSourceIdList();
            sourceIdList = sourceIdList == null ? new ArrayList<>(16) : sourceIdList;
            if (!sourceIdList.contains(billBizInfo.getBillId())) {
                sourceIdList.add(billBizInfo.getBillId());
            }
            reportData.setSourceIdList(sourceIdList);
            reportData.setSmartGelFlag(true);

            //将业务单据上的金额换成当前的计量单位
            AmountUnit amountUnit = template.getAmountUnit();
            // The bill amount is in single units and is converted to the template's unit. Both
            // converted amounts are the same value.
            BigDecimal finalPlanAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
            BigDecimal finalReferenceAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
            if (reportDataSet.contains(reportData)) {
                //如果当前编制数据已经在编报数据中存在，则需要手动做累加
                finalPlanAmt = reportData.getPlanAmt() != null ?
                        reportData.getPlanAmt().add(finalPlanAmt) : finalPlanAmt;
                finalReferenceAmt = reportData.getPlanReferenceAmt() != null ?
                        reportData.getPlanReferenceAmt().add(finalReferenceAmt) : finalReferenceAmt;
            } else {
                //第一次命中编报数据
                reportDataSet.add(reportData);
            }
            bizBillAndRDMap.computeIfAbsent(billBizInfo.getBillId(), key -> new ArrayList<>()).add(reportData);
            reportData.setDirty(true);
            reportData.setPlanReferenceAmt(finalReferenceAmt);
            // The reference amount is always set. The plan amount is overwritten only when the
            // template fills plan amounts or the caller asks for sync.
            if (smartGetValSetType == TemplateSmartGetValSetType.FILLPLANAMT || isSyncPlanAmt) {
                reportData.setPlanAmt(finalPlanAmt);
            }
        }
        this.afterSmartGelReportData(report, reportDataSet, isSyncPlanAmt);
    }

    /**
     * Returns the page dimension ids of a detail template and records, for each combination of
     * page values, the highest existing row under a '#'-joined key, or 0 when the group has no
     * rows. Fixed templates get an empty list and an unchanged map.
     */
    private List<Long> getPageDimList(Report report, ReportTemplate template, Map<String, Integer> maxRowMap) {
        List<Long> pageDimList = new ArrayList<>(3);
        //取到当前报表取数据最新的一行
        if (template.getTemplateType() == TemplateType.DETAIL) {
            Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
            pageDimList = pageDimAndValGroup.getLeft();
            List<List<Long>> right = pageDimAndValGroup.getRight();
            for (List<Long> pageDimIdList : right) {
                List<Object> collect = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
                Optional<Integer> max = report.getReportDataByDimInfo(pageDimList, collect)
                        .stream().map(ReportData::getRow).max(Integer::compareTo);
                int currMaxRow = max.orElse(0);
                String pageDimIdStr = pageDimIdList.stream().map(Object::toString).collect(Collectors.joining("#"));
                maxRowMap.put(pageDimIdStr, currMaxRow);
            }
        }
        return pageDimList;
    }

    /**
     * Works out a detail template's column positions, and returns null for other templates. With
     * an expanded column dimension, its members are numbered one after another from the
     * dimension's index among the visible column dimensions sorted by sequence. Period dimensions
     * use the report's current detail periods and fall back to the member scope. Without one, the
     * plan-amount column is the only entry, keyed by its dimension id.
     */
    private Pair<TemplateDim, Map<Long, Integer>> getTemplateDimMapPairByDetail(
            Report report, ReportTemplate template, Map<Long, Dimension> dimMap) {
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return null;
        }
        Optional<TemplateDim> first = template.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
        List<TemplateDim> sortedDimList = template.getColDimList().stream()
                .filter(TemplateDim::isVisible)
                .sorted(Comparator.comparing(TemplateDim::getSequence, Integer::compareTo))
                .collect(Collectors.toList());
        boolean hasExpend = first.isPresent();
        Pair<TemplateDim, Map<Long, Integer>> detailColMap;
        if (hasExpend) {
            TemplateDim templateDim = first.get();
            int col = sortedDimList.indexOf(templateDim);
            List<Long> memberScope = templateDim.getMemberScope();
            Map<Long, Integer> colMap = new HashMap<>(16);
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                //只需要查询到当前记录的
                List<Long> detailPeriodIds = report.getCurrentReportPeriodDetail().stream()
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(detailPeriodIds)) {
                    for (Long memberId : detailPeriodIds) {
                        // With visible column dimensions [A, P, B], where P is expanded, the index
                        // is 1, so members m1, m2 and m3 get columns 1, 2 and 3.
                        colMap.put(memberId, col++);
                    }
                }
            }
            if (MapUtils.isEmpty(colMap)) {
                for (Long memberId : memberScope) {
                    colMap.put(memberId, col++);
                }
            }
            detailColMap = Pair.of(templateDim, colMap);
        } else {
            //明细不拆分期间，则认为一定是计划金额
            TemplateDim templateDim = template.getColDimList().stream()
                    .filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType())
                    .findFirst().get();
            int col = sortedDimList.indexOf(templateDim);
            Map<Long, Integer> colMap = new HashMap<>(16);
            colMap.put(templateDim.getDimensionId(), col);
            detailColMap = Pair.of(templateDim, colMap);
        }
        return detailColMap;
    }

    /**
     * Collects the names that each bill gives for single-valued base-data detail dimensions,
     * grouped by the entity to search. Multi-valued dimensions and null values are skipped.
     * Counterparty names are grouped under the bill's counterparty type value, and skipped when
     * the bill has no such property, while other names use the detail type's extension value or
     * the dimension's base-data type.
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap, Map<String, Long> propAndDimMap) {
        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps).collect(Collectors.toList());
        Map<String, List<String>> entityAndNameListMap = new HashMap<>();
        for (List<BizProps> bizProps : bizPropsList) {
            List<BizProps> needHandleList = bizProps.stream()
                    .filter(item -> {
                        Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
                        if (currDim1 == null) {
                            return false;
                        }
                        if (currDim1.getDimType() != DimensionType.DETAILDIM) {
                            return false;
                        }
                        return MemberType.BASE_DATA == currDim1.getMemberType()
                                || MemberType.MUTI_BASE_DATA == currDim1.getMemberType();
                    }).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(needHandleList)) {
                Optional<BizProps> first = needHandleList.stream()
                        .filter(item -> {
                            Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
                            return currDim1.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
                        }).findFirst();
                BizProps opTypeInfo = null;
                if (first.isPresent()) {
                    opTypeInfo = first.get();
                }
                for (BizProps props : needHandleList) {
                    Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                    if (MemberType.MUTI_BASE_DATA == currDim.getMemberType() || props.getValue() == null) {
                        continue;
                    }
                    DetailDimType detailDimType = currDim.getDetailDimType();
                    if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                        if (opTypeInfo != null) {
                            entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), key -> new ArrayList<>(16))
                                    .add(props.getValue().toString());
                        }
                    } else {
                        String entity = Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType() : detailDimType.getExtVal().toString();
                        entityAndNameListMap.computeIfAbsent(entity, key -> new ArrayList<>(16))
                                .add(props.getValue().toString());
                    }
                }
            }
        }
        //通过批量的维度数据一次性查询出来所有需要的基础资料
        return new BaseDataByNameProvider(entityAndNameListMap);
    }

    /**
     * Audits a report within a trace span, reading the member map, the system and the period id
     * from FpmContext, which the caller must fill first. A main table and its sub-tables copy plan
     * amounts into original and report-plan amounts, and become effective when there is no summary
     * node or go to reporting when there is. Data is summed into the node's summary report, and
     * linked pool records are marked applied and audited. A subordinate table only copies its plan
     * amount into the report-plan amount.
     */
    @Override
    public FpmOperateResult<Void> auditReport(final Long reportId, final List<Long> subReportIdList,
                                              final Long sumOrgId, final boolean mainTable) {
        return CommonUtils.traceInTracer("auditReport", span -> {
            FpmContext fpmContext = FpmContext.get();
            Map<Long, DimMember> dimMemberMap = (Map<Long, DimMember>) fpmContext.get("dimMemberMap");
            FundPlanSystem fundPlanSystem = (FundPlanSystem) fpmContext.get("fundSystem");
            Long periodId = (Long) fpmContext.get("periodId");
            span.addTag("start audit report");
            // 主表审核
            if (mainTable) {
                // A summary org id missing from the context's member map is treated as no summary
                // node.
                OrgMember sumOrgMember=sumOrgId!=null? (OrgMember) dimMemberMap.get(sumOrgId):null;
                // 没有汇总节点时直接生效，否则为上报中
                ReportStatus tempFinalStatus = sumOrgMember == null ? ReportStatus.ENABLE : ReportStatus.REPORTING;
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
                String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                List<Object[]> dataExeParams = new LinkedList<>();
                // The effect flag is written as "1" only when the report takes effect directly.
                // Under a summary node the rows stay not effective while reporting.
                mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", reportId});
                dataExeParams.add(new Object[]{tempFinalStatus.getVal(), reportId});


                for (Long subReportId : subReportIdList) {
                    mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", subReportId});
                    dataExeParams.add(new Object[]{tempFinalStatus.getVal(), subReportId});
                }
                logger.info("主表审核-汇总编报，更新计划编制表，{}", reportId);
                // Data rows are updated before the summation below, so the summary reads plan
                // amounts already copied into the report-plan columns.
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
                span.addTag("executeBatch reportMainDataUpdateSql");


                // 先汇总数据到汇总主表，再修改从表数据的关键性字段
                if (sumOrgMember!=null) {
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(periodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                    span.addTag("load sumplan Report");

                    if (!CollectionUtils.isEmpty(sumPlanReportList)) {
                        List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                        //加载当前报表用于向上汇总
                        Set<Long> reportIdSet = new HashSet<>();
                        reportIdSet.add(reportId);
                        // The audited report is reloaded with all dimensions, because the upward
                        // summation needs the full dimension values of every row.
                        List<Report> reportList = reportRepo.loadReportWithAllDimension(reportIdSet);
                        span.addTag("load sumplan sub Report ");

                        logger.info("主表审核-汇总编报，数据汇总，{}", finalSumPlanReportList.get(0).getId());
                        FundPlanSystem system = (FundPlanSystem) fpmContext.get("fundSystem");
                        SumPlanReport sumPlanReport = finalSumPlanReportList.get(0);
                        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.sumPlanReportUpper(reportList, sumPlanReport, system);
                        span.addTag("sumPlanReportSum");

                        // A failed summation returns its messages at once. The plan status update
                        // below is then not run.
                        if (!sumPlanResult.isSuccess()) {
                            return FpmOperateResult.error(sumPlanResult.getMessageList());
                        }
                        logger.info("主表审核-汇总编报，更新汇总表-before，{}", sumPlanReport.getId());
                        this.batchSaveOrUpdate(sumPlanResult.getData());
                        span.addTag("update sumPlanReportSum result");
                        logger.info("主表审核-汇总编报，更新汇总表-after，{}", sumPlanReport.getId());
                    }
                }


                // 更新出入池记录的应用状态
                Set<Long> reportIdS = new HashSet<>();
                reportIdS.add(reportId);
                reportIdS.addAll(subReportIdList);
                List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
                if (!CollectionUtils.isEmpty(inoutCollectList)) {
                    inoutCollectList.forEach(item -> {
                        item.setApplyStatus(ApplyStatus.APPLIED);
                        item.setBillStatus(BillStatus.AUDITED);
                    });
                    inoutCollectRep.save(inoutCollectList);
                }
                span.addTag("save inoutCollect");

                logger.info("主表审核-汇总编报，更新计划编制表reportUpdateSql，{}", reportId);
                // The plan status changes last, after the summary and pool records are written.
                DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);

                if (tempFinalStatus == ReportStatus.ENABLE) {
                    // Once the surrounding transaction commits, an asynchronous calculation runs
                    // for the report and its sub-reports in a new transaction, keyed by the report
                    // id. It does not run if the audit is rolled back.
                    TX.addCommitListener(new CommitListener() {
                        @Override
                        public void onCommitted() {
                            try (TXHandle tx = TX.requiresNew()) {
                                Set reportIds = new HashSet<>(subReportIdList);
                                reportIds.add(reportId);
                                Map param = new HashMap<>(4);
                                param.put("reportIds", reportIds);
                                param.put("system", fundPlanSystem);
                                FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(reportId), "updateBeginEndSubjectRealAmount", param);
                            }
                        }
                    });
                }
                // Reports without a summary node are passed to shrekReportDataService.syncReport
                // right away.
                if (sumOrgMember == null) {
                    shrekReportDataService.syncReport(reportId);
                }
            } else {
                //从属表仅同步上报计划金额
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set freportplanamt=fplanamt where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{reportId});
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            }
            span.addTag("audit report end");
            return FpmOperateResult.success();
        });
    }

    /**
     * Writes the result of a summary-plan operation. Updated data rows always get their four
     * amounts rewritten. With a summary report, it also saves new summary records, updates record
     * statuses, and saves source-id entries and new data rows. When the result is marked final,
     * the summary report's status and process status and the summary record's status are updated
     * too.
     */
    public void batchSaveOrUpdate(SumPlanUpdateInfo sumPlanUpdateInfo) {
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }
        logger.info("开始批量保存更新。。。。");
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            logger.info("传入的汇总编制表为空，不能保存数据，只能更新编制数据");
        }
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // Each lambda appends the statement parameters in the order its SQL constant expects, with
        // the row id last for the data update.
        dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_REPORT_DATA_UPDATE, updateReportDataList, (t, d) -> {
            d.add(t.getPlanAmt());
            d.add(t.getReportPlanAmt());
            d.add(t.getOriginalPlanAmt());
            d.add(t.getPlanReferenceAmt());
            d.add(t.getId());
        });
        if (Objects.nonNull(sumPlanReport)) {
            List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanUpdateInfo.getSaveReportSumRecordList();
            logger.info("开始保存汇总表的汇总汇总记录：{}", sunReportSumRecordList);
            dataSaveService.saveEntryDataThrow(sunReportSumRecordList, sumPlanReport.getId());
            List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = sumPlanUpdateInfo.getUpdateReportSumRecordList();
            logger.info("开始更新汇总表的汇总汇总记录：{}", updateReportSumRecordList);
            dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUM_RECORD_STATUS_UPDATE, updateReportSumRecordList, (t, d) -> {
                d.add(t.getSumStatus().getNumber());
                d.add(sumPlanReport.getId());
                d.add(t.getSunReportId());
            });
            dataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());
            this.saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }
        if (sumPlanUpdateInfo.isEnd()) {
            logger.info("最后更新汇总编制表状态。。。");
            dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanReport, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getProcessStatus().getValue());
                d.add(t.getId());
            });
            logger.info("最后更新汇总记录状态。。。");
            SumPlanRecord sumPlanRecord = sumPlanUpdateInfo.getSumPlanRecord();
            dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE,
                    sumPlanRecord, (t, d) -> {
                        d.add(t.getReportStatus().getVal());
                        d.add(t.getId());
                    });
        }

    }

    /**
     * Each new summary row is stored twice, as a main entry carrying the system id and as a detail
     * entry, both with the row's id and under the summary report's id.
     */
    private void saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {
        List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("开始保存编制数据:{}条", saveReportDataList.size());
        //转成入库实体
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        for (ReportData reportData : saveReportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);
            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }
        dataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        dataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
    }


    /**
     * Checks whether the main report is being edited by trying to take its lockSubReport mutex. If
     * the request fails, it reports true. A lock that was obtained is released at once in finally,
     * so the check holds nothing afterwards.
     */
    private Boolean mainReportLockValidator(Long mainReportId) {
        List<String> reportIdS = new ArrayList<>(1);
        List<String> requestSuccessIds = new ArrayList<>(1);
        List<String> requestFailIds = new ArrayList<>(1);
        reportIdS.add(mainReportId.toString());

        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockSubReport");
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            if (requestFailIds.size() > 0) {
                return true;
            }
        } finally {
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockSubReport");
        }
        return false;
    }

    /**
     * Finds the summary node of an org: the first of its parents, in getAllParentMember order,
     * that the summary config of this report type flags as a sum audit node. It returns null when
     * there is no config or no flagged parent, and the org itself is never checked.
     */
    private OrgMember getSumOrg(OrgMember reportOrg, Long systemId, Long reportTypeId) {
        OrgMember sumOrgMember = null;
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Map<Long, Boolean> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
            List<DimMember> allParentMember = reportOrg.getAllParentMember();
            for (DimMember currParentMember : allParentMember) {
                // A parent missing from the config is skipped. The nearest parent
                // marked as a sum node wins.
                if (Boolean.TRUE.equals(configInfoMap.get(currParentMember.getId()))) {
                    sumOrgMember = (OrgMember) currParentMember;
                    break;
                }
            }
        }
        return sumOrgMember;
    }

    /**
     * Un-audits a report after reportService.checkReport passes. Inside the transaction, a report
     * past its close date is refused. A subordinate table only runs the checks of
     * subReportUnAudit, while a main table reverses the audit for itself and its sub-tables. For
     * the SERVICE operation type the repository also records the un-audit. Failed steps and
     * exceptions roll back and return an error.
     */
    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(
                String.format("%s-%s", ReportBizService.class.getSimpleName(), "unAuditReport"))) {
            logger.info(String.format("报表反审核，%s", report.getId()));
            unAuditSpan.addTag("unAuditReport-loadSystem");
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
            unAuditSpan.addTag("unAuditReport-checkReport");
            FpmOperateResult result = reportService.checkReport(report, fundPlanSystem, "unaudit");
            if (!result.isSuccess()) {
                return result;
            }
            try (TXHandle h = TX.required()) {
                try {
                    ReportTemplate template = report.getTemplate();
                    Date closeDate = report.getCloseDate();
                    if (closeDate.compareTo(new Date()) < 0) {
                        return FpmOperateResult.error(ResManager.loadKDString(
                                "当前时间已超过资金计划单据的申报截止时间，非”可申报“状态下资金计划记录暂不支持反审核操作，请确认后再操作！", "ReportBizService_13",
                                "tmc-fpm-business"));
                    }

                    if (!template.isMainTable()) {
                        FpmOperateResult<Void> subReportUnAudit = subReportUnAudit(report, fundPlanSystem);
                        if (!subReportUnAudit.isSuccess()) {
                            h.markRollback();
                            return subReportUnAudit;
                        }
                    } else {
                        FpmOperateResult<Void> mainReportUnAudit = mainReportUnAudit(report, fundPlanSystem);
                        if (!mainReportUnAudit.isSuccess()) {
                            h.markRollback();
                            return mainReportUnAudit;
                        }
                    }

                    if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
                        unAuditSpan.addTag("De-approve - Update Report");
                        reportRepo.unAudit(report.getId());
                    }

                } catch (Exception e) {
                    h.markRollback();
                    logger.error("报表反审核异常", e);
                    return FpmOperateResult.error(e.toString());
                }
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Allows a subordinate table to be un-audited only when its parent main report is not being
     * edited, is neither submitted nor audited, and is not effective. No data is changed here.
     */
    private FpmOperateResult<Void> subReportUnAudit(Report report, FundPlanSystem system) {
        Report parentReport = reportRepo.queryParentReport(
                report.getCompanyMemberList().get(0).getId(),
                report.getPeriodMemberList().get(0).getId(),
                report.getParentTemplateId());

        Boolean mainReportLocked = mainReportLockValidator(parentReport.getId());
        if (mainReportLocked) {
            return FpmOperateResult.error(
                    String.format(ResManager.loadKDString(
                            "【%1$s】所对应的%2$s主表正在编辑中，退出主表编辑方可反审核本报表！",
                            "ReportBizService_14", "tmc-fpm-business"), report.getName(), parentReport.getName()));
        }

        if (parentReport.getProcessStatus() != ReportProcessStatus.SUBMIT
                && parentReport.getProcessStatus() != ReportProcessStatus.AUDIT) {
            if (parentReport.getReportStatus() == ReportStatus.ENABLE) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString(
                        "【%1$s】所关联的主表【%2$s】计划状态为“已生效”，请先反审核对应的主表后，再做反审核处理",
                        "ReportBizService_16", "tmc-fpm-business"), report.getName(), parentReport.getName()));
            }
        } else {
            return FpmOperateResult.error(String.format(ResManager.loadKDString(
                    "【%1$s】所关联的主表【%2$s】已提交/已审核，请先撤销对应的主表后，再做反审核处理",
                    "ReportBizService_15", "tmc-fpm-business"), report.getName(), parentReport.getName()));
        }

        return FpmOperateResult.success();
    }

    /**
     * Reverses a main table audit for the report and all its sub-reports. It sets the effect flag
     * to "0" and the plan status to disabled, both in memory and with batch SQL. It cancels their
     * contribution to the summary node's report when there is one, and it returns pool records to
     * applying when no other effective report still uses them.
     */
    private FpmOperateResult<Void> mainReportUnAudit(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(
                String.format("%s-%s", ReportBizService.class.getSimpleName(), "mainReportUnAudit"))) {
            auditSpan.addTag("mainReportUnAudit-querySubReport");
            List<Long> subReportIdS = reportRepo.querySubReportId(report.getId());
            List<Report> subReports = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(subReportIdS)) {
                subReports = reportRepo.loadReport(new HashSet(subReportIdS));
            }

            auditSpan.addTag("mainReportAudit-bizHandle");
            OrgMember reportOrg = report.getCompanyMemberList().get(0);
            OrgMember sumOrgMember = getSumOrg(reportOrg, report.getSystemId(),
                    report.getReportPeriodType().getReportPeriodId());
            ReportStatus finalStatus = ReportStatus.DISABLE;
            String reportMainDataUpdateSql;
            String reportUpdateSql;
            reportMainDataUpdateSql = "update t_fpm_reportdatamain set feffectflag =? where fid=?";
            reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
            List<Object[]> mainDataExeParams = new LinkedList<>();
            List<Object[]> dataExeParams = new LinkedList<>();

            mainDataExeParams.add(new Object[]{"0", report.getId()});
            dataExeParams.add(new Object[]{finalStatus.getVal(), report.getId()});

            // The in-memory status and effect flags change before the summary cancellation, so
            // cancelSumPlanReportUpper receives reports already marked disabled.
            report.setReportStatus(finalStatus);
            report.getReportDataList().forEach(item -> item.setEffectFlag(false));

            for (Report subReport : subReports) {
                mainDataExeParams.add(new Object[]{"0", subReport.getId()});
                dataExeParams.add(new Object[]{finalStatus.getVal(), subReport.getId()});

                subReport.setReportStatus(finalStatus);
                subReport.getReportDataList().forEach(item -> item.setEffectFlag(false));
            }
            auditSpan.addTag("mainReportUAudit-loadInoutColl");
            Set<Long> reportIdS = new HashSet<>();
            reportIdS.add(report.getId());
            reportIdS.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
            if (sumOrgMember != null) {
                //如果有主体作为汇总节点，则撤销对应汇总表中的数据
                List<Report> reportList = new ArrayList<>(reportIdS.size());
                reportList.add(report);
                reportList.addAll(subReports);

                auditSpan.addTag("mainReportAudit-sumOrgSum");
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(sumOrgMember.getId());
                reportQDTO.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                auditSpan.addTag("mainReportAudit-loadSumOrgData");
                List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                if (!CollectionUtils.isEmpty(sumPlanReportList)) {
                    List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream()
                            .map(item -> (SumPlanReport) item)
                            .collect(Collectors.toList());
                    auditSpan.addTag("mainReportAudit-sumPlanReportSum");
                    FpmOperateResult<SumPlanUpdateInfo> sumPlanResult
                            = sumPlanService.cancelSumPlanReportUpper(reportList, finalSumPlanReportList.get(0), fundPlanSystem);
                    if (!sumPlanResult.isSuccess()) {
                        return FpmOperateResult.error(sumPlanResult.getMessageList());
                    }
                    batchSaveOrUpdate(sumPlanResult.getData());
                }
            }

            auditSpan.addTag("mainReportAudit-db");
            // The row updates run after the summary is cancelled. A cancellation failure returns
            // before any status is written here.
            DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
            if (sumOrgMember == null) {
                shrekReportDataService.syncReport(report.getId());
            }

            // 出入池记录反写应用状态
            List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
            auditSpan.addTag("mainReportUAudit-handleInoutColl");
            FpmOperateResult<Void> inOutHandel = reportUnAuditInOutHandel(inoutCollectList, reportIdS);
            if (!inOutHandel.isSuccess()) {
                return inOutHandel;
            }
            if (!CollectionUtils.isEmpty(inoutCollectList)) {
                inoutCollectRep.save(inoutCollectList);
            }
        }

        return FpmOperateResult.success();
    }

    /**
     * Puts pool records back to APPLYING unless another effective report outside the given set
     * still links to them. For example, a record linked to the un-audited report and to a second
     * report that is enabled keeps its status, while one linked only to reports in the set goes
     * back to applying. It always returns success.
     */
    private FpmOperateResult<Void> reportUnAuditInOutHandel(List<InoutCollect> inoutCollectList, Set<Long> reportIdS) {
        List<InoutCollect> otherInOutList = inoutCollectList.stream()
                .filter(item -> {
                    List<InoutCollect.InoutReportRelation> inoutReportRelationList
                            = item.getInoutReportRelationList();
                    return inoutReportRelationList.stream()
                            .anyMatch(rel -> !reportIdS.contains(rel.getPlanReportId()));
                })
                .collect(Collectors.toList());
        List<Long> otherEnableReportIdS = null;
        if (!CollectionUtils.isEmpty(otherInOutList)) {
            Set<Long> reportIdSet = otherInOutList.stream()
                    .map(InoutCollect::getInoutReportRelationList)
                    .flatMap(Collection::stream)
                    .map(InoutCollect.InoutReportRelation::getPlanReportId)
                    .collect(Collectors.toSet());
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedReportStatus(true);
            List<Report> reports = reportRepo.loadSimpleReport(reportIdSet, reportNeedPropDTO);
            otherEnableReportIdS = reports.stream()
                    .filter(item -> item.getReportStatus() == ReportStatus.ENABLE)
                    .map(Report::getId)
                    .collect(Collectors.toList());
        }
        List<Long> finalOtherEnableReportIdS = otherEnableReportIdS;

        inoutCollectList.stream()
                .filter(item -> {
                    if (CollectionUtils.isEmpty(finalOtherEnableReportIdS)) {
                        return true;
                    }
                    List<InoutCollect.InoutReportRelation> inoutReportRelationList
                            = item.getInoutReportRelationList();
                    return inoutReportRelationList.stream()
                            .noneMatch(rel -> finalOtherEnableReportIdS.contains(rel.getPlanReportId()));
                })
                .forEach(item -> item.setApplyStatus(ApplyStatus.APPLYING));

        return FpmOperateResult.success();
    }

    /**
     * Only the SERVICE operation type writes the un-submit through the repository. Any other type
     * leaves the report unchanged and still succeeds.
     */
    @Override
    public FpmOperateResult unSubmitReport(Report report, ReportOpType opType) {
        if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
            reportRepo.unSubmit(report.getId());
        }
        return FpmOperateResult.success();
    }


    /**
     * @param currDim
     * @param bizVal
     * @param counterpartyTypeVal
     * @param baseDataByNameProvider
     * @return pair左侧返回是否查询到基础资料，右侧返回对应的值
     */
    private Pair<Boolean, Object> transferDetailDimVal4SmartGel(
            Dimension currDim, Object bizVal, Object counterpartyTypeVal,
            BaseDataByNameProvider baseDataByNameProvider) {
        // Converts a bill value into the value a detail column stores. Dates are parsed as
        // yyyy-MM-dd, amounts default to zero, and text defaults to an empty string. Base data is
        // looked up by name and stored as its id. Other member types pass the value through
        // unchanged.
        MemberType memberType = currDim.getMemberType();
        //明细表独有,明细计划金额需要特殊处理
        if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            // The plan-amount column is filled from the amount field, so it gets no dimension
            // value here.
            return Pair.of(Boolean.FALSE, null);
        }
        Object finalBizVal = bizVal;
        if (memberType == MemberType.DATE) {
            finalBizVal = Objects.isNull(bizVal) ? null : DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
        } else if (memberType == MemberType.AMOUNT) {
            finalBizVal = bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO;
        } else if (memberType == MemberType.TEXT) {
            finalBizVal = bizVal != null ? bizVal.toString() : "";
        } else if (memberType == MemberType.BASE_DATA) {
            //基础资料类：根据业务单据中的对应字段，通过名称+对应的客户往来类型，找出当前维度类型对应的基础资料，
            //取到当前基础资料的id，没有找到则为0
            DetailDimType detailDimType = currDim.getDetailDimType();
            DynamicObject baseData;
            switch (detailDimType) {
                case BANK_CATE:
                case BANK_ACCOUNT:
                case BUSINESS_PARTNER: {
                    // Bank categories, bank accounts and business partners are looked up in the
                    // entity named by the detail type's extension value.
                    baseData = baseDataByNameProvider.getBaseData(detailDimType.getExtVal().toString(), bizVal);
                    break;
                }
                //客户往来。
                case COUNTERPARTY_NAME: {
                    // A counterparty name is looked up in the entity given by the bill's
                    // counterparty type, and is not found when the bill has no type.
                    baseData = Objects.isNull(counterpartyTypeVal) ? null : baseDataByNameProvider.getBaseData(counterpartyTypeVal.toString(), bizVal);
                    break;
                }
                default: {
                    baseData = baseDataByNameProvider.getBaseData(currDim.getBaseDataType(), bizVal);
                    break;
                }
            }
            // Base data that cannot be found stores 0 as its id.
            finalBizVal = Objects.nonNull(baseData) ? baseData.getLong("id") : 0L;
        }
        return Pair.of(Boolean.TRUE, finalBizVal);
    }

    /**
     * 智能取值-维度成员映射规则执行
     *
     * @param matchMapping
     * @param billBizInfo
     * @param tplMemberScope
     * @param allDimMemberList
     * @return
     */
    private Optional<DimMember> mappingDimMember(MatchMapping matchMapping, BillBizInfo billBizInfo,
                                                 List<Long> tplMemberScope, List<DimMember> allDimMemberList) {
        // Runs the dimension mapping rule for one bill within the template's member scope. It
        // returns the matching member, or empty when the rule gives no id or the id is not among
        // the dimension's members.
        DimMemberMappingStrategy iMappingStrategy = new DimMemberMappingStrategy(
                matchMapping, billBizInfo, true, tplMemberScope);
        iMappingStrategy.process();

        Long memberId = iMappingStrategy.getResult();
        if (Objects.isNull(memberId)) {
            return Optional.empty();
        }

        return allDimMemberList.stream()
                .filter(member -> Objects.equals(memberId, member.getId()))
                .findAny();
    }

    /**
     * 智能取值处理完成后处理
     *
     * @param report
     */
    private void afterSmartGelReportData(Report report, Set<ReportData> currBatchGelDataSet, boolean isSyncPlanAmt) {
        // Cleans up after smart fetching. In fixed templates, manual-input rows not reached in
        // this run get a zero reference amount, and a zero plan amount when plan amounts are
        // filled or synced. In detail templates, rows from bills no longer matched are dropped,
        // while rows reached now or without sources stay, and the kept rows are renumbered one
        // after another.
        ReportTemplate template = report.getTemplate();
        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
        if (template.getTemplateType() == TemplateType.FIXED) {
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream()
                    .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            report.getReportDataList().stream().forEach(item -> {
                Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS, null);
                if (!currBatchGelDataSet.contains(item) && inputMemIdList.contains(subjectId)) {
                    item.setPlanReferenceAmt(BigDecimal.ZERO);
                    item.setDirty(true);
                    if (smartGetValSetType == TemplateSmartGetValSetType.FILLPLANAMT || isSyncPlanAmt) {
                        item.setPlanAmt(BigDecimal.ZERO);
                    }
                }
            });
        }
        if (template.getTemplateType() == TemplateType.DETAIL) {
            //因为明细表会因为无数据而导致行号存在空区域，所以需要将区域进行排序，保证连续性
            List<ReportData> finalList = report.getReportDataList().stream().filter(item ->
                            currBatchGelDataSet.contains(item) || CollectionUtils.isEmpty(item.getSourceIdList()))
                    .collect(Collectors.toList());
            Map<Integer, List<ReportData>> sortRowMap = finalList.stream()
                    .sorted(Comparator.comparingInt(ReportData::getRow))
                    .collect(Collectors.groupingBy(ReportData::getRow));
            Integer maxLineCount = report.getTemplate().getMaxLineCount();
            boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
            int realLineCount = report.getTemplate().getTotalRow()
                    + template.getDataStartRow(hasDetailPeriod);
            // Only row numbers 1 to the maximum line count are examined. With a start of 5 and
            // kept rows 5 and 8, they become 5 and 6, and rows numbered above the maximum keep
            // their numbers.
            for (int i = 1; i <= maxLineCount; i++) {
                List<ReportData> reportDataList = sortRowMap.get(i);
                if (!CollectionUtils.isEmpty(reportDataList)) {
                    for (ReportData reportData : reportDataList) {
                        reportData.setRow(realLineCount);
                    }
                    realLineCount += 1;
                }
            }
            report.setReportDataList(finalList);
        }
    }
}
