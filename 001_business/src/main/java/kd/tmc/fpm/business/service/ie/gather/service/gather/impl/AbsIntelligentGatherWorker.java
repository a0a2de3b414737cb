/*
 * Gathers a batch of source bills into ledger bills of the scheme's target type, holding a mutex
 * per source bill id while it works. The constructor resolves the source and target entity
 * metadata and the list of all target fields once. The work method locks the distinct source ids
 * and writes a failure record for each id whose lock was refused. For each locked bill it loads
 * the existing target ledgers and asks a BalancePoolBillGatherServiceImpl for an updated ledger, a
 * new ledger, or both. It saves updates and new bills in two batches, returns one GatherRecord
 * list, and releases the acquired locks in finally.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherWorker;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Scheme, metadata and user are fixed at construction, and subclasses pass their source bills and
 * field map to the protected work method.
 */
public abstract class AbsIntelligentGatherWorker implements IGatherWorker {

    private static final Log logger = LogFactory.getLog(AbsIntelligentGatherWorker.class);

    /**
     * Passed together with the source bill entity name to both batchRequest and batchRelease, so
     * request and release address the same lock keys.
     */
    private static final String MUTEXLOCK_MARK = "INTELLIGENT_GATHER_SCHEME_SOURCEBILL_LOCK_KEY";

    private IntelligentGatherScheme scheme;

    private MainEntityType targetMainEntityType;

    private MainEntityType sourceMainEntityType;


    /**
     * Joined into the select list at the full ledger load, so matched ledgers carry every target
     * field the gather service may read or set.
     */
    private Set<String> targetAllProps;

    private DynamicObject currUser;

    /**
     * Set only by the three-argument constructor and stays null when the two-argument constructor
     * is used.
     */
    protected SyncDataManager syncDataManager;

