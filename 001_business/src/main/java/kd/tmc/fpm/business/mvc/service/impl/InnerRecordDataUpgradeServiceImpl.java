/*
 * Upgrades internal offset records that have detail entries but no total entry. The ids of all
 * records are loaded first, and the full records are then reloaded by primary key. Each qualifying
 * record has a fixed batch number stamped on its details, inflow and outflow balance amounts
 * summed by subject flow to pick a difference direction, and one total entry appended. Only the
 * records that were changed are saved, in a single batch.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.DiffDirectionEnum;

public class InnerRecordDataUpgradeServiceImpl implements IUpgradeService {

    @Override
    public void updateData() {
        // The filter 1=1 matches every record, and only ids are fetched here.
        DynamicObject[] internalRecords = BusinessDataServiceHelper.load("fpm_innercancelrecord",
                "id",  new QFilter[]{new QFilter("1", "=", 1)});
        if (EmptyUtil.isNoEmpty(internalRecords)) {
            // Ids go into a set, so duplicates collapse before the full reload.
            Set<Long> ids = Arrays.stream(internalRecords)
                    .map(o -> Long.valueOf(o.getPkValue().toString())).collect(Collectors.toSet());
            // 按主键加载完整数据
            internalRecords = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_innercancelrecord"));
            List<DynamicObject> waitSaveDatas = new ArrayList<>(internalRecords.length);
            for (DynamicObject internalRecord : internalRecords) {
                DynamicObjectCollection totalEntrys = internalRecord.getDynamicObjectCollection("totalentry");
                DynamicObjectCollection detailEntrys = internalRecord.getDynamicObjectCollection("entryentity");
                // Every upgraded record gets this same batch number on its details and on its new
                // total entry.
                String batchNumber = "OS-001";
                // 只有明细没有汇总的记录补充一条汇总分录
                if (detailEntrys.size() > 0 && totalEntrys.size() == 0) {
                    BigDecimal inflowAmt = BigDecimal.ZERO,
                            outflowAmt = BigDecimal.ZERO;
                    String direction = null;
                    for (DynamicObject detailEntry : detailEntrys) {
                        // The batch number is set before the subject check, so a detail without a
                        // subject is still stamped but adds nothing to the sums.
                        detailEntry.set("offsetbatchnumber", batchNumber);
                        DynamicObject subject = detailEntry.getDynamicObject("subjectid");
                        if (EmptyUtil.isEmpty(subject)) {
                            continue;
                        }
                        // Flow "B" adds to the inflow sum and "C" to the outflow sum; any other
                        // flow adds to neither. E.g. B 100 then C 150 gives inflow 100 and outflow
                        // 150, so the direction ends as outflow.
                        if (subject.getString("flow").equals("B")) {
                            inflowAmt = inflowAmt.add(detailEntry.getBigDecimal("balanceamt"));
                        } else if (subject.getString("flow").equals("C")) {
                            outflowAmt = outflowAmt.add(detailEntry.getBigDecimal("balanceamt"));
                        }
                        // Direction is recomputed after each detail from the running inflow and
                        // outflow sums; it is left as it was while they are equal, so a record
                        // whose sums never differ gets a null direction.
                        if (inflowAmt.compareTo(outflowAmt) > 0) {
                            direction = DiffDirectionEnum.INFLOW.getDirection();
                        } else if (inflowAmt.compareTo(outflowAmt) < 0) {
                            direction = DiffDirectionEnum.OUTFLOW.getDirection();
                        }
                    }
                    DynamicObject totalEntry = totalEntrys.addNew();
                    totalEntry.set("entry_offset_batch_number", batchNumber);
                    // The count includes details that were skipped for lacking a subject.
                    totalEntry.set("entry_offset_detail_num", detailEntrys.size());
                    totalEntry.set("entry_diff_direction", direction);
                    // The offset and difference sums are copied from the header totals, not from
                    // the sums computed above.
                    totalEntry.set("entry_offset_amt_sum", internalRecord.getBigDecimal("sumcancelamount"));
                    totalEntry.set("entry_diff_amt_sum", internalRecord.getBigDecimal("sumdiffamount"));
                    // Only records that received a total entry are queued; those that already had
                    // one, or have no details, stay unsaved.
                    waitSaveDatas.add(internalRecord);
                }
            }
            // When no record qualifies, the save call is skipped.
            if (EmptyUtil.isNoEmpty(waitSaveDatas)) {
                SaveServiceHelper.save(waitSaveDatas.toArray(new DynamicObject[0]));
            }
        }
    }
}
