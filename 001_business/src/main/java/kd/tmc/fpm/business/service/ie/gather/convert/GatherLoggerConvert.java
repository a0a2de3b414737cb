/*
 * Builds intelligent-gather log data in three steps. createGatherRecord turns one bill into a
 * GatherRecord carrying a message and result. createGatherLogger wraps a list of such records with
 * an org set, counts, a summary text and timestamps into a GatherLogger. convert then maps that
 * logger into a new "fpm_collectlog" DynamicObject with one entry row per record. convert reads
 * the records and fields set by createGatherLogger.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 采集日志转换类
 */
public class GatherLoggerConvert {

    /**
     * 转换
     */
    public static DynamicObject convert(GatherLogger gatherLogger, DynamicObject user) {
        // Starts from an empty object of the log entity, so any field not set below keeps its
        // default.
        DynamicObject gatherLoggerDy = TmcDataServiceHelper.newDynamicObject("fpm_collectlog");
        gatherLoggerDy.set("billno", gatherLogger.getBillNo());
        gatherLoggerDy.set("billstatus", gatherLogger.getBillStatus());
        // The same user object fills the creator, modifier and auditor fields.
        gatherLoggerDy.set("creator", user);
        gatherLoggerDy.set("modifier", user);
        gatherLoggerDy.set("auditor",user);
        gatherLoggerDy.set("auditdate", gatherLogger.getAuditDate());
        gatherLoggerDy.set("modifytime", gatherLogger.getModifyTime());
        gatherLoggerDy.set("createtime", gatherLogger.getCreateTime());

        gatherLoggerDy.set("executedetail", gatherLogger.getExecuteDetail());
        gatherLoggerDy.set("sourcebill", gatherLogger.getSourceBill());
        gatherLoggerDy.set("collectcase", gatherLogger.getCollectCase());
        gatherLoggerDy.set("gathercount", gatherLogger.getGatherCount());
        // 完整信息存入_tag字段，普通字段存裁剪后的日志信息
        gatherLoggerDy.set("errorinfo_tag",gatherLogger.getErrorInfo());
        gatherLoggerDy.set("errorinfo",GatherLoggerHelper.cut(gatherLogger.getErrorInfo()));
        Set<Long> orgIds = gatherLogger.getApplyOrgIds();
        // The applyorg multi-value field is filled only when org ids are present; otherwise it is
        // left at its default.
        if (EmptyUtil.isNoEmpty(orgIds)) {
            // Loads the orgs as "bos_org" objects by id, then wraps them as rows of the applyorg
            // multi-value property.
            DynamicObject[] orgs = TmcDataServiceHelper.load(orgIds.toArray(), MetadataServiceHelper.getDataEntityType("bos_org"));
            DynamicObjectCollection memberList = TmcDataServiceHelper.generateMultiPropValue(gatherLoggerDy, gatherLoggerDy.getDynamicObjectType(),
                    "applyorg", orgs);
            gatherLoggerDy.set("applyorg", memberList);
        }

        DynamicObjectCollection gatherRecordEntry = gatherLoggerDy.getDynamicObjectCollection("entryentity");
        List<GatherRecord> records = gatherLogger.getRecords();
        // Adds one entry row per record in list order; as in the header, the full detail goes to
        // the _tag field and the cut text to the plain field.
        for (GatherRecord record : records) {
            DynamicObject recordDy = gatherRecordEntry.addNew();
            recordDy.set("sourcebillid", record.getSourceBillId());
            recordDy.set("execdetail_tag", record.getExecDetail());
            recordDy.set("execdetail", GatherLoggerHelper.cut(record.getExecDetail()));
            recordDy.set("executeresult", record.getExecuteResult());
            recordDy.set("sourcebilleid", record.getSourceEntryId());
            recordDy.set("sourcebillnumber", record.getSourceNumber());
        }

        return gatherLoggerDy;
    }

    /**
     * 创建采集记录
     *
     * @param bill           源单
     * @param message        采集信息
     * @param result         采集结果
     * @param isSourceBill   是否源单
     * @param numberProperty 单据编码属性
     * @return 采集记录
     */
    public static GatherRecord createGatherRecord(DynamicObject bill, String message, Boolean result,
                                                  Boolean isSourceBill, String numberProperty) {
        GatherRecord mutexRecord = new GatherRecord();
        mutexRecord.setExecDetail(message);
        mutexRecord.setExecuteResult(result);

        // Defaults used when no value is found; on the source-bill path entryId stays 0.
        Long sourceBillId = 0L;
        String sourceNumber = "";
        Long entryId = 0L;

        // isSourceBill is unboxed here, so it must be non-null.
        if (isSourceBill) {
            // 采集记录的源单
            sourceBillId = Long.valueOf(bill.getString("id"));
            sourceNumber = bill.getString(numberProperty);
        } else {
            // 采集记录的上游单据
            sourceBillId = Optional.ofNullable(bill.getLong("sourcebillid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
            sourceNumber = Optional.ofNullable(bill.getString("sourcebillnumber")).orElseGet(() -> "");
            entryId = Optional.ofNullable(bill.getLong("sourcebillentryid")).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        }

        mutexRecord.setSourceBillId(sourceBillId);
        mutexRecord.setSourceNumber(sourceNumber);
        mutexRecord.setSourceEntryId(entryId);

        return mutexRecord;
    }

    /**
     * 创建采集日志
     */
    public static GatherLogger createGatherLogger(int count, String breakError,
            List<GatherRecord> records, Set<Long> orgIds, IntelligentGatherScheme scheme) {

        GatherLogger gatherLogger = new GatherLogger();

        gatherLogger.setRecords(records);
        gatherLogger.setErrorInfo(breakError);
        // The count passed in is kept only when records is null or empty; for example count 5 with
        // 3 records gives a gather count of 3.
        gatherLogger.setGatherCount(count);
        if (CollectionUtils.isNotEmpty(records)) {
            gatherLogger.setGatherCount(records.size());
        }
        gatherLogger.setApplyOrgIds(orgIds);
        Date date = new Date();
        // A random UUID serves as the bill number, so every logger gets a distinct one.
        gatherLogger.setBillNo(UUID.randomUUID().toString());
        gatherLogger.setSourceBill(scheme.getSourceBill());
        gatherLogger.setCollectCase(scheme.getId());

        //%1$s:执行采集的总记录数
        //%2$s:成功采集数
        //%3$s:采集失败数
        long success = Optional.ofNullable(records).map(o -> o.stream().filter(Objects::nonNull).filter(GatherRecord::getExecuteResult).count()).orElseGet(() -> 0L);
        String execDetail = String.format(ResManager.loadKDString("本次采集共产生 %1$s 日志记录，其中成功 %2$s 条，失败 %3$s 条", "GatherLoggerConvert_0", "tmc-fpm-business"), records.size(), success, records.size() - success);
        gatherLogger.setExecuteDetail(execDetail);

        // One Date instance is shared, so the audit, create and modify times are identical.
        gatherLogger.setAuditDate(date);
        gatherLogger.setBillStatus("C");
        gatherLogger.setCreateTime(date);
        gatherLogger.setModifyTime(date);
        return gatherLogger;
    }

}