    public AbsIntelligentGatherWorker(IntelligentGatherScheme scheme, DynamicObject currUser) {
        this.scheme = scheme;
        this.currUser = currUser;
        // Resolved once per worker and reused for every batch; the source type is later cast to
        // BillEntityType to find its bill number field.
        this.targetMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getTargetBill());
        this.sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
        //目标单据的所有字段
        this.targetAllProps = MetadateDealHelper.collectBillAllProp(targetMainEntityType);
    }

    public AbsIntelligentGatherWorker(IntelligentGatherScheme scheme, DynamicObject currUser,
                                      SyncDataManager syncDataManager){
        this(scheme, currUser);
        this.syncDataManager = syncDataManager;
    }

    /**
     * Returns records for refused locks, per-bill gather failures and the update and save results;
     * any other error is rethrown as KDBizException after the locks are released.
     */
    protected List<GatherRecord> work(DynamicObject[] sourceBills, Map<String, DynamicProperty> fldProperties) {

        //按单据分类锁
        Map<String, List<DynamicObject>> billMap = Arrays.stream(sourceBills).filter(Objects::nonNull).
                collect(Collectors.groupingBy(o -> o.getString("id")));

        // Grouping by id removes duplicates from the lock list: bill ids [7, 7, 9] give lock ids
        // [7, 9], and the first entry of a group is the one named in failure messages.
        List<String> lockIds = new ArrayList<>(billMap.keySet());

        // 这里是源单锁
        Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, scheme.getSourceBill(), MUTEXLOCK_MARK);

        // Filled only from lockResult, and finally releases only these ids, so ids whose lock was
        // refused are left alone.
        List<String> successLockIds = new ArrayList<>(10);
        List<String> failedLockIds = new ArrayList<>(5);
        List<GatherRecord> records = new ArrayList<>(10);
        // Name of the source bill number field, which goes into every record this method creates.
        String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();
        try {

            for (Map.Entry<String, Boolean> entry : lockResult.entrySet()) {
                String key = entry.getKey();
                if(entry.getValue()){
                    successLockIds.add(key);
                } else {
                    failedLockIds.add(key);
                }
            }

            if(failedLockIds.size() > 0) {
                for (String failedLockId : failedLockIds) {
                    // groupingBy never builds an empty group, so get(0) always finds a bill.
                    DynamicObject sourceBill = billMap.get(failedLockId).get(0);
                    String message = String.format(ResManager.loadKDString("单据【%1$s】正在采集中，无法重复进行采集", "AbsIntelligentGatherWorker_0", "tmc-fpm-business", new Object[0]), sourceBill.getString("id"));
                    GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true, numberProp);
                    records.add(gatherRecord);
                }
            }

            // Filters the original array rather than billMap, so a locked id that appears twice in
            // the input is gathered twice.
            List<DynamicObject> needGatherBills = Arrays.stream(sourceBills).filter(Objects::nonNull)
                    .filter(o -> successLockIds.contains(o.getString("id")))
                    .collect(Collectors.toList());

            // When every lock was refused or the input was empty, only failure records come back,
            // and finally still runs the release on the empty list.
            if (EmptyUtil.isEmpty(needGatherBills)) {
                return records;
            }


            //通过源单id查询已存在的中间台账
            List<Long> sourceIdList = successLockIds.stream().map(Long::valueOf).collect(Collectors.toList());

            // Ids are parsed with Long.valueOf, so a non-numeric id throws and is turned into a
            // KDBizException by the outer catch.
            QFilter sourceIdFilter = new QFilter("sourcebillid", "in", sourceIdList);

            QFilter sourceBillTypeFilter = new QFilter("sourcebill", "=", scheme.getSourceBill());

            // Only the four fields needed to sort existing ledgers by status are read here; the
            // full load of the kept ledgers follows.
            DynamicObject[] idWithDiscardStatus = TmcDataServiceHelper.load(scheme.getTargetBill(), String.join(",", "id", "abandonstatus", "discard", "sourcebillid"),
                    new QFilter[]{ sourceBillTypeFilter, sourceIdFilter });

            // 已作废成功的 但是 未删除的中间台账单据的源单ID
            Set<Long> discardIdSet = new HashSet<>();
            List<Long> idList = new ArrayList<>();
            for (DynamicObject obj : idWithDiscardStatus) {
                long id = obj.getLong("id");
                boolean abandon = obj.getBoolean("abandonstatus");
                boolean discard = obj.getBoolean("discard");
                // Ledgers that are abandoned but not discarded are not loaded below; only their
                // source bill ids are kept in discardIdSet. Every other existing ledger for these
                // source bills is loaded for matching.
                if (abandon && !discard) {
                    discardIdSet.add(obj.getLong("sourcebillid"));
                }else {
                    idList.add(id);
                }
            }
            // Every service created in the loop shares this one array, so matching sees ledgers as
            // they were before this batch and not bills created earlier in the loop.
            DynamicObject[] balancePoolBillArr = BusinessDataServiceHelper.load(this.scheme.getTargetBill(),targetAllProps.stream().collect(Collectors.joining(",")),new QFilter[]{new QFilter("id", "in", idList)});
            List<DynamicObject> saveBills = new ArrayList<>(10);
            List<DynamicObject> updateBills = new ArrayList<>(10);

            //1. 调用IGatherService逐单采集
            //2. 生成对应的保存、修改单据
            for (DynamicObject sourceBill : needGatherBills) {
                try {
                    IGatherService gatherService =
                            new BalancePoolBillGatherServiceImpl(balancePoolBillArr, fldProperties, targetMainEntityType, sourceMainEntityType, currUser);
                    // item1 is an existing ledger to update and item2 is a new ledger to save, and
                    // either one may be empty.
                    Tuple<DynamicObject, DynamicObject> gathers = gatherService.gather(this.scheme, sourceBill);

                    DynamicObject updateBill = gathers.item1;
                    if(EmptyUtil.isNoEmpty(updateBill)){
                        updateBills.add(updateBill);
                    }
                    DynamicObject newBill = gathers.item2;
                    if(EmptyUtil.isNoEmpty(newBill)){
                        //单据重复采集标识枚举：无重复采集/重复采集
                        if (discardIdSet.contains(newBill.getLong("sourcebillid"))) {
                            newBill.set("repeatcollect", "1");
                        }
                        saveBills.add(newBill);
                    }
                } catch (Exception e) {
                    String message = String.format(ResManager.loadKDString("单据【%1$s】采集失败，异常信息：\n %2$s", "AbsIntelligentGatherWorker_1", "tmc-fpm-business", new Object[0]),
                            sourceBill.getString("id"), ExceptionUtils.getStackTrace(e));
                    GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true, numberProp);
                    records.add(gatherRecord);
                }
            }

            if (EmptyUtil.isNoEmpty(updateBills)) {
                //批量执行修改
                OperationResult updateResult = TmcOperateServiceHelper.execOperate("save", this.scheme.getTargetBill(), updateBills.toArray(new DynamicObject[0]),
                        OperateOption.create());

                // Turns the operation result into one record per bill, tagged with the operation
                // label.
                List<GatherRecord> upRecords = GatherLoggerHelper.gatherExecLogger("update-op", updateResult, updateBills, numberProp);
                records.addAll(upRecords);
            }

            // Runs after the updates, so new ledgers are saved even when some updates failed, as
            // long as no exception was thrown.
            if (EmptyUtil.isNoEmpty(saveBills)) {
                //批量执行保存
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", this.scheme.getTargetBill(), saveBills.toArray(new DynamicObject[0]), OperateOption.create());
                List<GatherRecord> saRecords = GatherLoggerHelper.gatherExecLogger("save-op", saveResult, saveBills, numberProp);
                records.addAll(saRecords);
            }
            logger.info("%s 采集方案采集数据结束，结束时间：%s", this.scheme.getName(), DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss"));
        } catch (Exception e) {
            // Any exception here, a save failure included, discards the records collected so far
            // and carries the stack trace as the message; finally still releases the successful
            // locks.
            logger.error("采集中断错误: ", e);
            throw new KDBizException(ExceptionUtils.getStackTrace(e));
        } finally {
            // 释放锁
            MutexServiceHelper.batchRelease(successLockIds, this.scheme.getSourceBill(), MUTEXLOCK_MARK);
        }
        // Reached only when no exception escaped, after the locks have been released.
        return records;
    }
}
