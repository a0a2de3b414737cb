/*
 * Turns a batch of source bills into target bills for one intelligent gather scheme, saves them,
 * and returns gather records for the batch. transfer first loads the target rows already linked to
 * these source ids. It splits them into sources that were abandoned but not discarded and the
 * remaining rows, then loads the remaining target bills with every target property. Each source
 * bill goes to a BalancePoolBillGatherServiceImpl, which may return a bill to update and a new
 * bill. A new bill that matches an abandoned source, a remaining entry id or a remaining source id
 * is flagged as a repeat collect. Updates are de-duplicated by primary key and saved before the
 * new bills, and a failing source bill becomes a record instead of stopping the batch.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolBillGatherServiceImpl;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * FPM采集转换器
 */
public class FpmCollectTransfer {

    private static final Log logger = LogFactory.getLog(FpmCollectTransfer.class);

    /**
     * Supplies the source and target entity names used for metadata lookup and query filters, and
     * the scheme name used in error messages and logs.
     */
    private IntelligentGatherScheme scheme;

    /**
     * Passed unchanged to every gather service created in transfer.
     */
    private DynamicObject user;

    /**本次采集的同步时间*/
    private Date syncTime;

    /**
     * All three values stay fixed for the instance, so every bill saved by one instance carries
     * the same sync time.
     */
    public FpmCollectTransfer(IntelligentGatherScheme scheme, DynamicObject user, Date syncTime) {
        this.scheme = scheme;
        this.user = user;
        this.syncTime = syncTime;
    }

