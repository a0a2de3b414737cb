/*
 * Converts funding-plan reports between the domain Report model and the platform's DynamicObject
 * records, and builds a ReportPrepare from a preparation record. Writing goes through
 * batchConvertToReportPo. It loads every referenced system, template, exchange-rate table, member
 * and organization in bulk, fills each report's header, and syncs its main-dimension, detail,
 * auxiliary and source-id entries through rDConvToEntry. Reading goes through convertToReport,
 * which rebuilds organization and period members and reads the entry rows as two ordered data
 * sets. The dealDimMemberData helpers then turn each row pair into a ReportData with parallel
 * dimension and value lists. convertToSimpleReport loads only what a ReportNeedPropDTO asks for,
 * and convertReportData turns aggregated query results into new ReportData. The readers overwrite
 * ORG and PERIOD member scopes on the template passed in, and convertToReport sets a thread-local
 * custom-dimension map for summary templates, which it clears on exit.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.google.common.base.Functions;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.CustomDimThreadLocalHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class ReportPoConverter {
    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * 主维度对应的分录编码以及分录上的维度编码
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        // The double-brace initializer creates an anonymous HashMap subclass, which inherits
        // Serializable, so it declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // Maps each main dimension type number to the field that holds that dimension on a
            // maindimentry row; rDConvToEntry reaches it through TYPE_MAPPING_MAP. CUSTOM and
            // METRIC have no key here, so custom values take a separate path and metric values are
            // never written to a field.
            put(DimensionType.ORG.getNumber(), "orgmem");
            put(DimensionType.CURRENCY.getNumber(), "currencymem");
            put(DimensionType.PERIOD.getNumber(), "periodmem");
            put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
            put(DimensionType.COMPANY.getNumber(), "companymem");
            put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
        }
    };

    /**
     * 明细维度分录编码以及分录上的维度编码
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            // Maps each detail dimension type number to its field on a detailentry row; for the
            // extra fields rDConvToEntry stores a Date value as its epoch milliseconds.
            put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
            put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
            put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
            put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
            put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
            put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
            put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
            put(DetailDimType.BUSINESS_PARTNER.getNumber(),"businesspartner");
            put(DetailDimType.EXTRA_1.getNumber(), "detailext1");
            put(DetailDimType.EXTRA_2.getNumber(), "detailext2");
            put(DetailDimType.EXTRA_3.getNumber(), "detailext3");
            put(DetailDimType.EXTRA_4.getNumber(), "detailext4");
            put(DetailDimType.EXTRA_5.getNumber(), "detailext5");
            put(DetailDimType.EXTRA_6.getNumber(), "detailext6");
            put(DetailDimType.EXTRA_7.getNumber(), "detailext7");
            put(DetailDimType.EXTRA_8.getNumber(), "detailext8");
        }
    };

    /**
     * 全部维度分录编码以及分录上的维度编码
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            // Merges both maps. The detail map is added second, so it would win for a number
            // present in both. This field must stay declared after the two maps it copies, because
            // static fields initialize in textual order and putAll would otherwise receive null.
            putAll(MAINDIM_ENTRY_MAPPING_MAP);
            putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        }
    };

    /**
     * Each enum is read with valueOf, so the stored string must match a constant name exactly or
     * an IllegalArgumentException is thrown. The system and report period references are read
     * without a null check, unlike the exchange-rate table below.
     */
    public static ReportPrepare convertToReportPrepare(DynamicObject reportPrepare) {
        ReportPrepare prepare = new ReportPrepare();
        prepare.setSystemId(reportPrepare.getDynamicObject("bodysysmanage").getLong("id"));
        String startDateStr = reportPrepare.getString("declarestartdate");
        int startDay = reportPrepare.getInt("declaredays");
        ReportPreStartType reportPreStartType = ReportPreStartType.valueOf(startDateStr);
        prepare.setStartDateType(reportPreStartType);
        prepare.setStartDateDay(startDay);
        String closeDateStr = reportPrepare.getString("stopreportdate");
        int closeDay = reportPrepare.getInt("stopreportdays");
        ReportPreCloseType reportPreCloseType = ReportPreCloseType.valueOf(closeDateStr);
        prepare.setCloseDateType(reportPreCloseType);
        prepare.setCloseDateDay(closeDay);
        // The stored stop time counts seconds since midnight, so 64800 becomes 18:00; a value
        // outside 0 to 86399 makes LocalTime throw DateTimeException.
        prepare.setCloseTime(LocalTime.ofSecondOfDay(reportPrepare.getInt("defaultstopreptime")));
        boolean isCtrSubLevel = reportPrepare.getBoolean("isaccreportsubdefine");
        prepare.setCtrOrgLevel(isCtrSubLevel);
        // The sub-level rule and its close time are read only when the sub-level switch is on;
        // otherwise the prepare keeps whatever defaults it has for them.
        if (isCtrSubLevel) {
            prepare.setReportPreSubLevel(ReportPreSubLevel.valueOf(reportPrepare.getString("reportsublevel")));
            prepare.setSubCloseTime(LocalTime.ofSecondOfDay(reportPrepare.getInt("contrlevelstopreptime")));
        }
        prepare.setReportPeriodId(reportPrepare.getDynamicObject("orgreporttype").getLong("id"));
        DynamicObject exchangeRateTable = reportPrepare.getDynamicObject("convexratetable");
        if (exchangeRateTable != null) {
            prepare.setExchangeRateTableId(exchangeRateTable.getLong("id"));
        }
        String rateDateType = reportPrepare.getString("convexratedate");
        // The rate date type is optional: an empty value leaves it unset instead of reaching
        // Enum.valueOf, which would throw on it.
        if (!StringUtils.isEmpty(rateDateType)) {
            ReportPreRateDateType reportPreRateDateType = Enum.valueOf(ReportPreRateDateType.class, rateDateType);
            prepare.setRateDateType(reportPreRateDateType);
        }
        return prepare;
    }

    /**
     * 根据传入的 {@link Report}，
     * 将其转换为报表的持久化类型（{@link DynamicObject}）
     *
     * @param report 报表传输对象
     * @param reportPO 报表的动态对象
     */
    public static void convertToReportPo(Report report, DynamicObject reportPO) {
        // Wraps the single pair in a one-entry map, so that one report goes through the same bulk
        // loading and entry syncing as a batch.
        HashMap<Report, DynamicObject> reportMap = new HashMap<>(1);
        reportMap.put(report, reportPO);

        batchConvertToReportPo(reportMap);
    }

    /**
     * Writes each Report into its paired DynamicObject in place. The ids every report refers to
     * are gathered first, and each kind of record is loaded once and indexed by id, so the loop
     * below does no per-report loads. The id maps return null for records that were not found. Map
     * keys are report objects, so two equal reports would collapse into one entry.
     */
    public static void batchConvertToReportPo(Map<Report, DynamicObject> reportMap) {
        // try-with-resources closes the trace span whether the conversion returns or throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportPoConverter.class.getSimpleName())) {
            span.addTag("batchConvertToReportPo");
            Set<Report> reports = reportMap.keySet();
            // 查询系统
            Set<Long> systemIdSet = reports.stream().map(Report::getSystemId).collect(Collectors.toSet());
            DynamicObject[] systemArr = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", new QFilter("id", "in", systemIdSet).toArray());
            Map<Long, DynamicObject> systemMap = Arrays.stream(systemArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // 模板备份
            Set<Long> templateBakIdSet = reports.stream().map(item -> item.getTemplate().getId()).collect(Collectors.toSet());
            // Template.getId is looked up among fpm_template_bak records, while getCopyId,
            // together with the parent template ids, is looked up among fpm_template records.
            Set<Long> templateIdSet = reports.stream().map(item -> item.getTemplate().getCopyId()).collect(Collectors.toSet());
            Set<Long> parentTemplateIdSet = reports.stream().map(Report::getParentTemplateId).collect(Collectors.toSet());
            DynamicObject[] templateBakArr = TmcDataServiceHelper.load(templateBakIdSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template_bak"));
            Map<Long, DynamicObject> templateBakMap = Arrays.stream(templateBakArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // 模板
            Set<Long> templateSet = new HashSet<>(16);
            templateSet.addAll(templateIdSet);
            templateSet.addAll(parentTemplateIdSet);
            DynamicObject[] templateArr = TmcDataServiceHelper.load(templateSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
            Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // 汇率表
            Set<Long> rateIdSet = reports.stream().map(Report::getExchangeRateTableId).filter(Objects::nonNull).collect(Collectors.toSet());
            // Reports without an exchange-rate table were filtered out above, so no null id
            // reaches this query.
            DynamicObject[] exchangeRateArr = TmcDataServiceHelper.load("bd_exratetable", "id", new QFilter("id", "in", rateIdSet).toArray());
            Map<Long, DynamicObject> exchangeRateMap = Arrays.stream(exchangeRateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // 期间&组织
            Set<Long> periodIdSet = reports.stream().map(Report::getPeriodMemberList).flatMap(Collection::stream).map(PeriodMember::getId).collect(Collectors.toSet());
            // Period, reference-period and company member ids share one fpm_member load that
            // fetches only id and startdate; startdate is what the period sort below compares.
            Set<Long> referencePeriodIdSet = reports.stream().filter(item -> (item.getReferencePeriodMember() != null)).map(item -> item.getReferencePeriodMember().getId()).collect(Collectors.toSet());
            Set<Long> orgIdSet = reports.stream().map(Report::getCompanyMemberList).flatMap(Collection::stream).map(OrgMember::getId).collect(Collectors.toSet());
            Set<Long> memberIdSet = new HashSet<>(16);
            memberIdSet.addAll(periodIdSet);
            memberIdSet.addAll(referencePeriodIdSet);
            memberIdSet.addAll(orgIdSet);
            DynamicObject[] memberArr = TmcDataServiceHelper.load("fpm_member", "id,startdate", new QFilter("id", "in", memberIdSet).toArray());
            Map<Long, DynamicObject> memberMap = Arrays.stream(memberArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            // Companies are also loaded as bos_org records through each org member's source id,
            // because the company field refers to the organization while reportorg refers to the
            // member.
            Set<Long> orgSourceIdSet = reports.stream().map(Report::getCompanyMemberList).flatMap(Collection::stream).map(OrgMember::getSourceId).collect(Collectors.toSet());
            DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id", new QFilter("id", "in", orgSourceIdSet).toArray());
            Map<Long, DynamicObject> orgMap = Arrays.stream(orgArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
            Iterator<Map.Entry<Report, DynamicObject>> iterator = reportMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Report, DynamicObject> next = iterator.next();
                Report report = next.getKey();
                DynamicObject reportPO = next.getValue();
                // 链接系统
                DynamicObject system = systemMap.get(report.getSystemId());
                // 模板备份
                DynamicObject template = templateBakMap.get(report.getTemplate().getId());
                // The backup template must have been found, since it is dereferenced at once. Its
                // currencymember rows, through each row's fbasedataid object, become the report's
                // multi-select currencyrange.
                DynamicObjectCollection currencyMemberArr = template.getDynamicObjectCollection("currencymember");
                List<DynamicObject> currencyMemberList = currencyMemberArr.stream().map(item -> item.getDynamicObject("fbasedataid")).collect(Collectors.toList());
                DynamicObjectCollection currMemList = TmcDataServiceHelper.generateMultiPropValue(reportPO, "currencyrange", currencyMemberList.toArray(new DynamicObject[0]));
                reportPO.set("id", report.getId());
                reportPO.set("bodysys", system);
                reportPO.set("name", report.getName());
                reportPO.set("currencyrange", currMemList);
                reportPO.set("declaredeadline", report.getCloseDate());
                reportPO.set("declarestartdate", report.getStartDate());
                reportPO.set("initflag", report.getInitFlag());
                reportPO.set("attachinfo", report.getAttachId());
                if (report.getReportPlanType() != null) {
                    reportPO.set("reportplantype", report.getReportPlanType().getNumber());
                }
                // The change status is carried across by enum constant name, so
                // ReportPlanChangeStatusEnum needs a constant with every such name; a report with
                // no change status is stored as UNCHANGE.
                if (report.getChangeStatus() != null) {
                    reportPO.set("changestatus", ReportPlanChangeStatusEnum.valueOf(report.getChangeStatus().name()).getValue());
                } else {
                    reportPO.set("changestatus", ReportPlanChangeStatusEnum.UNCHANGE.getValue());
                }
                // planstatus is written only when the report has a status, so a null status leaves
                // the stored value as it was.
                ReportStatus reportStatus = report.getReportStatus();
                if (reportStatus != null) {
                    reportPO.set("planstatus", reportStatus.getVal());
                }
                // For a summary-plan report the sumentry rows are rebuilt from scratch: the
                // collection is cleared and then gets one row per sub-report record, holding its
                // report id and sum status number.
                if (report instanceof SumPlanReport) {
                    reportPO.set("isinneroffset", ((SumPlanReport) report).isInnerOffset());
                    //多汇报处理状态分录数据
                    List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = ((SumPlanReport) report).getSunReportSumRecordList();
                    DynamicObjectCollection sumEntryColl = reportPO.getDynamicObjectCollection("sumentry");
                    sumEntryColl.clear();
                    for (SumPlanReport.SunReportSumRecord sunReportSumRecord : sunReportSumRecordList) {
                        DynamicObject dynamicObject = sumEntryColl.addNew();
                        dynamicObject.set("sumorgreportid", sunReportSumRecord.getSunReportId());
                        dynamicObject.set("sumstatus", sunReportSumRecord.getSumStatus().getNumber());
                    }
                }
                // The table and its rate date are written together, and only when the report names
                // a table; without one, both stored fields keep their previous values.
                Long exchangeRateTableId = report.getExchangeRateTableId();
                if (exchangeRateTableId != null) {
                    DynamicObject exchangeRate = exchangeRateMap.get(exchangeRateTableId);
                    reportPO.set("exratetable", exchangeRate);
                    reportPO.set("exchangeratedate", report.getExchangeRateDate());
                }
                // Only SAVE, SUBMIT and AUDIT map to bill statuses; any other process status,
                // including null, leaves billstatus unchanged.
                ReportProcessStatus processStatus = report.getProcessStatus();
                if (processStatus == ReportProcessStatus.SAVE) {
                    reportPO.set("billstatus", BillStatusEnum.SAVE.getValue());
                } else if (processStatus == ReportProcessStatus.SUBMIT) {
                    reportPO.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                } else if (processStatus == ReportProcessStatus.AUDIT) {
                    reportPO.set("billstatus", BillStatusEnum.AUDIT.getValue());
                }
                // 期间
                if (!CollectionUtils.isEmpty(report.getPeriodMemberList())) {
                    // Picks this report's period records from the shared member load and sorts
                    // them by start date. The earliest becomes reportperiod and the count becomes
                    // rollnum: members for three consecutive months give the first month and
                    // rollnum 3. The whole sorted list fills periodlist.
                    List<Long> periodMemberIdList = report.getPeriodMemberList().stream().map(i -> i.getId()).collect(Collectors.toList());
                    List<DynamicObject> periodMemberList = Arrays.stream(memberArr).filter(item ->periodMemberIdList.contains(item.getLong("id"))).collect(Collectors.toList());
                    // 按开始时间排序
                    periodMemberList = periodMemberList.stream().sorted(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return o1.getDate("startdate").compareTo(o2.getDate("startdate"));
                        }
                    }).collect(Collectors.toList());
                    reportPO.set("reportperiod", periodMemberList.get(0));
                    reportPO.set("rollnum", periodMemberList.size());
                    DynamicObjectCollection reportPeriodList = TmcDataServiceHelper.generateMultiPropValue(reportPO, "periodlist", periodMemberList.toArray(new DynamicObject[0]));
                    reportPO.set("periodlist", reportPeriodList);
                }
                // The reference period is written only when the report has one; otherwise the
                // stored field is left unchanged.
                if (report.getReferencePeriodMember() != null) {
                    reportPO.set("referenceperiod", memberMap.get(report.getReferencePeriodMember().getId()));
                }
                // Only the first company member is stored: its member record goes to reportorg and
                // its source organization to company.
                if (!CollectionUtils.isEmpty(report.getCompanyMemberList())) {
                    DynamicObject orgMember = memberMap.get((report.getCompanyMemberList().get(0)).getId());
                    reportPO.set("reportorg", orgMember);
                    DynamicObject org = orgMap.get((report.getCompanyMemberList().get(0)).getSourceId());
                    reportPO.set("company", org);
                }
                // template stores the live template found by copy id, and templatebak stores the
                // backup record loaded above.
                DynamicObject templateCopy = templateMap.get(report.getTemplate().getCopyId());
                reportPO.set("template", templateCopy);
                reportPO.set("templatebak", template);
                if (report.getParentTemplateId() != null) {
                    DynamicObject parentTemplate = templateMap.get(report.getParentTemplateId());
                    reportPO.set("parenttemplate", parentTemplate);
                }
                // 以下是单据体数据
                List<ReportData> reportDataList = report.getReportDataList();
                // Each entry collection is tied to report data by a different field: maindimentry
                // by its own id, detailentry by maindimdataid, auxentry by aux_reportdataid and
                // sourceidentry by rdi_reportdataid.
                DynamicObjectCollection mainDimDataEntrys = reportPO.getDynamicObjectCollection("maindimentry");
                DynamicObjectCollection detailDataEntrys = reportPO.getDynamicObjectCollection("detailentry");
                DynamicObjectCollection auxEntrys = reportPO.getDynamicObjectCollection("auxentry");
                DynamicObjectCollection sourceIdSaveEntrys = reportPO.getDynamicObjectCollection("sourceidentry");
                // Syncs the entries with the report data. Rows whose report data id is not in the
                // report are removed, rows with a known id are reused and rewritten, and data
                // without a stored row get new rows. For example, stored ids {1, 2, 3} and data
                // ids {2, 3, null} remove row 1, rewrite 2 and 3, and add one row with a generated
                // id.
                if (!CollectionUtils.isEmpty(reportDataList)) {
                    Set<Long> idList = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
                    List<DynamicObject> notInDbDataList = mainDimDataEntrys.stream().filter(item -> !idList.contains(item.getLong("id"))).collect(Collectors.toList());
                    List<DynamicObject> notInDbDetailDataList = detailDataEntrys.stream().filter(item -> !idList.contains(item.getLong("maindimdataid"))).collect(Collectors.toList());
                    List<DynamicObject> notInDbAuxDataList = auxEntrys.stream().filter(item -> !idList.contains(item.getLong("aux_reportdataid"))).collect(Collectors.toList());
                    List<DynamicObject> notInDbSourceDataList = sourceIdSaveEntrys.stream().filter(item -> !idList.contains(item.getLong("rdi_reportdataid"))).collect(Collectors.toList());
                    // These lookups cover only kept rows. Kept detail rows need distinct
                    // maindimdataid values, and aux rows need distinct aux_bdtype ids within one
                    // report data id; otherwise toMap throws IllegalStateException.
                    Map<Long, DynamicObject> dbDataMap = mainDimDataEntrys.stream().filter(item -> idList.contains(item.getLong("id"))).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
                    Map<Long, DynamicObject> dbDetialDataMap = detailDataEntrys.stream().filter(item -> idList.contains(item.getLong("maindimdataid"))).collect(Collectors.toMap(item -> item.getLong("maindimdataid"), Function.identity()));
                    Map<Long, Map<Long, DynamicObject>> auxReportDataMapMap = auxEntrys.stream().collect(Collectors.groupingBy(d -> d.getLong("aux_reportdataid"), Collectors.toMap(d -> (Long) d.getDynamicObject("aux_bdtype").getPkValue(), Function.identity())));
                    // 删除
                    mainDimDataEntrys.removeAll(notInDbDataList);
                    // Stale rows are removed before any row is added. A new main row's generated
                    // id is not in idList, so a later removal would drop it again.
                    detailDataEntrys.removeAll(notInDbDetailDataList);
                    auxEntrys.removeAll(notInDbAuxDataList);
                    sourceIdSaveEntrys.removeAll(notInDbSourceDataList);
                    //自定义维度顺序
                    ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
                    Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(report.getSystemId());
                    //生成所有的id,计算出需要的id数量
                    int count = (int)reportDataList.stream().filter(o -> o.getId() == null).count();
                    long[] newReportDataIdArr = DB.genGlobalLongIds(count);
                    LinkedList<Long> newReportDataIdList = new LinkedList<>();
                    for (long id : newReportDataIdArr) {
                        newReportDataIdList.add(id);
                    }
                    for (ReportData reportData : reportDataList) {
                        // Only an explicit false skips a row; a null dirty flag counts as changed.
                        // A skipped row keeps its stored entries, because its id is in idList.
                        if (reportData.isDirty() != null && !reportData.isDirty()) {
                            continue;
                        }
                        DynamicObject mainDimEntry = null;
                        Long reportDataId = reportData.getId();
                        if (reportDataId != null) {
                            mainDimEntry = dbDataMap.get(reportDataId);
                        }
                        // A new main row is added when the id is null or has no stored row: a
                        // known id is kept as the new row's id, otherwise the next generated id is
                        // taken.
                        if (mainDimEntry == null) {
                            mainDimEntry = mainDimDataEntrys.addNew();
                            mainDimEntry.set("id", reportDataId != null ? reportDataId :newReportDataIdList.poll());
                        }
                        // A null reportDataId finds no detail row, so a new one is added;
                        // rDConvToEntry then links it to the main row's id.
                        DynamicObject detailEntry = dbDetialDataMap.get(reportDataId);
                        if (detailEntry == null) {
                            detailEntry = detailDataEntrys.addNew();
                        }
                        // auxMap stays null when this data has no stored aux rows, and
                        // rDConvToEntry then adds every aux value as a new row.
                        Map<Long, DynamicObject> auxMap = null;
                        if (auxReportDataMapMap.containsKey(reportDataId)) {
                            auxMap = auxReportDataMapMap.get(reportDataId);
                        }
                        rDConvToEntry(report.getSystemId(), reportData, mainDimEntry, detailEntry, auxMap, auxEntrys, sourceIdSaveEntrys, customDimSeqMap);
                    }
                } else {
                    // With no report data, only the main-dimension entries are cleared; detail,
                    // aux and source-id rows are not touched here.
                    mainDimDataEntrys.clear();
                }
            }
        }
    }
    /**
     * 根据传入的报表数据库类型对象，
     * 将其转换为{@link Report}类型对象。
     *
     * @param reportDO 报表数据库对象
     * @return 转换后的{@link Report}传输对象
     */
    public static Report convertToReport(DynamicObject reportDO,
        ReportTemplate reportTemplate, DynamicObject fundSystemDy) {
        // The outer finally clears the custom-dimension thread-local on every exit, including
        // exceptions. It is set below for summary templates and read by dealCustomMember while
        // rows are converted, so its lifetime matches this call.
        try {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportPoConverter.class.getSimpleName())) {
            span.addTag("convertToReport");
            // The stored plan type decides between SumPlanReport and Report, and later whether sum
            // records and the multi-organization scope are read.
            String reportPlanType = reportDO.getString("reportplantype");
            // Template dimensions are indexed in two ways. Detail dimensions are keyed by detail
            // type number, and the first wins when there are duplicates. All other dimensions are
            // grouped in lists by type number, because a type such as CUSTOM can occur several
            // times.
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            //明细维度模版维度
            Map<String, TemplateDim> templateDetailDimMap = allTemplateDim.stream()
                    .filter(item -> item.getDimType() == DimensionType.DETAILDIM)
                    .collect(Collectors.toMap(o1 -> o1.getDetailDimType().getNumber(), Functions.identity(), (a, b) -> a));
            //主维度模版维度
            Map<String, List<TemplateDim>> templateMainDimMap = allTemplateDim.stream()
                    .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                    .collect(Collectors.groupingBy(o1 -> o1.getDimType().getNumber()));
            // 链接维度
            Map<String, Long> dimMap = null;
            // dimMap stays null unless the report is a summary plan or the template is used as a
            // summary. It maps each dimension type number (basedata) and each detail dimension
            // type to that dimension's id in the system, the first match winning. The row helpers
            // read it only for summary templates, where it is always filled.
            Report newReport;
            // 汇总单判断
            if (ReportPlanTypeEnum.SUMPLAN.getValue().equals(reportPlanType)) {
                newReport = new SumPlanReport();
                DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension", "id,basedata",
                    new QFilter[] {new QFilter("bodysystem", "=", reportTemplate.getSystemId())});
                DynamicObjectCollection detailPlanColl = QueryServiceHelper.query("fpm_detailplanfields",
                    "id,detaildimtype", new QFilter[]{
                        new QFilter("bodysys", "=", reportTemplate.getSystemId())
                });
                dimMap = dimColl.stream().collect(Collectors.toMap(item -> item.getString("basedata"), item -> item.getLong("id"), (a, b) -> a));
                Map<String, Long> detailPlanMap = detailPlanColl.stream().collect(Collectors.toMap(item -> item.getString("detaildimtype"), item -> item.getLong("id"), (a, b) -> a));
                dimMap.putAll(detailPlanMap);
            } else {
                newReport = new Report();
            }

            //判断是否为汇总表模版
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
                // A summary template repeats the dimension lookup with number added, and also
                // builds the map from custom dimension number to id that dealCustomMember reads
                // per row through the thread-local.
                DynamicObjectCollection dimColl = QueryServiceHelper.query(
                    "fpm_dimension", String.join(",", "id", "basedata", "number"),
                    new QFilter[] {new QFilter("bodysystem", "=", reportTemplate.getSystemId())});
                DynamicObjectCollection detailPlanColl = QueryServiceHelper.query("fpm_detailplanfields",
                    "id,detaildimtype", new QFilter[]{
                        new QFilter("bodysys", "=", reportTemplate.getSystemId())
                    });
                dimMap = dimColl.stream().collect(Collectors.toMap(item -> item.getString("basedata"), item -> item.getLong("id"), (a, b) -> a));
                Map<String, Long> detailPlanMap = detailPlanColl.stream().collect(Collectors.toMap(item -> item.getString("detaildimtype"), item -> item.getLong("id"), (a, b) -> a));
                dimMap.putAll(detailPlanMap);
                //自定义编码id
                Map<String, Long> customNumberIdMap = dimColl.stream()
                        .filter(dy -> Objects.equals(dy.getString("basedata"), DimensionType.CUSTOM.getNumber()))
                        .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
                // This toMap has no merge function, so the custom dimension numbers of the system
                // must be unique or IllegalStateException is thrown.
                CustomDimThreadLocalHelper.set(customNumberIdMap);
            }
            // Header fields are copied one to one; the system and exchange-rate table are read
            // through their reference ids.
            newReport.setId(reportDO.getLong("id"));
            newReport.setName(reportDO.getString("name"));
            newReport.setNumber(reportDO.getString("billno"));
            newReport.setSystemId(reportDO.getLong("bodysys.id"));
            newReport.setTemplate(reportTemplate);
            newReport.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
            newReport.setExchangeRateDate(reportDO.getDate("exchangeratedate"));
            // The attachment is optional: its primary key is parsed into a Long through its text
            // form, and a missing attachment gives null.
            Long attachId = Optional.ofNullable(reportDO.getDynamicObject("attachinfo"))
                .filter(Objects::nonNull).map(o1 -> Long.parseLong(o1.getPkValue().toString())).orElseGet(() -> null);
            newReport.setAttachId(attachId);
            newReport.setInformantErId(reportDO.getLong("informant.id"));
            newReport.setInformanStr(reportDO.getString("informant.name"));
            // An empty plan type leaves reportPlanType unset instead of looking up an enum with no
            // number.
            if(!StringUtils.isEmpty(reportPlanType)) {
                newReport.setReportPlanType(ITypeEnum.getByNumber(reportPlanType, ReportPlanType.class));
            }
            //汇总方案是否包含内部抵消
            if (ReportPlanTypeEnum.SUMPLAN.getValue().equals(reportPlanType)) {
                ((SumPlanReport)newReport).setInnerOffset(reportDO.getBoolean("isinneroffset"));
                // Rebuilds the sub-report sum records from sumentry, the reverse of what
                // batchConvertToReportPo writes.
                DynamicObjectCollection sumEntryColl = reportDO.getDynamicObjectCollection("sumentry");
                List<SumPlanReport.SunReportSumRecord> sumInfoList = new ArrayList<>(sumEntryColl.size());
                for (DynamicObject sumEntryInfo : sumEntryColl) {
                    SumPlanReport.SunReportSumRecord sunReportSumRecord = new SumPlanReport.SunReportSumRecord();
                    sunReportSumRecord.setSunReportId(sumEntryInfo.getLong("sumorgreportid"));
                    sunReportSumRecord.setSumStatus(ITypeEnum.getByNumber(sumEntryInfo.getString("sumstatus"), SunReportSumStatus.class));
                    sumInfoList.add(sunReportSumRecord);
                }
                ((SumPlanReport)newReport).setSunReportSumRecordList(sumInfoList);
            }
            //set周期属性
            DynamicObjectCollection entryEntity = fundSystemDy.getDynamicObjectCollection("applyrereportentry");
            // Finds the fund system's report-type entry whose type matches the type of the
            // report's period; if none matches, get() throws NoSuchElementException.
            DynamicObject entry = entryEntity.stream().filter(item -> item.getDynamicObject("rerporttype").getPkValue().equals(
                reportDO.getLong("reportperiod.reporttype.id"))).findFirst().get();
            ReportPeriodType reportPeriodType = new ReportPeriodType();
            DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
            //O/P期间类型
            reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
            reportPeriodType.setId((Long) entry.getPkValue());
            reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
            reportPeriodType.setName(reportPeriodPO.getString("name"));
            reportPeriodType.setNumber(reportPeriodPO.getString("number"));
            reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
            String detailType = reportPeriodPO.getString("orgreporttype");
            //m期间类型
            if(!EmptyUtil.isEmpty(detailType)) {
                reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
            } else {
                reportPeriodType.setDetailPeriodType(null);
            }
            // The sum, edit and roll flags and the roll count come from the fund-system entry, not
            // from the report-type record.
            reportPeriodType.setSum(entry.getBoolean("issumreport"));
            reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
            reportPeriodType.setRoll(entry.getBoolean("isroll"));
            reportPeriodType.setRollNum(entry.getInt("rollnumber"));
            reportPeriodType.setRollIncludeDetailPeriod(entry.getBoolean("iscontaindetail"));
            newReport.setReportPeriodType(reportPeriodType);

            newReport.setStartDate(reportDO.getDate("declarestartdate"));
            newReport.setCloseDate(reportDO.getDate("declaredeadline"));
            newReport.setInitFlag(reportDO.getBoolean("initflag"));
            String planStatus = reportDO.getString("planstatus");
            // planstatus is mapped back through ReportStatus.getByVal, the reverse of getVal in
            // batchConvertToReportPo.
            ReportStatus reportStatus = ReportStatus.getByVal(planStatus);
            newReport.setReportStatus(reportStatus);
            String status = reportDO.getString("billstatus");
            // The inverse of the bill status write: any stored value other than the three known
            // ones leaves the process status unset.
            if (BillStatusEnum.SAVE.getValue().equals(status)) {
                newReport.setProcessStatus(ReportProcessStatus.SAVE);
            } else if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
                newReport.setProcessStatus(ReportProcessStatus.SUBMIT);
            } else if (BillStatusEnum.AUDIT.getValue().equals(status)) {
                newReport.setProcessStatus(ReportProcessStatus.AUDIT);
            }
            // 父模版
            if (reportDO.get("parenttemplate") != null) {
                // With a parent template, the parent's id is kept, and the parent's amount unit
                // replaces the one on the template passed in, which the caller also holds.
                newReport.setParentTemplateId(reportDO.getLong("parenttemplate.id"));
                reportTemplate.setAmountUnit(AmountUnit.getByNumber(reportDO.getString("parenttemplate.amountunit")));
            }
            // reportorg holds the id of a member of the org dimension; the member list below is
            // searched by that id.
            Long reportOrgId = reportDO.getLong("reportorg.id");
            // 链接维度
            Long orgDimId = reportDO.getLong("reportorg.dimension.id");
            DimensionRepository dimensionRep = new DimensionRepository();
            // A missing org dimension or member list falls back to an empty one, so the selection
            // below finds no members instead of failing.
            Dimension orgDim = Optional.ofNullable(dimensionRep.loadDimension(orgDimId, DimensionType.ORG)).orElseGet(Dimension::new);
            List<DimMember> orgMemberList = (orgDim.getAllDimMemberList() == null) ? new ArrayList<>(2) : orgDim.getAllDimMemberList();
            List<OrgMember> finalOrgMemberList = new ArrayList<>();

            // Summary plans cover several organizations, chosen by the ORG dimension scope of the
            // parent template when there is one, else of this template.
            if (ReportPlanTypeEnum.SUMPLAN.getValue().equals(reportPlanType)) {
                //获取单据汇总目标模板，判断所有下属成员
                ReportTemplate targetTpl = reportTemplate;
                if (reportDO.get("parenttemplate") != null) {
                    Long parentTemplateId = newReport.getParentTemplateId();
                    TemplateRepository templateRepository = new TemplateRepository();
                    targetTpl = templateRepository.loadTemplate(parentTemplateId);
                }
                // The report org's own member is the anchor for the two scope types that start
                // from it.
                OrgMember sumOrgMember = orgDim.getDimMemberByDimId(OrgMember.class, reportOrgId);
                //获取模板维度上的维度范围
                TemplateDim orgTplDim = targetTpl.getAllTemplateDim().stream()
                        .filter(item -> item.getDimType() == DimensionType.ORG).findFirst().get();
                TemplateDimMemScopeType scopeType = orgTplDim.getScopeType();
                // DIRECT_SUB_LEVEL takes the report org plus its children, SUM_NODE_THIS_LEVEL the
                // report org alone, and any other scope the org dimension members whose ids are in
                // that template dim's member scope.
                if (TemplateDimMemScopeType.DIRECT_SUB_LEVEL == scopeType) {
                    List<DimMember> childrenS = sumOrgMember.getChildren();
                    finalOrgMemberList.add(sumOrgMember);
                    finalOrgMemberList.addAll(childrenS.stream().map(item -> (OrgMember) item).collect(Collectors.toList()));
                } else if (TemplateDimMemScopeType.SUM_NODE_THIS_LEVEL == scopeType) {
                    finalOrgMemberList.add(sumOrgMember);
                } else {
                    finalOrgMemberList.addAll(orgMemberList.stream().filter(item -> orgTplDim.getMemberScope().contains(item.getId()))
                            .map(item -> (OrgMember) item).collect(Collectors.toList()));
                }
            } else {
                // Other reports cover exactly one organization: the member whose id equals the
                // report org id, or none if it is missing from the dimension.
                finalOrgMemberList.addAll(orgMemberList.stream().filter(item -> item.getId().equals(reportOrgId))
                        .map(item -> (OrgMember) item).collect(Collectors.toList()));
            }
            newReport.setCompanyMemberList(finalOrgMemberList);
            // 设置维度上组织的限定值
            List<TemplateDim> currTemplateDimList = allTemplateDim;
            // The ORG template dim's member scope is overwritten with the chosen members, so the
            // row conversion below and any holder of this template see only these organizations.
            TemplateDim companyTemplateDim = currTemplateDimList
                .stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
            companyTemplateDim.setMemberScope(finalOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));

            // periodlist holds the report's period members; they are loaded only so their primary
            // keys can be compared below.
            DynamicObjectCollection periodObjColl = reportDO.getDynamicObjectCollection("periodlist");
            List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
            List<DynamicObject> periodObjList = Arrays.asList(TmcDataServiceHelper.load(periodObjArr.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_member")));
            // 查询期间相关信息
            DynamicObject[] memberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[] {new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                    new QFilter("bodysystem", "=", newReport.getSystemId())});
            // Every period member of the system is loaded, ids first and then full objects, and
            // built into a tree whose root members are returned.
            Object[] memIdArr =
                Arrays.stream(memberIdArr).map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr,
                EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
            IMemberConverter memberConverter =
                MemberConverterFactory.createMemberConverterByDimType(DimensionType.PERIOD);
            // dimMemberOrgS keeps the roots; a copy is taken so the flattening below does not
            // change it.
            List<DimMember> dimMemberOrgS = memberConverter.convertToMemberTree(Arrays.asList(memberArr));
            List<DimMember> dimMembers = new ArrayList<>(dimMemberOrgS);
            // For a yearly period type the roots are the candidates. For any other type they are
            // replaced by all their descendants, so roots can no longer match. Candidates found in
            // periodlist are then sorted by start date, so index 0 is the earliest period.
            if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
                dimMembers = dimMembers.stream().map(item -> item.getAllChildMember()).flatMap(Collection::stream).collect(Collectors.toList());
            }
            // 设置本次报表的所选期间
            List<PeriodMember> periodMemList = dimMembers
                .stream()
                .filter(item -> periodObjList.stream().filter(i -> i.getPkValue().equals(item.getId()))
                    .findFirst().isPresent()).map(item -> (PeriodMember) item)
                .sorted(new Comparator<PeriodMember>() {
                    @Override
                    public int compare(PeriodMember o1, PeriodMember o2) {
                        return o1.getStartDate().compareTo(o2.getStartDate());
                    }
                })
                .collect(Collectors.toList());
            // Keeps the ordered period members on the report; the PERIOD template dim's scope is
            // narrowed to the same ids further down.
            newReport.setPeriodMemberList(periodMemList);

            DynamicObject referencePeriodObj = reportDO.getDynamicObject("referenceperiod");
            if (referencePeriodObj != null) {
                List<DimMember> childrenS = dimMemberOrgS.stream().map(DimMember::getAllChildMember)
                    .flatMap(Collection::stream).collect(Collectors.toList());
                // The reference period may be at any level, so all descendants are appended to the
                // root list before searching, which changes dimMemberOrgS in place.
                dimMemberOrgS.addAll(childrenS);
                // The reference member must exist in the system's period tree, or get() throws
                // NoSuchElementException.
                PeriodMember periodMember = (PeriodMember) dimMemberOrgS.stream().filter(item -> item.getId().equals(referencePeriodObj.get("id"))).findFirst().get();
                newReport.setReferencePeriodMember(periodMember);
                // Its enable flag, ids, name, number and period types come from the fund-system
                // entry whose report type matches this member's period type id.
                ReportPeriodType referencePeriodType = new ReportPeriodType();
                DynamicObject referenceEntry = entryEntity.stream().filter(item -> item.getDynamicObject("rerporttype").getPkValue().equals(
                    periodMember.getPeriodTypeId())).findFirst().get();
                reportPeriodPO = referenceEntry.getDynamicObject("rerporttype");
                referencePeriodType.setEnable("enable".equals(referenceEntry.getString("rereporttypestatus")));
                referencePeriodType.setId((Long) referenceEntry.getPkValue());
                referencePeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
                referencePeriodType.setName(reportPeriodPO.getString("name"));
                referencePeriodType.setNumber(reportPeriodPO.getString("number"));
                referencePeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
                detailType = reportPeriodPO.getString("orgreporttype");
                //m期间类型
                if(!EmptyUtil.isEmpty(detailType)) {
                    referencePeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
                } else {
                    referencePeriodType.setDetailPeriodType(null);
                }
                referencePeriodType.setSum(entry.getBoolean("issumreport"));
                referencePeriodType.setSumEditable(entry.getBoolean("ismodify"));
                referencePeriodType.setRoll(entry.getBoolean("isroll"));
                referencePeriodType.setRollNum(entry.getInt("rollnumber"));
                newReport.setReferencePeriodType(referencePeriodType);
            }
                span.addTag("convetorRport-loaddetailfiled");
            // The system's detail plan fields become Dimension objects, whose member type tells
            // dealDimMemberDataOfDetailDim how to convert values; when there are none, the list
            // stays null.
            DynamicObjectCollection detailDimColl = QueryServiceHelper.query(
                "fpm_detailplanfields", "id", new QFilter[] {
                    new QFilter("bodysys", "=", reportDO.getLong(String.join(".", "bodysys", "id")))});
            List<Dimension> detailDimList = null;
            if(detailDimColl.size() > 0) {
                List<Object> detailIdList = detailDimColl.stream().map(e2 -> e2.get("id")).collect(Collectors.toList());
                DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
                span.addTag("convetorRport-convertDetailField");
                detailDimList = DimensionPOConverter.convertToDetailDimension(detailDimPO);
            }
                // A final copy is needed because the list is captured by the lambda inside
                // dealDimMemberDataOfDetailDim's caller chain through a parameter, and lambdas can
                // only capture effectively final locals.
                final List<Dimension> finalDetailDimList = detailDimList;
            // The PERIOD template dim's scope is overwritten with the selected periods, the same
            // way the ORG scope was.
            TemplateDim periodTemplateDim = currTemplateDimList
                .stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));

            // 查询法人报表body行数据
            span.addTag("convetorRport-Pagination query");

            // The main query selects every maindimentry property plus the report id and
            // sourceid_tag, ordered by maindimentry.id.
            Set<String> entryPropertySet = FpmHelper.getEntryPropertyS("fpm_report", "maindimentry");
            String idProp = String.join(".", "maindimentry", "id");
            entryPropertySet.add(idProp);
            entryPropertySet.add("id");
            entryPropertySet.add(String.join(".", "maindimentry", "sourceid_tag"));
            span.addTag("convetorRport-IO");
            DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData",
                "fpm_report", String.join(",", entryPropertySet),
                new QFilter[] {new QFilter("id", "=", newReport.getId())}, "maindimentry.id");
            Set<String> detailEntryPropertySet = FpmHelper.getEntryPropertyS("fpm_report", "detailentry");
            // The detail query is ordered by detailentry.maindimdataid, the report data id each
            // detail row belongs to, so the two sets come out in matching key order.
            DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData",
                "fpm_report", String.join(",", detailEntryPropertySet),
                new QFilter[] {new QFilter("id", "=", newReport.getId())}, "detailentry.maindimdataid");
            List<ReportData> reportDataList = new LinkedList<>();
            DynamicObjectCollection auxCollection = reportDO.getDynamicObjectCollection("auxentry");
            // Aux rows are grouped as report data id to (aux_bdtype id to content); a later row
            // with the same pair overwrites the earlier content.
            Map<Long, Map<Long, String>> reportDataAuxMap = new HashMap<>();
            if(!CollectionUtils.isEmpty(auxCollection)) {
                for(DynamicObject auxDO : auxCollection) {
                    long reportDataId = auxDO.getLong("aux_reportdataid");
                    if(reportDataAuxMap.containsKey(reportDataId)) {
                        reportDataAuxMap.get(reportDataId).put(auxDO.getLong("aux_bdtype.id"), auxDO.getString("aux_content"));
                    } else {
                        Map<Long, String> auxValMap = new HashMap<>();
                        auxValMap.put(auxDO.getLong("aux_bdtype.id"), auxDO.getString("aux_content"));
                        reportDataAuxMap.put(reportDataId, auxValMap);
                    }
                }
            }
            DynamicObjectCollection sourceIdSaveEntryCol = reportDO.getDynamicObjectCollection("sourceidentry");
            // Source-id rows are grouped by the report data id they belong to, so each row below
            // can take its list in one lookup.
            Map<Long, List<DynamicObject>> sourceIdMap = sourceIdSaveEntryCol.stream().filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(o -> o.getLong("rdi_reportdataid")));

            // Each main row is paired with the detail row at the same position in the other data
            // set.
            while (mainEntryDataSet.hasNext()) {
                span.addTag("io time");
                Row rowData = mainEntryDataSet.next();
                // The detail row is read before the id check, so both cursors still advance
                // together when a main row is skipped.
                Row detailData = detailEntryDataSet.next();
                span.addTag("Assembly object");
                // Rows with a null or 0 id produce no ReportData.
                Long rDId = rowData.getLong("maindimentry.id");
                // ID 为空或为0的行跳过
                if (rDId == null || rDId.equals(0l)) {
                    continue;
                }
                ReportData reportData = new ReportData();
                // 参考计划金额
                reportData.setPlanReferenceAmt(rowData.getBigDecimal("maindimentry.planreferenceamt"));
                // 填报中金额
                reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
                // 原始计划金额
                reportData.setOriginalPlanAmt(rowData.getBigDecimal("maindimentry.orgplanamt"));
                // 填报中金额
                reportData.setReportPlanAmt(rowData.getBigDecimal("maindimentry.reportplanamt"));
                // 计划金额
                reportData.setPlanAmt(rowData.getBigDecimal("maindimentry.planamt"));
                // 抵消金额
                reportData.setOffsetAmt(rowData.getBigDecimal("maindimentry.offsetamt"));
                // 执行金额
                reportData.setActAmt(rowData.getBigDecimal("maindimentry.realamt"));
                // 锁定金额
                reportData.setLockAmt(rowData.getBigDecimal("maindimentry.lockamt"));
                // The entry values are copied as read: amounts, version, period id, main-table
                // flag and the original row and column.
                reportData.setVersion(rowData.getInteger("maindimentry.version"));
                // Source document ids are attached only when the row has source-id rows; otherwise
                // the list is left as ReportData sets it.
                List<DynamicObject> sourceIdDys = sourceIdMap.get(rDId);
                if(EmptyUtil.isNoEmpty(sourceIdDys)) {
                    List<Long> sourceIds = sourceIdDys.stream()
                            .filter(Objects::nonNull)
                            .map(o -> o.getLong("sourcedocid")).collect(Collectors.toList());
                    reportData.setSourceIdList(sourceIds);
                }
                // reportId comes from the row, while linkedReportId is the id of the report being
                // built.
                reportData.setReportId(rowData.getLong("id"));
                reportData.setReportPeriodId(rowData.getLong("maindimentry.entryreportperiod"));
                reportData.setMainTable(rowData.getBoolean("maindimentry.maintable"));
                reportData.setRow(rowData.getInteger("maindimentry.origindatarow"));
                reportData.setCol(rowData.getInteger("maindimentry.origindatacol"));
                reportData.setId(rDId);
                reportData.setLinkedReportId(newReport.getId());
                // Data read here are dimension-member rows and start out read-only.
                reportData.setDataType(ReportDataType.DIM_MEM);
                // 编辑标识
                reportData.setEditable(false);
                // 系统信息
                reportData.setSystemId(rowData.getLong("maindimentry.system"));
                reportData.setVersion(rowData.getInteger("maindimentry.version"));
                reportData.setEffectFlag(rowData.getBoolean("maindimentry.effectflag"));
                //设置数据备注
                reportData.setRemark(detailData.getString("detailentry.remark"));
                //js 取数标识
                reportData.setSmartGelFlag(rowData.getBoolean(String.join(".", "maindimentry", "smartgelflag")));

                // dimList and dimValList are built in parallel: the template dimension at index i
                // in one list matches the value at index i in the other.
                List<TemplateDim> dimList = new ArrayList<>(16);
                List<Object> dimValList = new ArrayList<>(16);
                // 拼接主维度值
                span.addTag("Primary dimension");
                // Main dimensions are appended first, so the auxiliary check right after sees only
                // them; detail dimensions are appended after it.
                dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate);
                // 是否辅助信息项
                reportData.setAuxiliaryInfo(ReportHelper.isAuxiliaryInfo(dimList, allTemplateDim));
                // 拼接明细维度值
                span.addTag("Detail dimension");
                dealDimMemberDataOfDetailDim(detailData, dimList, dimMap, templateDetailDimMap, dimValList, reportTemplate, finalDetailDimList);
                span.addTag("other");
                reportData.setDimValList(dimValList);
                // 单位
                String amountUnitStr = rowData.getString("maindimentry.amountunit");
                // A blank amount unit leaves the unit unset instead of being looked up.
                if (!StringUtils.isEmpty(amountUnitStr)) {
                    reportData.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
                }
                // 辅助入库信息
                if(reportDataAuxMap.containsKey(reportData.getId())) {
                    // Stored aux values override the flag computed from the dimensions and always
                    // mark the data as auxiliary.
                    reportData.setAuxiliaryValMap(reportDataAuxMap.get(reportData.getId()));
                    reportData.setAuxiliaryInfo(true);
                }
                // 添加维度
                reportData.setDimList(dimList);
                reportDataList.add(reportData);
                // 拼接指标值
                MetricValueUtils.fillMetricValMap(reportData, newReport);
                span.addTag("End cycle");
            }
                span.addTag("close dataset");
                mainEntryDataSet.close();
                detailEntryDataSet.close();
            span.addTag("convetorRport-other");
            // The data list keeps the order of the main query, ascending by report data id.
            newReport.setReportDataList(reportDataList);
            // Computes a rate from each currency in the report's range to the fund system's
            // currency, using the report's exchange-rate table and rate date.
            DynamicObject targetCurrency = fundSystemDy.getDynamicObject("currency");
            Long targetCurrencyId = targetCurrency.getLong("id");
            Date exchangeRateDate = newReport.getExchangeRateDate();
            // The rate date is required before any rate is looked up, so a report without one
            // fails here with a message.
            if (exchangeRateDate == null) {
                throw new KDBizException(ResManager.loadKDString("未获取到正确的汇率日期，请检查计划编制中的汇率日期。",
                    "ReportPoConverter_0", "tmc-fpm-business", new Object[0]));
            }
            // Missing rates are collected while the loop goes on, so one exception lists every
            // missing currency pair, one per line.
            List<String> errMsg = new ArrayList<>();
            Map<Object, BigDecimal> exchangeRateMap = new HashMap<>();
            DynamicObjectCollection currencyRanges = reportDO.getDynamicObjectCollection("currencyrange");
            for (DynamicObject currencyRange : currencyRanges) {
                // The rate lookup uses the currency member's source id, while the map below is
                // keyed by the member's own id.
                Long sourceCurrencyId = currencyRange.getLong("fbasedataid.sourceid");
                BigDecimal exchangeRate;
                // A currency equal to the target gets a rate of 1 without a lookup; for example, a
                // range of the target plus one other currency needs a single lookup.
                if (sourceCurrencyId.compareTo(targetCurrencyId) != 0) {
                    exchangeRate = BaseDataServiceHelper.getExchangeRate(newReport.getExchangeRateTableId(),
                        sourceCurrencyId, targetCurrencyId, exchangeRateDate);
                    if (exchangeRate == null) {
                        DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(sourceCurrencyId,
                            "bd_currency");
                        errMsg.add(String.format(
                            ResManager.loadKDString("%1$s和%2$s币别之间缺少转换汇率，请先进行维护。",
                                "ReportPoConverter_1", "tmc-fpm-business", new Object[0]),
                            sourceCurrency.getString("name"), targetCurrency.getString("name")));
                        continue;
                    }
                } else {
                    exchangeRate = BigDecimal.ONE;
                }
                exchangeRateMap.put(currencyRange.getLong("fbasedataid.id"), exchangeRate);
            }
            if (errMsg.size() > 0) {
                throw new KDBizException(String.join("\n", errMsg));
            }
            // An empty range leaves the report's rate map unset rather than setting an empty map.
            if (exchangeRateMap.size() > 0) {
                newReport.setExchangeRateMap(exchangeRateMap);
            }
            return newReport;
            }
        } finally {
            CustomDimThreadLocalHelper.clean();
        }
    }

    /**
     * 处理主维度的值
     */
    public static void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap,
            Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate) {
        // Appends one dimension and its value for each main-dimension field of the row, taken from
        // ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP rather than from this class's map. The
        // custom entry is handed to dealCustomMember.
        Set<Map.Entry<String, String>> mainDimEntrySet = ReportDataQueryService.MAINDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> mainDimEntry : mainDimEntrySet) {
            String key = mainDimEntry.getKey();
            if (dealCustomMember(rowData, dimList, dimMap, templateDimMap, dimValList, reportTemplate, mainDimEntry, key)) {
                continue;
            }
            String widgetSign = mainDimEntry.getValue();
            // The map value is the row field that holds this dimension's member id.
            Object value = rowData.get(widgetSign);
            // 固定模板下成员值为空时跳过
            if ((value == null || value.equals(0L)) && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                continue;
            }
            // A null or 0 member id was already dropped above for fixed templates; for other
            // template types it is kept as the value.
            List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
            TemplateDim templateDim = null;
            //汇总表用法特殊处理
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY && CollectionUtils.isEmpty(templateDimList)) {
                // For a summary template without a dimension of this type, a TemplateDim is built
                // from dimMap with the system's dimension id and the enum's display name, or an
                // empty name when DimsionEnums has no match.
                DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                if (dimensionType != null && dimMap.containsKey(dimensionType.getNumber())) {
                    templateDim = new TemplateDim();
                    templateDim.setDimType(dimensionType);
                    DimsionEnums dimensionByNumber = DimsionEnums.getDimsionByNumber(dimensionType.getNumber());
                    templateDim.setDimensionName(dimensionByNumber == null ? "" : dimensionByNumber.getName());
                    templateDim.setDimensionId(dimMap.get(dimensionType.getNumber()));
                }
            //正常模版用法
            } else if (!CollectionUtils.isEmpty(templateDimList)){
                // A normal template uses the first template dim of this type.
                templateDim = templateDimList.get(0);
            }
            // A field with neither a template dim nor a summary fallback is left out entirely, so
            // the two lists stay aligned.
            if (templateDim == null) {
                continue;
            }
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * 是否处理了自定义维度分录的数据
     */
    private static boolean dealCustomMember(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap, Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate, Map.Entry<String, String> mainDimEntry, String key) {
        // Handles only the CUSTOM entry, for which it returns true whether or not it added
        // anything; every other key returns false so that the caller handles it.
        if (DimensionType.CUSTOM.getNumber().equals(key)) {
            String widgetSignStr = mainDimEntry.getValue();
            // The custom entry's value lists several row fields separated by commas, one per
            // custom dimension slot.
            String[] widgetSigns = widgetSignStr.split(",");
            List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
            //汇总表用法特殊处理
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
                // In a summary template each slot value is turned into its custom dimension id
                // through the thread-local map that convertToReport set; values with no dimension
                // found are dropped.
                for (String widgetSign : widgetSigns) {
                    Object value = rowData.get(widgetSign);
                    // 固定模板下成员值为空时跳过
                    if ((value == null || value.equals(0L)) && TemplateType.FIXED == reportTemplate.getTemplateType()) {
                        continue;
                    }
                    DimensionType dimensionType = DimensionType.getDimsionByNumber(key);
                    Long customDimIdByMemberId = CustomDimThreadLocalHelper.get().getCustomDimIdByMemberId((Long) value);
                    if (dimensionType != null && EmptyUtil.isNoEmpty(customDimIdByMemberId)) {
                        TemplateDim templateDim = new TemplateDim();
                        templateDim.setDimType(dimensionType);
                        templateDim.setDimensionId(customDimIdByMemberId);
                        dimValList.add(value);
                        dimList.add(templateDim);
                    }
                }
                //正常模版用法
            } else if (!CollectionUtils.isEmpty(templateDimList)){
                // For a normal template, the row's non-null slot values are collected as Long
                // member ids and compared with each custom template dim's member scope.
                Set<Long> valueSet = Arrays.stream(widgetSigns).map(rowData::get).filter(Objects::nonNull).map(e -> (Long) e).collect(Collectors.toSet());
                for (TemplateDim templateDim : templateDimList) {
                    if (templateDim == null) {
                        continue;
                    }
                    dimList.add(templateDim);
                    Set<Long> tempSet = new HashSet<>(valueSet);
                    // Each template dim gets the single value inside its scope, or 0 when none or
                    // several match: slots {101, 205} against scope {205, 300} give 205, and
                    // against scope {101, 205} give 0.
                    tempSet.retainAll(templateDim.getMemberScope());
                    if (tempSet.size() == 1) {
                        dimValList.addAll(tempSet);
                    } else {
                        dimValList.add(0L);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 处理明细维度
     */
    private static void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList, Map<String, Long> dimMap,
            Map<String, TemplateDim> templateDimMap, List<Object> dimValList,
            ReportTemplate reportTemplate, List<Dimension> detailDimList) {
        // Appends one dimension and its value for each detail field of the row, taken from
        // ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP.
        Set<Map.Entry<String, String>> detailDimEntrySet = ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP.entrySet();
        for (Map.Entry<String, String> detailDimEntry : detailDimEntrySet) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            Object value = rowData.get(widgetSign);
            TemplateDim templateDim = templateDimMap.get(detailDimEntry.getKey());
            // For a summary template without this detail type, a detail TemplateDim is built from
            // dimMap, looked up under the type's enum name.
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY && templateDim == null) {
                DetailDimType detailDimType = DetailDimType.getDimsionByNumber(key);
                if (dimMap.containsKey(detailDimType.name())) {
                    templateDim = new TemplateDim();
                    templateDim.setDimType(DimensionType.DETAILDIM);
                    templateDim.setDetailDim(true);
                    templateDim.setDetailDimType(detailDimType);
                    templateDim.setDimensionId(dimMap.get(detailDimType.name()));
                }
            }
            TemplateDim finalTemplateDim = templateDim;
            if (templateDim == null) {
                continue;
            }
            // The matching detail Dimension must be in detailDimList, or get() throws
            // NoSuchElementException; its member type decides how extra fields are converted.
            Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(finalTemplateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();
            // Extra fields hold text. Date fields hold their epoch milliseconds and become a Date,
            // base-data fields become a Long id, and an empty amount becomes BigDecimal.ZERO;
            // rDConvToEntry writes dates back as milliseconds.
            if (DetailDimType.isExtraCode(key)) {
                if (value != null && !StringUtils.isEmpty(value.toString())) {
                    if (MemberType.DATE == memberType) {
                        value = new Date(Long.parseLong(value.toString()));
                    } else if (MemberType.BASE_DATA == memberType) {
                        value = Long.valueOf(value.toString());
                    }
                }
                if (MemberType.AMOUNT == memberType && StringUtils.isEmpty(value)) {
                    value = BigDecimal.ZERO;
                }
            }
            // Unlike main dimensions, a detail value is kept even when null, as long as the
            // dimension is present.
            dimList.add(templateDim);
            dimValList.add(value);
        }
    }

    /**
     * 根据维度类型获取分录字段标识
     *
     * @param dimType 维度类型
     * @return 分录字段标识。未找到时返回 {@code null}
     */
    private static String getEntrySignByDimType(String dimType) {
        // Returns null for CUSTOM, METRIC or any unmapped number; both callers in rDConvToEntry
        // skip the write in that case.
        return TYPE_MAPPING_MAP.get(dimType);
    }

    /**
     * 只根据数据库获得最低限度的封装信息
     *
     * @param reportDO 报表数据库对象
     * @return 转换后的{@link Report}传输对象
     */
    public static Report convertToSimpleReport(DynamicObject reportDO, ReportTemplate reportTemplate, ReportNeedPropDTO needPropDTO) {
        // Builds a lighter Report than convertToReport does. The header and the report period type
        // are always set, with the fund system loaded here. The auditor, informant, company member
        // and period members are set only when needPropDTO asks for them. No report data, sum
        // records or exchange rates are read.
        String reportPlanType = reportDO.getString("reportplantype");
        Report report;
        // The plan type only chooses the class here; reportPlanType itself is not set on the
        // result.
        if (ReportPlanTypeEnum.SUMPLAN.getValue().equals(reportPlanType)) {
            report = new SumPlanReport();
        } else {
            report = new Report();
        }
        report.setId(reportDO.getLong("id"));
        report.setName(reportDO.getString("name"));
        report.setNumber(reportDO.getString("billno"));
        report.setSystemId(reportDO.getLong(String.join(".", "bodysys", "id")));
        report.setTemplate(reportTemplate);
        report.setExchangeRateTableId(reportDO.getLong("exratetable.id"));
        report.setExchangeRateDate(reportDO.getDate("exchangeratedate"));
        report.setInitFlag(reportDO.getBoolean("initflag"));
        String status = reportDO.getString("billstatus");
        if (BillStatusEnum.SAVE.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.SAVE);
        } else if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.SUBMIT);
        } else if (BillStatusEnum.AUDIT.getValue().equals(status)) {
            report.setProcessStatus(ReportProcessStatus.AUDIT);
        }
        // Each optional part is read only when its flag in needPropDTO is true, so unset parts
        // stay as the new Report leaves them.
        if (needPropDTO.isNeedAuditErId()) {
            report.setAuditErId(reportDO.getLong(String.join(".", "auditor", "id")));
        }
        if (needPropDTO.isNeedInformantErId()) {
            report.setInformantErId(reportDO.getLong(String.join(".", "informant", "id")));
        }
        // 查询对应模版信息
        if (reportDO.get("parenttemplate") != null) {
            report.setParentTemplateId(reportDO.getLong("parenttemplate.id"));
        }
        // 主体组织
        if (needPropDTO.isNeedCompanyMember()) {
            // The report org is loaded as a single fpm_member record and converted alone, without
            // its dimension tree, so the company list holds exactly this one member and has no
            // children.
            Long reportOrgId = reportDO.getLong("reportorg.id");
            DynamicObject reportOrg =
                TmcDataServiceHelper.loadSingle(reportOrgId,
                    MetadataServiceHelper.getDataEntityType("fpm_member"));
            List<DimMember> memberList = new ArrayList<>(1);
            IMemberConverter orgMemberConverter =
                MemberConverterFactory.createMemberConverterByDimType(DimensionType.ORG);
            DimMember orgDimMember = orgMemberConverter.convertToMember(reportOrg);
            memberList.add(orgDimMember);
            List<OrgMember> orgMemberList = memberList.stream().map(item -> (OrgMember) item)
                .collect(Collectors.toList());
            report.setCompanyMemberList(orgMemberList);
            // 设置维度上组织的限定值
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim companyTemplateDim = currTemplateDimList
                .stream().filter(item -> DimensionType.ORG == item.getDimType()).findFirst().get();
            // As in convertToReport, the ORG template dim's scope is narrowed, here to the single
            // report org.
            companyTemplateDim.setMemberScope(orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        }
        // 资金体系及汇报周期
        DynamicObject fundSystem = TmcDataServiceHelper.loadSingle(
            reportDO.getLong(String.join(".", "bodysys", "id")),
            MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
        // The fund system's report-type entry matching the report period's type must exist, or
        // get() throws NoSuchElementException.
        DynamicObjectCollection entryEntity = fundSystem.getDynamicObjectCollection("applyrereportentry");
        DynamicObject entry = entryEntity.stream().filter(
            item -> item.getDynamicObject("rerporttype").getPkValue().equals(reportDO.getLong("reportperiod.reporttype.id")))
            .findFirst().get();
        ReportPeriodType reportPeriodType = new ReportPeriodType();
        DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");
        //O/P期间类型
        reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
        reportPeriodType.setId((Long) entry.getPkValue());
        reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
        reportPeriodType.setName(reportPeriodPO.getString("name"));
        reportPeriodType.setNumber(reportPeriodPO.getString("number"));
        reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
        String detailType = reportPeriodPO.getString("orgreporttype");
        //m期间类型
        if(!EmptyUtil.isEmpty(detailType)) {
            reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        } else {
            reportPeriodType.setDetailPeriodType(null);
        }
        reportPeriodType.setSum(entry.getBoolean("issumreport"));
        reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
        reportPeriodType.setRoll(entry.getBoolean("isroll"));
        reportPeriodType.setRollNum(entry.getInt("rollnumber"));
        report.setReportPeriodType(reportPeriodType);
        // Period selection follows convertToReport: yearly types match root members, other types
        // match only descendants, and the result is sorted by start date.
        if (needPropDTO.isNeedPeriodMember()) {
            // 设置本次报表的所选期间
            DynamicObjectCollection periodObjColl = reportDO.getDynamicObjectCollection("periodlist");
            // Here the period members are compared through the periodlist references themselves,
            // without loading them separately.
            List<DynamicObject> periodObjList = periodObjColl.stream().map(item -> item.getDynamicObject("fbasedataid"))
                .collect(Collectors.toList());

            // 查询期间相关信息
            DynamicObject[] memberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id",
                new QFilter[] {new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                    new QFilter("bodysystem", "=", report.getSystemId())});
            Object[] memIdArr =
                Arrays.stream(memberIdArr).map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr,
                EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));

            IMemberConverter memberConverter =
                MemberConverterFactory.createMemberConverterByDimType(DimensionType.PERIOD);
            List<DimMember> dimMembers = memberConverter.convertToMemberTree(Arrays.asList(memberArr));
            // The roots are kept before the flattening below, so the reference-period search can
            // still reach them.
            List<DimMember> periodRoots = dimMembers;
            if (reportPeriodType.getPeriodType() != PeriodType.YEAR) {
                dimMembers = dimMembers.stream().map(item -> item.getAllChildMember()).flatMap(Collection::stream).collect(Collectors.toList());
            }
            List<PeriodMember> periodMemList = dimMembers
                .stream()
                .filter(item -> periodObjList.stream().filter(i -> i.getPkValue().equals(item.getId())).findFirst()
                    .isPresent())
                .map(item -> (PeriodMember) item)
                    .sorted(new Comparator<PeriodMember>() {
                    @Override
                    public int compare(PeriodMember o1, PeriodMember o2) {
                        return o1.getStartDate().compareTo(o2.getStartDate());
                    }
                })
                .collect(Collectors.toList());
            report.setPeriodMemberList(periodMemList);

            // 设置维度上期间的限定值
            List<TemplateDim> currTemplateDimList = reportTemplate.getAllTemplateDim();
            TemplateDim periodTemplateDim = currTemplateDimList
                .stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
            // The PERIOD template dim's scope is narrowed to the selected periods, as in
            // convertToReport.
            periodTemplateDim.setMemberScope(periodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));
            // 参考期间表
            DynamicObject referencePeriod = reportDO.getDynamicObject("referenceperiod");
            // A reference period that is set must exist in the tree, or get() throws
            // NoSuchElementException.
            if(Objects.nonNull(referencePeriod)) {
                // The reference period is searched among the tree roots and all their descendants,
                // so it can match at any level.
                report.setReferencePeriodMember(Stream.concat(periodRoots.stream(), periodRoots.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream))
                        .filter(p -> Objects.equals(p.getId(), referencePeriod.getPkValue()))
                        .map(PeriodMember.class::cast).findFirst().get());
            }
        }
        return report;
    }

    /**
     * reportData对象转分录
     */
    public static void rDConvToEntry(Long systemId, ReportData reportData, DynamicObject mainEntry, DynamicObject detailEntry, Map<Long, DynamicObject> auxMap, DynamicObjectCollection auxEntrys, DynamicObjectCollection sourceIdSaveEntrys,
                                     Map<Long, Integer> customDimSeqMap) {
        // 系统
        mainEntry.set("system", systemId);
        // 原始计划金额
        mainEntry.set("orgplanamt", reportData.getOriginalPlanAmt());
        // 填报中金额
        mainEntry.set("reportplanamt", reportData.getReportPlanAmt());
        // 参考计划金额
        mainEntry.set("planreferenceamt", reportData.getPlanReferenceAmt());
        // Amounts, version, position and flags are copied as they are, nulls included; only
        // maintable, amountunit and smartgelflag are reshaped.
        mainEntry.set("planamt", reportData.getPlanAmt());
        // 实际值
        mainEntry.set("realamt", reportData.getActAmt());
        // 锁单金额
        mainEntry.set("lockamt", reportData.getLockAmt());
        // 版本号
        mainEntry.set("version", reportData.getVersion());
        // 行
        mainEntry.set("origindatarow", reportData.getRow());
        // 列
        mainEntry.set("origindatacol", reportData.getCol());
        // 是否生效
        mainEntry.set("effectflag", reportData.isEffectFlag());
        // 抵消金额
        mainEntry.set("offsetamt", reportData.getOffsetAmt());
        // The report period id ties the entry to one period of a rolling report.
        mainEntry.set("entryreportperiod", reportData.getReportPeriodId());
        // 是否为主表
        mainEntry.set("maintable", reportData.isMainTable() ? "1" : "0");
        // 金额单位
        mainEntry
                .set("amountunit", reportData.getAmountUnit() == null ? "" : reportData.getAmountUnit().getNumber());
        // smartgelflag is only ever set to true here and never reset to false, so a stored true
        // stays after a later save without source ids.
        if (!CollectionUtils.isEmpty(reportData.getSourceIdList())) {
            mainEntry.set("smartgelflag", Boolean.TRUE);
        }
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // The main entry's id must already be set, as batchConvertToReportPo does before the call;
        // it links the detail, aux and source-id rows to this main row.
        Long mainDimId = (Long) mainEntry.getPkValue();
        detailEntry.set("maindimdataid", mainDimId);
        // 备注
        detailEntry.set("remark", reportData.getRemark());
        // Walks the parallel dimension and value lists, so dimValList needs at least as many items
        // as dimList or get(i) throws.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object value = dimValList.get(i);
            DimensionType dimType = templateDim.getDimType();
            // METRIC dims are skipped. Detail dims go to their detailentry field, custom dims to a
            // numbered member slot, and the rest to their maindimentry field. A type with no
            // mapped field is ignored.
            if (!DimensionType.METRIC.getNumber().equals(dimType.getNumber())) {
                if (DimensionType.DETAILDIM.getNumber().equals(dimType.getNumber())) {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    if (getEntrySignByDimType(detailDimType.getNumber()) != null) {
                        // Dates in extra detail fields are stored as epoch milliseconds, the form
                        // dealDimMemberDataOfDetailDim parses back into a Date.
                        if (DetailDimType.isExtraField(detailDimType) && (value instanceof Date)) {
                            value = ((Date) value).getTime();
                        }
                        detailEntry.set(getEntrySignByDimType(detailDimType.getNumber()), value);
                    }
                } else if (DimensionType.CUSTOM.getNumber().equals(dimType.getNumber())) {
                    fillCustomDimVal(mainEntry, value, templateDim, customDimSeqMap);
                } else {
                    String entrySignByDimType = getEntrySignByDimType(dimType.getNumber());
                    if (!StringUtils.isEmpty(entrySignByDimType)) {
                        mainEntry.set(entrySignByDimType, value);
                    }
                }
            }
        }
        // Each aux value reuses the stored row with the same aux_bdtype when auxMap has one, and
        // otherwise adds a row; either way the row is pointed at this main row.
        if(!CollectionUtils.isEmpty(reportData.getAuxiliaryValMap())) {
            reportData.getAuxiliaryValMap().forEach((k, v) -> {
                DynamicObject auxDO;
                if(!CollectionUtils.isEmpty(auxMap) && auxMap.containsKey(k)) {
                    auxDO = auxMap.get(k);
                } else {
                    auxDO = auxEntrys.addNew();
                }
                auxDO.set("aux_reportdataid", mainDimId);
                auxDO.set("aux_bdtype", k);
                auxDO.set("aux_content", v);
            });
        }
        // Source ids are checked against every sourcedocid already in the collection, not just
        // this row's ones, and against repeats in this list.
        if (EmptyUtil.isNoEmpty(reportData.getSourceIdList())) {
            Set<Long> sourceIdSet = sourceIdSaveEntrys.stream()
                    .map(o -> o.getLong("sourcedocid"))
                    .collect(Collectors.toSet());
            for (Long sourceId : reportData.getSourceIdList()) {
                // Set.add returns false for an id already seen, so each source document id gets at
                // most one row in the collection.
                if (sourceIdSet.add(sourceId)) {
                    DynamicObject sourceIdSaveEntry = sourceIdSaveEntrys.addNew();
                    sourceIdSaveEntry.set("rdi_reportdataid", mainDimId);
                    sourceIdSaveEntry.set("sourcedocid", sourceId);
                }
            }
        }
    }


    /**
     * 查询结果转换为报表数据
     */
    public static List<ReportData> convertReportData(List<ReportDataQueryResult> resultList, List<TemplateDim> allTemplateDim) {
        // Turns aggregated query results into new ReportData, keeping each result's dimension ids
        // only where the template has a matching dimension.
        List<ReportData> result = new ArrayList<>(resultList.size());
        // A result with more dimension ids than the template has dimensions is dropped: with five
        // template dims, a result carrying six ids is left out. One id per remaining result is
        // then generated in a single batch.
        resultList = resultList.stream().filter(item -> item.getDimIdList().size() <= allTemplateDim.size()).collect(Collectors.toList());
        //预先分配id
        Deque<Long> ids = CommonUtils.batchGenerateIds(resultList.size());
        // 遍历结果
        for (ReportDataQueryResult reportDataQueryResult : resultList) {
            // 过滤掉金额为0的数据
            if (CommonUtils.getValueIfNull(reportDataQueryResult.getPlanAmt()).compareTo(BigDecimal.ZERO) == 0
                && CommonUtils.getValueIfNull(reportDataQueryResult.getActAmt()).compareTo(BigDecimal.ZERO) == 0
                && CommonUtils.getValueIfNull(reportDataQueryResult.getLockAmt()).compareTo(BigDecimal.ZERO) == 0
                && CommonUtils.getValueIfNull(reportDataQueryResult.getApplyPlanAmt()).compareTo(BigDecimal.ZERO) == 0
                && CommonUtils.getValueIfNull(reportDataQueryResult.getOriginalPlanAmt()).compareTo(BigDecimal.ZERO) == 0
                && CommonUtils.getValueIfNull(reportDataQueryResult.getPlanReferenceAmt()).compareTo(BigDecimal.ZERO) == 0
                && CommonUtils.getValueIfNull(reportDataQueryResult.getOffsetAmt()).compareTo(BigDecimal.ZERO) == 0) {
                // Reached when all seven amounts checked, with null counted as zero, are zero; for
                // example planAmt 0, actAmt null and the rest 0 is skipped, while a lockAmt of 5
                // would keep the row.
                continue;
            }
            List<Object> currDimValList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
            //通过维度id找到模板维度
            List<TemplateDim> currDimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
            // Each dimension id is matched against the template by dimension id, and the first
            // match wins.
            for (int i = 0; i < reportDataQueryResult.getDimIdList().size(); i++) {
                Long dimId = reportDataQueryResult.getDimIdList().get(i);
                // A dim id missing from the template is left out together with its value, so both
                // lists stay index-aligned.
                Optional<TemplateDim> first = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst();
                if (first.isPresent()) {
                    currDimList.add(first.get());
                    currDimValList.add(reportDataQueryResult.getDimValList().get(i));
                }
            }
            // Amounts are built with the add methods after clearAmt, and the offset amount is
            // added onto the current offset with null counted as zero.
            ReportData reportData = new ReportData();
            reportData.clearAmt();
            // 如果原数据存在id则使用原id
            Long queryResultId = reportDataQueryResult.getId();
            // The result's own id is kept when it has one; otherwise the next pre-generated id is
            // taken, so skipped and id-bearing results leave some generated ids unused.
            reportData.setId(EmptyUtil.isEmpty(queryResultId) ? ids.poll(): queryResultId);
            reportData.addActAmt(reportDataQueryResult.getActAmt());
            reportData.addPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.addLockAmt(reportDataQueryResult.getLockAmt());
            reportData.addOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
            reportData.addReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
            reportData.addPlanReferenceAmt(reportDataQueryResult.getPlanReferenceAmt());
            // The version is the query result's version plus one.
            reportData.setVersion(reportDataQueryResult.getVersion()+1);
            reportData.setDimValList(currDimValList);
            reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
            reportData.setReportId(reportDataQueryResult.getReportId());
            reportData.setMainTable(reportDataQueryResult.isMainTable());
            // 累加抵消金额
            reportData.setOffsetAmt(CommonUtils.getValueIfNull(reportData.getOffsetAmt()).add(CommonUtils.getValueIfNull(reportDataQueryResult.getOffsetAmt())));
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            // Metric values from the query result are added to the data's metric map.
            reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
            reportData.setRow(reportDataQueryResult.getRow());
            reportData.setCol(reportDataQueryResult.getCol());
            // 系统
            reportData.setSystemId(reportDataQueryResult.getSystemId());
            // 根据 id 找出对应的维度
            reportData.setDimList(currDimList);
            // 期间
            reportData.setReportPeriodId(reportDataQueryResult.getReportPeriodId());
            // Results keep the order of the query list, minus dropped and all-zero rows.
            result.add(reportData);
        }
        return result;
    }

    /**
     * Stores a custom dimension value in the entry property assigned to its dimension. The
     * dimension id gives a slot number from customDimSeqMap, the slot gives the property name, and
     * the value is set as a new fpm_member object that carries only the id.
     */
    private static void fillCustomDimVal(DynamicObject entryDy, Object value, TemplateDim templateDim, Map<Long, Integer> customDimSeqMap) {
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        String storeProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(storeSeq);
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
        dynamicObject.set("id", value);
        entryDy.set(storeProperty, dynamicObject);
    }

}
