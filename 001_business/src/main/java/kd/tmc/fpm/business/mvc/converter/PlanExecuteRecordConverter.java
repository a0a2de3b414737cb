/*
 * Converts plan execution records between persisted fpm_executeplan form objects and the
 * PlanExecuteRecord domain model, in both directions. Reading parses the comma-separated matched
 * report data ids and loads those report rows through ReportDataQueryService, either for one
 * record or once for a whole list. It then builds each record with its business-bill info,
 * bizinfoentry properties, and hold and wait control entries. Writing loads the existing rows and
 * the match rules for the whole batch, then fills either a new numbered row or the loaded row,
 * using currency and numbering caches shared across one batch call.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.domain.model.control.WaitConsumeInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;

/**
 *
 * @Description
 * 计划执行记录转换类
 */
public class PlanExecuteRecordConverter {

    private static Log logger = LogFactory.getLog(PlanExecuteRecordConverter.class);

    /**
     * Maps a main DimensionType number to the property on the execution form that holds that
     * dimension's member. It is looked up when writing report data dimensions; a dimension type
     * with no entry here is logged and skipped.
     */
    private static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            put(DimensionType.ORG.getNumber(), "orgmem");
            put(DimensionType.CURRENCY.getNumber(), "currencymem");
            put(DimensionType.PERIOD.getNumber(), "periodmem");
            put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
            put(DimensionType.COMPANY.getNumber(), "companymem");
            put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
        }
    };

    /**
     * 明细维度实体字段
     */
    private static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        {
            // Keys are DetailDimType numbers and values are execution form property names. A
            // detail dimension value is written to its property only when the match rule's field
            // map contains that detail type's enum name.
            put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
            put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
            put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
            put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
            put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
            put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
            put(DetailDimType.BUSINESS_PARTNER.getNumber(), "businesspartner");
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
     * Loads the report data for a single stored record and delegates to the two-argument overload.
     * With no matched ids, or when the query returns nothing, the map passed on is null, so the
     * record gets no report data.
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject) {
        String matchedIds = dynamicObject.getString("matchedreportdataids");
        List<ReportData> convert = new ArrayList<>(0);
        if (StringUtils.isNotEmpty(matchedIds)) {
            // Every comma-separated token must parse as a long, or Long.valueOf throws
            // NumberFormatException.
            String[] split = matchedIds.split(",");
            List<Long> reportIdS = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
            IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setIdList(reportIdS);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
            convert = ReportHelper.convert(resultList);
        }
        Map<Long, ReportData> reportDataMap = null;
        if (!CollectionUtils.isEmpty(convert)) {
            // The merge function keeps the first row when the query returns two rows with the same
            // id, so toMap does not throw on duplicates.
            reportDataMap = convert.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));
        }
        return converterToExecuteRecord(dynamicObject, reportDataMap);
    }

    /**
     * 主表单转月计划执行记录模型
     *
     * @param dynamicObject
     * @return
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject, Map<Long, ReportData> reportDataMap) {
        // Copies the stored scalar fields, parses the id lists and looks up report data in the
        // given map, which may be null. It then builds the BillBizInfo and finishes with the
        // control fields from fillControlInfo.
        PlanExecuteRecord record = new PlanExecuteRecord();
        record.setId(dynamicObject.getLong("id"));
        record.setRelateRecordId(dynamicObject.getLong("relaterecordid"));
        record.setOriginalRecordId(dynamicObject.getLong("originalrecordid"));
        record.setRecordNumber(dynamicObject.getString("billno"));
        record.setAccurateMatch(dynamicObject.getBoolean("accuratematch"));
        String idS = dynamicObject.getString("matcheddimensions");
        if (StringUtils.isNotBlank(idS)) {
            // Empty tokens are filtered out before parsing. For example, "5,,7" gives [5, 7],
            // while a blank field leaves the list unset.
            record.setFloatMatchedDimIdS(Arrays.stream(idS.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        idS = dynamicObject.getString("matchdetailfields");
        if (StringUtils.isNotBlank(idS)) {
            record.setDetailMatchedDimIdS(Arrays.stream(idS.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        record.setSystemId(dynamicObject.getLong(String.join(".", "bodysys", "id")));
        record.setExecuteStatus(PlanExecuteStatus.getByNumber(dynamicObject.getString("executeoperatorstatus")));
        // The original status starts equal to the loaded one, so both fields hold the value as
        // read. The same is done for the delete flag below.
        record.setOriginalExecuteStatus(record.getExecuteStatus());
        record.setExecuteDate(dynamicObject.getDate("executedate"));
        record.setBizBillAmount(dynamicObject.getBigDecimal("bizbillamount"));
        record.setVersion(dynamicObject.getString("version"));
        record.setReportOrgId(dynamicObject.getLong(String.join(".", "reportorg", "id")));
        record.setSubjectId(dynamicObject.getLong(String.join(".", "subjectmem", "id")));
        record.setMatchRuleId(dynamicObject.getLong(String.join(".", "billmatchrule", "id")));
        record.setRateDate(dynamicObject.getDate("ratedate"));
        record.setRate(dynamicObject.getBigDecimal("rate"));
        record.setActAmount(dynamicObject.getBigDecimal("realamt"));
        record.setExecuteOpType(PlanExecuteOpType.get(dynamicObject.getString("planexecuteop")));
        record.setBizOpName(dynamicObject.getString("executeinfo"));
        record.setDeleteStatus(dynamicObject.getBoolean("deleteflag"));
        record.setOriginalDeleteStatus(record.getDeleteStatus());
        DynamicObject reportTypeObj = dynamicObject.getDynamicObject("reporttype");
        // A missing report type becomes id 0 instead of null.
        record.setReportTypeId(EmptyUtil.isEmpty(reportTypeObj) ? Long.valueOf(0L) : (Long) reportTypeObj.getPkValue());
        String matchedIds = dynamicObject.getString("matchedreportdataids");
        Long reportDataId = dynamicObject.getLong("reportdataid");
        // Report data is attached only when the map is non-null. Ids absent from the map are
        // skipped. For example, with matchedreportdataids "11,12", reportdataid 12 and both rows
        // in the map, the matched list is [11, 12] and the record's own report data is row 12.
        if (StringUtils.isNotEmpty(matchedIds) && reportDataMap != null) {
            String[] split = matchedIds.split(",");
            List<Long> reportIdS = Arrays.stream(split).map(item -> Long.valueOf(item)).collect(Collectors.toList());
            List<ReportData> result = new ArrayList<>(reportIdS.size());
            for (Long reportId : reportIdS) {
                ReportData reportData = reportDataMap.get(reportId);
                if (reportData == null) {
                    continue;
                }
                if(reportData.getId().equals(reportDataId)) {
                    record.setReportData(reportData);
                }
                result.add(reportData);
            }
            record.setMatchedReportDataList(result);
        }
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(dynamicObject.getLong("bizbillid"));
        // The bill entity type is the primary key of billbizetype as text. The reverse conversion
        // passes it to MetadataServiceHelper to read the bill's metadata, so it must not be null
        // here.
        billBizInfo.setEntityType(dynamicObject.getDynamicObject("billbizetype").getPkValue().toString());
        billBizInfo.setBillNo(dynamicObject.getString("bizbillcode"));
        Object entryIdObj = dynamicObject.get("entryid");
        // An entry id that is null or has empty text leaves the bill info's entry id unset.
        if (null != entryIdObj && StringUtils.isNotEmpty(entryIdObj.toString())) {
            billBizInfo.setEntryId(Long.valueOf(entryIdObj.toString()));
        }
        DynamicObjectCollection bizInfoColl = dynamicObject.getDynamicObjectCollection("bizinfoentry");
        // Each bizinfoentry row becomes one BizProps pair of property path and value, in row
        // order.
        List<BizProps> bizPropsList = new ArrayList<>(bizInfoColl.size());
        for (DynamicObject bizInfoObj : bizInfoColl) {
            BizProps bizProps = new BizProps();
            bizProps.setBizProp(bizInfoObj.getString("bizprop"));
            bizProps.setValue(bizInfoObj.getString("bizvalue"));
            bizPropsList.add(bizProps);
        }
        billBizInfo.setBizProps(bizPropsList);
        record.setBillBizInfo(billBizInfo);
        fillControlInfo(record, dynamicObject);
        return record;
    }

    private static void fillControlInfo(PlanExecuteRecord record, DynamicObject dynamicObject) {
        // Reads the control tracking fields and the hold and wait entries.
        // fillControlInfoOfDynamic writes the same fields back when a new row is created.
        record.setDbRouteKey(dynamicObject.getString("dbroutekey"));
        // 存储的是当前控制记录的id
        record.setControlTraceId(dynamicObject.getLong("controltraceid"));
        // 存储的是当前执行记录的请求id
        record.setRequestId(dynamicObject.getLong("requestid"));
        // 存储的是当前执行记录释放掉的金额
        record.setReleasedAmt(dynamicObject.getBigDecimal("releasedamt"));
        // hold_entryentity
        DynamicObjectCollection holdEntryEntity = dynamicObject.getDynamicObjectCollection("hold_entryentity");
        // Each hold_entryentity row keeps the row id and the report data id together with the two
        // unabsorbed amounts.
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = new ArrayList<>(holdEntryEntity.size());
        for (DynamicObject holdDy : holdEntryEntity) {
            RecordWithoutHoldingInfo holdingInfo = new RecordWithoutHoldingInfo();
            holdingInfo.setId(holdDy.getLong("id"));
            holdingInfo.setReportDataId(holdDy.getLong("hold_reportdataid"));
            // 没挤占成功的锁定金额
            holdingInfo.setHoldLockAmt(holdDy.getBigDecimal("hold_holdlockamt"));
            // 没挤占成功的匹配金额
            holdingInfo.setHoldActAmt(holdDy.getBigDecimal("hold_holdactamt"));
            recordWithoutHoldingInfoList.add(holdingInfo);
        }
        record.setRecordWithoutHoldingInfoList(recordWithoutHoldingInfoList);
        // wait_entryentity
        DynamicObjectCollection waitEntryEntity = dynamicObject.getDynamicObjectCollection("wait_entryentity");
        // Each wait_entryentity row contributes only its row id and the id of the record it waits
        // on.
        List<WaitConsumeInfo> waitConsumeInfoList = new ArrayList<>(waitEntryEntity.size());
        for (DynamicObject waitDy : waitEntryEntity) {
            WaitConsumeInfo waitConsumeInfo = new WaitConsumeInfo();
            waitConsumeInfo.setId(waitDy.getLong("id"));
            waitConsumeInfo.setWaitConsumeRecordId(waitDy.getLong("wait_recordid"));
            waitConsumeInfoList.add(waitConsumeInfo);
        }
        record.setWaitConsumeInfoList(waitConsumeInfoList);
    }


    /**
     * 主表单转月计划执行记录模型
     *
     * @param dynamicObjectList
     * @return
     */
    public static List<PlanExecuteRecord> converterToExecuteRecord(List<DynamicObject> dynamicObjectList) {
        // Gathers the matched report data ids from every input row and queries them once. All
        // records are then converted against the same shared map, so a report row referenced by
        // several records is loaded only once.
        List<PlanExecuteRecord> result = new ArrayList<>(dynamicObjectList.size());
        // 参考字段：matchedreportdataids
        List<Long> reportIdS = dynamicObjectList.stream().filter(item -> StringUtils.isNotEmpty(item.getString("matchedreportdataids")))
                .map(item -> {
                    String matchedIds = item.getString("matchedreportdataids");
                    String[] split = matchedIds.split(",");
                    // Ids repeated across rows are kept in the list and passed to the query as
                    // they are; the toMap merge below keeps one row per id.
                    return Arrays.stream(split).map(ii -> Long.valueOf(ii)).collect(Collectors.toList());
                }).flatMap(Collection::stream).collect(Collectors.toList());
        Map<Long, ReportData> reportDataMap = null;
        if (!CollectionUtils.isEmpty(reportIdS)) {
            IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setIdList(reportIdS);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
            List<ReportData> convert = ReportHelper.convert(resultList);
            if (!CollectionUtils.isEmpty(convert)) {
                reportDataMap = convert.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));
            }
        }
        for (DynamicObject dynamicObject : dynamicObjectList) {
            result.add(converterToExecuteRecord(dynamicObject, reportDataMap));
        }
        return result;
    }

    /**
     * 月计划执行记录模型转主表单
     *
     * @param executeRecordList
     * @return
     */
    public static List<DynamicObject> converterToDO(List<PlanExecuteRecord> executeRecordList) {
        // The output list has one DynamicObject per input record, in input order. A record whose
        // id is null or not found in the database gets a new fpm_executeplan row; any other record
        // updates its loaded row.
        List<DynamicObject> result = new ArrayList<>(executeRecordList.size());
        List<Long> idList = executeRecordList.stream().map(PlanExecuteRecord::getId).collect(Collectors.toList());
        /**********************先查询出当前所有的记录，批量处理*****************************************************************************************/
        DynamicObject[] dbArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        // Rows are keyed by id for the lookup in the loop. Ids that load no row are simply absent,
        // which sends their records down the new-row branch.
        Map<Long, DynamicObject> dbDataMap = Arrays.stream(dbArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
        /**********************先查询出当前所有的记录，批量处理*****************************************************************************************/
        Set<Long> ruleIdS = executeRecordList.stream().map(PlanExecuteRecord::getMatchRuleId).collect(Collectors.toSet());
        // 查询所有的匹配规则信息
        DynamicObject[] ruleArr = TmcDataServiceHelper.load(ruleIdS.toArray(), MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
        // Keyed by match rule id. Each value maps a business-bill field name to the dimension kind
        // it feeds: the basedata text for fpm_dimension entries and the detaildimtype text for the
        // others.
        Map<Long, Map<String, String>> dimAndFiledMMap = new HashMap<>(16);
        for (DynamicObject matchRule : ruleArr) {
            DynamicObjectCollection mappingEntry = matchRule.getDynamicObjectCollection("entryentity");
            // Grouping by entry_dimensiontype allows one load per dimension entity type, because
            // the group key is used directly as the entity type name.
            Map<String, List<DynamicObject>> dimTypeMap = mappingEntry.stream().collect(Collectors.groupingBy(item -> item.getString("entry_dimensiontype")));
            // 根据不同的维度类型分组 下面进行批量查询
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = dimTypeMap.entrySet().iterator();
            Map<String, Map<Long, DynamicObject>> dimInfoMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> next = iterator.next();
                String key = next.getKey();
                // Collects the entry_dimensiondetail ids of one group; they are loaded as objects
                // of the entity type named by the group key.
                List<Long> ruleIdList = next.getValue().stream().map(item -> item.getLong("entry_dimensiondetail.id")).collect(Collectors.toList());
                DynamicObject[] load = TmcDataServiceHelper.load(ruleIdList.toArray(), MetadataServiceHelper.getDataEntityType(key));
                Map<Long, DynamicObject> dataMap = Arrays.stream(load).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity()));
                dimInfoMap.put(key, dataMap);
            }
            // 获取业务维度与业务单据字段的组
            Map<String, String> dimAndFiledMap = mappingEntry.stream().filter(item -> StringUtils.isNotBlank(item.getString("entry_businessbillfield"))).collect(Collectors.toMap(item -> item.getString("entry_businessbillfield"), item -> {
                String dimType = item.getString("entry_dimensiontype");
                Map<Long, DynamicObject> dimObjColl = dimInfoMap.get(dimType);
                DynamicObject dimObj = dimObjColl.get(item.getLong(String.join(".", "entry_dimensiondetail", "id")));
                if(dimType.equals("fpm_dimension")) {
                    return dimObj.getString("basedata");
                }
                return dimObj.getString("detaildimtype");
            }));
            dimAndFiledMMap.put(Long.valueOf(matchRule.getPkValue().toString()), dimAndFiledMap);
        }
        // Shared across all records of this call and filled lazily by the private converterToDO.
        // One maps currency name to bd_currency id, one maps a report currency member id to its
        // bd_currency id, and one counts numbers issued per microsecond.
        Map<String, Long> currencyMap = new HashMap<>();
        Map<Long, Long> currencyAndSMap = new HashMap<>();
        Map<Long, Integer> numberUsMap = new HashMap<>();
        for (PlanExecuteRecord planExecuteRecord : executeRecordList) {
            Long matchRuleId = planExecuteRecord.getMatchRuleId();
            Map<String, String> dimAndFiledMap = dimAndFiledMMap.get(matchRuleId);
            if (planExecuteRecord.getId() == null || dbDataMap.get(planExecuteRecord.getId()) == null) {
                // Bill numbers combine a microsecond value from System.nanoTime with a
                // per-microsecond counter. For example, two new records seen at microsecond 123456
                // get PE-123456-0001 and PE-123456-0002.
                long currUs = System.nanoTime() / 1000;
                Integer currUsCount = 0;
                if (numberUsMap.containsKey(currUs)) {
                    currUsCount = numberUsMap.get(currUs);
                }
                currUsCount++;
                numberUsMap.put(currUs, currUsCount);
                String lsNumber = String.format("%04d", currUsCount);
                String number = String.format("PE-%s-%s", currUs, lsNumber);
                RequestContext requestContext = RequestContext.get();
                String userId = requestContext.getUserId();
                DynamicObject dO = TmcDataServiceHelper.newDynamicObject("fpm_executeplan");
                // Fields are filled before billno, billstatus and creator are set, so those three
                // values always win on a new row.
                converterToDO(planExecuteRecord, dO, dimAndFiledMap, currencyMap, currencyAndSMap);
                dO.set("billno", number);
                dO.set("billstatus", BillStatusEnum.AUDIT.getValue());
                dO.set("creator", userId);
                // The dimension id lists are written back comma-joined, the same format parsed
                // when reading. Here, the lists are expected to be non-null.
                dO.set("matcheddimensions", planExecuteRecord.getFloatMatchedDimIdS().stream().map(String::valueOf).collect(Collectors.joining(",")));
                dO.set("matchdetailfields", planExecuteRecord.getDetailMatchedDimIdS().stream().map(String::valueOf).collect(Collectors.joining(",")));
                result.add(dO);
                // 填充控制相关字段
                fillControlInfoOfDynamic(planExecuteRecord, dO);
                continue;
            }
            // An existing row is updated in place with the same dimension and currency handling.
            // The matched-dimension strings and control fields are not rewritten in this branch.
            result.add(converterToDO(planExecuteRecord, dbDataMap.get(planExecuteRecord.getId()), dimAndFiledMap, currencyMap, currencyAndSMap));
        }
        return result;
    }

    private static void fillControlInfoOfDynamic(PlanExecuteRecord planExecuteRecord, DynamicObject dO) {
        // Writes the record's control tracking fields onto a new execution row.
        dO.set("dbroutekey", planExecuteRecord.getDbRouteKey());
        // 存储的是当前控制记录的id
        dO.set("controltraceid", planExecuteRecord.getControlTraceId());
        // 存储的是当前执行记录的请求id
        dO.set("requestid", planExecuteRecord.getRequestId());
        // 存储的是当前执行记录释放掉的金额
        dO.set("releasedamt", planExecuteRecord.getReleasedAmt());
        // hold_entryentity
        DynamicObjectCollection dynamicObjectCollection = dO.getDynamicObjectCollection("hold_entryentity");
        // The hold entries are cleared first, so the row holds exactly the record's hold list. An
        // empty or null list leaves it empty.
        dynamicObjectCollection.clear();
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        if(EmptyUtil.isNoEmpty(recordWithoutHoldingInfoList)) {
            for (RecordWithoutHoldingInfo holdingInfo : recordWithoutHoldingInfoList) {
                DynamicObject holdDy = dynamicObjectCollection.addNew();
                holdDy.set("id", holdingInfo.getId());
                holdDy.set("hold_reportdataid", holdingInfo.getReportDataId());
                // 没挤占成功的锁定金额
                holdDy.set("hold_holdlockamt", holdingInfo.getHoldLockAmt());
                // 没挤占成功的匹配金额
                holdDy.set("hold_holdactamt", holdingInfo.getHoldActAmt());
            }
        }
        // wait_entryentity
        List<WaitConsumeInfo> waitConsumeInfoList = planExecuteRecord.getWaitConsumeInfoList();
        // A null or empty wait list returns early and leaves wait_entryentity as it was.
        if (EmptyUtil.isEmpty(waitConsumeInfoList)) {
            return;
        }
        DynamicObjectCollection waitDc = dO.getDynamicObjectCollection("wait_entryentity");
        waitDc.clear();
        for (WaitConsumeInfo waitConsumeInfo : waitConsumeInfoList) {
            DynamicObject waitDy = waitDc.addNew();
            waitDy.set("id", waitConsumeInfo.getId());
            waitDy.set("wait_recordid", waitConsumeInfo.getWaitConsumeRecordId());
        }
    }

    /**
     * 月计划执行模型转动态表单
     *
     * @param executeRecord
     * @param dO
     * @return
     */
    private static DynamicObject converterToDO(PlanExecuteRecord executeRecord, DynamicObject dO, Map<String, String> dimAndFiledMap, Map<String, Long> currencyMap, Map<Long, Long> currencyAndSorMap) {
        // Fills dO from the record. Reference fields get new objects that carry only an id, and
        // report data dimensions are mapped to member and detail fields. Business properties are
        // rebuilt, and the currency ids are looked up through the caller's caches.
        BillBizInfo billBizInfo = executeRecord.getBillBizInfo();
        String entityType = billBizInfo.getEntityType();
        DynamicObject system = TmcDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        system.set("id", executeRecord.getSystemId());
        dO.set("bodysys", system);
        // 组织
        DynamicObject orgMember = TmcDataServiceHelper.newDynamicObject("fpm_member");
        orgMember.set("id", executeRecord.getReportOrgId());
        dO.set("reportorg", orgMember);
        // 规则
        DynamicObject matchRule = TmcDataServiceHelper.newDynamicObject("fpm_matchrule");
        matchRule.set("id", executeRecord.getMatchRuleId());
        dO.set("billmatchrule", matchRule);
        dO.set("accuratematch", executeRecord.isAccurateMatch());
        if (executeRecord.getExecuteOpType() != null) {
            dO.set("planexecuteop", executeRecord.getExecuteOpType().getValue());
        }
        // The id is copied only when present, so a new row keeps its own generated id.
        if (EmptyUtil.isNoEmpty(executeRecord.getId())) {
            dO.set("id", executeRecord.getId());
        }
        // The execute status must be non-null here, since its value is read without a check.
        dO.set("executeoperatorstatus", executeRecord.getExecuteStatus().getValue());
        dO.set("executedate", executeRecord.getExecuteDate());
        dO.set("version", executeRecord.getVersion());
        dO.set("relaterecordid", executeRecord.getRelateRecordId());
        dO.set("originalrecordid", executeRecord.getOriginalRecordId());
        // 业务单据
        dO.set("bizbillid", billBizInfo.getBillId());
        dO.set("billbizetype", entityType);
        // A reason longer than 500 characters is stored as its first 499 characters; shorter
        // reasons and null are stored as they are.
        if (executeRecord.getErrReason() != null && executeRecord.getErrReason().length() > 500) {
            dO.set("exectuefailreason", executeRecord.getErrReason().substring(0, 499));
        } else {
            dO.set("exectuefailreason", executeRecord.getErrReason());
        }
        ReportData reportData = executeRecord.getReportData();
        if(reportData != null) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            Map<TemplateDim, Object> detailMatchInfo = executeRecord.getDetailMatchInfo();
            logger.info(String.format("匹配到的明细维度，%s", JSON.toJSONString(detailMatchInfo)));
            if(detailMatchInfo != null) {
                // Each matched detail dimension replaces the report data's entry of the same
                // detail type, or is added if none exists. The replaced dimension is moved to the
                // end of the lists.
                Iterator<Map.Entry<TemplateDim, Object>> detailIterator = detailMatchInfo.entrySet().iterator();
                while(detailIterator.hasNext()) {
                    Map.Entry<TemplateDim, Object> next = detailIterator.next();
                    TemplateDim templateDim = next.getKey();
                    if(templateDim.getDimType() == DimensionType.DETAILDIM) {
                        // Two dimensions match when both are detail dimensions and their detail
                        // types are either both null or the same enum constant.
                        Optional<TemplateDim> first = dimList.stream().filter(item -> (item.getDimType() == templateDim.getDimType()
                        && (item.getDetailDimType() == null && templateDim.getDetailDimType() == null
                        || (item.getDetailDimType() != null && templateDim.getDetailDimType() != null && item.getDetailDimType() == templateDim.getDetailDimType())))).findFirst();
                        if(first.isPresent()) {
                            TemplateDim currDim = first.get();
                            // The value is removed by the dimension's index before the dimension
                            // itself is removed, so the two parallel lists stay aligned.
                            dimValList.remove(dimList.indexOf(currDim));
                            dimList.remove(currDim);
                        }
                        dimList.add(next.getKey());
                        dimValList.add(next.getValue());
                    }
                }
            }
            logger.info(String.format("匹配规则里面的所有字段信息，%s", JSON.toJSONString(dimAndFiledMap.values())));
            // The dimension list and the value list are read by the same index, so they must be
            // the same length.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object value = dimValList.get(i);
                DimensionType dimType = templateDim.getDimType();
                Collection<String> values = dimAndFiledMap.values();
                if(dimType == DimensionType.DETAILDIM) {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propKey = DETAILDIM_ENTRY_MAPPING_MAP.get(detailDimType.getNumber());
                    logger.info(String.format("当前明细字段类型，【%s】，【%s】", JSON.toJSONString(detailDimType), values.contains(detailDimType.name())));
                    // The value is written only when the match rule maps some bill field to this
                    // detail type's enum name.
                    if(values.contains(detailDimType.name())) {
                        dO.set(propKey, value);
                    }
                } else if(dimType == DimensionType.CUSTOM){
                    // Custom dimension members fill custommem1 to custommem3 in order. A value
                    // already held in one of these slots is not added again.
                    DynamicObject extmemOne = dO.getDynamicObject("custommem1");
                    DynamicObject extmemTwo = dO.getDynamicObject("custommem2");
                    DynamicObject extmemThree = dO.getDynamicObject("custommem3");
                    Set<Object> hashSet = new HashSet<>();
                    if (Objects.nonNull(extmemOne)) {
                        hashSet.add(extmemOne.getPkValue());
                    }
                    if (Objects.nonNull(extmemTwo)) {
                        hashSet.add(extmemTwo.getPkValue());
                    }
                    if (Objects.nonNull(extmemThree)) {
                        hashSet.add(extmemThree.getPkValue());
                    }
                    // A new value goes into the first empty slot. When all three slots are filled,
                    // the value is not written.
                    if (!hashSet.contains(value)) {
                        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
                        dynamicObject.set("id", value);
                        if (Objects.isNull(extmemOne)) {
                            dO.set("custommem1", dynamicObject);
                        } else if (Objects.isNull(extmemTwo)) {
                            dO.set("custommem2", dynamicObject);
                        } else if (Objects.isNull(extmemThree)) {
                            dO.set("custommem3", dynamicObject);
                        }
                    }
                } else {
                    // Main dimensions such as organization, currency and period go straight to
                    // their mapped member property, with the value used as the member id.
                    String propKey = MAINDIM_ENTRY_MAPPING_MAP.get(dimType.getNumber());
                    if(StringUtils.isEmpty(propKey)) {
                        logger.info("PlanExecuteRecordConverter 维度转换异常，异常dimtype:{}", dimType.getNumber());
                        continue;
                    }
                    dO.set(propKey, value);
                }
            }
            dO.set("reportdataid", reportData.getId());
            dO.set("reportperiod", reportData.getReportPeriodId());
        }
        // 填充业务单据中的币种、组织等业务相关的信息
        DynamicObjectCollection billBIzInfoColl = dO.getDynamicObjectCollection("bizinfoentry");
        billBIzInfoColl.clear();
        String entryKey = "";
        List<BizProps> bizProps = billBizInfo.getBizProps();
        for (BizProps bizProp : bizProps) {
            if (bizProp == null) {
                continue;
            }
            DynamicObject bizPropInfo = billBIzInfoColl.addNew();
            String bizPropName = bizProp.getBizProp();
            bizPropInfo.set("bizprop", bizPropName);
            bizPropInfo.set("bizvalue", bizProp.getValue());
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            // A property path such as entry.field is split on dots, and each segment is checked
            // against the bill metadata. The last segment that is an entry property becomes
            // entryKey, which carries over across properties and stays empty if none is found.
            String[] propNameArr = bizPropName.split("\\.");
            // 判断是否为分录的属性
            for (String propName : propNameArr) {
                DynamicProperty property = dataEntityType.getProperty(propName);
                if (property instanceof EntryProp) {
                    entryKey = propName;
                }
            }
            // The rule's field map tells what this bill property represents. The organization,
            // currency and plan amount kinds, compared without case, are copied into bizorg,
            // bizbillcurrencytext and bizbillamount.
            String dimType = dimAndFiledMap.get(bizPropName);
            if (dimType != null) {
                if (dimType.equalsIgnoreCase(DimensionType.ORG.getNumber())) {
                    dO.set("bizorg", bizProp.getValue());
                } else if (dimType.equalsIgnoreCase(DimensionType.CURRENCY.getNumber())) {
                    dO.set("bizbillcurrencytext", bizProp.getValue());
                } else if (dimType.equalsIgnoreCase(DetailDimType.PLAN_AMOUNT.getNumber())) {
                    dO.set("bizbillamount", bizProp.getValue());
                }
            }
        }
        // The actual amount is written only when report data was matched.
        if(reportData != null) {
            dO.set("realamt", executeRecord.getActAmount());
        }
        dO.set("rate", executeRecord.getRate());
        dO.set("ratedate", executeRecord.getRateDate());
        dO.set("entryid", billBizInfo.getEntryId());
        dO.set("entrytypenumber", entryKey);
        dO.set("deleteflag", executeRecord.getDeleteStatus());
        dO.set("executeinfo", executeRecord.getBizOpName());
        dO.set("bizbillcode", billBizInfo.getBillNo());
        // 获取取报表类型id
        if (EmptyUtil.isNoEmpty(executeRecord.getReportTypeId())) {
            DynamicObject reportType = TmcDataServiceHelper.newDynamicObject("fpm_orgreporttype");
            reportType.set("id", executeRecord.getReportTypeId());
            dO.set("reporttype", reportType);
        }
        // 获取币种ID
        String bizCurrencyName = dO.getString("bizbillcurrencytext");
        if (!currencyMap.containsKey(bizCurrencyName)) {
            DynamicObject bizCurrencyObj = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("name", "=", bizCurrencyName)});
            if (bizCurrencyObj == null) {
                currencyMap.put(bizCurrencyName, null);
            } else {
                currencyMap.put(bizCurrencyName, bizCurrencyObj.getLong("id"));
            }
        }
        dO.set("bizbillcurrency", currencyMap.get(bizCurrencyName));
        // 设置匹配的报表数据ID集合
        List<ReportData> matchedReportDataList = executeRecord.getMatchedReportDataList();
        if (!CollectionUtils.isEmpty(matchedReportDataList)) {
            // Ids are de-duplicated before joining. For example, matched rows 11, 11 and 12 give
            // "11,12". An empty list leaves the stored value unchanged.
            List<String> collect = matchedReportDataList.stream().map(item -> item.getId().toString()).distinct().collect(Collectors.toList());
            dO.set("matchedreportdataids", String.join(",", collect));
        }
        Long reportCurrencyId = dO.getLong("currencymem");
        // 错误的id做过滤，前面初始化默认为数字0
        if (reportCurrencyId != null && !reportCurrencyId.equals(0L)) {
            // A report currency member is resolved through its sourceid to a bd_currency row, once
            // per member id in the batch. If either load returns nothing, no mapping is cached and
            // realamtbase is set to null.
            if (!currencyAndSorMap.containsKey(reportCurrencyId)) {
                DynamicObject reportCurrencyObj = TmcDataServiceHelper.loadSingle(reportCurrencyId, "fpm_member");
                if (reportCurrencyObj != null) {
                    long sourceId = reportCurrencyObj.getLong("sourceid");
                    // 查出来基础资料中的数据
                    DynamicObject reportCurrency = TmcDataServiceHelper.loadSingle(sourceId, "bd_currency");
                    if (reportCurrency != null) {
                        currencyAndSorMap.put(reportCurrencyId, reportCurrency.getLong("id"));
                    }
                }
            }
            // 存入币种基础资料数据ID，跟业务单据匹配
            dO.set("realamtbase", currencyAndSorMap.get(reportCurrencyId));
        }
        return dO;
    }
}