    /**
     * Returns the failure records of individual source bills plus the records built from the
     * update and save operation results; if sourceBills is empty, both lists stay empty and no
     * save operation runs.
     */
    public List<GatherRecord> transfer(DynamicObject[] sourceBills, Map<String, DynamicProperty> fldProperties) {
        MainEntityType targetMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getTargetBill());
        MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());

        // Every target property is loaded so the gather service works on complete existing target
        // bills.
        Set<String> targetAllProps = MetadateDealHelper.collectBillAllProp(targetMainEntityType);
        List<GatherRecord> records = new ArrayList<>(10);
        // The source entity must be a bill type for this cast; its bill number property lets the
        // record builders name each bill.
        String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();

        // 提前把数据查询出来
        List<Long> sourceIdList = Arrays.stream(sourceBills).map(o -> o.getLong("id")).collect(Collectors.toList());
        // Together with the source bill type filter, this limits the lookup to target rows created
        // from this batch's bills by this scheme's source bill type.
        QFilter sourceIdFilter = new QFilter("sourcebillid", "in", sourceIdList);
        QFilter sourceBillTypeFilter = new QFilter("sourcebill", "=", scheme.getSourceBill());

        // 将采集数据排除弃审、只根据弃用单放弃的数据
        // 剩余的需要采集，重复的预处理掉，保存的时候过滤
        DynamicObject[] idWithDiscardStatus = TmcDataServiceHelper.load(scheme.getTargetBill(),
                String.join(",","id","abandonstatus","discard", "sourcebillid", "sourcebillentryid"),
                new QFilter[]{sourceBillTypeFilter, sourceIdFilter});
        Set<Long> discardSourceIdSet = new HashSet<>(); //弃用单放弃得源单ID
        Set<Long> existIdSet = new HashSet<>(); //剩余的目标单ID
        Set<Long> existEntryIdSet = new HashSet<>(); //剩余的源单分录ID
        Set<Long> existSourceIdSet = new HashSet<>(); //剩余的源单ID
        // Example: a row with abandonstatus true and discard false adds only its source id to
        // discardSourceIdSet; a row with both true or with abandonstatus false counts as
        // remaining. A remaining row's entry id is recorded only when nonzero, which matches the
        // zero check used for new bills below.
        for(DynamicObject obj : idWithDiscardStatus) {
            long id = obj.getLong("id");
            long sourceId = obj.getLong("sourcebillid");
            long sourceEntryId = obj.getLong("sourcebillentryid");
            boolean abandon = obj.getBoolean("abandonstatus");
            boolean discard = obj.getBoolean("discard");
            if(abandon && !discard) {
                discardSourceIdSet.add(sourceId);
            } else {
                existIdSet.add(id);
                existSourceIdSet.add(sourceId);
                if(sourceEntryId != 0) {
                    existEntryIdSet.add(sourceEntryId);
                }
            }
        }

        DynamicObject[] balancePoolBillArr;
        try {
            // Only remaining rows are loaded, so target bills abandoned without discard are never
            // offered to the gather service for updating.
            balancePoolBillArr = BusinessDataServiceHelper.load(scheme.getTargetBill(), targetAllProps.stream().collect(Collectors.joining(",")),
                    new QFilter[]{new QFilter("id", "in", existIdSet)});
        } catch (Exception e) {
            // A type-cast failure is rethrown as a business error naming the scheme and carrying
            // the stack trace; any other exception propagates and aborts the whole transfer before
            // any bill is gathered.
            if (e.getMessage().contains("You might need to add explicit type casts")) {
                String errMsg = ResManager.loadKDString("数据判断规则唯一值字段查询目标单数据异常，可能原因是方案配置中来源值和目标单字段类型不一致导致，请检查【%1$s】智能采集方案配置。\r\n 异常信息：%2$s", "FpmCollectTransfer_0", "tmc-fpm-business", new Object[0]);
                throw new KDBizException(String.format(errMsg, scheme.getName(), ExceptionUtils.getStackTrace(e)));
            } else {
                throw e;
            }
        }

        List<DynamicObject> saveBills = new ArrayList<>(10);
        List<DynamicObject> updateBills = new ArrayList<>(10);

        logger.info("开始采集流程");
        // gather 业务层处理
        for(DynamicObject sourceBill : sourceBills) {
            try {
                // 采集处理的服务类
                IGatherService gatherService = new BalancePoolBillGatherServiceImpl(balancePoolBillArr, fldProperties,
                        targetMainEntityType, sourceMainEntityType, user);
                Tuple<DynamicObject, DynamicObject> gathers = gatherService.gather(scheme, sourceBill);
                DynamicObject updateBill = gathers.item1;
                // item1 is the existing bill to update; an empty value means this source changes
                // no existing bill.
                if(EmptyUtil.isNoEmpty(updateBill)) {
                    //更新单同步时间设为本次采集的时间
                    updateBill.set("synctime",syncTime);
                    updateBills.add(updateBill);
                }

                DynamicObject newBill = gathers.item2;
                if(EmptyUtil.isNoEmpty(newBill)) {
                    long sourceId = newBill.getLong("sourcebillid");
                    long sourceEntryId = newBill.getLong("sourcebillentryid");
                    boolean repeat = false;
                    // Precedence example: if source id 5 is in the discard set, the bill is
                    // flagged whatever its entry. Otherwise a nonzero entry id 12 is flagged only
                    // if a remaining row has entry 12. Flagged bills are still saved, only marked
                    // with "1".
                    if(discardSourceIdSet.contains(sourceId)) {
                        repeat = true;
                    } else if (sourceEntryId != 0) {
                        repeat = existEntryIdSet.contains(sourceEntryId);
                    } else{
                        // Without an entry id this checks the source id against the source ids
                        // of the remaining target rows.
                        repeat = existSourceIdSet.contains(sourceId);
                    }
                    if(repeat) {
                        newBill.set("repeatcollect", "1");
                    }
                    newBill.set("synctime",syncTime);
                    saveBills.add(newBill);
                }
            } catch (Exception e) {
                logger.error(e);
                // The record names this source bill by id and holds the full stack trace, and the
                // loop goes on with the next bill.
                String message = String.format(ResManager.loadKDString("单据【%1$s】采集失败，异常信息：\n %2$s", "FpmCollectTransfer_1", "tmc-fpm-business", new Object[0]), sourceBill.getString("id"), ExceptionUtils.getStackTrace(e));
                GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true, numberProp);
                records.add(gatherRecord);
            }
        }

        logger.info("采集完成");
        // update 本次采集数据非空，排除重复采集数据，触发更新
        updateBills = CommonUtils.getDistinctList(updateBills, DataEntityBase::getPkValue);
        if (EmptyUtil.isNoEmpty(updateBills)) {
            // Updates run before new bills are saved, and their results are turned into records
            // tagged "update-op".
            OperationResult updateResult = TmcOperateServiceHelper.execOperate("save",
                    scheme.getTargetBill(), updateBills.toArray(new DynamicObject[0]), OperateOption.create());
            List<GatherRecord> upRecords = GatherLoggerHelper.gatherExecLogger("update-op", updateResult, updateBills, numberProp);
            records.addAll(upRecords);
        }

        // save 本次采集的数据非空，触发保存
        if (EmptyUtil.isNoEmpty(saveBills)) {
            // New bills are saved in one operation, and its result is turned into records tagged
            // "save-op".
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", scheme.getTargetBill(),
                    saveBills.toArray(new DynamicObject[0]), OperateOption.create());
            List<GatherRecord> saRecords = GatherLoggerHelper.gatherExecLogger("save-op", saveResult, saveBills, numberProp);
            records.addAll(saRecords);
        }
        logger.info("{} 采集方案采集数据结束，结束时间：{}", scheme.getName(), DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss") );
        return records;
    }
}
